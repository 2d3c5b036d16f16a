/*
 * Runs a point-of-sale screen that turns the current sale into printed receipts, an SMS request or
 * on-screen QR codes, using a bound printer service, the local DatabaseHandler and the static cart
 * in VoucherSaleFragment. onCreate binds the printer service, registers a broadcast receiver whose
 * printer-state actions become handler messages, and fills the preview from intent extras. In
 * "topup" mode it prints one receipt after a short delay; otherwise the slide gesture reaches
 * onSlideDone, which checks the mobile number and either calls priontVoucher directly or goes
 * through addcredit and SendDataSMSMode first. priontVoucher builds the text blocks for each
 * receipt and queues them on the single-thread printQueue, then marks the pins and starts
 * updatePinStatus, which reports the used serials to the server and deletes them from the local
 * database.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.romychab.slidetounlock.ISlideListener;
import com.github.romychab.slidetounlock.SlideLayout;
import com.github.romychab.slidetounlock.renderers.ScaleRenderer;
import com.github.romychab.slidetounlock.sliders.HorizontalSlider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

import utils.HandlerUtils;
import utils.LocalManageUtil;
import utils.MCrypt;
import utils.MemInfo;
import utils.ThreadPoolManager;
import java.util.Collections;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements ISlideListener so that completing the slide on slideLayout, which setupSlider1
 * registers, calls onSlideDone.
 */
public class AlpsT1Printer extends AppCompatActivity implements ISlideListener {


	/**
	 * Broadcast actions sent by the printer service. onReceive compares the incoming action
	 * against these, and onCreate adds the first seven to the receiver's IntentFilter.
	 */
	private final String PRINTER_NORMAL_ACTION = "com.iposprinter.iposprinterservice.NORMAL_ACTION";
	private final String PRINTER_PAPERLESS_ACTION = "com.iposprinter.iposprinterservice.PAPERLESS_ACTION";
	private final String PRINTER_PAPEREXISTS_ACTION = "com.iposprinter.iposprinterservice.PAPEREXISTS_ACTION";
	private final String PRINTER_THP_HIGHTEMP_ACTION = "com.iposprinter.iposprinterservice.THP_HIGHTEMP_ACTION";
	private final String PRINTER_THP_NORMALTEMP_ACTION = "com.iposprinter.iposprinterservice.THP_NORMALTEMP_ACTION";
	private final String PRINTER_MOTOR_HIGHTEMP_ACTION = "com.iposprinter.iposprinterservice.MOTOR_HIGHTEMP_ACTION";
	private final String PRINTER_BUSY_ACTION = "com.iposprinter.iposprinterservice.BUSY_ACTION";
	/**
	 * onReceive maps this action to MSG_CURRENT_TASK_PRINT_COMPLETE.
	 */
	private final String PRINTER_CURRENT_TASK_PRINT_COMPLETE_ACTION = "com.iposprinter.iposprinterservice" +
			".CURRENT_TASK_PRINT_COMPLETE_ACTION";

	private final static String TAG = "AlpsT1Printer";
	/**
	 * Message codes posted by IPosPrinterStatusListener and switched on in iHandlerIntent.
	 * MSG_MOTOR_HIGH_TEMP_INIT_PRINTER is the only code the handler posts to itself, as a delayed
	 * follow-up to a motor over-temperature message.
	 */
	private final int MSG_TEST = 1;
	private final int MSG_IS_NORMAL = 2;
	private final int MSG_IS_BUSY = 3;
	private final int MSG_PAPER_LESS = 4;
	private final int MSG_PAPER_EXISTS = 5;
	private final int MSG_THP_HIGH_TEMP = 6;
	private final int MSG_THP_TEMP_NORMAL = 7;
	private final int MSG_MOTOR_HIGH_TEMP = 8;
	private final int MSG_MOTOR_HIGH_TEMP_INIT_PRINTER = 9;
	private final int MSG_CURRENT_TASK_PRINT_COMPLETE = 10;
	/**
	 * The value loopPrintFlag goes back to when the paper runs out or the motor overheats.
	 */
	private final int DEFAULT_LOOP_PRINT = 0;
	private final static int MAX_LEFT_DISTANCE = 255;
	/**
	 * getPrinterStatus results are compared with this value, and printing is only allowed to go
	 * ahead on an exact match.
	 */
	private final int PRINTER_NORMAL = 0;
	private int loopPrintFlag = DEFAULT_LOOP_PRINT;     //Is it in print cycle
	private byte loopContent = 0;                       //used for print Loop
	private int printDriverTestCount = 0;               //Counter for Low Level interface test

	/**
	 * Built in onCreate around iHandlerIntent. The broadcast receiver posts printer-state codes to
	 * it, and startPrinting's worker thread posts progress-bar updates through it.
	 */
	private HandlerUtils.MyHandler handler;

	DatabaseHandler db;
	/**
	 * Static, so the text of the last receipt built by priontVoucher stays readable after this
	 * activity finishes. printCopyContent is set only in voucher mode.
	 */
	public static String printContent;
	public static String printCopyContent;
	EditText mobile_number;
	ImageView topup_preview_icon;
	ImageView topup_status_icon;
	/**
	 * netAmount and netQty are copied from the intent extras of the same names in voucher mode.
	 */
	String netAmount = "";
	String netQty = "";
	String topup_amount = "";
	String topup_mobile_number = "";
	LinearLayout optxnid_layout;
	LinearLayout voucher_container, voucher_preview,  preview_layout;
	LinearLayout qr_preview, qr_code_container,topup_preview;
	ProgressDialog dialog;
	TextView mnoMsg, preview_copy_print, optxnid, status_text, displayMsg, preview_reference, topup_preview_mobile, topup_preview_amount;
	String formattedDate, formattedTime;
	/**
	 * Set from intent extras in topup mode. While tls_id stays empty, priontVoucher leaves out the
	 * OPTxID and DTxID lines.
	 */
	String tls_id = "";
	String ls_id = "";
	ImageView topup_statuc_cancel, topup_preview_cancel,close_btn;
	Button qr_preview_cancel, confirm_voucher, printtext;
	String recharge_status_res = "";
	String encrytData="";
	/**
	 * Rebuilt by priontVoucher for each receipt. printVoucherdata receives them as final
	 * parameters, so overwriting them for the next pin does not change a job that is already
	 * queued.
	 */
	String headText="", mainText="", detailText="";
	MCrypt mCrypt;
	RadioButton sms_voucht_checkbox, print_voucht_checkbox, view_qr;
	Button topup_print;
	LinearLayout buttonContentPrint;
	/**
	 * Stays null until onServiceConnected runs after bindService, and becomes null again on
	 * disconnect. Every printer call dereferences it, so calls made before the bind completes
	 * throw.
	 */
	private IPosPrinterService mIPosPrinterService;
	/**
	 * Handed to every printer-service call. Both stubs created in onCreate have empty bodies, so
	 * results from the service are ignored.
	 */
	private IPosPrinterCallback callback = null;
	// prints one voucher at a time, each followed by a one-second pause, off the UI thread
	private static final ExecutorService printQueue = Executors.newSingleThreadExecutor();

