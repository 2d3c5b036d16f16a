/*
 * Robolectric tests of the app in SMS mode. Each test reaches SMS mode either through Settings or
 * by signing in with the network off. It then runs a job, takes the SMS the app sent from
 * Robolectric's SmsManager shadow, and passes it to an SmsGateway bound to the test server, which
 * records the request and sends a reply SMS back into the app. The checks cover the number the SMS
 * went to, what the server stored, and how the app answered with a toast, dialog or next activity.
 * lastSms clears what it reads, so each call to smsToServer sees only the SMS sent since the
 * previous one.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import payit.et.wallet.R;
import printer.UsbPrinterActivity;
import smsgateway.SmsGateway;
import velranix.iwt.com.myapplication.SettingActivity;

import static info.brasanor.slidingmenu.SettingsJobsTest.dialogText;
import static info.brasanor.slidingmenu.SettingsJobsTest.press;
import static info.brasanor.slidingmenu.SettingsJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS mode: the jobs send their encrypted message to the default VMN and the reply SMS is read back. */
@RunWith(RobolectricTestRunner.class)
public class SmsModeTest extends AppTest {

	/**
	 * Sender numbers handed to the gateway: the retailer1 tests use the first, and the manager1
	 * test uses the second.
	 */
	private static final String RETAILER_MOBILE = "0922222222";
	private static final String MANAGER_MOBILE = "0911111111";

	/** Robolectric's phone has no SMS service, so SmsManager.divideMessage throws unless the SIM's subscription is set. */
	@Before
	public void simInThePhone() throws Exception {
		// The field is private, so it is opened by reflection and set on the default manager
		// before every test.
		Field subscription = SmsManager.class.getDeclaredField("mSubId");
		subscription.setAccessible(true);
		subscription.setInt(SmsManager.getDefault(), 1);
	}

	@Test
	public void offlineSignInBySmsIsRefusedWithAWrongPasswordAndReachesMainWithTheRightOne() throws Exception {
		// Logs out of an online sign-in and accepts the confirm dialog to get back to the sign-in
		// form.
		drawer(signInToMain("retailer1"), "Logout");
		press(Dialog.BUTTON_POSITIVE);
		assertEquals(ActivitySignin.class.getName(), nextActivity(5).getComponent().getClassName());
		// With no active network, signing in goes by SMS to 8181; the server's refusal comes back
		// as a toast and no activity starts.
		offline();
		ActivitySignin signin = signIn("retailer1", "wrong99");
		assertEquals("8181", smsToServer());
		assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity(1));

