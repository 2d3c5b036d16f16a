/*
 * Lets a user request a password reset by username, choosing the path by network state. Online,
 * the ForgotPassword task fetches the reset URL with the username appended and shows the text of
 * the first RESPONSE element of the XML reply. Offline, and only if the database already holds
 * user and customer info, a confirmation dialog builds a command text with a freshly generated
 * password. It encrypts that text with MCrypt and sends it as hex by SMS to the first VMN number
 * stored under "1". The logo spins for as long as the screen is shown.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import payit.et.wallet.R;

import utils.MCrypt;

public class ForgotPasswordActivity extends AppCompatActivity {

    EditText edt_email;
    RelativeLayout loadingbar;
    DatabaseHandler db;
    MCrypt mCrypt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        db = new DatabaseHandler(this);
        mCrypt = new MCrypt();


        edt_email = (EditText) findViewById(R.id.edt_email);
        loadingbar = (RelativeLayout) findViewById(R.id.loadingbar);


        RelativeLayout logobg = (RelativeLayout) findViewById(R.id.logo_background);

        // Turns a full circle about the view's centre every 1000 ms, at constant speed and without
        // end.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        logobg.setAnimation(rotateAnimation);


    }

    public void backLogin(View view) {
        finish();
    }

    public void submit(View view) {
        // Only a completely empty field is rejected; the text is sent as typed, including any
        // spaces.
        if (edt_email.getText().toString().equals("")) {
            Toast.makeText(this, "Please Enter username", Toast.LENGTH_SHORT).show();
        } else {
            if (db.isConnectingToInternet(getApplicationContext())) {
                new ForgotPassword().execute(edt_email.getText().toString());


            } else {
                // The SMS path needs data saved by an earlier online login: both user and customer
                // info must have at least one row, otherwise the user is told to log in online
                // first.
                if (db.getUserInfo().size() > 0 && db.getCustomerInfo().size()>0) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.ask_for_sms_title));
                    builder.setMessage(getString(R.string.ask_for_sms_message));
                    builder.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String encryptedMessage;
                            // The command prefix is index 13 of the first config row; with
                            // username u1 the plain text becomes "<prefix> PSW u1 <generated
                            // password>".
                            String command = db.getConfigData().get(0).get(13);
                            String ussername = edt_email.getText().toString();
                            String newPassword = db.randomAlphaNumeric();
                            String message = command + " " + "PSW" + " " + ussername + " " + newPassword;
                            try {
                                // MCrypt's bytes are hex-encoded so the SMS carries only text
                                // characters; if encryption throws, the value is set to null.
                                encryptedMessage = MCrypt.bytesToHex(mCrypt.encrypt(message));
                            } catch (Exception exception) {
                                encryptedMessage = null;
                                exception.printStackTrace();
                            }

                            // The destination is index 2 of the first row returned for "1". The
                            // field is cleared and the confirmation shown only after sendSMS
                            // returns.
                            if (db.getVmn("1").size() > 0) {
                                DatabaseHandler.sendSMS(db.getVmn("1").get(0).get(2), encryptedMessage, getApplicationContext());
                                edt_email.setText("");
                                alert("Your request has been sent successfully.");
                            } else {
                                Toast.makeText(getApplicationContext(), "No VMN Set", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                    builder.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    alert("Please First Login Online Mode, because VMN not configured");
                }
            }

        }
    }

    public void alert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog d = builder.create();

        d.show();
    }

    /**
     * The reply is kept in the respo field rather than returned, and onPostExecute reads it on the
     * UI thread after doInBackground finishes.
     */
    class ForgotPassword extends AsyncTask<String, Void, String> {
        String respo;
        String msg;
        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            ConnectionBuilder connectionBuilder = new ConnectionBuilder();
            respo = connectionBuilder.methodGet(db.FORGOT_PASSWORD + params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loadingbar.setVisibility(View.GONE);
            try {
                // A null reply from methodGet gives the generic server error toast.
                if (respo != null) {
                    try {

                        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

                        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                        // Uses the platform default charset from getBytes. The first RESPONSE
                        // element's text becomes the toast, and invalid XML or a reply without
                        // that element is caught and shows nothing.
                        Document doc = docBuilder.parse(new ByteArrayInputStream(respo.getBytes()));

                        NodeList list =
                                doc.getElementsByTagName("RESPONSE");
                        String message = list.item(0).getTextContent();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();


                    } catch (Exception e) {
                        e.printStackTrace();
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
