/*
 * Drives a Bluetooth receipt printer for voucher and top-up sales. It opens an RFCOMM socket to a
 * paired or picked printer, then writes text, logo and QR bitmaps and trailing command bytes to it
 * from worker threads. onCreate reads the launching intent to choose between a top-up receipt,
 * built from topup_amount, tls_id and related extras, and a voucher sale built from
 * VoucherSaleFragment.productOrders. The slide gesture and the buttons dispatch to printVoucher,
 * topUpPrint, addcredit or an on-screen QR, depending on which radio buttons are checked.
 * addcredit sends pin ids through SendDataSMSMode, and the paths that hand out pins mark them with
 * pinstatusUpdate and then report them through updatePinStatus. The shared state is the socket,
 * printCopy with printCopyContent for reprints, and progressStatus for the progress bar.
 */
package info.brasanor.slidingmenu;

import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import info.brasanor.slidingmenu.model.ConnectionBuilder;
import com.a.a.PrinterImageUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
import java.util.Collections;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements ISlideListener so the slide control reports to onSlideDone. Implements Runnable so a
 * connection attempt can be started as new Thread(this), which runs run() off the UI thread and
 * keeps the blocking connect away from the screen.
 */
public class BluetoothSettingActivityActivity extends AppCompatActivity implements ISlideListener, Runnable {

    // Debugging
    protected static final String TAG = "TAG";

    // Request Constants
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    // Members
    BluetoothDevice mBluetoothDevice;
    BluetoothAdapter mBluetoothAdapter;
    Button mScan, mDisc;
    LinearLayout mPrint;
    /**
     * Connected printer socket. Null means not connected, and every print entry point checks it
     * before writing. run() opens a new one only while this is null, and sets it back to null
     * after a failed connect.
     */
    private BluetoothSocket mBluetoothSocket;
    /**
     * Shown before each connection thread starts. It is dismissed by run() and again by mHandler,
     * so it closes on both success and failure.
     */
    private ProgressDialog mBluetoothConnectProgressDialog;

    /**
     * Serial Port Profile service UUID, passed to createRfcommSocketToServiceRecord in run().
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Written by the worker thread in startPrinting and read by runnables posted to handler on the
     * UI thread. It runs from 0 to 100.
     */
    private int progressStatus = 0;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * from startPrinting's thread run on the UI thread, where the progress bar may be touched.
     */
    private Handler handler = new Handler();

    Button confirm_voucher, topup_print, qr_preview_cancel;

    /**
     * Captured once in onCreate and printed at the top of every receipt. Later prints and reprints
     * therefore carry the moment the screen opened, not the moment of printing.
     */
    String formattedDate, formattedTime;

    DatabaseHandler db;
    EditText mobile_number;

    /**
     * 36-character alphabet that randomAlphaNumeric draws from.
     */
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    RadioButton sms_voucht_checkbox, print_voucht_checkbox, view_qr;
    ImageView close_btn;

    RelativeLayout printingView, printingDoneView;
    TextView back_login_textbtn, topup_preview_mobile, optxnid, preview_reference, topup_preview_amount, preview_copy_print, status_text, displayMsg, mnoMsg;
    LinearLayout preview_layout, voucher_container, topup_preview, voucher_preview, qr_preview, optxnid_layout;
    ProgressBar pb;
    SlideLayout slideLayout;
    TextView anim_text;
    AnimatorSet set;
    ImageView topup_preview_cancel, topup_preview_icon, topup_status_icon, topup_statuc_cancel;

    /**
     * pinSerialNumber holds column 1 of the last row from getPinsList in onCreate, or stays empty
     * if there are no rows; updatePinStatus deletes it after a server reply. printCopyContent is
     * the copy text of the last pin printed, and it is resent unchanged once printCopy is true.
     */
    String pinSerialNumber = "", printCopyContent, netAmount = "", netQty = "";

    MCrypt mCrypt;


