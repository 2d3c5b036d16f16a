package launcher;

// Starts the app in its host here, Robolectric, and does the phone's part: it builds the manifest's launcher
// activity, runs the main looper so timers fire, follows each activity that is started, writes a PNG of each
// screen under target/screens/ and prints the activity it reached. With -Dpayit.user and -Dpayit.pass it types
// them on the sign-in screen and presses Proceed, against the server that -Dpayit.server names.
// Run: mvn -B test -Dtest=AppLauncher [-Dpayit.server=http://127.0.0.1:8080/ -Dpayit.user=retailer1 -Dpayit.pass=pass123]

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import payit.et.wallet.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	private int shots;

	@Test
	public void launch() throws Exception {
		Intent start = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// the user allows what the sign-in screen asks for (location, storage)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		Activity activity = Robolectric.buildActivity(launcherClass(start), start).setup().get();
		screenshot(activity);
		boolean typed = false;
		for (int step = 0; step < 20; step++) {
			Intent next = waitForNextActivity(step == 0 ? 4 : 30);
			if (next == null && !typed && activity.getClass().getSimpleName().equals("ActivitySignin")
					&& System.getProperty("payit.user") != null) {
				((EditText) activity.findViewById(R.id.signin_username)).setText(System.getProperty("payit.user"));
				((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("payit.pass", ""));
				activity.findViewById(R.id.btn_proceed).performClick();
				typed = true;
				next = waitForNextActivity(60);
				screenshot(activity);
			}
			if (next == null) break;
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			screenshot(activity);
		}
		System.out.println("REACHED: " + activity.getClass().getName());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> launcherClass(Intent start) throws Exception {
		return (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
	}

	/** Runs the main looper (timers and the replies of background work) until an activity is started. */
	private static Intent waitForNextActivity(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) return next;
			Thread.sleep(20);
		}
		return null;
	}

	private void screenshot(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREEN: " + activity.getClass().getName() + " -> " + file);
	}
}