	SlideLayout slideLayout;

	private TextView textPrintVersion;

	private  ProgressDialog progressDialog;
	private LinearLayout print_text, print_pic;
	private TextView text_index, pic_index;
	RelativeLayout printingView,printingDoneView;
	ProgressBar pb;
	/**
	 * Written by startPrinting's worker thread and read by the runnables it posts. Each runnable
	 * reads the value current when it runs, not the value at the time it was posted.
	 */
	private int progressStatus = 0;


	/**
	 * The 36 symbols randomAlphaNumeric chooses from.
	 */
	private final static String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * Sets up the service binding, the status receiver and the slider, then builds the preview and
	 * wires the buttons. Views are looked up before any branch that uses them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usbprint_text);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		LocalManageUtil.onConfigurationChanged(getApplicationContext());
		slideLayout = (SlideLayout) findViewById(R.id.slide2);

		mCrypt = new MCrypt();
		// Has to run before the intent branch below, because that branch calls
		// topup_print.setVisibility and initView is where topup_print is found.
		initView();
		// The handler is created before registerReceiver, because the receiver posts to it as soon
		// as broadcasts arrive.
		handler = new HandlerUtils.MyHandler(iHandlerIntent);
		callback = new IPosPrinterCallback.Stub() {
			@Override
			public void onRunResult(final boolean isSuccess) throws RemoteException {
			}

			@Override
			public void onReturnString(final String result) throws RemoteException {
			}
		};

		// The intent names both the package and the action, which makes it explicit.
		// BIND_AUTO_CREATE starts the service if it is not running. The bind completes
		// asynchronously, so mIPosPrinterService is still null when onCreate returns.
		Intent intent = new Intent();
		intent.setPackage("com.iposprinter.iposprinterservice");
		intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");

		bindService(intent, connectService, Context.BIND_AUTO_CREATE);

		// Covers the normal, paper, print-head temperature, motor temperature and busy actions.
		// Each one is turned into a message code by IPosPrinterStatusListener.
		IntentFilter filter = new IntentFilter();
		filter.addAction(PRINTER_NORMAL_ACTION);
		filter.addAction(PRINTER_PAPERLESS_ACTION);
		filter.addAction(PRINTER_PAPEREXISTS_ACTION);
		filter.addAction(PRINTER_THP_HIGHTEMP_ACTION);
		filter.addAction(PRINTER_THP_NORMALTEMP_ACTION);
		filter.addAction(PRINTER_MOTOR_HIGHTEMP_ACTION);
		filter.addAction(PRINTER_BUSY_ACTION);
		registerReceiver(IPosPrinterStatusListener, filter);

		setupSlider1();

		db = new DatabaseHandler(this);

		// The date and time are taken once, so every receipt printed by this activity instance
		// carries the same stamp, using the patterns yyyy/MM/dd and HH:mm:ss.
		Calendar myCal = Calendar.getInstance();
		System.out.println("Current time =&gt; " + myCal.getTime());
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");

		formattedDate = df.format(myCal.getTime());
		formattedTime = dfTime.format(myCal.getTime());

		voucher_container = findViewById(R.id.voucher_container);
		voucher_preview = findViewById(R.id.voucher_preview);
		preview_layout = findViewById(R.id.preview_layout);

		qr_preview = findViewById(R.id.qr_preview);

		mobile_number = findViewById(R.id.mobile_number);

		status_text = findViewById(R.id.status);
		displayMsg = findViewById(R.id.displayMsg);

		qr_code_container = findViewById(R.id.qr_code_container);

		mnoMsg = findViewById(R.id.mnoMsg);

		preview_copy_print = findViewById(R.id.preview_print);

		sms_voucht_checkbox = findViewById(R.id.sms_voucht_checkbox);

		topup_preview = findViewById(R.id.topup_preview);

		optxnid_layout = findViewById(R.id.optxnid_layout);

		optxnid = findViewById(R.id.optxnid);

		topup_preview_mobile = findViewById(R.id.topup_preview_mobile);
		topup_preview_amount = findViewById(R.id.topup_preview_amount);

		topup_status_icon = findViewById(R.id.topup_status_icon);

		topup_preview_icon = findViewById(R.id.topup_preview_icon);
		topup_preview_cancel = findViewById(R.id.topup_preview_cancel);
		qr_preview_cancel = findViewById(R.id.qr_preview_cancel);

		preview_reference = findViewById(R.id.preview_reference);

		print_voucht_checkbox = findViewById(R.id.print_voucht_checkbox);

		view_qr = findViewById(R.id.view_qr);

		print_voucht_checkbox.setSelected(true);

		// Reprints after 200 ms. In voucher mode priontVoucher asks getPinNumber for pins again
		// and rebuilds the reprint table.
		preview_copy_print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						priontVoucher();
					}
				}, 200);
			}
		});

		// An intent extra "from" equal to "topup" selects receipt mode. Any other value selects
		// the voucher-sale preview.
		if (getIntent()!=null) {
			if (getIntent().getStringExtra("from").equals("topup")){
				preview_layout.setVisibility(View.GONE);
				voucher_preview.setVisibility(View.GONE);
				topup_amount = getIntent().getStringExtra("topup_amount");
				topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");
				tls_id = getIntent().getStringExtra("tls_id");
				ls_id = getIntent().getStringExtra("ls_id");
				recharge_status_res = getIntent().getStringExtra("recharge_status_res");

				topup_print.setVisibility(View.GONE);
				topup_preview.setVisibility(View.VISIBLE);
				topup_preview_mobile.setText(topup_mobile_number);
				topup_preview_amount.setText(topup_amount);
				// The rstatus extra selects the success or failure icon and label. Only success
				// shows the optxnid row, which is filled from ls_id.
				if (getIntent().getExtras().getBoolean("rstatus")) {
					status_text.setText(this.getString(R.string.lbl_print_topup_success));
					displayMsg.setText("DistMsg:- " + recharge_status_res);
					mnoMsg.setText("MnoMsg:- " + getIntent().getStringExtra("mno_resp"));
					preview_reference.setText(tls_id);
					topup_preview_icon.setImageDrawable(getResources().getDrawable(R.drawable.success_right));
					optxnid.setText(ls_id);
					optxnid_layout.setVisibility(View.VISIBLE);
				} else {
					topup_preview_icon.setImageDrawable(getResources().getDrawable(R.drawable.cross_wrong));
					status_text.setText(this.getString(R.string.lbl_print_topup_fail));
					preview_reference.setText(tls_id);
					displayMsg.setText("DistMsg:- " + recharge_status_res);
					optxnid_layout.setVisibility(View.GONE);
					mnoMsg.setText("MnoMsg:- " + getIntent().getStringExtra("mno_resp"));

				}
				// Receipt mode prints on its own 500 ms after start, with no slide needed.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						priontVoucher();
					}
				}, 500);

			}else {
				preview_layout.setVisibility(View.VISIBLE);
				voucher_preview.setVisibility(View.GONE);
				netAmount = getIntent().getStringExtra("netAmount");
				netQty = getIntent().getStringExtra("netQty");

				topup_print.setVisibility(View.GONE);
			}
		}


		topup_print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				priontVoucher();
			}
		});

		// One inflated row per VoucherSaleFragment.productOrders entry. The item text is the
		// user-info entry at index 12 joined directly to the price, and the quantity shows
		// CartQuantity.
		for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View convertView = inflater.inflate(R.layout.row_voucher_item, null);
			TextView item = convertView.findViewById(R.id.item);
			TextView item_quantity = convertView.findViewById(R.id.item_quantity);
			item.setText(db.getUserInfo().get(12) + VoucherSaleFragment.productOrders.get(i).Price);
			item_quantity.setText("" + VoucherSaleFragment.productOrders.get(i).CartQuantity);
			voucher_container.addView(convertView);
		}

		confirm_voucher = findViewById(R.id.confirm_voucher);

		// Switches from the cart list to voucher_preview. The totals are copied from
		// VoucherSaleFragment's static total and amount text views; in topup mode the mobile
		// number and amount are shown in those fields instead.
		confirm_voucher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getIntent() != null) {
					if (getIntent().getStringExtra("from").equals("topup")) {
						preview_layout.setVisibility(View.GONE);
						voucher_preview.setVisibility(View.GONE);
						topup_amount = getIntent().getStringExtra("topup_amount");
						topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");

						((TextView) findViewById(R.id.total_preview_qty)).setText(topup_mobile_number);
						((TextView) findViewById(R.id.net_preview_amount)).setText(topup_amount);

						topup_print.setVisibility(View.GONE);
					} else {
						preview_layout.setVisibility(View.GONE);
						voucher_preview.setVisibility(View.VISIBLE);

						topup_print.setVisibility(View.GONE);

						netAmount = getIntent().getStringExtra("netAmount");
						netQty = getIntent().getStringExtra("netQty");
						((TextView) findViewById(R.id.total_preview_qty)).setText(VoucherSaleFragment.total_qty_txt.getText().toString());
						((TextView) findViewById(R.id.net_preview_amount)).setText(VoucherSaleFragment.net_amount_txt.getText().toString());
					}

				}

			}
		});

		List<String> ListPerId = new ArrayList<>();

		// After this loop pinSerialNumber holds column 1 of the last row from getPinsList, or ""
		// if the list is empty. updatePinStatus later deletes that serial.
		List<List<String>> ListData = db.getPinsList();

		for (int i = 0; i < ListData.size(); i++) {
			pinSerialNumber = ListData.get(i).get(1);
		}

		((TextView) findViewById(R.id.back_login_textbtn)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Sets MainActivity.str to "printing" before finishing, as most close
						// paths in this screen do.
						MainActivity.str = "printing";
						finish();
					}
				});

		buttonContentPrint = findViewById(R.id.print_content);

		buttonContentPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the reprint screen only when the reprint table has rows. priontVoucher's
				// voucher branch clears that table and refills it with the pins just printed.
				if (db.getReprintPinsList().size() > 0) {
					startActivity(new Intent(getApplicationContext(), LastOrderRePrintScreenFragment.class));

				} else {
					Toast.makeText(AlpsT1Printer.this, "Sorry ! Not Data to Reprint", Toast.LENGTH_SHORT).show();
				}
			}
		});

		topup_statuc_cancel = findViewById(R.id.topup_statuc_cancel);

		topup_statuc_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.str = "printing";
				finish();
			}
		});

		topup_preview_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.str = "printing";
				finish();
			}
		});

		qr_preview_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.str = "printing";
				finish();
			}
		});

		close_btn = findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}
        /**
         * Finds the views used by startPrinting, the progress animation and the topup_print
         * button. onCreate calls it before any code touches them.
         */
        private void initView() {
        print_text = findViewById(R.id.print_text);
        print_pic = findViewById(R.id.print_code_and_pic);
        text_index = findViewById(R.id.index_text);
        pic_index = findViewById(R.id.index_pic);

        printingView = findViewById(R.id.printingView);
        printingDoneView = findViewById(R.id.printingDoneView);
        pb=findViewById(R.id.pb);

        topup_print = findViewById(R.id.topup_print);

	}

	/**
	 * Uses ScaleRenderer and HorizontalSlider for the gesture. Adding this activity as the
	 * listener routes the finished slide to onSlideDone.
	 */
	private void setupSlider1() {
		slideLayout.setRenderer(new ScaleRenderer());
		slideLayout.setSlider(new HorizontalSlider());
		slideLayout.addSlideListener(this);
	}

	/**
	 * Runs the messages posted by the broadcast receiver. MSG_IS_NORMAL refreshes the cached
	 * status only when the service is bound; paper-out and motor over-temperature clear
	 * loopPrintFlag. All other codes do nothing.
	 */
	private HandlerUtils.IHandlerIntent iHandlerIntent = new HandlerUtils.IHandlerIntent() {
		@Override
		public void handlerIntent(Message msg) {
			switch (msg.what) {
				case MSG_TEST:
					break;
				case MSG_IS_NORMAL:
					if (mIPosPrinterService != null)
						getPrinterStatus();
					break;
				case MSG_IS_BUSY:

					break;
				case MSG_PAPER_LESS:
					loopPrintFlag = DEFAULT_LOOP_PRINT;
					break;
				case MSG_PAPER_EXISTS:

					break;
				case MSG_THP_HIGH_TEMP:
					break;
				case MSG_MOTOR_HIGH_TEMP:
					loopPrintFlag = DEFAULT_LOOP_PRINT;
					// Asks for a printer re-initialisation 180000 ms, three minutes, after the
					// motor over-temperature message. onDestroy removes this message if the screen
					// closes first.
					handler.sendEmptyMessageDelayed(MSG_MOTOR_HIGH_TEMP_INIT_PRINTER, 180000);
					break;
				case MSG_MOTOR_HIGH_TEMP_INIT_PRINTER:
					printerInit();
					break;
				default:
					break;
			}

		}
	};
	/**
	 * The last status the service returned. It starts at PRINTER_NORMAL, and when the remote call
	 * throws RemoteException getPrinterStatus returns this older value unchanged.
	 */
	private int printerStatus = PRINTER_NORMAL;

	//Get printer Status
	public int getPrinterStatus() {
		try {
			// If the service is not bound yet, this dereference throws NullPointerException.
			// onSlideDone catches it and shows printAlert.
			printerStatus = mIPosPrinterService.getPrinterStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return printerStatus;
	}

	/**
	 * Sends the re-initialise request through ThreadPoolManager, so the binder call does not run
	 * on the caller's thread.
	 */
	public void printerInit() {
		ThreadPoolManager.getInstance().executeTask(new Runnable() {
			@Override
			public void run() {
				try {
					mIPosPrinterService.printerInit(callback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Undoes onCreate's registration and binding, and clears pending handler messages so the
	 * delayed re-initialisation cannot fire on a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "activity onDestroy");
		super.onDestroy();
		unregisterReceiver(IPosPrinterStatusListener);
		unbindService(connectService);
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Turns the binder into the service interface when the connection succeeds and drops it on
	 * disconnect. Printer calls depend on this field being set.
	 */
	private ServiceConnection connectService = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mIPosPrinterService = IPosPrinterService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIPosPrinterService = null;
		}
	};

	/**
	 * The action-bar home arrow closes the screen the same way the cancel buttons do.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				MainActivity.str = "printing";
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}


	/**
	 * Topup mode prints one receipt. Voucher mode prints one receipt per pin for every cart line,
	 * records each pin for reprint, marks it, and then reports used serials to the server. Both
	 * modes start the progress animation first.
	 */
	public void priontVoucher() {
		if (getIntent().getStringExtra("from").equals("topup")) {
			topup_amount = getIntent().getStringExtra("topup_amount");
			topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");
			try {
				startPrinting();

				printContent = "";
				// The padding between date and time is wider here than in voucher mode, 13 spaces
				// against 10.
				String dateLine = formattedDate + "             " + formattedTime + "\n";
				String topUpLine = "\nRetailer Name: " + db.getUserInfo().get(6) + "\n";
				topUpLine +="Phone: "+ db.getUserInfo().get(10) + "\n";
				topUpLine +="-----------------------------------\n";
				headText= "\nE-TOPUP";
				topUpLine +="E-TOPUP\n";
				topUpLine +="         **** " + db.getUserInfo().get(12) + " " + topup_amount + " ****\n\n";
				topUpLine +="      Mobile No. " + topup_mobile_number + "\n";
				// mainText is what the printer receives for the centre block. The user-info entry
				// at index 12 is upper-cased here but not in topUpLine.
				mainText="**** "+db.getUserInfo().get(12).toUpperCase()+" "+ topup_amount + " ****\nMobile No. " + topup_mobile_number;
				topUpLine += "------------------------------\n";

				topUpLine += recharge_status_res + "\n";
				topUpLine +="------------------------------";

				// The transaction-id lines are added only when a tls_id extra was supplied.
				if (!tls_id.equals("")) {
						topUpLine += "OPTxID: " + tls_id + "\n";
					topUpLine += "DTxID: " + ls_id + "\n";
				}

				topUpLine += "DevID: " + db.deviceId() + "\n";

				topUpLine += "------------------------------";
				detailText="--------------------------------\n"+recharge_status_res+"\n------------------------------\n"+
						"DTxID: "+tls_id.trim()+"\n"+"DevID: "+db.deviceId()+"\n"+
						"------------------------------";
				printContent = topUpLine;

				try {

					// Encrypts "T|" followed by the mobile number with MCrypt and hex-encodes the
					// result, which is then passed to printVoucherdata as its qrCode argument.
					encrytData= MCrypt.bytesToHex(mCrypt.encrypt("T"+"|"+ topup_mobile_number));
					printVoucherdata(printContent,encrytData,dateLine,headText,mainText,detailText);
					// When called from onCreate's delayed runnable or a click, this runs on the
					// main thread and holds it for two seconds. The print job itself runs on
					// printQueue.
					Thread.sleep(2000);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				Log.e("MainActivity", "Exe ", e);
			}


		} else {
			try {
				// An empty cart gives a toast and prints nothing. Otherwise the reprint table is
				// cleared first, so afterwards it holds only this sale's pins.
				if (VoucherSaleFragment.productOrders.size() > 0) {
					db.deletReprintTable();
					startPrinting();

					for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++)
					{
						// Each row from getPinNumber is one pin. The code uses column 0 as the pin
						// digits, 1 as the serial, 2 as the batch, 3 as the encrypted payload
						// source, 4 as validity days and 5 as the dial string.
						List<List<String>> ListData = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(i).Price, "" + VoucherSaleFragment.productOrders.get(i).CartQuantity);
						for (int j = 0; j < ListData.size(); j++) {
							printContent = "";

							String dateLine = formattedDate + "          " + formattedTime + "\n";
							String printVoucher = "\nRetailer Name: " + db.getUserInfo().get(6) + "\n";
							printVoucher +="Phone: "+ db.getUserInfo().get(10) + "\n";
							printVoucher +="------------------------------\n";
							headText="\n Denomination : "+db.getUserInfo().get(12).toUpperCase()+" "+
									VoucherSaleFragment.productOrders.get(i).Price+"\nS/N: "+ListData.get(j).get(1);
							printVoucher +="             Voucher Pincode \n";
							printVoucher +="\n             " +
									ListData.get(j).get(5) + "\n";
							printVoucher +="\n         **** " + db.getUserInfo().get(12).toUpperCase() + " " + VoucherSaleFragment.productOrders.get(i).Price + " ****\n\n";
							printVoucher +="             VALID " + ListData.get(j).get(4) + " Days\n";
							printVoucher +="------------------------------";

							String pinNo=ListData.get(j).get(0);
							// Groups the pin for reading. For example "12345678901234" becomes
							// "1234 5678 9012 34". A pin shorter than 14 characters throws here,
							// which the outer catch logs and which ends the loop; characters past
							// 14 are not printed.
							String groupedPin=pinNo.substring(0,4)+" "+pinNo.substring(4,8)+" "+pinNo.substring(8,12)+" "+pinNo.substring(12,14);
							mainText="Voucher Pin\n------------------------\n"+groupedPin+"\n------------------------";

							printVoucher += "BATCH: " + ListData.get(j).get(2) + "\n";
							printVoucher += "S/N: " + ListData.get(j).get(1) + "\n";

							printVoucher += "DevID: " + db.deviceId() + "\n";
							printVoucher += "-----------------------\n";
							printVoucher += MainActivity.selected_op_instruction;
							printContent = printVoucher + "\n";
							printCopyContent = printContent;
							detailText="DIAL "+ListData.get(j).get(5)+
									"\n"+MainActivity.selected_op_instruction+"\n"+"Expiry Date : "+ListData.get(j).get(4);



							try {

								// Encrypts "V|" followed by column 3. The print call below passes
								// column 5 as its qrCode argument.
								encrytData= MCrypt.bytesToHex(mCrypt.encrypt("V"+"|"+ ListData.get(j).get(3)));

								printVoucherdata(printContent, ListData.get(j).get(5), dateLine, headText, mainText, detailText);

								// Saves enough fields for LastOrderRePrintScreenFragment to
								// rebuild this voucher: pin, serial, batch, instruction, validity,
								// dial string, date line, voucher URL and price.
								db.setRePrintPins(ListData.get(j).get(0), ListData.get(j).get(1), ListData.get(j).get(2), MainActivity.selected_op_instruction,
										ListData.get(j).get(4), ListData.get(j).get(5), dateLine,MainActivity.selected_op_voucher_url, VoucherSaleFragment.productOrders.get(i).Price);



							} catch (Exception e) {
								e.printStackTrace();
							}

							// Marks the pin after the print attempt whether or not the inner try
							// threw, so a pin whose print failed is still marked.
							db.pinstatusUpdate(ListData.get(j).get(0));

						}
					}

					// The reprint button appears only after a voucher run finishes.
					preview_copy_print.setVisibility(View.VISIBLE);

					// Reports serials to the server only when getUsedPinSerial is not empty.
					if (!db.getUsedPinSerial().equals("")) {

						new updatePinStatus().execute(db.getUsedPinSerial());
					}


				} else {
					Toast.makeText(AlpsT1Printer.this, "Sorry no voucher to print", Toast.LENGTH_SHORT).show();
				}


			} catch (Exception e) {
				Log.e("MainActivity", "Exe ", e);
			}

		}

	}
	/**
	 * Drives two timelines. After 3 s the printing view is replaced by the done view. Meanwhile a
	 * worker thread raises progressStatus from 1 to 100, sleeping 20 ms per step, so the bar fills
	 * in about 2 s.
	 */
	public void startPrinting(){
		new Handler().postDelayed(new Runnable() {
			public void run() {
				printingDoneView.setVisibility(View.VISIBLE);
				printingView.setVisibility(View.GONE);
			}
		}, 3000);

		// Start lengthy operation in a background thread
		progressStatus=0;
		new Thread(new Runnable() {
			public void run() {
				while (progressStatus < 100) {
					progressStatus += 1;
					// Update the progress bar
					try {

						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The worker thread does not touch the progress bar itself; it posts each
					// update through handler.
					handler.post(new Runnable() {
						public void run() {
							pb.setProgress(progressStatus);

						}
					});
				}

			}
		}).start();

	}

	//Register printer status monitor
	private BroadcastReceiver IPosPrinterStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				Log.d(TAG, "IPosPrinterStatusListener onReceive action = null");
				return;
			}
			Log.d(TAG, "IPosPrinterStatusListener action = " + action);
			if (action.equals(PRINTER_NORMAL_ACTION)) {
				handler.sendEmptyMessageDelayed(MSG_IS_NORMAL, 0);
			} else if (action.equals(PRINTER_PAPERLESS_ACTION)) {
				handler.sendEmptyMessageDelayed(MSG_PAPER_LESS, 0);
			} else if (action.equals(PRINTER_BUSY_ACTION)) {
				handler.sendEmptyMessageDelayed(MSG_IS_BUSY, 0);
			} else if (action.equals(PRINTER_PAPEREXISTS_ACTION)) {
				handler.sendEmptyMessageDelayed(MSG_PAPER_EXISTS, 0);
			} else if (action.equals(PRINTER_THP_HIGHTEMP_ACTION)) {
				handler.sendEmptyMessageDelayed(MSG_THP_HIGH_TEMP, 0);
			} else if (action.equals(PRINTER_THP_NORMALTEMP_ACTION)) {
				handler.sendEmptyMessageDelayed(MSG_THP_TEMP_NORMAL, 0);
			} else if (action.equals(PRINTER_MOTOR_HIGHTEMP_ACTION)) {
				handler.sendEmptyMessageDelayed(MSG_MOTOR_HIGH_TEMP, 0);
			} else if (action.equals(PRINTER_CURRENT_TASK_PRINT_COMPLETE_ACTION)) {
				handler.sendEmptyMessageDelayed(MSG_CURRENT_TASK_PRINT_COMPLETE, 0);
			} else {
				handler.sendEmptyMessageDelayed(MSG_TEST, 0);
			}
		}
	};


	/**
	 * Tests the options in this order: print plus SMS, SMS alone, print alone, QR. If none is
	 * checked it resets the slider. The mobile number length must lie between columns 11 and 12 of
	 * the selected operator row, both inclusive; with bounds 9 and 10, a 9- or 10-digit number
	 * passes and 8 digits fails.
	 */
	@Override
	public void onSlideDone(SlideLayout slideLayout, boolean settled) {
		if (print_voucht_checkbox.isChecked() && sms_voucht_checkbox.isChecked()) {

			if (mobile_number.getText().toString().equals("")) {
				slideLayout.reset();
				Toast.makeText(this, "Please Enter Mobile Number", Toast.LENGTH_SHORT).show();

			} else {

				if (mobile_number.getText().toString().length() >= Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11)) && mobile_number.getText().toString().length() <= Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12))) {

					try {

						// With print and SMS both checked, the printer must report PRINTER_NORMAL
						// before the server request with flag "1" is sent. Otherwise printAlert is
						// shown.
						if (getPrinterStatus()==PRINTER_NORMAL){
							addcredit("1");
						}else {
							printAlert();
						}

					} catch (NoClassDefFoundError | UnsatisfiedLinkError | Exception er) {

						printAlert();
						er.printStackTrace();
					}

				} else {
					Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
					slideLayout.reset();
				}
			}


		} else if (sms_voucht_checkbox.isChecked()) {

			if (mobile_number.getText().toString().equals("")) {
				slideLayout.reset();
				Toast.makeText(getApplicationContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
			} else {

				if (mobile_number.getText().toString().length() >= Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11)) && mobile_number.getText().toString().length() <= Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12))) {
					// SMS alone needs a network connection instead of a working printer, and also
					// sends flag "1".
					if (DatabaseHandler.isConnectingToInternet(getApplicationContext()))
						addcredit("1");
					else {

						slideLayout.reset();
						Toast.makeText(getApplicationContext(), "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();

					}
				} else {
					Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
					slideLayout.reset();
				}
			}

		} else if (print_voucht_checkbox.isChecked()) {
			// Printing with a mobile number still goes through the server with flag "0", and only
			// after the printer reports normal status.
			if (!mobile_number.getText().toString().equals("")) {
				if (mobile_number.getText().toString().length() >= Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11)) && mobile_number.getText().toString().length() <= Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12))) {
					try {

						if (getPrinterStatus()==PRINTER_NORMAL){
							addcredit("0");
						}else {
							printAlert();
						}
					} catch (NoClassDefFoundError | UnsatisfiedLinkError | Exception er) {
						printAlert();
						er.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
					slideLayout.reset();
				}
			} else {

				// Printing without a mobile number skips the server entirely and prints straight
				// from the local pins.
				try {
					if (getPrinterStatus()==PRINTER_NORMAL){
						if (getIntent() != null) {
							if (getIntent().getStringExtra("from").equals("topup")) {
								preview_layout.setVisibility(View.GONE);
								voucher_preview.setVisibility(View.GONE);
								topup_amount = getIntent().getStringExtra("topup_amount");
								topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");

								((TextView) findViewById(R.id.total_preview_qty)).setText(topup_mobile_number);
								((TextView) findViewById(R.id.net_preview_amount)).setText(topup_amount);

								topup_print.setVisibility(View.GONE);
								priontVoucher();
							} else {
								preview_layout.setVisibility(View.GONE);
								voucher_preview.setVisibility(View.VISIBLE);

								topup_print.setVisibility(View.GONE);

								netAmount = getIntent().getStringExtra("netAmount");
								netQty = getIntent().getStringExtra("netQty");
								((TextView) findViewById(R.id.total_preview_qty)).setText(VoucherSaleFragment.total_qty_txt.getText().toString());
								((TextView) findViewById(R.id.net_preview_amount)).setText(VoucherSaleFragment.net_amount_txt.getText().toString());
								priontVoucher();
							}

						}
					}else {
						printAlert();
					}
				} catch (NoClassDefFoundError | UnsatisfiedLinkError | Exception er) {
					printAlert();
					er.printStackTrace();
				}

			}
		} else if (view_qr.isChecked()) {

			// QR with a mobile number goes through the server with flag "0". Without one, the
			// codes are rendered locally below.
			if (!mobile_number.getText().toString().equals("")) {
				if (mobile_number.getText().toString().length() >= Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11)) && mobile_number.getText().toString().length() <= Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12))) {

					addcredit("0");


				} else {
					Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
					slideLayout.reset();
				}
			} else {

				if (VoucherSaleFragment.productOrders.size() > 0) {

					StringBuilder stringBuilder = new StringBuilder();
					for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
						// For each pin: mark it, inflate a row, and encode column 5 as a 100 by
						// 100 QR bitmap with its text underneath. If encoding fails, the row keeps
						// an empty image.
						List<List<String>> ListData = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(i).Price, "" + VoucherSaleFragment.productOrders.get(i).CartQuantity);
						for (int j = 0; j < ListData.size(); j++) {
							db.pinstatusUpdate(ListData.get(j).get(0));

							LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View convertView = inflater.inflate(R.layout.qr_code_items, null);
							ImageView imageView = convertView.findViewById(R.id.qr_code_img);
							TextView qr_code_with_ussd = convertView.findViewById(R.id.qr_code_with_ussd);
							qr_code_with_ussd.setText(ListData.get(j).get(5));
							MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
							try {
								BitMatrix bitMatrix = multiFormatWriter.encode(ListData.get(j).get(5), BarcodeFormat.QR_CODE, 100, 100);
								BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
								Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);

								if (bitmap != null) {
									imageView.setImageBitmap(bitmap);
								} else {
									Log.e("Print Photo error", "the file isn't exists");
								}
							} catch (WriterException e) {
								e.printStackTrace();
							}
							qr_code_container.addView(convertView);


						}
					}
					// Hides the other previews and shows only the QR list, then reports used
					// serials as the print path does.
					preview_layout.setVisibility(View.GONE);
					voucher_preview.setVisibility(View.GONE);
					topup_print.setVisibility(View.GONE);
					qr_preview.setVisibility(View.VISIBLE);


					if (!db.getUsedPinSerial().equals("")) {
						new updatePinStatus().execute(db.getUsedPinSerial());
					}

				}

			}

		} else {
			// Reached only when no option is checked, and resets the slider so the user can try
			// again.
			slideLayout.reset();
			Toast.makeText(getApplicationContext(), "Please Select min one options", Toast.LENGTH_SHORT).show();
		}


	}


	/**
	 * Queues one receipt on printQueue. Each job prints the date line, the logo, the head, main
	 * and detail blocks, a sold-by line and a closing line, then calls printerPerformPrint.
	 * Because the executor has a single thread, jobs for several pins print one after another in
	 * the order they were queued.
	 */
	public void printVoucherdata(String receiptText, final String qrCode, final String dateLine,
								 final String headText, final String mainText, final String detailText) {
		printQueue.execute(new Runnable() {

			@Override
			public void run() {

				Bitmap bmp = null;
				try {
					// Loads lognop.bmp from the app's assets for every receipt. If loading fails,
					// bmp stays null and is still passed to printBitmap.
					bmp=BitmapFactory.decodeStream(getAssets().open("lognop.bmp"));
				}catch (Exception ee){
					ee.printStackTrace();
				}

				try {
					// Every text block uses "ST" and 24 for the third argument, except mainText,
					// which uses 32.
					mIPosPrinterService.PrintSpecFormatText(dateLine, "ST", 24, 1, callback);
					mIPosPrinterService.printBlankLines(1, 16, callback);
					mIPosPrinterService.printBitmap(1, 16,bmp,callback);
					mIPosPrinterService.printBlankLines(1, 16, callback);
					// The bitmap is recycled right after printBitmap returns. Each job decodes its
					// own copy, so no other job reads this one.
					MemInfo.bitmapRecycle(bmp);
					mIPosPrinterService.PrintSpecFormatText(headText, "ST", 24, 1, callback);
					mIPosPrinterService.printBlankLines(1, 16, callback);
					mIPosPrinterService.PrintSpecFormatText(mainText, "ST", 32, 1, callback);
					mIPosPrinterService.printBlankLines(1, 16, callback);
					mIPosPrinterService.PrintSpecFormatText(detailText, "ST", 24, 1, callback);
					mIPosPrinterService.printBlankLines(1, 16, callback);
					// The seller name is read from the database on the executor thread, at the
					// moment the job runs.
					String soldByLine="Sold By : "+db.getUserInfo().get(6);
					mIPosPrinterService.PrintSpecFormatText(soldByLine, "ST", 24, 1, callback);
					mIPosPrinterService.printBlankLines(1, 16, callback);
					mIPosPrinterService.PrintSpecFormatText("< Thank You For Using Payit >", "ST", 24, 1, callback);
					mIPosPrinterService.printerPerformPrint(100, callback);
					// Because the executor runs one job at a time, this one-second pause also
					// delays the start of the next queued receipt.
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}


			}
		});

	}

	/**
	 * Set at the end of onCreate from the pins list. updatePinStatus deletes this serial once the
	 * server replies with JSON.
	 */
	String pinSerialNumber = "";

	/**
	 * Collects pin ids from getPinId for every cart line and joins them with "|"; for example ids
	 * 11, 12 and 13 become "11|12|13". It encrypts them, builds a message containing the config
	 * entry at index 13, "SMS", the mobile number, the hex, 16 random characters and sendFlag, and
	 * posts it through SendDataSMSMode.
	 */
	public void addcredit(final String sendFlag) {

		String pinsList = "";

		if (mobile_number.getText().toString().equals("")) {

			// alert's OK button finishes the activity, so an empty number here closes the screen.
			alert("Please Enter Mobile Number");

		} else {

			if (VoucherSaleFragment.productOrders.size() > 0) {
				for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
					List<String> ListData = db.getPinId(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(i).Price, "" + VoucherSaleFragment.productOrders.get(i).CartQuantity);

					for (int j = 0; j < ListData.size(); j++) {
						pinsList += ListData.get(j) + "|";
					}

				}
			}
			// Drops the trailing "|". An empty cart leaves pinsList as "", and that is what gets
			// encrypted.
			if (!pinsList.equals(""))
				pinsList = pinsList.substring(0, pinsList.length() - 1);

			String encrytData;
			try {
				encrytData = MCrypt.bytesToHex(mCrypt.encrypt(pinsList));
				Log.d("DATA:-", new String(mCrypt.decrypt(encrytData)));
				String URL_TO_HIT_VL = DatabaseHandler.REQUEST_THREE + "&ace_msg=" + db.getConfigData().get(0).get(13) + " SMS " + mobile_number.getText().toString() + " " + encrytData + " " + randomAlphaNumeric(16) + " " + sendFlag + "&username=" + db.getUserInfo().get(2) + "&mode=GPRS";
				// Only spaces are percent-encoded. Every other character goes into the URL as it
				// is.
				URL_TO_HIT_VL = URL_TO_HIT_VL.replace(" ", "%20");

				new SendDataSMSMode().execute(URL_TO_HIT_VL);

			} catch (Exception e) {
				e.printStackTrace();
			}


		}

	}


	/**
	 * Sends the addcredit URL off the main thread while db.progressbar is showing. Afterwards it
	 * branches on the same check boxes as onSlideDone to print, confirm the SMS, or show QR codes.
	 */
	public class SendDataSMSMode extends AsyncTask<String, Void, Void> {


		/**
		 * Holds the response body. It stays null if the request throws, and onPostExecute checks
		 * for that.
		 */
		String data;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			db.progressbar.setTitle("Submitting");
			db.progressbar.show();

		}

		@Override
		protected Void doInBackground(String... urls) {

			HttpClient httpclient = new DefaultHttpClient();
			// Prepare a request object
			HttpPost httppost = new HttpPost(urls[0]);
			// Execute the request

			BasicResponseHandler responseHandler2 = new BasicResponseHandler();

			try {
				// The request body is a single UTF-8 form field, filled from the user-info entry
				// at index 11.
				httppost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password", db.getUserInfo().get(11))), "UTF-8"));

				// BasicResponseHandler returns the body as a string for a 2xx status. For any
				// other status it throws HttpResponseException, a ClientProtocolException, which
				// the catch below logs, leaving data null.
				data = httpclient.execute(httppost, responseHandler2);
				Log.d("RESPONCE...", data);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {


			db.progressbar.dismiss();
			// A missing response stops things only when SMS is checked. The print and QR paths
			// continue without it.
			if (data == null && sms_voucht_checkbox.isChecked()) {
				alert("Technical Server Error");
				return;
			}

			try {
				// Print plus SMS prints straight away and never reads the server's reply.
				if (sms_voucht_checkbox.isChecked() && print_voucht_checkbox.isChecked()) {

					if (getIntent() != null) {
						if (getIntent().getStringExtra("from").equals("topup")) {
							preview_layout.setVisibility(View.GONE);
							voucher_preview.setVisibility(View.GONE);
							topup_amount = getIntent().getStringExtra("topup_amount");
							topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");

							((TextView) findViewById(R.id.total_preview_qty)).setText(topup_mobile_number);
							((TextView) findViewById(R.id.net_preview_amount)).setText(topup_amount);

							topup_print.setVisibility(View.GONE);
							priontVoucher();
						} else {
							preview_layout.setVisibility(View.GONE);
							voucher_preview.setVisibility(View.VISIBLE);

							topup_print.setVisibility(View.GONE);

							netAmount = getIntent().getStringExtra("netAmount");
							netQty = getIntent().getStringExtra("netQty");
							((TextView) findViewById(R.id.total_preview_qty)).setText(VoucherSaleFragment.total_qty_txt.getText().toString());
							((TextView) findViewById(R.id.net_preview_amount)).setText(VoucherSaleFragment.net_amount_txt.getText().toString());
							priontVoucher();
						}

					}


				} else if (sms_voucht_checkbox.isChecked()) {

					// SMS alone expects a JSON array whose first object has RESPONSE and
					// RESPONSE_MSG. "true", in any letter case, marks the pins, reports them and
					// shows the voucher preview. Any other value shows RESPONSE_MSG in an alert
					// that closes the screen.
					JSONArray some_json_array = new JSONArray(data);
					JSONObject json_data;
					json_data = some_json_array.getJSONObject(0);
					if (json_data.getString("RESPONSE").equalsIgnoreCase("true")) {
						mobile_number.setText("");
						if (VoucherSaleFragment.productOrders.size() > 0) {
							for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
								List<List<String>> ListData = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(i).Price, "" + VoucherSaleFragment.productOrders.get(i).CartQuantity);

								for (int j = 0; j < ListData.size(); j++) {

									db.pinstatusUpdate(ListData.get(j).get(0));

								}

							}

						}

						if (!db.getUsedPinSerial().equals("")) {
							new updatePinStatus().execute(db.getUsedPinSerial());
						}

						printingDoneView.setVisibility(View.VISIBLE);
						printingView.setVisibility(View.GONE);
						preview_layout.setVisibility(View.GONE);
						voucher_preview.setVisibility(View.VISIBLE);

						topup_print.setVisibility(View.GONE);
						netAmount = getIntent().getStringExtra("netAmount");
						netQty = getIntent().getStringExtra("netQty");
						((TextView) findViewById(R.id.total_preview_qty)).setText(VoucherSaleFragment.total_qty_txt.getText().toString());
						((TextView) findViewById(R.id.net_preview_amount)).setText(VoucherSaleFragment.net_amount_txt.getText().toString());
					} else {
						alert(json_data.getString("RESPONSE_MSG"));
					}
				} else if (print_voucht_checkbox.isChecked()) {
					if (getIntent() != null) {
						if (getIntent().getStringExtra("from").equals("topup")) {
							preview_layout.setVisibility(View.GONE);
							voucher_preview.setVisibility(View.GONE);
							topup_amount = getIntent().getStringExtra("topup_amount");
							topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");

							((TextView) findViewById(R.id.total_preview_qty)).setText(topup_mobile_number);
							((TextView) findViewById(R.id.net_preview_amount)).setText(topup_amount);

							topup_print.setVisibility(View.GONE);
							priontVoucher();
						} else {
							preview_layout.setVisibility(View.GONE);
							voucher_preview.setVisibility(View.VISIBLE);

							topup_print.setVisibility(View.GONE);

							netAmount = getIntent().getStringExtra("netAmount");
							netQty = getIntent().getStringExtra("netQty");
							((TextView) findViewById(R.id.total_preview_qty)).setText(VoucherSaleFragment.total_qty_txt.getText().toString());
							((TextView) findViewById(R.id.net_preview_amount)).setText(VoucherSaleFragment.net_amount_txt.getText().toString());
							priontVoucher();
						}

					}

				} else if (view_qr.isChecked()){

					// Same local QR rendering and pin marking as the no-number branch in
					// onSlideDone.
					if (VoucherSaleFragment.productOrders.size() > 0) {

						StringBuilder stringBuilder = new StringBuilder();
						for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
							List<List<String>> ListData = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(i).Price, "" + VoucherSaleFragment.productOrders.get(i).CartQuantity);
							for (int j = 0; j < ListData.size(); j++) {
								db.pinstatusUpdate(ListData.get(j).get(0));

								LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View convertView = inflater.inflate(R.layout.qr_code_items, null);
								ImageView imageView = convertView.findViewById(R.id.qr_code_img);
								TextView qr_code_with_ussd = convertView.findViewById(R.id.qr_code_with_ussd);
								qr_code_with_ussd.setText(ListData.get(j).get(5));
								MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
								try {
									BitMatrix bitMatrix = multiFormatWriter.encode(ListData.get(j).get(5), BarcodeFormat.QR_CODE, 100, 100);
									BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
									Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);


									if (bitmap != null) {
										imageView.setImageBitmap(bitmap);
									} else {
										Log.e("Print Photo error", "the file isn't exists");
									}
								} catch (WriterException e) {
									e.printStackTrace();
								}

								qr_code_container.addView(convertView);


							}
						}
						preview_layout.setVisibility(View.GONE);
						voucher_preview.setVisibility(View.GONE);
						topup_print.setVisibility(View.GONE);
						qr_preview.setVisibility(View.VISIBLE);

						if (!db.getUsedPinSerial().equals("")) {
							new updatePinStatus().execute(db.getUsedPinSerial());
						}

					}
				}
				else {
					alert("You Nothing Select");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Posts the used-serial string and the user-info entry at index 9 to UPDATE_PINS_STATUS
	 * through ConnectionBuilder, then clears sold pins from the local database.
	 */
	class updatePinStatus extends AsyncTask<String, Void, String> {

		boolean status;


		String respo, msg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			HashMap<String, String> params = new HashMap<>();
			params.put("poskey", db.getUserInfo().get(9));
			params.put("string", args[0]);
			ConnectionBuilder jsonParser = new ConnectionBuilder();
			respo = jsonParser.methodPost(DatabaseHandler.UPDATE_PINS_STATUS, params);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// A null reply only shows a toast and leaves the local pins untouched.
				if (respo != null) {

					// try parse the string to a JSON object
					try {
						JSONArray some_json_array = new JSONArray(respo);
						JSONObject json_data = null;
						json_data = some_json_array.getJSONObject(0);


						// Local deletion happens for any reply that parses as a JSON array,
						// whatever its RESPONSE value. If RESPONSE_MSG is missing, the getString
						// call throws and the used-serial deletions below are skipped.
						db.deleteSoldPin(pinSerialNumber);

						Toast.makeText(getApplicationContext(), json_data.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();

						// Deletes every serial getUsedPinSerialList returns. An empty list deletes
						// nothing.
						List<String> UseedPinSerial = db.getUsedPinSerialList();
						if (UseedPinSerial.size() > 0) {
							for (int i = 0; i < UseedPinSerial.size(); i++) {
								db.deleteSoldPin(UseedPinSerial.get(i));
							}
						}


					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Shows a message whose only button finishes the activity, so every call ends the screen once
	 * the user dismisses it.
	 */
	public void alert(String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(msg)
				.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								MainActivity.str = "printing";
								finish();
								dialog.cancel();

							}
						});


		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	/**
	 * Builds a string of count characters, each taken from ALPHA_NUMERIC_STRING at an index from 0
	 * to 35, since Math.random is below 1. A count of 16 gives 16 characters, and 0 gives "".
	 */
	public static String randomAlphaNumeric(int count) {
		StringBuilder builder = new StringBuilder();
		while (count-- != 0) {
			int character = (int) (Math.random() * ALPHA_NUMERIC_STRING.length());
			builder.append(ALPHA_NUMERIC_STRING.charAt(character));
		}
		return builder.toString();
	}
	/**
	 * A dialog that cannot be cancelled, shown when the printer status is not normal or the status
	 * check throws. "Yes" only closes the dialog in topup mode and finishes the activity
	 * otherwise, while "No" always just closes it.
	 */
	public void printAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(false);
		builder.setTitle("USB Print Alert");
		builder.setMessage("Your Printer is not connected please try again !!");

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (getIntent() != null) {
					if (getIntent().getStringExtra("from").equals("topup")) {
						dialog.cancel();
					}else {
						MainActivity.str = "printing";
						finish();
					}

				}

			}
		});

		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

}