    /**
     * Top-up extras from the intent. They stay empty for voucher sales, and topUpPrint checks the
     * empty values to decide whether it prints at all.
     */
    String topup_amount = "", topup_mobile_number = "", tls_id = "", ls_id = "", recharge_status_res = "", retailerText, pinBlockText, batchText;
    /**
     * Becomes true after the first pin is written to the printer. From then on, the print button
     * and printVoucher resend printCopyContent instead of drawing new pins.
     */
    boolean printCopy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_setting_activity);
        LocalManageUtil.onConfigurationChanged(getApplicationContext());

        db = new DatabaseHandler(this);
        mCrypt = new MCrypt();
        anim_text = (TextView) findViewById(R.id.anim_text);
        voucher_container = (LinearLayout) findViewById(R.id.voucher_container);
        voucher_preview = (LinearLayout) findViewById(R.id.voucher_preview);
        topup_preview = (LinearLayout) findViewById(R.id.topup_preview);
        optxnid_layout = (LinearLayout) findViewById(R.id.optxnid_layout);
        optxnid = (TextView) findViewById(R.id.optxnid);
        topup_preview_mobile = (TextView) findViewById(R.id.topup_preview_mobile);
        topup_preview_amount = (TextView) findViewById(R.id.topup_preview_amount);
        topup_status_icon = (ImageView) findViewById(R.id.topup_status_icon);
        topup_preview_icon = (ImageView) findViewById(R.id.topup_preview_icon);
        topup_preview_cancel = (ImageView) findViewById(R.id.topup_preview_cancel);
        preview_reference = (TextView) findViewById(R.id.preview_reference);
        preview_copy_print = (TextView) findViewById(R.id.preview_print);
        view_qr = (RadioButton) findViewById(R.id.view_qr);
        qr_preview = (LinearLayout) findViewById(R.id.qr_preview);
        qr_preview_cancel = (Button) findViewById(R.id.qr_preview_cancel);
        status_text = (TextView) findViewById(R.id.status);
        displayMsg = (TextView) findViewById(R.id.displayMsg);
        mnoMsg = (TextView) findViewById(R.id.mnoMsg);
        preview_layout = (LinearLayout) findViewById(R.id.preview_layout);
        topup_print = (Button) findViewById(R.id.topup_print);
        pb = (ProgressBar) findViewById(R.id.pb);
        slideLayout = (SlideLayout) findViewById(R.id.slide2);
        // Looping wave animation on anim_text, started once here.
        Animation blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wave);
        anim_text.startAnimation(blink);
        printingView = (RelativeLayout) findViewById(R.id.printingView);
        printingDoneView = (RelativeLayout) findViewById(R.id.printingDoneView);

        // A single Calendar snapshot feeds both formats, yyyy/MM/dd and 24-hour HH:mm:ss, so the
        // date and the time always belong to the same instant.
        Calendar c = Calendar.getInstance();
        System.out.println("Current time =&gt; " + c.getTime());

        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
        formattedDate = df.format(c.getTime());
        formattedTime = tf.format(c.getTime());

        // getSupportActionBar() returns null when the theme has no action bar. The catch lets the
        // screen open without the up arrow in that case.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
        }
        mobile_number = (EditText) findViewById(R.id.mobile_number);

        sms_voucht_checkbox = (RadioButton) findViewById(R.id.sms_voucht_checkbox);
        print_voucht_checkbox = (RadioButton) findViewById(R.id.print_voucht_checkbox);

        print_voucht_checkbox.setSelected(true);
        // The preview's print text reprints the top-up receipt through the same path as the
        // topup_print button.
        preview_copy_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topUpPrint();
            }
        });
        // The "from" extra picks the mode. "topup" shows the top-up result panel and loads its
        // extras into fields. Any other value keeps the voucher preview and only reads netAmount
        // and netQty.
        if (getIntent() != null) {
            if (getIntent().getStringExtra("from").equals("topup")) {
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
                // rstatus chooses success or failure styling. Both show the distributor and
                // operator messages and the reference, but only success makes the operator
                // transaction row with ls_id visible.
                if (getIntent().getExtras().getBoolean("rstatus")) {
                    status_text.setText(getString(R.string.lbl_print_topup_success));
                    displayMsg.setText("DistMsg:- " + recharge_status_res);
                    mnoMsg.setText("MnoMsg:- " + getIntent().getStringExtra("mno_resp"));
                    preview_reference.setText(tls_id);
                    topup_preview_icon.setImageDrawable(getResources().getDrawable(R.drawable.success_right));
                    optxnid.setText(ls_id);
                    optxnid_layout.setVisibility(View.VISIBLE);
                } else {
                    topup_preview_icon.setImageDrawable(getResources().getDrawable(R.drawable.cross_wrong));
                    status_text.setText(getString(R.string.lbl_print_topup_fail));
                    preview_reference.setText(tls_id);
                    displayMsg.setText("DistMsg:- " + recharge_status_res);
                    mnoMsg.setText("MnoMsg:- " + getIntent().getStringExtra("mno_resp"));
                    optxnid.setText(ls_id);
                    optxnid_layout.setVisibility(View.GONE);
                }
            } else {
                netAmount = getIntent().getStringExtra("netAmount");
                netQty = getIntent().getStringExtra("netQty");
                topup_print.setVisibility(View.GONE);
            }

        }

        // Only the last row survives this loop, so pinSerialNumber ends as column 1 of the final
        // getPinsList entry. An empty list leaves it as the empty string.
        List<String> pinSerialList = new ArrayList<>();
        List<List<String>> pinsList = db.getPinsList();
        for (int i = 0; i < pinsList.size(); i++) {
            pinSerialNumber = pinsList.get(i).get(1);
        }

        // Inflates one row per order in VoucherSaleFragment.productOrders. Each row shows the
        // quantity in brackets, then user info column 12, then the price. For example, quantity 3
        // and price 50 read "(3)", then that column, then "50".
        for (int i=0; i<VoucherSaleFragment.productOrders.size(); i++) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View myView = inflater.inflate(R.layout.row_voucher_item, null);
            TextView item_denomination = (TextView) myView.findViewById(R.id.item);
            item_denomination.setText("("+VoucherSaleFragment.productOrders.get(i).CartQuantity+")"+db.getUserInfo().get(12)+VoucherSaleFragment.productOrders.get(i).Price);
            voucher_container.addView(myView);
        }


        mScan = (Button) findViewById(R.id.Scan);
        // Startup path. With no adapter, a toast is shown. With a disabled adapter, the system is
        // asked to enable it and setup continues in onActivityResult. With an enabled adapter,
        // onStartSetUp tries the first bonded device at once.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Message1", Toast.LENGTH_SHORT).show();
        } else {

            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                ListPairedDevices();
                onStartSetUp();
            }
        }

        // Scan reads the adapter again on each tap, so a Bluetooth state change since onCreate
        // takes effect. It then opens DeviceListActivity, whose chosen address comes back under
        // REQUEST_CONNECT_DEVICE.
        mScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    Toast.makeText(BluetoothSettingActivityActivity.this, "Message1", Toast.LENGTH_SHORT).show();
                } else {

                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        ListPairedDevices();
                        Intent connectIntent = new Intent(BluetoothSettingActivityActivity.this, DeviceListActivity.class);
                        startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                    }
                }
            }
        });
        confirm_voucher = (Button) findViewById(R.id.confirm_voucher);
        // Switches from the order list to the voucher summary and copies the totals straight from
        // VoucherSaleFragment's text views.
        confirm_voucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview_layout.setVisibility(View.GONE);
                voucher_preview.setVisibility(View.VISIBLE);
                TextView total_preview_qty = (TextView) findViewById(R.id.total_preview_qty);
                total_preview_qty.setText(VoucherSaleFragment.total_qty_txt.getText().toString());
                TextView net_preview_amount = (TextView) findViewById(R.id.net_preview_amount);
                net_preview_amount.setText(VoucherSaleFragment.net_amount_txt.getText().toString());
            }
        });
        // Registers this activity as the slide listener. onSlideDone receives nothing until this
        // has run.
        setupSlider1();
        topup_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topUpPrint();
            }
        });
        mPrint = (LinearLayout) findViewById(R.id.mPrint);
        // Leaves the QR panel after setting MainActivity.str to "printing", in the same way as the
        // other cancel buttons.
        qr_preview_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.str = "printing";
                BluetoothSettingActivityActivity.this.finish();
            }
        });
        // Print button. With no socket it only warns. Otherwise it resends the stored copy when
        // printCopy is true. On first use it draws pins for every order on a worker thread and
        // prints one receipt per pin.
        mPrint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mBluetoothSocket == null) {
                    Toast.makeText(BluetoothSettingActivityActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
                } else {

                    // Control sequences written before text. formatCenter, formatLeft and
                    // formatRight differ only in their last byte (1, 0 and 2). format starts equal
                    // to formatNormal, and its last byte is then set to 0x8 | 0 = 8, so format
                    // becomes {27, 33, 8}.
                    final byte[] format = {27, 33, 0};
                    final byte[] formatNormal = {27, 33, 0};
                    final byte[] formatCenter = {27, 97, 1};
                    final byte[] formatLeft = {27, 97, 0};
                    final byte[] formatRight = {27, 97, 2};

                    format[2] = ((byte) (0x8 | formatNormal[2]));
                    printingView.setVisibility(View.VISIBLE);
                    // The reprint runs on the UI thread and writes the stored copy text rather
                    // than a fresh pin, so no pin status changes here.
                    if (printCopy) {
                        try {
                            OutputStream os = mBluetoothSocket.getOutputStream();

                            String data = formattedDate + "         " + formattedTime + "\n\n";
                            os.write(data.getBytes());
                            try {

                                // Loads the operator logo from the file path in
                                // MainActivity.selected_op_voucher_url. A missing or undecodable
                                // file gives null, and the receipt continues without a logo.
                                Bitmap bmp = BitmapFactory.decodeFile(MainActivity.selected_op_voucher_url);
                                if (bmp != null) {
                                    byte[] command = PrinterImageUtil.toPrinterBytes(bmp);
                                    os.write(formatCenter);
                                    os.write(command);
                                } else {
                                    Log.e("Print Photo error", "the file isn't exists");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("PrintTools", "the file isn't exists");
                            }
                            os.write(formatLeft);
                            os.write(formatNormal);
                            // printCopyContent is non-null here, because printCopy only becomes
                            // true in the same loop iteration that assigns printCopyContent.
                            os.write(printCopyContent.getBytes());
                            os.write(MainActivity.selected_op_instruction.getBytes());
                            os.write(formatCenter);
                            os.write(format);
                            String msg = "\nvoucher-shop.example\n\n";
                            os.write(msg.getBytes());

                            printingView.setVisibility(View.GONE);

                            // Trailing command bytes. intToByteArray keeps only the low byte, so
                            // 162 goes out as 0xA2. write(int) sends the low eight bits of each
                            // value.
                            os.write(intToByteArray(29));
                            os.write(intToByteArray(104));
                            os.write(intToByteArray(162));
                            os.write(intToByteArray(29));
                            os.write(intToByteArray(119));
                            os.write(intToByteArray(2));


                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // startPrinting animates the progress bar on its own timing. It does not
                        // wait for the writes below.
                        startPrinting();
                        Thread t = new Thread() {
                            public void run() {
                                try {
                                    // For each order, getPinNumber returns the rows matching the
                                    // operator, the price and the quantity. Every returned row
                                    // becomes one receipt.
                                    if (VoucherSaleFragment.productOrders.size() > 0) {

                                        for (int j = 0; j < VoucherSaleFragment.productOrders.size(); j++) {

                                            List<List<String>> productDenomination = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(j).Price, "" + VoucherSaleFragment.productOrders.get(j).CartQuantity);
                                            for (int i = 0; i < productDenomination.size(); i++) {
                                                // The stream is fetched for each pin. Writes to it
                                                // block on the Bluetooth link, which is why this
                                                // loop runs off the UI thread.
                                                OutputStream os = mBluetoothSocket.getOutputStream();

                                                String data = formattedDate + "         " + formattedTime + "\n\n";
                                                os.write(data.getBytes());
                                                try {

                                                    Bitmap bmp = BitmapFactory.decodeFile(MainActivity.selected_op_voucher_url);
                                                    if (bmp != null) {
                                                        byte[] command = PrinterImageUtil.toPrinterBytes(bmp);
                                                        os.write(formatCenter);
                                                        os.write(command);
                                                    } else {
                                                        Log.e("Print Photo error", "the file isn't exists");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Log.e("PrintTools", "the file isn't exists");
                                                }

                                                // copyText collects a plain-text version of this
                                                // receipt for later reprints. retailerText,
                                                // pinBlockText and batchText hold what is written to
                                                // the printer now.
                                                String copyText = "";
                                                copyText += "\nRetailer Name: " + db.getUserInfo().get(6) + "\n";
                                                copyText += "Phone: " + db.getUserInfo().get(10) + "\n";
                                                copyText += "------------------------------\n";

                                                retailerText = "\n\nRetailer Name: " + db.getUserInfo().get(6) + "\n";
                                                retailerText += "Address: " + db.getUserInfo().get(14) + "\n";
                                                retailerText += "Phone: " + db.getUserInfo().get(10) + "\n";
                                                retailerText += "--------------------------------\n";

                                                os.write(formatLeft);
                                                os.write(retailerText.getBytes());


                                                copyText += "        Voucher Pincode \n\n";
                                                copyText += "          " + productDenomination.get(i).get(0) + "\n\n";
                                                copyText += "      **** " + db.getUserInfo().get(12) + " " + VoucherSaleFragment.productOrders.get(j).Price + " ****\n\n";
                                                copyText += "          VALID " + productDenomination.get(i).get(4) + " Days\n";
                                                copyText += "------------------------------\n";

                                                pinBlockText = "Voucher Pincode \n\n" + productDenomination.get(i).get(5) + "\n\n**** " + db.getUserInfo().get(12) + " " + VoucherSaleFragment.productOrders.get(j).Price + " ****\n" + "\nVALID " + productDenomination.get(i).get(4) + " Days\n------------------------------\n";

                                                // The pin block is written centred with format
                                                // applied, between the retailer block and the batch
                                                // block.
                                                os.write(formatCenter);
                                                os.write(format);
                                                os.write(pinBlockText.getBytes());


                                                copyText += "BATCH: " + productDenomination.get(i).get(2) + "\n";
                                                copyText += "S/N: " + productDenomination.get(i).get(1) + "\n";
                                                copyText += "Transaction ID: " + "23332663636" + "\n";
                                                copyText += "DevID: " + db.deviceId() + "\n";
                                                copyText += "------------------------------\n";

                                                batchText = "BATCH: " + productDenomination.get(i).get(2) + "\nS/N: " + productDenomination.get(i).get(1) + "\nTransaction ID: " + "23332663636" + "\nDevID: " + db.deviceId() + "\n------------------------------\n";

                                                // The batch block goes back to left alignment and
                                                // formatNormal, so the larger pin styling does not
                                                // carry over to it.
                                                os.write(formatLeft);
                                                os.write(formatNormal);
                                                os.write(batchText.getBytes());


                                                // Overwritten for each pin. After a sale of several
                                                // pins, a reprint repeats only the last pin's copy.
                                                printCopyContent = copyText;


                                                // The QR payload is "V|" plus column 3 of the pin
                                                // row, encrypted by MCrypt and hex-encoded. Here it
                                                // is encoded at 200 by 200, twice the size used in
                                                // printVoucher.
                                                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                                try {
                                                    //--- generate QR code dynamically using the Google ZXing barcode library
                                                    BitMatrix bitMatrix = multiFormatWriter.encode(MCrypt.bytesToHex(mCrypt.encrypt("V|" + productDenomination.get(i).get(3))), BarcodeFormat.QR_CODE, 200, 200);
                                                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                                    Bitmap bmpQr = barcodeEncoder.createBitmap(bitMatrix);
                                                    if (bmpQr != null) {
                                                        byte[] command = PrinterImageUtil.toPrinterBytes(bmpQr);
                                                        os.write(formatCenter);
                                                        os.write(command);
                                                    } else {
                                                        Log.e("Print Photo error", "the file isn't exists");
                                                    }
                                                } catch (WriterException e) {
                                                    e.printStackTrace();
                                                }


                                                os.write(MainActivity.selected_op_instruction.getBytes());
                                                os.write(format);
                                                String msg = "\nvoucher-shop.example\n\n";
                                                os.write(msg.getBytes());
                                                os.write(intToByteArray(29));
                                                os.write(intToByteArray(104));
                                                os.write(intToByteArray(162));
                                                os.write(intToByteArray(29));
                                                os.write(intToByteArray(119));
                                                os.write(intToByteArray(2));

                                                // printCopy flips after the first pin is written,
                                                // but the loop keeps going through all rows.
                                                // pinstatusUpdate marks each printed pin, keyed by
                                                // column 0.
                                                printCopy = true;
                                                db.pinstatusUpdate(productDenomination.get(i).get(0));
                                            }
                                        }
                                        // After all orders are printed, the serials from
                                        // getUsedPinSerial go to updatePinStatus. It reports them
                                        // to the server and, if the reply parses, deletes them
                                        // locally.
                                        Log.d("Used pins: ", db.getUsedPinSerial());
                                        new updatePinStatus().execute(db.getUsedPinSerial());
                                    } else {
                                        Toast.makeText(BluetoothSettingActivityActivity.this, "Sorry no voucher to print", Toast.LENGTH_SHORT).show();
                                    }


                                } catch (Exception e) {
                                    Log.e("MainActivity", "Exe ", e);
                                }
                            }
                        };
                        t.start();
                    }
                }
            }
        });
        mDisc = (Button) findViewById(R.id.dis);
        // Disable turns the Bluetooth adapter itself off. mBluetoothSocket is not cleared here.
        mDisc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mBluetoothAdapter != null)
                    mBluetoothAdapter.disable();
            }
        });
        back_login_textbtn = (TextView) findViewById(R.id.back_login_textbtn);
        // This exit, and the two cancel icons below, set MainActivity.str to "printing" before
        // finishing.
        back_login_textbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.str = "printing";
                BluetoothSettingActivityActivity.this.finish();
            }
        });

        topup_statuc_cancel = (ImageView) findViewById(R.id.topup_statuc_cancel);
        topup_statuc_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.str = "printing";
                BluetoothSettingActivityActivity.this.finish();
            }
        });

        topup_preview_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.str = "printing";
                BluetoothSettingActivityActivity.this.finish();
            }
        });

        // Unlike the other exits, close_btn finishes without setting MainActivity.str.
        close_btn = (ImageView) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothSettingActivityActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the printer link when the activity is destroyed.
        if (mBluetoothSocket != null)
            closeSocket(mBluetoothSocket);
    }

    @Override
    public void onBackPressed() {
        try {
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
        this.setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Continues the two flows started with startActivityForResult. A picked device starts a
     * connection. An enabled adapter opens the picker.
     */
    public void onActivityResult(int mRequestCode, int mResultCode,
                                 Intent mDataIntent) {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

        switch (mRequestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (mResultCode == RESULT_OK) {
                    // The picked address arrives as an extra. It resolves to a BluetoothDevice, a
                    // non-cancelable dialog shows the device's name and address, and run()
                    // connects on a new thread.
                    Bundle mExtra = mDataIntent.getExtras();
                    String mDeviceAddress = mExtra.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    Log.v(TAG, "Coming incoming address " + mDeviceAddress);
                    mBluetoothDevice = mBluetoothAdapter
                            .getRemoteDevice(mDeviceAddress);
                    mBluetoothConnectProgressDialog = ProgressDialog.show(this,
                            "Connecting...", mBluetoothDevice.getName() + " : "
                                    + mBluetoothDevice.getAddress(), true, false);
                    Thread mBlutoothConnectThread = new Thread(this);
                    mBlutoothConnectThread.start();

                }
                break;

            case REQUEST_ENABLE_BT:
                // Once the user enables Bluetooth, the picker opens at once. A refusal only shows
                // a toast.
                if (mResultCode == RESULT_OK) {
                    ListPairedDevices();
                    Intent connectIntent = new Intent(
                            BluetoothSettingActivityActivity.this,
                            DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);

                } else {
                    Toast.makeText(this, "Message", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Only logs each bonded device's name and address. It connects to nothing and changes no
     * fields.
     */
    private void ListPairedDevices() {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter
                .getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  "
                        + mDevice.getAddress());
            }
        }
    }

    /**
     * Connection worker started from onActivityResult and onStartSetUp. It acts only while
     * mBluetoothSocket is null: it creates an RFCOMM socket for applicationUUID, cancels discovery
     * and blocks in connect(). Success sends message 0 to mHandler. An IOException closes the
     * socket, nulls it and sends message 1.
     */
    public void run() {
        try {
            if (mBluetoothSocket == null) {
                mBluetoothConnectProgressDialog.dismiss();

                mBluetoothSocket = mBluetoothDevice
                        .createRfcommSocketToServiceRecord(applicationUUID);
                // An ongoing device discovery slows an RFCOMM connect, so discovery is cancelled
                // before connect().
                mBluetoothAdapter.cancelDiscovery();
                // connect() blocks until the link is up, or throws IOException, which is handled
                // by the catch below.
                mBluetoothSocket.connect();
                mHandler.sendEmptyMessage(0);

            } else {
                mBluetoothConnectProgressDialog.dismiss();
                if (mBluetoothSocket == null) {
                    mBluetoothConnectProgressDialog.dismiss();

                    mBluetoothSocket = mBluetoothDevice
                            .createRfcommSocketToServiceRecord(applicationUUID);
                    mBluetoothAdapter.cancelDiscovery();
                    mBluetoothSocket.connect();

                    mHandler.sendEmptyMessage(0);
                }
            }
        } catch (IOException eConnectException) {
            mBluetoothConnectProgressDialog.dismiss();

            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            if (mBluetoothSocket != null)
                closeSocket(mBluetoothSocket);
            // Clearing the field lets the next attempt create a fresh socket, because run() only
            // connects while the field is null.
            mBluetoothSocket = null;
            mHandler.sendEmptyMessage(1);
            return;
        }
    }

    /**
     * Closes the given socket. A failure to close is only logged, so callers never see an
     * exception.
     */
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

    /**
     * Bound to the main thread at construction, so run() can report to it from the worker thread.
     * what 0 means connected. Any other value opens printAlert. For a top-up launch, a successful
     * connect prints the receipt right away.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            mBluetoothConnectProgressDialog.dismiss();
            if (msg.what != 0) {
                printAlert();

            } else {

                Toast.makeText(BluetoothSettingActivityActivity.this,
                        "DeviceConnected", Toast.LENGTH_SHORT).show();

                if (getIntent().getStringExtra("from").equals("topup")) {
                    topUpPrint();
                }
            }
        }
    };


    /**
     * Writes value as four big-endian bytes and returns the last one, which is the low byte. For
     * example, 162 = 0x000000A2 gives (byte)0xA2, which is -94 as a Java byte, while 29 stays 29.
     * Each call also prints all four bytes to standard output.
     */
    public static byte intToByteArray(int value) {
        byte[] b = ByteBuffer.allocate(4).putInt(value).array();

        for (int k = 0; k < b.length; k++) {
            System.out.println("Selva  [" + k + "] = " + "0x"
                    + UnicodeFormatter.byteToHex(b[k]));
        }

        return b[3];
    }

    /**
     * Returns the two big-endian bytes of val cast to short. For example, 300 gives {0x01, 0x2C}.
     * Values above 32767 keep only their low 16 bits, so 70000 gives {0x11, 0x70}. flip() only
     * moves the position, and array() returns the whole backing array either way.
     */
    public byte[] sel(int val) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort((short) val);
        buffer.flip();// need flip
        return buffer.array();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                MainActivity.str = "printing";
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Visual only. After 1000 ms it swaps printingView for printingDoneView. A thread steps
     * progressStatus from 0 to 100, one step every 20 ms (about 2 seconds), and posts setProgress
     * to the UI thread. Neither part waits for the printer writes.
     */
    public void startPrinting() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                printingDoneView.setVisibility(View.VISIBLE);
                printingView.setVisibility(View.GONE);
            }
        }, 1000);

        // Reset before each run so that a second print animates from zero again.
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
                    // The posted runnable reads progressStatus when it runs, not when it is
                    // posted, so the bar can skip values but finishes at 100.
                    handler.post(new Runnable() {
                        public void run() {
                            pb.setProgress(progressStatus);
                        }
                    });

                }
            }
        }).start();
    }

    @Override
    public void onSlideDone(SlideLayout layout, boolean completed) {

        if (print_voucht_checkbox.isChecked() && sms_voucht_checkbox.isChecked()) {
            if (mobile_number.getText().toString().equals("")) {
                layout.reset();
                Toast.makeText(getApplicationContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
            } else if ((mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11))) || (mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12)))) {
                Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                layout.reset();
            } else {
                if (mBluetoothSocket == null) {
                    Toast.makeText(BluetoothSettingActivityActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
                    printAlert();
                } else {
                    // Flag "1" is sent whenever SMS is checked, here together with print.
                    addcredit("1");
                }
            }

        } else if (print_voucht_checkbox.isChecked()) {
            if (!mobile_number.getText().toString().equals("")) {
                if ((mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11))) || (mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12)))) {
                    Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                    layout.reset();
                } else {
                    if (mBluetoothSocket == null) {
                        Toast.makeText(BluetoothSettingActivityActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
                        printAlert();
                    } else {
                        // Print with a number sends flag "0". After the server replies,
                        // SendDataSMSMode prints through printVoucher.
                        addcredit("0");
                    }
                }
            } else if (completed) {
                if (mBluetoothSocket == null) {
                    layout.reset();
                    Toast.makeText(BluetoothSettingActivityActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
                    printAlert();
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
        } else if (sms_voucht_checkbox.isChecked()) {
            if (mobile_number.getText().toString().equals("")) {
                layout.reset();
                Toast.makeText(getApplicationContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
            } else if ((mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11))) || (mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12)))) {
                Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                layout.reset();
            } else if (!db.isConnectingToInternet(getApplicationContext())) {
                layout.reset();
                Toast.makeText(getApplicationContext(), "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                addcredit("1");
            }
        } else if (view_qr.isChecked()) {
            if (!mobile_number.getText().toString().equals("")) {
                if ((mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11))) || (mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12)))) {
                    Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                    layout.reset();
                } else {
                    // QR with a number goes through the server with flag "0". SendDataSMSMode then
                    // builds the QR from the reply branch for view_qr.
                    addcredit("0");
                }
            } else if (VoucherSaleFragment.productOrders.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < VoucherSaleFragment.productOrders.size(); j++) {

                    List<List<String>> productDenomination = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(j).Price, "" + VoucherSaleFragment.productOrders.get(j).CartQuantity);
                    for (int i = 0; i < productDenomination.size(); i++) {
                        sb.append(productDenomination.get(i).get(5) + ",");
                        db.pinstatusUpdate(productDenomination.get(i).get(0));
                    }
                }
                preview_layout.setVisibility(View.GONE);
                voucher_preview.setVisibility(View.GONE);
                topup_print.setVisibility(View.GONE);
                qr_preview.setVisibility(View.VISIBLE);
                ImageView qr_code_img = (ImageView) findViewById(R.id.qr_code_img);
                String myData = sb.toString();
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                try {
                    //--- generate QR code dynamically using the Google ZXing barcode library
                    BitMatrix bitMatrix = multiFormatWriter.encode(myData, BarcodeFormat.QR_CODE, 100, 100);
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    Bitmap bmp = barcodeEncoder.createBitmap(bitMatrix);
                    if (bmp != null) {
                        qr_code_img.setImageBitmap(bmp);
                    } else {
                        Log.e("Print Photo error", "the file isn't exists");
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                new updatePinStatus().execute(db.getUsedPinSerial());
            }
        } else {
            // No option is checked, so the slider returns to its start.
            layout.reset();
            Toast.makeText(getApplicationContext(), "Please Select min one options", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Prints vouchers for the current orders, or resends the stored copy once printCopy is set.
     * The first print walks every order's pin rows on a worker thread and writes one receipt per
     * pin: date, logo, denomination, pin, QR, operator instruction and footer. It marks each pin,
     * then reports the used serials through updatePinStatus.
     */
    public void printVoucher() {
        if (mBluetoothSocket == null) {
            Toast.makeText(BluetoothSettingActivityActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
            printAlert();
        } else {

            printingView.setVisibility(View.VISIBLE);
            // The reprint writes only printCopyContent and the trailing bytes, without date, logo
            // or QR, on the calling thread.
            if (printCopy) {
                try {
                    OutputStream os = mBluetoothSocket.getOutputStream();

                    os.write(printCopyContent.getBytes());

                    os.write(intToByteArray(29));
                    os.write(intToByteArray(104));
                    os.write(intToByteArray(162));
                    os.write(intToByteArray(29));
                    os.write(intToByteArray(119));
                    os.write(intToByteArray(2));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {

                startPrinting();
                Thread t = new Thread() {
                    public void run() {
                        try {
                            // Same control sequences as in the print button handler. format ends
                            // as {27, 33, 8} after its last byte is set below.
                            final byte[] format = {27, 33, 0};
                            final byte[] formatNormal = {27, 33, 0};
                            final byte[] formatCenter = {27, 97, 1};
                            final byte[] formatLeft = {27, 97, 0};
                            final byte[] formatRight = {27, 97, 2};

                            format[2] = ((byte) (0x8 | formatNormal[2]));
                            if (VoucherSaleFragment.productOrders.size() > 0) {
                                for (int j = 0; j < VoucherSaleFragment.productOrders.size(); j++) {
                                    List<List<String>> productDenomination = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(j).Price, "" + VoucherSaleFragment.productOrders.get(j).CartQuantity);

                                    for (int i = 0; i < productDenomination.size(); i++) {
                                        OutputStream os = mBluetoothSocket.getOutputStream();

                                        String data = formattedDate + "         " + formattedTime + "\n\n";
                                        os.write(data.getBytes());
                                        try {

                                            Bitmap bmp = BitmapFactory.decodeFile(MainActivity.selected_op_voucher_url);
                                            if (bmp != null) {
                                                byte[] command = PrinterImageUtil.toPrinterBytes(bmp);
                                                os.write(formatCenter);
                                                os.write(command);
                                            } else {
                                                Log.e("Print Photo error", "the file isn't exists");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e("PrintTools", "the file isn't exists");
                                        }

                                        // Here copyText starts with user info columns 6, 14 and 10
                                        // without labels. This block is kept only for reprints and
                                        // is not written on the first receipt.
                                        String copyText = "";
                                        copyText += "\n" + db.getUserInfo().get(6) + "\n";
                                        copyText += db.getUserInfo().get(14) + "\n";
                                        copyText += db.getUserInfo().get(10) + "\n";
                                        copyText += "------------------------------\n";

                                        // The denomination line uses user info column 12 in upper
                                        // case, then the order price, followed by the pin's S/N
                                        // from column 1.
                                        String denominationText = "\n\n Denomination : " + db.getUserInfo().get(12).toUpperCase() + " " + VoucherSaleFragment.productOrders.get(j).Price + "\n";
                                        denominationText += "S/N: " + productDenomination.get(i).get(1) + "\n\n";

                                        os.write(formatCenter);
                                        os.write(denominationText.getBytes());
                                        os.write(formatCenter);

                                        String pinHeading = "Voucher Pin\n";
                                        pinHeading += "    ------------------------    \n";
                                        os.write(pinHeading.getBytes());

                                        copyText += "        Voucher Pin \n\n";
                                        copyText += "          " + productDenomination.get(i).get(0) + "\n\n";
                                        copyText += "      **** " + db.getUserInfo().get(12) + " " + VoucherSaleFragment.productOrders.get(j).Price + " ****\n\n";
                                        copyText += "          VALID " + productDenomination.get(i).get(4) + " Days\n";
                                        copyText += "------------------------------\n";

                                        // The pin comes from column 5 of the row and is written
                                        // centred with format applied.
                                        String pinText = productDenomination.get(i).get(5) + "\n";
                                        pinText += "    ------------------------    \n";

                                        os.write(formatCenter);
                                        os.write(format);
                                        os.write(pinText.getBytes());

                                        copyText += "BATCH: " + productDenomination.get(i).get(2) + "\n";
                                        copyText += "S/N: " + productDenomination.get(i).get(1) + "\n";
                                        copyText += "DevID: " + db.deviceId() + "\n";
                                        copyText += "------------------------------\n";

                                        printCopyContent = copyText;


                                        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                        try {
                                            // Same "V|" plus column 3 payload as the print button
                                            // uses, but encoded at 100 by 100.
                                            BitMatrix bitMatrix = multiFormatWriter.encode(MCrypt.bytesToHex(mCrypt.encrypt("V|" + productDenomination.get(i).get(3))), BarcodeFormat.QR_CODE, 100, 100);
                                            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                            Bitmap bmp = barcodeEncoder.createBitmap(bitMatrix);
                                            if (bmp != null) {
                                                byte[] command = PrinterImageUtil.toPrinterBytes(bmp);
                                                os.write(formatCenter);
                                                os.write(command);
                                            } else {
                                                Log.e("Print Photo error", "the file isn't exists");
                                            }
                                        } catch (WriterException e) {
                                            e.printStackTrace();
                                        }

                                        os.write(format);
                                        String instructionText = "\n" + MainActivity.selected_op_instruction + "\n";
                                        os.write(instructionText.getBytes());

                                        String siteText = "voucher-shop.example\n";
                                        os.write(siteText.getBytes());

                                        String thanksText = "<<<<< Thank You >>>>>\n\n";
                                        os.write(thanksText.getBytes());


                                        // Same trailing low bytes as the other receipts, sent once
                                        // after each pin's receipt.
                                        os.write(intToByteArray(29));
                                        os.write(intToByteArray(104));
                                        os.write(intToByteArray(162));
                                        os.write(intToByteArray(29));
                                        os.write(intToByteArray(119));
                                        os.write(intToByteArray(2));

                                        // Marks this pin as used, keyed by column 0. The used
                                        // serials are reported after the loop.
                                        printCopy = true;
                                        db.pinstatusUpdate(productDenomination.get(i).get(0));
                                    }
                                }
                                Log.d("Used pins: ", db.getUsedPinSerial());
                                new updatePinStatus().execute(db.getUsedPinSerial());

                            } else {
                                Toast.makeText(BluetoothSettingActivityActivity.this, "Sorry no voucher to print", Toast.LENGTH_SHORT).show();
                            }


                        } catch (Exception e) {
                            Log.e("MainActivity", "Exe ", e);
                        }
                    }
                };
                t.start();
            }
        }
    }

    /**
     * Auto-connect at launch. It takes the first device from getBondedDevices, because the loop
     * breaks after one, shows a cancelable connecting dialog and starts run() on a new thread. The
     * set's iteration order decides which device is tried. With no bonded devices nothing happens,
     * and the user has to use Scan.
     */
    public void onStartSetUp() {

        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter
                .getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {

                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  "
                        + mDevice.getAddress());
                // The dialog text is fixed and is not taken from mDevice.
                mBluetoothConnectProgressDialog = ProgressDialog.show(this,
                        "Connecting...", "PTP-II : 02:00:00:00:00:01", true, false);

                mBluetoothConnectProgressDialog.setCancelable(true);

                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDevice.getAddress());
                Thread mBlutoothConnectThread = new Thread(this);
                mBlutoothConnectThread.start();
                break;
            }
        }


    }

    /**
     * A scale renderer and a horizontal slider drive the slide control, and this activity receives
     * the result in onSlideDone.
     */
    private void setupSlider1() {
        slideLayout.setRenderer(new ScaleRenderer());
        slideLayout.setSlider(new HorizontalSlider());
        slideLayout.addSlideListener(this);


    }

    /**
     * Prints the top-up receipt from the intent extras on a worker thread. Without a connected
     * socket it opens printAlert instead. Unlike the voucher paths it sets neither printCopy nor
     * printCopyContent, so each call prints the full receipt again.
     */
    public void topUpPrint() {
        if (mBluetoothSocket == null) {
            Toast.makeText(BluetoothSettingActivityActivity.this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
            printAlert();
        } else {
            printingView.setVisibility(View.VISIBLE);

            startPrinting();

            Thread t = new Thread() {
                public void run() {
                    try {
                        final byte[] format = {27, 33, 0};
                        final byte[] formatNormal = {27, 33, 0};
                        final byte[] formatCenter = {27, 97, 1};
                        final byte[] formatLeft = {27, 97, 0};
                        final byte[] formatRight = {27, 97, 2};

                        format[2] = ((byte) (0x8 | formatNormal[2]));

                        // Skips printing only when the amount is empty while a mobile number is
                        // present. If both are empty, a receipt with blank fields is still
                        // printed.
                        if (topup_amount.equals("") && !topup_mobile_number.equals("")) {
                            Toast.makeText(BluetoothSettingActivityActivity.this, "Sorry no topup to print", Toast.LENGTH_SHORT).show();
                        } else {
                            OutputStream os = mBluetoothSocket.getOutputStream();

                            String data = formattedDate + "             " + formattedTime + "\n\n";
                            os.write(data.getBytes());
                            try {

                                Bitmap bmp = BitmapFactory.decodeFile(MainActivity.selected_op_voucher_url);
                                if (bmp != null) {
                                    byte[] command = PrinterImageUtil.toPrinterBytes(bmp);
                                    os.write(formatCenter);
                                    os.write(command);
                                } else {
                                    Log.e("Print Photo error", "the file isn't exists");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("PrintTools", "the file isn't exists");
                            }

                            String copyText = "";
                            copyText = "\n\nRetailer Name: " + db.getUserInfo().get(6) + "\n";
                            copyText += "Phone: " + db.getUserInfo().get(10) + "\n";
                            copyText += "--------------------------------\n";


                            os.write(formatLeft);
                            // The top-up header is written left-aligned, before the centred amount
                            // block.
                            os.write("\n--------------------------------\n            E-TOPUP\n".getBytes());

                            copyText += "            E-TOPUP\n";
                            copyText += "      **** " + db.getUserInfo().get(12) + " " + topup_amount + " ****\n";
                            copyText += "    Mobile No. " + topup_mobile_number + "\n";


                            // The amount line uses user info column 12 in upper case, then
                            // topup_amount, followed by the mobile number, written centred with
                            // format.
                            String amountText = "**** " + db.getUserInfo().get(12).toUpperCase() + " " + topup_amount + " ****\n";
                            amountText += "Mobile No. " + topup_mobile_number + "\n";

                            os.write(formatCenter);
                            os.write(format);
                            os.write(amountText.getBytes());

                            copyText += "--------------------------------\n";
                            copyText += recharge_status_res + "\n";
                            copyText += "--------------------------------\n";

                            if (!tls_id.equals("")) {
                                copyText += "OPTxID: " + tls_id + "\n";
                                copyText += "DTxID: " + ls_id + "\n";
                            }
                            copyText += "DevID: " + db.deviceId() + "\n";
                            copyText += "--------------------------------\n";

                            // Status block with recharge_status_res, tls_id and the value from
                            // deviceId(), written left-aligned with formatNormal.
                            String statusText = "--------------------------------\n" + recharge_status_res + "\n" + "--------------------------------\nDTxID: " + tls_id + "\nDevID: " + db.deviceId() + "\n--------------------------------\n";

                            os.write(formatLeft);
                            os.write(formatNormal);
                            os.write(statusText.getBytes());

                            // The QR is printed only when tls_id is non-empty. Its payload is "T|"
                            // plus the mobile number, encrypted and hex-encoded.
                            if (!tls_id.equals("")) {
                                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                try {
                                    //--- generate QR code dynamically using the Google ZXing barcode library
                                    BitMatrix bitMatrix = multiFormatWriter.encode(MCrypt.bytesToHex(mCrypt.encrypt("T|" + topup_mobile_number)), BarcodeFormat.QR_CODE, 100, 100);
                                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                    Bitmap bmp = barcodeEncoder.createBitmap(bitMatrix);
                                    if (bmp != null) {
                                        byte[] command = PrinterImageUtil.toPrinterBytes(bmp);
                                        os.write(formatCenter);
                                        os.write(command);
                                    } else {
                                        Log.e("Print Photo error", "the file isn't exists");
                                    }
                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }
                            }

                            // format is applied again so the site and thank-you lines use the
                            // larger styling after the QR.
                            os.write(format);

                            String siteText = "voucher-shop.example\n";
                            os.write(siteText.getBytes());

                            String thanksText = "<<<<< Thank You >>>>>\n\n";
                            os.write(thanksText.getBytes());


                            os.write(intToByteArray(29));
                            os.write(intToByteArray(104));
                            os.write(intToByteArray(162));
                            os.write(intToByteArray(29));
                            os.write(intToByteArray(119));
                            os.write(intToByteArray(2));
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "Exe ", e);
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Collects pin ids for all orders, encrypts them, and sends them with the mobile number and
     * sendFlag through SendDataSMSMode. No pin is marked here; marking happens when the reply is
     * handled.
     */
    public void addcredit(String sendFlag) {
        String pins = "";
        if (mobile_number.getText().toString().equals("")) {
            alert("Please Enter Mobile Number");
        } else {

            if (VoucherSaleFragment.productOrders.size() > 0) {
                for (int j = 0; j < VoucherSaleFragment.productOrders.size(); j++) {

                    List<String> productDenomination = db.getPinId(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(j).Price, "" + VoucherSaleFragment.productOrders.get(j).CartQuantity);
                    for (int i = 0; i < productDenomination.size(); i++) {
                        // Ids are joined with "|", and the final separator is removed below. For
                        // example, ids 7 and 9 give "7|9|" and then "7|9". An empty result means
                        // there are no pins, and the alert then closes the screen.
                        pins += productDenomination.get(i) + "|";
                    }
                }
            }
            if (pins.equals("")) {
                alert("Sorry no voucher to sell");
                return;
            }
            // pins is non-empty at this point, so dropping its last character removes exactly the
            // trailing "|".
            String pinIds = pins.substring(0, pins.length() - 1);
            try {
                String pinsEncrtypt = MCrypt.bytesToHex(mCrypt.encrypt(pinIds));
                // Decrypts the hex straight back only in order to log it.
                Log.d("DATA:-", new String(mCrypt.decrypt(pinsEncrtypt)));
                // The message is separated by spaces: config row 0 column 13, "SMS", the mobile
                // number, the encrypted ids, a 16-character random token and sendFlag. Every space
                // in the whole URL then becomes %20, so "SMS 123" becomes "SMS%20123".
                String urlEncoded = (db.REQUEST_THREE + "&ace_msg=" + db.getConfigData().get(0).get(13) + " SMS " + mobile_number.getText().toString() + " " + pinsEncrtypt + " " + randomAlphaNumeric(16) + " " + sendFlag + "&username=" + db.getUserInfo().get(2) + "&mode=GPRS").replace(" ", "%20");
                new SendDataSMSMode().execute(urlEncoded);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Modal message whose OK button finishes the activity, so any alert ends this screen.
     */
    public void alert(String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothSettingActivityActivity.this);
        builder.setMessage(s)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                BluetoothSettingActivityActivity.this.finish();
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Math.random() * 36 falls in [0, 36), so the int cast picks an index from 0 to 35 and any
     * character of the alphabet can appear. A count of 16 gives 16 characters, and a count of 0
     * gives an empty string.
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
     * Non-cancelable prompt shown after a failed or missing connection. Yes opens the device
     * picker, which continues in onActivityResult. No leaves the screen.
     */
    public void printAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BluetoothSettingActivityActivity.this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Bluetooth Print Alert");
        alertDialog.setMessage("Your Printer is not connected please try again !!");
        alertDialog.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                        ListPairedDevices();
                        Intent connectIntent = new Intent(BluetoothSettingActivityActivity.this, DeviceListActivity.class);
                        startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                    }
                });
        alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                MainActivity.str = "printing";
                BluetoothSettingActivityActivity.this.finish();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Posts the URL built by addcredit. On the UI thread it routes the reply using the same
     * radio-button order as onSlideDone.
     */
    public class SendDataSMSMode extends AsyncTask<String, Void, Void> {

        String data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute dismisses it, whether the request
            // succeeded or not.
            db.progressbar.setTitle("Submitting");
            db.progressbar.show();

        }

        @Override
        protected Void doInBackground(String... url) {

            // create the http client
            HttpClient httpclient = new DefaultHttpClient();

            // The request, message included, is carried in the URL query. The body only holds user
            // info column 11 as a UTF-8 "password" form field.
            HttpPost httppost = new HttpPost(url[0]);

            // Build the response handler
            BasicResponseHandler handler = new BasicResponseHandler();
            // Execute the httppost -- and receive the responce
            try {
                httppost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password", db.getUserInfo().get(11))), "UTF-8"));
                // BasicResponseHandler returns the body as a string for 2xx replies and throws for
                // any other status, which leaves data null.
                data = httpclient.execute(httppost, handler);

                Log.d("RESPONCE...", data);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            db.progressbar.dismiss();
            // Null means the request failed. The slider is reset so the user can try again.
            if (data == null) {
                Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                slideLayout.reset();
                return;
            }
            try {
                // The print branches clear the number and print. printVoucher itself marks the
                // pins and reports them.
                if (sms_voucht_checkbox.isChecked() && print_voucht_checkbox.isChecked()) {
                    mobile_number.setText("");
                    printVoucher();
                } else if (print_voucht_checkbox.isChecked()) {
                    mobile_number.setText("");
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
                    printVoucher();

                } else if (sms_voucht_checkbox.isChecked()) {
                    // SMS-only: the reply has to parse as a JSON array with at least one object.
                    // Otherwise a JSONException skips the marking and the panel update below.
                    JSONArray jsonarray = new JSONArray(data);
                    JSONObject jsob = jsonarray.getJSONObject(0);
                    // Pins for each order are marked used locally before updatePinStatus reports
                    // them to the server.
                    if (VoucherSaleFragment.productOrders.size() > 0) {
                        for (int j = 0; j < VoucherSaleFragment.productOrders.size(); j++) {
                            List<List<String>> products = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(j).Price, "" + VoucherSaleFragment.productOrders.get(j).CartQuantity);
                            for (int i = 0; i < products.size(); i++) {
                                db.pinstatusUpdate(products.get(i).get(0));
                            }
                        }
                    }

                    new updatePinStatus().execute(db.getUsedPinSerial());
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
                    if (VoucherSaleFragment.productOrders.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < VoucherSaleFragment.productOrders.size(); j++) {

                            List<List<String>> productDenomination = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(j).Price, "" + VoucherSaleFragment.productOrders.get(j).CartQuantity);
                            for (int i = 0; i < productDenomination.size(); i++) {
                                sb.append(productDenomination.get(i).get(5) + ",");
                                db.pinstatusUpdate(productDenomination.get(i).get(0));
                            }
                        }
                        preview_layout.setVisibility(View.GONE);
                        voucher_preview.setVisibility(View.GONE);
                        topup_print.setVisibility(View.GONE);
                        qr_preview.setVisibility(View.VISIBLE);
                        ImageView qr_code_img = (ImageView) findViewById(R.id.qr_code_img);
                        String myData = sb.toString();
                        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                        try {
                            BitMatrix bitMatrix = multiFormatWriter.encode(myData, BarcodeFormat.QR_CODE, 200, 200);
                            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                            Bitmap bmp = barcodeEncoder.createBitmap(bitMatrix);
                            if (bmp != null) {
                                qr_code_img.setImageBitmap(bmp);
                            } else {
                                Log.e("Print Photo error", "the file isn't exists");
                            }
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                        new updatePinStatus().execute(db.getUsedPinSerial());
                    }

                } else {
                    alert("Server Error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reports used pin serials, passed as params[0], together with user info column 9 as poskey,
     * to UPDATE_PINS_STATUS through ConnectionBuilder.methodPost. If the reply is JSON, it then
     * deletes the local pins.
     */
    class updatePinStatus extends AsyncTask<String, Void, String> {
        String respo;
        boolean status;
        String msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> passvalues = new HashMap<String, String>();
            passvalues.put("poskey", db.getUserInfo().get(9));
            passvalues.put("string", params[0]);
            ConnectionBuilder connectionBuilder = new ConnectionBuilder();
            respo = connectionBuilder.methodPost(db.UPDATE_PINS_STATUS, passvalues);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (respo != null) {
                    try {
                        // A reply that parses as a JSON array with a first object counts as
                        // accepted, and RESPONSE_MSG is shown whatever it says.
                        JSONArray jr = new JSONArray(respo);
                        JSONObject jo = jr.getJSONObject(0);
                        // Deletes the serial captured in onCreate first, then every serial that
                        // getUsedPinSerialList still lists.
                        db.deleteSoldPin(pinSerialNumber);
                        Toast.makeText(getApplicationContext(), jo.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();


                        List<String> notDeletedPinsList = db.getUsedPinSerialList();
                        if (notDeletedPinsList.size() > 0) {
                            for (int i = 0; i < notDeletedPinsList.size(); i++) {
                                db.deleteSoldPin(notDeletedPinsList.get(i));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // A null respo means methodPost returned nothing, so no local pin is deleted.
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
