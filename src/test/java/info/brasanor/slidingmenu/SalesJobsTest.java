/*
 * Robolectric tests of selling from a retailer's terminal against the stub server. They cover
 * vouchers picked from an operator's grid, direct top-ups, the printer screen chosen by device and
 * printer mode, and what each printer path prints, as captured by PrintLog or, for one Bluetooth
 * reprint, by the socket's output stream. Further tests cover reprints behind an OTP, stock views,
 * refusals, and a server that is down or slow, checked through the server store, the local
 * DatabaseHandler and the screens' toasts and alerts. The static helpers drive the UI step by
 * step: tapOperator and addVoucher reach the cart, slide drags the confirm control, pairPrinter,
 * alpsDevice and pickDevice set up the printer, and serverBusyFromCall and longestTurn measure
 * whether work stays off the UI thread.
 */
package info.brasanor.slidingmenu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.a.a.PrinterImageUtil;
import com.iposprinter.iposprinterservice.IPosPrinterStandInService;

import com.github.romychab.slidetounlock.SlideLayout;

import printer.UsbPrinterActivity;
import printerstandin.PrintLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import info.brasanor.slidingmenu.model.PinsStockData;
import payit.et.wallet.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SalesJobsTest extends AppTest {

	/**
	 * The fragment now in frame_container, which is the screen that the drawer or a tap last
	 * showed.
	 */
	static Fragment screen(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Taps the operator at that position of the home screen's grid. */
	static void tapOperator(MainActivity main, int position) {
		RecyclerView grid = main.findViewById(R.id.recycler_view);
		// A RecyclerView only creates view holders once laid out, so it is measured and laid out
		// at 1000 × 2000 before the holder is looked up; a position outside that area would give
		// null.
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 2000);
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		// Runs the fragment transaction that the tap started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Balance sync replaces the stored 0 with the server's 1500.00. Tapping operator 1 then opens
	 * its choose screen and puts its id, name and logo address into MainActivity's static fields.
	 */
	@Test
	public void homeShowsBalanceAndOpensOperator() throws Exception {
		MainActivity main = signInToMain("retailer1");
		assertTrue(screen(main) instanceof TicketSale2Fragment);
		new DatabaseHandler(main).setCreditBalance("0");
		main.findViewById(R.id.balance_sync).performClick();
		TextView balance = main.findViewById(R.id.window_name);
		assertEquals("1500.00 ETB", balance.getText().toString());
		// Position 1 of the grid is the second operator, Beta Airtime with id 2.
		tapOperator(main, 1);
		assertTrue(screen(main) instanceof SelectedMNOChooseScreenFragment);
		assertEquals("2", MainActivity.selected_op_id);
		assertEquals("Beta Airtime", MainActivity.selected_op_name);
		assertEquals(server.baseUrl() + "files/logo_2.png", MainActivity.selected_op_url);
	}

	/** Drags the slide control's knob across its whole width. */
	static void slide(SlideLayout slider) {
		View knob = slider.getChildAt(0);
		// Starts 1 px inside the knob's left edge, at its vertical middle, so the down event lands
		// on the knob.
		float x = knob.getLeft() + 1, y = knob.getTop() + knob.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves by the slider's full width 50 ms after the down event, then lifts 10 ms later at
		// the same point, carrying the knob to the end.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + slider.getWidth(), y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + slider.getWidth(), y, 0));
	}

	/** A paired Bluetooth printer, as the phone's settings would have it. */
	static void pairPrinter() {
		// Granting BLUETOOTH_CONNECT lets the app read bonded devices; the adapter is switched on
		// and given exactly one bonded device, with that address and name.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("ZKC printer");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(printer)));
	}

	/** Opens the operator's voucher screen from home and taps + on the denomination at that position. */
	static VoucherSaleFragment addVoucher(MainActivity main, int operator, int denomination, int times) {
		// The row view is built once with getView and its + button pressed times times. For times
		// > 0 the sale is submitted, which starts the printer screen that the caller fetches with
		// nextActivity; for times 0 the caller can submit the empty cart itself.
		tapOperator(main, operator);
		main.findViewById(R.id.voucher).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		VoucherSaleFragment sale = (VoucherSaleFragment) screen(main);
		GridView grid = main.findViewById(R.id.grid_op);
		View row = grid.getAdapter().getView(denomination, null, grid);
		for (int i = 0; i < times; i++) {
			row.findViewById(R.id.ib_addnew).performClick();
		}
		if (times > 0) sale.submit_ticketsale.performClick();
		return sale;
	}

	/**
	 * Two ETB 10 vouchers of the first operator are sold on the paired Bluetooth printer. The
	 * server marks serials 100200001 and 100200002 used and local ETB 10 stock drops from 3 to 1;
	 * a duplicate of the second voucher then prints with its logo.
	 */
	@Test
	public void sellVouchersOnBluetoothPrinterThenDuplicatePrint() throws Exception {
		pairPrinter();
		MainActivity main = signInToMain("retailer1");
		DatabaseHandler db = new DatabaseHandler(main);
		// Printer mode "2" makes the sale open BluetoothPrintActivity, as
		// printerScreenFollowsPrinterModeAndDevice also shows.
		db.setPrinterMode("2");
		PrintLog.clear();
		addVoucher(main, 0, 1, 2);
		Intent print = nextActivity(5);
		assertEquals(BluetoothPrintActivity.class.getName(), print.getComponent().getClassName());
		BluetoothPrintActivity printer = open(print);
		printer.findViewById(R.id.Scan).performClick();
		// Scan starts DeviceListActivity for a result; that list is opened, its first paired row
		// clicked, and its result handed back to the print screen.
		ShadowActivity.IntentForResult pick = shadowOf(printer).getNextStartedActivityForResult();
		DeviceListActivity list = open(pick.intent);
		ListView devices = list.findViewById(R.id.device_list_paired);
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		// Delivers the list's result code and intent to the print screen as its activity result.
		shadowOf(printer).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		((EditText) printer.findViewById(R.id.mobile_number)).setText("0912345678");
		slide(printer.findViewById(R.id.slide2));
		// Waits until both the server and the local table show the sale.
		waitUntil(() -> server.store().usedPinSerials().size() == 2 && db.getPinsQty("1", "10").equals("1"), 10);
		assertEquals(Arrays.asList("100200001", "100200002"), server.store().usedPinSerials());
		String printed = PrintLog.text();
		assertTrue(printed, printed.contains("Denomination : ETB 10\nS/N: 100200002"));
		String pin = db.getReprintPinsList().get(1).get(1);
		// The regex adds a space after every 4 characters that are followed by at least 2 more, so
		// a 12-character pin 123456789012 is looked for as 1234 5678 9012.
		assertTrue(printed, printed.contains(pin.replaceAll("(.{4})(?=.{2})", "$1 ")));

		PrintLog.clear();
		printer.findViewById(R.id.mPrint).performClick();
		// mPrint starts the reprint list; its row 1 is the second voucher sold.
		LastOrderRePrintScreenFragment again = open(shadowOf(printer).getNextStartedActivity());
		RecyclerView rows = again.findViewById(R.id.recyclerView);
		rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chbContent).performClick();
		again.findViewById(R.id.btnPrint).performClick();
		waitUntil(() -> PrintLog.text().contains("Thank You"), 5);
		// pin.substring(8) is the pin from its ninth character on, which must appear in the
		// duplicate.
		assertTrue(PrintLog.text(), PrintLog.text().contains("Duplicate Copy") && PrintLog.text().contains(pin.substring(8)));
		// The logo must be printed as an image with a size; "[image none]" would mean no image was
		// loaded.
		assertTrue(PrintLog.text(), PrintLog.text().contains("[image ") && !PrintLog.text().contains("[image none]"));
	}

	/** Makes the device an alps T1, whose IPos printer service the app binds. */
	static void alpsDevice() {
		// Build reports alps T1, and bindService for the IPos intent is answered under that
		// component name with the binder from IPosPrinterStandInService, so the app's bind
		// receives it.
		ShadowBuild.setManufacturer("alps");
		ShadowBuild.setModel("T1");
		Intent bind = new Intent().setPackage("com.iposprinter.iposprinterservice")
				.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.iposprinter.iposprinterservice", "IPosPrinterService"),
				new IPosPrinterStandInService().onBind(bind));
	}

	/**
	 * Selling one ETB 10 voucher of operator 1 opens AlpsT1Printer, uses serial 200100001 on the
	 * server and prints it.
	 */
	@Test
	public void sellVoucherOnAlpsT1PrintsIt() throws Exception {
		alpsDevice();
		MainActivity main = signInToMain("retailer1");
		PrintLog.clear();
		// Operator 1, its first denomination, one voucher.
		addVoucher(main, 1, 0, 1);
		Intent print = nextActivity(5);
		assertEquals(AlpsT1Printer.class.getName(), print.getComponent().getClassName());
		AlpsT1Printer printer = open(print);
		((EditText) printer.findViewById(R.id.mobile_number)).setText("0912345678");
		slide(printer.findViewById(R.id.slide2));
		waitUntil(() -> server.store().usedPinSerials().size() == 1, 10);
		assertEquals("200100001", server.store().usedPinSerials().get(0));
		waitUntil(() -> PrintLog.text().contains("Thank You"), 5);
		assertTrue(PrintLog.text(), PrintLog.text().contains("Denomination : ETB 10\nS/N: 200100001"));
	}

	/**
	 * With no printer mode set and no alps build, the sale opens UsbPrinterActivity. Its print
	 * uses 100100001 and includes a 200 × 200 QR image, and the duplicate button then reprints the
	 * voucher.
	 */
	@Test
	public void sellVouchersOnTelpoPrinterWithQrCodesThenDuplicatePrint() throws Exception {
		MainActivity main = signInToMain("retailer1");
		PrintLog.clear();
		addVoucher(main, 0, 0, 1);
		Intent print = nextActivity(5);
		assertEquals(UsbPrinterActivity.class.getName(), print.getComponent().getClassName());
		UsbPrinterActivity printer = open(print);
		printer.findViewById(R.id.usb_printer_print).performClick();
		waitUntil(() -> server.store().usedPinSerials().size() == 1, 10);
		assertEquals("100100001", server.store().usedPinSerials().get(0));
		assertTrue(PrintLog.text(), PrintLog.text().contains("S/N: 100100001") && PrintLog.text().contains("[image 200x200]"));
		// Local ETB 5 stock drops from 4 to 3.
		assertEquals("3", new DatabaseHandler(main).getPinsQty("1", "5"));

		PrintLog.clear();
		printer.findViewById(R.id.usb_printer_duplicate).performClick();
		waitUntil(() -> PrintLog.text().contains("Thank You"), 5);
		String pin = new DatabaseHandler(main).getReprintPinsList().get(0).get(1);
		assertTrue(PrintLog.text(), PrintLog.text().contains("Duplicate Copy") && PrintLog.text().contains("S/N: 100100001")
				&& PrintLog.text().contains(pin.replaceAll("(.{4})(?!$)", "$1 ")));
	}

	/** The alert the voucher screen shows last. */
	static String alert() {
		// Idles first so an alert posted by the click is shown; with no alert dialog at all, the
		// call throws on null.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * max_order_qty 3 is set on the ETB 5 rows before the screen opens. Two ETB 10 and one ETB 5
	 * make 3 vouchers, 2 × 10 + 5 = 25.0; further ETB 10 taps meet the stock of 3 and then the
	 * submit alert; with one ETB 10 removed, more ETB 5 taps pass the limit.
	 */
	@Test
	public void voucherCartTotalsAndRefusals() throws Exception {
		MainActivity main = signInToMain("retailer1");
		ContentValues max = new ContentValues();
		max.put("max_order_qty", "3");
		// The update with "price = ?" changes every operator_denomination row priced 5.
		new DatabaseHandler(main).getWritableDatabase().update("operator_denomination", max, "price = ?", new String[]{"5"});
		addVoucher(main, 0, 1, 2);
		GridView grid = main.findViewById(R.id.grid_op);
		View five = grid.getAdapter().getView(0, null, grid);
		five.findViewById(R.id.ib_addnew).performClick();
		assertEquals("3", ((TextView) main.findViewById(R.id.total_qty)).getText().toString());
		assertEquals("25.0", ((TextView) main.findViewById(R.id.net_amount)).getText().toString());
		VoucherSaleFragment sale = (VoucherSaleFragment) screen(main);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.ib_addnew).performClick();
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.ib_addnew).performClick();
		assertEquals("Not Available", ShadowToast.getTextOfLatestToast());
		sale.submit_ticketsale.setEnabled(true);
		sale.submit_ticketsale.performClick();
		assertEquals("Only 3 pins are available for 10 .", alert());
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.ib_remove).performClick();
		// One ETB 5 is already in the cart, so three more taps ask for 4, one over the limit of 3.
		for (int i = 0; i < 3; i++) {
			five.findViewById(R.id.ib_addnew).performClick();
		}
		// The tap past the limit is refused with the limit in the toast.
		assertEquals("Max Order Limit3", ShadowToast.getTextOfLatestToast());
		sale.submit_ticketsale.performClick();
		assertEquals("Sorry ! You have max limit order only 3", alert());
	}

	@Test
	public void nothingPickedIsRefused() throws Exception {
		MainActivity main = signInToMain("retailer1");
		addVoucher(main, 0, 0, 0).submit_ticketsale.performClick();
		assertEquals("Sorry ! No pin select", alert());
		assertNull(nextActivity(1));
	}

	/**
	 * The printer screen depends on device and mode: a plain device opens UsbPrinterActivity, an
	 * alps T1 opens AlpsT1Printer, and mode "2" opens BluetoothPrintActivity even on the T1. Each
	 * case is checked with the same submit button.
	 */
	@Test
	public void printerScreenFollowsPrinterModeAndDevice() throws Exception {
		MainActivity main = signInToMain("retailer1");
		DatabaseHandler db = new DatabaseHandler(main);
		View submit = addVoucher(main, 0, 0, 1).submit_ticketsale;
		assertEquals(UsbPrinterActivity.class.getName(), nextActivity(2).getComponent().getClassName());
		ShadowBuild.setManufacturer("alps");
		ShadowBuild.setModel("T1");
		// Set enabled before each repeated submit of the same cart.
		submit.setEnabled(true);
		submit.performClick();
		assertEquals(AlpsT1Printer.class.getName(), nextActivity(2).getComponent().getClassName());
		db.setPrinterMode("2");
		submit.setEnabled(true);
		submit.performClick();
		assertEquals(BluetoothPrintActivity.class.getName(), nextActivity(2).getComponent().getClassName());
	}

	static void idleAWhile() {
		// Runs the main looper over 100 ms of its own clock, executing what falls due; no real
		// time is spent waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Opens the operator's direct top-up, types the number and amount and presses Next. */
	static void topupForm(MainActivity main, String mobile, String amount) {
		tapOperator(main, 0);
		main.findViewById(R.id.direct_topup).performClick();
		// Lets the top-up fragment come up before its fields are looked up.
		idleAWhile();
		((EditText) main.findViewById(R.id.et_mobile)).setText(mobile);
		((EditText) main.findViewById(R.id.actv)).setText(amount);
		main.findViewById(R.id.btn_proceed).performClick();
		// Lets what Next posts run before the caller slides slide1.
		idleAWhile();
	}

	/**
	 * A 50 top-up confirmed with slide1 opens the USB receipt and drops the server balance from
	 * 1500.00 to 1450.00; the receipt then prints the amount and the number.
	 */
	@Test
	public void directTopupChargesBalanceAndPrintsReceipt() throws Exception {
		MainActivity main = signInToMain("retailer1");
		topupForm(main, "0912345678", "50");
		slide(main.findViewById(R.id.slide1));
		Intent receipt = nextActivity(10);
		assertEquals(UsbPrinterActivity.class.getName(), receipt.getComponent().getClassName());
		assertEquals("1450.00", server.store().balance("retailer1"));
		waitUntil(() -> new DatabaseHandler(main).getcreditlimit().equals("1450.00"), 5); // the balance comes back off the UI thread
		PrintLog.clear();
		open(receipt);
		waitUntil(() -> PrintLog.text().contains("Thank You"), 5);
		assertTrue(PrintLog.text(), PrintLog.text().contains("**** ETB 50 ****\nMobile No. 0912345678"));
	}

	/**
	 * Each bad field is refused by a toast: an empty number, a 6-digit number against the 10-digit
	 * rule, and an empty amount. The button keeps its Next label and the server balance stays
	 * 1500.00.
	 */
	@Test
	public void topupRefusesBadNumberOrAmountBeforeAnyCall() throws Exception {
		MainActivity main = signInToMain("retailer1");
		topupForm(main, "", "50");
		assertEquals("Enter Mobile Number", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.et_mobile)).setText("091234");
		main.findViewById(R.id.btn_proceed).performClick();
		// The number has 6 digits; the rule asks for exactly 10.
		assertEquals("Mobile Length Between 10 To 10", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.et_mobile)).setText("0912345678");
		((EditText) main.findViewById(R.id.actv)).setText("");
		main.findViewById(R.id.btn_proceed).performClick();
		assertEquals("Enter Amount", ShadowToast.getTextOfLatestToast());
		// The button still reads Next, so no confirm step was reached.
		assertEquals(main.getString(R.string.lbl_next), ((TextView) main.findViewById(R.id.btn_proceed)).getText().toString());
		assertEquals("1500.00", server.store().balance("retailer1"));
	}

	/**
	 * After a top-up and a voucher sale, the operator screen's top-up report holds the one top-up
	 * and reprints it. Its voucher report lists 7 rows with the sold voucher first, marked Used,
	 * and that reprint needs the OTP the server issues.
	 */
	@Test
	public void operatorReportsListSalesAndTopupsAndReprintAfterOtp() throws Exception {
		MainActivity main = signInToMain("retailer1");
		topupForm(main, "0912345678", "50");
		slide(main.findViewById(R.id.slide1));
		nextActivity(10);
		drawer(main, "Home");
		addVoucher(main, 0, 0, 1);
		UsbPrinterActivity printer = open(nextActivity(5));
		printer.findViewById(R.id.usb_printer_print).performClick();
		waitUntil(() -> server.store().usedPinSerials().size() == 1, 10);
		drawer(main, "Home");
		tapOperator(main, 0);
		RecyclerView rows = main.findViewById(R.id.recyclerView);
		main.findViewById(R.id.recharge_report).performClick();
		waitUntil(() -> rows.getAdapter().getItemCount() == 1, 5);
		// Laid out so findViewHolderForAdapterPosition finds the first row.
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		View topup = rows.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("0912345678", ((TextView) topup.findViewById(R.id.mobile_numb)).getText().toString());
		PrintLog.clear();
		topup.findViewById(R.id.print_btn).performClick();
		waitUntil(() -> PrintLog.text().contains("Mobile No. 0912345678"), 5);

		main.findViewById(R.id.voucher_report).performClick();
		waitUntil(() -> rows.getAdapter().getItemCount() == 7, 5);
		rows.measure(0, 0);
		// Laid out 4000 tall this time, since the voucher list is longer.
		rows.layout(0, 0, 1000, 4000);
		View sold = rows.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Used", ((TextView) sold.findViewById(R.id.status)).getText().toString());
		assertEquals(View.VISIBLE, sold.findViewById(R.id.print_btn).getVisibility());
		sold.findViewById(R.id.print_btn).performClick();
		Dialog otp = ShadowDialog.getLatestDialog();
		// OK asks the server to issue an OTP for retailer1; the store exposes it, so the test can
		// type it back.
		otp.findViewById(R.id.dialogButtonOK).performClick();
		waitUntil(() -> server.store().otp("retailer1") != null, 5);
		PrintLog.clear();
		((EditText) otp.findViewById(R.id.etotp)).setText(server.store().otp("retailer1"));
		otp.findViewById(R.id.validateOtp).performClick();
		waitUntil(() -> PrintLog.text().contains("S/N: 100100001"), 5);
		assertTrue(PrintLog.text(), PrintLog.text().contains("Re-Print Receipt Copy"));
	}

	/**
	 * A voucher sold on the T1 to 0912345678 is found in Pin Report through the OTP flow and
	 * reprinted with its serial.
	 */
	@Test
	public void reprintSoldVouchersAfterOtpToCustomerMobile() throws Exception {
		alpsDevice();
		MainActivity main = signInToMain("retailer1");
		addVoucher(main, 1, 0, 1);
		AlpsT1Printer printer = open(nextActivity(5));
		((EditText) printer.findViewById(R.id.mobile_number)).setText("0912345678");
		slide(printer.findViewById(R.id.slide2));
		waitUntil(() -> server.store().usedPinSerials().size() == 1, 10);
		RecyclerView rows = saleToCustomer(main);
		PrintLog.clear();
		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.print_btn).performClick();
		waitUntil(() -> PrintLog.text().contains("200100001"), 5);
	}

	/**
	 * Stock View loads two groups from the server; Pin Stock lists the three local denominations,
	 * the first being Alpha Airtime ETB 5 with 4 pins.
	 */
	@Test
	public void stockViewsFromServerAndLocalPins() throws Exception {
		MainActivity main = signInToMain("retailer1");
		drawer(main, "Stock View");
		ExpandableListView stock = main.findViewById(R.id.lvExp);
		waitUntil(() -> stock.getExpandableListAdapter() != null && stock.getExpandableListAdapter().getGroupCount() == 2, 5);
		assertEquals("7", stock.getExpandableListAdapter().getGroup(0));
		assertEquals(Arrays.asList("5", "4", "4"), stock.getExpandableListAdapter().getChild(0, 1));
		drawer(main, "Pin Stock");
		ListView local = main.findViewById(R.id.local_stock_list);
		assertEquals(3, local.getAdapter().getCount());
		PinsStockData five = (PinsStockData) local.getAdapter().getItem(0);
		assertEquals(Arrays.asList("Alpha Airtime", "ETB 5", "4"), Arrays.asList(five.OpName, five.Price, five.quantity));
	}

	/**
	 * The floating button opens ZkcPrinterTestActivity; after connecting to the picked paired
	 * device, print must already have written "Thank You" to PrintLog when the click returns, with
	 * no wait.
	 */
	@Test
	public void printerTestPrintsOnPickedDevice() throws Exception {
		pairPrinter();
		MainActivity main = signInToMain("retailer1");
		main.findViewById(R.id.fab).performClick();
		ZkcPrinterTestActivity test = open(shadowOf(main).getNextStartedActivity());
		test.findViewById(R.id.connect).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(test).getNextStartedActivityForResult();
		DeviceListActivity list = open(pick.intent);
		ListView devices = list.findViewById(R.id.device_list_paired);
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		shadowOf(test).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idleAWhile();
		PrintLog.clear();
		test.findViewById(R.id.print).performClick();
		assertTrue(PrintLog.text(), PrintLog.text().contains("Thank You"));
	}

	/**
	 * In Bluetooth mode the operator screen asks to enable Bluetooth, then asks for a device, and
	 * shows DeviceConnected. A reprint from its top-up report must then reach the printer socket,
	 * starting with the reprint header.
	 */
	@Test
	public void operatorScreenReprintsTopupOnPickedBluetoothPrinter() throws Exception {
		pairPrinter();
		MainActivity main = signInToMain("retailer1");
		topupForm(main, "0912345678", "50");
		slide(main.findViewById(R.id.slide1));
		nextActivity(10);
		new DatabaseHandler(main).setPrinterMode("2");
		drawer(main, "Home");
		tapOperator(main, 0);
		ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
		// The first result request is the enable dialog; answering RESULT_OK lets the screen go on
		// to ask for a device.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		DeviceListActivity list = open(pick.intent);
		ListView devices = list.findViewById(R.id.device_list_paired);
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		shadowOf(main).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		waitUntil(() -> "DeviceConnected".equals(ShadowToast.getTextOfLatestToast()), 5);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The shadow of the RFCOMM socket for the printer's address gets a stream whose writes go
		// into printed, with no connected pipe needed.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(null))
				.setOutputStream(new PipedOutputStream() {
					@Override
					public void write(byte[] bytes, int offset, int length) {
						printed.write(bytes, offset, length);
					}

					@Override
					public void write(int b) {
						printed.write(b);
					}
				});
		RecyclerView rows = main.findViewById(R.id.recyclerView);
		main.findViewById(R.id.recharge_report).performClick();
		waitUntil(() -> rows.getAdapter().getItemCount() == 1, 5);
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.print_btn).performClick();
		// ISO-8859-1 maps each byte to one character, so raw printer bytes decode without loss.
		waitUntil(() -> printed.toString(StandardCharsets.ISO_8859_1).contains("Mobile No. 0912345678"), 5);
		// The reprint header must come first, after two spaces.
		assertTrue(printed.toString(StandardCharsets.ISO_8859_1).startsWith("  Re-Print Receipt Copy"));
	}

	@Test
	public void printedLogoTakesItsGreyFromRedGreenAndBlue() {
		// A 24 × 1 bitmap of 8 red, 8 green and 8 blue pixels, so each colour fills one 8-pixel
		// byte of the row.
		Bitmap logo = Bitmap.createBitmap(24, 1, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 24; x++) {
			logo.setPixel(x, 0, x < 8 ? Color.RED : x < 16 ? Color.GREEN : Color.BLUE);
		}
		// Each expected byte covers one colour band: 0xFF marks all eight pixels dark and 0x00
		// leaves them blank.
		byte[] printed = PrinterImageUtil.toPrinterBytes(logo);
		// after the 8-byte raster header: red and blue print black, the lighter green white
		assertEquals(Arrays.asList((byte) 0xFF, (byte) 0x00, (byte) 0xFF), Arrays.asList(printed[8], printed[9], printed[10]));
	}

	/** Picks the first paired device in the list the screen opened for its result. */
	static void pickDevice(Activity screen) throws Exception {
		// Opens the device list the screen asked for, clicks its first paired row, hands the
		// result back and runs the looper briefly.
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		DeviceListActivity list = open(pick.intent);
		ListView devices = list.findViewById(R.id.device_list_paired);
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		shadowOf(screen).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idleAWhile();
	}

	/**
	 * With Bluetooth off, the print screen asks to enable it, and once enabled the sale prints ETB
	 * 10 serial 100200001. With no Bluetooth support at all, reopening the screen and sliding
	 * gives the scan-and-connect toast.
	 */
	@Test
	public void bluetoothPrintScreenWorksWhenBluetoothIsOffOrMissing() throws Exception {
		pairPrinter();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity main = signInToMain("retailer1");
		new DatabaseHandler(main).setPrinterMode("2");
		PrintLog.clear();
		addVoucher(main, 0, 1, 1);
		Intent print = nextActivity(5);
		BluetoothPrintActivity printer = open(print);
		ShadowActivity.IntentForResult enable = shadowOf(printer).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(printer).receiveResult(enable.intent, Activity.RESULT_OK, null);
		pickDevice(printer);
		slide(printer.findViewById(R.id.slide2));
		waitUntil(() -> PrintLog.text().contains("S/N: 100200001"), 5);

		// From here the platform reports no Bluetooth adapter, so getDefaultAdapter returns null
		// for the screen opened next.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// The same intent opens a new print screen.
		printer = open(print);
		slide(printer.findViewById(R.id.slide2));
		assertEquals("Please Scan and Connect Bluetooth printer", ShadowToast.getTextOfLatestToast());
	}

	/** Unticks Print and ticks SMS, or the other way round, types the customer's number and slides. */
	static void slideToSell(Activity screen, boolean sms) {
		((RadioButton) screen.findViewById(R.id.print_voucht_checkbox)).setChecked(!sms);
		((RadioButton) screen.findViewById(R.id.sms_voucht_checkbox)).setChecked(sms);
		((EditText) screen.findViewById(R.id.mobile_number)).setText("0912345678");
		slide(screen.findViewById(R.id.slide2));
	}

	/** With the server down the sale by SMS or print stops with an error; with no pin left it is refused. */
	static void sellBySmsWhileServerIsDownThenWithNoPinLeft(Activity screen, DatabaseHandler db) {
		// PrintLog is cleared so that the empty text checked below means nothing was printed on
		// either try.
		PrintLog.clear();
		server.stop();
		slideToSell(screen, true);
		waitUntil(() -> "Technical Server Error".equals(ShadowToast.getTextOfLatestToast()), 10);
		// The failed SMS sale leaves the 3 local ETB 10 pins unsold.
		assertEquals("3", db.getPinsQty("1", "10"));
		// Reset so the wait below needs a new toast from the print try, not the one just seen.
		ShadowToast.reset();
		slideToSell(screen, false);
		waitUntil(() -> "Technical Server Error".equals(ShadowToast.getTextOfLatestToast()), 10);
		idleAWhile();
		// The printing view is hidden again after the error.
		assertEquals(View.GONE, screen.findViewById(R.id.printingView).getVisibility());
		assertEquals("", PrintLog.text());
		assertEquals("3", db.getPinsQty("1", "10"));

		// Marks each of the 3 local ETB 10 pins used, leaving none to sell.
		for (List<String> pin : db.getPinNumber("1", "10", "3")) {
			db.pinstatusUpdate(pin.get(0));
		}
		slideToSell(screen, true);
		// With no pin left, the sale is refused by an alert.
		assertEquals("Sorry no voucher to sell", alert());
	}

	/**
	 * The shared down-server and no-pin checks, run on BluetoothPrintActivity after its printer is
	 * connected through Scan.
	 */
	@Test
	public void bluetoothPrintScreenSellsNothingWhenTheServerIsDownOrNoPinIsLeft() throws Exception {
		pairPrinter();
		MainActivity main = signInToMain("retailer1");
		DatabaseHandler db = new DatabaseHandler(main);
		db.setPrinterMode("2");
		addVoucher(main, 0, 1, 1);
		BluetoothPrintActivity printer = open(nextActivity(5));
		printer.findViewById(R.id.Scan).performClick();
		pickDevice(printer);
		sellBySmsWhileServerIsDownThenWithNoPinLeft(printer, db);
	}

	static ActivityController<BluetoothSettingActivityActivity> bluetoothSetting() {
		// from=voucher is put on the intent; setup runs the screen through create, start and
		// resume.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothSettingActivityActivity.class).putExtra("from", "voucher");
		return Robolectric.buildActivity(BluetoothSettingActivityActivity.class, intent).setup();
	}

	static long progressDialogsShown() {
		// Counts every ProgressDialog shown so far, closed ones included.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
	}

	/**
	 * With both the printer and a headset paired, the screen connects by itself behind one
	 * progress dialog that closes again, and closing the screen drops the socket. A connect that
	 * throws then gives an alert, printing is refused, and sel(258) starts with bytes 1 and 2.
	 */
	@Test
	public void bluetoothSettingScreenConnectsOnePairedPrinterClosesItAndSaysWhenItIsOff() throws Exception {
		pairPrinter();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(headset).setName("Headset");
		Set<BluetoothDevice> paired = new HashSet<>(adapter.getBondedDevices());
		paired.add(headset);
		shadowOf(adapter).setBondedDevices(paired);
		MainActivity main = signInToMain("retailer1");
		addVoucher(main, 0, 1, 1);
		long dialogs = progressDialogsShown();
		ActivityController<BluetoothSettingActivityActivity> screen = bluetoothSetting();
		waitUntil(() -> "DeviceConnected".equals(ShadowToast.getTextOfLatestToast()), 5);
		// Exactly one progress dialog more than before the screen opened.
		assertEquals(dialogs + 1, progressDialogsShown());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// The printer's socket is the one checked, not the headset's.
		BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(null);
		assertTrue(socket.isConnected());
		screen.get().findViewById(R.id.close_btn).performClick();
		// Runs the rest of the lifecycle after close; the socket must be disconnected afterwards.
		screen.pause().stop().destroy();
		assertFalse(socket.isConnected());

		// From now on connecting this socket throws, as it would with the printer switched off.
		shadowOf(socket).setConnectException(new IOException("printer off"));
		ShadowToast.reset();
		BluetoothSettingActivityActivity again = bluetoothSetting().get();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5);
		assertEquals("Your Printer is not connected please try again !!", alert());
		again.findViewById(R.id.mPrint).performClick();
		assertEquals("Please Scan and Connect Bluetooth printer", ShadowToast.getTextOfLatestToast());
		// 258 is 1 × 256 + 2, so the two bytes are the high byte then the low byte.
		assertEquals(Arrays.asList((byte) 1, (byte) 2), Arrays.asList(again.sel(258)[0], again.sel(258)[1]));
	}

	/**
	 * The same down-server and no-pin checks, run on BluetoothSettingActivityActivity once it
	 * reports DeviceConnected.
	 */
	@Test
	public void bluetoothSettingScreenSellsNothingWhenTheServerIsDownOrNoPinIsLeft() throws Exception {
		pairPrinter();
		MainActivity main = signInToMain("retailer1");
		addVoucher(main, 0, 1, 1);
		BluetoothSettingActivityActivity screen = bluetoothSetting().get();
		waitUntil(() -> "DeviceConnected".equals(ShadowToast.getTextOfLatestToast()), 5);
		sellBySmsWhileServerIsDownThenWithNoPinLeft(screen, new DatabaseHandler(main));
	}

	/**
	 * With Bluetooth off and the enable request declined, printing from the test screen is refused
	 * with a toast.
	 */
	@Test
	public void printerTestRefusesToPrintWhileBluetoothIsOff() throws Exception {
		pairPrinter();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ZkcPrinterTestActivity test = Robolectric.buildActivity(ZkcPrinterTestActivity.class).setup().get();
		ShadowActivity.IntentForResult enable = shadowOf(test).getNextStartedActivityForResult();
		shadowOf(test).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		PrintLog.clear();
		test.findViewById(R.id.print).performClick();
		assertEquals("Please Connect to printer", ShadowToast.getTextOfLatestToast());
	}

	/** Runs the main looper until the condition holds, as waitUntil does, and returns its longest turn in ms. */
	static long longestTurn(BooleanSupplier condition, int seconds) throws InterruptedException {
		long longest = 0;
		// Each turn advances the looper 100 ms and then sleeps 10 ms of real time; seconds × 20
		// turns bound the wait, so 10 seconds allow 200 turns.
		for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
			long start = System.nanoTime();
			idleAWhile();
			// Wall time of the turn in ms: a looper task that blocks on printing shows up as one
			// long turn.
			longest = Math.max(longest, (System.nanoTime() - start) / 1_000_000);
			Thread.sleep(10);
		}
		// Throws an AssertionError with "timed out" if the condition never held.
		assertTrue("timed out", condition.getAsBoolean());
		return longest;
	}

	/** Opens Pin Report and, with the OTP sent to 0912345678, lists the one sale to that number, laid out. */
	static RecyclerView saleToCustomer(MainActivity main) {
		// Pin Report first shows the OTP dialog; OK requests the code, the store exposes it, and
		// validating it loads the sales.
		drawer(main, "Pin Report");
		Dialog otp = ShadowDialog.getLatestDialog();
		((EditText) otp.findViewById(R.id.et_mobile)).setText("0912345678");
		otp.findViewById(R.id.dialogButtonOK).performClick();
		waitUntil(() -> server.store().otp("retailer1") != null, 5);
		((EditText) otp.findViewById(R.id.etotp)).setText(server.store().otp("retailer1"));
		otp.findViewById(R.id.validateOtp).performClick();
		RecyclerView sales = screen(main).getView().findViewById(R.id.recyclerView);
		waitUntil(() -> sales.getAdapter().getItemCount() == 1, 5);
		// Laid out so the one holder can be found.
		sales.measure(0, 0);
		sales.layout(0, 0, 1000, 2000);
		return sales;
	}

	/**
	 * On the IPos printer, no looper turn may reach 1.5 s while two vouchers print, and the
	 * duplicate button must return within 1.5 s. The Pin Report reprint of both serials must keep
	 * its turns under that bound as well.
	 */
	@Test
	public void printingSeveralVouchersOnTheIPosPrinterLeavesTheScreenFree() throws Exception {
		alpsDevice();
		MainActivity main = signInToMain("retailer1");
		PrintLog.clear();
		addVoucher(main, 1, 0, 2);
		AlpsT1Printer printer = open(nextActivity(5));
		((EditText) printer.findViewById(R.id.mobile_number)).setText("0912345678");
		slide(printer.findViewById(R.id.slide2));
		// The whole sale and print must not hold any single looper turn for 1.5 s.
		assertTrue(longestTurn(() -> PrintLog.text().contains("S/N: 200100002"), 10) < 1500);

		printer.findViewById(R.id.print_content).performClick();
		// nextActivity(1) fetches the reprint list that print_content started.
		LastOrderRePrintScreenFragment again = open(nextActivity(1));
		RecyclerView rows = again.findViewById(R.id.recyclerView);
		// Both sold vouchers are ticked for the duplicate.
		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chbContent).performClick();
		rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chbContent).performClick();
		PrintLog.clear();
		long start = System.nanoTime();
		again.findViewById(R.id.btnPrint).performClick();
		// The print button must return within 1.5 s; the printing itself goes on afterwards.
		assertTrue((System.nanoTime() - start) / 1_000_000 < 1500);
		// Two "Duplicate Copy" headers split the text into three parts: the text before the first
		// header and one part per copy.
		waitUntil(() -> PrintLog.text().split("Duplicate Copy").length == 3, 5);

		RecyclerView sales = saleToCustomer(main);
		PrintLog.clear();
		sales.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.print_btn).performClick();
		assertTrue(longestTurn(() -> PrintLog.text().contains("200100001") && PrintLog.text().contains("200100002"), 10) < 1500);
	}

	/**
	 * On the T1, choosing SMS delivery with an empty cart after a top-up still goes through and
	 * prints the top-up receipt again. With a voucher in the cart and the server stopped, an alert
	 * says Technical Server Error and nothing prints.
	 */
	@Test
	public void alpsT1SmsDeliveryWithAnEmptyCartIsSentAndWithNoServerReplySaysSo() throws Exception {
		alpsDevice();
		MainActivity main = signInToMain("retailer1");
		// productOrders is static, so it is cleared here to start from an empty cart.
		VoucherSaleFragment.productOrders.clear();
		PrintLog.clear();
		topupForm(main, "0912345678", "50");
		slide(main.findViewById(R.id.slide1));
		AlpsT1Printer receipt = open(nextActivity(10));
		waitUntil(() -> PrintLog.text().contains("Mobile No. 0912345678"), 5);
		PrintLog.clear();
		((EditText) receipt.findViewById(R.id.mobile_number)).setText("0912345678");
		receipt.findViewById(R.id.sms_voucht_checkbox).performClick();
		slide(receipt.findViewById(R.id.slide2)); // no vouchers in the cart
		waitUntil(() -> PrintLog.text().contains("Mobile No. 0912345678"), 5);

		drawer(main, "Home");
		addVoucher(main, 1, 0, 1);
		AlpsT1Printer printer = open(nextActivity(5));
		((EditText) printer.findViewById(R.id.mobile_number)).setText("0912345678");
		printer.findViewById(R.id.sms_voucht_checkbox).performClick();
		PrintLog.clear();
		server.stop();
		slide(printer.findViewById(R.id.slide2));
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Technical Server Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10);
		assertEquals("", PrintLog.text());
	}

	/**
	 * In Bluetooth mode with the enable request declined, the reprint screen's print button is
	 * refused with a toast.
	 */
	@Test
	public void duplicatePrintWithBluetoothDeclinedAsksForThePrinter() throws Exception {
		MainActivity main = signInToMain("retailer1");
		new DatabaseHandler(main).setPrinterMode("2");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		LastOrderRePrintScreenFragment again = Robolectric.buildActivity(LastOrderRePrintScreenFragment.class).setup().get();
		ShadowActivity.IntentForResult enable = shadowOf(again).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(again).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		again.findViewById(R.id.btnPrint).performClick();
		assertEquals("Please Scan and Connect Bluetooth printer", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Without the IPos service, AlpsT1Printer and the reprint screen accept the printer's status
	 * broadcast before any bind. Each receiver registered for that broadcast is removed when its
	 * screen is left: the reprint screen's on destroy, and Pin Report's when the drawer goes Home.
	 */
	@Test
	public void iposScreensBearAStatusBeforeTheBindAndLetThePrinterGoWhenLeft() throws Exception {
		MainActivity main = signInToMain("retailer1"); // no IPos printer service on this device
		// The broadcast the IPos screens listen for; its number of receivers shows which screens
		// are registered.
		Intent normal = new Intent("com.iposprinter.iposprinterservice.NORMAL_ACTION");
		// Bound connections are counted first, so that one more can be asserted after the screens
		// open.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		Robolectric.buildActivity(AlpsT1Printer.class, new Intent().putExtra("from", "voucher")).setup();
		RuntimeEnvironment.getApplication().sendBroadcast(normal);
		idle();

		ActivityController<LastOrderRePrintScreenFragment> again = Robolectric.buildActivity(LastOrderRePrintScreenFragment.class).setup();
		// Receivers counted while the reprint screen is alive; destroying it must take one away.
		int listening = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(normal).size();
		RuntimeEnvironment.getApplication().sendBroadcast(normal);
		idle();
		again.destroy();
		assertEquals(listening - 1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(normal).size());
		assertEquals(bound + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

		drawer(main, "Pin Report");
		RuntimeEnvironment.getApplication().sendBroadcast(normal);
		idle();
		// Pin Report registers a receiver again, bringing the count back to listening.
		assertEquals(listening, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(normal).size());
		drawer(main, "Home");
		// Going Home takes Pin Report's receiver away again.
		assertEquals(listening - 1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(normal).size());
		assertEquals(bound + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	/**
	 * The reprint of a Beta sale must print Beta's instruction even after Alpha was selected and
	 * the printer mode switched to Bluetooth, so the instruction follows the sale, not the
	 * operator on screen.
	 */
	@Test
	public void bluetoothReprintOfASalePrintsItsOperatorsInstruction() throws Exception {
		alpsDevice();
		MainActivity main = signInToMain("retailer1");
		addVoucher(main, 1, 0, 1); // Beta: "Dial *805*PIN# to recharge"
		AlpsT1Printer printer = open(nextActivity(5));
		((EditText) printer.findViewById(R.id.mobile_number)).setText("0912345678");
		slide(printer.findViewById(R.id.slide2));
		waitUntil(() -> server.store().usedPinSerials().size() == 1, 10);
		drawer(main, "Home");
		tapOperator(main, 0); // Alpha
		pairPrinter();
		new DatabaseHandler(main).setPrinterMode("2");
		RecyclerView sales = saleToCustomer(main);
		PrintLog.clear();
		sales.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.print_btn).performClick();
		waitUntil(() -> PrintLog.text().contains("Thank You"), 5);
		assertTrue(PrintLog.text(), PrintLog.text().contains("Dial *805*PIN# to recharge") && !PrintLog.text().contains("*705*"));
	}

	/**
	 * A sold pin whose update is still pending is sent when Stock View opens. With the terminal
	 * key reset, the server refuses it, and the pin must stay in the local used list for the next
	 * try.
	 */
	@Test
	public void usedPinsTheServerRefusesAreKeptForTheNextTry() throws Exception {
		MainActivity main = signInToMain("retailer1");
		DatabaseHandler db = new DatabaseHandler(main);
		db.pinstatusUpdate(db.getPinNumber("1", "5", "1").get(0).get(0)); // sold, its update not sent yet
		post("api/pos_key", "username=retailer1&pass=pass123&reset=1"); // the terminal's key is no longer known
		drawer(main, "Stock View");
		ExpandableListView stock = main.findViewById(R.id.lvExp);
		waitUntil(() -> stock.getExpandableListAdapter() != null, 10);
		// The one pin marked sold above is still in the used list.
		assertEquals(1, db.getUsedPinSerialList().size());
	}

	/** Waits that long in real time (the looper's clock stays). */
	static void pause(long millis) {
		// An interrupt is rethrown unchecked, so callers need no throws clause.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * From the n-th background call that the screen starts (calls left running by other screens aside), the server
	 * answers nothing for 5 s; the thread holding it.
	 */
	static AtomicReference<Thread> serverBusyFromCall(int n, Class<?> screen) {
		// Returns at once; the reference stays null until the n-th matching task starts, which is
		// why callers poll it.
		AtomicReference<Thread> busy = new AtomicReference<>();
		AtomicInteger calls = new AtomicInteger();
		// Every AsyncTask started from now on passes through this executor.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// The starting thread's stack shows whether the task comes from the screen; startsWith
			// also matches the screen's inner and anonymous classes.
			boolean fromScreen = Arrays.stream(Thread.currentThread().getStackTrace())
					.anyMatch(frame -> frame.getClassName().startsWith(screen.getName()));
			// Only the n-th such task, counted from 1, starts the hold.
			if (fromScreen && calls.incrementAndGet() == n) {
				CountDownLatch held = new CountDownLatch(1);
				busy.set(new Thread(() -> {
					// Holds server.store()'s monitor for 5 s of real time.
					synchronized (server.store()) {
						held.countDown();
						pause(5000);
					}
				}));
				busy.get().start();
				try {
					// Waits until the holding thread owns the monitor, so the task queued next
					// meets a store that is already held.
					held.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			// The task then runs as usual on the serial executor.
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		});
		return busy;
	}

	/**
	 * The home screen's balance sync and the balance check after a top-up must both leave the UI
	 * thread free while the server is held. The test gets past the click while the holder thread
	 * is still alive, then sees the balance once the hold ends.
	 */
	@Test
	public void balanceChecksWaitForASlowServerOffTheUiThread() throws Exception {
		MainActivity main = signInToMain("retailer1");
		DatabaseHandler db = new DatabaseHandler(main);
		db.setCreditBalance("0");
		AtomicReference<Thread> busy = serverBusyFromCall(1, TicketSale2Fragment.class);
		main.findViewById(R.id.balance_sync).performClick();
		while (busy.get() == null) pause(10);
		// Reached within the 5 s hold only if the click returned without waiting for the server.
		assertTrue("the screen waited for the server", busy.get().isAlive());
		busy.get().join();
		waitUntil(() -> db.getcreditlimit().equals("1500.00"), 10);

		topupForm(main, "0912345678", "50");
		busy = serverBusyFromCall(2, SelectedMNOScreenFirstFragment.class); // the top-up, then the balance after it
		slide(main.findViewById(R.id.slide1));
		// The receipt screen starts while the balance call is still held.
		assertEquals(UsbPrinterActivity.class.getName(), nextActivity(10).getComponent().getClassName());
		while (busy.get() == null) pause(10);
		assertTrue("the receipt waited for the balance", busy.get().isAlive());
		busy.get().join();
		// 1500.00 − 50 = 1450.00, stored once the held call finishes.
		waitUntil(() -> db.getcreditlimit().equals("1450.00"), 10);
	}

	/**
	 * printVoucherdata is called directly and the looper is never run; the reprint must still
	 * appear within 1000 × 10 ms of real time.
	 */
	@Test
	public void usbReprintPrintsWithoutTheUiThread() throws Exception {
		MainActivity main = signInToMain("retailer1");
		tapOperator(main, 0);
		PrintLog.clear();
		((SelectedMNOChooseScreenFragment) screen(main)).printVoucherdata("", "", "2025-01-01 10:00\n", "Retailer One\n",
				"1234 5678 9012\n", "S/N: 100100001\n");
		// the main looper is not run here: a print job that waits for the UI thread prints nothing
		for (int i = 0; i < 1000 && !PrintLog.text().contains("S/N: 100100001"); i++) {
			// Real sleeps only, so nothing queued on the main looper gets to run.
			pause(10);
		}
		assertTrue(PrintLog.text(), PrintLog.text().contains("Re-Print Receipt Copy") && PrintLog.text().contains("S/N: 100100001"));
	}

	/**
	 * With the server stopped before the slide, the top-up shows the no-response toast and no
	 * receipt screen starts.
	 */
	@Test
	public void topupThatCannotReachTheServerTellsTheUser() throws Exception {
		MainActivity main = signInToMain("retailer1");
		topupForm(main, "0912345678", "50");
		server.stop();
		slide(main.findViewById(R.id.slide1));
		waitUntil(() -> ShadowToast.showedToast("No Response from Server"), 20);
		assertNull(nextActivity(1));
	}
}
