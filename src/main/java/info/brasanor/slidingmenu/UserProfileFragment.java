/*
 * Shows the user's profile in editable fields filled from db.getUserInfo. The update button checks
 * that name, mobile and email are not empty, then runs UpdateProfile. UpdateProfile posts the
 * values to db.UPDATE_PROFILE through ConnectionBuilder on a background thread. On status "1" the
 * values echoed by the server are written back with db.userProfileUpdate; otherwise the server's
 * error text is shown. Cancel starts MainActivity. The shared db.progressbar stays visible from
 * onPreExecute until onPostExecute.
 */
package info.brasanor.slidingmenu;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

public class UserProfileFragment extends Fragment {
    EditText user_name,user_mobile,user_email,user_address,txt_username;
    Button btn_update;
    DatabaseHandler db;
    TextView txt_cancel;
    HashMap<String,String> userdata = new HashMap<String, String>();
    HashMap<String,String> citydata = new HashMap<String, String>();
    List<String> statelist = new ArrayList<>();
    List<String> citylist = new ArrayList<>();
    public static List<String> user_type_list =new ArrayList<>();
    /**
     * Filled from the fields on each update tap; they hold the last values submitted.
     */
    String name="",mobile="",email="",address="";
    public UserProfileFragment() {
    }

    /**
     * Android recreates fragments through the no-argument constructor, so after recreation this
     * str argument is not applied to MainActivity.str again.
     */
    @SuppressLint("ValidFragment")
    public UserProfileFragment(String str){
        MainActivity.str=str;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);
        db = new DatabaseHandler(getActivity());

        user_name=(EditText)rootView.findViewById(R.id.txt_name);
        user_mobile=(EditText)rootView.findViewById(R.id.txt_mobile);
        user_email=(EditText)rootView.findViewById(R.id.txt_email);
        user_address=(EditText)rootView.findViewById(R.id.txt_address);
        txt_username=(EditText)rootView.findViewById(R.id.txt_username);
        // Fields map to user info elements: username 7, name 6, email 5, mobile 10, address 14.
        txt_username.setText(db.getUserInfo().get(7));
        user_name.setText(db.getUserInfo().get(6));
        user_email.setText(db.getUserInfo().get(5));
        user_mobile.setText(db.getUserInfo().get(10));
        user_address.setText(db.getUserInfo().get(14));
        btn_update=(Button)rootView.findViewById(R.id.btn_update);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = user_name.getText().toString();
                mobile = user_mobile.getText().toString();
                email = user_email.getText().toString();
                address = user_address.getText().toString();

                // Checks run in order and only the first empty field is reported; address is never
                // checked, so it may be empty. E.g. name "A" with empty mobile shows "Please fill
                // mobile" and sends nothing.
                if (name.equals("")) {
                    Toast.makeText(getActivity(), "Please fill name", Toast.LENGTH_LONG).show();
                }
                else if (mobile.equals("")) {
                    Toast.makeText(getActivity(), "Please fill mobile", Toast.LENGTH_LONG).show();
                }
                else if (email.equals("")) {
                    Toast.makeText(getActivity(), "Please fill email", Toast.LENGTH_LONG).show();
                }
                else {
                    // doInBackground reads these by position as request_to, name, mobile, email,
                    // address, so the order here must match.
                    new UpdateProfile().execute(db.getUserInfo().get(1), name, mobile, email, address);
                }
            }
        });
        txt_cancel= (TextView)rootView.findViewById(R.id.txt_cancel);
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), MainActivity.class
                );
                startActivity(i);
            }
        });

        return rootView;
    }

    /**
     * Async task class that posts the profile update to the server
     * */
    public class UpdateProfile extends AsyncTask<String, Void, Void> {
        /**
         * Written on the background thread and read in onPostExecute; it stays null if nothing is
         * assigned.
         */
        String response;
        String res_status;
        String res_msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            db.progressbar.setTitle("Submitting...");
            db.progressbar.show();
        }

        @Override
        protected Void doInBackground(final String... arg0) {

            // This map, filled from the five arguments by position, is the one actually sent to
            // methodPost.
            final HashMap<String, String> userdata = new HashMap<String, String>() {{
                put("request_to", arg0[0]);
                put("name", arg0[1]);
                put("mobile", arg0[2]);
                put("email", arg0[3]);
                put("address", arg0[4]);
            }};
            HashMap<String, Object> params = new HashMap<>();
            params.put("User", userdata);

            try {
                JSONArray array = new JSONArray();
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("request_to", arg0[0]);
                data.put("name", arg0[1]);
                data.put("mobile", arg0[2]);
                data.put("email", arg0[3]);
                data.put("address", arg0[4]);
                array.put(data);
                json.put("User", data);

                ConnectionBuilder httpConnection = new ConnectionBuilder();
                // Only userdata is passed as the request body; the JSON objects built above are
                // not part of the request.
                response = httpConnection.methodPost(db.UPDATE_PROFILE, userdata);
                System.out.print(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss the progress dialog
            db.progressbar.dismiss();
            if (response != null) {
                try {
                    // Expected reply: an object with "status"; on "1" it also needs "success" and
                    // data.User with name, email, mobile and address, otherwise error.error.
                    JSONObject jObj = new JSONObject(response);
                    res_status= jObj.getString("status");
                    if(res_status.equals("1")){
                        res_msg= jObj.getString("success");
                        Toast.makeText(getActivity(), res_msg, Toast.LENGTH_SHORT).show();
                        JSONObject user = jObj.getJSONObject("data").getJSONObject("User");
                        // userProfileUpdate takes name, email, mobile, address in that order,
                        // unlike the execute call, and uses the server's values, not the typed
                        // ones.
                        db.userProfileUpdate(db.getUserInfo().get(1), user.getString("name"), user.getString("email"), user.getString("mobile"), user.getString("address"));

                    }
                    else {
                        JSONObject error = jObj.getJSONObject("error");
                        Toast.makeText(getActivity(), error.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                    } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
