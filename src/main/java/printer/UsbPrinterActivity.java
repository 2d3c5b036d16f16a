/*
 * Shows a receipt preview and drives the USB thermal printer on background threads. onCreate
 * builds the preview either from the top-up extras of the starting intent or from the cart in
 * VoucherSaleFragment.productOrders, and prints a top-up receipt at once. The buttons start
 * printTopup, printVouchers or printDuplicates. Each of these wraps its content between
 * startReceipt and endReceipt, which share dateLine and the printer set-up, and passes any failure
 * to printError. After the vouchers print, the used pin serials go to the server through
 * updatePinStatus, and the reprint table filled during printing feeds later duplicate prints.
 */
package printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import info.brasanor.slidingmenu.DatabaseHandler;
import info.brasanor.slidingmenu.MainActivity;
import info.brasanor.slidingmenu.VoucherSaleFragment;
import info.brasanor.slidingmenu.model.ConnectionBuilder;
import info.brasanor.slidingmenu.model.OperatorDenomiData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import payit.et.wallet.R;

import utils.LocalManageUtil;

/**
 * Receipt printing on the Telpo USB thermal printer: the vouchers of the cart
 * (VoucherSaleFragment.productOrders, "from" = "voucher") or a top-up receipt ("from" = "topup"),
 * and duplicates of the last sale's vouchers.
 */
public class UsbPrinterActivity extends AppCompatActivity {

