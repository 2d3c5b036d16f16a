/*
 * Sells a mobile top-up for the operator picked in MainActivity, then hands the result to a
 * receipt printing activity. onCreateView binds the views, fills a grid with that operator's
 * denominations and checks the form when Next is tapped. A slide gesture then reaches onSlideDone,
 * which takes one of three routes: an online recharge through the rechargeTopup task, an encrypted
 * SMS whose reply comes back through onOTPReceived, or a locally stocked PIN turned into a USSD
 * dial string and reported by updatePinStatus. tls_id, ls_id, mno_resp, recharge_status and
 * recharge_status_res are filled by the online route and read again when the print button
 * re-prints.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.romychab.slidetounlock.ISlideListener;
import com.github.romychab.slidetounlock.SlideLayout;
import com.github.romychab.slidetounlock.renderers.ScaleRenderer;
import com.github.romychab.slidetounlock.sliders.HorizontalSlider;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;

import googlesmslistnerapi.SMSReceiver;

import info.brasanor.slidingmenu.model.ConnectionBuilder;
import info.brasanor.slidingmenu.model.OperatorDenomiData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

import printer.UsbPrinterActivity;

import utils.BubbleProgressBar;
import utils.MCrypt;
import utils.SmsBroadcastReceiver;
import utils.SmsListener;

/**
 * Listens to the slide layout through ISlideListener and to the SMS retriever reply through
 * OTPReceiveListener, so both callbacks land in this fragment.
 */
public class SelectedMNOScreenFirstFragment extends Fragment implements ISlideListener,SMSReceiver.OTPReceiveListener{

    /**
     * After setupSlider1 this points at the same layout as slideLayout; the result handlers reset
     * it so the slider can be used again.
     */
    SlideLayout slider;
    /**
     * RESPONSE_MSG of the last online top-up, passed to the printer as "recharge_status_res".
     */
    String recharge_status_res = "";
    BubbleProgressBar bubbleProgressBar;

    TextView loading_msg, btn_proceed, ussdTextview;
    Button clear_txt_et_amount, clear_txt_pin, clear_txt_mobile;
    ImageView dhowDropDown, icon, cancel_imageicon, topup_statuc_cancel, cancel_ussd_dial_preview;
    FrameLayout mainFramelayout;
    RelativeLayout loadingbar,preview_layout;
    EditText et_mobile, et_pin, et_amount;
    LinearLayout center_layout1, center_layout2, topup_preview,ussd_dial_preview_layout;
    GridView denomi_grid;
    ScrollView scroll_view;
    SlideLayout slideLayout;

    TextView mnoMsg, preview_amount, status_text, displayMsg, preview_mobile, preview_reference, topup_preview_mobile, topup_preview_amount;
    ImageView operator_banner, topup_status_icon;
    Spinner spinner_denomi;
    AutoCompleteTextView autoCompleteTextView;
    DatabaseHandler db;
    List<String> op_list_item;

    /**
     * Filled by getProduct and handed to CustomAdapter as the same list, so the grid reads these
     * objects. getProduct appends and never clears, so each call adds rows.
     */
    ArrayList<OperatorDenomiData> products = new ArrayList<OperatorDenomiData>();
    MCrypt mCrypt;
    /**
     * Copied from MainActivity.selected_op_id in onCreateView; while it is empty, no denominations
     * are loaded.
     */
    String op_id = "";
    /**
     * START and END bound the random number that db.createRandomInteger builds for the Uid query
     * parameter of the balance request; both are six-digit values.
     */
    int START = 100000;
    long END = 999999;
    Random random = new Random();


    /**
     * Writes this fragment's name into the shared MainActivity.str; onResume compares that same
     * field with "printing" to decide whether to reset the form.
     */
    public SelectedMNOScreenFirstFragment() {
        MainActivity.str = "SelectedMNOScreenFirstFragment";
    }

    /**
     * Outcome of the last online top-up (the JSON "RESPONSE" value), sent as the "rstatus" extra.
     */
    boolean recharge_status;
    /**
     * Reference values and operator reply from the last online top-up; they start empty, so
     * printing before any top-up sends empty strings.
     */
    String tls_id = "", ls_id = "", mno_resp = "";

    /**
     * Set only by startSMSListener, and unregistered by the OTP callbacks once a reply, timeout or
     * error arrives.
     */
    private SMSReceiver smsReceiver;

