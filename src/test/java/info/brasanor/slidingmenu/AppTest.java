package info.brasanor.slidingmenu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import info.brasanor.slidingmenu.model.NavDrawerItem;
import payit.et.wallet.R;
import server.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Points the app at the server's stand-in, started afresh from its seed for each test, and drives screens. */
public abstract class AppTest {

	protected static StubServer server;
	private static int port;

	static {
		restartServer();
		System.setProperty("payit.server", server.baseUrl());
	}

	private static void restartServer() {
		try {
			if (server != null) server.stop();
			server = StubServer.start(port);
			port = server.port();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void freshServer() {
		restartServer();
	}

	/** Every job: no password travels in a URL, where logs and proxies keep it; it goes in the request's body. */
	@After
	public void noPasswordInUrls() {
		for (String query : server.queries()) {
			assertFalse(query, query.matches("(?i)(.*&)?(pass|password|newpass)=.*"));
		}
	}

	/** Another party's call to the server: posts the form (its password goes in the body) and returns the reply. */
	protected static String post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper, letting background calls finish, until an activity is started; null if none is. */
	protected static Intent nextActivity(int seconds) {
		for (int i = 0; i < seconds * 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) return next;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** The user allows what the sign-in screen asks for (location, storage). */
	protected static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Types the user's name and password on the sign-in screen and presses Proceed. */
	protected static ActivitySignin signIn(String username, String password) {
		grantPermissions();
		ActivitySignin signin = Robolectric.buildActivity(ActivitySignin.class).setup().get();
		((EditText) signin.findViewById(R.id.signin_username)).setText(username);
		((EditText) signin.findViewById(R.id.password)).setText(password);
		signin.findViewById(R.id.btn_proceed).performClick();
		return signin;
	}

	/** Signs the user in from the sign-in screen and opens the main screen it leads to. */
	protected static MainActivity signInToMain(String username) throws ClassNotFoundException {
		signIn(username, "pass123");
		return open(nextActivity(60));
	}

	/** The app's local store. */
	protected static DatabaseHandler db() {
		return new DatabaseHandler(RuntimeEnvironment.getApplication());
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, letting background work finish, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition, int seconds) {
		for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Taps the drawer item with that title. */
	protected static void drawer(MainActivity main, String title) {
		ListView list = main.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((NavDrawerItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer item " + title);
	}
}
