/*
 * Robolectric tests of the money screens, checked against both the server's store and the app's
 * local store. Each test signs in as retailer1 or as the manager, drives a screen inside the main
 * activity's frame through the static helpers imported from OrderJobsTest, and then compares
 * toasts, alert messages and list contents. Server replies arrive on background work, so waitUntil
 * runs the main looper until a condition holds or fails after the given seconds. The server is
 * restarted from its seed before each test, which makes the balance figures predictable: retailer1
 * starts from 1500.00, the transfer limit shown in its test. chooseBank, downlineFundRequest,
 * openCollect and creditHome hold screen paths that several tests share.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import payit.et.wallet.R;

import static info.brasanor.slidingmenu.OrderJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Credit limit, due collection, fund requests and banks, fund report, transfer, wallet, downline users. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest extends AppTest {

	/**
	 * Wraps get's checked exceptions so the call can sit inside the BooleanSupplier lambda that
	 * waitUntil takes.
	 */
	static boolean served(String path, String text) {
		try {
			return get(path).contains(text);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Home (operator grid) -> the credit home page. */
	static View creditHome(MainActivity main) {
		// The tap replaces the frame's content; idle runs that change, so the second frame call
		// returns the credit home page and not the operator grid.
		frame(main).findViewById(R.id.gate_ticket_sale).performClick();
		idle();
		return frame(main);
	}

	/**
	 * An empty credit amount is refused locally, and a filled one is stored on the server as user,
	 * two-decimal amount and remark: 5000 becomes "manager1 5000.00 more stock".
	 */
	@Test
	public void creditLimitRequestIsRecorded() throws Exception {
		MainActivity main = signInManager();
		drawer(main, "Credit Limit");
		View form = frame(main);
		form.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Please Enter Credit", alertMessage());
		((EditText) form.findViewById(R.id.credit)).setText("5000");
		((EditText) form.findViewById(R.id.remark)).setText("more stock");
		form.findViewById(R.id.btn_proceed).performClick();
		waitUntil(() -> server.store().creditRequests().contains("manager1 5000.00 more stock"), 20);
		waitUntil(() -> alertMessage().startsWith("Credit limit request"), 5);

	}

	/**
	 * Syncing lists retailer1's one due of 800.00; collecting 300 leaves 500.00 owed on the server
	 * and lowers retailer1's balance from 1500.00 to 1200.00, both on the server and locally.
	 */
	@Test
	public void dueIsSyncedAndCollected() throws Exception {
		MainActivity main = signInToMain("retailer1");
		creditHome(main).findViewById(R.id.Due_collection).performClick();
		idle();
		frame(main).findViewById(R.id.syncronize).performClick();
		// Three seconds of looper time let the sync reply fill the container before its rows are
		// counted.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		LinearLayout rows = frame(main).findViewById(R.id.container1);
		assertEquals(1, rows.getChildCount());
		assertEquals("800.00", text(rows.getChildAt(0), R.id.total_amount));
		rows.getChildAt(0).findViewById(R.id.action).performClick();
		// The row's action button starts the collect screen; nextActivity catches the started
		// intent and open builds that activity.
		Activity collect = open(nextActivity(5));
		((EditText) collect.findViewById(R.id.collected_amt)).setText("300");
		// The pending field updates as the amount is typed: 800 minus 300 gives "500.0".
		assertEquals("500.0", text(collect.getWindow().getDecorView(), R.id.pending_amt));
		collect.findViewById(R.id.btn_proceed).performClick();
		waitUntil(() -> latestAlert() != null && alertMessage().startsWith("Collected"), 20);
		assertTrue(get("api/over_dues?user_id=2").contains("\"collectable_amount\":\"500.00\""));
		assertEquals("1200.0", new DatabaseHandler(main).getcreditlimit());
		assertEquals("1200.00", server.store().balance("retailer1"));
	}

	/**
	 * Shows that a fund request is stored with its amount, status and remark, and that bank
	 * accounts can be edited and added from the same screen.
	 */
	@Test
	public void fundRequestWithBankAccountsAddedAndEdited() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Fund Request");
		View form = frame(main);
		Spinner accounts = form.findViewById(R.id.user_banker_spinner);
		// The accounts spinner is filled by a server reply, so its single seeded account appears
		// only after waiting.
		waitUntil(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 1, 20);
		form.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Please Enter Amount", alertMessage());
		((EditText) form.findViewById(R.id.credit)).setText("2500");
		((EditText) form.findViewById(R.id.remark)).setText("cash deposit");
		form.findViewById(R.id.btn_proceed).performClick();
		waitUntil(() -> server.store().fundRequests().size() == 1, 20);
		// Each stored request is a list of user, two-decimal amount, status and remark; a new one
		// starts as PENDING.
		assertEquals("[retailer1, 2500.00, PENDING, cash deposit]", server.store().fundRequests().values().iterator().next().toString());

		// edit the listed account
		form.findViewById(R.id.btn_edit_bank).performClick();
		((TableLayout) form.findViewById(R.id.table123)).getChildAt(0).performClick();
		// Tapping the first row of the account table opens the edit dialog, which is the latest
		// dialog.
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.add_bank_holdername)).setText("Sara T. Tesfaye");
		edit.findViewById(R.id.btnsubmit).performClick();
		// served reads the server's account list until it carries the new holder name.
		waitUntil(() -> served("api/user_bankers?user_id=2", "Sara T. Tesfaye"), 20);

		// add one: choose the bank from the list, then the branch
		form.findViewById(R.id.btn_add_bank).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		chooseBank(main, add, 1);
		Spinner branches = add.findViewById(R.id.bank_branch_spinner);
		// The branch spinner is refilled only after the chosen bank's branches come back; this
		// bank has one.
		waitUntil(() -> branches.getAdapter() != null && branches.getAdapter().getCount() == 1, 20);
		// The listener is called directly with position 0 to stand for the user picking that
		// single branch.
		branches.getOnItemSelectedListener().onItemSelected(branches, branches.getSelectedView(), 0, 0); // the user picks the branch
		assertEquals("River Bank", text(add.findViewById(R.id.add_bank_name).getRootView(), R.id.add_bank_name));
		((EditText) add.findViewById(R.id.add_bank_holdername)).setText("Sara Tesfaye");
		((EditText) add.findViewById(R.id.add_bank_accno)).setText("2000555");
		add.findViewById(R.id.btnsubmit).performClick();
		waitUntil(() -> served("api/user_bankers?user_id=2", "2000555"), 20);
		// The new account also reaches the request form's spinner, which now lists two.
		waitUntil(() -> accounts.getAdapter().getCount() == 2, 20);
	}

	/**
	 * A manager approves a retailer's pending request of 700 from the downline report, which
	 * raises retailer1's balance from 1500.00 to 2200.00.
	 */
	@Test
	public void managerApprovesFundRequestFromFundReport() throws Exception {
		// This SMS from retailer1's number creates the pending 700 request before the manager
		// signs in.
		server.handleMessage("WALLET FRQ 700 cash", "0922222222");
		View row = downlineFundRequest(signInManager());
		assertEquals("PENDING", text(row, R.id.status));
		assertEquals(View.VISIBLE, row.findViewById(R.id.action).getVisibility());
		row.findViewById(R.id.action).performClick();
		Dialog action = ShadowDialog.getLatestDialog();
		((EditText) action.findViewById(R.id.approvedNote)).setText("received");
		action.findViewById(R.id.submit).performClick();
		// Index 2 of the stored request is its status.
		waitUntil(() -> server.store().fundRequests().values().iterator().next().get(2).equals("APPROVED"), 20);
		assertEquals("2200.00", server.store().balance("retailer1"));
	}

	/**
	 * An empty amount is refused, 1600 is refused with a limit of 1500.00, and 300 is sent. The
	 * sender drops to 1200.00, newuser rises to 500.00, and the local credit limit follows the
	 * sender's balance.
	 */
	@Test
	public void fundTransferIsSentAndWalletStatementListsTopups() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Fund Transfer");
		View form = frame(main);
		form.findViewById(R.id.fund_transfer_send).performClick();
		assertEquals("Please Enter Amount", alertMessage());
		((EditText) form.findViewById(R.id.fund_transfer_receiver)).setText("newuser");
		((EditText) form.findViewById(R.id.fund_transfer_amount)).setText("1600");
		form.findViewById(R.id.fund_transfer_send).performClick();
		waitUntil(() -> alertMessage().startsWith("The amount must be more than 0 and at most 1500.00"), 20);
		((EditText) form.findViewById(R.id.fund_transfer_amount)).setText("300");
		((EditText) form.findViewById(R.id.fund_transfer_note)).setText("stock share");
		form.findViewById(R.id.fund_transfer_send).performClick();
		waitUntil(() -> alertMessage().equals("Transferred 300.00 to newuser"), 20);
		assertEquals("1200.00", server.store().balance("retailer1"));
		assertEquals("500.00", server.store().balance("newuser"));
		assertEquals("1200.0", db().getcreditlimit());

		// A recharge by retailer1 posted straight to the server, with its password in the body;
		// the wallet statement then has to list exactly one row.
		post("api/recharge", "username=retailer1&password=pass123&service_id=1&operator_id=1&transaction%5Bamt%5D=50&transaction%5Bmobile%5D=0912345678");
		drawer(main, "Wallet Statement");
		RecyclerView rows = frame(main).findViewById(R.id.wallet_statement_list);
		waitUntil(() -> rows.getAdapter().getItemCount() == 1, 20);
	}

	/**
	 * The rank spinner defaults to Retailer and its two plans load from the server. A password
	 * mismatch is refused locally with a toast before the matching retry registers the user.
	 */
	@Test
	public void managerRegistersDownlineUserWithListedRankAndPlan() throws Exception {
		MainActivity main = signInManager();
		drawer(main, "Add New User");
		View form = frame(main);
		Spinner plans = form.findViewById(R.id.user_plan_spinner);
		waitUntil(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 2, 20);
		assertEquals("Retailer", ((Spinner) form.findViewById(R.id.user_rank_spinner)).getSelectedItem());
		// Picks the second plan; idle delivers the selection before the form is filled.
		plans.setSelection(1);
		idle();
		((EditText) form.findViewById(R.id.signin_username)).setText("Hana Girma");
		((EditText) form.findViewById(R.id.user_mobile)).setText("0944444444");
		((EditText) form.findViewById(R.id.user_email)).setText("hana@example.com");
		((EditText) form.findViewById(R.id.password)).setText("secret1");
		((EditText) form.findViewById(R.id.confirm_password)).setText("secret2");
		form.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Password Does not matched !", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.confirm_password)).setText("secret1");
		form.findViewById(R.id.btn_proceed).performClick();
		waitUntil(() -> !server.store().profile("0944444444").isEmpty(), 20);
		waitUntil(() -> alertMessage().startsWith("Registration successful"), 5);
	}

	/**
	 * A lone "." in the collected amount counts as no amount: the pending field shows "0.0" and
	 * Proceed is refused.
	 */
	@Test
	public void dueCollectionTakesALoneDecimalPointAsNoAmount() throws Exception {
		Activity collect = openCollect(signInToMain("retailer1"));
		((EditText) collect.findViewById(R.id.collected_amt)).setText(".");
		assertEquals("0.0", text(collect.getWindow().getDecorView(), R.id.pending_amt));
		collect.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Please Enter Amount.", alertMessage());
	}

	/**
	 * Without a VMN, collecting by SMS is refused with a toast, both when the user agrees to SMS
	 * while offline and in SMS mode; the local balance stays as it was.
	 */
	@Test
	public void dueCollectionBySmsWithoutAVmnIsNeitherShownAsSentNorCharged() throws Exception {
		Activity collect = openCollect(signInToMain("retailer1"));
		String balance = db().getcreditlimit();
		// Removes the VMN before the amount is entered, so the SMS path has nowhere to send.
		db().deleteVMN();
		((EditText) collect.findViewById(R.id.collected_amt)).setText("300");
		// A null active network makes the device look offline, so Proceed asks whether to send by
		// SMS.
		shadowOf((ConnectivityManager) collect.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		collect.findViewById(R.id.btn_proceed).performClick(); // GPRS mode offline: the user agrees to send by SMS
		latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("No VMN Set", ShadowToast.getTextOfLatestToast());
		assertEquals(balance, db().getcreditlimit());
		// Clearing the toast makes the second assertion depend only on the SMS-mode attempt.
		ShadowToast.reset();
		db().setMode("1"); // SMS mode
		collect.findViewById(R.id.btn_proceed).performClick();
		assertEquals("No VMN Set", ShadowToast.getTextOfLatestToast());
		assertEquals(balance, db().getcreditlimit());
	}

	/**
	 * Choosing a bank with one branch and then a bank with two must leave only the two branches of
	 * the bank chosen last.
	 */
	@Test
	public void addBankListsOnlyTheBranchesOfTheBankChosenLast() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Fund Request");
		frame(main).findViewById(R.id.btn_add_bank).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		Spinner branches = add.findViewById(R.id.bank_branch_spinner);
		for (int bank : new int[] {1, 0}) { // River Bank (one branch), then First Commercial Bank (two)
			// The adapter is kept so the wait ends only when a new one is set, meaning that
			// choice's branches have arrived before the next choice.
			SpinnerAdapter before = branches.getAdapter();
			chooseBank(main, add, bank);
			waitUntil(() -> branches.getAdapter() != before, 20);
		}
		assertEquals(2, branches.getAdapter().getCount());
	}

	/**
	 * With retailer1's one request listed, switching to the downline entry, where retailer1 has
	 * none, must empty the list rather than keep the previous group.
	 */
	@Test
	public void fundReportShowsNoEarlierListWhenTheNextHasNoRequests() throws Exception {
		server.handleMessage("WALLET FRQ 700 cash", "0922222222");
		MainActivity main = signInToMain("retailer1");
		creditHome(main).findViewById(R.id.fundreport).performClick();
		idle();
		ExpandableListView list = frame(main).findViewById(R.id.lvExp);
		waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1, 20);
		((Spinner) frame(main).findViewById(R.id.downlinespinner)).setSelection(2); // retailer1 has no downline
		// The expected toast text ends with a space, and the comparison is exact.
		waitUntil(() -> "Sorry No Data ".equals(ShadowToast.getTextOfLatestToast()), 20);
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
	}

	/**
	 * The server is stopped after the action dialog opens, so the approval call cannot connect and
	 * must end in an error toast.
	 */
	@Test
	public void fundActionThatFailsIsReportedAsFailed() throws Exception {
		server.handleMessage("WALLET FRQ 700 cash", "0922222222");
		downlineFundRequest(signInManager()).findViewById(R.id.action).performClick();
		Dialog action = ShadowDialog.getLatestDialog();
		((EditText) action.findViewById(R.id.approvedNote)).setText("received");
		server.stop(); // the network fails
		action.findViewById(R.id.submit).performClick();
		waitUntil(() -> "Technical Server Error".equals(ShadowToast.getTextOfLatestToast()), 20);
	}

	/**
	 * Submitting credit-limit and fund requests, or opening the fund report, and then leaving
	 * before the reply arrives. Each request is stored once, and the late reply to the removed
	 * screen must not fail the test.
	 */
	@Test
	public void leavingCreditLimitFundRequestOrFundReportBeforeTheServerAnswers() throws Exception {
		MainActivity main = signInManager();
		for (String screen : new String[] {"Credit Limit", "Fund Request"}) {
			drawer(main, screen);
			AccountJobsTest.settle();
			((EditText) frame(main).findViewById(R.id.credit)).setText("500");
			// The click and the switch to Pin Stock both happen while the test holds the store's
			// monitor, so the screen is gone before the monitor is released.
			synchronized (server.store()) { // the server answers only after the user has left
				frame(main).findViewById(R.id.btn_proceed).performClick();
				drawer(main, "Pin Stock");
			}
			AccountJobsTest.settle(); // the answer comes to a screen that has gone
		}
		// Exactly one credit request and one fund request: leaving the screen neither lost nor
		// repeated them.
		assertEquals(1, server.store().creditRequests().size());
		assertEquals(1, server.store().fundRequests().size());

		drawer(main, "Home");
		View home = creditHome(main);
		synchronized (server.store()) {
			home.findViewById(R.id.fundreport).performClick(); // manager1 has no fund requests
			idle();
			drawer(main, "Pin Stock");
		}
		// Lets the fund report's reply arrive at the removed screen; the test fails only if that
		// throws.
		AccountJobsTest.settle();
	}

	/**
	 * A lone "." in the amount is refused locally, and a decimal amount reaches the server with
	 * its cents: "2500.50".
	 */
	@Test
	public void fundRequestTakesADecimalAmountAndALoneDecimalPointAsNone() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Fund Request");
		AccountJobsTest.settle();
		((EditText) frame(main).findViewById(R.id.credit)).setText(".");
		frame(main).findViewById(R.id.btn_proceed).performClick();
		assertEquals("Please Enter Amount", alertMessage());
		((EditText) frame(main).findViewById(R.id.credit)).setText("2500.50");
		frame(main).findViewById(R.id.btn_proceed).performClick();
		waitUntil(() -> server.store().fundRequests().size() == 1, 20);
		assertEquals("2500.50", server.store().fundRequests().values().iterator().next().get(1));
	}

	@Test
	public void downlineRankWithoutPlansKeepsNoPlanOfTheRankBefore() throws Exception {
		// Adds a third rank named "Agent" with id "3" and no plans to the server's rank map before
		// sign-in, so the form lists it.
		ReflectionHelpers.<Map<String, String>>getField(server.store(), "ranks").put("3", "Agent"); // a rank with no plans
		MainActivity main = signInManager();
		drawer(main, "Add New User");
		Spinner ranks = frame(main).findViewById(R.id.user_rank_spinner);
		Spinner plans = frame(main).findViewById(R.id.user_plan_spinner);
		AccountJobsTest.settle();
		// getPosition looks ranks up by name, so the test does not depend on their order in the
		// list.
		ArrayAdapter<String> names = (ArrayAdapter<String>) ranks.getAdapter();
		ranks.setSelection(names.getPosition("Retailer"));
		AccountJobsTest.settle();
		// Retailer fills the plan spinner with its two plans.
		assertEquals(2, plans.getAdapter().getCount());
		ranks.setSelection(names.getPosition("Agent"));
		AccountJobsTest.settle();
		// After switching to the rank without plans, no plan of Retailer may remain selected.
		assertNull(plans.getSelectedItem());
	}

	/** In the add-bank dialog the user opens the bank list, picks the bank at that row and comes back. */
	static void chooseBank(MainActivity main, Dialog add, int row) throws Exception {
		// Choose Bank starts the bank list for a result; the shadow gives that intent so the test
		// can build the list itself.
		add.findViewById(R.id.choose_bank).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		// Pausing main mirrors it going to the background while the bank list is on top.
		ReflectionHelpers.callInstanceMethod(main, "performPause");
		Activity banks = open(chooser);
		RecyclerView list = banks.findViewById(R.id.mybanksListview);
		// The list is filled by a server reply; the wait is for both seeded banks, so row 0 or 1
		// can be tapped.
		waitUntil(() -> list.getChildCount() == 2, 20);
		list.getChildAt(row).findViewById(R.id.ll).performClick();
		// Hands the bank list's result code and data back to main as the answer to the chooser
		// intent.
		shadowOf(main).receiveResult(chooser, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
		// Resumes main through performResume with false and a reason label, as on return from the
		// list.
		ReflectionHelpers.callInstanceMethod(main, "performResume", ClassParameter.from(boolean.class, false),
				ClassParameter.from(String.class, "bank chosen"));
	}

	/** The fund report's downline list, with one request; returns that request's row. */
	static View downlineFundRequest(MainActivity main) {
		creditHome(main).findViewById(R.id.fundreport).performClick();
		idle();
		View report = frame(main);
		((Spinner) report.findViewById(R.id.downlinespinner)).setSelection(2);
		ExpandableListView list = report.findViewById(R.id.lvExp);
		waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1, 20);
		// Builds the first child row of the first group with no view to reuse, so the row's
		// buttons can be tapped.
		return list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
	}

	/** Home -> due collection -> sync -> the first due's collect screen. */
	static Activity openCollect(MainActivity main) throws Exception {
		// The same path as the due-collection test: credit home, due collection, sync, then three
		// seconds for the rows to fill.
		creditHome(main).findViewById(R.id.Due_collection).performClick();
		idle();
		frame(main).findViewById(R.id.syncronize).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		((LinearLayout) frame(main).findViewById(R.id.container1)).getChildAt(0).findViewById(R.id.action).performClick();
		// The first due's action opens the collect screen, which nextActivity picks up within five
		// seconds.
		return open(nextActivity(5));
	}
}
