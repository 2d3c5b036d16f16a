/*
 * Lets the user send a fund request of an amount and a remark, and manages the list of bank
 * accounts the request can name. When the stored mode is "2" and the device is online, the request
 * goes out as an HTTP POST through SendDataGprsMode; otherwise it is encrypted with MCrypt and
 * sent as an SMS. Bank accounts come from the local DatabaseHandler or are fetched by
 * GetMyBankerList. RefreshPage then shows them in a spinner and a tappable table. The add and edit
 * dialog posts changes through RegistrationBankDetails or EditBankDetails, each of which fetches
 * the list again on success. Branch choices come from GetBanksBranchData, run in onResume after a
 * bank has been picked in BanksLIstActivity through the static MainActivity.bank_id and bank_name.
 */
package info.brasanor.slidingmenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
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

import utils.MCrypt;
import java.util.Collections;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class FragmentFundRequest extends Fragment {

    /**
     * View and state fields shared between onCreateView, the dialogs and the inner AsyncTasks,
     * which all run their UI parts on the main thread.
     */
    EditText credit, remark;
    TextView txt_skip, counter, textapppin, btn_proceed,btn_edit_bank;
    Button btn_add_bank;
    DatabaseHandler db;
    Spinner user_banker_spinner,bank_branch_spinner;
    EditText add_bank_name;
    ArrayAdapter<String> adapter,branchadapter;
    View rootView;
    Dialog addbankdialog;
    ScrollView bank_view;
    String parent;
    MCrypt mCrypt;
    /**
     * Server ids chosen through the spinners: userbankcodestr is sent with a fund request and
     * branch_code with a new bank registration. Both start empty and keep their last value when a
     * lookup cannot update them.
     */
    String userbankcodestr = "",branch_code = "";
    /**
     * Display name to server id maps. The keys fill the spinners and the values are looked up on
     * selection, so two entries with the same name collapse to one.
     */
    HashMap<String, String> bankHashmap = new HashMap<>();
    HashMap<String, String> branchHashmap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_fund_request, container, false);

        db = new DatabaseHandler(getActivity());
        mCrypt = new MCrypt();
        user_banker_spinner = (Spinner) rootView.findViewById(R.id.user_banker_spinner);
        MainActivity.txt_heading.setText(getString(R.string.lbl_make_fund_request));
        TextView txt_title = (TextView) rootView.findViewById(R.id.window_name);
        txt_title.setText(getString(R.string.lbl_make_fund_request));
        ImageView window_icon = (ImageView) rootView.findViewById(R.id.window_icon);
        window_icon.setBackgroundResource(R.drawable.fund_request);


        btn_proceed = (TextView) rootView.findViewById(R.id.btn_proceed);
        btn_proceed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addcredit(null);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(btn_proceed.getApplicationWindowToken(), 0);
            }

        });

        credit = (EditText) rootView.findViewById(R.id.credit);
        remark = (EditText) rootView.findViewById(R.id.remark);
        counter = (TextView) rootView.findViewById(R.id.counter);

        // Shows the current remark length against 25 before any typing. The watcher below updates
        // it on each change but does not limit the input.
        counter.setText(remark.getText().length() + "/25");

        remark.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                counter.setText(remark.getText().length() + "/25");

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Uses banks already stored locally when there are any. Otherwise it fetches them only
        // when online, so an offline start with an empty store leaves the spinner and table empty.
        if (db.getBanks().length > 0){
          RefreshPage();
        }  else if (DatabaseHandler.isConnectingToInternet(getActivity())) {
          new GetMyBankerList().execute();
        }

        btn_add_bank = (Button) rootView.findViewById(R.id.btn_add_bank);
        btn_add_bank.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A null bank row is passed because "Add" mode never reads it.
                addBankDialog(null,"Add");

            }

        });

        // Turns the chosen bank name back into its id through bankHashmap. If the map is empty the
        // previous userbankcodestr is kept, and a name missing from the map yields null.
        user_banker_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

                String bankName = parent.getItemAtPosition(pos).toString();
                if (bankHashmap.size() > 0){
                    userbankcodestr = bankHashmap.get(bankName);
                }
                Log.d("bankcode",bankName);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        bank_view = (ScrollView)rootView.findViewById(R.id.bank_view);
        btn_edit_bank = (TextView)rootView.findViewById(R.id.btn_edit_bank);
        // Each tap toggles the bank list section between VISIBLE and GONE.
        btn_edit_bank.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (bank_view.getVisibility()==View.VISIBLE){
                    bank_view.setVisibility(View.GONE);
                }else {
                    bank_view.setVisibility(View.VISIBLE);
                }

            }

        });
        return rootView;
    }


    /**
     * Checks the amount, then sends the request by HTTP or SMS depending on db.getMode() and
     * connectivity. The check needs at least one digit and an amount of no more than 100000:
     * "150000" is rejected, while "100000" passes because the test is strictly greater than.
     */
    public void addcredit(View v) {

        if (!credit.getText().toString().matches(".*\\d.*")) {

            alert("Please Enter Amount");

        } else {
            if (Float.valueOf(credit.getText().toString()) > 100000) {
                alert("Amount Limit 100000 more then cant proceed !");
            } else {

                // Mode "2" uses HTTP when online and asks before falling back to SMS when offline.
                // Any other mode goes straight to SMS with no prompt.
                if (db.getMode().equals("2")){
                    if (DatabaseHandler.isConnectingToInternet(getActivity())){
                        MainActivity.waiting.setVisibility(View.VISIBLE);

                        // Every query value goes through encodeParam, so a remark of "new cash" is
                        // sent as "new%20cash". The following replace affects only spaces left in
                        // the ADD_FUND_REQUEST base string.
                        String url = db.ADD_FUND_REQUEST + "username="+encodeParam(db.getUserInfo().get(2))+"&amount="+encodeParam(credit.getText().toString())+"&remark="+encodeParam(remark.getText().toString().trim())+"&user_banker_id="+encodeParam(userbankcodestr);
                        url = url.replace(" " , "%20");
                        // Logs only the base URL, not the parameters.
                        Log.e("Send Data Url",db.ADD_FUND_REQUEST);
                        // The loading indicator shown above is hidden again in
                        // SendDataGprsMode.onPostExecute, whatever the result.
                        new SendDataGprsMode().execute(url);
                    }else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        // Not cancellable, so the user must choose Yes or No.
                        alertDialogBuilder.setCancelable(false);

                        alertDialogBuilder.setTitle(getString(R.string.ask_for_sms_title));

                        // set dialog message
                        alertDialogBuilder.setMessage(getString(R.string.ask_for_sms_message));
                        alertDialogBuilder.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Space-separated SMS text made of column 13 of the first config
                                // row, the "FRQ" keyword, the amount, the remark and a random
                                // suffix. For example, an amount of 500 and a remark of rent give
                                // "<config> FRQ 500 rent <random>". A remark with spaces adds more
                                // words.
                                String MESSAGE = db.getConfigData().get(0).get(13) + " " + "FRQ"
                                        + " " + credit.getText().toString() + " " + remark.getText().toString() +" "+db.randomAlphaNumeric();

                                String mess_enc = null;
                                try {
                                    // Encrypts the text and hex-encodes the bytes. If encryption
                                    // throws, the trace is printed and mess_enc stays null.
                                    mess_enc = MCrypt.bytesToHex(mCrypt.encrypt(MESSAGE));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The SMS destination is column 2 of the first row from
                                // getVmn("1"). With no such row, nothing is sent and only a toast
                                // is shown.
                                if (db.getVmn("1").size() > 0) {
                                    String vmn = db.getVmn("1").get(0).get(2);
                                    DatabaseHandler.sendSMS(vmn, mess_enc, getActivity());
                                    // The fields are cleared and success is reported as soon as
                                    // the SMS is handed to sendSMS. No delivery result is awaited
                                    // here.
                                    credit.setText("");
                                    remark.setText("");
                                    alert("Your Fund request has been send successfully ");
                                } else {
                                    Toast.makeText(getActivity(), "No VMN Set", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });

                        alertDialogBuilder.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();


                    }

                }else {
                    // Same SMS path as the offline dialog above, taken without asking the user.
                    String MESSAGE = db.getConfigData().get(0).get(13) + " " + "FRQ"
                            + " " + credit.getText().toString() + " " + remark.getText().toString() + " "+ db.randomAlphaNumeric();
                    String mess_enc = null;
                    try {
                        mess_enc = MCrypt.bytesToHex(mCrypt.encrypt(MESSAGE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (db.getVmn("1").size() > 0) {

                        String vmn = db.getVmn("1").get(0).get(2);
                        DatabaseHandler.sendSMS(vmn, mess_enc, getActivity());
                        credit.setText("");
                        remark.setText("");
                        alert("Your Fund request has been send successfully ." );
                    } else {
                        Toast.makeText(getActivity(), "No VMN Set", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }

    }


    /**
     * Query-string encoder for addcredit. String.valueOf turns null into "null", and the '+' that
     * URLEncoder uses for spaces becomes "%20", so "a b&c" becomes "a%20b%26c". Because UTF-8 is
     * always supported, the catch that returns the raw text is only a formal fallback.
     */
    private static String encodeParam(Object value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Shows a modal message with a single OK button that only closes it.
     */
    public void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the add or edit bank dialog and stores it in addbankdialog so the submit tasks can
     * close it on success. Only "update" switches to edit mode, and any other actiontype registers
     * a new bank. In edit mode banklist is one row from getBanksList: index 0 is the bank name, 1
     * the record id, 2 the account number, 3 the IFSC and 4 the holder name.
     */
    public void addBankDialog(final List<String> banklist, final String actiontype) {
        //custom dialog
        addbankdialog = new Dialog(getActivity());
        addbankdialog.setContentView(R.layout.add_bank_dialog);
        addbankdialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //show a title
        addbankdialog.setTitle("Title...");
        //dialog limit outside touch
        addbankdialog.setCancelable(false);

        // Kept in a field so GetBanksBranchData can fill it later from onResume.
        bank_branch_spinner = (Spinner) addbankdialog.findViewById(R.id.bank_branch_spinner);
        TextInputLayout ifsc_ti = (TextInputLayout)addbankdialog.findViewById(R.id.ifsc_ti);
        TextInputLayout micr_ti = (TextInputLayout)addbankdialog.findViewById(R.id.micr_ti);
        TextInputLayout b_branch_ti = (TextInputLayout)addbankdialog.findViewById(R.id.b_branch_ti);
        // Maps the chosen branch address back to its id in branch_code. This follows the same
        // rules as the bank spinner: no change when the map is empty, and null for an unknown
        // name.
        bank_branch_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

                String branchName = parent.getItemAtPosition(pos).toString();
                if (branchHashmap.size() > 0){
                    branch_code = branchHashmap.get(branchName);
                }
                Log.d("branchkcode",branchName);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        //x close
        ImageView cancel = (ImageView)addbankdialog.findViewById(R.id.cancle);
        ImageView choose_bank = (ImageView)addbankdialog.findViewById(R.id.choose_bank);
        choose_bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the activity with request code 1, so the result goes to the
                // activity. The chosen bank reaches this fragment through MainActivity.bank_name
                // and bank_id, which onResume reads.
                Intent i = new Intent(getActivity(), BanksLIstActivity.class);getActivity().startActivityForResult(i,1);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addbankdialog.dismiss();
            }
        });

        final EditText add_bank_holdername = (EditText)addbankdialog.findViewById(R.id.add_bank_holdername);
        final EditText add_bank_accno = (EditText)addbankdialog.findViewById(R.id.add_bank_accno);
        final EditText add_bank_ifsc = (EditText)addbankdialog.findViewById(R.id.add_bank_ifsc);
        // Kept in a field because onResume uses it both as a marker that the dialog has been
        // opened and as the place to write the picked bank name.
        add_bank_name = (EditText)addbankdialog.findViewById(R.id.add_bank_name);
        final EditText add_bank_micr = (EditText)addbankdialog.findViewById(R.id.add_bank_micr);
        final EditText add_bank_branch = (EditText)addbankdialog.findViewById(R.id.add_bank_branch);
        // Edit mode replaces the branch spinner with free-text IFSC, MICR and branch fields. Only
        // the holder, account, IFSC and bank name fields are prefilled, and MICR and branch start
        // empty.
        if (actiontype.equals("update")){
            bank_branch_spinner.setVisibility(View.GONE);
            ifsc_ti.setVisibility(View.VISIBLE);
            micr_ti.setVisibility(View.VISIBLE);
            b_branch_ti.setVisibility(View.VISIBLE);
            add_bank_holdername.setText(banklist.get(4));
            add_bank_accno.setText(banklist.get(2));
            add_bank_ifsc.setText(banklist.get(3));
            add_bank_name.setText(banklist.get(0));
        }
        //btn proceed
        Button btnsubmit = (Button) addbankdialog.findViewById(R.id.btnsubmit);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fields are checked in order, and only the first empty one is reported. IFSC,
                // MICR and branch are not required.
                if (add_bank_holdername.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter Name", Toast.LENGTH_SHORT).show();
                } else if (add_bank_accno.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter A/C No ", Toast.LENGTH_SHORT).show();
                } else if (add_bank_name.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter Bank Name", Toast.LENGTH_SHORT).show();
                } else {
                    if (actiontype.equals("update")) {
                        // The argument order must match the params indices read in
                        // EditBankDetails.doInBackground: id, holder name, account number, IFSC,
                        // bank name, MICR, branch.
                        new EditBankDetails().execute(banklist.get(1),add_bank_holdername.getText().toString(),add_bank_accno.getText().toString(),add_bank_ifsc.getText().toString(),
                                add_bank_name.getText().toString(),add_bank_micr.getText().toString(),add_bank_branch.getText().toString());
                    }else {
                        // The argument order must match RegistrationBankDetails: bank id from the
                        // picker, selected branch id, account number, holder name. The branch
                        // comes from branch_code, not from the text fields.
                        new RegistrationBankDetails().execute(MainActivity.bank_id,branch_code,add_bank_accno.getText().toString(),add_bank_holdername.getText().toString());
                    }
                }
            }
        });
        addbankdialog.show();
    }

    /**
     * Rebuilds the bank spinner and table from the local store. Column 0 of each row is the name
     * and column 1 the id. The spinner order follows the HashMap key set, so it need not match the
     * stored order. Entries build up across calls because the map is not cleared here.
     */
    public void RefreshPage() {
        String[] bankLabels = db.getBanks();
        List<List<String>> array = db.getBanksList();
        for (int i=0;i<array.size();i++){
            bankHashmap.put(array.get(i).get(0),array.get(i).get(1));
        }
        Set<String> bankNames = bankHashmap.keySet();
        ArrayList<String> keyset = new ArrayList<>(bankNames);
        if (bankHashmap.size() > 0){

            adapter =new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, keyset);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            user_banker_spinner.setAdapter(adapter);


            // The table lists getBanks() labels by position. Tapping row i opens the edit dialog
            // with getBanksList().get(i), so both lists must be in the same order and of the same
            // length.
            TableLayout table = (TableLayout) rootView.findViewById(R.id.table123);
            table.removeAllViews();
            for (int i = 0; i < bankLabels.length; i++) {
                String label = bankLabels[i];

                TextView tv = (TextView)getActivity(). getLayoutInflater().inflate(R.layout.temptext2, null);
                tv.setText(label);
                tv.setTextColor(getResources().getColor(R.color.black));
                tv.setLayoutParams(new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                table.addView(tv);
                final int finalI = i;
                tv.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              addBankDialog(db.getBanksList().get(finalI),"update");
                                          }
                                      }
                );
                // A 15 px spacer row after each bank label.
                TextView text = new TextView(getActivity());
                text.setText("\n");
                TableLayout.LayoutParams tbrowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 15);
                text.setLayoutParams(tbrowParams);
                table.addView(text);


            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // add_bank_name is non-null only once addBankDialog has run. Returning from
        // BanksLIstActivity then fills in the picked bank and loads its branches for the spinner.
        if (add_bank_name!=null){
            add_bank_name.setText(MainActivity.bank_name);
            new GetBanksBranchData().execute(MainActivity.bank_id);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only shows the returned "bank_name" extra. The dialog itself is updated in onResume.
        if (resultCode == Activity.RESULT_OK) {
            String bankName = data.getStringExtra("bank_name");
            Toast.makeText(getActivity(),bankName,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the user's bank accounts by GET, with user info column 1 appended to the URL, and
     * stores the raw response through db.setMyBank. onPostExecute calls RefreshPage even when the
     * response was null, so whatever is already stored is shown.
     */
    public class GetMyBankerList extends AsyncTask<Void, String, String> {
        String response;
        boolean chk = true;

        @Override
        protected void onPreExecute() {

            // Uses the shared progress dialog held by DatabaseHandler, which the other tasks also
            // show and dismiss.
            db.progressbar.setMessage("Finding Operator...");
            db.progressbar.show();

        }

        @Override
        protected String doInBackground(Void... params) {

            ConnectionBuilder cb = new ConnectionBuilder();
            response = cb.methodGet( db.android_user_bankers+ db.getUserInfo().get(1) );
            System.out.println("Response " + response);

            if (response != null) {

                db.setMyBank(response);
            }else {
                chk = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            db.progressbar.hide();
            RefreshPage();

        }

    }


    /**
     * Posts edited bank fields as a form and expects a JSON array whose first object holds a
     * boolean "RESPONSE" and a "RESPONSE_MSG". On success it closes the dialog and fetches the
     * list again. A null reply or a parse error leaves status false, so the dialog stays open.
     */
    class EditBankDetails extends AsyncTask<String, Void, String> {
        String RESPONSE_MSG,respo;
        boolean status;
        HashMap<String, String> map = new HashMap<>();


        @Override
        protected void onPreExecute() {
            db.progressbar.setTitle("Submitting...");
            db.progressbar.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // The user id comes from column 1 of the user info, the same value GetMyBankerList
            // puts in its URL.
            map.put("user_id", db.getUserInfo().get(1));
            map.put("id", params[0]);
            map.put("acc_name", params[1]);
            map.put("acc_number", params[2]);
            map.put("ifsc_code", params[3]);
            map.put("bank_name", params[4]);
            map.put("micr_code",params[5]);
            map.put("branch_name",params[6]);
            ConnectionBuilder cb = new ConnectionBuilder();
            RESPONSE_MSG = cb.methodPost(db.EDIT_BANK, map);
            System.out.println( RESPONSE_MSG);

            if (RESPONSE_MSG != null) {
                JSONObject jsonObject = null;
                try {
                    JSONArray jsonArray = new JSONArray( RESPONSE_MSG );
                    jsonObject = jsonArray.getJSONObject( 0 );
                    status = jsonObject.getBoolean( "RESPONSE" );
                    respo = jsonObject.getString("RESPONSE_MSG");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            db.progressbar.dismiss();
            if (status){
                addbankdialog.dismiss();
                new GetMyBankerList().execute();
                Toast.makeText( getActivity(),respo, Toast.LENGTH_SHORT ).show();
            } else {
                Toast.makeText( getActivity(),respo, Toast.LENGTH_SHORT ).show();
            }
            super.onPostExecute(s);
        }
    }

    /**
     * Registers a new bank account with the same request and response handling as EditBankDetails,
     * but sends bank and branch ids instead of free-text bank details.
     */
    class RegistrationBankDetails extends AsyncTask<String, Void, String> {
        String RESPONSE_MSG,respo;
        boolean status;
        HashMap<String, String> map = new HashMap<>();


        @Override
        protected void onPreExecute() {
            db.progressbar.setTitle("Submitting...");
            db.progressbar.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            map.put("user_id", db.getUserInfo().get(1));
            map.put("bank_id", params[0]);
            map.put("bank_branch_id", params[1]);
            map.put("acc_number", params[2]);
            map.put("acc_name", params[3]);

            ConnectionBuilder cb = new ConnectionBuilder();
            RESPONSE_MSG = cb.methodPost(db.ADD_NEW_BANK, map);
            System.out.println( RESPONSE_MSG);

            if (RESPONSE_MSG != null) {
                JSONObject jsonObject = null;
                try {
                    JSONArray jsonArray = new JSONArray( RESPONSE_MSG );
                    jsonObject = jsonArray.getJSONObject( 0 );
                    status = jsonObject.getBoolean( "RESPONSE" );
                    respo = jsonObject.getString("RESPONSE_MSG");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            db.progressbar.dismiss();
            if (status){
                addbankdialog.dismiss();
                new GetMyBankerList().execute();
                Toast.makeText( getActivity(),respo, Toast.LENGTH_SHORT ).show();
            } else {
                Toast.makeText( getActivity(),respo, Toast.LENGTH_SHORT ).show();
            }
            super.onPostExecute(s);
        }
    }

    /**
     * Spinner adapter for rows given as string lists. The closed view shows column 1, and the
     * dropdown shows columns 1, 5, 2 and 3 labelled as name, bank, account number and IFSC. A new
     * view is inflated on each call, and convertView is not reused.
     */
    private class CustomAdapter extends ArrayAdapter {

        int textViewResourceId;
        private List<List<String>> itemList;
        private Context context;

        public CustomAdapter(Context context, int textViewResourceId, List<List<String>> itemList) {
            super(context, textViewResourceId, itemList);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
            this.itemList = itemList;
        }

        public int getCount(){
            return itemList.size();
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(textViewResourceId, parent, false);


            TextView tv = (TextView) view.findViewById(( R.id.temptext ));
            tv.setText( itemList.get( position ).get( 1 ));

            return view;
        }

        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(textViewResourceId, parent, false);

            TextView tv = (TextView) view.findViewById(( R.id.temptext ));

            tv.setText( "Name: " + itemList.get( position ).get( 1 ) + "\nBank: "+ itemList.get( position ).get( 5 )+"\nA/C no: "+itemList.get( position ).get( 2 )+"\nIFSC: "+itemList.get( position ).get( 3 ) );

            return view;
        }


    }
    /**
     * Loads the branches of one bank by GET with the bank id appended. onPostExecute parses the
     * first array element and maps each "branch_address" to its "id". The map is cleared first, so
     * it holds only the current bank's branches, and the spinner is replaced only when at least
     * one branch arrives.
     */
    class GetBanksBranchData extends AsyncTask<String, Void, String> {
        String respo;
        boolean status;
        String msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final String... strings) {
            ConnectionBuilder cb = new ConnectionBuilder();
            respo = cb.methodGet(DatabaseHandler.GET_BANKS_BRANCH_LIST + strings[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null respo throws inside the try, and the catch swallows it, so no message is
            // shown for a failed fetch.
            db.progressbar.dismiss();
            try {
                if (!respo.equals("")) {

                    JSONArray jsonArray = new JSONArray(respo);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    status = jsonObject.getBoolean("RESPONSE");

                    if (status) {
                        JSONArray jsoarray = jsonObject.getJSONArray("RESPONSE_MSG");
                        branchHashmap.clear();
                        for (int i = 0; i < jsoarray.length(); i++) {
                            JSONObject json = jsoarray.getJSONObject(i);
                            branchHashmap.put(json.getString("branch_address"),json.getString("id"));
                        }
                        if (branchHashmap.size() > 0) {
                            Set<String> branchNames = branchHashmap.keySet();
                            ArrayList<String> branchset = new ArrayList<>(branchNames);
                            branchadapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, branchset);
                            branchadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            bank_branch_spinner.setAdapter(branchadapter);
                        }
                    } else {

                        Toast.makeText(getActivity(), "Sorry No Branch add", Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the fund request to the full URL built in addcredit. The form body carries only
     * "pass", taken from column 11 of the user info. BasicResponseHandler throws for status codes
     * of 300 and above, so data stays null on an HTTP error as well as on a network failure.
     */
    public class SendDataGprsMode extends AsyncTask<String, Void, Void> {
        String data;

        @Override
        protected Void doInBackground(String... params) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost( params[0] );

            BasicResponseHandler responseHandler = new BasicResponseHandler();

            try {
                httppost.setEntity( new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("pass", db.getUserInfo().get(11))), "UTF-8") );
                data = httpclient.execute( httppost, responseHandler );

                Log.d( "RESPONCE...", data );
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Hidden before any checks so the indicator never stays on screen after a reply or a
            // failure.
            MainActivity.waiting.setVisibility( View.GONE );
            // no response when the request failed; no screen when the user has left it
            if (data == null || getActivity() == null) {
                return;
            }
            try {

                JSONArray jsonArray = new JSONArray( data );
                JSONObject json = jsonArray.getJSONObject( 0 );

                // RESPONSE is read as a string and compared ignoring case, so both a JSON boolean
                // true and the text "TRUE" count as success. The fields are cleared only on
                // success, and the server message is shown either way.
                if(json.getString("RESPONSE").equalsIgnoreCase("true")){
                    credit.setText("");
                    remark.setText("");
                    alert(json.getString("RESPONSE_MSG"));
                }else {
                    alert(json.getString("RESPONSE_MSG"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
