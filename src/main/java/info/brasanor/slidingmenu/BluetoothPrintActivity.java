/*
 * Sells prepaid voucher pins or shows a top-up result, and prints receipts on a Bluetooth printer
 * through PrintService. onCreate fills the previews from the launching intent, the local database
 * and VoucherSaleFragment's static cart, then creates PrintService and tries each bonded device
 * until one connects. The connected-state callback prints a top-up receipt at once when the intent
 * came from top-up. Finishing the slider runs onSlideDone, which checks the mobile number against
 * the selected operator's limits, then prints directly, shows QR codes, or calls addcredit, whose
 * SendDataSMSMode reply leads to printing or the QR preview. Pins handed out are marked used in
 * the database and reported by updatePinStatus, which then deletes them locally.
 */
package info.brasanor.slidingmenu;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.smartdevicesdk.btprinter.ICoallBack;
import com.smartdevicesdk.btprinter.PrintService;

import info.brasanor.slidingmenu.model.ConnectionBuilder;
import com.a.a.PrinterImageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

import utils.LocalManageUtil;
import utils.MCrypt;
import utils.PrintCommand;
import java.util.Collections;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements ISlideListener so that the SlideLayout wired in setupSlider1 calls onSlideDone when
 * the user finishes the slide gesture; every sale path starts there.
 */
