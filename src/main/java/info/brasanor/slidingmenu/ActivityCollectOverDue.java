/*
 * Shows one overdue record from the local DatabaseHandler and lets the user report an amount
 * collected against it. onCreate fills read-only fields from the first row returned by
 * db.getOverDues, and a TextWatcher keeps the pending field equal to collectable minus collected.
 * The proceed button builds a text message and sends it in one of two ways. When db.getMode() is
 * "2" and the device is online, SendDataGprsMode posts it over HTTP. Otherwise it goes as an
 * encrypted SMS to the first number from db.getVmn("1"), after a confirmation dialog in the
 * offline mode-2 case. Every outcome ends in alert, which either closes the dialog or returns to
 * MainActivity.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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

public class ActivityCollectOverDue extends Activity {
    DatabaseHandler db;
    EditText  retailer_id,Due_date,total_amt,collectable_amt,collected_amt,pending_amt;
    Button btn_proceed;
    List<List<String>> over_due_list = new ArrayList<List<String>>();
    MCrypt mCrypt;
    RelativeLayout loadingbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_over_due);
        String over_due_id = getIntent().getStringExtra("over_due_id");
             db=new DatabaseHandler(this);
        mCrypt=new MCrypt();
        retailer_id=(EditText)findViewById(R.id.retailer_id);
        total_amt=(EditText)findViewById(R.id.total_amt);
        collectable_amt=(EditText)findViewById(R.id.collectable_amt);
        collected_amt=(EditText)findViewById(R.id.collected_amt);
        pending_amt=(EditText)findViewById(R.id.pending_amt);
        btn_proceed=(Button)findViewById(R.id.btn_proceed);
        retailer_id.setEnabled(false);
        total_amt.setEnabled(false);
        collectable_amt.setEnabled(false);
        loadingbar=(RelativeLayout)findViewById(R.id.loadingbar);

         // Reads row 0 of the result, so the id passed in the intent must match at least one row.
         // Columns 4, 5 and 6 feed the retailer, total and collectable fields. Collected is
         // prefilled with the collectable value, so pending starts at zero: collectable 500 and
         // collected 500 give "0.0".
         over_due_list=db.getOverDues(over_due_id,"");
        retailer_id.setText(over_due_list.get(0).get(4));
        total_amt.setText(over_due_list.get(0).get(5));
        collectable_amt.setText(over_due_list.get(0).get(6));
        collected_amt.setText(over_due_list.get(0).get(6));
        float pending=Float.valueOf(collectable_amt.getText().toString())-Float.valueOf(collected_amt.getText().toString());
        pending_amt.setText(""+pending);

        collected_amt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The pattern only requires a digit somewhere in the text, so clearing the field
                // leaves pending_amt at its last value. Typing 120 against a collectable of 500
                // sets pending to "380.0".
                if(collected_amt.getText().toString().matches(".*\\d.*")){
                    float pending=Float.valueOf(collectable_amt.getText().toString())-Float.valueOf(collected_amt.getText().toString());
                    pending_amt.setText(""+pending);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before any dialog or loading overlay appears.
                imm.hideSoftInputFromWindow(btn_proceed.getApplicationWindowToken(), 0);
                final String msg;
                if(collected_amt.getText().toString().matches(".*\\d.*")){
                // The message is config column 13, a space, db.DUE_KEYWORD, a space, overdue
                // column 1, a hyphen and the collected text exactly as typed. Both sending paths
                // reuse it.
                msg = db.getConfigData().get(0).get(13) + " " + db.DUE_KEYWORD + " " + over_due_list.get(0).get(1) + "-" + collected_amt.getText().toString();

                if (db.getMode().equals("2") ){
                    if (db.isConnectingToInternet(getApplicationContext())) {
                        loadingbar.setVisibility(View.VISIBLE);
                        // The space and colons in the timestamp are percent-escaped by hand
                        // because the date is appended straight into the query string.
                        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()).replace(" ", "%20").replace(":", "%3A");
                        String encoded_msg = msg;
                        try {
                            // URLEncoder turns spaces into '+', which is rewritten to %20. If the
                            // encoding fails, the unencoded message is used.
                            encoded_msg = URLEncoder.encode(msg, "utf-8").replace("+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // The username from user info column 2 travels in the query string, while
                        // the password is added to the POST body by SendDataGprsMode.
                        String url = db.BASE_URL + db.SEND_DATA_FROM_GPRS + date + "&ace_msg=" + encoded_msg + "&username=" + db.getUserInfo().get(2) + "&mode=GPRS";
                        new SendDataGprsMode().execute(url);
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCollectOverDue.this);
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.ask_for_sms_title));
                        builder.setMessage(getString(R.string.ask_for_sms_message));
                        // Only the SMS text gets the random suffix from db.randomAlphaNumeric; the
                        // HTTP message is sent without it.
                        final String finalSms = msg + " " + db.randomAlphaNumeric();
                        builder.setPositiveButton(R.string.lbl_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {

                                            byte[] cipherText = mCrypt.encrypt(finalSms);
                                            String encrypted = MCrypt.bytesToHex(cipherText);

                                            // The success alert is shown and the credit balance is
                                            // reduced before encryption and sending are attempted.
                                            // A failure in either step is only printed. With a
                                            // limit of 1000 and 120 collected, the balance becomes
                                            // "880.0". The destination is column 2 of the first
                                            // VMN row.
                                            if (db.getVmn("1").size() > 0) {
                                                alert("Your collected amount send.", "AddPO");
                                                db.setCreditBalance("" + (Float.valueOf(db.getcreditlimit()) - Float.valueOf(collected_amt.getText().toString())));
                                                db.sendSMS(db.getVmn("1").get(0).get(2), encrypted, getApplicationContext());
                                            } else {
                                                Toast.makeText(getApplicationContext(), "No VMN Set", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        builder.setNegativeButton(R.string.lbl_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }else if (db.getVmn("1").size() > 0){
                    alert("Your collected amount send.","AddPO");
                    db.setCreditBalance("" + (Float.valueOf(db.getcreditlimit()) - Float.valueOf(collected_amt.getText().toString())));
                    final String finalSms = msg + " " + db.randomAlphaNumeric();
                    try {

                        byte[] cipherText = mCrypt.encrypt(finalSms);
                        String encrypted = MCrypt.bytesToHex(cipherText);
                        db.sendSMS(db.getVmn("1").get(0).get(2), encrypted,getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }else{
                    Toast.makeText(getApplicationContext(), "No VMN Set", Toast.LENGTH_SHORT).show();
                }}else{
                    // Tag "msg" only dismisses the dialog, so the user stays on this screen to
                    // enter an amount.
                    alert("Please Enter Amount.", "msg");
                }
            }
        });
    }
    /**
     * Runs the POST off the UI thread and keeps the raw response body in data for onPostExecute,
     * because doInBackground itself returns nothing.
     */
    public class SendDataGprsMode extends AsyncTask<String,Void,Void> {
        String data;

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient Client = new DefaultHttpClient();
            HttpPost post = new HttpPost(urls[0]);
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            try {
                // The password comes from user info column 11 and is sent as a single form-encoded
                // field. BasicResponseHandler throws on an HTTP status of 300 or above, which
                // leaves data null.
                post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password", db.getUserInfo().get(11))), "UTF-8"));
                data = Client.execute(post, responseHandler);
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
            loadingbar.setVisibility(View.GONE);
            // When no body arrived, only the loading bar is hidden; no alert appears and the user
            // stays on the form.
            if (data != null) {
                try {
                    // Expects a JSON array whose first object holds RESPONSE, compared
                    // case-insensitively with "true", and RESPONSE_MSG. Only a true response
                    // lowers the credit balance and leaves the screen. Malformed JSON is printed
                    // and nothing is shown.
                    JSONArray respnse = new JSONArray(data);
                    JSONObject obj = respnse.getJSONObject(0);
                    if (obj.getString("RESPONSE").equalsIgnoreCase("true")) {

                                              db.setCreditBalance("" + (Float.valueOf(db.getcreditlimit()) - Float.valueOf(collected_amt.getText().toString())));
                         alert(obj.getString("RESPONSE_MSG"), "AddPO");

                    } else {
                                                 alert(obj.getString("RESPONSE_MSG"), "msg");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Back does not finish directly. It shows "Cancelled", and its non-"msg" tag sends the
        // user to MainActivity.
        alert("Cancelled","OverDue");
    }
    /**
     * For any tag other than "msg" (case-insensitive), pressing OK starts MainActivity with the
     * tag as the "Tag" extra and finishes this activity.
     */
    public void alert(String msg,final String tag){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if(tag.equalsIgnoreCase("msg")){
                    dialog.cancel();
                }else{
                    Intent i = new Intent(ActivityCollectOverDue.this, MainActivity.class);
                    i.putExtra("Tag",tag);
                    startActivity(i);
                    ActivityCollectOverDue.this.finish();
                    dialog.cancel();
                }}
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
