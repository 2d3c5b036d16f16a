/*
 * Lists vouchers stored in the local database, lets the user tick some, and reprints the ticked
 * ones marked "Duplicate Copy" on one of two printers chosen by db.getPrinterMode(): mode "2"
 * drives a Bluetooth printer through PrintService, and any other value binds the IPos printer
 * service. onCreate sets up the chosen printer and rebuilds the static approvePendingDataArrayList
 * from db.getReprintPinsList(). The adapter's checkboxes keep the ticked ids in arrayListUser. The
 * print button passes that selection to btprintVoucher or loadvoucherPrintData, which look each id
 * up again in the reprint list, build the voucher text and either write it over Bluetooth or queue
 * it on printQueue. IPos status broadcasts reach iHandlerIntent through alpshandler, and the
 * Bluetooth route may first go through onActivityResult to enable Bluetooth and pick a device.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;
import com.smartdevicesdk.btprinter.ICoallBack;
import com.smartdevicesdk.btprinter.PrintService;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import info.brasanor.slidingmenu.model.DataObject;
import info.brasanor.slidingmenu.model.Rrprint_item_Modal;
import info.brasanor.slidingmenu.model.Topup_Modal;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import payit.et.wallet.R;

import utils.HandlerUtils;
import utils.MCrypt;
import utils.MemInfo;
import utils.PrintCommand;
import utils.ThreadPoolManager;

/**
 * Holds the state for both printer paths at once. Which fields get filled depends on the printer
 * mode read in onCreate, so the other path's fields (printService or alpshandler and callback)
 * stay null.
 */
public class LastOrderRePrintScreenFragment extends AppCompatActivity {

    ProgressDialog dialog;
    /**
     * Written only by getPrinterStatus, which keeps the old value when the service can't be read.
     */
    private int printerStatus = 0;
    UsbThermalPrinter mUsbThermalPrinter;
    private int lineDistance;

    private ProgressDialog mBluetoothConnectProgressDialog;
    private BluetoothSocket mBluetoothSocket;
    BluetoothDevice mBluetoothDevice;
    DatabaseHandler db;
    private String selected_op_instruction_local, selected_op_voucher_url_local;;
    /**
     * Request codes for startActivityForResult. onActivityResult matches them only after it has
     * checked for IMAGE.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    BluetoothAdapter mBluetoothAdapter;
    PrintService printService;
    RecyclerView recyclerView;
    private String printContent;
    private String printCopyContent;

    private UUID applicationUUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * AIDL proxy set in onServiceConnected and cleared in onServiceDisconnected. It is null until
     * the asynchronous bind started in onCreate completes, so printVoucherdata and printerInit
     * depend on the binding having finished before the user prints.
     */
    private IPosPrinterService mIPosPrinterService;
    /**
     * Created only on the IPos path. Both of its methods have empty bodies, so success flags and
     * strings returned by the service are dropped.
     */
    private IPosPrinterCallback callback = null;
    // IPos vouchers print one at a time, off the UI thread
    private static final ExecutorService printQueue = Executors.newSingleThreadExecutor();

    /**
     * Status broadcasts from the IPos service. IPosPrinterStatusListener maps each action to one
     * MSG_ code below, and any other action to MSG_TEST.
     */
    private static final String PRINTER_NORMAL_ACTION = "com.iposprinter.iposprinterservice.NORMAL_ACTION";
    private static final String PRINTER_PAPERLESS_ACTION = "com.iposprinter.iposprinterservice.PAPERLESS_ACTION";
    private static final String PRINTER_PAPEREXISTS_ACTION = "com.iposprinter.iposprinterservice.PAPEREXISTS_ACTION";
    private static final String PRINTER_THP_HIGHTEMP_ACTION = "com.iposprinter.iposprinterservice.THP_HIGHTEMP_ACTION";
    private static final String PRINTER_THP_NORMALTEMP_ACTION = "com.iposprinter.iposprinterservice.THP_NORMALTEMP_ACTION";
    private static final String PRINTER_MOTOR_HIGHTEMP_ACTION = "com.iposprinter.iposprinterservice.MOTOR_HIGHTEMP_ACTION";
    private static final String PRINTER_BUSY_ACTION = "com.iposprinter.iposprinterservice.BUSY_ACTION";
    private static final String PRINTER_CURRENT_TASK_PRINT_COMPLETE_ACTION = "com.iposprinter.iposprinterservice.CURRENT_TASK_PRINT_COMPLETE_ACTION";
    /**
     * What codes for alpshandler messages. In iHandlerIntent only MSG_IS_NORMAL, MSG_PAPER_LESS,
     * MSG_MOTOR_HIGH_TEMP and MSG_MOTOR_HIGH_TEMP_INIT_PRINTER lead to any action; the rest are
     * accepted and ignored.
     */
    private static final int MSG_TEST = 1;
    private static final int MSG_IS_NORMAL = 2;
    private static final int MSG_IS_BUSY = 3;
    private static final int MSG_PAPER_LESS = 4;
    private static final int MSG_PAPER_EXISTS = 5;
    private static final int MSG_THP_HIGH_TEMP = 6;
    private static final int MSG_THP_TEMP_NORMAL = 7;
    private static final int MSG_MOTOR_HIGH_TEMP = 8;
    private static final int MSG_MOTOR_HIGH_TEMP_INIT_PRINTER = 9;
    private static final int MSG_CURRENT_TASK_PRINT_COMPLETE = 10;
    private static final int DEFAULT_LOOP_PRINT = 0;

