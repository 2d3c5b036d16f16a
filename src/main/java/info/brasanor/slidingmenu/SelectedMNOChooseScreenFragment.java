/*
 * Shows the selected operator's screen: two tiles that open the direct top-up or voucher sale
 * fragments, and a paged list of recent top-up or voucher-PIN reports that can be reprinted. The
 * report tabs clear the shared details_modal list that RecentTopupAdapter displays.
 * GetTransactionReport or GetPinsReport then append rows parsed from XML, and the adapter's scroll
 * listener asks for further pages. The value of db.getPrinterMode() chooses the printer: "2" sends
 * ESC/POS bytes over a Bluetooth RFCOMM socket, and any other value drives the UsbThermalPrinter.
 * Voucher rows need an OTP round trip, GenerateOTP and then ValidateOTP, whose response carries
 * the voucher details to print.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.pm.PackageInfoCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.squareup.picasso.Picasso;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import info.brasanor.slidingmenu.model.ConnectionBuilder;
import info.brasanor.slidingmenu.model.OnLoadMoreListener;
import info.brasanor.slidingmenu.model.Topup_Modal;
import com.a.a.PrinterImageUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import payit.et.wallet.R;

import utils.MCrypt;

/**
 * Most fields are shared state between UI callbacks, AsyncTasks and printer threads.
 * mBluetoothSocket being non-null is the only sign that a Bluetooth printer is connected.
 * details_modal is the very list the adapter shows. count, fromreport and loadMoreDate drive
 * paging, and printContent, nopaper and Result carry data into and out of the USB print threads.
 */
public class SelectedMNOChooseScreenFragment extends Fragment {
    LinearLayout direct_topup,voucher;
    UsbThermalPrinter mUsbThermalPrinter;

    MCrypt mCrypt;
    BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mBluetoothSocket;
    BluetoothDevice mBluetoothDevice;
    /**
     * Passed unchanged to createRfcommSocketToServiceRecord in both connect threads, so every
     * connection uses this one service record UUID.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ProgressDialog mBluetoothConnectProgressDialog;
    /**
     * Request codes that onActivityResult uses to tell the device-picker result apart from the
     * enable-Bluetooth result.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Built during field initialisation, so it posts to the looper of the thread that constructs
     * the fragment. The connect threads send it message 0 after connect() returns. It ignores
     * msg.what, dismisses the connect dialog and shows the toast for any message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBluetoothConnectProgressDialog.dismiss();
            Toast.makeText(getActivity(),"DeviceConnected", Toast.LENGTH_SHORT).show();
        }
    };
    private ProgressDialog progressDialog;
    /**
     * Holds toString() of the last printer exception, which the print threads compare against full
     * exception class names to pick the message to send.
     */
    private String Result;
    MyHandler handler;
    private boolean LowBattery;
    /**
     * Set in the catch of a print thread and read and reset in its finally block, so a no-paper
     * dialog is requested at most once per failed print.
     */
    private Boolean nopaper = false;
    /**
     * Values used as Message.what for MyHandler. The print threads in this class send only
     * OVERHEAT, PRINTERR, CANCELPROMPT and NOPAPER.
     */
    private final int NOPAPER = 3;
    private final int LOWBATTERY = 4;
    private final int PRINTVERSION = 5;
    private final int PRINTBARCODE = 6;
    private final int PRINTQRCODE = 7;
    private final int PRINTPAPERWALK = 8;
    private final int PRINTCONTENT = 9;
    private final int CANCELPROMPT = 10;
    private final int PRINTERR = 11;
    private final int OVERHEAT = 12;
    private final int MAKER = 13;
    private final int PRINTPICTURE = 14;
    private final int NOBLACKBLOCK = 15;
    /**
     * Layout settings that both USB print routines apply after reset(). lineDistance has no
     * initialiser and stays 0, and wordFont 1 maps to text size 25.
     */
    private int leftDistance = 0;
    private int lineDistance;
    private int wordFont = 1;
    private int printGray = 3;
    String TAG="SelectedMNO";
    RecyclerView recyclerView;
    ImageView icon,operator_banner;
    RecentTopupAdapter recentTopupAdapter;
    /**
     * The same ArrayList instance is handed to RecentTopupAdapter as reportRows. Adding to or
     * clearing this list changes what the adapter shows once notifyDataSetChanged runs.
     */
    ArrayList<Topup_Modal> details_modal;
    DatabaseHandler db;
    Dialog dialogprint;
    private String printContent;
    private String printCopyContent;
    private String printVersion;
    /**
     * Becomes true when a report page comes back with no rows, or when GetPinsReport fails to
     * parse. While true, load-more requests are replaced by a toast. The tab handlers set it back
     * to false.
     */
    boolean loadMoreDate;
    ProgressDialog dialog;
    /**
     * Page offset sent as the offset query parameter. Tab taps reset it to 0, and each load-more
     * adds one before the request is sent.
     */
    int count=0;
    /**
     * Chooses which report task load-more runs: true after the voucher tab, false after the
     * recharge tab.
     */
    boolean fromreport=false;

    /**
     * Records this fragment's name in the static MainActivity.str as soon as an instance is
     * created.
     */
    public SelectedMNOChooseScreenFragment() {
        // Required empty public constructor
        MainActivity.str="SelectedMNOChooseScreenFragment";
    }

