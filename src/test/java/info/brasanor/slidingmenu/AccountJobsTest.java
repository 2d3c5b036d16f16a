/*
 * Robolectric tests that drive the account screens end to end: app PIN lock, sign-up and
 * registration, forgot password, forced password change, switching users, re-sync and profile
 * update. Each test checks both the local database and the test server's store. The tests click
 * real views, then wait for dialogs, toasts or the next activity to start, using the helpers at
 * the bottom. The helpers are static so that other test classes can share them, and many end with
 * idle() so the main looper runs posted work before the next assertion.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import payit.et.wallet.R;
import velranix.iwt.com.myapplication.SettingActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs (issue 5): app PIN, sign-up, forgot password, forced password change, another user, log out, re-sync, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTest {

	@Test
	public void resumedSessionAsksForTheAppPinChangedInSettings() throws Exception {
		// The App Pin tab starts with the lock disabled. Saving 654321 gives the "Pin Saved!!!"
		// dialog.
		View tab = appPinTab(signInToMain("retailer1"));
		assertTrue(((RadioButton) tab.findViewById(R.id.disable)).isChecked());
		type(tab, R.id.oldpin, "123456", R.id.newpin, "654321", R.id.retypepin, "654321");
		tab.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Pin Saved!!!", dialogText());

		// Building a new sign-in activity stands for opening the app again. With a live session it
		// must route to the PIN lock screen.
		Robolectric.buildActivity(ActivitySignin.class).setup(); // the app is opened again
		ActivityAppPin lock = open(expect(ActivityAppPin.class, 5));
		type(lock.getWindow().getDecorView(), R.id.pin, "111111");
		lock.findViewById(R.id.enter_app).performClick();
		// A wrong PIN shows an error dialog and stays on the lock screen. The saved PIN then leads
		// on to the main screen.
		waitUntil(() -> "Wrong app PIN.".equals(dialogText()), 10);
		type(lock.getWindow().getDecorView(), R.id.pin, "654321");
		lock.findViewById(R.id.enter_app).performClick();
		View again = appPinTab(open(expect(MainActivity.class, 10)));
		assertTrue(((RadioButton) again.findViewById(R.id.enable)).isChecked()); // the tab shows the lock on
	}

	@Test
	public void signUpTabAndRegisterScreenCreateTheUserOnTheServer() throws Exception {
		// Covers two routes. The sign-up panel on the sign-in screen goes through a status screen
		// and back to sign-in; the register screen finishes itself after the dialog.
		ActivitySignin signin = signinScreen();
		signin.findViewById(R.id.btn_signup).performClick();
		assertEquals(View.VISIBLE, signin.findViewById(R.id.signupLayout).getVisibility());
		type(signin.getWindow().getDecorView(), R.id.et_signin_username, "Hana Girma", R.id.user_mobile, "0944444444",
				R.id.user_email, "hana@example.com", R.id.et_password, "hana1234", R.id.confirm_password, "hana1234");
		signin.findViewById(R.id.btn_signup_proceed).performClick();
		waitUntil(() -> dialogText().startsWith("Registration successful"), 10);
		press(Dialog.BUTTON_POSITIVE);
		RequestStatusScreen status = open(expect(RequestStatusScreen.class, 5));
		status.findViewById(R.id.btn_proceed).performClick();
		expect(ActivitySignin.class, 5);
		assertEquals("Hana Girma", server.store().profile("0944444444").get("name"));

		// The same sign-in activity from the first half is reused to open the register screen.
		signin.findViewById(R.id.btn_register).performClick();
		RegisterActivity register = open(expect(RegisterActivity.class, 5));
		type(register.getWindow().getDecorView(), R.id.signin_username, "Omar Ali", R.id.user_mobile, "0955555555",
				R.id.password, "omar1234", R.id.confirm_password, "omar1234");
		register.findViewById(R.id.btn_proceed).performClick();
		waitUntil(() -> dialogText().startsWith("Registration successful"), 10);
		press(Dialog.BUTTON_POSITIVE);
		assertTrue(register.isFinishing());
		assertEquals("Omar Ali", server.store().profile("0955555555").get("name"));
	}

	@Test
	public void forgotPasswordShowsTheServersAnswer() throws Exception {
		click(signinScreen().getWindow().getDecorView(), "Forgot password?");
		ForgotPasswordActivity forgot = open(expect(ForgotPasswordActivity.class, 5));
		type(forgot.getWindow().getDecorView(), R.id.edt_email, "retailer1");
		click(forgot.getWindow().getDecorView(), "Submit");
		// The toast must end with the masked mobile. The server must also flag
		// must_change_password and queue the last SMS to the user's number.
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("mobile ending 2222"), 10);
		assertEquals("true", server.store().profile("retailer1").get("must_change_password"));
		List<String[]> sms = server.store().outbox();
		assertEquals("0922222222", sms.get(sms.size() - 1)[0]);
	}

	@Test
	public void forcedPasswordChangeLeadsToAppPinAndTheNewPasswordSignsIn() throws Exception {
		signIn("newuser", "pass123");
		// Signing in as newuser must lead to the password change screen first, and that may take
		// up to 60 seconds.
		ChangePasswordActivity change = open(expect(ChangePasswordActivity.class, 60));
		View form = change.getWindow().getDecorView();
		type(form, R.id.old_password, "wrong99", R.id.new_password, "newpass1", R.id.confirm_password, "newpass1");
		click(form, "Change password");
		// A wrong old password gives an error dialog, which is dismissed before the retry. Only
		// the old password is typed again, because the new fields keep their values.
		waitUntil(() -> "Old password is wrong".equals(dialogText()), 10);
		press(Dialog.BUTTON_POSITIVE);
		type(form, R.id.old_password, "pass123");
		click(form, "Change password");
		waitUntil(() -> "Password changed successfully".equals(dialogText()), 10);
		press(Dialog.BUTTON_POSITIVE);
		assertEquals("newpass1", server.store().profile("newuser").get("password"));

		ActivityChooseAppPin choose = open(expect(ActivityChooseAppPin.class, 5));
		View pins = choose.getWindow().getDecorView();
		// A four-digit PIN is refused. Six matching digits are accepted and stored as the pin
		// together with "true", meaning the lock is on.
		type(pins, R.id.pin, "1122", R.id.confirm_pin, "1122");
		choose.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Please Enter Same confirm number or minimum length Six.", dialogText());
		type(pins, R.id.pin, "112233", R.id.confirm_pin, "112233");
		choose.findViewById(R.id.btn_proceed).performClick();
		assertArrayEquals(new String[] {"112233", "true"}, db().getAppPin()); // the chosen PIN, switched on
		ActivityAppPin lock = open(expect(ActivityAppPin.class, 5));
		type(lock.getWindow().getDecorView(), R.id.pin, "112233");
		lock.findViewById(R.id.enter_app).performClick();

		// Logging out and signing in with the new password must reach the main screen.
		logOut(open(expect(MainActivity.class, 10)));
		ActivitySignin signin = open(expect(ActivitySignin.class, 5));
		proceed(signin, "newuser", "newpass1");
		expect(MainActivity.class, 60);
	}

	@Test
	public void anotherUserResetsTheStoreAfterUploadingUsedPins() throws Exception {
		MainActivity main = signInToMain("retailer1");
		// Takes the first pin of operator "1" at price "5" and marks it used, so there is a sold
		// pin to upload when the app is reset.
		List<String> sold = db().getPinNumber("1", "5", "1").get(0);
		db().pinstatusUpdate(sold.get(0)); // a voucher sold on this terminal
		logOut(main);
		ActivitySignin signin = open(expect(ActivitySignin.class, 5));
		proceed(signin, "newuser", "pass123");
		assertEquals("Another user is signed in on this device. Reset the app to sign in as a new user?", dialogText());
		// Pressing the negative button of this prompt is what wipes the local user info.
		press(Dialog.BUTTON_NEGATIVE);
		waitUntil(() -> db().getUserInfo().isEmpty(), 10);
		// The server must have received the sold pin's serial, which is index 1 of the pin row,
		// and the local pins must be gone.
		assertTrue(server.store().usedPinSerials().contains(sold.get(1)));
		assertTrue(db().getPinsList().isEmpty());
		assertEquals("0", db().getPinsQty("1", "5"));

		// The second attempt signs in normally, and index 2 of the new user info holds the
		// username.
		proceed(signin, "newuser", "pass123");
		expect(ChangePasswordActivity.class, 60);
		assertEquals("newuser", db().getUserInfo().get(2));
	}

	@Test
	public void resyncFetchesNewPinsAndBalanceThenLogOutAndSignInAgain() throws Exception {
		MainActivity main = signInToMain("retailer1");
		// Lets the main screen's own balance check finish first, so it cannot race with the sync
		// below.
		settle(); // the main screen's own balance check
		// Places an order with reference 777001 for the retailer's mobile, and a manager approves
		// it, so the sync has new pins to fetch.
		assertTrue(server.handleMessage("WALLET ORD 2|2:1!777001", "0922222222").contains("received"));
		assertTrue(post("api/order_action", "username=manager1&pass=pass123&ref=777001&status=A").contains("approved"));
		shadowOf(main).clickMenuItem(R.id.action_menu_item);
		waitUntil(() -> "Sync Successfully".equals(ShadowToast.getTextOfLatestToast()), 30);
		// After the sync, 6 pins of that price are stored, and the balance equals the server's
		// balance rather than the starting 1500.00.
		assertEquals("6", db().getPinsQty("1", "5"));
		assertEquals(server.store().balance("retailer1"), db().getcreditlimit());
		assertNotEquals("1500.00", db().getcreditlimit());

		logOut(main);
		// The default in this check is true, so a missing is_login key also makes the test fail.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("CHECK_LOGIN_PREF", 0).getBoolean("is_login", true));
		ActivitySignin signin = open(expect(ActivitySignin.class, 5));
		proceed(signin, "retailer1", "pass123");
		expect(MainActivity.class, 60);
	}

	@Test
	public void profileShowsTheStoredUserAndTheServerKeepsTheUpdate() throws Exception {
		MainActivity main = signInToMain("retailer1");
		main.findViewById(R.id.title).performClick();
		idle();
		// The profile form shows the stored user. After the update, both the server and user info
		// indexes 10 (mobile) and 14 (address) hold the new values.
		assertEquals("Sara Tesfaye", ((EditText) main.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("Piassa, Addis Ababa", ((EditText) main.findViewById(R.id.txt_address)).getText().toString());
		type(main.getWindow().getDecorView(), R.id.txt_mobile, "0922333444", R.id.txt_address, "Bole, Addis Ababa");
		main.findViewById(R.id.btn_update).performClick();
		waitUntil(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()), 10);
		assertEquals("Bole, Addis Ababa", server.store().profile("retailer1").get("address"));
		assertEquals("0922333444", server.store().profile("retailer1").get("mobile"));
		assertEquals("0922333444", db().getUserInfo().get(10));
		assertEquals("Bole, Addis Ababa", db().getUserInfo().get(14));
	}

	// ---- helpers (AccountRulesTest uses them too) ----

	static ActivitySignin signinScreen() {
		// Permissions are granted before setup(), so onCreate already sees them.
		grantPermissions();
		return Robolectric.buildActivity(ActivitySignin.class).setup().get();
	}

	/** Types the user's name and password on this sign-in screen and presses Proceed. */
	static void proceed(ActivitySignin signin, String user, String pass) {
		type(signin.getWindow().getDecorView(), R.id.signin_username, user, R.id.password, pass);
		signin.findViewById(R.id.btn_proceed).performClick();
		idle();
	}

	/** Drawer "Settings", then its "App Pin" tab; returns the tab's view. */
	static View appPinTab(MainActivity main) throws Exception {
		drawer(main, "Settings");
		SettingActivity settings = open(expect(SettingActivity.class, 5));
		((TabLayout) settings.findViewById(R.id.tab_layout)).getTabAt(6).select();
		idle();
		for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentChangeAppPin) {
				return f.getView();
			}
		}
		throw new AssertionError("no app PIN tab");
	}

	static void logOut(MainActivity main) {
		drawer(main, "Logout");
		press(Dialog.BUTTON_POSITIVE);
	}

	/** The next activity started must be of that class. */
	static Intent expect(Class<?> type, int seconds) {
		Intent next = nextActivity(seconds);
		// A missing next activity is compared as null, so the assertion fails and shows the
		// expected class name.
		assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	/** Sets texts: id, text, id, text... */
	static void type(View root, Object... idText) {
		// The arguments alternate between a view id and its text. An odd count throws
		// ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
		for (int i = 0; i < idText.length; i += 2) {
			((EditText) root.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
		}
	}

	/** Clicks the clickable view showing that text. */
	static void click(View root, String text) {
		View v = find(root, text);
		assertTrue("no view " + text, v != null);
		v.performClick();
		idle();
	}

	private static View find(View v, String text) {
		// Searches depth-first and returns the first match found. Only clickable TextViews,
		// buttons included, whose text equals the given text exactly can match.
		if (v instanceof TextView && v.isClickable() && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The alert shown last (not a progress dialog), or null. */
	static AlertDialog alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// Looks from the newest dialog backwards and keeps only dialogs that are showing.
			// ProgressDialog is a subclass of AlertDialog, so it is excluded by name.
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	static String dialogText() {
		AlertDialog d = alert();
		// Returns an empty string when no alert is showing, so the waits that compare text stay
		// false instead of throwing.
		return d == null ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	static void press(int which) {
		// Needs an alert to be showing; otherwise alert() returns null and this line throws.
		alert().getButton(which).performClick();
		idle();
	}

	/** Runs the main looper until no background task has run for a while. */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Each round moves the main looper on by 50 ms and sleeps 10 ms. The quiet count resets
		// whenever an AsyncTask is active or the looper is still busy. The loop stops after 5
		// quiet rounds in a row, or after 400 rounds at most.
		for (int i = 0, quiet = 0; i < 400 && quiet < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
			quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}
}
