/*
 * Collects registration details, checks them on the device and posts them to the registration
 * endpoint in a background task. The proceed button runs the checks and starts RegistrationUser
 * with name, mobile, email and password, in that order. The task's onPostExecute reads the JSON
 * reply's status and hands a message and that status to AlertDialog. AlertDialog finishes the
 * activity only when the status is "1".
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

public class RegisterActivity extends AppCompatActivity {
    EditText signin_username,user_mobile,user_email,password,confirm_password;
    DatabaseHandler db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        db = new DatabaseHandler(this);

        signin_username =(EditText)findViewById(R.id.signin_username);
        user_mobile =(EditText)findViewById(R.id.user_mobile);
        password =(EditText)findViewById(R.id.password);
        confirm_password =(EditText)findViewById(R.id.confirm_password);
        user_email =(EditText)findViewById(R.id.user_email);
        Button btn_signin = (Button)findViewById(R.id.btn_signin);

        CheckBox visible = (CheckBox)findViewById(R.id.visible);
        // Switching the transformation method shows or masks the password. setSelection puts the
        // cursor back at the end of the text after the switch.
        visible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // hide password
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    password.setSelection(password.getText().toString().length());
                } else {
                    // show password
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    password.setSelection(password.getText().toString().length());
                }
            }
        });

        // Same toggle for the confirmation field, independent of the first checkbox.
        CheckBox visible2 = (CheckBox)findViewById(R.id.visible2);
        visible2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // hide password
                    confirm_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirm_password.setSelection(confirm_password.getText().toString().length());
                } else {
                    // show password
                    confirm_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    confirm_password.setSelection(confirm_password.getText().toString().length());
                }
            }
        });


        Button btn_proceed = (Button)findViewById(R.id.btn_proceed);
        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure: empty name, empty mobile,
                // empty password, then mismatch. Email is not checked and may be empty. An empty
                // confirmation with a filled password fails as a mismatch.
                if (signin_username.getText().toString().equals("")) {
                    Toast.makeText(RegisterActivity.this, "Enter Name", Toast.LENGTH_SHORT).show();
                } else if (user_mobile.getText().toString().equals("")) {
                    Toast.makeText(RegisterActivity.this, "Enter Mobile", Toast.LENGTH_SHORT).show();
                } else if (password.getText().toString().equals("")) {
                    Toast.makeText(RegisterActivity.this, "Enter Password", Toast.LENGTH_SHORT).show();
                }else if(!password.getText().toString().equals(confirm_password.getText().toString())){
                    Toast.makeText(RegisterActivity.this, "Password Does not matched !", Toast.LENGTH_SHORT).show();
                }else {

                    // The order matters: doInBackground reads params 0 to 3 as name, mobile, email
                    // and password.
                    new RegistrationUser().execute(signin_username.getText().toString(),user_mobile.getText().toString(),user_email.getText().toString(),password.getText().toString());
                }
            }
        });
    }

    /**
     * Both handlers only close this screen, returning to the activity beneath it.
     */
    public void backtoLogin(View view) {
            finish();
    }
    public void signIn(View view) {
        finish();
    }

    /**
     * Type "1" means success: the success title is shown and OK finishes the activity. Any other
     * type shows "Alert !" and OK only closes the dialog. The dialog is not cancelable, so OK is
     * the only way out.
     */
    public void AlertDialog(String message,final String type)
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(RegisterActivity.this);
        builder1.setCancelable(false);
        if(type.equals("1")){
            builder1.setTitle("User Register Successfully");
        }else{
            builder1.setTitle("Alert !");
        }
        builder1.setMessage(message);

        builder1.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if(type.equals("1")){
                            finish();
                        }else {
                            dialog.cancel();
                        }
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();

    }


    class RegistrationUser extends AsyncTask<String, Void, String>{

        String response,status;
        /**
         * A field of the task, so each execution builds its own map.
         */
        HashMap<String,String> map = new HashMap<>();
        String respo;

        @Override
        protected void onPreExecute() {
            db.progressbar.setTitle("Submitting...");
            db.progressbar.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Every registration sends parent_id "0" and an empty plan_id along with the user's
            // fields.
            map.put("parent_id","0");
            map.put("plan_id","");

            map.put("name",params[0]);
            map.put("mobile",params[1]);
            map.put("email",params[2]);
            map.put("user_password",params[3]);


            ConnectionBuilder builder = new ConnectionBuilder();
            // When response is null, onPostExecute only dismisses the progress dialog and shows no
            // message.
            response = builder.methodPost(db.USER_REGISTRATION, map);
            System.out.println(response);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            db.progressbar.dismiss();
            if(response != null){
                try {


                    // Expects an object with a status string. "1" comes with a "success" message;
                    // any other status comes with an "error" object whose own "error" string is
                    // shown. A missing key throws JSONException, which is only logged, so no
                    // dialog appears.
                    JSONObject jObject = new JSONObject(response);
                    status  = jObject.getString("status");
                    if(status.equals("1")){
                        AlertDialog(jObject.getString("success"),status);
                    }else {
                        JSONObject json = jObject.getJSONObject("error");
                        AlertDialog(json.getString("error"),status);
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            super.onPostExecute(s);
        }
    }

}