    private static final int PRINTER_NORMAL = 0;
    /**
     * Created only in the IPos branch of onCreate. onDestroy therefore treats a non-null value as
     * proof that the status receiver was registered and the service was bound.
     */
    private HandlerUtils.MyHandler alpshandler;
    /**
     * Cleared to 0 by iHandlerIntent when paper runs out or the motor overheats.
     */
    private int loopPrintFlag = 0;
    private byte loopContent = 0;
    MCrypt mCrypt;

    ArrayList<Topup_Modal> details_modal;
    ArrayList<Rrprint_item_Modal> pins_modal;
    int count;
    boolean fromreport = false, loadMoreDate = false;
    ProgressDialog progressDialog;

    String TAG = "SelectedMNO";

    private int printDriverTestCount = 0;


    /**
     * Runs on alpshandler's thread, which receives every message that IPosPrinterStatusListener
     * posts with zero delay.
     */
    private HandlerUtils.IHandlerIntent iHandlerIntent = new HandlerUtils.IHandlerIntent() {
        @Override
        public void handlerIntent(Message msg) {
            switch (msg.what) {
                case MSG_TEST: {
                }
                break;
                case MSG_IS_NORMAL: {
                    // Refreshes the cached printerStatus; the returned value is not used here.
                    getPrinterStatus();
                    break;
                }
                case MSG_IS_BUSY: {
                }
                break;
                case MSG_PAPER_LESS: {
                    loopPrintFlag = 0;
                    break;
                }
                case MSG_PAPER_EXISTS: {
                }
                break;
                case MSG_MOTOR_HIGH_TEMP: {
                    loopPrintFlag = 0;
                    // Motor overheated: looping stops. After 180000 ms (three minutes)
                    // MSG_MOTOR_HIGH_TEMP_INIT_PRINTER arrives and calls printerInit to reset the
                    // printer.
                    alpshandler.sendEmptyMessageDelayed(MSG_MOTOR_HIGH_TEMP_INIT_PRINTER, 180000);
                }
                break;
                case MSG_MOTOR_HIGH_TEMP_INIT_PRINTER: {
                    printerInit();
                }
                break;
                case MSG_THP_HIGH_TEMP:
                case MSG_THP_TEMP_NORMAL: {
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Bound and unbound through the application context in onCreate and onDestroy. Both calls must
     * use the same context for the unbind to match the bind.
     */
    private ServiceConnection connectService = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Standard AIDL conversion of the raw binder into a callable proxy.
            mIPosPrinterService = IPosPrinterService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that getPrinterStatus, which checks for null, stops calling into a
            // service that has gone away.
            mIPosPrinterService = null;
        }
    };
    /**
     * Turns each status broadcast into an alpshandler message, so all reactions go through
     * iHandlerIntent. It is registered with the application context in onCreate.
     */
    private BroadcastReceiver IPosPrinterStatusListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action can't be matched against the constants, so it is only
            // logged.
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
    private boolean LowBattery;

    /**
     * Builds the action bar, sets up exactly one printer path from db.getPrinterMode(), fills the
     * voucher list and wires the print button. This order makes the database, the printer objects
     * and the static list ready before the button can be pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_last_order_reprint_screen);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        db = new DatabaseHandler(this);
        mCrypt = new MCrypt();
        // Requires MainActivity to have already set its static appversion view; this screen hides
        // it.
        MainActivity.appversion.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Reuses the shared notification action-bar layout: its clear control is hidden and its
        // heading gets this screen's title.
        View mCustomView = mInflater.inflate(R.layout.row_action_bar_notification, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.clear);
        mTitleTextView.setVisibility(View.GONE);
        mTitleTextView = (TextView) mCustomView.findViewById(R.id.txt_heading);
        mTitleTextView.setText(getResources().getString(R.string.re_print_sale_report));
        getSupportActionBar().setCustomView(mCustomView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Any mode other than "2" falls through to the IPos service path, including an empty or
        // unexpected value.
        if (db.getPrinterMode().equals("2")) {// Bluetooth
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no Bluetooth adapter, printService stays null, so btprintVoucher later shows
            // its connect prompt instead of printing.
            if(mBluetoothAdapter==null) {
                Toast.makeText(getApplicationContext(),"Please Connect to printer",Toast.LENGTH_SHORT).show();
            }
            else {
                // If Bluetooth is off, printService is created in onActivityResult once the user
                // enables it. The listener setup there mirrors this block, so the two must be
                // changed together.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    printService = new PrintService(getApplicationContext());
                    printService.setOnPrinterStatus(new ICoallBack() {
                        @Override
                        public void onPrinterStatus(int status, String ConnectedDeviceName) {
                            switch (status) {
                                case 3:
                                    byte[] buffer = PrintCommand.set_Buzzer(2, 1);
                                    printService.write(buffer);
                                    break;
                            }

                        }
                    });
                    printService.setPrint_Language("CP936", 15);
                }
                // Tries the bonded devices right away; onStartSetUp keeps the first one that
                // reports a connection.
                onStartSetUp();
            }
        }
        else {
            // IPos path. The handler and callback must exist before the service binds and the
            // receiver starts posting messages.
            alpshandler = new HandlerUtils.MyHandler(iHandlerIntent);
            callback = new IPosPrinterCallback.Stub() {
                @Override
                public void onRunResult(boolean isSuccess) throws RemoteException {

                }

                @Override
                public void onReturnString(String result) throws RemoteException {

                }
            };
            Intent intent = new Intent();
            intent.setPackage("com.iposprinter.iposprinterservice");
            intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
            // Binding is asynchronous: mIPosPrinterService is set later in onServiceConnected, not
            // by this call.
            getApplicationContext().bindService(intent, connectService, Context.BIND_AUTO_CREATE);
            IntentFilter printerStatusFilter = new IntentFilter();
            printerStatusFilter.addAction(PRINTER_NORMAL_ACTION);
            printerStatusFilter.addAction(PRINTER_PAPERLESS_ACTION);
            printerStatusFilter.addAction(PRINTER_PAPEREXISTS_ACTION);
            printerStatusFilter.addAction(PRINTER_THP_HIGHTEMP_ACTION);
            printerStatusFilter.addAction(PRINTER_THP_NORMALTEMP_ACTION);
            printerStatusFilter.addAction(PRINTER_MOTOR_HIGHTEMP_ACTION);
            printerStatusFilter.addAction(PRINTER_BUSY_ACTION);
            getApplicationContext().registerReceiver(IPosPrinterStatusListener, printerStatusFilter);
        }
        // approvePendingDataArrayList is static and outlives this activity, so it is emptied
        // first. Without this, reopening the screen would append every voucher a second time.
        approvePendingDataArrayList.clear();
        arrayListUser.clear();

        // One row per stored voucher. The id and the description both take column 1 (the value
        // later split as the PIN), and the name takes column 2 (printed as S/N).
        // db.getReprintPinsList() is called anew for each value read here.
        for (int i = 0; i < db.getReprintPinsList().size(); i++) {
            DataObject obj = new DataObject(db.getReprintPinsList().get(i).get(1),
                    db.getReprintPinsList().get(i).get(2),
                    db.getReprintPinsList().get(i).get(1)
            );
            obj.setId(db.getReprintPinsList().get(i).get(1));
            obj.setName(db.getReprintPinsList().get(i).get(2));
            obj.setDescription(db.getReprintPinsList().get(i).get(1));
            approvePendingDataArrayList.add(obj);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(approveRecyclerView);
        Button btnPrint = (Button) findViewById(R.id.btnPrint);
        // The printer mode is read again at click time, so the button follows the current database
        // setting.
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (db.getPrinterMode().equals("2")) {// Bluetooth
                    btprintVoucher();
                }
                else{
                    loadvoucherPrintData();
                }

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the IPos path's receiver and binding, made in onCreate
        if (alpshandler != null) {
            getApplicationContext().unregisterReceiver(IPosPrinterStatusListener);
            getApplicationContext().unbindService(connectService);
        }
    }

    /**
     * Static and shared with the adapter; onCreate rebuilds it from the database each time the
     * screen opens.
     */
    public static ArrayList<DataObject> approvePendingDataArrayList = new ArrayList<>();
    /**
     * Shows one row per voucher and records ticked ids in the outer activity's arrayListUser. The
     * selection is not stored in the rows themselves.
     */
    public class ApproveRecyclerView extends RecyclerView.Adapter<ApproveRecyclerView.sViewHolder> {
        private Context context;


        public ApproveRecyclerView(Context context) {
            this.context =context;
        }

        @Override
        public sViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new sViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.reprint_list_items, parent, false));
        }

