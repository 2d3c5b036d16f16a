/*
 * Lists a retailer's earlier voucher sales once a one-time code is confirmed, and reprints a
 * chosen sale on one of several receipt printers. When the view is created it opens the code
 * dialog. GenerateOTP asks the server for a code for a mobile number. ValidateOTP posts the number
 * and code and fills pins_modal, which PinsItemAdapter shows as rows, each with a print button.
 * That button runs GetPrintData for the row's sale reference. Each returned voucher is printed
 * through the Bluetooth PrintService when db.getPrinterMode() is "2", and otherwise is queued on
 * the bound IPosPrinterService through printVoucherdataalps, whose status broadcasts are handled
 * through alpshandler and iHandlerIntent.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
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
import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.smartdevicesdk.btprinter.ICoallBack;
import com.smartdevicesdk.btprinter.PrintService;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import info.brasanor.slidingmenu.model.ConnectionBuilder;
import info.brasanor.slidingmenu.model.OnLoadMoreListener;
import info.brasanor.slidingmenu.model.Rrprint_item_Modal;
import info.brasanor.slidingmenu.model.Topup_Modal;
import com.a.a.PrinterImageUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

import utils.BubbleProgressBar;
import utils.HandlerUtils;
import utils.MCrypt;
import utils.MemInfo;
import utils.PrintCommand;
import utils.ThreadPoolManager;

public class RePrintScreenFragment extends Fragment {
    /**
     * Local store read for user-info fields by index, the printer mode, the device id and operator
     * image paths. It is created in onCreateView, so every member that reads it depends on the
     * view having been created first.
     */
    DatabaseHandler db;
    BubbleProgressBar bubble_progress;
    RecyclerView recyclerView;
    PinsItemAdapter pinsItemAdapter;
    /**
     * This is the same list instance handed to PinsItemAdapter, so ValidateOTP can append to it
     * and then notify the adapter. Assigning a new list here would leave the adapter showing the
     * old one.
     */
    ArrayList<Rrprint_item_Modal> pins_modal;
    ArrayList<Topup_Modal> details_modal;
    Button printtext;
    ImageView operator_banner, icon;
    LinearLayout direct_topup, voucher;

    /**
     * Holds the current code dialog. Each printRequestDialog call builds a new Dialog and stores
     * it here, and GetPrintData and ValidateOTP dismiss whichever one is current when the server
     * answers RESPONSE true.
     */
    Dialog dialogprint;
    LinearLayout otplayout;
    ProgressDialog dialog;

    private String Result;
    /**
     * Cache of the last status read by getPrinterStatus. It stays 0 until a call reaches a bound
     * service.
     */
    private int printerStatus = 0;

    /**
     * Passed as the callback to every IPos service call. It is created only in the non-"2" branch
     * of onCreateView, and both of its methods ignore what the service reports.
     */
    private IPosPrinterCallback callback = null;
    private static final int REQUEST_ENABLE_BT = 2;
    BluetoothDevice mBluetoothDevice;
    PrintService printService;
    /**
     * Request codes for startActivityForResult. onActivityResult switches on these and on IMAGE to
     * continue the Bluetooth enable, device choice and image pick flows.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private ProgressDialog mBluetoothConnectProgressDialog;

    /**
     * Text assembled by GetPrintData on the IPos path, made of batch, serial, device id and
     * instruction lines. contentPrintThread prints whatever this holds when it runs.
     */
    private String printContent;
    private String printCopyContent;
    private String printVersion;
    /**
     * Set for each voucher in GetPrintData from db.getOperatorLocalUrl: index 0 is the operator
     * image path and index 1 is the instruction text. When a lookup returns nothing, the values
     * from the previous voucher stay in place and are printed again.
     */
    private String selected_op_instruction_local;
    private String selected_op_voucher_url_local;
    /**
     * Bluetooth address of the device picked in DeviceListActivity, stored by onActivityResult
     * under REQUEST_CONNECT_DEVICE.
     */
    String btmacAddress = "";

    /**
     * Request code whose result onActivityResult turns into a file path and prints as an image.
     */
    private static final int IMAGE = 101;
    /**
     * Broadcast actions from the IPos printer service. IPosPrinterStatusListener maps each one to
     * the MSG_ code of the same meaning below.
     */
    private final String PRINTER_NORMAL_ACTION = "com.iposprinter.iposprinterservice.NORMAL_ACTION";
    private final String PRINTER_PAPERLESS_ACTION = "com.iposprinter.iposprinterservice.PAPERLESS_ACTION";
    private final String PRINTER_PAPEREXISTS_ACTION = "com.iposprinter.iposprinterservice.PAPEREXISTS_ACTION";
    private final String PRINTER_THP_HIGHTEMP_ACTION = "com.iposprinter.iposprinterservice.THP_HIGHTEMP_ACTION";
    private final String PRINTER_THP_NORMALTEMP_ACTION = "com.iposprinter.iposprinterservice.THP_NORMALTEMP_ACTION";
    private final String PRINTER_MOTOR_HIGHTEMP_ACTION = "com.iposprinter.iposprinterservice.MOTOR_HIGHTEMP_ACTION";
    private final String PRINTER_BUSY_ACTION = "com.iposprinter.iposprinterservice.BUSY_ACTION";
    private final String PRINTER_CURRENT_TASK_PRINT_COMPLETE_ACTION = "com.iposprinter.iposprinterservice.CURRENT_TASK_PRINT_COMPLETE_ACTION";

    /**
     * Message codes that IPosPrinterStatusListener sends to alpshandler.
     * MSG_MOTOR_HIGH_TEMP_INIT_PRINTER is not sent by the receiver; iHandlerIntent schedules it
     * itself after a motor overheat.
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

    private final int DEFAULT_LOOP_PRINT = 0;
    private final int PRINTER_NORMAL = 0;
    /**
     * Reset to DEFAULT_LOOP_PRINT by iHandlerIntent when the printer reports low paper or an
     * overheated motor.
     */
    private int loopPrintFlag = DEFAULT_LOOP_PRINT;
    private byte loopContent = 0;
    private int printDriverTestCount = 0;

    /**
     * Runs the messages that alpshandler receives. A normal report refreshes printerStatus. Low
     * paper and motor overheat reset loopPrintFlag, and overheat also schedules a printer re-init.
     * Every other code returns without changing any state.
     */
    private HandlerUtils.IHandlerIntent iHandlerIntent = new HandlerUtils.IHandlerIntent() {
        @Override
        public void handlerIntent(Message msg) {
            switch (msg.what) {
                case MSG_TEST:
                    break;
                case MSG_IS_NORMAL:
                    // The return value is dropped here; the call matters only because it updates
                    // the printerStatus cache.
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
                case MSG_THP_TEMP_NORMAL:

                    break;
                case MSG_MOTOR_HIGH_TEMP:
                    loopPrintFlag = DEFAULT_LOOP_PRINT;
                    // re-initialise the printer three minutes after the motor overheated
                    alpshandler.sendEmptyMessageDelayed(MSG_MOTOR_HIGH_TEMP_INIT_PRINTER, 3 * 60 * 1000);
                    break;
                case MSG_MOTOR_HIGH_TEMP_INIT_PRINTER:
                    // printerInit runs its service call on the ThreadPoolManager pool, not on the
                    // handler's thread.
                    printerInit();
                    break;
                case MSG_CURRENT_TASK_PRINT_COMPLETE:

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Message codes for MyHandler, posted by printVoucherdata and contentPrintThread. PRINTERR has
     * no case of its own in MyHandler, so it ends in the default branch and shows the "Print
     * Error!" toast.
     */
    private final int NOPAPER = 3;         // 打印头开盖或者缺纸
    private final int LOWBATTERY = 4;         // 电池电量低
    private final int PRINTVERSION = 5; // 打印机固件版本号
    private final int PRINTBARCODE = 6; // 打印条形码
    private final int PRINTQRCODE = 7; // 打印二维码
    private final int PRINTPAPERWALK = 8;         // 打印纸张走纸
    private final int PRINTCONTENT = 9;         // 打印设置的内容
    private final int CANCELPROMPT = 10;         // 取消提示框
    private final int PRINTERR = 11;         // 打印异常
    private final int OVERHEAT = 12;         // 打印头高温
    private final int MAKER = 13;         // 获取打印机厂商
    private final int PRINTPICTURE = 14;         // 打印图片
    private final int NOBLACKBLOCK = 15;         // 打印机没有找到定位黑标


    private ProgressDialog progressDialog;
    /**
     * Layout values that each USB thermal print applies after reset. lineDistance is never
     * assigned, so it passes 0.
     */
    private int leftDistance = 0;
    private int lineDistance;
    /**
     * Chooses the text size in the USB print paths: 1 gives 25, 2 gives 35, 3 gives 45, and 4
     * calls setFontSize(55) instead. It starts at 1, so text prints at size 25.
     */
    private int wordFont = 1;
    /**
     * Passed to setGray before the text and again before every image in the USB paths.
     */
    private int printGray = 3;
    /**
     * Set by a USB print's catch block when the printer reports no paper. The matching finally
     * block reads it and clears it, so the no-paper dialog is posted once per failed job.
     */
    private Boolean nopaper = false;
    private boolean LowBattery = false;
    /**
     * Target of the status messages from the USB thermal print paths.
     */
    MyHandler handler;
    /**
     * Created only in the IPos branch of onCreateView. onDestroyView uses it being non-null to
     * decide whether there is a service binding and a receiver to release.
     */
    private HandlerUtils.MyHandler alpshandler;
    private BluetoothSocket mBluetoothSocket;

    private UUID applicationUUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    String TAG = "SelectedMNO";

    /**
     * Runs when the fragment object is constructed, before any view exists, and records this
     * screen's name in the static MainActivity.str.
     */
    public RePrintScreenFragment() {
        MainActivity.str = "SelectedMNOChooseScreenFragment";
    }

    /**
     * Raised by one, 5 s after each onLoadMore call, for as long as loadMoreDate is false.
     */
    int count = 0;
    /**
     * ValidateOTP sets loadMoreDate when the server answers RESPONSE false or when handling the
     * reply throws. After that, onLoadMore shows a toast instead of scheduling the count step.
     */
    boolean fromreport = false, loadMoreDate=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reprint_screen, container, false);

        icon = (ImageView) rootView.findViewById(R.id.icon);
        operator_banner = (ImageView) rootView.findViewById(R.id.operator_banner);
        db = new DatabaseHandler(getActivity());
        bubble_progress = (BubbleProgressBar) rootView.findViewById(R.id.bubble_progress);
        // mCrypt is used by topUpPrint and GetPrintData, so those work only after the view has
        // been created.
        mCrypt = new MCrypt();

        MainActivity.appversion.setVisibility(View.GONE);

        direct_topup = (LinearLayout) rootView.findViewById(R.id.direct_topup);
        voucher = (LinearLayout) rootView.findViewById(R.id.voucher);

        // Both navigation buttons close the Bluetooth socket before leaving. An exception while
        // closing is logged, and the fragment is still replaced.
        direct_topup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                    }
                } catch (Exception e) {

                    Log.e("Tag", "Exe ", e);

                }
                Fragment fragment = new SelectedMNOScreenFirstFragment();

                FragmentManager frgManager = getFragmentManager();
                // The replacement is not added to the back stack.
                frgManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });

        voucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                    }
                } catch (Exception e) {

                    Log.e("Tag", "Exe ", e);

                }
                Fragment fragment = new VoucherSaleFragment();

                FragmentManager frgManager = getFragmentManager();
                frgManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });


        details_modal = new ArrayList<>();
        pins_modal = new ArrayList<>();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Turning off nested scrolling lets an enclosing scroll container scroll this list. The
        // fixed-size flag tells RecyclerView that content changes do not resize the view.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // PinsItemAdapter's constructor reads recyclerView.getLayoutManager() and casts it to
        // LinearLayoutManager, so setLayoutManager must be called before this line.
        pinsItemAdapter = new PinsItemAdapter(recyclerView, getActivity(), pins_modal);
        recyclerView.setAdapter(pinsItemAdapter);

        pinsItemAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // No request is sent from here. While more data is expected, the only effect is
                // that count rises by one after 5000 ms; once loadMoreDate is true, a toast is
                // shown instead.
                if (!loadMoreDate) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            count = count + 1;
                        }
                    }, 5000);
                } else {
                    Toast.makeText(getActivity(), "Loading data completed", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // The code dialog opens as soon as the view is built, with empty pins and sale-ref
        // arguments. The list stays empty until a code has been validated.
        printRequestDialog("","");

        TextView recharge_report = (TextView) rootView.findViewById(R.id.recharge_report);
        TextView voucher_report = (TextView) rootView.findViewById(R.id.voucher_report);


        dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.idcard_czz);
        dialog.setMessage(getText(R.string.watting));
        dialog.setCancelable(false);


        // A printer mode of "2" selects the Bluetooth PrintService. Any other value binds the IPos
        // printer service and registers for its status broadcasts.
        if(db.getPrinterMode().equals("2")) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Toast.makeText(getActivity(), "Please Connect to printer", Toast.LENGTH_SHORT).show();
            } else {
                // When Bluetooth is off, the system is asked to turn it on. The PrintService is
                // then created in onActivityResult under REQUEST_ENABLE_BT, not here.
                if (!mBluetoothAdapter.isEnabled()) {

                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                }
                else
                {
                            // The same PrintService setup, a status callback plus the print
                            // language, is repeated in onActivityResult; a change here should be
                            // made in both places.
                            printService = new PrintService(getActivity());

                            printService.setOnPrinterStatus(new ICoallBack() {
                                @Override
                                public void onPrinterStatus(int state, String message) {
                                    switch (state) {
                                        case 3:
                                            // sound the buzzer when the printer reports it is connected
                                            printService.write(PrintCommand.set_Buzzer(2,1));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                            printService.setPrint_Language("CP936", 15);
                }
            }
            if (mBluetoothAdapter != null) {
                // Runs on the UI thread and waits 100 ms for each bonded device it tries.
                onStartSetUp();
            }
        }
        else
        {
            // The handler must exist before the receiver is registered below, because every
            // broadcast is passed on to it.
            alpshandler = new HandlerUtils.MyHandler(iHandlerIntent);

            // Both callbacks do nothing, so the results and strings the service reports are
            // dropped.
            callback = new IPosPrinterCallback.Stub() {

                @Override
                public void onRunResult(final boolean isSuccess) throws RemoteException {
                }

                @Override
                public void onReturnString(final String result) throws RemoteException {
              }
            };

            // bind service
            Intent intent = new Intent();
            // Binding by explicit package and action. mIPosPrinterService stays null until
            // connectService.onServiceConnected runs, which happens asynchronously after this call
            // returns.
            intent.setPackage("com.iposprinter.iposprinterservice");
            intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
            getActivity().bindService(intent, connectService, Context.BIND_AUTO_CREATE);

            // Only the actions added here reach IPosPrinterStatusListener.
            IntentFilter printerStatusFilter = new IntentFilter();
            printerStatusFilter.addAction(PRINTER_NORMAL_ACTION);
            printerStatusFilter.addAction(PRINTER_PAPERLESS_ACTION);
            printerStatusFilter.addAction(PRINTER_PAPEREXISTS_ACTION);
            printerStatusFilter.addAction(PRINTER_THP_HIGHTEMP_ACTION);
            printerStatusFilter.addAction(PRINTER_THP_NORMALTEMP_ACTION);
            printerStatusFilter.addAction(PRINTER_MOTOR_HIGHTEMP_ACTION);
            printerStatusFilter.addAction(PRINTER_BUSY_ACTION);
            getActivity().registerReceiver(IPosPrinterStatusListener, printerStatusFilter);
        }
        return rootView;
   }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the IPos path's binding and receiver, made in onCreateView
        if (alpshandler != null) {
            getActivity().unbindService(connectService);
            getActivity().unregisterReceiver(IPosPrinterStatusListener);
        }
    }


    /**
     * Shown by MyHandler on NOPAPER. It cannot be dismissed by cancelling, and its button only
     * closes it.
     */
    private void noPaperDlg() {//no paper notice
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle(getString(R.string.noPaper));
        dlg.setMessage(getString(R.string.noPaperNotice));
        dlg.setCancelable(false);
        dlg.setPositiveButton(R.string.sure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                    }
                });
        dlg.show();
    }
    UsbThermalPrinter mUsbThermalPrinter;
    BluetoothAdapter mBluetoothAdapter;
    MCrypt mCrypt;
    /**
     * The worker thread only posts the job back to the UI thread, so every printer call below runs
     * on the UI thread. The output is a centred title, the date, the operator logo, retailerData,
     * pinsData in larger bold type, trnsData, an optional QR code and two footer lines.
     */
    public void printVoucherdata(final String title, final String QRcode, final String dateStr, final String retailerData, final String pinsData, final String trnsData) {
        try {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                                try {

                                    // Each job starts from reset and then applies alignment,
                                    // indent, line space, text size from wordFont and gray level,
                                    // so settings left by an earlier job do not carry over.
                                    mUsbThermalPrinter.reset();
                                    mUsbThermalPrinter.setAlgin(0);
                                mUsbThermalPrinter.setLeftIndent(leftDistance);
                                mUsbThermalPrinter.setLineSpace(lineDistance);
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

                                mUsbThermalPrinter.setBold(true);

                                mUsbThermalPrinter.setAlgin(1);
                                mUsbThermalPrinter.addString("Re-Print Receipt Copy\n\n");
                                mUsbThermalPrinter.printString();

                                mUsbThermalPrinter.addString(dateStr);
                                mUsbThermalPrinter.setBold(false);

                                mUsbThermalPrinter.printString();

                                    // This inner try catches every failure from the logo onward
                                    // and only prints the stack trace. The outer catch, with its
                                    // status messages, therefore sees only failures from the reset
                                    // through the date lines.
                                    try {
                                        // Uses the image path from the most recent GetPrintData
                                        // lookup. A missing or undecodable file gives null, and
                                        // the logo is skipped with a log entry.
                                        Bitmap bitmap = BitmapFactory.decodeFile(selected_op_voucher_url_local);

                                        if (bitmap != null) {
                                            mUsbThermalPrinter.setGray(printGray);
                                            mUsbThermalPrinter.setAlgin(1);
                                            mUsbThermalPrinter.printLogo(bitmap,false);
                                        } else {
                                            Log.e("Print Photo error", "the file isn't exists");
                                        }

                                        mUsbThermalPrinter.setGray(printGray);

                                        mUsbThermalPrinter.setAlgin(0);
                                        mUsbThermalPrinter.addString(retailerData);
                                        mUsbThermalPrinter.printString();

                                        mUsbThermalPrinter.setAlgin(1);
                                        // The pins block prints centred and bold at size 30. The
                                        // transaction block then goes back to left alignment, size
                                        // 25 and normal weight.
                                        mUsbThermalPrinter.setTextSize(30);
                                        mUsbThermalPrinter.setBold(true);
                                        mUsbThermalPrinter.addString(pinsData);
                                        mUsbThermalPrinter.printString();

                                        mUsbThermalPrinter.setAlgin(0);
                                        mUsbThermalPrinter.setTextSize(25);
                                        mUsbThermalPrinter.setBold(false);
                                        mUsbThermalPrinter.addString(trnsData);
                                        mUsbThermalPrinter.printString();


                                        // A QR code is printed only for a non-empty value, encoded
                                        // at a requested 100 by 100. A WriterException skips just
                                        // the QR code, and the footer still prints.
                                        if(!QRcode.equals(""))
                                        {

                                            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                            try {
                                                BitMatrix bitMatrix = multiFormatWriter.encode(QRcode, BarcodeFormat.QR_CODE, 100, 100);
                                                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                                Bitmap bitmapQR = barcodeEncoder.createBitmap(bitMatrix);

                                                if (bitmapQR != null) {
                                                    mUsbThermalPrinter.setGray(printGray);
                                                    mUsbThermalPrinter.setAlgin(1);
                                                    mUsbThermalPrinter.printLogo(bitmapQR, false);
                                                } else {
                                                    Log.e("Print Photo error", "the file isn't exists");
                                                }

                                            } catch (WriterException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        mUsbThermalPrinter.setBold(true);
                                        mUsbThermalPrinter.addString("         examplo.example/app      \n");
                                        mUsbThermalPrinter.printString();

                                        mUsbThermalPrinter.setBold(true);
                                        mUsbThermalPrinter.addString("         <<<<< Thank You >>>>>      \n");
                                        mUsbThermalPrinter.printString();
                                        // Feeds 7 units of paper after the last line.
                                        mUsbThermalPrinter.walkPaper(7);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // An exception's toString is exactly its class name only when
                                    // its message is null, because otherwise ": message" is
                                    // appended. These comparisons therefore match only such
                                    // exceptions; any other exception posts PRINTERR.
                                    Result = e.toString();
                                    if (Result.equals("com.telpo.tps550.api.printer.NoPaperException")) {

                                        nopaper = true;

                                    } else if (Result.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                                        handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                                    } else {
                                        handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                                    }

                                } finally {
                                    // CANCELPROMPT is posted before NOPAPER so the progress dialog
                                    // closes before the no-paper dialog opens. nopaper is cleared
                                    // so the next job starts with it false.
                                    handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));

                                    if (nopaper) {

                                        handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                                        nopaper = false;

                                    }

                                }
                        }
                    });

                }
            });

            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the name and address of each bonded device. An empty set logs nothing.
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
     * One Intent is reused, and its address extra is overwritten for each device. Once a device
     * connects, the remaining ones are only logged. For example, with bonded devices A, B and C,
     * if B connects within its 100 ms wait, C is only logged. If none connects, all are tried and
     * nothing is reported.
     */
    public void onStartSetUp() {

        // try the bonded devices one after another until the printer is connected
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        boolean connected = false;
        Intent intent = new Intent();
        if (mPairedDevices.size() > 0) {

            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  "
                        + mDevice.getAddress());
                if (!connected) {
                    try {

                        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mDevice.getAddress());

                        printService.connectDevice(intent, true);
                        // A connection that is not up within these 100 ms counts as failed, and
                        // the next bonded device is tried.
                        Thread.sleep(100);
                        if (printService.isConnected())
                        {
                            connected = true;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Set and cleared by connectService. It is null before the bind completes and after the
     * service disconnects.
     */
    private IPosPrinterService mIPosPrinterService;
    // IPos vouchers print one at a time, off the UI thread
    private static final ExecutorService printQueue = Executors.newSingleThreadExecutor();
    private ServiceConnection connectService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIPosPrinterService = IPosPrinterService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIPosPrinterService = null;
       }
    };

    /**
     * Index into imageTypeArray. 0 selects "RASTER". Only "RASTER" and "GRAY" produce output in
     * onActivityResult and GetPrintData; "Discrete" and "POINT" print nothing.
     */
    int imageType = 0;

    final String[] imageTypeArray = new String[]{"RASTER", "Discrete",
            "GRAY", "POINT"};

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE: {//device list activity return
                // A cancelled device choice leaves the address and the connection unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    //Get the device's Bluetooth address
                    btmacAddress = data
                            .getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    printService.connectDevice(data, true);
                }
            }
            break;

            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {

                    // After Bluetooth is turned on, the PrintService is built and
                    // DeviceListActivity is opened. Its result returns here under
                    // REQUEST_CONNECT_DEVICE and is handed to connectDevice.
                    printService = new PrintService(getActivity());

                    printService.setOnPrinterStatus(new ICoallBack() {
                        @Override
                        public void onPrinterStatus(int state, String message) {
                            switch (state) {
                                case 3:
                                    // sound the buzzer when the printer reports it is connected
                                    printService.write(PrintCommand.set_Buzzer(2,1));
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    printService.setPrint_Language("CP936", 15);

                    ListPairedDevices();
                    Intent connectIntent = new Intent(getActivity(),
                            DeviceListActivity.class);
                    startActivityForResult(connectIntent,
                            REQUEST_CONNECT_DEVICE);
                }
                break;
            case IMAGE: {
                if (data != null) {
                    // Resolves the picked image to a file path through the MediaStore DATA column,
                    // reading the first row only. A null result intent is ignored.
                    Uri uri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getActivity().getContentResolver().query(
                            uri, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String imgPath = cursor.getString(columnIndex);
                    cursor.close();
                    Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                    // With imageType 0 this reaches printRasterImage. "GRAY" uses printGrayImage,
                    // and the other two names print nothing.
                    if (!imageTypeArray[imageType].equals("POINT")) {
                        if (imageTypeArray[imageType].equals("GRAY")) {
                            printService.printGrayImage(bitmap);
                        } else if (imageTypeArray[imageType].equals("RASTER")) {
                            printService.printRasterImage(bitmap);
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }
       /**
        * Requires mBluetoothSocket. With type "Pins" it only reopens the code dialog. Any other
        * type builds a top-up receipt on a new thread and writes it as raw bytes, command arrays
        * and text, to the socket's output stream.
        */
       public void topUpPrint (final String type, final String datestr, final String tmobile, final String tamount, final String pinCount, final String saleRef, final String dtxnid, final String optxnid)
       {
           if(mBluetoothSocket == null) {
               Toast.makeText(getActivity(), "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
           }
           else if(type.equals("Pins"))
           {
               printRequestDialog(pinCount,saleRef);
           }
           else {
               new Thread() {
                   public void run() {
                       try {


                           // bold and normal start as the same print-mode command. Only bold gets the
                           // 0x08 bit below, so writing bold switches to bold and writing normal
                           // switches back to normal.
                           byte[] bold = new byte[]{0x1B, 0x21, 0x00};
                           byte[] normal = new byte[]{0x1B, 0x21, 0x00};  // normal size text
                           byte[] center = {0x1B, 0x61, 1};
                           byte[] align_left = {0x1B, 0x61, 0};
                           byte[] align_right = {0x1B, 0x61, 2};

                           bold[2] |= 0x08;  // bold text


                           // A receipt with an empty amount and a non-empty mobile is not printed.
                           // When both are empty, printing goes ahead.
                           if (tamount.equals("") && !tmobile.equals(""))
                               Toast.makeText(getActivity(), "Sorry no topup to print", Toast.LENGTH_SHORT).show();
                           else {

                               OutputStream mmOutputStream = mBluetoothSocket.getOutputStream();

                               // datestr is split on runs of whitespace and needs at least two
                               // parts; for example "A B" gives date A and time B. A single part
                               // throws ArrayIndexOutOfBoundsException, which the outer catch
                               // logs, and because the split comes before the first write, nothing
                               // is printed.
                               String[] datesplit = datestr.split("\\s+");
                               String date = datesplit[0];
                               String time = datesplit[1];

                               String date_time = "  Re-Print Receipt Copy" + "\n\n";
                               date_time += date + "             " + time + "\n\n";
                               mmOutputStream.write(date_time.getBytes());

                               try {
                                   Bitmap bitmap = BitmapFactory.decodeFile(selected_op_voucher_url_local);

                                   // The image bytes are written after the centre command. A
                                   // missing file is logged and skipped, and the receipt
                                   // continues.
                                   if (bitmap != null) {
                                       byte[] command = PrinterImageUtil.toPrinterBytes(bitmap);
                                       mmOutputStream.write(center);
                                       mmOutputStream.write(command);
                                   } else {
                                       Log.e("Print Photo error", "the file isn't exists");
                                   }

                               } catch (Exception e) {

                                   e.printStackTrace();
                                   Log.e("PrintTools", "the file isn't exists");
                               }

                               String retailerData = "\n\nRetailer Name: " + db.getUserInfo().get(6) + "\n" + "Phone: " + db.getUserInfo().get(10) + "\n";
                               retailerData += "--------------------------------\n";

                               // Prints user-info fields 6, 14 and 10, a rule and the E-TOPUP
                               // heading, aligned left.
                               String billerInfo = "\n\n" + db.getUserInfo().get(6) + "\n" + db.getUserInfo().get(14) + "\n" + db.getUserInfo().get(10) + "\n--------------------------------\n            E-TOPUP\n\n";
                               mmOutputStream.write(align_left);
                               mmOutputStream.write(billerInfo.getBytes());

                               // Index 12 of getUserInfo() is upper-cased. A
                               // null there throws and ends the receipt at this point.
                               String amountInfo = "**** " + db.getUserInfo().get(12).toUpperCase() + " " + tamount + " ****\n\nMobile No. " + tmobile + "\n";

                               // The amount line is centred and bold. Writing normal at the next
                               // block switches back to regular weight.
                               mmOutputStream.write(center);
                               mmOutputStream.write(bold);
                               mmOutputStream.write(amountInfo.getBytes());

                               String txidInfo = "--------------------------------\nRecharge Successful\n--------------------------------\nOPTxID: " + optxnid
                                       + "\nDTxID: " + dtxnid + "\nDevID: " + db.deviceId() + "\n--------------------------------";

                               mmOutputStream.write(align_left);
                               mmOutputStream.write(normal);
                               mmOutputStream.write(txidInfo.getBytes());


                               // The QR code is printed only when a mobile number is present,
                               // encoding that number as plain text at a requested 100 by 100.
                               if (!tmobile.equals("")) {
                                   MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                   try {
                                       String cypher = MCrypt.bytesToHex(mCrypt.encrypt("T|" + tmobile));
                                       BitMatrix bitMatrix = multiFormatWriter.encode(tmobile, BarcodeFormat.QR_CODE, 100, 100);
                                       BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                       Bitmap bitmap1 = barcodeEncoder.createBitmap(bitMatrix);

                                       if (bitmap1 != null) {
                                           byte[] command = PrinterImageUtil.toPrinterBytes(bitmap1);
                                           mmOutputStream.write(center);
                                           mmOutputStream.write(command);

                                       } else {
                                           Log.e("Print Photo error", "the file isn't exists");
                                       }


                                   } catch (WriterException e) {
                                       e.printStackTrace();
                                   }

                               }
                               // The footer is bold, followed by the app version line. If the
                               // package cannot be found, the version line is skipped.
                               mmOutputStream.write(bold);
                               mmOutputStream.write("examplo.example/app\n\n".getBytes());
                               try {
                                   PackageInfo packageInfo;
                                   packageInfo = getActivity().getPackageManager().getPackageInfo(
                                           getActivity().getPackageName(), 0);

                                   // The long version code is cast to int, so a version code of 42
                                   // prints as "App Version : 42 (name)".
                                   String appVesion = "App Version : " + (int) PackageInfoCompat.getLongVersionCode(packageInfo) + " ("
                                           + packageInfo.versionName + ")" + "\n\n";
                                   mmOutputStream.write(appVesion.getBytes());
                                   mmOutputStream.write("\n".getBytes());
                               } catch (PackageManager.NameNotFoundException e) {
                                   e.printStackTrace();
                               }

                               mmOutputStream.write(intToByteArray(29));  // 29 /GS
                               mmOutputStream.write(intToByteArray(104)); // 104 /h
                               mmOutputStream.write(intToByteArray(162)); // 162 /h size
                               mmOutputStream.write(intToByteArray(29));  // 29 /GS
                               mmOutputStream.write(intToByteArray(119)); // 119 /w
                               mmOutputStream.write(intToByteArray(2));   // 2   /w size
                           }

                       } catch (Exception e) {
                           Log.e("MainActivity", "Exe ", e);
                       }
                   }
               }.start();
           }
       }


    /**
     * Returns the lowest byte of the value's big-endian four-byte form and prints all four bytes
     * to System.out. For 162 the bytes are 00 00 00 A2, so the result is the signed byte -94, and
     * OutputStream.write sends it as A2. Values above 255 lose their upper bytes; for example, 300
     * gives 44.
     */
    public static byte intToByteArray(int value) {
        byte[] b = ByteBuffer.allocate(4).putInt(value).array();

// printing the result byte array
        for (int k = 0; k < b.length; k++) {
            System.out.println("Alex  [" + k + "] = "
                    + "0x" + UnicodeFormatter.byteToHex(b[k]));
        }
        return b[3];
    }


    /**
     * Builds the code dialog and stores it in dialogprint. It cannot be cancelled with Back; only
     * the cancle image closes it, and a successful GetPrintData or ValidateOTP dismisses it.
     */
    public void printRequestDialog(String pins,String saleref) {
        dialogprint = new Dialog(getActivity());
        dialogprint.setContentView(R.layout.request_print_dialog);
        dialogprint.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogprint.setTitle("Title...");
        dialogprint.setCancelable(false);
        // set the custom dialog components - text, image and button
        TextView text = dialogprint.findViewById(R.id.text);
        final EditText et_otp = dialogprint.findViewById(R.id.etotp);
        final EditText et_mobile = dialogprint.findViewById(R.id.et_mobile);
        ImageView image = dialogprint.findViewById(R.id.image);
        ImageView cancle = dialogprint.findViewById(R.id.cancle);

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogprint.dismiss();
            }
        });

        Button dialogButton = (Button) dialogprint.findViewById(R.id.dialogButtonOK);
        Button validateOtp = (Button) dialogprint.findViewById(R.id.validateOtp);
        otplayout = (LinearLayout) dialogprint.findViewById(R.id.otplayout);
        // Requires a non-empty mobile number, shows the code entry row and starts GenerateOTP.
        // Pressing the button again requests another code.
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (et_mobile.getText().toString().equals(""))
                    Toast.makeText(getActivity(), "Please Enter Mobile Number", Toast.LENGTH_SHORT).show();
                else {
                    otplayout.setVisibility(View.VISIBLE);
                    new GenerateOTP().execute(et_mobile.getText().toString());

                }
            }
        });
        // Requires a non-empty code. The mobile field is read again here, so if the number was
        // changed after the code was requested, the new number is sent.
        validateOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_otp.getText().toString().equals(""))
                    Toast.makeText(getActivity(), "Please Enter OTP", Toast.LENGTH_SHORT).show();
                else {

                    new ValidateOTP().execute(et_mobile.getText().toString(), et_otp.getText().toString());


                }
            }
        });
        dialogprint.show();

    }




    /**
     * On RemoteException, or while the service is not bound, the last stored printerStatus is
     * returned, or 0 if no call has succeeded yet.
     */
    public int getPrinterStatus() {
        try {
            if (mIPosPrinterService != null)
                printerStatus = mIPosPrinterService.getPrinterStatus();
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return printerStatus;
    }


    /**
     * The init call runs on the ThreadPoolManager pool and needs mIPosPrinterService to be bound.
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
     * Queues one voucher on the IPos printer in this order: date, operator logo, retailerData,
     * pinsData at size 32, trnsData, the logo.bmp asset, the seller line and the thank-you line.
     * printerPerformPrint is called last. printQueue prints the vouchers one by one, 2 s apart, so
     * the logo and assets are taken when the voucher is queued.
     */
    public void printVoucherdataalps(final String title, final String QRcode, final String dateStr, final String retailerData, final String pinsData, final String trnsData)
    {
        final String voucherLogo = selected_op_voucher_url_local;
        final AssetManager assetManager = getActivity().getAssets();
        printQueue.execute(new Runnable() {
            @Override
            public void run() {

                int width = 12;
                int spacing = 6;

                Bitmap bitmap = BitmapFactory.decodeFile(voucherLogo);
                Bitmap image;
                InputStream istr;
                try {
                    // If logo.bmp cannot be opened or decoded, image is null and the rest of the
                    // voucher still prints.
                    istr = assetManager.open("logo.bmp");
                    image = BitmapFactory.decodeStream(istr);
                } catch (Exception e) {
                    e.printStackTrace();
                    image=null;
                }

                // A RemoteException or an interrupt stops the remaining lines of this voucher
                // only. Vouchers queued after it still run on printQueue.
                try {
                    mIPosPrinterService.PrintSpecFormatText(dateStr,"ST", 24,1, callback);
                    mIPosPrinterService.printBlankLines(1,16, callback);

                    mIPosPrinterService.printBitmap(1, width, bitmap, callback);
                    mIPosPrinterService.printBlankLines(1,16, callback);

                    MemInfo.bitmapRecycle(bitmap);

                    mIPosPrinterService.PrintSpecFormatText(retailerData,"ST", 24,1, callback);
                    mIPosPrinterService.printBlankLines(1,16, callback);

                    mIPosPrinterService.PrintSpecFormatText(pinsData,"ST", 32,1, callback);
                    mIPosPrinterService.printBlankLines(1,16, callback);


                    mIPosPrinterService.PrintSpecFormatText(trnsData,"ST", 24,0, callback);
                    mIPosPrinterService.printBlankLines(1,16, callback);
                    mIPosPrinterService.printBlankLines(1,16, callback);
                    mIPosPrinterService.printBitmap(1, spacing, image, callback);
                    mIPosPrinterService.printBlankLines(1,16, callback);

                    MemInfo.bitmapRecycle(image);

                    // Unlike the logo, user-info field 6 is read from db on the executor thread
                    // when the voucher prints, not when it is queued.
                    mIPosPrinterService.PrintSpecFormatText("Sold By : "+db.getUserInfo().get(6)+"\nexamplo.example/app","ST", 24,1, callback);
                    mIPosPrinterService.printBlankLines(1,16, callback);
                    mIPosPrinterService.PrintSpecFormatText("< Thank You For Using Examplo >","ST", 24,1, callback);



                    mIPosPrinterService.printerPerformPrint(100, callback);
                    Thread.sleep(2000);

                } catch (RemoteException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    //IPosPrinterStatusListener listen the broadcast of status from Printer Service
    private BroadcastReceiver IPosPrinterStatusListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "IPosPrinterStatusListener onReceive action = null");
                return;
            }
            Log.d(TAG, "IPosPrinterStatusListener action = " + action);
            if (action.equals(PRINTER_NORMAL_ACTION)) {
                alpshandler.sendEmptyMessageDelayed(MSG_IS_NORMAL, 0);
            } else if (action.equals(PRINTER_PAPERLESS_ACTION)) {
                alpshandler.sendEmptyMessageDelayed(MSG_PAPER_LESS, 0);
            } else if (action.equals(PRINTER_BUSY_ACTION)) {
                alpshandler.sendEmptyMessageDelayed(MSG_IS_BUSY, 0);
            } else if (action.equals(PRINTER_PAPEREXISTS_ACTION)) {
                alpshandler.sendEmptyMessageDelayed(MSG_PAPER_EXISTS, 0);
            } else if (action.equals(PRINTER_THP_HIGHTEMP_ACTION)) {
                alpshandler.sendEmptyMessageDelayed(MSG_THP_HIGH_TEMP, 0);
            } else if (action.equals(PRINTER_THP_NORMALTEMP_ACTION)) {
                alpshandler.sendEmptyMessageDelayed(MSG_THP_TEMP_NORMAL, 0);
            } else if (action.equals(PRINTER_MOTOR_HIGHTEMP_ACTION)) {
                alpshandler.sendEmptyMessageDelayed(MSG_MOTOR_HIGH_TEMP, 0);
            } else if (action.equals(PRINTER_CURRENT_TASK_PRINT_COMPLETE_ACTION)) {
                alpshandler.sendEmptyMessageDelayed(MSG_CURRENT_TASK_PRINT_COMPLETE, 0);
            } else {
                alpshandler.sendEmptyMessageDelayed(MSG_TEST, 0);
            }
        }
    };
    /**
     * Prints printContent as one string and then feeds 5 units of paper. MyHandler starts it on
     * PRINTCONTENT. Unlike printVoucherdata, it runs on its own thread, but its catch and finally
     * post the same messages in the same order.
     */
    private class contentPrintThread extends Thread{

        @Override
        public void run() {
            super.run();
            try {

                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.setAlgin(0);
                mUsbThermalPrinter.setLeftIndent(leftDistance);
                mUsbThermalPrinter.setLineSpace(lineDistance);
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

                Log.d("PrintContent", printContent);


                mUsbThermalPrinter.addString(printContent);
                mUsbThermalPrinter.printString();
                mUsbThermalPrinter.walkPaper(5);

            } catch (Exception e) {
                e.printStackTrace();
                Result = e.toString();
                if (Result.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                    nopaper = true;
                } else if (Result.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                } else {
                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                }

            } finally {
                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));
                if (nopaper) {
                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                    nopaper = false;
                }

            }
        }
    }


    /**
     * Runs the status codes posted by the USB thermal print paths: it closes the progress dialog,
     * shows the no-paper, low-battery or overheat dialogs, and shows a toast for a missing black
     * mark or any other code.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case PRINTPAPERWALK:
                    break;
                case PRINTCONTENT:
                    new contentPrintThread().start();
                    break;
                case CANCELPROMPT:
                    // The dialog is closed only while the activity is not finishing. Setting the
                    // field to null makes a second CANCELPROMPT do nothing.
                    if (progressDialog != null && !getActivity().isFinishing()) {
                        progressDialog.dismiss();
                        progressDialog = null;

                    }
                    break;
                case NOPAPER:

                    noPaperDlg();

                    break;
                case LOWBATTERY:

                    // Low-battery warning; its button only closes the dialog.
                    AlertDialog.Builder dlg= new AlertDialog.Builder(getActivity());
                    dlg.setTitle(R.string.operation_result);
                    dlg.setMessage(getString(R.string.LowBattery));
                    dlg.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener()  {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {

                        }
                    });
                    dlg.show();

                    break;

                case OVERHEAT:
                    AlertDialog.Builder dlg1= new AlertDialog.Builder(getActivity());
                    dlg1.setTitle(R.string.operation_result);
                    dlg1.setMessage(getString(R.string.overTemp));
                    dlg1.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener()  {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {

                        }
                    });

                    dlg1.show();

                    break;
                case PRINTPICTURE:
                case PRINTQRCODE:
                case PRINTBARCODE:
                case MAKER:
                    break;
                case NOBLACKBLOCK:
                    Toast.makeText(getActivity(), R.string.maker_not_find, Toast.LENGTH_SHORT).show();
                    break;
                case PRINTVERSION:
                    msg.obj.equals("1");
                    break;
                // Reached by PRINTERR and by any code that has no case above.
                default:
                    Toast.makeText(getActivity(), "Print Error!", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Posts user-info fields 2 and 11 with the sale reference. The response is kept in the respo
     * field, and doInBackground returns null, so onPostExecute reads respo instead of its result
     * argument.
     */
    class GetPrintData extends AsyncTask<String, Void, String> {
        String respo;
        boolean status;
        String msg;

        public GetPrintData() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            bubble_progress.setVisibility(View.VISIBLE);

        }

        protected String doInBackground(String... arg0) {
            HashMap<String,String> requestData = new HashMap<>();

            requestData.put("username",db.getUserInfo().get(2));
            requestData.put("pass",db.getUserInfo().get(11));
            requestData.put("sale_ref_num", arg0[0]);


            ConnectionBuilder connection = new ConnectionBuilder();
            respo = connection.methodPost(DatabaseHandler.URL_GET_REPRINT, requestData);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bubble_progress.setVisibility(View.GONE);
            try {

                // A null response shows "Technical Server Error", and nothing is printed.
                if (respo != null) {
                    try {

                        // A successful reply is an array whose first object has RESPONSE true and
                        // a RESPONSE_MSG array with one object per voucher. When RESPONSE is
                        // false, RESPONSE_MSG is read as a string and shown. A missing key throws
                        // JSONException, which ends handling of all vouchers not yet processed.
                        JSONArray re = new JSONArray(respo);
                        JSONObject jsonObject = re.getJSONObject(0);

                        if (jsonObject.getBoolean("RESPONSE")) {
                            dialogprint.dismiss();
                            JSONArray jsonArray = jsonObject.getJSONArray("RESPONSE_MSG");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject responseObject = jsonArray.getJSONObject(i);

                                // The operator lookup runs for each voucher, so each one prints
                                // with its own operator's image and instruction text when one is
                                // stored.
                                List<String> operator_local_url_info = db.getOperatorLocalUrl(responseObject.getString("operator_id"));
                                if (operator_local_url_info.size() > 0) {
                                    selected_op_voucher_url_local = operator_local_url_info.get(0);
                                    selected_op_instruction_local = operator_local_url_info.get(1);

                                }

                                // The printer mode is read again for each voucher inside the loop.
                                if(db.getPrinterMode().equals("2"))
                                {

                                    if(printService.isConnected()) {
                                        try {
                                            // This split sits inside the try, so a date with fewer
                                            // than two parts only logs an error and skips the rest
                                            // of this voucher.
                                            String dateTime = responseObject.getString("used_datetime");
                                            String[] datesplit = dateTime.split("\\s+");
                                            String date = datesplit[0];
                                            String time = datesplit[1];

                                            String date_time = date + "              " + time + "\n";
                                            // Every text block is preceded by a centre command and
                                            // the same font-style command.
                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                            printService.printText(date_time);

                                            String title = "Re-Print Receipt Copy\n";
                                            printService.printText(title);


                                            try {
                                                Bitmap bitmap = BitmapFactory.decodeFile(selected_op_voucher_url_local);

                                                if (bitmap != null) {
                                                    PrinterImageUtil.toPrinterBytes(bitmap);

                                                    // With imageType 0 the operator image is sent
                                                    // through printRasterImage.
                                                    if (!imageTypeArray[imageType].equals("POINT")) {
                                                        if (imageTypeArray[imageType].equals("GRAY")) {
                                                            printService.write(PrintCommand.set_Align(1));
                                                            printService.printGrayImage(bitmap);
                                                        } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                            printService.write(PrintCommand.set_Align(1));
                                                            printService.printRasterImage(bitmap);
                                                        }
                                                    }


                                                } else {
                                                    Log.e("Print Photo error", "the file isn't exists");
                                                }

                                            } catch (Exception e) {

                                                e.printStackTrace();
                                                Log.e("PrintTools", "the file isn't exists");
                                            }

                                            // The denomination line upper-cases user-info field 12
                                            // and adds decimal_value. The serial number follows on
                                            // the next line.
                                            String denominationText = "\n Denomination : " + db.getUserInfo().get(12).toUpperCase() + " " + responseObject.getString("decimal_value") +
                                                    "\nS/N: " + responseObject.getString("serial_number") + "\n";
                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                            printService.printText(denominationText);

                                            String pinHeading = "Voucher Pin\n    ------------------------    \n";
                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                            printService.printText(pinHeading);

                                            String final_string_to_print = responseObject.getString("final_string_to_print") + "\n    ------------------------   \n";
                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                            printService.printText(final_string_to_print);


                                            try {
                                                Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getAssets().open("logo.bmp"));

                                                if (bitmap != null) {
                                                    PrinterImageUtil.toPrinterBytes(bitmap);

                                                    if (!imageTypeArray[imageType].equals("POINT")) {
                                                        if (imageTypeArray[imageType].equals("GRAY")) {
                                                            printService.write(PrintCommand.set_Align(1));
                                                            printService.printGrayImage(bitmap);
                                                        } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                            printService.write(PrintCommand.set_Align(1));
                                                            printService.printRasterImage(bitmap);
                                                        }
                                                    }


                                                } else {
                                                    Log.e("Print Photo error", "the file isn't exists");
                                                }

                                            } catch (Exception e) {

                                                e.printStackTrace();

                                            }
                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                            printService.printText(selected_op_instruction_local + "\n");

                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                            printService.printText("Sold By : "+db.getUserInfo().get(6)+"\n");

                                            printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                            printService.printText("< Thank You For Using Examplo >");

                                            // Feeds two lines after the thank-you text.
                                            printService.write(PrintCommand.set_PrintAndFeedLine(2));


                                        } catch (Exception e) {
                                            Log.e("MainActivity", "Exe ", e);
                                        }
                                    }
                                    else
                                    {
                                        // When the printer is not connected, this voucher is
                                        // skipped rather than queued. Bluetooth is turned on or
                                        // the device list is opened, and the loop goes on to the
                                        // next voucher.
                                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        if (mBluetoothAdapter == null) {
                                            Toast.makeText(getActivity(), "Message1", Toast.LENGTH_SHORT).show();
                                        } else {
                                            if (!mBluetoothAdapter.isEnabled()) {

                                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                                            }
                                            else{


                                                ListPairedDevices();
                                                Intent connectIntent = new Intent(getActivity(), DeviceListActivity.class);
                                                startActivityForResult(connectIntent,
                                                        REQUEST_CONNECT_DEVICE);
                                            }
                                        }
                                    }
                                }
                                else {
                                    // IPos path. printContent is cleared and rebuilt for each
                                    // voucher, so after the loop it holds the last voucher's text.
                                    printContent = "";

                                    // This split sits outside the inner try. A date with fewer
                                    // than two parts therefore throws
                                    // ArrayIndexOutOfBoundsException, which reaches only the outer
                                    // catch at the end and stops all remaining vouchers.
                                    String dateTime = responseObject.getString("used_datetime");
                                    String[] datesplit = dateTime.split("\\s+");
                                    String date = datesplit[0];
                                    String time = datesplit[1];

                                    String date_time = date + "          " + time + "\n";

                                    // The pin string with a framed amount line beneath it, which
                                    // printVoucherdataalps prints at size 32.
                                    String pinText = responseObject.getString("final_string_to_print") + "\n**** " + db.getUserInfo().get(12).toUpperCase() + " " + responseObject.getString("decimal_value") + " ****";
                                    String batchInfo = "BATCH: " + responseObject.getString("batch_number") + "\n";
                                    batchInfo += "S/N: " + responseObject.getString("serial_number") + "\n";
                                    batchInfo += "DevID: " + db.deviceId() + "\n";
                                    batchInfo += "-----------------------\n" + selected_op_instruction_local;
                                    printContent = batchInfo + "\n";


                                    printCopyContent = printContent;
                                    // Validity in days, batch, serial and instruction text,
                                    // separated by rules. It is passed as trnsData.
                                    String detailsText = "         VALID " + responseObject.getString("voucher_validity_in_days") + " Days\n----------------------------\nBATCH: ";
                                    detailsText += responseObject.getString("batch_number") + "\nS/N: " + responseObject.getString("serial_number") + "\n----------------------------\n";
                                    detailsText += selected_op_instruction_local + "\n----------------------------";

                                    String cypher = "";

                                    try {

                                        cypher = MCrypt.bytesToHex(mCrypt.encrypt("V|" + (responseObject.getString("pin_number"))));

                                        // The "Voucher Pincode" heading goes in the retailerData
                                        // slot. The call only queues the voucher and returns, so
                                        // the loop queues every voucher quickly, and printQueue
                                        // prints them one after another, 2 s apart.
                                        printVoucherdataalps(printContent, responseObject.getString("pin_number"), date_time, "\n-----------------------\nVoucher Pincode\n", pinText, detailsText);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }


                            }
                        } else {
                            Toast.makeText(getActivity(), jsonObject.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                    Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();

            }

        }

    }

    /**
     * Shows one row per reprintable sale, with a print button, and fires onLoadMoreListener when
     * scrolling nears the end of the list.
     */
    public class PinsItemAdapter extends RecyclerView.Adapter<PinsItemAdapter.MyViewHolder> {

        private static final int TYPE_HEAD = 0;
        private static final int TYPE_LIST = 1;
        private Context context;
        private ArrayList<Rrprint_item_Modal> storeModels;
        private boolean isLoading;
        /**
         * Number of rows from the end at which loading more is triggered.
         */
        private int visibleThreshold = 5;
        private OnLoadMoreListener onLoadMoreListener;
        private int lastVisibleItem, totalItemCount;

        public PinsItemAdapter(RecyclerView recyclerView, Context context, ArrayList<Rrprint_item_Modal> storeModels) {
            this.context = context;
            this.storeModels = storeModels;

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Load-more fires when the total count is no more than the last visible position plus
            // 5. For example, with 20 items and position 15 last visible, 20 <= 20 fires.
            // isLoading is then set even if no listener is attached, and only setLoaded clears it.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.onLoadMoreListener = onLoadMoreListener;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Returns null for any other type, but getItemViewType always returns TYPE_LIST, so
            // that path is not reached.
            if (viewType == TYPE_LIST) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pins_items, parent, false);
                return new MyViewHolder(view, viewType);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            if (holder.view_type == TYPE_LIST) {

                // Alternate rows are striped: odd positions get a translucent dark background, and
                // even positions a transparent one.
                if(position%2 == 1)
                    holder.viewHolder.setBackgroundColor(Color.parseColor("#30000000"));
                else
                    holder.viewHolder.setBackgroundColor(Color.parseColor("#00000000"));

                // The ids sno, mobile_numb and amount show the used date, the sale reference and the
                // pin count.
                holder.res_date.setText(storeModels.get(holder.getAdapterPosition()).used_date);
                holder.res_sale_ref.setText(storeModels.get(holder.getAdapterPosition()).sale_ref_number);
                holder.res_pin_count.setText(storeModels.get(holder.getAdapterPosition()).pin_count);

                holder.print_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The position is read when the button is clicked, not when the row is
                        // bound, so the request uses the sale reference currently in that row.
                        new GetPrintData().execute(storeModels.get(holder.getAdapterPosition()).sale_ref_number);

                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return storeModels.size();
        }

        public void setLoaded() {
            isLoading = false;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_LIST;
        }

        /**
         * Holds the three text views and the print button of a list row. For TYPE_HEAD only
         * view_type is set, and the view fields stay null.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView res_date, res_sale_ref, res_pin_count;
            ImageView print_btn;
            int view_type;
            View viewHolder;

            public MyViewHolder(View view, int type) {
                super(view);

                if (type == TYPE_LIST) {
                    this.viewHolder = view;
                    view_type = TYPE_LIST;
                    res_date = (TextView) itemView.findViewById(R.id.sno);
                    res_sale_ref = (TextView) itemView.findViewById(R.id.mobile_numb);
                    res_pin_count = (TextView) itemView.findViewById(R.id.amount);
                    print_btn = (ImageView) view.findViewById(R.id.print_btn);
                } else if (type == TYPE_HEAD) {
                    view_type = TYPE_HEAD;

                }

            }
        }
    }



    /**
     * Posts user-info fields 2 and 11 with the mobile number and the code. A successful reply adds
     * the listed sales to pins_modal and shows them in the list.
     */
    class ValidateOTP extends AsyncTask<String, Void, String> {
        String respo;
        boolean status;
        String msg;

        public ValidateOTP() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            bubble_progress.setVisibility(View.VISIBLE);

        }

        protected String doInBackground(String... arg0) {
            HashMap<String,String> requestData = new HashMap<>();

            requestData.put("username",db.getUserInfo().get(2));
            requestData.put("pass",db.getUserInfo().get(11));
            requestData.put("mobile", arg0[0]);
            requestData.put("otp", arg0[1]);

            ConnectionBuilder connection = new ConnectionBuilder();
            respo = connection.methodPost(DatabaseHandler.URL_VALIDATE_OTP, requestData);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bubble_progress.setVisibility(View.GONE);
            try {

                // An empty response does nothing. A null one throws inside this try, and the catch
                // below sets loadMoreDate.
                if (!respo.equals("")) {
                        JSONArray jsonArray1 = new JSONArray(respo);
                        JSONObject jsonObject1 = jsonArray1.getJSONObject(0);

                        if (jsonObject1.getBoolean("RESPONSE")) {
                            dialogprint.dismiss();
                             JSONArray jsonArray = jsonObject1.getJSONArray("RESPONSE_MSG");

                           for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                // Rows are appended and pins_modal is never cleared here, so a
                                // second successful validation adds its rows after the first set.
                                pins_modal.add(new Rrprint_item_Modal(jsonObject.getString("PIN_COUNT"),
                                        jsonObject.getString("SALE_REF_NUM"),
                                        jsonObject.getString("USEDDATE")));

                            }
                            // The adapter is refreshed and setLoaded re-arms the scroll trigger
                            // only when the list holds at least one row.
                            if (pins_modal.size() > 0) {
                                pinsItemAdapter.notifyDataSetChanged();
                                pinsItemAdapter.setLoaded();
                            }


                        }
                        else
                        {
                            // A RESPONSE false reply leaves the dialog open and stops further
                            // load-more attempts.
                            loadMoreDate=true;
                            Toast.makeText(getActivity(), "Sorry No More Data ! Reached to end", Toast.LENGTH_SHORT).show();

                        }
                    }

            } catch (Exception e) {
                e.printStackTrace();
                loadMoreDate=true;

            }

        }

    }



    /**
     * Posts user-info fields 2 and 11 with the mobile number to request a code, then shows the
     * server's RESPONSE_MSG whether or not the request succeeded.
     */
    class GenerateOTP extends AsyncTask<String, Void, String> {
        String respo;
        boolean status;
        String msg;

        public GenerateOTP() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            bubble_progress.setVisibility(View.VISIBLE);

        }

        protected String doInBackground(String... arg0) {
            HashMap<String,String> requestData = new HashMap<>();

            requestData.put("username",db.getUserInfo().get(2));
            requestData.put("pass",db.getUserInfo().get(11));
            requestData.put("mobile", arg0[0]);


            ConnectionBuilder connection = new ConnectionBuilder();
            respo = connection.methodPost(DatabaseHandler.URL_GENERATE_OTP, requestData);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bubble_progress.setVisibility(View.GONE);
            try {

                // A null response shows "Technical Server Error". Badly formed JSON is only
                // logged.
                if (respo != null) {
                    try {

                        JSONArray re = new JSONArray(respo);
                        JSONObject jsonObject = re.getJSONObject(0);

                        if (jsonObject.getBoolean("RESPONSE")) {
                            Toast.makeText(getActivity(), jsonObject.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), jsonObject.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                    Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();

            }

        }

    }

}
