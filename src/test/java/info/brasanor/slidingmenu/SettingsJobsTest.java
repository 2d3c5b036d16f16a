/*
 * Robolectric tests that walk each tab of the settings screen and check the result both in the
 * local database from db() and in the store of the stub server, which the base class provides as
 * server. Most tests sign in as "retailer1" and open Settings from the drawer, then call tab() to
 * select a tab and get its fragment's view. They read and answer the latest alert through
 * dialogText() and press(). Each helper that clicks calls idle() afterwards, so queued UI work has
 * finished before anything is asserted.
 */
package info.brasanor.slidingmenu;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import payit.et.wallet.R;
import velranix.iwt.com.myapplication.SettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings (drawer "Settings"): each tab. Its static helpers serve NotificationJobsTest and SmsModeTest too. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTest {

	@Test
	public void passwordIsChangedWithTheServer() throws Exception {
		// Tab 0 holds the password form, and "pass123" is retailer1's current password, as the
		// refusal test confirms.
		View tab = tab(openSettings(), 0, FragmentChangePass.class);
		changePassword(tab, "pass123", "secret77", "secret77");
		assertEquals("Password changed successfully", dialogText());
		press(Dialog.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), nextActivity(5).getComponent().getClassName());
		// Element 11 of the user info row is the stored password, so the change must reach the
		// local row as well as the server profile.
		assertEquals("secret77", db().getUserInfo().get(11));
		assertEquals("secret77", server.store().profile("retailer1").get("password"));
	}

	@Test
	public void refusedPasswordChangesLeaveThePasswordAlone() throws Exception {
		// The attempts are refused for three reasons in turn: a wrong old password, a retyped
		// password that does not match, and a new password of 3 characters, below the minimum of
		// 6.
		View tab = tab(openSettings(), 0, FragmentChangePass.class);
		changePassword(tab, "wrong99", "secret77", "secret77");
		assertEquals("Wrong Old Pin", dialogText());
		changePassword(tab, "pass123", "secret77", "secret78");
		assertEquals("Retype password and Length bitween(6 to 20)", dialogText());
		changePassword(tab, "pass123", "abc", "abc");
		assertEquals("Retype password and Length bitween(6 to 20)", dialogText());
		// None of the refusals may touch either copy of the password.
		assertEquals("pass123", db().getUserInfo().get(11));
		assertEquals("pass123", server.store().profile("retailer1").get("password"));
	}

	@Test
	public void modeVmnAndPrinterTabsStoreTheChoice() throws Exception {
		SettingActivity settings = openSettings();
		View mode = tab(settings, 1, FragmentMODEsetting.class);
		mode.findViewById(R.id.sms).performClick();
		// Picking the SMS radio button only marks the choice, and nothing is stored until the set
		// button is clicked.
		mode.findViewById(R.id.setmode).performClick();
		assertEquals("SMS mode", dialogText());
		assertEquals("1", db().getMode());

		View vmn = tab(settings, 2, FragmentVMNsetting.class);
		RadioGroup numbers = vmn.findViewById(R.id.vmnradiogroup);
		assertEquals(2, numbers.getChildCount());
		// RadioGroup.check takes a view id, so this relies on the second button having id 2.
		numbers.check(2); // 8282, the second number the server gave
		vmn.findViewById(R.id.setvmn).performClick();
		assertEquals("Vmn changed...", dialogText());
		// Setting a number leaves exactly one row for mode "1", and element 2 of that row is the
		// number.
		assertEquals(1, db().getVmn("1").size());
		assertEquals("8282", db().getVmn("1").get(0).get(2));

		View printer = tab(settings, 3, PrinterSettingFragment.class);
		printer.findViewById(R.id.usbp).performClick();
		printer.findViewById(R.id.setmode).performClick();
		assertEquals("USB Printer Set", ShadowToast.getTextOfLatestToast());
		assertEquals("1", db().getPrinterMode());
	}

	@Test
	public void languageTabChangesTheAppTexts() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Settings");
		SettingActivity settings = open(nextActivity(5));
		// Tab 4 selects the language, and clicking Amharic changes the application's locale.
		tab(settings, 4, LanguageSettingFragment.class).findViewById(R.id.language_setting_amharic).performClick();
		idle();
		Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		assertEquals("am", config.getLocales().get(0).getLanguage());
		assertEquals("የይለፍ ቃል ቀይር", RuntimeEnvironment.getApplication().getString(R.string.lbl_change_password));
		// Once the locale changes, the drawer label is translated, so the item has to be found by
		// its Amharic text; the main activity is reopened from its own intent to pick up the new
		// resources.
		drawer(open(main.getIntent()), "ቅንብሮች");
		SettingActivity again = open(nextActivity(5));
		TabLayout tabs = again.findViewById(R.id.tab_layout);
		assertEquals("ቋንቋ", tabs.getTabAt(4).getText().toString());

		// Switching back to English must restore the English strings.
		tab(again, 4, LanguageSettingFragment.class).findViewById(R.id.language_setting_english).performClick();
		idle();
		assertEquals("Change password", RuntimeEnvironment.getApplication().getString(R.string.lbl_change_password));
	}

	@Test
	public void resetUploadsUsedPinsWipesTheStoreAndReturnsToSignIn() throws Exception {
		SettingActivity settings = openSettings();
		List<String> pin = db().getPinNumber("1", "5", "1").get(0); // [pin, serial, ...]
		// Marking a PIN as used puts its serial among those that a reset must upload first.
		db().pinstatusUpdate(pin.get(0)); // a voucher sold earlier
		String serial = pin.get(1);
		// Tab 5 is the reset tab, and the positive button of its confirmation starts the upload.
		tab(settings, 5, ResetAppFragment.class).findViewById(R.id.btnreset).performClick();
		press(Dialog.BUTTON_POSITIVE);
		Intent next = nextActivity(10);
		assertEquals(ActivitySignin.class.getName(), next.getComponent().getClassName());
		assertTrue(server.store().usedPinSerials().contains(serial));
		assertTrue(db().getUserInfo().isEmpty());
		// A successful reset empties the user info, the PINs and the VMN numbers.
		assertTrue(db().getPinsList().isEmpty() && db().getVmn().isEmpty());
	}

	@Test
	public void resetKeepsTheStoreWhenTheServerRefusesTheUsedPins() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Settings");
		SettingActivity settings = open(nextActivity(5));
		List<String> pin = db().getPinNumber("1", "5", "1").get(0);
		db().pinstatusUpdate(pin.get(0)); // a voucher sold earlier
		post("api/pos_key", "username=retailer1&pass=pass123&reset=1"); // the terminal's key is dropped on the server
		tab(settings, 5, ResetAppFragment.class).findViewById(R.id.btnreset).performClick();
		press(Dialog.BUTTON_POSITIVE);
		// The toast comes from a background request, so the test polls for it rather than
		// asserting right away.
		waitUntil(() -> "Invalid POS key".equals(ShadowToast.getTextOfLatestToast()), 10);
		// Clearing the toasts stops the second wait from matching the toast already shown.
		ShadowToast.reset();
		main.FactoryResetApp(); // the main screen's own reset
		press(Dialog.BUTTON_POSITIVE);
		waitUntil(() -> "Invalid POS key".equals(ShadowToast.getTextOfLatestToast()), 10);
		// No screen may open after a refused reset.
		assertNull(nextActivity(1));
		assertEquals("retailer1", db().getUserInfo().get(2));
		// The user and the unsent serial survive both reset paths, so they can be uploaded later.
		assertEquals(List.of(pin.get(1)), db().getUsedPinSerialList());
	}

	// ---- helpers (also used by NotificationJobsTest and SmsModeTest) ----

	private static void changePassword(View tab, String old, String pass, String again) {
		((EditText) tab.findViewById(R.id.oldpass)).setText(old);
		((EditText) tab.findViewById(R.id.newpass)).setText(pass);
		((EditText) tab.findViewById(R.id.retypepass)).setText(again);
		// Fields are filled before the click because the button reads them when it is pressed.
		tab.findViewById(R.id.btn_proceed).performClick();
		idle();
	}

	private static SettingActivity openSettings() throws Exception {
		drawer(signInToMain("retailer1"), "Settings");
		return open(nextActivity(5));
	}

	/** Selects the tab and returns the view of its fragment. */
	static View tab(SettingActivity settings, int position, Class<? extends Fragment> type) {
		((TabLayout) settings.findViewById(R.id.tab_layout)).getTabAt(position).select();
		// Idling lets the selected tab's fragment attach, otherwise the search below may miss it.
		idle();
		// The first fragment of the requested type wins, and its view is returned.
		for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		// Failing here names the missing tab instead of returning a null view.
		throw new AssertionError("no tab " + type.getSimpleName());
	}

	/** The message of the dialog shown last. */
	static String dialogText() {
		// Alert dialogs place their message in the framework's android.R.id.message view.
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message.getText().toString();
	}

	/** Presses a button of the alert shown last (framework or support library). */
	static void press(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Screens build either framework or support-library alerts, and their button lookups are
		// separate methods, so the dialog is cast to the matching type.
		if (d instanceof android.app.AlertDialog) {
			((android.app.AlertDialog) d).getButton(which).performClick();
		} else {
			((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
		}
		// Idling runs whatever the button click started before the caller asserts.
		idle();
	}

	@Test
	public void passwordChangeWithNoServerClosesItsProgress() throws Exception {
		View tab = tab(openSettings(), 0, FragmentChangePass.class);
		// With the server stopped the request fails, and the test checks that the progress dialog
		// is dismissed and the password is kept.
		server.stop();
		changePassword(tab, "pass123", "secret77", "secret77");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("pass123", db().getUserInfo().get(11));
	}
}
