/*
 * Runs the sign-in screen of a wallet app. On launch it checks stored login flags and local user
 * data and may forward at once to the home, change-password or app-PIN screen. Otherwise it
 * validates the typed username and password. When online, a background task signs in through
 * SyncronizeData. When offline, it sends an encrypted SMS to a configured number and waits up to a
 * minute for an encrypted reply, read through the Play services SMS Retriever. The same screen
 * also posts a registration form, keeps the latest network location in static fields and shows
 * connectivity changes received as local broadcasts.
 */
package info.brasanor.slidingmenu;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.pm.PackageInfoCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import googlesmslistnerapi.SMSReceiver;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

import utils.MCrypt;
import utils.SmsBroadcastReceiver;
import utils.SmsListener;

/**
 * Registers itself with the location manager for position updates and with SMSReceiver for offline
 * sign-in replies, so those callbacks arrive on this instance.
 */
public class ActivitySignin extends AppCompatActivity implements LocationListener, SMSReceiver.OTPReceiveListener {
    private static final int MY_PERMISSIONS_REQUEST = 10;
    /**
     * Stays empty unless an SMS reply grants access, which sets it to "sms"; being static, the
     * value outlives this activity instance.
     */
    public static String LOGIN_VIA = "";

    EditText et_signin_username, user_mobile, et_password, confirm_password, user_email;

    Button btn_proceed, btn_signup, btn_signin;
    public static RelativeLayout loadingbar;
    DatabaseHandler db;
    EditText password, signin_username;
    TextView appversion, countdownTimerText, msg_message;
    private CheckBox remember;
    private SharedPreferences sharedpreferences;
    /**
     * Name of the preferences file holding the remembered username, the remember flag and,
     * optionally, the password; clearData wipes the same file by its literal name, so the two must
     * match.
     */
    public static final String MyPREFERENCES = "etopupsr";
    SyncronizeData sync;
    RelativeLayout read_sms_alert;
    LinearLayout main, signinLayout, signupLayout;
    MCrypt mCrypt;
    private ProgressDialog pb;
    /**
     * Written by onLocationChanged and read without this instance; they hold 0.0 until the first
     * network fix arrives.
     */
    public static double latitude, longitude;
    LocationManager locationManager;
    public static final String TAG = "ActivitySignin";
    int counter = 1;
    ImageView is_net_logo;
    /**
     * Filled asynchronously by the Firebase instance-ID callback; if sign-in starts before that
     * callback runs, the login URL carries whatever value the field still holds.
     */
    String refreshedToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        // Crash reporting is started before any view lookup, so failures later in onCreate are
        // reported too.
        Fabric.with(this, new Crashlytics());

        btn_proceed = (Button) findViewById(R.id.btn_proceed);
        appversion = (TextView) findViewById(R.id.appversion);
        msg_message = (TextView) findViewById(R.id.message);
        countdownTimerText = (TextView) findViewById(R.id.countdownTimerText);
        read_sms_alert = (RelativeLayout) findViewById(R.id.read_sms_alert);
        // The waiting panel starts hidden; its visibility also decides what the back button does
        // in onBackPressed.
        read_sms_alert.setVisibility(View.GONE);

        pb = new ProgressDialog(this);
        pb.setCancelable(false);
        pb.setMessage(getString(R.string.lbl_hint_please_wait));
        remember = (CheckBox) findViewById(R.id.remember);
        signin_username = (EditText) findViewById(R.id.signin_username);
        main = (LinearLayout) findViewById(R.id.main);
        password = (EditText) findViewById(R.id.password);
        is_net_logo = (ImageView) findViewById(R.id.is_net_logo);

        this.db = new DatabaseHandler(this);
        this.mCrypt = new MCrypt();


        Button signup = (Button) findViewById(R.id.btn_register);

        btn_signup = (Button) findViewById(R.id.btn_signup);
        this.btn_signin = (Button) findViewById(R.id.btn_signin);
        signinLayout = (LinearLayout) findViewById(R.id.signinLayout);
        signupLayout = (LinearLayout) findViewById(R.id.signupLayout);