		((EditText) signin.findViewById(R.id.password)).setText("pass123");
		signin.findViewById(R.id.btn_proceed).performClick();
		assertEquals("8181", smsToServer());
		Intent main = nextActivity(5);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertNull(nextActivity(1)); // the refused attempt's receiver is gone
		assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
		open(main);
		assertEquals("1", db().getMode()); // signed in by SMS: SMS mode
	}

	@Test
	public void balanceComesOverHttpInGprsModeAndBySmsInSmsMode() throws Exception {
		MainActivity main = signInToMain("retailer1");
		// The network is cut but the mode is still GPRS: the balance is still fetched over HTTP
		// from the test server, and no SMS is sent.
		offline();
		// Zeroing the stored balance lets the wait tell the fetched 1500.00 apart from the value
		// saved at sign-in.
		db().setCreditBalance("0.00");
		main.findViewById(R.id.balance_sync).performClick();
		waitUntil(() -> db().getcreditlimit().equals("1500.00"), 5); // the balance comes back off the UI thread
		assertNull(lastSms());

		// vmn 0 switches to SMS mode but leaves the default VMN, so the balance SMS goes to 8181
		// once the confirm dialog is accepted.
		setSmsMode(main, 0);
		main.findViewById(R.id.balance_sync).performClick();
		assertEquals("Do you want to get balance via sms?", dialogText());
		press(Dialog.BUTTON_POSITIVE);
		assertEquals("8181", smsToServer());
		assertEquals("ETOPUP.SR Your balance is 1500.00 ETB", dialogText()); // MainActivity's "Etopup Alert"
	}

	@Test
	public void fundRequestAndForgotPasswordSendTheirSmsToTheDefaultVmn() throws Exception {
		MainActivity main = signInToMain("retailer1");
		setSmsMode(main, 2); // the second number, 8282, becomes the default
		offline();
		drawer(main, "Fund Request");
		((EditText) main.findViewById(R.id.credit)).setText("700");
		((EditText) main.findViewById(R.id.remark)).setText("stock");
		main.findViewById(R.id.btn_proceed).performClick();
		assertEquals("8282", smsToServer());
		// The server stores the amount with two decimals, "700" becoming "700.00", with status
		// PENDING and the remark.
		assertTrue(server.store().fundRequests().containsValue(java.util.List.of("retailer1", "700.00", "PENDING", "stock")));

		ForgotPasswordActivity forgot = open(new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class));
		((EditText) forgot.findViewById(R.id.edt_email)).setText("retailer1");
		// submit is called directly; the positive button agrees to send by SMS, and the temporary
		// password lands as the text of the server's last outbox entry.
		forgot.submit(null);
		press(Dialog.BUTTON_POSITIVE);
		assertEquals("8282", smsToServer());
		assertTrue(server.store().outbox().get(server.store().outbox().size() - 1)[1].startsWith("Your temporary password"));
	}

	/** Signs in, switches to SMS mode and tops up 0912345678 with 50 by SMS to the top-up VMN. */
	private void topUpBySms() throws Exception {
		MainActivity main = signInToMain("retailer1");
		setSmsMode(main, 0);
		offline();
		// Fills the top-up form and completes the slide on slide1, which sends the top-up SMS.
		SalesJobsTest.topupForm(main, "0912345678", "50");
		SalesJobsTest.slide(main.findViewById(R.id.slide1));
		assertEquals("8181", smsToServer());
	}

	@Test
	public void directTopupBySmsChargesTheBalanceAndItsReplyOpensTheReceipt() throws Exception {
		topUpBySms();
		// The server charged 50 against retailer1's balance: 1500.00 − 50 = 1450.00.
		assertEquals("1450.00", server.store().balance("retailer1"));
		// The reply SMS starts the receipt printer with the status carried in the extra
		// recharge_status_res.
		Intent receipt = nextActivity(5);
		assertEquals(UsbPrinterActivity.class.getName(), receipt.getComponent().getClassName());
		assertEquals("SUCCESS", receipt.getStringExtra("recharge_status_res"));
		UsbPrinterActivity printer = open(receipt);
		String shown = ((TextView) printer.findViewById(R.id.usb_printer_preview)).getText().toString();
		assertTrue(shown, shown.contains("Mobile No. 0912345678\nETB 50\nDistMsg:- SUCCESS\nMnoMsg:- Recharge of 50.00 ETB to 0912345678 done"));
	}

	@Test
	public void smsTopupReceiptOnAnAlpsT1GoesToItsIPosPrinter() throws Exception {
		// Makes the device look like an Alps T1, so the same SMS reply opens AlpsT1Printer instead
		// of the USB printer.
		SalesJobsTest.alpsDevice();
		topUpBySms();
		assertEquals(AlpsT1Printer.class.getName(), nextActivity(5).getComponent().getClassName());
	}

	@Test
	public void dueCollectionCreditLimitAndPurchaseOrderSendTheirSmsAndTheServerRecordsThem() throws Exception {
		MainActivity main = OrderJobsTest.signInManager();
		setSmsMode(main, 0);
		MoneyJobsTest.creditHome(main).findViewById(R.id.Due_collection).performClick();
		idle();
		OrderJobsTest.frame(main).findViewById(R.id.syncronize).performClick();
		// Runs the main looper 3 s ahead so the due sync's delayed work is done before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		LinearLayout dues = OrderJobsTest.frame(main).findViewById(R.id.container1);
		dues.getChildAt(0).findViewById(R.id.action).performClick();
		Activity collect = open(nextActivity(5));
		((EditText) collect.findViewById(R.id.collected_amt)).setText("300");
		collect.findViewById(R.id.btn_proceed).performClick();
		// The reply reports 500.00 left after collecting 300.00, so the first due held 800.00
		// before.
		assertEquals("8181", smsToServer(MANAGER_MOBILE));
		// The reduced due also shows through the server's HTTP API.
		assertTrue(OrderJobsTest.get("api/over_dues?user_id=2").contains("\"collectable_amount\":\"500.00\""));
		assertEquals("ETOPUP.SR Collected 300.00 for over-due 1, 500.00 left", dialogText());

		drawer(main, "Credit Limit");
		((EditText) main.findViewById(R.id.credit)).setText("5000");
		((EditText) main.findViewById(R.id.remark)).setText("more stock");
		main.findViewById(R.id.btn_proceed).performClick();
		assertEquals("8181", smsToServer(MANAGER_MOBILE));
		assertTrue(server.store().creditRequests().contains("manager1 5000.00 more stock"));
		// The pattern accepts any request id the server assigns.
		assertTrue(dialogText(), dialogText().matches("ETOPUP.SR Credit limit request \\S+ of 5000.00 received"));

		// Only the purchase order is sent with the network off; the two jobs before sent their SMS
		// in SMS mode while online.
		offline();
		drawer(main, "Purchase Order");
		OrderJobsTest.quantities(OrderJobsTest.frame(main), "4", "2");
		main.findViewById(R.id.save).performClick();
		idle();
		// The order the SMS creates is read at this index, the first one after those already
		// stored.
		int before = server.store().orders().size();
		main.findViewById(R.id.proceed).performClick();
		assertEquals("8181", smsToServer(MANAGER_MOBILE));
		List<String> order = List.copyOf(server.store().orders().values()).get(before);
		// Fields 1 to 3 are user, "P" and "Pending"; field 0 is the order id the reply echoes.
		assertEquals(List.of("manager1", "P", "Pending"), order.subList(1, 4));
		assertTrue(dialogText(), dialogText().startsWith("ETOPUP.SR Order " + order.get(0) + " received"));
	}

	@Test
	public void smsTopupWhoseReplyTimesOutStopsListening() throws Exception {
		MainActivity main = signInToMain("retailer1");
		setSmsMode(main, 0);
		offline();
		SalesJobsTest.topupForm(main, "0912345678", "50");
		SalesJobsTest.slide(main.findViewById(R.id.slide1));
		assertNotNull(lastSms());
		// A TIMEOUT status broadcast acts as a reply that never came: the first one gives a toast,
		// and after the reset the second one gives none.
		Intent timeout = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
				.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT));
		main.sendBroadcast(timeout);
		idle();
		assertEquals("OTP Time out", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		main.sendBroadcast(timeout);
		idle();
		assertEquals(0, ShadowToast.shownToastCount()); // its receiver is gone
	}

	// ---- helpers ----

	/** Settings: SMS mode, and with vmn > 0 that VMN (radio id) as the default; back on the main screen. */
	private static void setSmsMode(MainActivity main, int vmn) throws Exception {
		drawer(main, "Settings");
		SettingActivity settings = open(nextActivity(5));
		// Tab 1 holds the mode fragment and tab 2 the VMN fragment; sms plus setmode stores SMS
		// mode.
		View mode = tab(settings, 1, FragmentMODEsetting.class);
		mode.findViewById(R.id.sms).performClick();
		mode.findViewById(R.id.setmode).performClick();
		if (vmn > 0) {
			View vmns = tab(settings, 2, FragmentVMNsetting.class);
			((RadioGroup) vmns.findViewById(R.id.vmnradiogroup)).check(vmn);
			vmns.findViewById(R.id.setvmn).performClick();
		}
		// Finishing Settings and idling brings the main screen back to the front for the caller.
		settings.finish();
		idle();
	}

	/** No internet: DatabaseHandler.isConnectingToInternet is false. */
	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app's connectivity check report no internet.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** [destination, text] of the SMS the app sent last (its parts joined); null if none was sent since. */
	private static String[] lastSms() {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams one = sms.getLastSentTextMessageParams();
		// Both single and multipart sends are read; a multipart one takes precedence, and its
		// parts are joined back into one text.
		ShadowSmsManager.TextMultipartParams parts = sms.getLastSentMultipartTextMessageParams();
		// Clearing both makes the next call return null unless the app sends again.
		sms.clearLastSentTextMessageParams();
		sms.clearLastSentMultipartTextMessageParams();
		if (parts != null) {
			return new String[] {parts.getDestinationAddress(), String.join("", parts.getParts())};
		}
		return one == null ? null : new String[] {one.getDestinationAddress(), one.getText()};
	}

	/** The SMS network carries the app's last SMS from the retailer's phone; returns its number. */
	private String smsToServer() {
		return smsToServer(RETAILER_MOBILE);
	}

	/** The SMS network carries the app's last SMS from that phone; returns its number. */
	private String smsToServer(String fromMobile) {
		String[] sms = lastSms();
		assertNotNull("no SMS sent", sms);
		// A null reply means the destination is not one of the server's numbers; the assert
		// follows idle so the reply is handled either way.
		String reply = new SmsGateway(server).deliver(RuntimeEnvironment.getApplication(), sms[0], sms[1], fromMobile);
		// Idling runs the app's handling of the reply SMS before the caller checks toasts, dialogs
		// or activities.
		idle();
		assertNotNull("not a number of the server: " + sms[0], reply);
		return sms[0];
	}
}
