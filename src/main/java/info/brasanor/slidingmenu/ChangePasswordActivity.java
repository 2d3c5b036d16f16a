/*
 * Lets a signed-in user change the account password, or give up and reset the app back to the
 * sign-in screen. Each of the three password boxes has a checkbox that toggles masking.
 * changePassword checks the boxes on the UI thread and then runs the ChangePassword task. That
 * task posts the old and new passwords and, on a positive reply, stores the new password locally,
 * clears the is_cp flag and moves on to PIN selection. backToLogin runs resetPosKey, which posts a
 * reset request and then wipes local data and preferences before opening sign-in.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Supplies the stored user record, the network check, the shared progress dialog and the local
     * password update. It is created in onCreate, so both tasks and backToLogin depend on onCreate
     * having run first.
     */
    DatabaseHandler db;
    EditText old_password, new_password, confirm_Password;
    SyncronizeData sync;
    RelativeLayout read_sms_alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        db = new DatabaseHandler(this);
        sync = new SyncronizeData(ChangePasswordActivity.this, "main");
        old_password = (EditText) findViewById(R.id.old_password);
        read_sms_alert = (RelativeLayout) findViewById(R.id.read_sms_alert);
        new_password = (EditText) findViewById(R.id.new_password);
        confirm_Password = (EditText) findViewById(R.id.confirm_password);
        CheckBox checkBox = (CheckBox) findViewById(R.id.visible1);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the text with dots; checked switches to
                // HideReturnsTransformationMethod, which shows the characters in clear.
                if (!isChecked) {
                    // hide password
                    old_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // Puts the cursor after the last character so further typing appends; the same
                    // step follows each switch in all three listeners.
                    old_password.setSelection(old_password.getText().toString().length());

                } else {
                    // show password
                    old_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    old_password.setSelection(old_password.getText().toString().length());
                }
            }
        });
        CheckBox checkBox2 = (CheckBox) findViewById(R.id.visible2);
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // hide password
                    new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    new_password.setSelection(new_password.getText().toString().length());

                } else {
                    // show password
                    new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    new_password.setSelection(new_password.getText().toString().length());
                }
            }
        });
        CheckBox checkBox3 = (CheckBox) findViewById(R.id.visible3);
        checkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // hide password
                    confirm_Password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirm_Password.setSelection(confirm_Password.getText().toString().length());

                } else {
                    // show password
                    confirm_Password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    confirm_Password.setSelection(confirm_Password.getText().toString().length());
                }
            }
        });
    }
    /**
     * Click handler that receives the tapped View. The checks run in order and stop at the first
     * failure: old password empty, new password empty, then new versus confirm. An empty confirm
     * box with a filled new box fails the last check, e.g. new "abc" and confirm "" shows the
     * mismatch toast. Nothing is trimmed, so "abc " does not match "abc".
     */
    public void changePassword(View view){
        if(old_password.getText().toString().isEmpty()){
            Toast.makeText(this,"Please Enter Old Password",Toast.LENGTH_SHORT).show();
        }else {
            if(new_password.getText().toString().isEmpty()){
                Toast.makeText(this,"Please Enter New Password",Toast.LENGTH_SHORT).show();
            }else{
                if(new_password.getText().toString().equals(confirm_Password.getText().toString())) {
                    new ChangePassword().execute();
                }else{
                    Toast.makeText(this,"Password Does Not matched",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Starts the reset only when db.CheckNet reports a connection; offline, the tap does nothing
     * and shows no message.
     */
    public void backToLogin(View view){
        if(db.CheckNet(ChangePasswordActivity.this)){
            new resetPosKey().execute();
        }
    }
    /**
     * URL-encodes a query value as UTF-8, e.g. "a b&c" becomes "a+b%26c", and passes null straight
     * through. Every Java platform must support UTF-8, so the catch should not be reached; if it
     * were, the error is rethrown unchecked.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Posts the password change in the background and shows the server's answer in a dialog. respo
     * carries the raw reply from doInBackground to onPostExecute; the task's own return value is
     * always null.
     */
    class ChangePassword extends AsyncTask<String,Void,String> {
        String msg,respo;

        String order_status="";
        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db.progressbar.setTitle("submitting..");
            db.progressbar.show();
        }
        @Override
        protected String  doInBackground(String... params) {
            ConnectionBuilder con = new ConnectionBuilder();
            HashMap<String, String> postData = new HashMap<>();
            postData.put("pass", old_password.getText().toString());
            postData.put("newpass", new_password.getText().toString());
            // Sends pass (current) and newpass to CHANGE_PASS, with the encoded element 2 of the
            // user record appended to the URL.
            respo = con.methodPost(DatabaseHandler.CHANGE_PASS + encodeParam(db.getUserInfo().get(2)), postData);
            return null;
        }
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            db.progressbar.dismiss();
            // Expects a JSON array whose first object holds a boolean RESPONSE and a RESPONSE_MSG
            // string. A missing reply or any parse error lands in the catch below, which only logs
            // it, so no dialog appears.
            try {
                JSONArray arr = new JSONArray(respo);
                JSONObject job = arr.getJSONObject(0);
                final boolean status_res= job.getBoolean("RESPONSE");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                       ChangePasswordActivity.this);
                alertDialogBuilder.setMessage(job.getString("RESPONSE_MSG"))
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Only a positive reply changes local state. It updates
                                        // the stored password for the user identified by element 1
                                        // of the user record, sets is_cp to false, opens
                                        // ActivityChooseAppPin with Tag "home" and finishes this
                                        // screen. A negative reply just closes the dialog so the
                                        // user can try again.
                                        if(status_res) {
                                            dialog.cancel();
                                            db.UpdatePassword(new_password.getText().toString(),db.getUserInfo().get(1));
                                            SharedPreferences sp = getSharedPreferences("POS_PREF", MODE_PRIVATE);
                                            SharedPreferences.Editor edt = sp.edit();
                                            edt.putBoolean("is_cp", false);
                                            edt.apply();
                                            Intent in = new Intent(getApplicationContext(), ActivityChooseAppPin.class);
                                            in.putExtra("Tag", "home");
                                            startActivity(in);
                                            ChangePasswordActivity.this.finish();
                                        }else{
                                            dialog.cancel();
                                        }
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Resets the POS key on the server, then clears local state and returns to sign-in. It posts
     * element 11 of the user record as pass to SET_POS_KEY, with the encoded element 2 and reset=1
     * in the query.
     */
    class resetPosKey extends AsyncTask<String,Void,String> {
        String msg,respo;

        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
        }
        @Override
        protected String  doInBackground(String... params) {
            HashMap<String, String> postData = new HashMap<>();
            ConnectionBuilder con = new ConnectionBuilder();
            postData.put("pass", db.getUserInfo().get(11));
            respo = con.methodPost(DatabaseHandler.SET_POS_KEY + encodeParam(db.getUserInfo().get(2)) + "&reset=1", postData);
            return null;
        }
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            try {
                db.progressbar.dismiss();
                // A null reply means the request produced nothing; only a toast is shown and the
                // user stays on this screen.
                if (respo != null) {
                    try {
                            JSONArray reply = new JSONArray(respo);
                            JSONObject job = reply.getJSONObject(0);
                            // getBoolean must find RESPONSE, or the JSONException skips the reset.
                            // Once it is found, ResetApp runs and every POS_PREF entry is cleared,
                            // whether the value is true or false.
                            boolean res = job.getBoolean("RESPONSE");
                            db.ResetApp();
                            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("POS_PREF", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edt = sharedPreferences.edit();
                            edt.clear().apply();
                            // Opens sign-in and finishes this activity, so Back does not return to
                            // the change-password screen.
                            Intent in = new Intent(ChangePasswordActivity.this, ActivitySignin.class);
                            startActivity(in);
                            ChangePasswordActivity.this.finish();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),
                            "Technical Server Error", Toast.LENGTH_SHORT)
                            .show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
