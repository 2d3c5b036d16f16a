/*
 * Robolectric tests of purchase orders from a retailer's terminal against the stub server. They
 * fill the order form, check its totals, preview and send, then follow the order into the server
 * store, the local DatabaseHandler tables and the balance. Other tests cover a sales manager
 * approving a downline order from the Sales Report, the report downloading an approved order's
 * pins, resending an order the server never received, the collected amount, a locale that writes a
 * comma, and a server that goes away mid-flow. The static helpers read views, find the latest
 * framework alert and reach the server by plain HTTP; retailerOrders places order 700001 by SMS so
 * that later steps have a pending order to act on.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import payit.et.wallet.R;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase orders: add lines, preview and send; order report, manager approval, pin download. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest extends AppTest {

	/**
	 * Reads the text of the TextView with that id under root; a missing id makes findViewById
	 * return null and the cast call throw a NullPointerException.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The framework AlertDialog shown last, or null when none has been shown, which is why the
	 * waits below check for null before reading the message.
	 */
	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String alertMessage() {
		return shadowOf(latestAlert()).getMessage().toString();
	}

	/** A manager signs in on the terminal that holds his locked POS key. */
	static MainActivity signInManager() throws Exception {
		// The key goes into the "POS_PREF" preferences with commit, which writes synchronously, so
		// it is stored before the sign-in starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("POS_PREF", Context.MODE_PRIVATE).edit()
				.putString("pos_key", server.store().profile("manager1").get("pos_key")).commit();
		return signInToMain("manager1");
	}

	static String get(String path) throws Exception {
		// Opens a GET on the stub server's base address plus path and returns the whole body,
		// decoded with the platform's default charset; try-with-resources closes the stream.
		try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	static View frame(MainActivity main) {
		return main.findViewById(R.id.frame_container);
	}

	/** Types quantities into the denomination rows of the first operator. */
	static void quantities(View form, String... qty) {
		// Row i of the first operator block gets qty[i]; passing more values than the block has
		// rows makes getChildAt return null and the call throw.
		LinearLayout rows = ((ViewGroup) ((LinearLayout) form.findViewById(R.id.container2)).getChildAt(0))
				.findViewById(R.id.container4);
		for (int i = 0; i < qty.length; i++) {
			((EditText) rows.getChildAt(i).findViewById(R.id.no_of_e_pin)).setText(qty[i]);
		}
	}

	/**
	 * Worked numbers: quantities 4 and 2 on the ETB 5 and ETB 10 rows give 6 vouchers and 4 × 5 +
	 * 2 × 10 = 40.0 gross, with 38.8 net. The balance then falls from 1500.00 to 1500.00 − 38.80 =
	 * 1461.20.
	 */
	@Test
	public void purchaseOrderIsPreviewedSentAndRecorded() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Purchase Order");
		View form = frame(main);
		// An empty form is refused with a toast and stays in place.
		form.findViewById(R.id.save).performClick();
		assertEquals("Not set any order.", ShadowToast.getTextOfLatestToast());

		quantities(form, "4", "2");
		assertEquals("6", text(form, R.id.Total_quantity_all));
		assertEquals("40.0", text(form, R.id.total_net_amount));
		assertEquals("38.8", text(form, R.id.total_net_amount_all));
		form.findViewById(R.id.save).performClick();
		// Save replaces the form with the preview through a fragment transaction, which only
		// commits once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		View preview = main.getFragmentManager().findFragmentById(R.id.frame_container).getView();
		assertEquals("38.8", text(preview, R.id.total_net_amount));
		assertEquals("6", text(preview, R.id.total_quantity));
		assertEquals("40.0", text(preview, R.id.total_amount));
		// The count before sending marks the index at which the new order is read back from the
		// store's orders.
		int before = server.store().orders().size();
		preview.findViewById(R.id.proceed).performClick();
		// Sending runs in the background; the alert saying the order was received is what the wait
		// looks for.
		waitUntil(() -> latestAlert() != null && alertMessage().contains("received"), 20);

		List<String> order = List.copyOf(server.store().orders().values()).get(before);
		// Fields 1 to 4 of the stored order: the user, type P, status Pending and the net amount
		// written with two decimals.
		assertEquals(List.of("retailer1", "P", "Pending", "38.80"), order.subList(1, 5));
		// Field 0 is the order reference, which the success alert must quote.
		assertTrue(alertMessage(), alertMessage().contains(order.get(0)));
		DatabaseHandler db = new DatabaseHandler(main);
		// The temporary copy, looked up by the reference in field 2 of the first local order, is
		// gone once the server has the order.
		assertEquals(0, db.getTempUserOrderID(db.getUserOrder().get(0).get(2)).size());
		assertEquals("1461.20", db.getcreditlimit());
	}

	/** retailer1 orders 2 vouchers of Alpha 5 by SMS (reference 700001). */
	static void retailerOrders() {
		// The stub server handles this SMS text as if it came from 0922222222; the reply is the
		// assertion's message, so a refusal shows why.
		String reply = server.handleMessage("WALLET ORD 2~9.7~9.7|2-0-0:1!700001", "0922222222");
		assertTrue(reply, reply.contains("received"));
	}

	/**
	 * manager1 finds retailer1's SMS order 700001 among his downline's orders and must give an
	 * approval note; the approval then reaches both the server and the local copy as status A.
	 */
	@Test
	public void salesManagerApprovesDownlineOrderFromReport() throws Exception {
		retailerOrders();
		MainActivity main = signInManager();
		drawer(main, "Sales Report");
		DatabaseHandler db = new DatabaseHandler(main);
		// The report fills the local order table in the background; the wait is for both rows to
		// be there.
		waitUntil(() -> db.getUserOrder().size() == 2, 20);
		View report = frame(main);
		((Spinner) report.findViewById(R.id.downlinespinner)).setSelection(2);
		// Lets the selection's handler run; the downline user spinner checked next must then be
		// shown.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner users = report.findViewById(R.id.downlineuserspinner);
		assertTrue(users.isShown());
		users.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();

		LinearLayout rows = report.findViewById(R.id.container1);
		View row = null;
		// Keeps the last row whose order number is 700001; if none matches, row stays null and the
		// next assertion throws.
		for (int i = 0; i < rows.getChildCount(); i++) {
			row = text(rows.getChildAt(i), R.id.order_no).equals("700001") ? rows.getChildAt(i) : row;
		}
		assertEquals("Pending", text(row, R.id.status));
		assertEquals("retailer1", text(row, R.id.R_id));
		assertEquals(View.VISIBLE, row.findViewById(R.id.userreqAction).getVisibility());
		row.findViewById(R.id.takeaction).performClick();
		Dialog action = ShadowDialog.getLatestDialog();
		// Submitting without a note is refused with a toast while the dialog stays open.
		action.findViewById(R.id.submit).performClick();
		assertEquals("Please Mention Approval Note", ShadowToast.getTextOfLatestToast());
		((EditText) action.findViewById(R.id.approvedNote)).setText("stock ready");
		action.findViewById(R.id.submit).performClick();
		// The dialog closes once the approval has gone through, which is what the wait tracks.
		waitUntil(() -> !action.isShowing(), 20);

		// Field 2 of the server's order is its status; approval sets it to A, and field 9 of the
		// local row carries the same value.
		assertEquals("A", server.store().orders().get("700001").get(2));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("approved"));
		assertEquals("A", db.getUserOrderID("700001").get(9));
	}

	/**
	 * The pins of an order the manager approves through the API are fetched when Sales Report
	 * opens. The local count of Alpha ETB 5 goes from 4 to 4 + 2 = 6, and the server records the
	 * order as Installed.
	 */
	@Test
	public void approvedOrderPinsAreDownloadedFromReport() throws Exception {
		MainActivity main = signInToMain("retailer1");
		DatabaseHandler db = new DatabaseHandler(main);
		assertEquals("4", db.getPinsQty("1", "5"));
		// the sign-in's download never reports ORD1001 installed (protocol.md 5.16), which would start a second download
		get("api/pins_order_status?poskey=" + db.getUserInfo().get(9) + "&oid=ORD1001&osts=Installed");
		retailerOrders();
		// The manager approves 700001 straight through the API, without any screen.
		post("api/order_action", "username=manager1&pass=pass123&ref=700001&status=A&remark=ok");

		drawer(main, "Sales Report");
		// Field 3 of the server's order turns to Installed once the app has stored the pins and
		// reported back.
		waitUntil(() -> server.store().orders().get("700001").get(3).equals("Installed"), 30);
		assertEquals("6", db.getPinsQty("1", "5"));
	}

	/**
	 * An order sent while offline goes out by SMS and never reaches the stub server. Sales
	 * Report's sync then marks it not received, and Resend from its detail must store it on the
	 * server after one failed try, replacing the local order rather than adding a second.
	 */
	@Test
	public void orderNotReceivedByTheServerIsResentFromTheReportDetail() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Purchase Order");
		quantities(frame(main), "4", "2");
		frame(main).findViewById(R.id.save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager net = shadowOf(cm);
		// The current network is kept so it can be restored once the report is open.
		NetworkInfo online = cm.getActiveNetworkInfo();
		net.setActiveNetworkInfo(null); // offline: the order goes by an SMS that never reaches the server
		main.getFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.proceed).performClick();
		// Presses the positive button of the alert shown on proceeding without a network.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatabaseHandler db = new DatabaseHandler(main);
		// Field 2 of the only local order is its reference, used to look the order up everywhere
		// below.
		String ref = db.getUserOrder().get(0).get(2);
		assertFalse(server.store().orders().containsKey(ref));
		// Kept so the lines saved after the resend can be compared with them.
		List<List<String>> lines = db.getUserOrderDetail(db.getUserOrderID(ref).get(0), "1"); // Alpha's lines

		drawer(main, "Sales Report");
		net.setActiveNetworkInfo(online);
		LinearLayout rows = frame(main).findViewById(R.id.container1);
		// The row's sync button asks the server about the order; field 9 of the local row becomes
		// "not received", displayed as "Not Received".
		rows.getChildAt(0).findViewById(R.id.row_syncronize).performClick();
		waitUntil(() -> db.getUserOrderID(ref).get(9).equals("not received"), 10);
		assertEquals("Not Received", text(rows.getChildAt(0), R.id.status));
		rows.getChildAt(0).findViewById(R.id.view_report).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(frame(main).findViewById(R.id.resend).isShown());
		frame(main).findViewById(R.id.resend).performClick();
		// Resend starts ActivityCheckOut, showing the order's net amount of 38.8.
		ActivityCheckOut checkOut = open(nextActivity(5));
		assertEquals("38.8", ((TextView) checkOut.findViewById(R.id.purchases_order_amt)).getText().toString());
		// The port is kept so the restarted server answers at the same address the app already
		// uses.
		int port = server.port();
		server.stop(); // the first try can't reach the server
		// Cleared so the wait below sees this try's toast, not an older one.
		ShadowToast.reset();
		checkOut.findViewById(R.id.btn_proceed).performClick();
		waitUntil(() -> ShadowToast.showedToast("Technical Server Error"), 20);
		server = StubServer.start(port); // reachable again, from its seed: the order is still unknown to it
		checkOut.findViewById(R.id.btn_proceed).performClick();
		waitUntil(() -> server.store().orders().containsKey(ref), 20);

		assertEquals(List.of("retailer1", "P", "Pending", "38.80"), server.store().orders().get(ref).subList(1, 5));
		// The success alert is checked after the server holds the order, so it belongs to the
		// second try.
		waitUntil(() -> latestAlert().isShowing() && alertMessage().contains("received"), 10);
		assertEquals(1, db.getUserOrder().size()); // saved anew, lines and all, not twice
		List<List<String>> saved = db.getUserOrderDetail(db.getUserOrderID(ref).get(0), "1");
		// Columns 2 to 9 of the first line must match those saved before the resend; columns 0 and
		// 1 are left out of the comparison.
		assertEquals(lines.size(), saved.size());
		assertEquals(lines.get(0).subList(2, 10), saved.get(0).subList(2, 10));
		assertEquals(0, db.getTempUserOrderID(ref).size());
	}

	/**
	 * The amount typed into collected_amt travels through the preview to the server. With 38.80
	 * net and 30 collected, the server reports 30.00 collected and 38.80 − 30.00 = 8.80 overdue.
	 */
	@Test
	public void previewSendsTheCollectedAmountTypedOnTheForm() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Purchase Order");
		quantities(frame(main), "4", "2");
		EditText collected = main.findViewById(R.id.collected_amt);
		collected.setText("."); // the start of ".5": no amount yet
		collected.setText("30");
		main.findViewById(R.id.save).performClick();
		// Runs the main looper so the preview fragment is in place before its view is read.
		idle();
		assertEquals("30", text(main.getFragmentManager().findFragmentById(R.id.frame_container).getView(), R.id.total_collected_amount));
		main.findViewById(R.id.proceed).performClick();
		waitUntil(() -> latestAlert() != null && alertMessage().contains("received"), 20);
		String orders = post("api/user_orders", "username=retailer1&pass=pass123&offset=0");
		// The server's JSON is matched as text; the whole reply is the assertion's message on
		// failure.
		assertTrue(orders, orders.contains("\"collected_amount\":\"30.00\",\"overdue_amount\":\"8.80\""));
	}

	/**
	 * Under Locale.GERMANY a default-locale number format would write 38,8; the form total and the
	 * stored balance must keep 38.8 and 1461.20 with a point.
	 */
	@Test
	public void orderFormTotalsAndBalanceKeepTheirPointWhereTheLocaleWritesAComma() throws Exception {
		MainActivity main = signInToMain("retailer1");
		Locale locale = Locale.getDefault();
		// Set after sign-in, so only the order form and the send run under the comma locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			drawer(main, "Purchase Order");
			quantities(frame(main), "4", "2");
			assertEquals("38.8", text(frame(main), R.id.total_net_amount_all));
			main.findViewById(R.id.save).performClick();
			idle();
			main.findViewById(R.id.proceed).performClick();
			waitUntil(() -> latestAlert() != null && alertMessage().contains("received"), 20);
			assertEquals("1461.20", db().getcreditlimit());
		} finally {
			// The default locale is JVM-wide, so it is put back even when an assertion throws.
			Locale.setDefault(locale);
		}
	}

	/**
	 * The server is stopped after the preview is built, so only the send fails: the user sees the
	 * error toast and no local order row is written.
	 */
	@Test
	public void orderThePreviewCannotSendIsKeptAndTheUserTold() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Purchase Order");
		quantities(frame(main), "4", "2");
		main.findViewById(R.id.save).performClick();
		idle();
		server.stop();
		main.findViewById(R.id.proceed).performClick();
		waitUntil(() -> ShadowToast.showedToast("Technical Server Error"), 20);
		assertEquals(0, db().getUserOrder().size());
	}

	/**
	 * An approved order whose pin file can't be fetched must be neither stored nor reported
	 * Installed. The server is stopped the moment the report holds the file's address, and no
	 * further background task may start after that.
	 */
	@Test
	public void pinFileThatCannotBeFetchedIsNeitherStoredNorReportedOnward() throws Exception {
		MainActivity main = signInToMain("retailer1");
		DatabaseHandler db = new DatabaseHandler(main);
		get("api/pins_order_status?poskey=" + db.getUserInfo().get(9) + "&oid=ORD1001&osts=Installed");
		// the home screen's own order check (after its balance call) is answered before the order is approved, so only
		// the report fetches the pin file
		waitUntil(() -> server.queries().contains("username=retailer1&offset=0"), 30);
		retailerOrders();
		post("api/order_action", "username=manager1&pass=pass123&ref=700001&status=A&remark=ok");
		// the network drops once the report holds the pin file's address; the calls the app starts after that are counted
		AtomicInteger after = new AtomicInteger(-1);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Fragment shown = main.getFragmentManager().findFragmentById(R.id.frame_container);
			if (shown instanceof FragmentOrderReport && !((FragmentOrderReport) shown).downloadcsvFileUrl.isEmpty()
					&& after.getAndIncrement() < 0) {
				server.stop();
			}
			// Every task still runs, in submission order, on AsyncTask's serial executor; the
			// override only watches when tasks start.
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		});
		drawer(main, "Sales Report");
		// Waits until the drop has happened, which is when the first counted task has started.
		waitUntil(() -> after.get() >= 0, 30);
		// Gives the app 3 s of looper time to start any follow-up call it would make after the
		// failed fetch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, after.get()); // no "Approved" or "Installed" status and no insert
		assertFalse(ShadowToast.showedToast("Sync Successfully"));
		// Local Alpha ETB 5 stock is still the 4 that the sign-in left.
		assertEquals("4", db.getPinsQty("1", "5"));
	}
}