        @Override
        public void onBindViewHolder(final sViewHolder holder, final int position) {
            final DataObject object = approvePendingDataArrayList.get(position);
            holder.tvname.setText(object.getName());
            holder.pinId = approvePendingDataArrayList.get(position).getId();
            holder.tvDescription.setText(object.getDescription());
            // On each tap, the checkbox's new state decides whether this row's id is added to or
            // removed from arrayListUser, and arrayData is rebuilt from the list.
            holder.checkBoxparent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = holder.checkBoxparent.isChecked();

                    // The loop index only picks the insert position. The contains check lets the
                    // first pass (index 0) insert and blocks the later passes, so each new tick
                    // goes to the front. Example: ticking A then B gives [B, A] and arrayData "B,
                    // A", and both print paths then print B before A. Unticking removes the single
                    // copy.
                    for (int i = 0; i < approvePendingDataArrayList.size(); i++) {
                        if (checked) {
                            if (!arrayListUser.contains(approvePendingDataArrayList.get(position).getId())) {
                                arrayListUser.add(i, approvePendingDataArrayList.get(position).getId());
                            }
                            arrayData = arrayListUser.toString().replace("[", "").replace("]", "").trim();
                        } else {
                            arrayListUser.remove(approvePendingDataArrayList.get(position).getId());
                            arrayData = arrayListUser.toString().replace("[", "").replace("]", "").trim();
                        }
                    }
                }

            });

        }


        @Override
        public int getItemCount() {
            return (null == approvePendingDataArrayList ? 0 : approvePendingDataArrayList.size());
        }

        /**
         * Returning the position gives every row its own view type. A recycled holder is then only
         * reused for the same position, so a checkbox's ticked state stays with its voucher.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Only tvname, tvred, checkBoxparent and tvDescription are looked up from
         * reprint_list_items; the other declared views stay null.
         */
        class sViewHolder extends RecyclerView.ViewHolder {
            TextView tvname, tvred, tveasy, tvsparkle, tvcedar, tvplus,tvexcel;
            TextView tvDescription;
            String pinId;
            CheckBox checkBoxparent;
            RadioGroup radioGroup;

            public sViewHolder(View itemView) {
                super(itemView);
                tvname = (TextView) itemView.findViewById(R.id.tvContent);
                tvred = (TextView) itemView.findViewById(R.id.tvContentId);
               checkBoxparent = (CheckBox) itemView.findViewById(R.id.chbContent);
                tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            }
        }


    }

    /**
     * Built during field initialization, before onCreate runs, with this activity as its context.
     * onCreate attaches it to the RecyclerView.
     */
    ApproveRecyclerView approveRecyclerView = new ApproveRecyclerView(this);

    /**
     * Ids (column 1 values) of the ticked vouchers, newest tick first. Both print paths iterate
     * the list in this order.
     */
    ArrayList<String> arrayListUser = new ArrayList<String>();
    /**
     * Comma-separated copy of arrayListUser, kept in step with it by the checkbox listener.
     */
    String arrayData="";

    /**
     * The up arrow enabled in onCreate finishes the activity; other items go to the default
     * handling.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Print settings read by contentPrintThread: leftDistance is the left indent, wordFont 1
     * selects text size 25, and printGray is passed to setGray.
     */
    private int leftDistance = 0;
    private int wordFont = 1;
    private int printGray = 3;
    private Boolean nopaper = false;
    private String Result;

    /**
     * Receives the numeric codes sent by contentPrintThread.
     */
    private MyHandler handler;

    /**
     * Code 3 shows the no-paper dialog, 4 the low-battery dialog, 9 starts contentPrintThread, 10
     * closes progressDialog, 12 shows the over-temperature dialog and 15 a toast. Any code without
     * a case, such as 11, shows "Print Error!". Codes 6 to 8, 13 and 14 are accepted and ignored.
     */
    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    noPaperDlg();
                    break;
                case 4:
                    AlertDialog.Builder lowBatteryBuilder = new AlertDialog.Builder(getApplicationContext());
                    lowBatteryBuilder.setTitle(R.string.operation_result);
                    lowBatteryBuilder.setMessage(getString(R.string.LowBattery));
                    lowBatteryBuilder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    lowBatteryBuilder.show();
                    break;
                case 5:
                    msg.obj.equals("1");
                    break;
                case 6:
                    break;
                case 7:
                    break;
                case 8:
                    break;
                case 9:
                    new contentPrintThread().start();
                    break;
                case 10:
                    // Dismisses only while the activity is alive. Nulling the field makes a
                    // repeated code 10 do nothing.
                    if (progressDialog != null && !LastOrderRePrintScreenFragment.this.isFinishing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                case 12:
                    AlertDialog.Builder overHeatBuilder = new AlertDialog.Builder(getApplicationContext());
                    overHeatBuilder.setTitle(R.string.operation_result);
                    overHeatBuilder.setMessage(getString(R.string.overTemp));
                    overHeatBuilder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    overHeatBuilder.show();
                    break;
                case 13:
                    break;
                case 14:
                    break;
                case 15:
                    Toast.makeText(getApplicationContext(), R.string.maker_not_find, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(getApplicationContext(),"Print Error!", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * The dialog can't be cancelled, so the user must press the confirm button, whose handler does
     * nothing beyond closing the dialog.
     */
    private void noPaperDlg() {
        AlertDialog.Builder noPaperBuilder = new AlertDialog.Builder(getApplicationContext());
        noPaperBuilder.setTitle(getString(R.string.noPaper));
        noPaperBuilder.setMessage(getString(R.string.noPaperNotice));
        noPaperBuilder.setCancelable(false);
        noPaperBuilder.setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });
        noPaperBuilder.show();
    }
    /**
     * Only logs the name and address of each bonded device. It is called just before the device
     * picker opens.
     */
    private void ListPairedDevices(){
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v( TAG, "PairedDevices: " + mDevice.getName()+"  "+ mDevice.getAddress());
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==IMAGE&&data!=null){
            Uri imgUri=data.getData();
            String[] pathStr={MediaStore.Images.Media.DATA};
            Cursor cursor=getApplicationContext().getContentResolver().query(imgUri, pathStr, null, null, null);
            cursor.moveToFirst();
            int colIndex=cursor.getColumnIndex(pathStr[0]);
            String imgPath=cursor.getString(colIndex);
            cursor.close();
            Bitmap bit=BitmapFactory.decodeFile(imgPath);
            if (imageTypeArray[imageType].equals("POINT")) {

            } else if (imageTypeArray[imageType].equals("GRAY")) {
                printService.printGrayImage(bit);

            } else if (imageTypeArray[imageType].equals("RASTER")) {
                printService.printRasterImage(bit);

            } else if (imageTypeArray[imageType].equals("Discrete")) {
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_CONNECT_DEVICE:
                    if (resultCode == Activity.RESULT_OK) {
                        // The picked MAC address is kept. printService connects using the same
                        // result intent, which carries the address under EXTRA_DEVICE_ADDRESS.
                        btmacAddress = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        printService.connectDevice(data, true);
                    }
                    break;
                case REQUEST_ENABLE_BT:
                    if (resultCode == Activity.RESULT_OK) {
                        // Bluetooth was just enabled: create printService as onCreate would have,
                        // then open DeviceListActivity so the user picks a printer.
                        printService = new PrintService(getApplicationContext());
                        printService.setOnPrinterStatus(new ICoallBack() {
                            @Override
                            public void onPrinterStatus(int status, String connectedDeviceName) {
                                switch (status) {
                                    case 3:
                                        byte[] buffer = PrintCommand.set_Buzzer(2, 1);
                                        printService.write(buffer);
                                        break;
                                }

                            }
                        });
                        printService.setPrint_Language("CP936", 15);
                        ListPairedDevices();
                        Intent connectIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
                        startActivityForResult(connectIntent,
                                REQUEST_CONNECT_DEVICE);
                    }
                    break;
            }
        }
    }
    private String btmacAddress = "";
    private static final int IMAGE = 101;
    /**
     * imageType indexes this array. Index 0 selects "RASTER", which both onActivityResult and
     * btprintVoucher use for the logo.
     */
    final String[] imageTypeArray = {"RASTER", "Discrete", "GRAY", "POINT"};
    int imageType = 0;
    /**
     * Writes value as four big-endian bytes, logs each in hex and returns the lowest byte.
     * Example: 300 is 0x0000012C, so the bytes are 00 00 01 2C and the result is 0x2C (44). A
     * lowest byte above 127 comes back negative: 200 returns -56.
     */
    public static byte intToByteArray(int value)
    {
        byte[] b = ByteBuffer.allocate(4).putInt(value).array();

        for (int k = 0; k < b.length; k++)
        {
            System.out.println("Selva  [" + k + "] = " + "0x"
                    + UnicodeFormatter.byteToHex(b[k]));
        }

        return b[3];
    }
    /**
     * Tries the bonded devices one by one, in the set's iteration order. Each attempt connects,
     * waits 100 ms and checks isConnected. Once one succeeds, i becomes 1 and the remaining
     * devices are only logged. A connection that takes longer than 100 ms counts as failed here,
     * and the next device is tried. Requires a non-null mBluetoothAdapter, which onCreate checks
     * before calling.
     */
    public void onStartSetUp() {


        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Intent connectIntent = new Intent();
        // If there are paired devices
        int i = 0;
        if (pairedDevices.size() > 0) {
            // Loop through paired devices until one connects
            for (BluetoothDevice device : pairedDevices) {
                Log.v( TAG, "PairedDevices: " + device.getName()+"  "+ device.getAddress());
                try {
                    if(i==0) {
                        connectIntent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, device.getAddress());
                            printService.connectDevice(connectIntent, true);
                        // On interruption the stack trace is printed and isConnected is not
                        // checked, so i stays 0 and the next device is tried.
                        Thread.sleep(100);
                        boolean resutl = printService.isConnected();
                        if (resutl) ++i;

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * On a RemoteException, or while the service is not bound, the previous value is returned. That
     * is 0 (PRINTER_NORMAL) if no status was ever read.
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
     * The remote call runs on a ThreadPoolManager thread rather than the caller's thread, and it
     * needs mIPosPrinterService to be bound.
     */
    public void printerInit(){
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
     * Takes each ticked id in arrayListUser order, formats every reprint row whose column 1
     * matches it, and queues that row with printVoucherdata. Columns used: 7 date, 2 serial, 1
     * PIN, 9 title (after user-info field 12 in upper case), 6 dial string, 4 and 5 (expiry) for
     * the details, and 8 logo file path.
     */
    public void loadvoucherPrintData() {
        try {

            // With nothing ticked, only the toast appears.
            if(arrayListUser.size()>0) {
                String dateStr,serialText,trnsData,pin_title,voucherurl;
                for (int x = 0; x < arrayListUser.size(); x++) {
                    for (int i = 0; i < db.getReprintPinsList().size(); i++) {
                        if (arrayListUser.get(x).equals(db.getReprintPinsList().get(i).get(1))) {
                            //Header Date Details
                            dateStr = db.getReprintPinsList().get(i).get(7);
                            //serial number
                            serialText = "\nS/N: " + db.getReprintPinsList().get(i).get(2);
                            //pin data
                            String pinno = db.getReprintPinsList().get(i).get(1);
                            // The PIN is grouped 4-4-6: "12345678901234" becomes "1234 5678
                            // 901234", and any characters after the fourteenth are dropped. A PIN
                            // shorter than 14 characters throws here, outside the inner try, so
                            // the outer catch logs it and no later voucher is queued. Vouchers
                            // already submitted stay on printQueue.
                            String pin1 = pinno.substring(0, 4);
                            String pin2 = pinno.substring(4, 8);
                            String pin3 = pinno.substring(8, 14);
                            //Pin title
                            pin_title = db.getUserInfo().get(12).toUpperCase() + " " + db.getReprintPinsList().get(i).get(9) + "\n";
                            // Dashes frame the grouped PIN above and below.
                            String pinsData = "----------------\n" + pin1 + " " + pin2 + " " + pin3 + "\n----------------";
                            //trans details data
                            trnsData = "Dial:" + db.getReprintPinsList().get(i).get(6) + "\n" + db.getReprintPinsList().get(i).get(4) +
                                    "\nExpiry Date : " + db.getReprintPinsList().get(i).get(5) + "\n";
                            voucherurl = db.getReprintPinsList().get(i).get(8);
                            try {
                                // printVoucherdata only queues work and returns, so this catch
                                // sees only failures to submit, not print errors.
                                printVoucherdata(dateStr, serialText, pinsData, trnsData, pin_title, voucherurl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
            else
                Toast.makeText(getApplicationContext(),"Sorry no voucher to print",Toast.LENGTH_SHORT).show();
        }catch (Exception e){
                Log.e("MainActivity", "Exe ", e);

            }
    }
    /**
     * Builds one voucher on printQueue's thread, then pauses a second before the next one. Print
     * order: date, "Duplicate Copy", logo, serial, title, PIN block, transaction details, seller,
     * thank-you line. The logo is the operator's voucher logo file stored with the voucher.
     */
    public void printVoucherdata(final String dateStr , final String serialText , final String pinsData , final String trnsData,final String pin_title,final String voucherurl) {
        // Each voucher is a separate task. printQueue has one thread, so tasks from several clicks
        // run in submission order and never overlap.
        printQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // decodeFile returns null when the file can't be decoded.
                    Bitmap bitmap = BitmapFactory.decodeFile(voucherurl);
                    mIPosPrinterService.PrintSpecFormatText(dateStr, "ST", 24, 1, callback);
                    mIPosPrinterService.printBlankLines(1, 16, callback);
                    mIPosPrinterService.PrintSpecFormatText("Duplicate Copy", "ST", 24, 1, callback);
                    mIPosPrinterService.printBlankLines(1, 16, callback);
                    mIPosPrinterService.printBitmap(1, 32, bitmap, callback);
                    mIPosPrinterService.printBlankLines(1, 16, callback);
                    // Recycled right after printBitmap returns, so nothing after this line may use
                    // the bitmap.
                    MemInfo.bitmapRecycle(bitmap);
                    mIPosPrinterService.PrintSpecFormatText(serialText, "ST", 24, 1, callback);
                    mIPosPrinterService.printBlankLines(1, 16, callback);
                    // The title and the PIN block use size 48, everything else 24. trnsData is the
                    // only text sent with alignment 0 instead of 1.
                    mIPosPrinterService.PrintSpecFormatText(pin_title, "ST", 48, 1, callback);
                    mIPosPrinterService.printBlankLines(0, 16, callback);
                    mIPosPrinterService.PrintSpecFormatText(pinsData, "ST", 48, 1, callback);
                    mIPosPrinterService.printBlankLines(0, 16, callback);
                    mIPosPrinterService.PrintSpecFormatText(trnsData, "ST", 24, 0, callback);
                    mIPosPrinterService.printBlankLines(1, 16, callback);
                    // The seller name is user-info field 6, read on the queue thread at print
                    // time.
                    mIPosPrinterService.PrintSpecFormatText("Sold By : " + db.getUserInfo().get(6), "ST", 24, 1, callback);
                    mIPosPrinterService.printBlankLines(1, 16, callback);
                    mIPosPrinterService.PrintSpecFormatText("< Thank You For Using Payit >", "ST", 24, 1, callback);
                    // Starts printing what the calls above queued.
                    mIPosPrinterService.printerPerformPrint(100, callback);
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Bluetooth path. Without printService (it is created only once Bluetooth is on) or an open
     * connection it asks for the printer. Printing runs on a new thread, so the "no voucher" toast
     * is posted back through runOnUiThread.
     */
    public void btprintVoucher() {
            boolean connected = printService != null && printService.isConnected();
            if(!connected){
                Toast.makeText(getApplicationContext(),"Please Scan and Connect Bluetooth printer",Toast.LENGTH_SHORT).show();
            }
            else {
                // Runs the same selection-to-row lookup as loadvoucherPrintData, but writes each
                // voucher straight to the Bluetooth connection from this thread instead of queuing
                // it.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            String dateStr, serialText, trnsData, pin_title, voucherurl;
                            if (arrayListUser.size() > 0) {
                                for (int x = 0; x < arrayListUser.size(); x++) {
                                    for (int i = 0; i < db.getReprintPinsList().size(); i++) {
                                        // Matches on column 1 as the IPos path does. The layout
                                        // differs: the details line starts "To Recharge:" rather
                                        // than "Dial:", and the serial has no leading newline.
                                        if (arrayListUser.get(x).equals(db.getReprintPinsList().get(i).get(1))) {
                                            //Header Date Details
                                            dateStr = db.getReprintPinsList().get(i).get(7);
                                            // Alignment and font style are sent again before each
                                            // text block, so each block is formatted on its own,
                                            // independent of the one before.
                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                            printService.printText("\n" + dateStr);

                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                            printService.printText("\nDuplicate Copy\n");

                                            // Unlike the IPos path, a failed logo read is
                                            // caught here. The voucher still prints, without the
                                            // logo.
                                            try {
                                                // With imageType 0 the logo goes through
                                                // printRasterImage; "POINT" and "Discrete" leave it
                                                // out.
                                                Bitmap bitmap = BitmapFactory.decodeFile(db.getReprintPinsList().get(i).get(8));
                                                if (imageTypeArray[imageType].equals("POINT")) {
                                                } else if (imageTypeArray[imageType].equals("GRAY")) {

                                                    printService.write(PrintCommand.set_Align(1));
                                                    printService.printGrayImage(bitmap);

                                                } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                    printService.write(PrintCommand.set_Align(1));
                                                    printService.printRasterImage(bitmap);

                                                } else if (imageTypeArray[imageType].equals("Discrete")) {
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Log.e("PrintTools", "the file isn't exists");
                                            }

                                            //serial number
                                            serialText = "S/N: " + db.getReprintPinsList().get(i).get(2) + "\n";
                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                            printService.printText(serialText);
                                            //Pin title
                                            pin_title = db.getUserInfo().get(12).toUpperCase() + " " + db.getReprintPinsList().get(i).get(9) + "\n";
                                            printService.write(PrintCommand.set_Align(1));
                                            // The title and the PIN block use the non-zero font
                                            // style; every other block resets it to all zeros.
                                            printService.write(PrintCommand.set_FontStyle(1,1,1,1, 0));
                                            printService.printText(pin_title);
                                            //pin data
                                            String pinno = db.getReprintPinsList().get(i).get(1);
                                            // Same 4-4-6 grouping as the IPos path. A PIN shorter
                                            // than 14 characters throws into the thread's outer
                                            // catch, which logs it and stops the remaining
                                            // vouchers of this click.
                                            String pin1 = pinno.substring(0, 4);
                                            String pin2 = pinno.substring(4, 8);
                                            String pin3 = pinno.substring(8, 14);
                                            String pinsData = "----------------\n" + pin1 + " " + pin2 + " " + pin3 + "\n----------------";
                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(1,1,1, 1, 0));
                                            printService.printText(pinsData);
                                            //trans details data
                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0,0,0, 0, 0));
                                            trnsData = "To Recharge:" + db.getReprintPinsList().get(i).get(6) + "\n" + db.getReprintPinsList().get(i).get(4) +
                                                    "\nExpiry Date : " + db.getReprintPinsList().get(i).get(5) + "\n";
                                            printService.printText(trnsData);
                                            //sold by
                                            printService.write(PrintCommand.set_Align(1));
                                            printService.write(PrintCommand.set_FontStyle(0,0,0, 0, 0));
                                            printService.printText("Sold By : " + db.getUserInfo().get(6) + "\n");
                                            //thankyou
                                            printService.write(PrintCommand.set_FontStyle(0,0,0, 0, 0));
                                            printService.printText("< Thank You For Using Payit >\n");

                                            // Two feed commands end each voucher, leaving blank
                                            // space before the next.
                                            printService.write(PrintCommand.set_PrintAndFeedLine(2));


                                            printService.write(PrintCommand.set_PrintAndFeedLine(2));
                                        }

                                    }

                                    // The one-second pause follows each ticked id, even one that
                                    // matched no row.
                                    sleep(1000);
                                }
                            } else
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Sorry no voucher to print", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        } catch (Exception e) {
                            Log.e("MainActivity", "Exe ", e);

                        }
                    }
                };
                thread.start();
            }
    }
    /**
     * Prints printContent on the USB thermal printer using the settings fields, then reports
     * through handler: code 10 always, 3 when the error was no paper, 12 for over-temperature, and
     * 11 for any other error.
     */
    private class contentPrintThread extends Thread {
        private contentPrintThread() {
        }

        public void run() {
            super.run();
            try {

                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.setAlgin(0);
                mUsbThermalPrinter.setLeftIndent(leftDistance);
                mUsbThermalPrinter.setLineSpace(lineDistance);


                // wordFont 4 goes through setFontSize(55). Values 1 to 3 use setTextSize with 25,
                // 35 and 45, and any other value sets no size here.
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
                // Errors are told apart by e.toString(), which equals the bare class name only
                // when the exception carries no message. With a message the text differs, and the
                // error is reported as code 11.
                Result = e.toString();
                if (Result.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                    nopaper = true;
                } else if (Result.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                    handler.sendMessage(handler.obtainMessage(12, 1, 0, null));
                } else {
                    handler.sendMessage(handler.obtainMessage(11, 1, 0, null));
                }
            } finally {
                // Sent in finally, so the progress dialog closes on success and failure alike. The
                // no-paper code follows, and nopaper is cleared so the next run starts fresh.
                handler.sendMessage(handler.obtainMessage(10, 1, 0, null));
                if (nopaper) {
                    handler.sendMessage(handler.obtainMessage(3, 1, 0, null));
                    nopaper = false;
                }
            }
        }
    }


}
