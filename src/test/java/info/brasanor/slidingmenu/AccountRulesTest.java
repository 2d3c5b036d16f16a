package info.brasanor.slidingmenu;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import payit.et.wallet.R;

import static info.brasanor.slidingmenu.AccountJobsTest.appPinTab;
import static info.brasanor.slidingmenu.AccountJobsTest.click;
import static info.brasanor.slidingmenu.AccountJobsTest.dialogText;
import static info.brasanor.slidingmenu.AccountJobsTest.expect;
import static info.brasanor.slidingmenu.AccountJobsTest.press;
import static info.brasanor.slidingmenu.AccountJobsTest.signinScreen;
import static info.brasanor.slidingmenu.AccountJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Refused input and refused server answers of the account jobs. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AppTest {

	@Test
	public void appPinRefusesWrongOldPinStaysOnWhenLogoutIsCancelledAndLocksOutWhenAnotherTerminalTookTheKey() throws Exception {
		MainActivity main = signInToMain("retailer1");
		View tab = appPinTab(main);
		type(tab, R.id.oldpin, "000000", R.id.newpin, "654321", R.id.retypepin, "654321");
		tab.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Wrong Old Pin", dialogText());
		press(Dialog.BUTTON_POSITIVE);
		type(tab, R.id.oldpin, "123456", R.id.retypepin, "654322");
		tab.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Retype password and Length bitween(6 to 20)", dialogText());
		press(Dialog.BUTTON_POSITIVE);
		tab.findViewById(R.id.enable).performClick(); // the lock, with the PIN it has
		assertArrayEquals(new String[] {"123456", "true"}, db().getAppPin());
		drawer(main, "Logout");
		press(Dialog.BUTTON_NEGATIVE);
		assertArrayEquals(new String[] {"123456", "true"}, db().getAppPin());

		for (String call : new String[] {"&reset=1", ""}) { // another terminal gets a new key
			post("api/pos_key", "username=retailer1&pass=pass123" + call);
		}
		Robolectric.buildActivity(ActivitySignin.class).setup();
		ActivityAppPin lock = open(expect(ActivityAppPin.class, 5));
		type(lock.getWindow().getDecorView(), R.id.pin, "123456");
		lock.findViewById(R.id.enter_app).performClick();
		expect(ActivitySignin.class, 10);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("CHECK_LOGIN_PREF", 0).getBoolean("is_login", true));
	}

	@Test
	public void signUpRefusesMismatchedPasswordsBeforeAnyCallAndShowsTheServersRefusal() throws Exception {
		ActivitySignin signin = signinScreen();
		signin.findViewById(R.id.btn_signup).performClick();
		View form = signin.getWindow().getDecorView();
		type(form, R.id.et_signin_username, "Hana Girma", R.id.user_mobile, "0944444444", R.id.et_password, "hana1234",
				R.id.confirm_password, "hana1235");
		signin.findViewById(R.id.btn_signup_proceed).performClick();
		assertEquals("Password Does not matched !", ShadowToast.getTextOfLatestToast());
		assertTrue(server.store().profile("0944444444").isEmpty());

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

	@Test
	public void profileRefusesEmptyNameAndAMobileOfAnotherUser() throws Exception {
		MainActivity main = signInToMain("retailer1");
		main.findViewById(R.id.title).performClick();
		idle();
		View form = main.getWindow().getDecorView();
		type(form, R.id.txt_name, "");
		main.findViewById(R.id.btn_update).performClick();
		assertEquals("Please fill name", ShadowToast.getTextOfLatestToast());
		type(form, R.id.txt_name, "Sara T", R.id.txt_mobile, "0911111111"); // manager1's number
		main.findViewById(R.id.btn_update).performClick();
		waitUntil(() -> "Invalid or already used mobile number".equals(ShadowToast.getTextOfLatestToast()), 10);
		assertEquals("Sara Tesfaye", server.store().profile("retailer1").get("name"));
		assertEquals("0922222222", db().getUserInfo().get(10));
	}
}