    /**
     * Inflates the layout and creates the per-view helpers: database handler, USB printer,
     * MyHandler and MCrypt. It wires the two navigation tiles, the report list with its load-more
     * callback and the two report tabs. It sends no report request itself, so the list stays empty
     * until a tab is tapped or load-more fires.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v=inflater.inflate(R.layout.fragment_selected_mnochoose_screen, container,false);
        icon=(ImageView)v.findViewById(R.id.icon);
        operator_banner=(ImageView)v.findViewById(R.id.operator_banner);
        db = new DatabaseHandler(getActivity());
        mUsbThermalPrinter = new UsbThermalPrinter(getActivity());
        // MyHandler is created here, on the main thread, so its handleMessage runs on the UI
        // thread. That lets the worker print threads show dialogs and toasts through it.
        handler = new MyHandler();
        mCrypt = new MCrypt();
        // Printer mode "2" starts the Bluetooth chain: the enable request returns to
        // onActivityResult with REQUEST_ENABLE_BT, which opens the device picker, whose result
        // opens the socket.
        if(db.getPrinterMode().equals("2")) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        // Hides the activity-wide version label and the operator banner on this screen.
        MainActivity.appversion.setVisibility(View.GONE);
        operator_banner.setVisibility(View.GONE);
        // Loads the selected operator's icon from MainActivity.selected_op_url. Picasso shows the
        // launcher icon if the load fails, and the try block only logs exceptions thrown while
        // building the request.
        try{
            Picasso.with(getActivity()).load(MainActivity.selected_op_url).error(R.mipmap.ic_launcher).into(icon);
        }catch (Exception e){
            e.printStackTrace();
        }

        direct_topup= (LinearLayout) v.findViewById(R.id.direct_topup);
        voucher= (LinearLayout) v.findViewById(R.id.voucher);
        direct_topup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any open Bluetooth printer socket before this fragment is replaced. Close
                // errors are only logged, and the field itself is not cleared.
                try {
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                    }
                }catch (Exception e){
                    Log.e("Tag", "Exe ", e);
                }
                // Swaps this fragment for the direct top-up flow in R.id.frame_container, without
                // adding it to the back stack.
                SelectedMNOScreenFirstFragment fragment=new SelectedMNOScreenFirstFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });
        // Same socket close and replace as the direct top-up tile, but opens VoucherSaleFragment.
        voucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                    }
                }catch (Exception e){
                    Log.e("Tag", "Exe ", e);
                }
                VoucherSaleFragment fragment=new VoucherSaleFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });


        // For Recent Topups
        details_modal=new ArrayList<>();
        recyclerView = v.findViewById(R.id.recyclerView);
        // Nested scrolling is off and the size is fixed, so the list scrolls inside its parent
        // layout. The adapter still detects load-more through its own onScrolled listener.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new
                LinearLayoutManager(getActivity());
        // The layout manager must be set before RecentTopupAdapter is built. Its constructor casts
        // recyclerView.getLayoutManager(), and a null manager would make onScrolled fail on
        // getItemCount().
        recyclerView.setLayoutManager(mLayoutManager);
        recentTopupAdapter=new RecentTopupAdapter(recyclerView,getActivity(),details_modal);
        recyclerView.setAdapter(recentTopupAdapter);
        // Runs when the adapter sees the user within five rows of the end. Unless the last page
        // was already empty, it asks for the next page after a delay.
        recentTopupAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if(!loadMoreDate){
                    // Waits 5000 ms, then increments count and requests that offset. For example,
                    // after a tab tap count is 0, so the first load-more requests offset 1 and the
                    // next requests offset 2.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            count++;
                            if(count>0) {
                                // fromreport selects the report type that the last tab loaded, so
                                // later pages continue the same report.
                                if(fromreport)
                                    new GetPinsReport().execute(new String[]{db.getUserInfo().get(1), count + ""});
                                else
                                    new GetTransactionReport().execute(new String[]{db.getUserInfo().get(1), count + ""});
                            }
                        }
                    }, 5000);
                }else{
                    // Reached once a report task has set loadMoreDate because the server returned
                    // no rows.
                    Toast.makeText(getActivity(),"Loading data completed",Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView recharge_report=(TextView)v.findViewById(R.id.recharge_report);
        TextView voucher_report=(TextView)v.findViewById(R.id.voucher_report);
        // Switches to the top-up report. It highlights this tab, resets count and loadMoreDate,
        // and clears the shared list. It calls notifyDataSetChanged before the request so old rows
        // disappear at once, then fetches offset 0.
        recharge_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recharge_report.setBackground(getResources().getDrawable(R.color.list_back_ground));
                voucher_report.setBackground(getResources().getDrawable(R.color.Gray));
                count=0;
                loadMoreDate=false;
                fromreport=false;
                details_modal.clear();
                recentTopupAdapter.notifyDataSetChanged();
                new GetTransactionReport().execute(new String[]{db.getUserInfo().get(1),count+""});
            }
        });
        // Same reset as the recharge tab, but sets fromreport so later load-more calls fetch
        // voucher PIN pages through GetPinsReport.
        voucher_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recharge_report.setBackground(getResources().getDrawable(R.color.Gray));
                voucher_report.setBackground(getResources().getDrawable(R.color.list_back_ground));
                count=0;
                loadMoreDate=false;
                fromreport=true;
                details_modal.clear();
                recentTopupAdapter.notifyDataSetChanged();
                new GetPinsReport().execute(new String[]{db.getUserInfo().get(1),count+""});
            }
        });
        // A non-cancelable progress dialog prepared for later use. Nothing in this method shows
        // it.
        dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.idcard_czz);
        dialog.setMessage(getText(R.string.watting));
        dialog.setCancelable(false);


        return v;
    }

    /**
     * Shows the out-of-paper notice as a non-cancelable dialog that only its button closes.
     * MyHandler calls it for NOPAPER messages, on the UI thread.
     */
    private void noPaperDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.noPaper));
        builder.setMessage(getString(R.string.noPaperNotice));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        builder.show();
    }

    /**
     * Prints the text held in the printContent field on the USB thermal printer. MyHandler starts
     * it for a PRINTCONTENT message. It reports results back only through handler messages, never
     * by touching views directly.
     */
    private class contentPrintThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // reset() comes first so settings left by an earlier print do not carry over.
                // Alignment, indent, spacing, size and gray level are then set before any text is
                // added.
                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.setAlgin(UsbThermalPrinter.ALGIN_LEFT);
                mUsbThermalPrinter.setLeftIndent(leftDistance);
                mUsbThermalPrinter.setLineSpace(lineDistance);
                // Maps wordFont to a size: 4 goes through setFontSize(55), and 3, 2 and 1 go
                // through setTextSize with 45, 35 and 25. Any other value leaves the size
                // unchanged.
                if (wordFont == 4) {
                    mUsbThermalPrinter.setFontSize(55);
                } else if (wordFont == 3) {
                    mUsbThermalPrinter.setTextSize(45);
                } else if (wordFont == 2) {
                    mUsbThermalPrinter.setTextSize(35);
                } else if (wordFont == 1) {
                    mUsbThermalPrinter.setTextSize(25);
                }
                mUsbThermalPrinter.setGray(printGray);
                Log.d("PrintContent",printContent);
                mUsbThermalPrinter.addString(printContent);
                mUsbThermalPrinter.printString();
                mUsbThermalPrinter.walkPaper(5);
            } catch (Exception e) {
                e.printStackTrace();
                Result=e.toString();
                if(Result.equals("com.telpo.tps550.api.printer.NoPaperException")){
                    nopaper = true;
                }else if(Result.equals("com.telpo.tps550.api.printer.OverHeatException")){
                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                }else{
                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                }
            }finally {
                // Always asks the UI thread to close the progress prompt first. Only after that
                // does it queue the no-paper dialog if the flag was set, then clears the flag for
                // the next print.
                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));
                if(nopaper){
                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                    nopaper=false;
                }
            }
        }
    }

    /**
     * Runs print results on the UI thread, keyed by msg.what. Only CANCELPROMPT, PRINTCONTENT,
     * NOPAPER, LOWBATTERY, NOBLACKBLOCK and OVERHEAT have their own actions. PRINTERR and any
     * unlisted code fall through to the "Print Error!" toast.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CANCELPROMPT:
                    // Dismisses only when a dialog is held and the activity is not finishing. It
                    // then clears the field so a second CANCELPROMPT does nothing.
                    if (progressDialog != null && !getActivity().isFinishing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                case PRINTCONTENT:
                    // Each PRINTCONTENT message starts a new contentPrintThread, which reads
                    // whatever printContent holds at that moment.
                    new contentPrintThread().start();
                    break;
                case PRINTBARCODE:
                    break;
                case PRINTQRCODE:
                    break;
                case PRINTVERSION:
                    msg.obj.equals("1");
                    break;
                case PRINTPAPERWALK:
                    break;
                case PRINTPICTURE:
                    break;
                case NOPAPER:
                    noPaperDlg();
                    break;
                case LOWBATTERY:
                    // Low-battery warning: a dialog whose only button does nothing except close
                    // it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.operation_result);
                    builder.setMessage(getString(R.string.LowBattery));
                    builder.setPositiveButton(getString(R.string.dialog_comfirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    builder.show();
                    break;
                case NOBLACKBLOCK:
                    Toast.makeText(getActivity(), R.string.maker_not_find,Toast.LENGTH_SHORT).show();
                    break;
                case MAKER:
                    break;
                case OVERHEAT:
                    // Overheat warning shown when a print thread matched the overheat exception
                    // name. Its only button just closes the dialog.
                    AlertDialog.Builder overHeatbuilder = new AlertDialog.Builder(getActivity());
                    overHeatbuilder.setTitle(R.string.operation_result);
                    overHeatbuilder.setMessage(getString(R.string.overTemp));
                    overHeatbuilder.setPositiveButton(getString(R.string.dialog_comfirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    overHeatbuilder.show();
                    break;
                case PRINTERR:
                // PRINTERR shares this branch with every unhandled code, so unexpected messages
                // also surface as a print error toast.
                default:
                    Toast.makeText(getActivity(), "Print Error!",Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Writes the name and address of every bonded device to the verbose log and changes no state.
     * onActivityResult calls it just before opening the device picker.
     */
    private void ListPairedDevices() {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  " + mDevice.getAddress());
            }
        }
    }

    /**
     * Tries to connect to the bonded devices directly, without the picker. For each one it shows a
     * connect dialog with a fixed label and starts a connect thread. Each thread that still finds
     * mBluetoothSocket null creates and connects a socket; any other thread only dismisses its
     * dialog.
     */
    public void onStartSetUp() {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  " + mDevice.getAddress());
                mBluetoothConnectProgressDialog = ProgressDialog.show(getActivity(),"Connecting...",  "PTP-II" + " : " + "00:02:0A:03:C8:3B", true, false);
                mBluetoothConnectProgressDialog.setCancelable(true);
                // Looks the device up again by address through the adapter. The device field is
                // then read by the connect thread started just below.
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDevice.getAddress());
                Thread mBlutoothConnectThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The null check keeps an existing connection in place. The dialog is
                            // dismissed before the blocking connect(), and success is reported
                            // through mHandler instead.
                            if(mBluetoothSocket == null){
                                mBluetoothConnectProgressDialog.dismiss();
                                mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
                                // Discovery is cancelled before connect(), as the Bluetooth API
                                // recommends, because an active discovery slows connection
                                // attempts.
                                mBluetoothAdapter.cancelDiscovery();
                                mBluetoothSocket.connect();
                                mHandler.sendEmptyMessage(0);
                            }
                            else{
                                mBluetoothConnectProgressDialog.dismiss();
                            }

                        } catch (IOException eConnectException) {
                            mBluetoothConnectProgressDialog.dismiss();
                            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
                        }
                    }
                };
                mBlutoothConnectThread.start();
            }
        }
    }

    /**
     * Continues the Bluetooth setup started in onCreateView. A successful enable result opens
     * DeviceListActivity, and its result supplies the address whose socket is then opened on a
     * worker thread. A failed enable result only shows a toast.
     */
    @Override public void onActivityResult(int mRequestCode, int mResultCode,Intent mDataIntent) {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);
        String mDeviceAddress;
        switch (mRequestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (mResultCode == Activity.RESULT_OK) {
                    Bundle mExtra = mDataIntent.getExtras();
                    // The chosen address comes from the DeviceListActivity.EXTRA_DEVICE_ADDRESS
                    // extra of the picker's result intent.
                    mDeviceAddress = mExtra.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    Log.v(TAG, "Coming incoming address " + mDeviceAddress);
                    mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
                    // The dialog title uses the picked device's own name and address. The connect
                    // thread below follows the same steps as the one in onStartSetUp.
                    mBluetoothConnectProgressDialog = ProgressDialog.show(getActivity(),"Connecting...", mBluetoothDevice.getName() + " : " + mBluetoothDevice.getAddress(), true, false);
                    Thread mBlutoothConnectThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                if(mBluetoothSocket == null){
                                    mBluetoothConnectProgressDialog.dismiss();
                                    mBluetoothSocket= mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
                                    mBluetoothAdapter.cancelDiscovery();
                                    mBluetoothSocket.connect();
                                    // Message 0 tells mHandler that connect() returned, which
                                    // dismisses the dialog and shows the "DeviceConnected" toast.
                                    mHandler.sendEmptyMessage(0);
                                }
                                else{
                                    mBluetoothConnectProgressDialog.dismiss();
                                }

                            } catch (IOException eConnectException) {
                                mBluetoothConnectProgressDialog.dismiss();
                                Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
                            }

                        }
                    };
                    mBlutoothConnectThread.start();
                }
                break;
            case REQUEST_ENABLE_BT:
                if (mResultCode == Activity.RESULT_OK) {
                    // Paired devices are only logged here. The actual choice happens in
                    // DeviceListActivity, whose result arrives as REQUEST_CONNECT_DEVICE.
                    ListPairedDevices();
                    Intent connectIntent = new Intent(getActivity(), DeviceListActivity.class);
                    startActivityForResult(connectIntent,REQUEST_CONNECT_DEVICE);
                } else {
                    Toast.makeText(getActivity(), "Message", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Reprints a top-up receipt on the Bluetooth printer. It first refuses when no socket exists,
     * and sends PIN rows to the OTP dialog, because their receipt data comes only from the
     * ValidateOTP response. The receipt bytes are written on a new thread.
     */
    public void topUpPrint(String reportType,String datestr,String tmobile,String tamount,String pinRecordId,String otpMobile, String dtxnid, String optxnid){
        if(mBluetoothSocket==null) {
            Toast.makeText(getActivity(), "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
            return;
        }

        // "Pins" rows take pinRecordId and otpMobile here, and no other argument is used on this
        // path.
        if(reportType.equals("Pins")){
            printRequestDialog(pinRecordId,otpMobile);
            return;
        }

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // ESC/POS commands: ESC ! n selects the print mode, ESC a n the alignment
                    byte[] NOR = {27, '!', 0};
                    byte[] printCenter = {0x1b, 0x61, 0x01};
                    byte[] printLeft = {0x1b, 0x61, 0x00};
                    byte[] printRight = {0x1b, 0x61, 0x02};

                    // OR-ing 0x08 into the third byte turns {27, 33, 0} into {27, 33, 8}. The
                    // receipt switches between this array and NOR, whose third byte stays 0.
                    byte[] FontSize = new byte[]{27, 33, 0};
                    FontSize[2] |= 0x08;

                    // Only a row with a mobile number but no amount stops here. The return leaves
                    // run(), so nothing is written.
                    if(tamount.equals("") && !tmobile.equals("")){
                        Toast.makeText(getActivity(), "Sorry no topup to print", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final OutputStream outputStream = mBluetoothSocket.getOutputStream();
                    // Splits the stored timestamp on whitespace. For "A B", date[0] is "A" and
                    // date[1] is "B". A value with no whitespace makes date[1] throw before
                    // anything is written, and the outer catch logs it.
                    String[] date = datestr.split("\\s+");
                    String date_time="  Re-Print Receipt Copy\n\n";
                    date_time=date_time+date[0]+"             "+ date[1]+"\n\n";
                    outputStream.write(date_time.getBytes());
                    try {
                        // The operator logo is decoded from the file path in
                        // MainActivity.selected_op_voucher_url. A missing file gives null, and the
                        // receipt continues without a logo.
                        Bitmap bitmap = BitmapFactory.decodeFile(MainActivity.selected_op_voucher_url);
                        if (bitmap != null) {
                            byte[] command = PrinterImageUtil.toPrinterBytes(bitmap);
                            outputStream.write(printCenter);
                            outputStream.write(command);
                        } else {
                            Log.e("Print Photo error", "the file isn't exists");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("PrintTools", "the file isn't exists");
                    }

                    String retailer_Data="\n\nRetailer Name: "+db.getUserInfo().get(6)+"\nPhone: "+ db.getUserInfo().get(10)+"\n";
                    retailer_Data=retailer_Data+"--------------------------------\n";

                    // Merchant block built from getUserInfo() entries 6, 14 and 10, then a rule
                    // line and a centered E-TOPUP title, printed left aligned.
                    String merchantData= "\n\n"+ db.getUserInfo().get(6)+"\n"+ db.getUserInfo().get(14)+"\n"+ db.getUserInfo().get(10)+"\n";
                    merchantData=merchantData+"--------------------------------\n";
                    merchantData=merchantData+"            E-TOPUP\n\n";
                    outputStream.write(printLeft);
                    outputStream.write(merchantData.getBytes());
                    // Amount line: getUserInfo() entry 12 in upper case plus tamount, then the
                    // mobile number. It is centered and printed with the enlarged FontSize mode.
                    String value_to_store="**** "+ db.getUserInfo().get(12).toUpperCase()+" "+ tamount+" ****\n\n";
                    value_to_store=value_to_store+"Mobile No. "+tmobile+"\n";
                    outputStream.write(printCenter);
                    outputStream.write(FontSize);
                    outputStream.write(value_to_store.getBytes());

                    // Transaction block printed left aligned in normal mode (NOR). It lists the
                    // operator and distributor IDs passed in and db.deviceId(). The alignment and
                    // mode bytes go through a fresh getOutputStream() call on the same socket.
                    String trnDetails="--------------------------------\n";
                    trnDetails=trnDetails+"Recharge Successful"+"\n--------------------------------\n";
                    trnDetails=trnDetails+"OPTxID: "+optxnid+"\n";
                    trnDetails=trnDetails+"DTxID: "+dtxnid+"\n";
                    trnDetails=trnDetails+"DevID: "+ db.deviceId()+"\n";
                    trnDetails=trnDetails+"--------------------------------";
                    mBluetoothSocket.getOutputStream().write(printLeft);
                    mBluetoothSocket.getOutputStream().write(NOR);
                    outputStream.write(trnDetails.getBytes());
                    //Print QR Code
                    if(!tmobile.equals("")) {
                        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                        try {
                            String val = "T|" + tmobile;
                            MCrypt.bytesToHex(mCrypt.encrypt(val));

                            BitMatrix bitMatrix = multiFormatWriter.encode(tmobile, BarcodeFormat.QR_CODE, 200, 200);
                            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                            Bitmap qrBitmap = barcodeEncoder.createBitmap(bitMatrix);
                            if (qrBitmap != null) {
                                byte[] command = PrinterImageUtil.toPrinterBytes(qrBitmap);
                                outputStream.write(printCenter);
                                outputStream.write(command);
                            } else {
                                Log.e("Print Photo error", "the file isn't exists");
                            }
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }
                    // The footer goes out in the enlarged mode, followed by the app's version
                    // code, cast from long to int, and its version name.
                    mBluetoothSocket.getOutputStream().write(FontSize);
                    String footer="WWW.RECHARGE.EXAMPLE\n\n";

                    mBluetoothSocket.getOutputStream().write(footer.getBytes());

                    try {
                        PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        footer="App Version : "+(int) PackageInfoCompat.getLongVersionCode(info) +" ("+info.versionName+")\n\n";
                        mBluetoothSocket.getOutputStream().write(footer.getBytes());
                        mBluetoothSocket.getOutputStream().write("\n".getBytes());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Each call reduces its argument to one byte, so these six writes send six
                    // single bytes. OutputStream.write(int) keeps only the low 8 bits. For
                    // example, 0xa2 becomes byte -94, is sign-extended back to an int, and still
                    // goes out as 0xA2.
                    outputStream.write(intToByteArray(0x1D));
                    outputStream.write(intToByteArray(0x68));
                    outputStream.write(intToByteArray(0xa2));
                    outputStream.write(intToByteArray(0x1D));
                    outputStream.write(intToByteArray(0x77));
                    outputStream.write(intToByteArray(0x02));
                }catch (Exception e){
                    Log.e("MainActivity", "Exe ", e);
                }
            }
        };
        t.start();
    }


    // Returns the lowest byte of i, printing all four bytes to the console
    public static byte intToByteArray(int i) {
        // Packs i big-endian into four bytes and returns the last, i.e. (byte) i. For 0xa2 the
        // array is 00 00 00 A2 and the result is -94. Values above 255 lose their upper bytes.
        byte[] result = ByteBuffer.allocate(4).putInt(i).array();

        // Logs all four bytes to standard output through UnicodeFormatter.byteToHex on every call.
        // This does not affect the return value.
        for (int k = 0; k < result.length; k++) {
            System.out.println("Robin  ["+k+"] = "+"0x" + UnicodeFormatter.byteToHex(result[k]));
        }
        return result[3];
    }

    /**
     * Builds a fresh OTP dialog for one voucher record and stores it in dialogprint, which
     * ValidateOTP dismisses on success. The mobile is shown masked, so "1234567890" appears as
     * "######7890". The dialog is non-cancelable and closes only through its cancel icon or a
     * successful validation.
     */
    public void printRequestDialog(String pinrecordid, String otpMobile){
        dialogprint=new Dialog(getActivity());
        dialogprint.setContentView(R.layout.request_print_dialog);
        dialogprint.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialogprint.setTitle("Title...");
        dialogprint.setCancelable(false);
        TextView textView=(TextView)dialogprint.findViewById(R.id.text);
        // Mask every digit except the last four
        textView.setText("OTP will be delivered at\nCustomer Mobile No : "+ Pattern.compile("\\d(?=\\d{4})", Pattern.MULTILINE).matcher(otpMobile).replaceAll("#"));
        final EditText edittext=(EditText)dialogprint.findViewById(R.id.etotp);
        ImageView image=(ImageView)dialogprint.findViewById(R.id.image);
        ImageView cancle_btn=(ImageView) dialogprint.findViewById(R.id.cancle);
        cancle_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogprint.dismiss();
            }
        });
        Button btn=(Button)dialogprint.findViewById(R.id.dialogButtonOK);
        Button validate=(Button)dialogprint.findViewById(R.id.validateOtp);
        final LinearLayout otplayout=(LinearLayout)dialogprint.findViewById(R.id.otplayout);
        // Reveals the OTP entry row and asks the server to send an OTP for this record. The button
        // can be pressed again, and each press sends a new request.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otplayout.setVisibility(View.VISIBLE);
                new SelectedMNOChooseScreenFragment.GenerateOTP().execute(new String[]{pinrecordid});
            }
        });
        // An empty entry only shows a toast. Otherwise the record id and typed OTP go to
        // ValidateOTP, which prints the voucher if the server accepts them.
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(edittext.getText().toString().equals("")){
                    Toast.makeText(getActivity(),"Please Enter OTP",Toast.LENGTH_SHORT).show();
                    return;
                }
                new SelectedMNOChooseScreenFragment.ValidateOTP().execute(new String[]{pinrecordid,edittext.getText().toString()});
            }
        });
        dialogprint.show();
    }

    /**
     * Shows report rows and detects when more should be loaded. Its reportRows is the fragment's
     * details_modal, so the report tasks fill it from outside and then call notifyDataSetChanged
     * and setLoaded.
     */
    public class RecentTopupAdapter extends RecyclerView.Adapter<RecentTopupAdapter.MyViewHolder>{
        /**
         * Load-more fires when fewer than this many rows lie beyond the last visible one.
         * isLoading blocks repeats until setLoaded clears it.
         */
        private int visibleThreshold = 5;
        private int lastVisibleItem, totalItemCount;
        private boolean isLoading;
        private OnLoadMoreListener onLoadMoreListener;
        private Context context;
        private static final int TYPE_HEAD= 0;
        private static final int TYPE_LIST= 1;
        private ArrayList<Topup_Modal> reportRows;

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.onLoadMoreListener = onLoadMoreListener;
        }

        public RecentTopupAdapter(RecyclerView recyclerView, Context context, ArrayList<Topup_Modal> reportRows) {
            this.context = context;
            this.reportRows = reportRows;
            // The cast requires the RecyclerView to already use a LinearLayoutManager when this
            // constructor runs.
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // Example: with 20 rows and row 15 the last visible, 20 <= 15 + 5
                            // holds and load-more fires. isLoading is then set, so further
                            // scrolling does nothing until setLoaded.
                            if (!isLoading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                isLoading = true;
                            }
                        }
                    });
        }

        /**
         * Every position reports TYPE_LIST, so only the list branch of onCreateViewHolder and
         * MyViewHolder is ever used.
         */
        @Override
        public int getItemViewType(int position) {
            return TYPE_LIST;
        }

        @Override
        public RecentTopupAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType==TYPE_LIST) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_recent_topup_items, parent, false);
                return new RecentTopupAdapter.MyViewHolder(itemView,viewType);
            }else{
                return null;
            }
        }

        /**
         * Fills one row from reportRows at holder.getAdapterPosition(). It colours the status text
         * by report type, shows the print icon only for reprintable rows, and binds a click that
         * prints through the printer mode current at click time.
         */
        @Override
        public void onBindViewHolder(final RecentTopupAdapter.MyViewHolder holder, int position) {
            final int view_type=holder.view_type;

            if (view_type==TYPE_LIST) {

                // Alternating rows: odd positions get a translucent black background, and even
                // positions a fully transparent one.
                if (position%2==1) {
                    holder.viewHolder.setBackgroundColor(Color.parseColor("#30000000"));
                }
                else{
                    holder.viewHolder.setBackgroundColor(Color.parseColor("#00000000"));
                }

                holder.res_sno.setText(reportRows.get(holder.getAdapterPosition()).creted);
                holder.res_mobile.setText(reportRows.get(holder.getAdapterPosition()).mobile);
                holder.res_amount.setText(reportRows.get(holder.getAdapterPosition()).amount);
                // Top-up rows: "Fail" is red and "Success" green with the print icon shown. Any
                // other status is orange without the icon, so only successful top-ups can be
                // reprinted.
                if(reportRows.get(holder.getAdapterPosition()).reportTpye.equals("topup")) {
                    holder.res_status.setText(reportRows.get(holder.getAdapterPosition()).status);
                    if (reportRows.get(holder.getAdapterPosition()).status.equals("Fail")) {
                        holder.print_btn.setVisibility(View.GONE);
                        holder.res_status.setTextColor(context.getResources().getColor(R.color.red));
                    } else if (reportRows.get(holder.getAdapterPosition()).status.equals("Success")) {
                        holder.res_status.setTextColor(context.getResources().getColor(R.color.green));
                        holder.print_btn.setVisibility(View.VISIBLE);
                    } else {
                        holder.print_btn.setVisibility(View.GONE);
                        holder.res_status.setTextColor(context.getResources().getColor(R.color.Orange));
                    }
                }else{
                    // PIN rows: "Used" is red, "Assigned" green and anything else orange. Here the
                    // print icon depends only on reprint_option, not on the status.
                    holder.res_status.setText(reportRows.get(holder.getAdapterPosition()).status);
                    if (reportRows.get(holder.getAdapterPosition()).status.equals("Used")) {
                        holder.res_status.setTextColor(context.getResources().getColor(R.color.red));
                    } else if (reportRows.get(holder.getAdapterPosition()).status.equals("Assigned")) {
                        holder.res_status.setTextColor(context.getResources().getColor(R.color.green));
                    } else {
                        holder.res_status.setTextColor(context.getResources().getColor(R.color.Orange));
                    }
                    if(reportRows.get(holder.getAdapterPosition()).reprint_option.equals("1")){
                        holder.print_btn.setVisibility(View.VISIBLE);
                    }else{
                        holder.print_btn.setVisibility(View.GONE);
                    }

                }

                // The row is read again at click time through getAdapterPosition(), so a click
                // prints the row currently at that place in the list.
                holder.print_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(db.getPrinterMode().equals("2")){
                            // Bluetooth mode passes the row's reprint_option and record_id as the
                            // distributor and operator transaction IDs. topUpPrint sends "Pins"
                            // rows on to the OTP dialog.
                            topUpPrint(reportRows.get(holder.getAdapterPosition()).reportTpye,reportRows.get(holder.getAdapterPosition()).creted,reportRows.get(holder.getAdapterPosition()).mobile,reportRows.get(holder.getAdapterPosition()).amount,reportRows.get(holder.getAdapterPosition()).record_id,reportRows.get(holder.getAdapterPosition()).otp_mobile,reportRows.get(holder.getAdapterPosition()).reprint_option,reportRows.get(holder.getAdapterPosition()).record_id);
                        }else {
                            // USB mode, top-up row: the receipt parts are built here and handed to
                            // printVoucherdata with an encrypted QR payload.
                            if (reportRows.get(holder.getAdapterPosition()).reportTpye.equals("topup")) {
                                try {
                                    printContent ="";
                                    // Same whitespace split as topUpPrint: a created value without
                                    // whitespace throws at date[1], the outer catch logs it, and
                                    // nothing prints.
                                    String[] date = (reportRows.get(holder.getAdapterPosition()).creted).split("\\s+");
                                    String dateStr=date[0]+"             "+ date[1]+"\n";
                                    String retailerData="\n"+ db.getUserInfo().get(6)+"\n"+ db.getUserInfo().get(14)+"\n"+ db.getUserInfo().get(10)+"\n-------------------------\n                   E-TOPUP\n";

                                    String pinsData="**** "+ db.getUserInfo().get(12).toUpperCase()+" "+ reportRows.get(holder.getAdapterPosition()).amount+" ****\n\nMobile No. "+ reportRows.get(holder.getAdapterPosition()).mobile;

                                    String trnDetails="-------------------------\nRecharge Successful\n-------------------------\n";
                                    trnDetails=trnDetails+"OPTxID: "+reportRows.get(holder.getAdapterPosition()).record_id+"\n";
                                    // The receipt shows record_id as OPTxID and reprint_option as
                                    // DTxID, the same mapping the Bluetooth call uses.
                                    trnDetails=trnDetails+"DTxID: "+reportRows.get(holder.getAdapterPosition()).reprint_option+"\n";
                                    trnDetails=trnDetails+"DevID: "+ db.deviceId()+"\n";
                                    trnDetails=trnDetails+"-------------------------";
                                    printContent ="";
                                    try {
                                        // The QR payload is "T|" plus the mobile number, encrypted
                                        // with MCrypt and hex-encoded by bytesToHex. An encryption
                                        // failure is printed to the log, and nothing is sent to
                                        // the printer.
                                        String val="T|"+reportRows.get(holder.getAdapterPosition()).mobile;
                                        byte[] enc = mCrypt.encrypt(val);
                                        String topup_string_to_print=MCrypt.bytesToHex(enc);
                                        SelectedMNOChooseScreenFragment.this.printVoucherdata(printContent,topup_string_to_print,dateStr,retailerData,pinsData,trnDetails);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }catch (Exception e){
                                    Log.e("MainActivity", "Exe ", e);
                                }
                            }else{
                                // USB mode, PIN row: the voucher receipt needs ValidateOTP data,
                                // so the OTP dialog opens instead.
                                printRequestDialog(reportRows.get(holder.getAdapterPosition()).record_id,reportRows.get(holder.getAdapterPosition()).otp_mobile);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return reportRows.size();
        }

        /**
         * Re-enables load-more detection. The report tasks call it only after rows were added, so
         * an empty or failed page leaves detection off.
         */
        public void setLoaded() {
            isLoading = false;
        }

        /**
         * Caches the row's views. view_type is TYPE_LIST for every holder, since getItemViewType
         * never returns anything else.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView res_sno,res_mobile,res_amount,res_status;
            View viewHolder;
            int view_type;
            ImageView print_btn;
            public MyViewHolder(View itemView, int viewType) {
                super(itemView);
                if(viewType==TYPE_LIST) {
                    this.viewHolder=itemView;
                    view_type=TYPE_LIST;
                    res_sno =(TextView)itemView.findViewById(R.id.sno);
                    res_mobile =(TextView)itemView.findViewById(R.id.mobile_numb);
                    res_amount =(TextView)itemView.findViewById(R.id.amount);
                    res_status =(TextView)itemView.findViewById(R.id.status);
                    print_btn=(ImageView)itemView.findViewById(R.id.print_btn);
                }else if(viewType==TYPE_HEAD) {
                    view_type=TYPE_HEAD;
                }
            }
        }
    }


    /**
     * Asks the server to send an OTP for one voucher record, then shows the server's message
     * either way. It changes no fragment state.
     */
    class GenerateOTP extends AsyncTask<String, Void, String> {
        String msg,respo;
        boolean status;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        // This is executed in background thread
        @Override
        protected String doInBackground(String... args) {
            // Posts the stored username (getUserInfo() entry 2), password (entry 11) and the
            // record id to db.URL_GENERATE_OTP. The response string is kept in respo for
            // onPostExecute.
            HashMap mhashMap = new HashMap();
            mhashMap.put("username", db.getUserInfo().get(2));
            mhashMap.put("pass", db.getUserInfo().get(11));
            mhashMap.put("pinrecordid", args[0]);
            ConnectionBuilder servicehandler = new ConnectionBuilder();
            respo = servicehandler.methodPost(db.URL_GENERATE_OTP,mhashMap);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A null response means the request failed and shows "Technical Server Error". An
                // empty JSON array makes getJSONObject(0) throw, and the JSONException is only
                // logged.
                if(respo!=null) {
                    try {
                        JSONArray jsonArray = new JSONArray(respo);
                        if (jsonArray != null) {
                            // Only the first object is read. Both RESPONSE values show
                            // RESPONSE_MSG, so success and failure look the same to the user.
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            if (jsonObject.getBoolean("RESPONSE")) {

                                Toast.makeText(getActivity(), jsonObject.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), jsonObject.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the typed OTP for a voucher record. On success the server's RESPONSE_MSG object holds
     * the voucher data, which is then printed through the current printer mode.
     */
    class ValidateOTP extends AsyncTask<String, Void, String> {
        String msg,respo;
        boolean status;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        // This is executed in background thread
        @Override
        protected String doInBackground(String... args) {
            // Same credentials as GenerateOTP plus the typed OTP, posted to db.URL_VALIDATE_OTP.
            HashMap mhashMap = new HashMap();
            mhashMap.put("username", db.getUserInfo().get(2));
            mhashMap.put("pass", db.getUserInfo().get(11));
            mhashMap.put("pinrecordid", args[0]);
            mhashMap.put("otp", args[1]);
            ConnectionBuilder servicehandler = new ConnectionBuilder();
            respo = servicehandler.methodPost(db.URL_VALIDATE_OTP,mhashMap);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if(respo!=null) {
                    try {
                        JSONArray jsonArray = new JSONArray(respo);
                        if (jsonArray != null) {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            // On success the OTP dialog closes first. RESPONSE_MSG is read as an
                            // object with used_datetime, final_string_to_print, decimal_value,
                            // voucher_validity_in_days, batch_number, serial_number and
                            // pin_number.
                            if (jsonObject.getBoolean("RESPONSE")) {

                                dialogprint.dismiss();
                                JSONObject newJsonobject=jsonObject.getJSONObject("RESPONSE_MSG");
                                // The Bluetooth branch writes straight to the socket from
                                // onPostExecute, on the UI thread. A null mBluetoothSocket throws
                                // NullPointerException, which the catch below logs, so nothing
                                // prints.
                                if(db.getPrinterMode().equals("2")){
                                    try {

                                        // ESC/POS commands: ESC ! n selects the print mode, ESC a n the alignment
                                        byte[] NOR = {27, '!', 0};
                                        byte[] printCenter = {0x1b, 0x61, 0x01};
                                        byte[] printLeft = {0x1b, 0x61, 0x00};
                                        byte[] printRight = {0x1b, 0x61, 0x02};

                                        byte[] FontSize = new byte[]{27, 33, 0};
                                        FontSize[2] |= 0x08;

                                        final OutputStream outputStream = mBluetoothSocket.getOutputStream();
                                        // used_datetime is split on whitespace. A value without a
                                        // date and time part throws at date[1] before any bytes
                                        // are written.
                                        String[] date = (newJsonobject.getString("used_datetime")).split("\\s+");
                                        String date_time = date[0] + "              " + date[1] + "\n\n";

                                        // The reprint header is printed centered and enlarged,
                                        // then NOR returns to normal mode for the date line.
                                        outputStream.write(printCenter);
                                        outputStream.write(FontSize);
                                        String pinMsg = "Re-Print Receipt Copy\n\n";
                                        outputStream.write(pinMsg.getBytes());
                                        outputStream.write(NOR);
                                        outputStream.write(date_time.getBytes());

                                        try {
                                            Bitmap bitmap = BitmapFactory.decodeFile(MainActivity.selected_op_voucher_url);
                                            if (bitmap != null) {
                                                byte[] command = PrinterImageUtil.toPrinterBytes(bitmap);
                                                outputStream.write(printCenter);
                                                outputStream.write(command);
                                            } else {
                                                Log.e("Print Photo error", "the file isn't exists");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e("PrintTools", "the file isn't exists");
                                        }

                                        // merchantData is assembled over the following lines and
                                        // stored in printCopyContent rather than written to the
                                        // printer. The printed blocks are headerData, pinMsg and
                                        // trnDetails.
                                        String merchantData = "\n" + db.getUserInfo().get(6) + "\n" + db.getUserInfo().get(14) + "\n" + db.getUserInfo().get(10) + "\n";
                                        merchantData = merchantData + "------------------------------\n";
                                        String headerData = "\n\n" + db.getUserInfo().get(6) + "\n" + db.getUserInfo().get(14) + "\n" + db.getUserInfo().get(10) + "\n";
                                        headerData = headerData + "--------------------------------\n";
                                        headerData = headerData + "        Voucher Pincode \n\n";
                                        outputStream.write(printLeft);
                                        outputStream.write(headerData.getBytes());
                                        merchantData = merchantData + "        Voucher Pincode \n\n          " + newJsonobject.getString("final_string_to_print") + "\n\n";
                                        merchantData = merchantData + "      **** " + db.getUserInfo().get(12) + " " + newJsonobject.getString("decimal_value") + " ****\n\n";
                                        merchantData = merchantData + "          VALID " + newJsonobject.getString("voucher_validity_in_days") + " Days\n";
                                        merchantData = merchantData + "------------------------------\n";

                                        // The voucher PIN text and the value line are printed
                                        // centered in the enlarged mode, the largest text on the
                                        // receipt.
                                        outputStream.write(printCenter);
                                        outputStream.write(FontSize);
                                        pinMsg = newJsonobject.getString("final_string_to_print") + "\n\n";
                                        pinMsg = pinMsg + "**** " + db.getUserInfo().get(12).toUpperCase() + " " + newJsonobject.getString("decimal_value") + " ****\n";
                                        outputStream.write(pinMsg.getBytes());
                                        merchantData=merchantData+"BATCH: "+newJsonobject.getString("batch_number")+"\n";
                                        merchantData=merchantData+"S/N: "+newJsonobject.getString("serial_number")+"\n";
                                        merchantData=merchantData+"DevID: "+ db.deviceId()+"\n";
                                        merchantData=merchantData+"------------------------------\n";
                                        // Validity, batch, serial number and device ID are printed
                                        // left aligned in normal mode. The operator's instruction
                                        // text from MainActivity.selected_op_instruction is
                                        // appended.
                                        String trnDetails = "        VALID " + newJsonobject.getString("voucher_validity_in_days") + " Days\n";
                                        trnDetails = trnDetails + "------------------------------\n";
                                        trnDetails = trnDetails + "BATCH: " + newJsonobject.getString("batch_number") + "\n";
                                        trnDetails = trnDetails + "S/N: " + newJsonobject.getString("serial_number") + "\n";
                                        trnDetails = trnDetails + "DevID: " + db.deviceId() + "\n";
                                        trnDetails = trnDetails + "------------------------------\n";
                                        trnDetails = trnDetails + MainActivity.selected_op_instruction;

                                        outputStream.write(printLeft);
                                        outputStream.write(NOR);
                                        outputStream.write(trnDetails.getBytes());
                                        printCopyContent = merchantData;

                                        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                        try {
                                            // The QR payload is "V|" plus pin_number, encrypted
                                            // with MCrypt and hex-encoded, then drawn at 200 by
                                            // 200 pixels.
                                            String qrText=MCrypt.bytesToHex(mCrypt.encrypt("V|"+newJsonobject.getString("pin_number")));
                                            BitMatrix bitMatrix = multiFormatWriter.encode(qrText, BarcodeFormat.QR_CODE, 200, 200);
                                            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                                            if (bitmap != null) {
                                                byte[] command = PrinterImageUtil.toPrinterBytes(bitmap);
                                                outputStream.write(printCenter);
                                                outputStream.write(command);
                                            } else {
                                                Log.e("Print Photo error", "the file isn't exists");
                                            }
                                        } catch (WriterException e) {
                                            e.printStackTrace();
                                        }

                                        outputStream.write(FontSize);
                                        outputStream.write("\nWWW.RECHARGE.EXAMPLE\n\n".getBytes());

                                        try {
                                            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                            String footer="App Version : "+(int) PackageInfoCompat.getLongVersionCode(info) +" ("+info.versionName+")\n\n";
                                            outputStream.write(footer.getBytes());
                                            outputStream.write("\n".getBytes());
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                        // The same six single bytes that end a Bluetooth top-up
                                        // receipt, each reduced by intToByteArray.
                                        outputStream.write(intToByteArray(0x1D));
                                        outputStream.write(intToByteArray(0x68));
                                        outputStream.write(intToByteArray(0xa2));
                                        outputStream.write(intToByteArray(0x1D));
                                        outputStream.write(intToByteArray(0x77));
                                        outputStream.write(intToByteArray(0x02));
                                    } catch (Exception e) {
                                        Log.e("MainActivity", "Exe ", e);
                                    }
                                }else {
                                    // USB branch: the strings built here are passed to
                                    // printVoucherdata. The field printContent and
                                    // printCopyContent receive the batch and instruction text.
                                    printContent="";
                                    String[] date = (newJsonobject.getString("used_datetime")).split("\\s+");
                                    String date_time = date[0] + "          " + date[1] + "\n";
                                    String retailerData = "\n"+ db.getUserInfo().get(6)+"\n"+ db.getUserInfo().get(14)+"\n"+ db.getUserInfo().get(10)+"\n";
                                    retailerData = retailerData + "-----------------------\n             Voucher Pincode\n";
                                    String pinsData = newJsonobject.getString("final_string_to_print") + "\n\n";
                                    pinsData += "**** "+ db.getUserInfo().get(12).toUpperCase()+" " + newJsonobject.getString("decimal_value") + " ****";
                                    String copyContent = "BATCH: "+newJsonobject.getString("batch_number")+"\n";
                                    copyContent = copyContent + "S/N: " + newJsonobject.getString("serial_number") + "\n";
                                    copyContent = copyContent + "DevID: " + db.deviceId() + "\n";
                                    copyContent = copyContent + "-----------------------\n";
                                    copyContent = copyContent + MainActivity.selected_op_instruction;
                                    printContent = copyContent + "\n";
                                    printCopyContent = printContent;
                                    String trnDetails = "             VALID " + newJsonobject.getString("voucher_validity_in_days") + " Days\n";
                                    trnDetails = trnDetails + "-----------------------\n";
                                    trnDetails = trnDetails + "BATCH: " + newJsonobject.getString("batch_number") + "\n";
                                    trnDetails = trnDetails + "S/N: " + newJsonobject.getString("serial_number") + "\n";
                                    trnDetails = trnDetails + "DevID: " + db.deviceId() + "\n";
                                    trnDetails = trnDetails + "-----------------------";
                                    // Unlike the Bluetooth branch, the instruction text follows
                                    // the closing rule line with no newline in between.
                                    trnDetails = trnDetails + MainActivity.selected_op_instruction;

                                    try {
                                        String val = "V|"+newJsonobject.getString("pin_number");
                                        byte[] enc = mCrypt.encrypt(val);
                                        String qrText= MCrypt.bytesToHex(enc);
                                        printVoucherdata(printContent,qrText,date_time,retailerData,pinsData,trnDetails);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // A false RESPONSE shows the server's message and leaves the OTP
                                // dialog open so the user can try again.
                                Toast.makeText(getActivity(), jsonObject.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints one receipt on the USB thermal printer from a new thread. The order is bold centered
     * header, date, logo, retailer block, large PIN or amount block, details, an optional QR,
     * footer and app version, then a paper feed. Errors come back through MyHandler as in
     * contentPrintThread.
     */
    public void printVoucherdata(String printContent,String QRcode,String dateStr,String retailerData,String pinsData,String trnsData){
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The Runnable's run() is called directly, so its body runs on the new thread
                    // started around it, not on a third thread.
                    new Runnable() {

                        @Override
                        public void run() {
                            try {
                                //Initialize
                                mUsbThermalPrinter.reset();
                                //Set alignment
                                mUsbThermalPrinter.setAlgin(UsbThermalPrinter.ALGIN_LEFT);
                                //Set left margin
                                mUsbThermalPrinter.setLeftIndent(leftDistance);
                                //Set line spacing
                                mUsbThermalPrinter.setLineSpace(lineDistance);
                                //Set the font
                                if (wordFont == 4) {
                                    mUsbThermalPrinter.setFontSize(55);
                                } else if (wordFont == 3) {
                                    mUsbThermalPrinter.setTextSize(45);
                                } else if (wordFont == 2) {
                                    mUsbThermalPrinter.setTextSize(35);
                                } else if (wordFont == 1) {
                                    mUsbThermalPrinter.setTextSize(25);
                                }
                                //Set printing density
                                mUsbThermalPrinter.setGray(printGray);
                                // The header and date go out bold and centered. Bold is switched
                                // off before the date's printString, so the setting in force at
                                // printString decides how it prints.
                                mUsbThermalPrinter.setBold(true);

                                mUsbThermalPrinter.setAlgin(UsbThermalPrinter.ALGIN_MIDDLE);
                                mUsbThermalPrinter.addString("Re-Print Receipt Copy\n\n");
                                mUsbThermalPrinter.printString();
                                mUsbThermalPrinter.addString(dateStr);
                                mUsbThermalPrinter.setBold(false);
                                mUsbThermalPrinter.printString();
                                //Print the logo
                                try{
                                    // The logo again comes from the file path in
                                    // MainActivity.selected_op_voucher_url. Without it, the
                                    // receipt continues from the retailer block.
                                    Bitmap bitmap = BitmapFactory.decodeFile(MainActivity.selected_op_voucher_url);
                                    if(bitmap!=null){
                                        mUsbThermalPrinter.setGray(printGray);
                                        mUsbThermalPrinter.setAlgin(UsbThermalPrinter.ALGIN_MIDDLE);
                                        mUsbThermalPrinter.printLogo(bitmap,false);
                                    }else{
                                        Log.e("Print Photo error", "the file isn't exists");
                                    }
                                    //Set alignment
                                    mUsbThermalPrinter.setGray(printGray);
                                    mUsbThermalPrinter.setAlgin(UsbThermalPrinter.ALGIN_LEFT);
                                    mUsbThermalPrinter.addString(retailerData);
                                    mUsbThermalPrinter.printString();

                                    // The PIN or amount block prints at size 30, bold and
                                    // centered. Size 25 and normal weight are restored before the
                                    // details block.
                                    mUsbThermalPrinter.setAlgin(UsbThermalPrinter.ALGIN_MIDDLE);
                                    mUsbThermalPrinter.setTextSize(30);
                                    mUsbThermalPrinter.setBold(true);
                                    mUsbThermalPrinter.addString(pinsData);
                                    mUsbThermalPrinter.printString();

                                    mUsbThermalPrinter.setAlgin(UsbThermalPrinter.ALGIN_LEFT);
                                    mUsbThermalPrinter.setTextSize(25);
                                    mUsbThermalPrinter.setBold(false);
                                    mUsbThermalPrinter.addString(trnsData);

                                    mUsbThermalPrinter.printString();

                                    // An empty QRcode skips the QR image. Both current callers
                                    // pass an encrypted hex string.
                                    if(!QRcode.equals("")){
                                        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                        try {
                                            BitMatrix bitMatrix = multiFormatWriter.encode(QRcode, BarcodeFormat.QR_CODE, 200, 200);
                                            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                            Bitmap qrBitmap = barcodeEncoder.createBitmap(bitMatrix);
                                            if (qrBitmap != null) {
                                                mUsbThermalPrinter.setGray(printGray);
                                                mUsbThermalPrinter.setAlgin(UsbThermalPrinter.ALGIN_MIDDLE);
                                                mUsbThermalPrinter.printLogo(qrBitmap,false);
                                            } else {
                                                Log.e("Print Photo error", "the file isn't exists");
                                            }
                                        } catch (WriterException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    mUsbThermalPrinter.setBold(true);
                                    mUsbThermalPrinter.addString("         WWW.RECHARGE.EXAMPLE      \n");
                                    mUsbThermalPrinter.printString();

                                    try {
                                        PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                        mUsbThermalPrinter.addString("App Version : "+(int) PackageInfoCompat.getLongVersionCode(info) +" ("+info.versionName+")\n\n");
                                        mUsbThermalPrinter.printString();
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    // Feeds seven lines so the printed text clears the tear edge.
                                    // This is two more than contentPrintThread uses.
                                    mUsbThermalPrinter.walkPaper(7);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Result=e.toString();
                                if(Result.equals("com.telpo.tps550.api.printer.NoPaperException")){
                                    nopaper = true;
                                }else if(Result.equals("com.telpo.tps550.api.printer.OverHeatException")){
                                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                                }else{
                                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                                }
                            }finally {
                                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));
                                if(nopaper){
                                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                                    nopaper=false;
                                }
                            }
                        }
                    }.run();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of voucher PIN reports and appends them to the shared list. A page with no
     * PININFO elements marks the end of the data.
     */
    class GetPinsReport extends AsyncTask<String, Void, String> {
        String msg,respo;
        boolean status;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        // This is executed in background thread
        @Override
        protected String doInBackground(String... args) {
            ConnectionBuilder servicehandler = new ConnectionBuilder();
            // The URL is db.PINS_REPORT followed by the user id (getUserInfo() entry 1), the
            // selected operator id and the page offset from count.
            respo = servicehandler.methodGet(db.PINS_REPORT+args[0]+"&opr="+ MainActivity.selected_op_id+"&offset="+args[1]);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if(respo!=null) {
                    try {
                        // The response is parsed as XML from its bytes in the platform default
                        // charset. Any parse error falls to the catch, which also marks the end of
                        // the data.
                        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        Document document = documentBuilder.parse(new ByteArrayInputStream(respo.getBytes()));
                        if (document.getElementsByTagName("PININFO").getLength() > 0) {
                            // Row i takes the i-th USEDTIME, STATUS, FACEVALUE and other elements
                            // found anywhere in the document. Each PININFO is expected to hold
                            // exactly one of each tag, in order.
                            for (int i = 0; i < document.getElementsByTagName("PININFO").getLength(); i++) {
                                String time=document.getElementsByTagName("USEDTIME").item(i).getTextContent();
                                String status=document.getElementsByTagName("STATUS").item(i).getTextContent();
                                String value=document.getElementsByTagName("FACEVALUE").item(i).getTextContent();
                                String serialNo=document.getElementsByTagName("SERIALNO").item(i).getTextContent();
                                String reprint=document.getElementsByTagName("REPRINT_OPTION").item(i).getTextContent();
                                String recordId=document.getElementsByTagName("RECORDID").item(i).getTextContent();
                                String otpmobile=document.getElementsByTagName("OTP_ON_MOBILE").item(i).getTextContent();

                                // Built as a "Pins" row. The adapter then uses the status colour
                                // rules and the reprint flag for voucher PINs.
                                Topup_Modal modal=new Topup_Modal(serialNo,value,status,time,"Pins",reprint,recordId,otpmobile);
                                details_modal.add(modal);
                            }
                            // Because the list only grows here, the size check passes after any
                            // page that added rows. Detection is then re-armed through setLoaded.
                            if(details_modal.size()>0){
                                recentTopupAdapter.notifyDataSetChanged();
                                recentTopupAdapter.setLoaded();
                            }
                        } else {
                            // An empty page stops further loading until a tab tap resets
                            // loadMoreDate.
                            loadMoreDate=true;
                            Toast.makeText(getActivity(), "Sorry No More Data ! Reached to end", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadMoreDate=true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches one page of top-up transactions in the same way as GetPinsReport, but reads
     * TRANSACTIONINFO rows.
     */
    class GetTransactionReport extends AsyncTask<String, Void, String> {
        String msg,respo;
        boolean status;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        // This is executed in background thread
        @Override
        protected String doInBackground(String... args) {
            ConnectionBuilder servicehandler = new ConnectionBuilder();
            // Same query shape as the PIN report, but with db.TRANSACTION_REPORT as the base.
            respo = servicehandler.methodGet(db.TRANSACTION_REPORT+args[0]+"&opr="+ MainActivity.selected_op_id+"&offset="+args[1]);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if(respo!=null) {
                    try {
                        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        Document document = documentBuilder.parse(new ByteArrayInputStream(respo.getBytes()));
                        if (document.getElementsByTagName("TRANSACTIONINFO").getLength() > 0) {
                            // Each row pairs the i-th UPDATEDTIME, STATUS, AMOUNT, RELOADNO,
                            // DTTXNID and OPRTXNID elements of the whole document.
                            for (int i = 0; i < document.getElementsByTagName("TRANSACTIONINFO").getLength(); i++) {
                                String time=document.getElementsByTagName("UPDATEDTIME").item(i).getTextContent();
                                String status=document.getElementsByTagName("STATUS").item(i).getTextContent();
                                String value=document.getElementsByTagName("AMOUNT").item(i).getTextContent();
                                String mobile=document.getElementsByTagName("RELOADNO").item(i).getTextContent();
                                String dtxnId=document.getElementsByTagName("DTTXNID").item(i).getTextContent();
                                String optxnId=document.getElementsByTagName("OPRTXNID").item(i).getTextContent();

                                // Built as a "topup" row with an empty OTP mobile. The two
                                // transaction IDs take the slots the adapter prints as DTxID and
                                // OPTxID.
                                Topup_Modal modal=new Topup_Modal(mobile,value,status,time,"topup",dtxnId,optxnId,"");
                                details_modal.add(modal);
                            }
                            if(details_modal.size()>0){
                                recentTopupAdapter.notifyDataSetChanged();
                                recentTopupAdapter.setLoaded();
                            }
                        } else {
                            loadMoreDate=true;
                            Toast.makeText(getActivity(), "Sorry No More Data ! Reached to end", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
