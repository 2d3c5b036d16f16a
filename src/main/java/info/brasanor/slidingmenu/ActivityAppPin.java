/*
 * Guards entry to the app with a locally stored PIN. getAppPin supplies the stored PIN at index 0
 * and a flag at index 1, and when the flag is "false" the screen forwards straight to MainActivity
 * with the home tag. Otherwise the enter button checks the PIN against the stored value when
 * offline. When a network is available it first runs checkUserStatus, which asks the server for
 * the current POS key and signs the user out if it differs from the key saved in POS_PREF.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

public class ActivityAppPin extends Activity {
    EditText pin;
    DatabaseHandler db;
    String[] pindata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);
        pin = findViewById(R.id.pin);
        final Button enter_app = findViewById(R.id.enter_app);
        db = new DatabaseHandler(this);
        pindata = db.getAppPin();

        // The lock is skipped only for the exact string false; any other flag value keeps the PIN
        // screen.
        if (pindata[1].equals("false")) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(enter_app.getApplicationWindowToken(), 0);
            Intent intent = new Intent(ActivityAppPin.this, MainActivity.class);
            intent.putExtra("Tag", "home");
            startActivity(intent);
            finish();
        }

        enter_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a connection the server check comes first, and the PIN is compared only
                // after a matching key in onPostExecute; offline the comparison happens
                // immediately.
                if (db.CheckNet(ActivityAppPin.this)) {
                    new checkUserStatus().execute();
                } else if (pin.getText().toString().length() > 0) {
                    // An exact string match is required, so a PIN with extra spaces or digits is
                    // rejected.
                    if (pindata[0].equals(pin.getText().toString())) {

                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(ActivityAppPin.this.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(enter_app.getApplicationWindowToken(), 0);
                        Intent intent = new Intent(ActivityAppPin.this, MainActivity.class);
                        intent.putExtra("Tag", "home");
                        startActivity(intent);
                        finish();

                    } else {
                        alert(getString(R.string.lbl_info_wrong_pin));
                    }
                } else {
                    alert(getString(R.string.lbl_info_enter_app_pin));
                }
            }
        });


    }

    /**
     * Shows a one-button dialog with the given text; the button only closes it, leaving the user
     * on the PIN screen.
     */
    public void alert(String alertString) {

        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this);
        // Setting Dialog Message
        alertDialog.setMessage(alertString).setPositiveButton(getString(R.string.lbl_info_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialog.create().show();
    }

    class checkUserStatus extends AsyncTask<String, Void, String> {
        /**
         * Holds the raw server reply, written in doInBackground and read in onPostExecute; the
         * task's own return value is always null.
         */
        String respo;
        String msg;
        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog belongs to DatabaseHandler and is dismissed first in
            // onPostExecute.
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();


        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> postData = new HashMap<String, String>();
            ConnectionBuilder connection = new ConnectionBuilder();
            postData.put("pass", db.getUserInfo().get(11));
            // Posts the pass field to SET_POS_KEY followed by user info entry 2; a null reply is
            // reported as a server error in onPostExecute.
            respo = connection.methodPost(db.SET_POS_KEY + db.getUserInfo().get(2), postData);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                db.progressbar.dismiss();
                if (respo != null) {
                    try {
                        JSONArray jsonarray = new JSONArray(respo);

                        JSONObject jsonobject = jsonarray.getJSONObject(0);
                        boolean res = jsonobject.getBoolean("RESPONSE");
                        String posKey = jsonobject.getString("poskey");
                        // A changed POS key means the session is no longer valid
                        if (getSharedPreferences("POS_PREF", MODE_PRIVATE).getString("pos_key", "").equals(posKey)) {
                            if (pin.getText().toString().length() > 0) {
                                if (pindata[0].equals(pin.getText().toString())) {
                                    Intent intent = new Intent(ActivityAppPin.this, MainActivity.class);
                                    intent.putExtra("Tag", "home");
                                    startActivity(intent);
                                    finish();

                                } else {
                                    alert(getString(R.string.lbl_info_wrong_pin));
                                }
                            } else {
                                alert(getString(R.string.lbl_info_enter_app_pin));
                            }
                        } else {
                            // On a key mismatch the local session is cleared and the user must
                            // sign in again, whatever PIN was typed.
                            db.LogoutApp();
                            Intent intent = new Intent(ActivityAppPin.this, ActivitySignin.class);
                            startActivity(intent);
                            finish();
                        }

                    } catch (JSONException ex) {
                        // A reply that is not the expected array with RESPONSE and poskey leaves
                        // the user on the PIN screen with no message.
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