        signup.setText(Html.fromHtml(getString(R.string.dont_have_an_account_register)));
        signup.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));

        this.sync = new SyncronizeData(this, "signin");
        loadingbar = (RelativeLayout) findViewById(R.id.loadingbar);

        // "is_login" defaults to true, so a missing key counts as logged in; forwarding also needs
        // at least one row in both the user and the customer tables.
        SharedPreferences preferences = getSharedPreferences("CHECK_LOGIN_PREF", Context.MODE_PRIVATE);
        if (preferences.getBoolean("is_login", true) && this.db.getUserInfo().size() > 0 && this.db.getCustomerInfo().size() > 0) {
            // Index 1 of the PIN data acts as a mode flag: empty keeps the user on this screen,
            // "false" skips the PIN screen, and any other value opens ActivityAppPin.
            String[] pin_data = this.db.getAppPin();
            if (!pin_data[1].equals("")) {
                if (pin_data[1].equals("false")) {
                    SharedPreferences preferences2 = getSharedPreferences("POS_PREF", Context.MODE_PRIVATE);
                    // "is_cp" defaults to true, so the change-password screen opens unless that
                    // flag was stored as false.
                    if (preferences2.getBoolean("is_cp", true)) {
                        startActivity(new Intent(this, ChangePasswordActivity.class));
                        finish();
                    } else {
                        Intent i = new Intent(this, MainActivity.class);
                        i.putExtra("Tag", "home");
                        startActivity(i);
                        finish();
                    }
                } else {
                    startActivity(new Intent(this, ActivityAppPin.class));
                    finish();
                }
            }
        }

        this.btn_proceed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the soft keyboard first, so the keyboard does not cover the alert or the
                // waiting panel.
                imm.hideSoftInputFromWindow(btn_proceed.getApplicationWindowToken(), 0);
                // Checks run in order and only the first failure is shown; for example, the
                // username "ab c" passes the length check and then fails the space check.
                if (signin_username.getText().toString().length() < 1) {
                    alert(getString(R.string.lbl_info_enter_username));
                } else if (signin_username.getText().toString().contains(" ")) {
                    alert(getString(R.string.lbl_info_space_notallowed));
                } else if (password.getText().toString().length() < 1) {
                    alert(getString(R.string.lbl_info_enter_password));
                } else if (password.getText().toString().contains(" ")) {
                    alert(getString(R.string.lbl_info_space_notallowed));
                } else {
                    // The button label doubles as a busy marker; Download.onPostExecute on
                    // failure, the timer's onFinish and the different-user dialog set it back.
                    btn_proceed.setText(getString(R.string.lbl_hint_please_wait));
                    // The username and the remember flag are always saved, the password only when
                    // remember is ticked; commit writes synchronously before the sign-in starts.
                    SharedPreferences.Editor editor = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit();
                    editor.putString("username", signin_username.getText().toString());
                    editor.putBoolean("rem_pwd", remember.isChecked());
                    if (remember.isChecked()) {
                        editor.putString("password", password.getText().toString());
                    }
                    editor.commit();

                    // Index 2 of the stored user info is compared with the typed username,
                    // ignoring case: stored "Agent1" with typed "agent1" continues, while typed
                    // "agent2" opens the reset dialog instead of signing in.
                    if (db.getUserInfo().size() > 0 && !signin_username.getText().toString().equalsIgnoreCase(db.getUserInfo().get(2))) {
                        login_with_diff_user_title();
                    } else {
                        if (DatabaseHandler.isConnectingToInternet(getApplicationContext())) {
                            // Online path: the waiting panel is shown without its message line,
                            // and the request starts two seconds later.
                            read_sms_alert.setVisibility(View.VISIBLE);
                            msg_message.setVisibility(View.GONE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // not the serial executor: the sign-in waits on the tasks that it queues there
                                    new Download().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, 2000);
                        } else {
                            try {
                                // The offline path only works after an earlier online login has
                                // filled the user and customer tables.
                                if (db.getUserInfo().size() > 0 && db.getCustomerInfo().size() > 0) {
                                    // The SMS receiver is registered before the outgoing SMS is
                                    // sent, so a fast reply is not missed.
                                    startSMSListener();
                                    msg_message.setText(getString(R.string.please_wait_while_we_are_reading_sms_for_login_access));
                                    read_sms_alert.setVisibility(View.VISIBLE);

                                    // The credentials are joined by a space, encrypted and
                                    // hex-encoded. They are then wrapped with the shortcode from
                                    // column 13 of the first config row, the login keyword and a
                                    // random alphanumeric suffix, and the whole message is
                                    // encrypted and hex-encoded again.
                                    String msg_send = signin_username.getText().toString() + " " + password.getText().toString();
                                    String enc = MCrypt.bytesToHex(mCrypt.encrypt(msg_send));
                                    String shortcode = db.getConfigData().get(0).get(13);
                                    String message = shortcode + " " + db.LOGIN_KEYWORD + " " + enc + " " + db.randomAlphaNumeric();
                                    String enc_msg = MCrypt.bytesToHex(mCrypt.encrypt(message));

                                    // The VMN rows looked up with key "1" supply the destination
                                    // number in column 2 of the first row; with no such row,
                                    // nothing is sent and no timer starts.
                                    if (db.getVmn("1").size() > 0) {
                                        db.sendSMS(db.getVmn("1").get(0).get(2), enc_msg, getApplicationContext());
                                        // Opens a 60000 ms reply window; onOTPReceived cancels it,
                                        // otherwise onFinish resets the screen.
                                        startTimer(60000); // 1-minute
                                    } else {
                                        Toast.makeText(getApplicationContext(), "No VMN Set", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(ActivitySignin.this, "Please First Login Online Mode", Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        CheckBox visible = (CheckBox) findViewById(R.id.visible);
        visible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the password and checked shows it; either way the cursor is put
                // back at the end of the text after the transformation changes.
                if (!isChecked) {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    password.setSelection(password.getText().toString().length());
                } else {
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    password.setSelection(password.getText().toString().length());
                }
            }
        });

        CheckBox visible3 = (CheckBox) findViewById(R.id.visible3);
        visible3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // et_password is only looked up further down in onCreate; this listener runs
                    // on a later tap, when the field is already set.
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().toString().length());
                } else {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().toString().length());
                }
            }
        });

        CheckBox visible2 = (CheckBox) findViewById(R.id.visible2);
        visible2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    confirm_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirm_password.setSelection(confirm_password.getText().toString().length());
                } else {
                    confirm_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    confirm_password.setSelection(confirm_password.getText().toString().length());
                }
            }
        });

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        remember = (CheckBox) findViewById(R.id.remember);
        // Only the username is written back into the form when remember was on; a saved password
        // is not restored into the field here.
        if (sharedpreferences.contains("rem_pwd")) {
            if (sharedpreferences.getBoolean("rem_pwd", false) == true) {
                remember.setChecked(true);
                signin_username.setText(sharedpreferences.getString("username", ""));
            } else {
                remember.setChecked(false);
            }
        }

        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            // The long version code is cast to int for display, giving text such as "App Version :
            // 12 (1.2)".
            appversion.setText("App Version : " + (int) PackageInfoCompat.getLongVersionCode(info) + " (" + info.versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Both location permissions are requested together under code 101, and only when neither
        // is granted; onRequestPermissionsResult continues the chain from that code.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,},
                    101);
        }

        // Listens for the app-local action "utils.NetworkStateChangeReceiver"; a missing
        // "isNetworkAvailable" extra reads as false and is shown as disconnected.
        IntentFilter intentFilter = new IntentFilter("utils.NetworkStateChangeReceiver");
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean networkAvailable = intent.getBooleanExtra("isNetworkAvailable", false);
                String connected_status = "";
                if (networkAvailable) {
                    connected_status = "connected";
                } else {
                    connected_status = "disconnected";
                }
                if (connected_status.equals("connected")) {
                    is_net_logo.setImageDrawable(getResources().getDrawable(R.drawable.connected));
                } else {
                    is_net_logo.setImageDrawable(getResources().getDrawable(R.drawable.not_connected));
                }

                // The Snackbar is anchored to the view with id drawer_layout in this layout.
                Snackbar.make(findViewById(R.id.drawer_layout), "Network Status: " + connected_status,
                        Snackbar.LENGTH_LONG).show();
            }
        }, intentFilter);
        // Called even when permission is still missing; the SecurityException is caught, and the
        // 101 permission result calls getLocation again.
        getLocation();

        // Passing the activity to the listener ties the callback to its lifecycle, so the token
        // callback is dropped once the activity stops.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(ActivitySignin.this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        refreshedToken = instanceIdResult.getToken();
                        Log.e("newToken", refreshedToken);
                    }
                });

        et_signin_username = (EditText) findViewById(R.id.et_signin_username);
        user_mobile = (EditText) findViewById(R.id.user_mobile);
        et_password = (EditText) findViewById(R.id.et_password);
        confirm_password = (EditText) findViewById(R.id.confirm_password);
        user_email = (EditText) findViewById(R.id.user_email);

        Button btn_signup_proceed = (Button) findViewById(R.id.btn_signup_proceed);
        btn_signup_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name, mobile and password are required and must match the confirmation; email
                // may be empty.
                if (et_signin_username.getText().toString().equals("")) {
                    Toast.makeText(ActivitySignin.this, "Enter Name", Toast.LENGTH_SHORT).show();
                } else if (user_mobile.getText().toString().equals("")) {
                    Toast.makeText(ActivitySignin.this, "Enter Mobile", Toast.LENGTH_SHORT).show();
                } else if (et_password.getText().toString().equals("")) {
                    Toast.makeText(ActivitySignin.this, "Enter Password", Toast.LENGTH_SHORT).show();
                } else if (!et_password.getText().toString().equals(confirm_password.getText().toString())) {
                    Toast.makeText(ActivitySignin.this, "Password Does not matched !", Toast.LENGTH_SHORT).show();
                } else {
                    // Argument order is name, mobile, email, password, matching indices 0 to 3 in
                    // RegistrationUser.doInBackground.
                    new RegistrationUser().execute(et_signin_username.getText().toString(),
                            user_mobile.getText().toString(), user_email.getText().toString(), et_password.getText().toString());
                }
            }
        });

        RelativeLayout logo_background = (RelativeLayout) findViewById(R.id.logo_background);
        // Pivots at the centre of the view (0.5 of its own width and height) and turns once per
        // second at constant speed, repeating without end.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        logo_background.setAnimation(rotateAnimation);
    }

    /**
     * Takes a View so it fits the signature of a layout onClick handler; it opens the
     * forgot-password screen.
     */
    public void forgotPassword(View view) {
        startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
    }

    /**
     * Switches to the registration tab: highlights its button, clears the sign-in button
     * background and swaps which form is visible.
     */
    public void userRegister(View view) {
        btn_signup.setBackground(getResources().getDrawable(R.drawable.round_corner_btn_green));
        btn_signin.setBackgroundColor(Color.TRANSPARENT);
        signinLayout.setVisibility(View.GONE);
        signupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of userRegister: highlights the sign-in button and shows the sign-in form again.
     */
    public void userSignIn(View view) {
        btn_signin.setBackground(getResources().getDrawable(R.drawable.round_corner_btn_green));
        btn_signup.setBackgroundColor(Color.TRANSPARENT);
        signinLayout.setVisibility(View.VISIBLE);
        signupLayout.setVisibility(View.GONE);
    }

    /**
     * Shows a plain one-button dialog whose button only closes it; used for validation and
     * contact-admin messages.
     */
    public void alert(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(message).setPositiveButton(R.string.lbl_info_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = adb.create();
        alert.show();
    }

    void getLocation() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Network-provider updates come at most every 5000 ms and only after a move of at
            // least 5 metres, delivered to onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Only copies the coordinates into the static fields; any exception is swallowed, so
            // the previous values remain.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Fires when the network location provider is switched off, prompting the user to turn
        // location back on.
        Toast.makeText(this, "Please Enable GPS and Internet", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int request = 0;
        // Permission requests are chained: the result for 101 restarts location and then asks for
        // write storage as 102, 102 asks for read storage as 103, and any other code, 103
        // included, ends in the toast.
        if (requestCode == 101) {
            // Runs whatever the user chose; without a grant it ends in the caught
            // SecurityException.
            getLocation();
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                request = 102;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                        request);
            }
        } else if (requestCode == 102) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                request = 103;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,},
                        request);
            }
        } else {
            Toast.makeText(this, "Please Allowed Permission", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Online sign-in task. login_chk records that the server accepted the credentials; chk records
     * that the follow-up data setup also succeeded.
     */
    public class Download extends AsyncTask<Void, Void, Void> {
        boolean chk = false;
        boolean login_chk = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // the sign-in calls wait on the server, so they run here, off the main thread
        @Override
        protected Void doInBackground(Void... params) {
            // The username and the push token go into the login URL's query string, while the
            // password is passed separately to sycnUserDetail.
            if (sync.sycnUserDetail(db.LOGIN_URL + "?username=" + signin_username.getText().toString()
                    + "&fcm_token_key=" + refreshedToken, password.getText().toString())) {
                login_chk = true;
                // Field 15 of the freshly synced user info selects printer mode "1" when it equals
                // "1" and mode "2" for any other value.
                if (db.getUserInfo().get(15).equals("1")) {
                    db.setPrinterMode("1");
                } else {
                    db.setPrinterMode("2");
                }
                // The result of this data sync alone decides chk, which onPostExecute uses to tell
                // success from failure.
                chk = sync.setData("Login");
                // The VMN list is downloaded only when none is stored yet, so a later offline
                // login has a number to text.
                if (db.getVmn().size() > 0) {
                    Log.d("VMN Size", "" + db.getVmn().size());
                } else {
                    sync.sycnUserVmn(db.VMN);
                }

                // Stores a PIN with flag "false"; onCreate reads that flag on the next launch and
                // skips the app-PIN screen.
                db.setApp_pin("123456", "false");
            } else {
                chk = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only failure is handled here: on success the panel is hidden and the screen is left
            // as it is.
            read_sms_alert.setVisibility(View.GONE);
            msg_message.setVisibility(View.GONE);
            if (!chk) {
                // Credentials were accepted but the data setup failed, so local data is wiped
                // before the contact-admin alert; rejected credentials only reset the button.
                if (login_chk) {
                    clearData();
                    alert(getString(R.string.lbl_info_contact_admin));
                }
                btn_proceed.setText(getString(R.string.login));
            }
        }
    }

    public void smsReceivid() {
        SmsBroadcastReceiver.bindListener(new SmsListener() {
            @Override
            public void messageReceived(String messageText) {
                try {
                    String[] msg_arr = messageText.split(" ");
                    String msg = new String(mCrypt.decrypt(msg_arr[1]));
                    Log.d("DATA:-", msg);
                    String[] msgData = msg.split("\\|");
                    stopCountdown();
                    if (msgData[0].equals("Y")) {
                        SharedPreferences preferences = getSharedPreferences("CHECK_LOGIN_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("is_login", true);
                        editor.apply();
                        LOGIN_VIA = "sms";
                        Intent i = new Intent(ActivitySignin.this, MainActivity.class);
                        i.putExtra("Tag", "home");
                        startActivity(i);
                        finish();
                        Toast.makeText(ActivitySignin.this, msgData[1], Toast.LENGTH_SHORT).show();
                    } else {
                        msg_message.setText(msgData[1]);
                        Toast.makeText(ActivitySignin.this, msgData[1], Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean checkAndRequestPermissions() {
        int send = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS);
        int read_sms = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_SMS);
        int rcv = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECEIVE_SMS);
        int phone_state = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (phone_state != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (send != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
        }
        if (read_sms != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_SMS);
        }
        if (rcv != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECEIVE_SMS);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MY_PERMISSIONS_REQUEST);
            return false;
        }
        return true;
    }

    /**
     * Non-cancelable, so the user must choose: the positive button only closes the dialog and
     * keeps the screen, while the negative button also finishes the activity.
     */
    public void exitAlertpopup() {
        AlertDialog.Builder adb = new AlertDialog.Builder(ActivitySignin.this);
        adb.setCancelable(false);
        adb.setTitle(getString(R.string.login_activity_exit_title));
        adb.setMessage(getString(R.string.login_exit_msg));
        adb.setPositiveButton(getString(R.string.lbl_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        adb.setNegativeButton(getString(R.string.lbl_no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });

        AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * Shown when the typed username differs from the one stored locally. Cancel leaves everything
     * unchanged; reset uploads the used PIN serials and, once the server confirms, wipes local
     * data.
     */
    public void login_with_diff_user_title() {
        AlertDialog.Builder adb = new AlertDialog.Builder(ActivitySignin.this);
        adb.setCancelable(false);
        adb.setTitle(getString(R.string.login_with_diff_user_title));
        adb.setMessage(getString(R.string.login_with_diff_user));
        adb.setPositiveButton(getString(R.string.lbl_info_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        btn_proceed.setText(R.string.lbl_info_submit);
                    }
                });

        adb.setNegativeButton(getString(R.string.lbl_reset),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (db.isConnectingToInternet(getApplicationContext())) {
                            // Without a connection nothing is uploaded or wiped; either way the
                            // button label is restored.
                            new UplodpinsSync().execute(db.getUsedPinSerial());
                        } else {
                            Toast.makeText(ActivitySignin.this, "Please Check Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                        dialog.cancel();
                        btn_proceed.setText(R.string.lbl_info_submit);
                    }
                });

        AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * Uploads the used PIN serials for the stored POS key and, after a positive reply, deletes
     * those pins locally and resets the app.
     */
    class UplodpinsSync extends AsyncTask<String, Void, String> {
        String respo;
        String msg;
        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog belongs to the DatabaseHandler and is shown before the request
            // and dismissed in onPostExecute.
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> map = new HashMap<String, String>();
            // Index 9 of the user info supplies the POS key sent with the serial string.
            map.put("poskey", db.getUserInfo().get(9));
            map.put("string", params[0]);
            ConnectionBuilder cb = new ConnectionBuilder();
            respo = cb.methodPost(db.UPDATE_PINS_STATUS, map);
            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            try {
                db.progressbar.dismiss();
                if (respo != null) {
                    try {
                        JSONArray ja = new JSONArray(respo);
                        // The reply is a JSON array whose first object carries a boolean RESPONSE;
                        // false shows RESPONSE_MSG and keeps all local data.
                        if (!ja.getJSONObject(0).getBoolean("RESPONSE")) {
                            Toast.makeText(getApplicationContext(), ja.getJSONObject(0).getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int cnt = 0;
                        // Every used serial is deleted one by one before clearData, so the local
                        // pin state matches what the server accepted.
                        List<String> usedSerials = db.getUsedPinSerialList();
                        if (usedSerials.size() > 0) {
                            for (; cnt < usedSerials.size(); ) {
                                db.deleteSoldPin(usedSerials.get(cnt));
                                cnt++;
                            }
                        }
                        clearData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null reply from methodPost is shown as a server error and nothing is
                    // deleted.
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While a sign-in is pending, leaving asks for confirmation; otherwise the screen closes
        // at once.
        if (read_sms_alert.getVisibility() == View.VISIBLE) {
            exitAlertpopup();
        } else {
            finish();
        }
    }

    /**
     * Static, so it is shared across instances of this activity; stopCountdown and onFinish both
     * set it back to null.
     */
    private static CountDownTimer countDownTimer;

    private void startTimer(final int time) {
        countDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {

                // Splits the remaining milliseconds into hours, minutes and seconds; for example,
                // 59500 ms gives 0 h, 0 min and 59 s, shown as "00:00:59".
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                countdownTimerText.setText(hms);//set text
            }

            // No reply within the window: the button label, the waiting panel and the message text
            // are reset and the user is told no SMS arrived.
            public void onFinish() {
                countDownTimer = null;//set CountDownTimer to null
                btn_proceed.setText(getString(R.string.lbl_info_submit));
                read_sms_alert.setVisibility(View.GONE);
                msg_message.setText("");
                Toast.makeText(ActivitySignin.this, getString(R.string.sms_receive_alert), Toast.LENGTH_SHORT).show();
            }
        }.start();
    }

    /**
     * Null-safe, so calling it when no timer runs, or calling it twice, does nothing.
     */
    private void stopCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Empties the form, clears the three preferences files (POS_PREF, CHECK_LOGIN_PREF, etopupsr)
     * and then resets the database through ResetApp.
     */
    public void clearData() {
        signin_username.setText("");
        password.setText("");
        remember.setChecked(false);
        SharedPreferences.Editor edit2 = getSharedPreferences("POS_PREF", Context.MODE_PRIVATE).edit();
        edit2.clear();
        edit2.apply();

        SharedPreferences.Editor edit = getSharedPreferences("CHECK_LOGIN_PREF", Context.MODE_PRIVATE).edit();
        edit.clear();
        edit.apply();

        SharedPreferences.Editor edit_pre = getSharedPreferences("etopupsr", Context.MODE_PRIVATE).edit();
        edit_pre.clear();
        edit_pre.apply();

        db.ResetApp();
    }

    private SMSReceiver smsReceiver;

    /**
     * Registers the SMS receiver for the SMS Retriever action and then starts the retriever; the
     * success and failure callbacks are empty and other errors are only logged.
     */
    private void startSMSListener() {
        try {
            smsReceiver = new SMSReceiver();
            smsReceiver.setOTPListener(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            registerReceiver(smsReceiver, intentFilter);

            SmsRetrieverClient client = SmsRetriever.getClient(this);

            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // API successfully started
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Fail to start API
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the first space-separated token of the SMS, decrypts it and splits it on "|". For
     * example, a decrypted "Y|Welcome" grants access and shows "Welcome"; any other first field
     * shows field 1 as the error message.
     */
    @Override
    public void onOTPReceived(String messageText) {
        try {
            String[] msg_arr = messageText.split(" ");
            String msg = new String(mCrypt.decrypt(msg_arr[0]));
            Log.d("DATA:-", msg);
            String[] msgData = msg.split("\\|");
            // The timer is stopped before acting, so its onFinish cannot reset the screen after
            // the reply has been handled.
            stopCountdown();
            if (msgData[0].equals("Y")) {
                // Sets is_login so that the auto-forward check in onCreate applies on the next
                // launch.
                SharedPreferences preferences = getSharedPreferences("CHECK_LOGIN_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("is_login", true);
                editor.apply();
                LOGIN_VIA = "sms";
                Intent i = new Intent(ActivitySignin.this, MainActivity.class);
                i.putExtra("Tag", "home");
                startActivity(i);
                finish();
                Toast.makeText(ActivitySignin.this, msgData[1], Toast.LENGTH_SHORT).show();
            } else {
                msg_message.setText(msgData[1]);
                Toast.makeText(ActivitySignin.this, msgData[1], Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The receiver is unregistered after every reply, so each offline attempt registers a
        // fresh one in startSMSListener.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }

    @Override
    public void onOTPTimeOut() {
        showToast("OTP Time out");
    }

    @Override
    public void onOTPReceivedError(String error) {
        showToast(error);
    }

    private void showToast(String msg) {
        Toast.makeText(ActivitySignin.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Type "1" shows the success title, and its OK button opens RequestStatusScreen; any other
     * type shows a plain alert that only closes.
     */
    public void AlertDialog(String message, final String type) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setCancelable(false);
        if (type.equals("1")) {
            builder1.setTitle("User Register Successfully");
        } else {
            builder1.setTitle("Alert !");
        }
        builder1.setMessage(message);
        builder1.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (type.equals("1")) {
                            dialog.cancel();
                            startActivity(new Intent(ActivitySignin.this, RequestStatusScreen.class));
                        } else {
                            dialog.cancel();
                        }
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Posts the registration form with a fixed parent_id of "0" and an empty plan_id, then shows
     * the server's answer in AlertDialog.
     */
    class RegistrationUser extends AsyncTask<String, Void, String> {
        String respo;
        String response;
        HashMap<String, String> map = new HashMap<String, String>();
        String status;

        @Override
        protected void onPreExecute() {
            db.progressbar.setTitle("Submitting...");
            db.progressbar.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            map.put("parent_id", "0");
            map.put("plan_id", "");
            map.put("name", params[0]);
            map.put("mobile", params[1]);
            map.put("email", params[2]);
            map.put("user_password", params[3]);

            ConnectionBuilder cb = new ConnectionBuilder();
            // The raw reply is kept in response; doInBackground returns null, so onPostExecute
            // reads the field rather than its parameter.
            response = cb.methodPost(db.USER_REGISTRATION, map);
            System.out.println(response);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            db.progressbar.dismiss();
            // A null reply only dismisses the progress dialog and shows nothing.
            if (response != null) {
                try {
                    JSONObject js = new JSONObject(response);
                    // The status is read as a string: "1" takes the message from "success", and
                    // anything else takes it from the nested field error.error, as in
                    // {"status":"0","error":{"error":"..."}}.
                    status = js.getString("status");
                    if (status.equals("1")) {
                        String msg = js.getString("success");
                        AlertDialog(msg, status);
                    } else {
                        JSONObject jsonObject = js.getJSONObject("error");
                        String msg = jsonObject.getString("error");
                        AlertDialog(msg, status);
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or lacks these fields, is only logged, so
                    // the user sees no dialog.
                    e.printStackTrace();
                }
            }
            super.onPostExecute(s);
        }
    }

}