    /**
     * Binds every view, loads denominations and wires the listeners; the form starts in the entry
     * state and moves to preview, result or USSD layouts by visibility changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_selected_mnoscreen_first, container, false);

        // Created before anything else because the currency label, getProduct, the banner URL and
        // every listener read from it.
        db = new DatabaseHandler(getActivity());
        mCrypt = new MCrypt();


        // Hides the host activity's version label while this screen is shown.
        MainActivity.appversion.setVisibility(View.GONE);

        mainFramelayout = (FrameLayout) rootView.findViewById(R.id.mainFramelayout);
        center_layout1 = (LinearLayout) rootView.findViewById(R.id.center_layout1);
        scroll_view = (ScrollView) rootView.findViewById(R.id.scroll_view);
        loadingbar = (RelativeLayout) rootView.findViewById(R.id.loadingbar);
        bubbleProgressBar = (BubbleProgressBar) rootView.findViewById(R.id.bubble_progress);
        loading_msg = (TextView) rootView.findViewById(R.id.message);
        center_layout2 = (LinearLayout) rootView.findViewById(R.id.center_layout2);
        preview_layout = (RelativeLayout) rootView.findViewById(R.id.preview_layout);
        ussd_dial_preview_layout = (LinearLayout) rootView.findViewById(R.id.ussd_dial_preview_layout);

        cancel_ussd_dial_preview = (ImageView) rootView.findViewById(R.id.cancel_ussd_dial_preview);
        topup_preview = (LinearLayout) rootView.findViewById(R.id.topup_preview);
        topup_status_icon = (ImageView) rootView.findViewById(R.id.topup_status_icon);

        cancel_imageicon = (ImageView) rootView.findViewById(R.id.cancel_imageicon);
        topup_statuc_cancel = (ImageView) rootView.findViewById(R.id.topup_statuc_cancel);
        btn_proceed = (TextView) rootView.findViewById(R.id.btn_proceed);

        clear_txt_pin = (Button) rootView.findViewById(R.id.clear_txt_pin);
        clear_txt_mobile = (Button) rootView.findViewById(R.id.clear_txt_mobile);
        clear_txt_et_amount = (Button) rootView.findViewById(R.id.clear_txt_et_amount);

        ussdTextview = (TextView)rootView.findViewById(R.id.ussdTextview);

        slideLayout = (SlideLayout)rootView.findViewById(R.id.slide1);

        et_pin = (EditText) rootView.findViewById(R.id.et_pin);
        et_amount = (EditText) rootView.findViewById(R.id.et_amount);
        et_mobile = (EditText) rootView.findViewById(R.id.et_mobile);

        preview_amount = (TextView) rootView.findViewById(R.id.preview_amount);
        status_text = (TextView) rootView.findViewById(R.id.status);
        displayMsg = (TextView) rootView.findViewById(R.id.displayMsg);
        mnoMsg = (TextView) rootView.findViewById(R.id.mnoMsg);
        preview_reference = (TextView) rootView.findViewById(R.id.preview_reference);
        topup_preview_mobile = (TextView) rootView.findViewById(R.id.topup_preview_mobile);
        topup_preview_amount = (TextView) rootView.findViewById(R.id.topup_preview_amount);
        preview_mobile = (TextView) rootView.findViewById(R.id.preview_mobile);



        operator_banner = (ImageView) rootView.findViewById(R.id.operator_banner);
        dhowDropDown = (ImageView) rootView.findViewById(R.id.dhowDropDown);
        icon = (ImageView) rootView.findViewById(R.id.icon);

        TextView currency = (TextView) rootView.findViewById(R.id.currency);
        // The currency label comes from column 12 of the stored user record.
        currency.setText(db.getUserInfo ().get(12));

        spinner_denomi = (Spinner) rootView.findViewById(R.id.spinner_denomi);

        autoCompleteTextView = (AutoCompleteTextView) rootView.findViewById(R.id.actv);
        // Captured once here; the validation and top-up code read MainActivity.selected_op_id
        // directly instead.
        op_id = MainActivity.selected_op_id;

        denomi_grid = (GridView) rootView.findViewById(R.id.denomi_grid);

        op_list_item = new ArrayList<String>();

        if (!op_id.equals("")) {
            getProduct();
        }
        // Registers this fragment as the slide listener, so onSlideDone only fires once the view
        // exists.
        setupSlider1();

        TextView preview_print = (TextView) rootView.findViewById(R.id.preview_print);
        // Re-prints the last result; it sends the stored fields, so it reflects the last online
        // top-up, not an SMS or USSD outcome.
        preview_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printer mode "2" picks the Bluetooth printer. Otherwise the device name picks
                // AlpsT1Printer when it contains "alps T1", and UsbPrinterActivity in any other
                // case.
                if (db.getPrinterMode().equals("2")) {
                    Intent in = new Intent(getActivity(), BluetoothPrintActivity.class);
                    // The amount comes from autoCompleteTextView, the field the grid fills, not
                    // from et_amount.
                    in.putExtra("topup_amount", autoCompleteTextView.getText().toString());
                    in.putExtra("topup_mobile_number", et_mobile.getText().toString());
                    in.putExtra("tls_id", tls_id);
                    in.putExtra("ls_id", ls_id);
                    in.putExtra("recharge_status_res", recharge_status_res);
                    in.putExtra("from", "topup");
                    in.putExtra("mno_resp", mno_resp);
                    in.putExtra("rstatus", recharge_status);
                    startActivity(in);
                } else {
                    Intent in = null;
                    if(MainActivity.getDeviceName().contains("alps T1")) {
                        in  = new Intent(getActivity(), AlpsT1Printer.class);
                    } else {
                        in = new Intent(getActivity(), UsbPrinterActivity.class);
                    }
                    in.putExtra("topup_amount", autoCompleteTextView.getText().toString());
                    in.putExtra("topup_mobile_number", et_mobile.getText().toString());
                    in.putExtra("tls_id", tls_id);
                    in.putExtra("ls_id", ls_id);
                    in.putExtra("recharge_status_res", recharge_status_res);
                    in.putExtra("from", "topup");
                    in.putExtra("mno_resp", mno_resp);
                    in.putExtra("rstatus", recharge_status);
                    startActivity(in);
                }

            }
        });

        // Both images fall back to the launcher icon if loading fails; the banner URL is column 8
        // of the operator row at MainActivity.selected_op_position.
        Picasso.with(getActivity()).load(MainActivity.selected_op_url).error(R.mipmap.ic_launcher).into(icon);
        Picasso.with(getActivity()).load(db.getOperatorNew().get(MainActivity.selected_op_position).get(8)).error(R.mipmap.ic_launcher).into(operator_banner);

        // Acts only while the label reads lbl_next. On success the label becomes lbl_confirm and
        // the button is hidden, so later clicks do nothing until onResume puts lbl_next back.
        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btn_proceed.getText().toString().equals(getString(R.string.lbl_next))) {
                    // Checks run in order: mobile present, mobile length within columns 11 and 12
                    // of the operator row, amount present, then USSD stock. With bounds 9 and 10,
                    // an 8-digit number is rejected and 9 or 10 digits pass. A non-numeric bound
                    // makes Integer.parseInt throw.
                    if (et_mobile.getText().toString().isEmpty()) {
                        Toast.makeText(getActivity(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
                    } else if (et_mobile.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11))
                                    || et_mobile.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12))) {
                      Toast.makeText(getActivity(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) +
                            " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                    } else if (autoCompleteTextView.getText().toString().isEmpty()) {
                        Toast.makeText(getActivity(), "Enter Amount", Toast.LENGTH_SHORT).show();
                    } else if (topupType.equals("ussd") && db.getPinNumber(MainActivity.selected_op_id,
                            autoCompleteTextView.getText().toString(), "1").size() <= 0) {
                        Toast.makeText(getActivity(), "Sorry No Stock!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Moves to the preview step: the form and button are hidden, the
                        // background turns white, and the chosen mobile and amount are copied into
                        // the preview where the slider waits.
                        hideKeyboard(v);
                        btn_proceed.setText(getString(R.string.lbl_confirm));
                        btn_proceed.setVisibility(View.GONE);
                        scroll_view.setVisibility(View.GONE);
                        mainFramelayout.setBackgroundColor(getResources().getColor(R.color.white));
                        preview_mobile.setText(et_mobile.getText().toString());
                        preview_amount.setText(autoCompleteTextView.getText().toString());
                        preview_layout.setVisibility(View.VISIBLE);
                        center_layout1.setVisibility(View.GONE);
                        center_layout2.setVisibility(View.GONE);
                    }
                }
            }
        });


        clear_txt_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_pin.setText("");
            }
        });

        clear_txt_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_mobile.setText("");
            }
        });

        clear_txt_et_amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears et_amount only; the amount that is sent stays in autoCompleteTextView.
                et_amount.setText("");
            }
        });

        // This cancel icon, and the two below, drop the whole flow by swapping in
        // TicketSale2Fragment in frame_container.
        topup_statuc_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.frame_container, new TicketSale2Fragment()).commit();
            }
        });

        cancel_imageicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.frame_container, new TicketSale2Fragment()).commit();
            }
        });

        // op_list_item is built in the same order as products, so the tapped position gives that
        // cell's price. The button is revealed only when prices exist.
        denomi_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (op_list_item.size() > 0) {
                    btn_proceed.setVisibility(View.VISIBLE);
                    autoCompleteTextView.setText(op_list_item.get(position));
                }
            }
        });


        // The radio buttons only set topupType, which starts as "simple"; the proceed check and
        // onSlideDone read it.
        simpleTopup = (RadioButton)rootView.findViewById(R.id.simpleTopup);
        fastussdTopup = (RadioButton)rootView.findViewById(R.id.fastussdTopup);

        simpleTopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topupType = "simple";
            }
        });

        fastussdTopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topupType = "ussd";
            }
        });

        ImageButton dialUSSD = (ImageButton) rootView.findViewById(R.id.dialUSSD);

        dialUSSD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Uri.encode leaves '*' as it is but turns '#' into %23; without that, '#'
                    // would start a URI fragment and the end of the USSD code would be lost.
                    String ussdCall = Uri.encode(ussdTextview.getText().toString());
                    // ACTION_DIAL only opens the dialer with the code filled in. The user still
                    // places the call. Any failure, such as no dialer, is printed and ignored.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ussdCall)));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cancel_ussd_dial_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.frame_container, new TicketSale2Fragment()).commit();
            }
        });

        return rootView;
    }

    RadioButton simpleTopup, fastussdTopup;

    /**
     * Turns the operator's denomination rows into OperatorDenomiData from columns 2 to 5, then
     * builds the price list and the grid adapter. The table query runs again for the loop test and
     * for each column read.
     */
    public void getProduct() {
        for (int y = 0; y < db.getOperatorDenominatio(op_id).size(); y++) {
            try {
                products.add(new OperatorDenomiData(
                                db.getOperatorDenominatio(op_id).get(y).get(2), db.getOperatorDenominatio(op_id).get(y).get(3),
                                db.getOperatorDenominatio(op_id).get(y).get(4), db.getOperatorDenominatio(op_id).get(y).get(5)));
            } catch (NumberFormatException err) {
                System.err.println("NumberFormatException: " + err.getMessage());
            }
        }

        // With no products, no adapter is set and the grid stays empty; the grid click handler
        // then ignores taps because op_list_item is empty.
        if (products.size() > 0) {
            for (int i=0; i < products.size(); i++) {
                OperatorDenomiData data = products.get(i);
                op_list_item.add(data.Price);
            }
            CustomAdapter adapter = new CustomAdapter(getActivity(), products);
            denomi_grid.setAdapter(adapter);
        }
    }

