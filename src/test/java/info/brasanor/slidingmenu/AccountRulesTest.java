/*
 * Robolectric tests that drive the account screens the way a user would and check that refused
 * input and refused server replies change nothing they should not. Each test signs in through
 * AppTest's helpers against a server restarted from its seed before each test. It then acts
 * through the shared screen helpers imported from AccountJobsTest and checks the resulting dialog
 * text or latest toast against the app's local store (db()) and the server's store. Replies come
 * back on background work, so waitUntil and expect run the main looper until the result shows.
 * After each test, AppTest's check confirms that no request put a password in its URL.
 */
package info.brasanor.slidingmenu;

import android.app.Dialog;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import payit.et.wallet.R;

import static info.brasanor.slidingmenu.AccountJobsTest.appPinTab;
import static info.brasanor.slidingmenu.AccountJobsTest.click;
import static info.brasanor.slidingmenu.AccountJobsTest.dialogText;
import static info.brasanor.slidingmenu.AccountJobsTest.expect;
import static info.brasanor.slidingmenu.AccountJobsTest.logOut;
import static info.brasanor.slidingmenu.AccountJobsTest.press;
import static info.brasanor.slidingmenu.AccountJobsTest.proceed;
import static info.brasanor.slidingmenu.AccountJobsTest.settle;
import static info.brasanor.slidingmenu.AccountJobsTest.signinScreen;
import static info.brasanor.slidingmenu.AccountJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Refused input and refused server answers of the account jobs. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AppTest {

	/**
	 * The first old PIN is refused, the retype mismatch is refused, and the lock is then enabled
	 * with the PIN it already holds. Cancelling logout keeps the lock on, and a key taken by
	 * another terminal turns a correct PIN into a lockout.
	 */
	@Test
	public void appPinRefusesWrongOldPinStaysOnWhenLogoutIsCancelledAndLocksOutWhenAnotherTerminalTookTheKey() throws Exception {
		MainActivity main = signInToMain("retailer1");
		View tab = appPinTab(main);
		// "000000" differs from the PIN the app holds after sign-in, which is "123456" as the
		// later getAppPin assertion shows.
		type(tab, R.id.oldpin, "000000", R.id.newpin, "654321", R.id.retypepin, "654321");
		tab.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Wrong Old Pin", dialogText());
		press(Dialog.BUTTON_POSITIVE);
		// Only the old PIN and the retype are re-entered, so newpin still holds "654321" and the
		// retype "654322" fails the match check.
		type(tab, R.id.oldpin, "123456", R.id.retypepin, "654322");
		tab.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Retype password and Length bitween(6 to 20)", dialogText());
		press(Dialog.BUTTON_POSITIVE);
		tab.findViewById(R.id.enable).performClick(); // the lock, with the PIN it has
		// getAppPin gives the PIN and the enabled flag as strings; both refused attempts left the
		// PIN at "123456".
		assertArrayEquals(new String[] {"123456", "true"}, db().getAppPin());
		drawer(main, "Logout");
		// BUTTON_NEGATIVE cancels the logout confirmation, so neither the PIN nor the lock flag
		// may change.
		press(Dialog.BUTTON_NEGATIVE);
		assertArrayEquals(new String[] {"123456", "true"}, db().getAppPin());

		// Posting with reset=1 and then without it drops retailer1's key on the server and issues
		// a fresh one, so the key this terminal stored no longer matches.
		for (String call : new String[] {"&reset=1", ""}) { // another terminal gets a new key
			post("api/pos_key", "username=retailer1&pass=pass123" + call);
		}
		// With the lock enabled, a new sign-in screen sends the user to the app PIN screen before
		// anything else.
		Robolectric.buildActivity(ActivitySignin.class).setup();
		ActivityAppPin lock = open(expect(ActivityAppPin.class, 5));
		type(lock.getWindow().getDecorView(), R.id.pin, "123456");
		lock.findViewById(R.id.enter_app).performClick();
		// The correct PIN is accepted locally, but the server refuses the stale key and the app
		// falls back to sign-in.
		expect(ActivitySignin.class, 10);
		// The default of true means this passes only if is_login was actually stored as false, not
		// merely absent.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("CHECK_LOGIN_PREF", 0).getBoolean("is_login", true));
	}

	/**
	 * The password mismatch is caught on the phone, so neither sign-up nor register sends
	 * anything; a number already held is refused by the server.
	 */
	@Test
	public void signUpRefusesMismatchedPasswordsBeforeAnyCallAndShowsTheServersRefusal() throws Exception {
		ActivitySignin signin = signinScreen();
		signin.findViewById(R.id.btn_signup).performClick();
		View form = signin.getWindow().getDecorView();
		type(form, R.id.et_signin_username, "Hana Girma", R.id.user_mobile, "0944444444", R.id.et_password, "hana1234",
				R.id.confirm_password, "hana1235");
		signin.findViewById(R.id.btn_signup_proceed).performClick();
		// The toast is set synchronously by the click; the empty profile lookup then proves no
		// sign-up request reached the server.
		assertEquals("Password Does not matched !", ShadowToast.getTextOfLatestToast());
		assertTrue(server.store().profile("0944444444").isEmpty());

		// Only the mobile and the confirmation are retyped, so the passwords now match and the
		// request goes out, where the server refuses the taken number.
		type(form, R.id.user_mobile, "0922222222", R.id.confirm_password, "hana1234"); // retailer1's number
		signin.findViewById(R.id.btn_signup_proceed).performClick();
		waitUntil(() -> "This mobile number is already registered".equals(dialogText()), 10);

		signin.findViewById(R.id.btn_register).performClick();
		RegisterActivity register = open(expect(RegisterActivity.class, 5));
		type(register.getWindow().getDecorView(), R.id.signin_username, "Omar Ali", R.id.user_mobile, "0955555555",
				R.id.password, "omar1234", R.id.confirm_password, "omar12345");
		register.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Password Does not matched !", ShadowToast.getTextOfLatestToast());
		assertTrue(server.store().profile("0955555555").isEmpty());
	}

	/**
	 * An empty username is refused locally with an immediate toast; an unknown one is refused by
	 * the server, whose toast arrives later.
	 */
	@Test
	public void forgotPasswordRefusesEmptyAndUnknownUsernames() throws Exception {
		click(signinScreen().getWindow().getDecorView(), "Forgot password?");
		ForgotPasswordActivity forgot = open(expect(ForgotPasswordActivity.class, 5));
		click(forgot.getWindow().getDecorView(), "Submit");
		assertEquals("Please Enter username", ShadowToast.getTextOfLatestToast());
		type(forgot.getWindow().getDecorView(), R.id.edt_email, "nobody");
		click(forgot.getWindow().getDecorView(), "Submit");
		waitUntil(() -> "No user with that username".equals(ShadowToast.getTextOfLatestToast()), 10);
	}

	/**
	 * An empty name is refused before any call, and a mobile that belongs to another user is
	 * refused by the server; neither the server profile nor the local copy changes.
	 */
	@Test
	public void profileRefusesEmptyNameAndAMobileOfAnotherUser() throws Exception {
		MainActivity main = signInToMain("retailer1");
		// Tapping the title opens the profile form; idle runs the pending fragment work so the
		// form's views exist before typing.
		main.findViewById(R.id.title).performClick();
		idle();
		View form = main.getWindow().getDecorView();
		type(form, R.id.txt_name, "");
		main.findViewById(R.id.btn_update).performClick();
		assertEquals("Please fill name", ShadowToast.getTextOfLatestToast());
		type(form, R.id.txt_name, "Sara T", R.id.txt_mobile, "0911111111"); // manager1's number
		main.findViewById(R.id.btn_update).performClick();
		waitUntil(() -> "Invalid or already used mobile number".equals(ShadowToast.getTextOfLatestToast()), 10);
		// The server name keeps its seed value despite "Sara T", and index 10 of getUserInfo still
		// holds the original mobile.
		assertEquals("Sara Tesfaye", server.store().profile("retailer1").get("name"));
		assertEquals("0922222222", db().getUserInfo().get(10));
	}

	/**
	 * A different user signing in on a terminal whose key was dropped is refused. The local store
	 * must still belong to retailer1 and still hold the sold voucher's serial.
	 */
	@Test
	public void anotherUserKeepsTheStoreWhenTheServerRefusesTheUsedPins() throws Exception {
		MainActivity main = signInToMain("retailer1");
		// The first element of the row is what pinstatusUpdate marks as used, and the second is
		// what getUsedPinSerialList later reports.
		List<String> sold = db().getPinNumber("1", "5", "1").get(0);
		db().pinstatusUpdate(sold.get(0)); // a voucher sold on this terminal
		post("api/pos_key", "username=retailer1&pass=pass123&reset=1"); // the terminal's key is dropped on the server
		logOut(main);
		ActivitySignin signin = open(expect(ActivitySignin.class, 5));
		// Signing in as another user makes the app ask about the stored data; the negative button
		// is the one that resets it.
		proceed(signin, "newuser", "pass123");
		press(Dialog.BUTTON_NEGATIVE); // Reset
		waitUntil(() -> "Invalid POS key".equals(ShadowToast.getTextOfLatestToast()), 10);
		assertEquals("retailer1", db().getUserInfo().get(2));
		assertEquals(List.of(sold.get(1)), db().getUsedPinSerialList());
	}

	/**
	 * An approved order's pin file whose download fails must leave local stock unchanged and end
	 * in an error toast.
	 */
	@Test
	public void pinFileThatFailsToDownloadIsNotReportedAsSynced() throws Exception {
		MainActivity main = signInToMain("retailer1");
		settle();
		// An SMS order from retailer1's number, ref 777001, is accepted and then approved by
		// manager1, so the next poll should fetch the order's pin file.
		assertTrue(server.handleMessage("WALLET ORD 2|2:1!777001", "0922222222").contains("received"));
		post("api/order_action", "username=manager1&pass=pass123&ref=777001&status=A");
		// The stock count before the fetch, compared at the end to show that nothing was added.
		String stock = db().getPinsQty("1", "5");
		// Clearing toasts lets the later wait see only the toast raised by the failed fetch.
		ShadowToast.reset();
		ProxySelector direct = ProxySelector.getDefault();
		// Port 0 binds any free port; the thread reads one byte from each connection and closes
		// it, so every request sent through it is cut off.
		try (ServerSocket dropping = new ServerSocket(0)) { // the network drops as the pin file is fetched
			new Thread(() -> {
				while (true) {
					try (Socket s = dropping.accept()) {
						s.getInputStream().read();
					} catch (IOException e) {
						// accept throws once try-with-resources closes the socket, and that ends
						// the thread.
						return;
					}
				}
			}).start();
			ProxySelector.setDefault(new ProxySelector() { // only the file's URLConnection asks it; the server calls go direct
				@Override
				public List<Proxy> select(URI uri) {
					return List.of(new Proxy(Proxy.Type.HTTP, dropping.getLocalSocketAddress()));
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
			// Pausing and then resuming the main screen starts the balance poll, which leads to
			// downloading the approved order's pins.
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(main); // the balance poll, then the order's pins
			waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20);
			settle();
		} finally {
			// Restoring the previous selector keeps later tests from routing through the closed
			// socket.
			ProxySelector.setDefault(direct);
		}
		assertEquals("Technical Server Error", ShadowToast.getTextOfLatestToast());
		assertEquals(stock, db().getPinsQty("1", "5"));
	}

	/**
	 * After the PIN is changed from 123456 to 654321, the second change must accept 654321 as the
	 * old PIN and store 777888 with the lock still on.
	 */
	@Test
	public void appPinChangedTwiceAsksForThePinSavedFirst() throws Exception {
		View tab = appPinTab(signInToMain("retailer1"));
		type(tab, R.id.oldpin, "123456", R.id.newpin, "654321", R.id.retypepin, "654321");
		tab.findViewById(R.id.btn_proceed).performClick();
		// Dismisses the confirmation dialog of the first change before the second is typed.
		press(Dialog.BUTTON_POSITIVE);
		type(tab, R.id.oldpin, "654321", R.id.newpin, "777888", R.id.retypepin, "777888");
		tab.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Pin Saved!!!", dialogText());
		assertArrayEquals(new String[] {"777888", "true"}, db().getAppPin());
	}
}