public class BluetoothPrintActivity extends AppCompatActivity implements ISlideListener {
    /**
     * Pool of 36 symbols for randomAlphaNumeric; each generated character is picked uniformly from
     * it by index.
     */
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    protected static final String TAG = "TAG";
    /**
     * These two share the values 1 and 2 with REQUEST_CONNECT_DEVICE and REQUEST_ENABLE_BT, so
     * onActivityResult treats a result under either code exactly like the matching private
     * constant.
     */
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /** 设备返回 */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /** 请求打开蓝牙 */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Request code for an image chosen from the media store; onActivityResult resolves it to a
     * file and prints it in the mode picked by imageType.
     */
    private static final int IMAGE = 101;
    TextView optxnid;
    LinearLayout voucher_container,optxnid_layout, qr_code_container;
    LinearLayout voucher_preview,topup_preview,qr_preview;
    TextView topup_preview_mobile,topup_preview_amount,preview_reference;
    ImageView topup_preview_icon;
    ImageView topup_preview_cancel;
    Button confirm_voucher,qr_preview_cancel;
    EditText mobile_number;
    RadioButton sms_voucht_checkbox,print_voucht_checkbox,view_qr;
    RelativeLayout printingView,printingDoneView;
    ProgressBar pb;
    /**
     * Written by the worker thread in startPrinting and read by runnables posted to handler; each
     * runnable reads the value when it runs, so the bar can jump over steps.
     */
    private int progressStatus = 0;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch views.
     */
    private Handler handler = new Handler();
    PrintService printService;
    ProgressBar printer_conn_pb;
    /**
     * pinSerialNumber ends as column 1 of the last row from getPinsList in onCreate and is deleted
     * by updatePinStatus; netAmount and netQty come from intent extras; the topup fields come from
     * the top-up intent and feed topUpPrint.
     */
    String pinSerialNumber = "",netAmount="",netQty="",topup_amount="",topup_mobile_number="";
    SlideLayout slideLayout;
    AnimatorSet set;
    Button mScan,mDisc;
    /**
     * When true, printVoucher writes printCopyContent straight to mBluetoothSocket instead of
     * building receipts from the database; it starts as false.
     */
    boolean printCopy = false;
    TextView anim_text;
    /**
     * Filled from the top-up intent: tls_id is printed as DTxID and shown as the reference, ls_id
     * fills optxnid, recharge_status_res is printed as the status block.
     */
    String tls_id = "",ls_id="",recharge_status_res="";
    /**
     * Names of the image print modes; every print path compares imageTypeArray[imageType] with
     * these names, and only GRAY and RASTER produce output, while POINT and Discrete print no
     * image.
     */
    final String[] imageTypeArray = {"RASTER", "Discrete", "GRAY", "POINT"};
    /**
     * Index into imageTypeArray; 0 selects RASTER, so logos and picked images go through
     * printRasterImage unless this is changed.
     */
    int imageType = 0;
    private ProgressDialog mBluetoothConnectProgressDialog;
    private BluetoothSocket mBluetoothSocket;
    DatabaseHandler db;
    BluetoothDevice mBluetoothDevice;
    BluetoothAdapter mBluetoothAdapter;
    MCrypt mCrypt;
    String printCopyContent;
    TextView back_login_textbtn;
    ImageView close_btn;
    TextView status_text,displayMsg,mnoMsg;
    LinearLayout duplicatePrintbtn;
    Button topup_print;
    LinearLayout preview_layout;
    TextView preview_copy_print;
    ImageView topup_status_icon;
    ImageView topup_statuc_cancel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_setting_activity);
        LocalManageUtil.onConfigurationChanged(getApplicationContext());
        db = new DatabaseHandler(this);
        mCrypt = new MCrypt();
        printer_conn_pb = (ProgressBar) findViewById(R.id.printer_conn_pb);
        anim_text =(TextView)findViewById(R.id.anim_text);
        voucher_container = (LinearLayout) findViewById(R.id.voucher_container);
        voucher_preview = (LinearLayout) findViewById(R.id.voucher_preview);
        topup_preview = (LinearLayout) findViewById(R.id.topup_preview);
        optxnid_layout = (LinearLayout) findViewById(R.id.optxnid_layout);
        optxnid = (TextView) findViewById(R.id.optxnid);
        topup_preview_mobile = (TextView) findViewById(R.id.topup_preview_mobile);
        topup_preview_amount = (TextView) findViewById(R.id.topup_preview_amount);
        topup_status_icon= (ImageView)findViewById(R.id.topup_status_icon);
        topup_preview_icon = (ImageView) findViewById(R.id.topup_preview_icon);
        topup_preview_cancel = (ImageView) findViewById(R.id.topup_preview_cancel);
        preview_reference = (TextView) findViewById(R.id.preview_reference);
        preview_copy_print = (TextView) findViewById(R.id.preview_print);
        qr_code_container = (LinearLayout) findViewById(R.id.qr_code_container);
        view_qr = (RadioButton) findViewById(R.id.view_qr);
        qr_preview = (LinearLayout) findViewById(R.id.qr_preview);
        qr_preview_cancel = (Button) findViewById(R.id.qr_preview_cancel);
        status_text = (TextView)findViewById(R.id.status);
        displayMsg = (TextView)findViewById(R.id.displayMsg);
        mnoMsg = (TextView)findViewById(R.id.mnoMsg);
        preview_layout = (LinearLayout)findViewById(R.id.preview_layout);
        topup_print = (Button) findViewById(R.id.topup_print);
        pb = (ProgressBar) findViewById(R.id.pb);
        slideLayout = (SlideLayout) findViewById(R.id.slide2);
        Animation blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wave);
        anim_text.startAnimation(blink);

        printingView = (RelativeLayout) findViewById(R.id.printingView);
        printingDoneView = (RelativeLayout) findViewById(R.id.printingDoneView);
        //get the current date and time show printing interface
        Calendar c = Calendar.getInstance();
        System.out.println("Current time =&gt; " + c.getTime());

        // Date and time are formatted once here, so every receipt printed while this screen stays
        // open shows the moment it opened, not the moment of printing.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
        formattedDate = df.format(c.getTime());
        formattedTime = tf.format(c.getTime());
        try {
            // getSupportActionBar can return null when the theme has no action bar; the
            // NullPointerException is swallowed so the screen still opens, just without the up
            // arrow.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {

        }

        mobile_number = (EditText)findViewById(R.id.mobile_number);
        sms_voucht_checkbox = (RadioButton)findViewById(R.id.sms_voucht_checkbox);
        print_voucht_checkbox = (RadioButton)findViewById(R.id.print_voucht_checkbox);
        print_voucht_checkbox.setSelected(true);
        preview_copy_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topUpPrint();
            }
        });
        // The from extra picks the mode: topup shows the top-up result panel, any other value is
        // the voucher flow. The launching intent must carry a from extra, or equals throws here.
        if (getIntent() != null) {
            if (getIntent().getStringExtra("from").equals("topup")){
                preview_layout.setVisibility(View.GONE);
                voucher_preview.setVisibility(View.GONE);
                topup_amount = getIntent().getStringExtra("topup_amount");
                topup_mobile_number= getIntent().getStringExtra("topup_mobile_number");
                tls_id = getIntent().getStringExtra("tls_id");
                ls_id = getIntent().getStringExtra("ls_id");
                recharge_status_res = getIntent().getStringExtra("recharge_status_res");
                topup_print.setVisibility(View.GONE);
                topup_preview.setVisibility(View.VISIBLE);
                topup_preview_mobile.setText(topup_mobile_number);
                topup_preview_amount.setText(topup_amount);
                // rstatus true shows the success icon and the operator transaction id row; false
                // shows the failure icon and hides that row. Both cases fill the reference and
                // both messages.
                if (getIntent().getExtras().getBoolean("rstatus")){
                    status_text.setText(getString(R.string.lbl_print_topup_success));
                    displayMsg.setText("DistMsg:- "+recharge_status_res);
                    mnoMsg.setText("MnoMsg:- "+getIntent().getStringExtra("mno_resp"));
                    preview_reference.setText(tls_id);
                    topup_preview_icon.setImageDrawable(getResources().getDrawable(R.drawable.success_right));
                    optxnid.setText(ls_id);
                    optxnid_layout.setVisibility(View.VISIBLE);
                }else {
                    topup_preview_icon.setImageDrawable(getResources().getDrawable(R.drawable.cross_wrong));
                    status_text.setText(getString(R.string.lbl_print_topup_fail));
                    preview_reference.setText(tls_id);
                    displayMsg.setText("DistMsg:- "+recharge_status_res);
                    mnoMsg.setText("MnoMsg:- "+getIntent().getStringExtra("mno_resp"));
                    optxnid.setText(ls_id);
                    optxnid_layout.setVisibility(View.GONE);
                }
            }else {
                netAmount = getIntent().getStringExtra("netAmount");
                netQty = getIntent().getStringExtra("netQty");
                topup_print.setVisibility(View.GONE);
            }
        }
        // Only the last row's serial survives the loop: with three pins, pinSerialNumber ends as
        // the third pin's column 1, and with none it keeps its empty initial value.
        List<List<String>> pinsList = new ArrayList<List<String>>();
        pinsList = db.getPinsList();
        for (int j = 0; j < pinsList.size(); j++) {
            pinSerialNumber = pinsList.get(j).get(1);
        }
        // One inflated row per cart entry, with text made of user-info column 12 followed by the
        // price, so a prefix "P" and price "50" give "P50", and the cart quantity beside it.
        for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View voucherRow = inflater.inflate(R.layout.row_voucher_item, null);
            TextView item = (TextView) voucherRow.findViewById(R.id.item);
            TextView item_quantity = (TextView) voucherRow.findViewById(R.id.item_quantity);
            item.setText(db.getUserInfo().get(12)+VoucherSaleFragment.productOrders.get(i).Price);
            item_quantity.setText(VoucherSaleFragment.productOrders.get(i).CartQuantity + "");
            voucher_container.addView(voucherRow);
        }
        mScan = (Button)findViewById(R.id.Scan);

        // Three outcomes: no adapter only shows a toast and leaves printService null; a disabled
        // adapter triggers the enable prompt, and PrintService is then built in onActivityResult;
        // an enabled adapter builds PrintService here.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "Please Connect to printer", Toast.LENGTH_SHORT).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            // 弹出对话框提示用户是否打开
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enabler, REQUEST_ENABLE_BT);
        }else {
            // 初始化打印类
            printService = new PrintService(this);
            // 监听打印机状态
            printService.setOnPrinterStatus(new ICoallBack() {

                /** 打印机的状态 */
                @Override
                public void onPrinterStatus(int state, String message) {
                    // Only state 3, marked by the existing comment as connected, is handled. It
                    // sounds the buzzer, hides the spinner, queries the paper state and, for
                    // top-up launches, prints the receipt right away with no button press.
                    switch (state) {
                        // 打印机已连接
                        case 3:
                            printService.write(PrintCommand.set_Buzzer(2, 1));
                            // 将打印机的连接状态显示到界面上
                            printer_conn_pb.setVisibility(View.GONE);
                            printService.getPrinterInfo().getPaper();
                            if (getIntent() != null){
                                if (getIntent().getStringExtra("from").equals("topup")){
                                    topUpPrint();
                                }
                            }

                            break;

                    }
                }
            });
            // CP936 is the Windows code page for simplified Chinese; the second argument is passed
            // through to PrintService as given.
            printService.setPrint_Language("CP936", 15);
        }

        // Automatic connection runs only when PrintService was built above; otherwise connecting
        // happens through the enable-Bluetooth result or the Scan button.
        if (printService != null) {
            printer_conn_pb.setVisibility(View.VISIBLE);
            onStartSetUp();
        }

        mScan.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Re-reads the default adapter on each press, so Bluetooth turned on after
                // onCreate is seen here.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null)
                {
                    Toast.makeText(BluetoothPrintActivity.this, "Message1", Toast.LENGTH_SHORT).show();
                } else
                {
                    if (mBluetoothAdapter.isEnabled())
                    {
                        // Logs the bonded devices, then DeviceListActivity returns the chosen
                        // address to onActivityResult under REQUEST_CONNECT_DEVICE.
                        ListPairedDevices();
                        Intent connectIntent = new Intent(BluetoothPrintActivity.this,
                                DeviceListActivity.class);
                        startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                    } else
                    {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                }
            }
        });
        confirm_voucher = (Button)findViewById(R.id.confirm_voucher);
        confirm_voucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the options panel for the voucher preview and copies the totals from
                // VoucherSaleFragment's static text views, which must still be set when this runs.
                preview_layout.setVisibility(View.GONE);
                voucher_preview.setVisibility(View.VISIBLE);
                TextView total_preview_qty = (TextView) findViewById(R.id.total_preview_qty);
                total_preview_qty.setText(VoucherSaleFragment.total_qty_txt.getText().toString());

                TextView net_preview_amount = (TextView) findViewById(R.id.net_preview_amount);
                net_preview_amount.setText(VoucherSaleFragment.net_amount_txt.getText().toString());
            }
        });
        setupSlider1();

        topup_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topUpPrint();
            }
        });
        qr_preview_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets MainActivity.str to "printing" before finishing, as the up arrow and the
                // other cancel buttons do; close_btn is the one exit that finishes without setting
                // it.
                MainActivity.str = "printing";
                finish();
                try {
                    // printService is null when Bluetooth was unavailable; the exception that
                    // follows lands in the catch and is only logged, after finish has already been
                    // requested.
                    if (printService.isConnected()) {
                        printService.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("Tag", "Exe ", e);
                }
            }
        });
        mDisc = (Button)findViewById(R.id.dis);
        mDisc.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Turns off the whole Bluetooth adapter, not only this printer link.
                if(mBluetoothAdapter != null)
                    mBluetoothAdapter.disable();
            }
        });
        back_login_textbtn = (TextView)findViewById(R.id.back_login_textbtn);
        back_login_textbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.str = "printing";
                finish();
                try {
                    if (!printService.isConnected()) {
                        printService.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("Tag", "Exe ", e);
                }

            }
        });
        topup_statuc_cancel = (ImageView)findViewById(R.id.topup_statuc_cancel);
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
        close_btn = (ImageView)findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        duplicatePrintbtn = (LinearLayout)findViewById(R.id.mPrint);
        duplicatePrintbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The reprint screen opens only when the reprint table, which printVoucher fills,
                // has rows; otherwise a toast is shown.
                if (db.getReprintPinsList().size() > 0){
                    Intent i = new Intent(getApplicationContext(), LastOrderRePrintScreenFragment.class);
                    startActivity(i);
                }else {
                    Toast.makeText(BluetoothPrintActivity.this, "Sorry ! Not Data to Reprint", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (printService.isConnected()) {
                printService.disconnect();
            }
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back disconnects the printer and reports RESULT_CANCELED to the caller, while the other
        // exits finish with the default result.
        try {
            if (printService.isConnected()) {
                printService.disconnect();
            }
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IMAGE:
                // Resolves the picked URI to a file path through the DATA column, decodes it and
                // prints it as a gray or raster image according to imageType.
                if (data != null) {
                    Uri originalUri = data.getData();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
                    cursor.moveToFirst();
                    // 最后根据索引值获取图片路径
                    String path = cursor.getString(cursor.getColumnIndex(proj[0]));
                    cursor.close();
                    Bitmap photo = BitmapFactory.decodeFile(path);
                    if (!imageTypeArray[imageType].equals("POINT")) {
                        if (imageTypeArray[imageType].equals("GRAY")) {
                            printService.printGrayImage(photo);
                        } else if (imageTypeArray[imageType].equals("RASTER")) {
                            printService.printRasterImage(photo);
                        } else if (imageTypeArray[imageType].equals("Discrete")) {
                        }

                    }
                }
                break;
            case REQUEST_CONNECT_DEVICE:     //连接结果，由DeviceListActivity设置返回
                // 响应返回结果
                if (resultCode == Activity.RESULT_OK) {   //连接成功，由DeviceListActivity设置返回
                    // MAC地址，由DeviceListActivity设置返回
                    btmacAddress = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // The returned intent, which carries EXTRA_DEVICE_ADDRESS, is passed whole to
                    // connectDevice, as onStartSetUp does with its own intent; the status callback
                    // prints a pending top-up once state 3 arrives.
                    printService.connectDevice(data, true);
                }
                break;
            // 响应返回结果
            case REQUEST_ENABLE_BT:
                // Reached after the enable prompt from onCreate or Scan. On OK, a new PrintService
                // with the same callback as in onCreate replaces any existing one, and device
                // selection opens at once; on refusal only the spinner is hidden.
                printer_conn_pb.setVisibility(View.GONE);
                if (resultCode == Activity.RESULT_OK)
                {
                    printService = new PrintService(this);
                    printService.setOnPrinterStatus(new ICoallBack() {

                        /** 打印机的状态 */
                        @Override
                        public void onPrinterStatus(int state, String message) {
                            switch (state) {
                                // 打印机已连接
                                case 3:
                                    printService.write(PrintCommand.set_Buzzer(2, 1));
                                    // 将打印机的连接状态显示到界面上
                                    printer_conn_pb.setVisibility(View.GONE);
                                    printService.getPrinterInfo().getPaper();
                                    if (getIntent() != null) {
                                        if (getIntent().getStringExtra("from").equals("topup")) {
                                            topUpPrint();
                                        }
                                    }

                                    break;

                               }
                           }
                        });
                        printService.setPrint_Language("CP936", 15);
                    ListPairedDevices();
                    Intent connectIntent = new Intent(this,
                            DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Set once in onCreate; printVoucher and topUpPrint join them with different amounts of space
     * padding on the date line.
     */
    String formattedDate,formattedTime;

    /**
     * Only logs the bonded devices; it does not choose or connect to any of them.
     */
    private void ListPairedDevices()
    {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices.size() > 0)
        {
            for (BluetoothDevice mDevice : mPairedDevices)
            {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  " + mDevice.getAddress());
            }
        }
    }
    /**
     * Returns the lowest byte of value: 0xa2 becomes the big-endian bytes 00 00 00 A2, and b[3] is
     * (byte)0xA2, which is -94; OutputStream.write then sends those same eight bits. It also
     * prints all four bytes as hex to standard output.
     */
    public static byte intToByteArray(int value)
    {
        byte[] b = ByteBuffer.allocate(4).putInt(value).array();
        for (int k = 0; k < b.length; k++)
        {
            System.out.println("Robin  [" + k + "] = " + "0x"
                    + UnicodeFormatter.byteToHex(b[k]));
        }
        return b[3];
    }
    /**
     * Big-endian two-byte form of val cut to a short: 300 gives {0x01, 0x2C}, and bits above 16
     * are dropped, so 70000 gives {0x11, 0x70}. flip only moves the position, and array returns
     * the whole backing array.
     */
    public byte[] sel(int val) {
        byte[] buf;
        // two bytes hold a short, not an int
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort((short) val);
        bb.flip();
        buf = bb.array();
        return buf;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The up arrow exits like the cancel buttons, setting MainActivity.str first.
            case android.R.id.home:
                MainActivity.str = "printing";
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }     //handle presses on the action bar items
    }
    /**
     * Shows the done view one second after the call, without checking whether printing has
     * finished, and on a separate thread moves pb from 1 to 100 in 100 steps of 20 ms, about two
     * seconds in all.
     */
    public  void startPrinting() {

        Handler startingHandler = new Handler();
        //delay 1s show doing print
        startingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                printingDoneView.setVisibility(View.VISIBLE);
                printingView.setVisibility(View.GONE);
            }
        }, 1*1000);
        // Reset so each call starts the bar from zero before the loop counts back up to 100.
        progressStatus = 0;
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
                    handler.post(new Runnable() {
                        public void run() {
                            pb.setProgress(progressStatus);

                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Branch order sets priority: print plus SMS, then print only, then SMS only, then QR. Print
     * plus SMS and SMS only require a mobile number; print only and QR fall back to local handling
     * when the number is empty. With nothing checked, the slider resets.
     */
    public void onSlideDone(SlideLayout layout,final boolean completed) {
         if (print_voucht_checkbox.isChecked() && sms_voucht_checkbox.isChecked()){
            if(!mobile_number.getText().toString().equals("")){
                // Limits come from columns 11 and 12 of the selected operator row, parsed as
                // integers: with 9 and 10, an 8-digit or 11-digit number is refused and the slider
                // resets, while 9 or 10 digits pass.
                if (mobile_number.getText().toString().length() <
                        Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11)) ||
                        mobile_number.getText().toString().length() >
                                Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12)))
                {
                    Toast.makeText(getApplicationContext(),
                            "Mobile Length Between "+ db.getOperatorNew().get(MainActivity.selected_op_position).get(11) +
                                    " To "+ db.getOperatorNew().get(MainActivity.selected_op_position).get(12),
                            Toast.LENGTH_SHORT).show();
                    layout.reset();
                }else {
                    // The printer must be connected before the server is called, because the reply
                    // handled in SendDataSMSMode goes straight to printVoucher for this choice.
                    if (printService == null || !printService.isConnected()) {
                        Toast.makeText(BluetoothPrintActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
                        printAlert();
                    }else {
                        // The flag is 1 whenever SMS delivery is selected, here and in the
                        // SMS-only branch; print-only and QR send 0.
                        addcredit("1");
                    }
                }
            }else {
                layout.reset();
                Toast.makeText(getApplicationContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
            }
        }else if (print_voucht_checkbox.isChecked()){
             if (!mobile_number.getText().toString().equals("")){
                 if (mobile_number.getText().toString().length() <
                         Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11)) ||
                         mobile_number.getText().toString().length() >
                                 Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12)))
                 {
                     Toast.makeText(getApplicationContext(),
                             "Mobile Length Between "+ db.getOperatorNew().get(MainActivity.selected_op_position).get(11) +
                                     " To "+ db.getOperatorNew().get(MainActivity.selected_op_position).get(12),
                             Toast.LENGTH_SHORT).show();
                     layout.reset();
                 }else {
                     if (printService == null || !printService.isConnected()) {
                         Toast.makeText(BluetoothPrintActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
                         printAlert();
                     }else {
                         addcredit("0");
                     }
                 }
             }else {

                 // Only this branch looks at completed; a print-only sale with no number prints
                 // from the local pins and never calls the server.
                 if(completed){
                     if (printService == null || !printService.isConnected()) {
                         layout.reset();
                         Toast.makeText(BluetoothPrintActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
                         printAlert();
                         return;
                     } else {
                         preview_layout.setVisibility(View.GONE);
                         voucher_preview.setVisibility(View.VISIBLE);
                         TextView total_preview_qty = (TextView) findViewById(R.id.total_preview_qty);
                         total_preview_qty.setText(VoucherSaleFragment.total_qty_txt.getText().toString());

                         TextView net_preview_amount = (TextView) findViewById(R.id.net_preview_amount);
                         net_preview_amount.setText(VoucherSaleFragment.net_amount_txt.getText().toString());
                         printVoucher();
                     }
                 }

            }

        } else if (sms_voucht_checkbox.isChecked()){
            if(!mobile_number.getText().toString().equals("")){
                if (mobile_number.getText().toString().length() <
                        Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11)) ||
                        mobile_number.getText().toString().length() >
                                Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12)))
                {
                    Toast.makeText(getApplicationContext(),
                            "Mobile Length Between "+ db.getOperatorNew().get(MainActivity.selected_op_position).get(11) +
                                    " To "+ db.getOperatorNew().get(MainActivity.selected_op_position).get(12),
                            Toast.LENGTH_SHORT).show();
                    layout.reset();
                } else {
                    // SMS only checks the network instead of the printer, since nothing is printed
                    // for this choice.
                    if (!db.isConnectingToInternet(getApplicationContext())) {
                        layout.reset();
                        Toast.makeText(getApplicationContext(), "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                    } else {
                        addcredit("1");
                    }
                }
            }else {
                layout.reset();
                Toast.makeText(getApplicationContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
            }
        }else if (view_qr.isChecked()) {
             if (!mobile_number.getText().toString().equals("")){
                 if (mobile_number.getText().toString().length() <
                         Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11)) ||
                         mobile_number.getText().toString().length() >
                                 Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12)))
                 {
                     Toast.makeText(getApplicationContext(),
                             "Mobile Length Between "+ db.getOperatorNew().get(MainActivity.selected_op_position).get(11) +
                                     " To "+ db.getOperatorNew().get(MainActivity.selected_op_position).get(12),
                             Toast.LENGTH_SHORT).show();
                     layout.reset();
                 }else {
                     addcredit("0");
                 }
             }else {
               // QR with no number, done locally: for each cart line it fetches the pins, marks
               // each as used and renders its column-5 text as a 100x100 QR code under the same
               // text.
               if (VoucherSaleFragment.productOrders.size() > 0){
                   List<List<String>> ussdpinlist = new ArrayList<List<String>>();
                   for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
                       ussdpinlist = db.getPinNumber(MainActivity.selected_op_id,
                               VoucherSaleFragment.productOrders.get(i).Price,
                               VoucherSaleFragment.productOrders.get(i).CartQuantity+"");
                       for (int j = 0; j < ussdpinlist.size(); j++) {
                           // The pin is marked before its QR is built; a WriterException is only
                           // logged, so that pin stays marked but shows an empty image.
                           db.pinstatusUpdate(ussdpinlist.get(j).get(0));

                           LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                           View qrItem = inflater.inflate(R.layout.qr_code_items, null);
                           ImageView qr_code_img = (ImageView) qrItem.findViewById(R.id.qr_code_img);
                           TextView qr_code_with_ussd = (TextView) qrItem.findViewById(R.id.qr_code_with_ussd);
                           qr_code_with_ussd.setText(ussdpinlist.get(j).get(5));
                           MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                           try {
                               BitMatrix bitMatrix = multiFormatWriter.encode(ussdpinlist.get(j).get(5), BarcodeFormat.QR_CODE,100,100);
                               Bitmap image = new BarcodeEncoder().createBitmap(bitMatrix);
                               if (image != null) {
                                   qr_code_img.setImageBitmap(image);
                               } else {
                                   Log.e("Print Photo error", "the file isn't exists");
                               }

                           } catch (WriterException e) {
                               e.printStackTrace();
                           }

                           qr_code_container.addView(qrItem);
                       }
                   }
                   preview_layout.setVisibility(View.GONE);
                   voucher_preview.setVisibility(View.GONE);
                   topup_print.setVisibility(View.GONE);

                   qr_preview.setVisibility(View.VISIBLE);
                   // Used serials are reported only when getUsedPinSerial returns something;
                   // updatePinStatus deletes them locally when the server replies.
                   if (!db.getUsedPinSerial().equals("")) {
                       new updatePinStatus().execute(db.getUsedPinSerial());
                   }

               }
             }
        } else {
            layout.reset();
            Toast.makeText(getApplicationContext(), "Please Select min one options", Toast.LENGTH_SHORT).show();
        }
    }
    public void printVoucher(){
        // Without a connected printer it shows the connect prompt and returns before any view or
        // pin changes.
        if (printService == null || !printService.isConnected()){
            Toast.makeText(BluetoothPrintActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
            printAlert();
            return;
        }
        printingView.setVisibility(View.VISIBLE);
        // Copy path: writes the stored text and then six command values straight to
        // mBluetoothSocket's stream, each reduced to one byte by intToByteArray.
        if (printCopy){
            try {
                OutputStream mmOutStream = mBluetoothSocket.getOutputStream();
                mmOutStream.write(printCopyContent.getBytes());
                mmOutStream.write(intToByteArray(0x1D));
                mmOutStream.write(intToByteArray(0x68));
                mmOutStream.write(intToByteArray(0xa2)); // 压单位mm
                mmOutStream.write(intToByteArray(0x1D));
                mmOutStream.write(intToByteArray(0x77));
                mmOutStream.write(intToByteArray(0x02)); // 压宽度倍数
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            // Database and printer work runs on a new thread so the progress views can animate;
            // startPrinting drives them during this time.
            startPrinting();
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (VoucherSaleFragment.productOrders.size() > 0){
                            // Clears the reprint table first, so afterwards it holds only this
                            // batch's pins.
                            db.deletReprintTable();
                            for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
                                List<List<String>> pinlist = new ArrayList<List<String>>();
                                // Pins for one cart line are looked up by operator id, price and
                                // quantity; below, column 0 is printed as the pin, 1 as the
                                // serial, 4 as the expiry and 5 after DIAL.
                                pinlist = db.getPinNumber(MainActivity.selected_op_id,
                                        VoucherSaleFragment.productOrders.get(i).Price,
                                        VoucherSaleFragment.productOrders.get(i).CartQuantity+"");
                                for (int j = 0; j < pinlist.size(); j++) {
                                    String dateLine = formattedDate+"         "+formattedTime+"\n";

                                    printService.write(PrintCommand.set_Align(1));
                                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                    printService.printText("\n" + dateLine);
                                    Bitmap photo;
                                    try
                                    {
                                        // The bundled lognop.bmp is tried first; only when it
                                        // cannot be opened does the code download the operator's
                                        // voucher URL on this worker thread.
                                        InputStream ims = getAssets().open("lognop.bmp");
                                        photo = BitmapFactory.decodeStream(ims);
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        photo = null;
                                    }
                                    try
                                    {
                                        if (photo != null) {
                                            PrinterImageUtil.toPrinterBytes(photo);
                                            if (!imageTypeArray[imageType].equals("POINT")) {
                                                if (imageTypeArray[imageType].equals("GRAY")) {
                                                    printService.write(PrintCommand.set_Align(1));
                                                    printService.printGrayImage(photo);
                                                } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                    printService.write(PrintCommand.set_Align(1));
                                                    printService.printRasterImage(photo);
                                                } else if (imageTypeArray[imageType].equals("Discrete")) {
                                                }

                                            }

                                        } else {
                                            // no asset logo, fall back to the operator's voucher image
                                            InputStream in = new URL(MainActivity.selected_op_voucher_url).openStream();
                                            // A failed download or decode gives a null bitmap that
                                            // is passed to the print call; any exception lands in
                                            // the catch below, is only logged, and the receipt
                                            // continues without a logo.
                                            Bitmap photo1 = BitmapFactory.decodeStream(in);
                                            if (!imageTypeArray[imageType].equals("POINT")) {
                                                if (imageTypeArray[imageType].equals("GRAY")) {
                                                    printService.write(PrintCommand.set_Align(1));
                                                    printService.printGrayImage(photo1);
                                                } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                    printService.write(PrintCommand.set_Align(1));
                                                    printService.printRasterImage(photo1);
                                                } else if (imageTypeArray[imageType].equals("Discrete")) {
                                                }

                                            }

                                        }

                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        Log.e("PrintTools", "the file isn't exists");
                                    }
                                    // Denomination line: user-info column 12 in upper case, the
                                    // cart price, then the serial from column 1 on its own line.
                                    String denominationText = "\n Denomination : "+  (db.getUserInfo().get(12)).toUpperCase()+" "+VoucherSaleFragment.productOrders.get(i).Price+ "\nS/N: "+(pinlist.get(j).get(1)) + "\n";
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                    printService.printText(denominationText);
                                    String pinHeading = "\nVoucher Pin\n    ------------------------    \n";
                                    printService.write(PrintCommand.set_Align(1));
                                    // The pin heading and digits use a second set_FontStyle
                                    // argument of 1, while every other line uses all zeros.
                                    printService.write(PrintCommand.set_FontStyle(0, 1, 0, 0, 0));
                                    printService.printText(pinHeading);
                                    //pin
                                    String pin = (pinlist.get(j).get(0));
                                    // The pin needs at least 14 characters and prints in groups of
                                    // 4-4-4-2, so 12345678901234 becomes 1234 5678 9012 34, and
                                    // characters past 14 are dropped. A shorter pin throws, and
                                    // the outer catch ends the whole batch.
                                    String pin1 = pin.substring(0,4);
                                    String pin2 = pin.substring(4,8);
                                    String pin3 = pin.substring(8,12);
                                    String pin4 = pin.substring(12,14);
                                    String pinText = pin1+" "+pin2+" "+pin3+" "+pin4+"\n    ------------------------   \n";
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.write(PrintCommand.set_FontStyle(0, 1, 0, 0, 0));
                                    printService.printText(pinText);
                                    //ussd
                                    String dialText = "DIAL "+ (pinlist.get(j).get(5)) + "\n"+ MainActivity.selected_op_instruction+"\nExpiry Date : "+ (pinlist.get(j).get(4)) + "\n";
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                    printService.printText(dialText);

                                    String shop_msgData = "Sold By : "+db.getUserInfo().get(6)+"\n";
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                    printService.printText(shop_msgData);

                                    String warranty_msgData = "< Thank You For Using Acme Wallet >\n";
                                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                    printService.printText(warranty_msgData);
                                    // 打印走纸2行
                                    printService.write(PrintCommand.set_PrintAndFeedLine(2));

                                    // Each pin is marked used only after its receipt commands are
                                    // sent, then stored with its date line, instruction and image
                                    // URL in the reprint table that the Reprint button reads.
                                    db.pinstatusUpdate((pinlist.get(j).get(0)));
                                    //send print data to rePrint Table
                                    db.setRePrintPins(((pinlist.get(j).get(0))), ((pinlist.get(j).get(1))), ((pinlist.get(j).get(2))),
                                            MainActivity.selected_op_instruction, ((pinlist.get(j).get(4))), ((pinlist.get(j).get(5))), dateLine,
                                            MainActivity.selected_op_voucher_url, VoucherSaleFragment.productOrders.get(i).Price);
                                }
                            }
                            // After the batch, the used serials go to the server; updatePinStatus
                            // deletes them locally on a reply.
                            if (!db.getUsedPinSerial().equals("")) {
                                new updatePinStatus().execute(db.getUsedPinSerial());
                            }
                        }else {
                            Toast.makeText(BluetoothPrintActivity.this, "Sorry no voucher to print", Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e) {
                        Log.e("MainActivity", "Exe ", e);
                    }
                    }
                    }.start();
            }
        }
    /**
     * Set in onActivityResult from the address DeviceListActivity returns.
     */
    String btmacAddress = "";
    /**
     * Tries bonded devices in the set's iteration order and stops after the first one that reports
     * connected 100 ms after connectDevice; a slower link is not seen in time, so the next device
     * is tried too. Needs a non-null mBluetoothAdapter, which onCreate guarantees by calling this
     * only once printService exists.
     */
    public  void onStartSetUp()
    {
        int connectedFlag = 0;

        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        // A single Intent is reused, with its address extra overwritten on each attempt.
        Intent data = new Intent();
        if (mPairedDevices.size() > 0)
        {
            for (BluetoothDevice mDevice : mPairedDevices)
            {

                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  "
                        + mDevice.getAddress());
                if (connectedFlag == 0) {
                    try {
                        data.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mDevice.getAddress());
                        printService.connectDevice(data, true);
                        Thread.sleep(100);
                        if (printService.isConnected()) {
                            connectedFlag = 1;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * The scale renderer and horizontal slider shape the gesture; registering this activity routes
     * the finished slide to onSlideDone.
     */
    private void setupSlider1() {
        slideLayout.setRenderer(new ScaleRenderer());
        slideLayout.setSlider(new HorizontalSlider());
        slideLayout.addSlideListener(this);
    }
    /**
     * Runs on the calling thread, which is a click handler or the printer status callback, and
     * builds one top-up receipt from the intent fields and the database.
     */
    public void topUpPrint(){
        if (printService == null || !printService.isConnected()){
            Toast.makeText(BluetoothPrintActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
            printAlert();
        }else {
            printingView.setVisibility(View.VISIBLE);
            startPrinting();

            try {
                // Only an empty amount paired with a non-empty mobile number is refused; when both
                // are empty a receipt is still printed.
                if (topup_amount.equals("") && !topup_mobile_number.equals("")) {
                    Toast.makeText(BluetoothPrintActivity.this, "Sorry no topup to print", Toast.LENGTH_SHORT).show();
                }else {
                    String dateLine = formattedDate+"             "+formattedTime+"\n";
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText("\n" + dateLine);
                    try
                    {
                        List<String> opImage = db.getOperatorLocalUrl(MainActivity.selected_op_id);

                        Bitmap photo = null;
                        // With connectivity, the stored local path from getOperatorLocalUrl is
                        // decoded; otherwise selected_op_voucher_url is treated as a file path. A
                        // missing file only skips the logo.
                        if (db.isConnectingToInternet(getApplicationContext())) {
                            photo = BitmapFactory.decodeFile(opImage.get(0));
                        }else {
                            photo = BitmapFactory.decodeFile(MainActivity.selected_op_voucher_url);
                        }
                        if (photo != null) {
                            PrinterImageUtil.toPrinterBytes(photo);
                            if (!imageTypeArray[imageType].equals("POINT")) {
                                if (imageTypeArray[imageType].equals("GRAY")) {
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.printGrayImage(photo);
                                } else if (imageTypeArray[imageType].equals("RASTER")) {
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.printRasterImage(photo);
                                } else if (imageTypeArray[imageType].equals("Discrete")) {
                                }

                            }

                        } else {
                            Log.e("Print Photo error", "the file isn't exists");

                        }

                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("PrintTools", "the file isn't exists");
                    }
                    String topupHeading = "--------------------------------\nE-TOPUP\n";
                    printService.write(PrintCommand.set_Align(1));
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText(topupHeading);

                    // Amount line uses the upper-cased user-info column 12 as prefix, as the
                    // voucher receipt does.
                    String amountText = "**** "+db.getUserInfo().get(12).toUpperCase()+" "+topup_amount+" ****\nMobile No. "+topup_mobile_number+"\n";
                    printService.write(PrintCommand.set_Align(1));
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText(amountText);


                    // The status block is printed left-aligned with set_Align(0), unlike the
                    // centred lines around it, and adds the device id under the DTxID.
                    String statusText = "--------------------------------\n"+recharge_status_res+"\n--------------------------------\nDTxID: "+ tls_id +"\nDevID: "+db.deviceId()+"\n--------------------------------\n";
                    printService.write(PrintCommand.set_Align(0));
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText(statusText);

                    try {
                        // The bundled logo.bmp is printed between the status block and the seller
                        // line; a missing asset is only logged.
                        InputStream ims = getAssets().open("logo.bmp");
                        Bitmap photo1 = BitmapFactory.decodeStream(ims);
                        if (photo1 != null){
                            PrinterImageUtil.toPrinterBytes(photo1);
                            if (!imageTypeArray[imageType].equals("POINT")) {
                                if (imageTypeArray[imageType].equals("GRAY")) {
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.printGrayImage(photo1);
                                } else if (imageTypeArray[imageType].equals("RASTER")) {
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.printRasterImage(photo1);
                                } else if (imageTypeArray[imageType].equals("Discrete")) {
                                }
                            }
                        }else {
                            Log.e("Print Photo error", "the file isn't exists");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    String shop_msgData = "Sold By : "+db.getUserInfo().get(6)+"\n";
                    printService.write(PrintCommand.set_Align(1));
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText(shop_msgData);

                    String warranty_msgData = "< Thank You For Using Acme Wallet >\n";
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText(warranty_msgData);
                    // 打印走纸2行
                    printService.write(PrintCommand.set_PrintAndFeedLine(2));
                }
            }catch (Exception e) {
                Log.e("MainActivity", "Exe ", e);
            }
        }
    }

    /**
     * Collects the pin ids for every cart line, joins them with '|', encrypts and hex-encodes
     * them, and sends them with the mobile number, a 16-character random token and sendFlag inside
     * the ace_msg query.
     */
    public void addcredit(String sendFlag) {
        String pin_ids = "";
        // An empty number shows an alert whose OK closes the whole activity.
        if(mobile_number.getText().toString().equals("")){
            alert("Please Enter Mobile Number");
        }else {
            if (VoucherSaleFragment.productOrders.size() > 0){
                List<String> pinidlist = new ArrayList<String>();
                for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
                    pinidlist = db.getPinId(MainActivity.selected_op_id,
                            VoucherSaleFragment.productOrders.get(i).Price,
                            VoucherSaleFragment.productOrders.get(i).CartQuantity+"");
                    for (int j = 0; j < pinidlist.size(); j++) {
                        // Three pins with ids 11, 12 and 13 give "11|12|13|"; the trailing bar is
                        // cut below, leaving "11|12|13".
                        pin_ids = pin_ids+pinidlist.get(j)+"|";
                    }
                }
            }

            // No pins for the cart shows an alert whose OK closes the activity, and nothing is
            // sent.
            if (pin_ids.equals("")) {
                alert("Sorry no voucher to sell");
                return;
            }
            String pinIds = pin_ids.substring(0,pin_ids.length()-1);
            String encryptedPinIds = "";
            try
            {
                encryptedPinIds = MCrypt.bytesToHex(mCrypt.encrypt(pinIds));

                Log.d("DATA:-",new String(mCrypt.decrypt(encryptedPinIds)));
                // Message parts are separated by spaces: config column 13, SMS, the mobile number,
                // the encrypted ids, the token and the flag; username is user-info column 2.
                // Spaces then become %20 because the text goes into the URL query.
                String trans_url2= db.REQUEST_THREE+"&ace_msg="+
                         db.getConfigData().get(0).get(13)+" SMS "+
                        mobile_number.getText().toString() +" "+ encryptedPinIds + " "+randomAlphaNumeric(16) + " "+sendFlag+"&username="+db.getUserInfo().get(2)+"&mode=GPRS";
                trans_url2 = trans_url2.replace(" ", "%20");
                new SendDataSMSMode().execute(trans_url2);

            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }
    /**
     * POSTs to the prepared URL with the password as a form field, then branches on the option
     * buttons as they stand when the reply arrives, not as they were at submission.
     */
    public class SendDataSMSMode extends AsyncTask<String, Void, Void> {
        String data;
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // db.progressbar stays up for the whole request and is dismissed first in
            // onPostExecute.
            db.progressbar.setTitle("Submitting");
            db.progressbar.show();

        }
        @Override
        protected Void doInBackground(String... url) {
            HttpClient hclient= new DefaultHttpClient();

            HttpPost post_printdata = new HttpPost(url[0]);
            BasicResponseHandler responseHandler = new BasicResponseHandler();

            try
            {
                post_printdata.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password", db.getUserInfo().get(11))), "UTF-8"));
                // BasicResponseHandler returns the body only for statuses below 300 and throws
                // otherwise, so on any failure data stays null and onPostExecute reports a server
                // error.
                data = hclient.execute(post_printdata, responseHandler);
                Log.d("RESPONCE...", data);
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void v) {
            db.progressbar.dismiss();
            if (data == null) {
                Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                // Resets the slider so the user can slide again after the error.
                slideLayout.reset();
                return;
            }
            try{
                // Print plus SMS: printVoucher reads the pins again and marks each one used as it
                // prints.
                if (sms_voucht_checkbox.isChecked() && print_voucht_checkbox.isChecked()){
                    mobile_number.setText("");
                    printVoucher();
                }else if (print_voucht_checkbox.isChecked()){
                    mobile_number.setText("");

                    printingView.setVisibility(View.GONE);
                    preview_layout.setVisibility(View.GONE);
                    voucher_preview.setVisibility(View.VISIBLE);
                    topup_print.setVisibility(View.GONE);
                    // netAmount and netQty are reloaded from the intent, but the preview shows the
                    // totals from VoucherSaleFragment's text views.
                    netAmount = getIntent().getStringExtra("netAmount");
                    netQty = getIntent().getStringExtra("netQty");
                    TextView total_preview_qty = (TextView) findViewById(R.id.total_preview_qty);
                    total_preview_qty.setText(VoucherSaleFragment.total_qty_txt.getText().toString());

                    TextView net_preview_amount = (TextView) findViewById(R.id.net_preview_amount);
                    net_preview_amount.setText(VoucherSaleFragment.net_amount_txt.getText().toString());
                    printVoucher();
                }else if (sms_voucht_checkbox.isChecked()){

                    // The SMS branch needs the body to be a JSON array; any other body throws
                    // JSONException, which is only logged, and no pin is marked.
                    JSONArray respJsonArray = new JSONArray(data);
                    JSONObject respJsonObject = respJsonArray.getJSONObject(0);

                    if (VoucherSaleFragment.productOrders.size() > 0){
                        List<List<String>> pinstatuslist = new ArrayList<List<String>>();
                        for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
                            pinstatuslist = db.getPinNumber(MainActivity.selected_op_id,
                                    VoucherSaleFragment.productOrders.get(i).Price,
                                    VoucherSaleFragment.productOrders.get(i).CartQuantity+"");
                            for (int j = 0; j < pinstatuslist.size(); j++) {
                                db.pinstatusUpdate(pinstatuslist.get(j).get(0));
                            }
                        }
                    }
                    // Reports the newly marked pins, then shows the done view and the voucher
                    // preview, since nothing is printed for SMS.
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
                    TextView total_preview_qty = (TextView) findViewById(R.id.total_preview_qty);
                    total_preview_qty.setText(VoucherSaleFragment.total_qty_txt.getText().toString());

                    TextView net_preview_amount = (TextView) findViewById(R.id.net_preview_amount);
                    net_preview_amount.setText(VoucherSaleFragment.net_amount_txt.getText().toString());
                } else if (view_qr.isChecked()) {
                    // Same local QR building as in onSlideDone, done here after the server has
                    // accepted a QR sale that had a mobile number.
                    if (VoucherSaleFragment.productOrders.size() > 0){
                        List<List<String>> pinstatuslist = new ArrayList<List<String>>();
                        for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
                            pinstatuslist = db.getPinNumber(MainActivity.selected_op_id,
                                    VoucherSaleFragment.productOrders.get(i).Price,
                                    VoucherSaleFragment.productOrders.get(i).CartQuantity+"");
                            for (int j = 0; j < pinstatuslist.size(); j++) {
                                db.pinstatusUpdate(pinstatuslist.get(j).get(0));

                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View qrItem = inflater.inflate(R.layout.qr_code_items, null);
                                ImageView qr_code_img = (ImageView) qrItem.findViewById(R.id.qr_code_img);
                                TextView qr_code_with_ussd = (TextView) qrItem.findViewById(R.id.qr_code_with_ussd);
                                qr_code_with_ussd.setText(pinstatuslist.get(j).get(5));
                                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                try {
                                    BitMatrix bitMatrix = multiFormatWriter.encode(pinstatuslist.get(j).get(5), BarcodeFormat.QR_CODE,100,100);
                                    Bitmap image = new BarcodeEncoder().createBitmap(bitMatrix);
                                    if (image != null) {
                                        qr_code_img.setImageBitmap(image);
                                    } else {
                                        Log.e("Print Photo error", "the file isn't exists");
                                    }

                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }

                                qr_code_container.addView(qrItem);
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
                } else {
                    // No option checked by the time the reply arrives: the alert's OK closes the
                    // activity.
                    alert("Server Error");
                }

            }catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
    /**
     * Every alert built here closes the activity when OK is pressed, so callers use it for
     * terminal errors.
     */
    public void alert(String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BluetoothPrintActivity.this);

        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        finish();
                        dialog.cancel();
                    }
                });



        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
    /**
     * Math.random times 36, cut to an int, gives an index from 0 to 35; count 16 yields 16
     * characters, as addcredit uses.
     */
    public static String randomAlphaNumeric(int count) {
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            int character = (int)(Math.random()*ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }
    /**
     * Posts the used serial string with the key from user-info column 9 to UPDATE_PINS_STATUS, and
     * on any JSON-array reply deletes the pins locally, whatever RESPONSE_MSG says.
     */
    class updatePinStatus extends AsyncTask<String, Void, String> {

        String respo, msg;
        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {
            String key = db.getUserInfo().get(9);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("poskey", key);
            params.put("string", aurl[0]);
            ConnectionBuilder connectionBuilder = new ConnectionBuilder();

            // onPostExecute treats a null respo as a server error and deletes nothing.
            respo = connectionBuilder.methodPost(db.UPDATE_PINS_STATUS, params);
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            try {
                String message = "";
                if (respo == null) {
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray respJsonArray1 = new JSONArray(respo);
                        JSONObject respJsonObject1 = respJsonArray1.getJSONObject(0);
                        // Deletes pinSerialNumber from onCreate first, then each serial from
                        // getUsedPinSerialList; a reply that is not a JSON array throws before any
                        // deletion.
                        db.deleteSoldPin(pinSerialNumber);
                        message = respJsonObject1.getString("RESPONSE_MSG");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        List<String> usedList = new ArrayList<>();
                        usedList = db.getUsedPinSerialList();
                        if (usedList.size() > 0){
                            for (int i = 0; i < usedList.size();i++){
                                db.deleteSoldPin(usedList.get(i));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not cancelable, so the only way out is Connect, which opens DeviceListActivity for a
     * REQUEST_CONNECT_DEVICE result handled in onActivityResult.
     */
    public void printAlert(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("Bluetooth Print Alert");


        // set dialog message
        alertDialogBuilder
                .setMessage("Your Printer is not connected please try again !!")
                .setPositiveButton("Connect",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        ListPairedDevices();
                        Intent connectIntent = new Intent(BluetoothPrintActivity.this,
                                DeviceListActivity.class);
                        startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


}