    /**
     * Only "simple" or "ussd" is ever assigned; any value other than "simple" takes the USSD
     * branch in onSlideDone.
     */
    String topupType = "simple";

    /**
     * Runs only when a slide completes. For "simple": mode "2" and online tops up at once; mode
     * "2" and offline asks before sending an SMS; other modes online ask whether to switch to
     * internet mode; other modes offline send the SMS at once.
     */
    @Override
    public void onSlideDone(com.github.romychab.slidetounlock.SlideLayout slideLayout, boolean isDone) {
        if (isDone) {
            if (topupType.equals("simple")) {
                if (db.getMode().equals("2")) {
                    if (db.isConnectingToInternet(getActivity())) {
                        new rechargeTopup().execute(autoCompleteTextView.getText().toString(), et_mobile.getText().toString());
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.ask_for_sms_title));
                        builder.setMessage(getString(R.string.ask_for_sms_message));
                        builder.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                bubbleProgressBar.setVisibility(View.VISIBLE);
                                loading_msg.setText(getString(R.string.lbl_hint_please_wait));
                                Toast.makeText(getActivity(), "SMS send successfully", Toast.LENGTH_SHORT).show();

                                // The SMS body joins, with single spaces: config column 13, the
                                // operator code, the mobile, the amount and a random alphanumeric
                                // token from the database helper. It is then encrypted and
                                // hex-encoded.
                                String smsstr = db.getConfigData().get(0).get(13) + " " + MainActivity.selected_op_code+ " " +
                                        et_mobile.getText().toString() + " " + autoCompleteTextView.getText().toString() +
                                        " " + db.randomAlphaNumeric();
                                String encrypted = null;
                                try {
                                    // If encryption throws, encrypted stays null and is still
                                    // passed on to sendSMS.
                                    encrypted = MCrypt.bytesToHex(mCrypt.encrypt(smsstr));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The first row of db.getVmn("1") supplies the destination in
                                // column 2. The retriever listener starts only after the send, and
                                // only when such a row exists.
                                if (db.getVmn("1").size() > 0) {
                                    db.sendSMS(db.getVmn("1").get(0).get(2), encrypted, getActivity());
                                    startSMSListener();
                                } else {
                                    Toast.makeText(getActivity(), "No VMN Set", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    if (db.isConnectingToInternet(getActivity())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.ask_for_internet_title));
                    builder.setMessage(getString(R.string.ask_for_internet_message));
                    builder.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Switches the stored mode to "2" before the recharge, so later slides
                            // skip this question.
                            db.setMode("2");
                            new rechargeTopup().execute(autoCompleteTextView.getText().toString(), et_mobile.getText().toString());
                        }
                    });
                    builder.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Declining keeps the current mode, but this top-up still goes online.
                            new rechargeTopup().execute(autoCompleteTextView.getText().toString(), et_mobile.getText().toString());
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    } else {
                        bubbleProgressBar.setVisibility(View.VISIBLE);
                        loading_msg.setText(getString(R.string.lbl_hint_please_wait));
                        String smsstr = db.getConfigData().get(0).get(13) + " " + MainActivity.selected_op_code+ " " +
                                et_mobile.getText().toString() + " " + autoCompleteTextView.getText().toString() +
                                " " + db.randomAlphaNumeric();
                        String encrypted = null;
                        try {
                            encrypted = MCrypt.bytesToHex(mCrypt.encrypt(smsstr));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (db.getVmn("1").size() > 0) {
                            db.sendSMS(db.getVmn("1").get(0).get(2), encrypted, getActivity());
                            startSMSListener();
                        } else {
                            Toast.makeText(getActivity(), "No VMN Set", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                // Takes the first stocked PIN for this operator and amount, with status "1", and
                // marks it used locally before showing the code.
                List<List<String>> pinsList = db.getPinNumber(MainActivity.selected_op_id, autoCompleteTextView.getText().toString(), "1");
                if (pinsList.size() > 0) {
                    db.pinstatusUpdate(pinsList.get(0).get(0));
                    // Replaces PIN first, then MOBILE, in the template. Example: PIN 1234 and
                    // mobile 0911 give "*805*1234*0911#".
                    String ussdCodeReplace = "*805*PIN*MOBILE#".replace("PIN", pinsList.get(0).get(0)).replace("MOBILE", et_mobile.getText().toString());
                    ussdTextview.setText(ussdCodeReplace);
                    // Both branches show the dial preview. Only when online are the used PIN
                    // serials also reported through updatePinStatus.
                    if (db.isConnectingToInternet(getActivity())) {
                        preview_layout.setVisibility(View.GONE);
                        ussd_dial_preview_layout.setVisibility(View.VISIBLE);
                        new updatePinStatus().execute(db.getUsedPinSerial());
                    } else {
                        preview_layout.setVisibility(View.GONE);
                        ussd_dial_preview_layout.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getActivity(), "Sorry No Stock!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reports used PIN serials to the server. When the reply parses, it shows the first object's
     * RESPONSE_MSG and deletes every locally used PIN.
     */
    class updatePinStatus extends AsyncTask<String, Void, String> {
        String respo;
        String msg;
        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            // Sends the POS key from column 9 of the user record, with the serial string from
            // db.getUsedPinSerial.
            postDataParams.put("poskey", db.getUserInfo().get(9));
            postDataParams.put("string", params[0]);

            ConnectionBuilder connectionBuilder = new ConnectionBuilder();
            // The reply is kept in the respo field and doInBackground returns null; onPostExecute
            // reads the field, not its result argument.
            respo = connectionBuilder.methodPost(db.UPDATE_PINS_STATUS, postDataParams);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                ussd_dial_preview_layout.setVisibility(View.VISIBLE);
                // A null reply keeps the used PINs stored locally. A parse failure also skips the
                // deletion, because the loop sits after the parse.
                if (respo != null) {
                    try {
                        JSONArray jar = new JSONArray(respo);
                        JSONObject obj = jar.getJSONObject(0);
                        Toast.makeText(getActivity(),obj.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();

                        List<String> pinsDeleteList = db.getUsedPinSerialList();

                        // Deletion does not depend on the server's RESPONSE value; any reply that
                        // parses as an array with a first object leads to it.
                        if(pinsDeleteList.size() > 0) {
                            for (int i = 0; i < pinsDeleteList.size(); i++) {
                                db.deleteSoldPin(pinsDeleteList.get(i));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

        }
    }

    /**
     * Inflates the top-up preview layout and shows it in a plain AlertDialog. The content view is
     * passed as the parent only for layout parameters, since attachToRoot is false.
     */
    private void showCustomDialog() {
        ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ttoup_preview, viewGroup, false);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();

        alertDialog.show();
    }

    /**
     * Posts to url through JSONParser with the password from column 11. If the first object's
     * RESPONSE reads "true", its RESPONSE_MSG is stored as the credit balance; any other reply
     * leaves the balance as it was.
     */
    public void sycnUserBalance(String url) {
        // the reply is read in onPostExecute, so the UI thread does not wait for the call
        new JSONParser() {
            @Override
            protected void onPostExecute(String response) {
                if(response != null) {
                    try {
                        JSONArray array = new JSONArray(response);
                        JSONObject jsonObject = array.getJSONObject(0);
                        String res = jsonObject.getString("RESPONSE");
                        if (jsonObject.getString("RESPONSE").equals("true")) {
                            String balance = jsonObject.getString("RESPONSE_MSG");
                            db.setCreditBalance(balance);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute("post", url, "pass", db.getUserInfo().get(11));
    }

    /**
     * Gives the slide layout a scale renderer and horizontal slider, and registers this fragment
     * to receive onSlideDone.
     */
    private void setupSlider1() {
        slider = slideLayout;
        slideLayout.setRenderer(new ScaleRenderer());
        slideLayout.setSlider(new HorizontalSlider());
        slideLayout.addSlideListener(this);
    }

    /**
     * When MainActivity.str holds "printing", the form goes back to its entry state: fields
     * emptied, lbl_next restored and only the first layout visible, so a new sale can start.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (MainActivity.str.equals("printing")) {
            btn_proceed.setText(getString(R.string.lbl_next));
            btn_proceed.setVisibility(View.VISIBLE);
            preview_mobile.setText("");
            preview_amount.setText("");
            et_mobile.setText("");
            autoCompleteTextView.setText("");
            preview_layout.setVisibility(View.GONE);
            center_layout1.setVisibility(View.VISIBLE);
            center_layout2.setVisibility(View.GONE);
            topup_preview.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard for the window holding view; any exception, such as a detached
     * fragment, is swallowed.
     */
    public void hideKeyboard(View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception err) {
        }
    }

    /**
     * Grid adapter over the products list. getItem returns null and getItemId returns 0, so clicks
     * rely on position alone.
     */
    public class CustomAdapter extends BaseAdapter {
        Context context;
        ArrayList<OperatorDenomiData> denominations;
        LayoutInflater inflter;

        private int lastCheckedPosition = -1;

        public CustomAdapter(Context applicationContext, ArrayList<OperatorDenomiData> denominations) {
            this.context = applicationContext;
            this.denominations = denominations;
            inflter = (LayoutInflater.from(applicationContext));
        }

        @Override
        public int getCount() {
            return denominations.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Inflates a new cell on each call and ignores the recycled view, so the stock figure
            // is read fresh from the database for each cell shown.
            view = inflter.inflate(R.layout.op_denomi_layout, null);
            TextView amt_denomi = (TextView) view.findViewById(R.id.amt_denomi);
            TextView op_title = (TextView) view.findViewById(R.id.op_title);
            TextView op_stock = (TextView) view.findViewById(R.id.op_stock);
            ImageView op_logo = (ImageView) view.findViewById(R.id.op_logo);


            amt_denomi.setText(denominations.get(i).Price);
            // Stock is the count of stored PINs for the selected operator and this price, shown
            // under a "Stock" line.
            op_stock.setText("Stock\n" + db.getPinsQty(MainActivity.selected_op_id, denominations.get(i).Price));
            op_title.setText(MainActivity.selected_op_name);
            Picasso.with(getActivity()).load(denominations.get(i).Imageurl).into(op_logo);

            return view;
        }
    }

    /**
     * Online recharge: params[0] is the amount and params[1] the mobile. The progress bar shows
     * while the request runs, and the reply drives the result screen and the printer.
     */
    class rechargeTopup extends AsyncTask<String, Void, String> {
        String respo;
        String msg;
        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bubbleProgressBar.setVisibility(View.VISIBLE);
            loading_msg.setText(getString(R.string.lbl_hint_please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            // Credentials come from user record columns 2 and 11; service_id is fixed at "1" and
            // operator_id comes from MainActivity.
            postDataParams.put("username", db.getUserInfo().get(2));
            postDataParams.put("password", db.getUserInfo().get(11));
            postDataParams.put("service_id", "1");
            postDataParams.put("operator_id", MainActivity.selected_op_id);
            postDataParams.put("transaction[amt]", params[0]);
            postDataParams.put("transaction[mobile]", params[1]);

            ConnectionBuilder connectionBuilder = new ConnectionBuilder();
            respo = connectionBuilder.methodPost(db.RECHARGE_TOPUP, postDataParams);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Progress is hidden and the slider reset before the reply is checked, so this happens
            // on success, failure and parse errors alike.
            bubbleProgressBar.setVisibility(View.GONE);
            loading_msg.setText("");
            slider.reset();

            try {
                // A null or empty reply gets a toast; a reply that is not a JSON object, or lacks
                // RESPONSE, falls to the JSONException toast.
                if (respo != null && !respo.equals("")) {
                    try {
                        JSONObject jobj = new JSONObject(respo);
                        btn_proceed.setVisibility(View.GONE);
                        topup_preview.setVisibility(View.GONE);
                        preview_layout.setVisibility(View.GONE);
                        center_layout1.setVisibility(View.GONE);
                        center_layout2.setVisibility(View.GONE);
                        topup_preview_mobile.setText(et_mobile.getText().toString());
                        topup_preview_amount.setText(autoCompleteTextView.getText().toString());

                        recharge_status = jobj.getBoolean("RESPONSE");

                        // On success the reference fields are stored for printing and a balance
                        // sync starts; on failure the same fields are filled and the cross icon is
                        // shown.
                        if (jobj.getBoolean("RESPONSE")) {
                            status_text.setText("TOPUP SUCCESSFUL");
                            displayMsg.setText("DispMsg:- " + jobj.getString("RESPONSE_MSG"));
                            mnoMsg.setText("MnoMsg:- " + jobj.getString("MNO_RESP"));
                            mno_resp = jobj.getString("MNO_RESP");
                            preview_reference.setText(jobj.getString("ADMIN_ID"));
                            tls_id = jobj.getString("ADMIN_ID");
                            ls_id = jobj.getString("OPERATORS_ID");
                            recharge_status_res = jobj.getString("RESPONSE_MSG");
                            topup_status_icon.setImageDrawable(getResources().getDrawable(R.drawable.success_right));
                            // The balance URL is BAL_CHK, then the username, then "&Uid=" and a
                            // random number between START and END, for example Uid=483920.
                            sycnUserBalance(db.BAL_CHK + db.getUserInfo().get(2) + "&Uid=" + db.createRandomInteger(START, END, random));
                        } else {
                            // This exact message logs the user out, opens sign-in, finishes the
                            // activity and returns, so no printer activity starts.
                            if (jobj.getString("RESPONSE_MSG").equals("Invalid user credentials")) {
                                db.LogoutApp();
                                Intent in = new Intent(getActivity(), ActivitySignin.class);
                                startActivity(in);
                                getActivity().finish();
                                return;
                            } else {
                                tls_id = jobj.getString("ADMIN_ID");
                                ls_id = jobj.getString("OPERATORS_ID");
                                topup_status_icon.setImageDrawable(getResources().getDrawable(R.drawable.cross_wrong));
                                status_text.setText("TOPUP FAILED");
                                preview_reference.setText(tls_id);
                                displayMsg.setText("DispMsg:- " + jobj.getString("RESPONSE_MSG"));
                                mnoMsg.setText("MnoMsg:- " + jobj.getString("MNO_RESP"));
                                mno_resp = jobj.getString("MNO_RESP");
                                recharge_status_res = jobj.getString("RESPONSE_MSG");
                            }
                        }

                        // Runs for success and for every failure other than bad credentials. It
                        // picks the printer the same way as the print button, then shows the
                        // scroll view on the green background.
                        if (db.getPrinterMode().equals("2")) {
                            Intent in = new Intent(getActivity(), BluetoothPrintActivity.class);
                            in.putExtra("topup_amount", autoCompleteTextView.getText().toString());
                            in.putExtra("topup_mobile_number", et_mobile.getText().toString());
                            in.putExtra("tls_id", tls_id);
                            in.putExtra("ls_id", ls_id);
                            in.putExtra("recharge_status_res", recharge_status_res);
                            in.putExtra("from", "topup");
                            in.putExtra("mno_resp", mno_resp);
                            in.putExtra("rstatus", recharge_status);
                            startActivity(in);
                            scroll_view.setVisibility(View.VISIBLE);
                            mainFramelayout.setBackground(getResources().getDrawable(R.drawable.greenbg));
                        } else {
                            Intent in = null;
                            if(MainActivity.getDeviceName().contains("alps T1")) {
                                in  = new Intent(getActivity(), AlpsT1Printer.class);
                            } else {
                                in = new Intent(getActivity(), UsbPrinterActivity.class);
                            }
                            in.putExtra("topup_amount", autoCompleteTextView.getText().toString());
                            in.putExtra("topup_mobile_number", et_mobile.getText().toString());
                            in.putExtra("tls_id", tls_id);
                            in.putExtra("ls_id", ls_id);
                            in.putExtra("recharge_status_res", recharge_status_res);
                            in.putExtra("from", "topup");
                            in.putExtra("mno_resp", mno_resp);
                            in.putExtra("rstatus", recharge_status);
                            startActivity(in);
                            scroll_view.setVisibility(View.VISIBLE);
                            mainFramelayout.setBackground(getResources().getDrawable(R.drawable.greenbg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "No Response from Server", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "No Response from Server", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Binds a listener to SmsBroadcastReceiver that parses a reply SMS and opens the printer. The
     * reply must have at least six comma-separated fields, with fields 0, 2 and 3 shaped as
     * key:value.
     */
    public void smsReceivid() {
        slider.reset();
        SmsBroadcastReceiver.bindListener(new SmsListener() {
            @Override
            public void messageReceived(String messageText) {
                bubbleProgressBar.setVisibility(View.GONE);
                loading_msg.setText("");
                String[] mes_arr = messageText.split(",");
                String status_msg = mes_arr[0];
                // Example: "Status:SUCCESS,a,Ref:12,Op:34,b,c" gives status SUCCESS, tls_id 12 and
                // ls_id 34; a field with no ':' throws ArrayIndexOutOfBoundsException.
                String status = status_msg.split(":")[1];
                String admin_id = mes_arr[2];
                String tls_id = admin_id.split(":")[1];
                String opId = mes_arr[3];
                String ls_id = opId.split(":")[1];

                String responseStr = mes_arr[4];
                String mnoMsg = mes_arr[5];

                boolean succeeded = false;

                if (status.equals("SUCCESS")) {
                    succeeded = true;
                } else {
                    succeeded = false;
                }


                // The printer choice here has no "alps T1" branch, and mno_resp comes from the
                // field kept by the last online top-up, not from this message.
                if (db.getPrinterMode().equals("2")) {
                    Intent in = new Intent(getActivity(), BluetoothPrintActivity.class);
                    in.putExtra("topup_amount", autoCompleteTextView.getText().toString());
                    in.putExtra("topup_mobile_number", et_mobile.getText().toString());
                    in.putExtra("tls_id", tls_id);
                    in.putExtra("ls_id", ls_id);
                    in.putExtra("recharge_status_res", status);
                    in.putExtra("from", "topup");
                    in.putExtra("mno_resp", mno_resp);
                    in.putExtra("rstatus", succeeded);
                    startActivity(in);
                } else {
                    Intent in = new Intent(getActivity(), UsbPrinterActivity.class);

                    in.putExtra("topup_amount", autoCompleteTextView.getText().toString());
                    in.putExtra("topup_mobile_number", et_mobile.getText().toString());
                    in.putExtra("tls_id", tls_id);
                    in.putExtra("ls_id", ls_id);
                    in.putExtra("recharge_status_res", status);
                    in.putExtra("from", "topup");
                    in.putExtra("mno_resp", mno_resp);
                    in.putExtra("rstatus", succeeded);
                    startActivity(in);
                }
            }
        });

    }

    /**
     * Registers the receiver for SMS_RETRIEVED_ACTION before starting the retriever, so a reply
     * arriving right after the start still reaches this fragment through the OTP callbacks. The
     * success and failure handlers of the start task do nothing.
     */
    private void startSMSListener() {
        try {
            smsReceiver = new SMSReceiver();
            smsReceiver.setOTPListener(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            getActivity().registerReceiver(smsReceiver, intentFilter);

            SmsRetrieverClient client = SmsRetriever.getClient(getActivity());

            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                }
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Text containing "Sorry" counts as a refusal: the slider is reset and the text shown. Any
     * other text is parsed like in smsReceivid, with field 5 sent as mno_resp. The receiver is
     * unregistered after either case.
     */
    @Override
    public void onOTPReceived(String otp) {
        loadingbar.setVisibility(View.GONE);
        if (!otp.contains("Sorry")) {
            String[] mes_arr = otp.split(",");
            String status_msg = mes_arr[0];
            String status = status_msg.split(":")[1];
            String admin_id = mes_arr[2];
            String tls_id = admin_id.split(":")[1];
            String opId = mes_arr[3];
            String ls_id = opId.split(":")[1];

            String responseStr = mes_arr[4];
            String mnoMsg = mes_arr[5];

            boolean succeeded = false;

            if (status.equals("SUCCESS")) {
                succeeded = true;
            } else {
                succeeded = false;
            }

            if (db.getPrinterMode().equals("2")) {
                Intent in = new Intent(getActivity(), BluetoothPrintActivity.class);
                in.putExtra("topup_amount", autoCompleteTextView.getText().toString());
                in.putExtra("topup_mobile_number", et_mobile.getText().toString());
                in.putExtra("tls_id", tls_id);
                in.putExtra("ls_id", ls_id);
                in.putExtra("recharge_status_res", status);
                in.putExtra("from", "topup");
                in.putExtra("mno_resp", mnoMsg);
                in.putExtra("rstatus", succeeded);
                startActivity(in);
            } else {
                // Same printer choice as the online route: AlpsT1Printer when the device name
                // contains "alps T1", otherwise UsbPrinterActivity.
                Intent in = new Intent(getActivity(), MainActivity.getDeviceName().contains("alps T1") ? AlpsT1Printer.class : UsbPrinterActivity.class);

                in.putExtra("topup_amount", autoCompleteTextView.getText().toString());
                in.putExtra("topup_mobile_number", et_mobile.getText().toString());
                in.putExtra("tls_id", tls_id);
                in.putExtra("ls_id", ls_id);
                in.putExtra("recharge_status_res", status);
                in.putExtra("from", "topup");
                in.putExtra("mno_resp", mnoMsg);
                in.putExtra("rstatus", succeeded);
                startActivity(in);
            }
        } else {
            slider.reset();
            showToast(otp);
        }
        if (smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
        }
    }

    /**
     * Timeout and error both show a toast and unregister the receiver; they expect
     * startSMSListener to have registered it first.
     */
    @Override
    public void onOTPTimeOut() {
        showToast("OTP Time out");
        getActivity().unregisterReceiver(smsReceiver);
    }

    @Override
    public void onOTPReceivedError(String error) {
        showToast(error);
        getActivity().unregisterReceiver(smsReceiver);
    }

    /**
     * Short toast on the host activity, used by the OTP callbacks.
     */
    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