	/**
	 * Local store read for the user info list, where index 12 is printed as the currency, 6 as the
	 * seller and 9 is sent as the poskey. It also holds the pins and the reprint table.
	 */
	DatabaseHandler db;
	UsbThermalPrinter mUsbThermalPrinter;
	TextView preview;
	Button print;
	/**
	 * Set once in onCreate, so every receipt from this screen, and every reprint row saved here,
	 * carries the time the screen opened and not the time of printing.
	 */
	String dateLine;
	/**
	 * True only when the "from" extra is exactly "topup". Any other value, or no extra at all,
	 * means the voucher cart is used.
	 */
	boolean topup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usb_printer);
		LocalManageUtil.onConfigurationChanged(getApplicationContext());
		db = new DatabaseHandler(this);
		mUsbThermalPrinter = new UsbThermalPrinter(this);
		// The run of spaces spreads the date and the time apart on one receipt line.
		dateLine = new SimpleDateFormat("yyyy/MM/dd          HH:mm:ss").format(Calendar.getInstance().getTime()) + "\n";
		// The literal is on the left of equals, so a missing extra gives false instead of
		// throwing.
		topup = "topup".equals(getIntent().getStringExtra("from"));
		preview = (TextView) findViewById(R.id.usb_printer_preview);
		print = (Button) findViewById(R.id.usb_printer_print);

		String currency = db.getUserInfo().get(12);
		String text;
		if (topup) {
			// If the "rstatus" extra is missing it defaults to false, so the preview shows the
			// failure label.
			text = getString(getIntent().getBooleanExtra("rstatus", false)
					? R.string.lbl_print_topup_success : R.string.lbl_print_topup_fail)
					+ "\nMobile No. " + getIntent().getStringExtra("topup_mobile_number")
					+ "\n" + currency + " " + getIntent().getStringExtra("topup_amount")
					+ "\nDistMsg:- " + getIntent().getStringExtra("recharge_status_res")
					+ "\nMnoMsg:- " + getIntent().getStringExtra("mno_resp")
					+ "\nDTxID: " + getIntent().getStringExtra("tls_id")
					+ "\nOPTxID: " + getIntent().getStringExtra("ls_id");
		} else {
			// One line per cart entry: with price "50" and quantity 2 the line reads currency,
			// "50", then "  x 2". The total line copies the netQty and netAmount extras as they
			// were passed.
			text = "";
			for (OperatorDenomiData order : VoucherSaleFragment.productOrders) {
				text += currency + " " + order.Price + "  x " + order.CartQuantity + "\n";
			}
			text += "Total: " + getIntent().getStringExtra("netQty") + "   " + getIntent().getStringExtra("netAmount");
		}
		preview.setText(text);
		// A top-up receipt prints as soon as the screen opens, and the Print button can print it
		// again.
		if (topup) {
			printTopup();
		}

		print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (topup) {
					printTopup();
				} else if (VoucherSaleFragment.productOrders.size() > 0) {
					// The button is disabled before the thread starts, so a second tap cannot
					// start another run. Nothing in this class enables it again, so the vouchers
					// print once per screen.
					print.setEnabled(false);
					printVouchers();
				} else {
					Toast.makeText(UsbPrinterActivity.this, "Sorry no voucher to print", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.usb_printer_duplicate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Duplicates are offered only when the reprint table has rows, which printVouchers
				// fills.
				if (db.getReprintPinsList().size() > 0) {
					printDuplicates();
				} else {
					Toast.makeText(UsbPrinterActivity.this, "Sorry ! Not Data to Reprint", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.usb_printer_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.str = "printing";
				finish();
			}
		});
	}

	void printTopup() {
		// Read on the UI thread before the worker starts, then captured by the thread.
		final String currency = db.getUserInfo().get(12).toUpperCase();
		// The printing runs off the UI thread. An exception at any step stops the rest of the
		// receipt and shows a toast through printError.
		new Thread() {
			@Override
			public void run() {
				try {
					startReceipt();
					printText(UsbThermalPrinter.ALGIN_MIDDLE, "--------------------------------\nE-TOPUP\n"
							+ "**** " + currency + " " + getIntent().getStringExtra("topup_amount") + " ****\n"
							+ "Mobile No. " + getIntent().getStringExtra("topup_mobile_number") + "\n");
					printText(UsbThermalPrinter.ALGIN_LEFT, "--------------------------------\n"
							+ getIntent().getStringExtra("recharge_status_res") + "\n--------------------------------\n"
							+ "DTxID: " + getIntent().getStringExtra("tls_id") + "\nDevID: " + db.deviceId()
							+ "\n--------------------------------\n");
					endReceipt();
				} catch (Exception e) {
					printError(e);
				}
			}
		}.start();
	}

	/** Prints each pin of the cart, as AlpsT1Printer and BluetoothPrintActivity do, then reports the used pins. */
	void printVouchers() {
		final String currency = db.getUserInfo().get(12).toUpperCase();
		new Thread() {
			@Override
			public void run() {
				try {
					// The reprint table is cleared first, so afterwards it holds only this sale's
					// pins, which printDuplicates reads later.
					db.deletReprintTable();
					for (OperatorDenomiData order : VoucherSaleFragment.productOrders) {
						// Asks for CartQuantity pins of this price for the selected operator. In
						// each returned row, index 0 is printed as the pin, 1 as the serial, 5 as
						// the dial text and the QR content, and 4 as the expiry.
						List<List<String>> pins = db.getPinNumber(MainActivity.selected_op_id, order.Price, "" + order.CartQuantity);
						for (List<String> pin : pins) {
							startReceipt();
							printPin(currency, order.Price, pin.get(1), pin.get(0), pin.get(5),
									MainActivity.selected_op_instruction, pin.get(4));
							// The QR code holds the same pin.get(5) text that is printed after
							// DIAL, drawn at 200 by 200 pixels.
							Bitmap qr = new BarcodeEncoder().encodeBitmap(pin.get(5), BarcodeFormat.QR_CODE, 200, 200);
							mUsbThermalPrinter.setAlgin(UsbThermalPrinter.ALGIN_MIDDLE);
							mUsbThermalPrinter.printLogo(qr, false);
							endReceipt();
							// A pin is copied to the reprint table and marked used only after its
							// receipt has printed. If a print throws part way through the loop,
							// the pins already printed keep that status and the rest stay unsold.
							db.setRePrintPins(pin.get(0), pin.get(1), pin.get(2), MainActivity.selected_op_instruction,
									pin.get(4), pin.get(5), dateLine, MainActivity.selected_op_voucher_url, order.Price);
							db.pinstatusUpdate(pin.get(0));
						}
					}
				} catch (Exception e) {
					printError(e);
				}
				// Runs even after a print error, so pins that were already marked used are still
				// reported to the server.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty string means no pin is marked used; otherwise the whole string
						// is sent as one parameter.
						String used = db.getUsedPinSerial();
						if (!used.equals("")) {
							new updatePinStatus().execute(used);
						}
					}
				});
			}
		}.start();
	}

	/** Prints the last sale's pins (the reprint table) again, each marked "Duplicate Copy". */
	void printDuplicates() {
		final String currency = db.getUserInfo().get(12).toUpperCase();
		new Thread() {
			@Override
			public void run() {
				try {
					for (List<String> pin : db.getReprintPinsList()) {
						startReceipt();
						printText(UsbThermalPrinter.ALGIN_MIDDLE, "Duplicate Copy\n");
						// Reprint rows use other indexes than getPinNumber rows: 9 price, 2
						// serial, 1 pin, 6 dial, 4 instruction, 5 expiry. Duplicates carry no QR
						// code.
						printPin(currency, pin.get(9), pin.get(2), pin.get(1), pin.get(6), pin.get(4), pin.get(5));
						endReceipt();
					}
				} catch (Exception e) {
					printError(e);
				}
			}
		}.start();
	}

	void printPin(String currency, String price, String serial, String pin, String dial, String instruction,
			String expiry) throws Exception {
		// The regex puts a space after every group of four characters except at the end, so
		// "1234567890" prints as "1234 5678 90".
		printText(UsbThermalPrinter.ALGIN_MIDDLE, "Denomination : " + currency + " " + price
				+ "\nS/N: " + serial + "\n\nVoucher Pin\n------------------------\n"
				+ pin.replaceAll("(.{4})(?!$)", "$1 ") + "\n------------------------\n"
				+ "DIAL " + dial + "\n" + instruction + "\nExpiry Date : " + expiry + "\n");
	}

	/**
	 * Resets the printer and applies fixed settings, so each receipt starts the same way whatever
	 * alignment or size the previous one left behind.
	 */
	void startReceipt() throws Exception {
		mUsbThermalPrinter.reset();
		mUsbThermalPrinter.setLeftIndent(0);
		mUsbThermalPrinter.setLineSpace(0);
		mUsbThermalPrinter.setGray(3);
		mUsbThermalPrinter.setTextSize(25);
		printText(UsbThermalPrinter.ALGIN_MIDDLE, "\n" + dateLine);
		// A logo failure is only logged, so the receipt goes on without the logo. decodeStream
		// gives null for data it cannot decode, which is why the null check is needed.
		try {
			Bitmap logo = BitmapFactory.decodeStream(getAssets().open("lognop.bmp"));
			if (logo != null) {
				mUsbThermalPrinter.printLogo(logo, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void endReceipt() throws Exception {
		printText(UsbThermalPrinter.ALGIN_MIDDLE, "Sold By : " + db.getUserInfo().get(6) + "\n< Thank You >\n");
		// Feeds five lines of paper after the footer text.
		mUsbThermalPrinter.walkPaper(5);
	}

	/**
	 * Each call sets the alignment, buffers the text and prints it at once, so alignment applies
	 * per block.
	 */
	void printText(int align, String text) throws Exception {
		mUsbThermalPrinter.setAlgin(align);
		mUsbThermalPrinter.addString(text);
		mUsbThermalPrinter.printString();
	}

	void printError(final Exception e) {
		e.printStackTrace();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Tells the paper-out case apart by matching the exception text for
				// NoPaperException; any other error shows the generic message.
				Toast.makeText(UsbPrinterActivity.this, e.toString().contains("NoPaperException")
						? getString(R.string.noPaper) : "Print Error!", Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Posts the used pins to UPDATE_PINS_STATUS and drops them locally once the server has them. */
	class updatePinStatus extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<>();
			params.put("poskey", db.getUserInfo().get(9));
			params.put("string", args[0]);
			// Returns the raw reply body, which onPostExecute parses.
			return new ConnectionBuilder().methodPost(DatabaseHandler.UPDATE_PINS_STATUS, params);
		}

		@Override
		protected void onPostExecute(String respo) {
			try {
				// Expects a JSON array whose first object carries RESPONSE_MSG. The local pins are
				// deleted as soon as this parse succeeds, whatever the message says. A null or
				// non-JSON reply goes to the catch, and the pins stay stored.
				JSONObject json = new JSONArray(respo).getJSONObject(0);
				for (String serial : db.getUsedPinSerialList()) {
					db.deleteSoldPin(serial);
				}
				Toast.makeText(getApplicationContext(), json.optString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
