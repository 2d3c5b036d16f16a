/*
 * Registers a new downline user under the signed-in account. When the view is created and a
 * connection is available, getDownlineUserRanks fills rankIds and the rank spinner. Picking a rank
 * sets user_rank_id, clears the plan choice and runs getPlanRanks, which refills planIds and the
 * plan spinner; picking a plan sets user_plan_id. The proceed button checks the form and runs
 * RegistrationUser, which posts the details with the chosen plan id and reports the outcome
 * through AlertDialog. The spinners show names, and the two maps turn a chosen name back into its
 * server id.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

public class DownlineUserRegisterFragment extends Fragment {
    DatabaseHandler db;
    Spinner user_rank_spinner,user_plan_spinner;
    EditText signin_username,user_mobile,user_email,password,confirm_password;
    ArrayAdapter<String> adapter,planadapter;
    /**
     * Maps a displayed rank name to its server id. Names are the keys, so when two ranks share a
     * name only the id put last is kept.
     */
    HashMap<String,String> rankIds = new HashMap<>();
    /**
     * The same name-to-id lookup for the plans of the current rank; it is cleared on each plan
     * load.
     */
    HashMap<String,String> planIds = new HashMap<>();
    /**
     * user_rank_id starts empty and changes only when a rank is selected while rankIds has
     * entries. user_plan_id starts null and is reset to null whenever the rank changes; whatever
     * it holds is sent by RegistrationUser as plan_id.
     */
    String user_rank_id="",user_plan_id;
    public DownlineUserRegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         View view = inflater.inflate(R.layout.fragment_downline_user_register, container, false);

        db = new DatabaseHandler(getActivity());
        signin_username = (EditText) view.findViewById(R.id.signin_username);

        user_mobile = (EditText) view.findViewById(R.id.user_mobile);
        password = (EditText) view.findViewById(R.id.password);
        confirm_password = (EditText) view.findViewById(R.id.confirm_password);

        user_email = (EditText) view.findViewById(R.id.user_email);
        user_rank_spinner= (Spinner) view.findViewById(R.id.user_rank_spinner);
        user_plan_spinner= (Spinner) view.findViewById(R.id.user_plan_spinner);

        CheckBox showPassword = (CheckBox) view.findViewById(R.id.visible);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
        CheckBox showConfirmPassword = (CheckBox) view.findViewById(R.id.visible2);
        showConfirmPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
        Button btn_proceed = (Button) view.findViewById(R.id.btn_proceed);
        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is checked in turn, and the first empty one produces a toast. The
                // test is equals(""), so a value of only spaces passes. The password must match
                // the confirm box exactly, so an empty confirm box with a filled password fails.
                if(signin_username.getText().toString().equals("")){
                    Toast.makeText(getActivity(), "Enter Name", Toast.LENGTH_SHORT).show();
                }else{
                    if(user_mobile.getText().toString().equals("")){
                        Toast.makeText(getActivity(), "Enter Mobile", Toast.LENGTH_SHORT).show();
                    }else{
                        if(user_email.getText().toString().equals("")){
                            Toast.makeText(getActivity(), "Enter Email", Toast.LENGTH_SHORT).show();
                        }else{
                            if(password.getText().toString().equals("")){
                                Toast.makeText(getActivity(), "Enter Password", Toast.LENGTH_SHORT).show();
                            }else{
                                if(password.getText().toString().equals(confirm_password.getText().toString())) {


                                    // The argument order (name, mobile, email, password) is the
                                    // order RegistrationUser reads from params[0] to params[3].
                                    new RegistrationUser().execute(signin_username.getText().toString(), user_mobile.getText().toString(), user_email.getText().toString(), password.getText().toString());
                                }else{
                                    Toast.makeText(getActivity(), "Password Does not matched !", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
        });
        // Ranks are requested only when a connection is reported; otherwise the rank spinner stays
        // empty and no plan load is triggered from it.
        if (db.isConnectingToInternet(getActivity())) {
            new getDownlineUserRanks().execute();
        }
         user_rank_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                String item = parent.getItemAtPosition(position).toString();
                // With an empty rankIds the previous user_rank_id is kept. Otherwise the selected
                // name is looked up, e.g. "Silver" mapped to "4" gives user_rank_id "4", which
                // getPlanRanks appends to its URL.
                if(rankIds.size()>0){
                    user_rank_id = rankIds.get(item);
                }
                // The plan id, adapter and spinner are reset before the new load, so a plan from
                // the previous rank is not left selected while the new list is fetched.
                user_plan_id = null;
                planadapter = null;
                user_plan_spinner.setAdapter(null);
                new getPlanRanks().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        user_plan_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                String item = parent.getItemAtPosition(position).toString();
                // Keeps the earlier user_plan_id when planIds is empty; otherwise the selected
                // plan name is turned into its id.
                if(planIds.size()>0){
                    user_plan_id = planIds.get(item);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }
    /**
     * Shows a message dialog that cannot be dismissed by tapping outside; type is the server
     * status string. Type "1" gets the success title, and its OK sets MainActivity.str to "home"
     * and replaces frame_container with TicketSale2Fragment. Any other type gets the alert title,
     * and OK only closes the dialog.
     */
    public void AlertDialog(String msg,final String type){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setCancelable(false);
        if(type.equals("1")){
            dialogBuilder.setTitle("User Register Successfully");
        }else {
            dialogBuilder.setTitle("Alert !");
        }
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(android.R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(
                            final android.content.DialogInterface dialog,
                            final int id) {
                        if(type.equals("1")){
                            MainActivity.str="home";
                            TicketSale2Fragment fragment = new TicketSale2Fragment();
                            getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                        }else{
                            dialog.cancel();
                        }

                    }
                });


        final android.app.AlertDialog alert = dialogBuilder.create();
        alert.show();
    }
    /**
     * Loads the plans for user_rank_id with a GET to GET_MY_PLAN plus that id and fills the plan
     * spinner. The raw reply is kept in RESPONSE_MSG for onPostExecute; a null reply only
     * dismisses the progress dialog.
     */
    class getPlanRanks extends AsyncTask<String,Void,String> {
        String RESPONSE_MSG,status,respo;

        @Override
        protected void onPreExecute() {
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            ConnectionBuilder con = new ConnectionBuilder();
            RESPONSE_MSG = con.methodGet(db.GET_MY_PLAN+user_rank_id);
            System.out.println(RESPONSE_MSG);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            db.progressbar.dismiss();
            if(RESPONSE_MSG!=null){
                try{
                    JSONObject json = new JSONObject(RESPONSE_MSG);
                    status = json.getString("status");
                    if(status.equals("1")) {
                        JSONObject data = json.getJSONObject("data");
                        JSONObject user_id = data.getJSONObject("user_id");
                        // The expected shape is status "1" with data.user_id holding one object
                        // per entry, each with name and id. The inner catch skips an entry that
                        // lacks name or id. An entry that is not an object throws to the outer
                        // catch and stops the whole load.
                        Iterator<String> keys = user_id.keys();
                        // Cleared before filling, so only the plans of the current rank remain.
                        planIds.clear();
                        while (keys.hasNext()) {
                            String id = keys.next();
                            JSONObject obj = user_id.getJSONObject(id);
                            try {
                                planIds.put(obj.getString("name"), obj.getString("id"));
                            } catch (JSONException e) {

                            }

                        }

                        // The list is built from a HashMap key set, so its order is not the
                        // server's order and may differ between loads.
                        Set<String> names = planIds.keySet();
                        List<String> listkeys = new ArrayList<String>(names);
                        // An empty result creates no adapter; because rank selection has already
                        // set planadapter to null, the plan spinner then stays empty.
                        if (planIds.size() > 0) {
                            planadapter = new ArrayAdapter<String>(getActivity(),
                                    android.R.layout.simple_spinner_item, listkeys);
                        }
                        if (planadapter != null) {
                            // Drop down layout style - list view with radio button
                            planadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


                            // attaching data adapter to spinner
                            user_plan_spinner.setAdapter(planadapter);
                        }
                    }else{
                        // On failure the server message is read from error.error and shown as a
                        // toast.
                        JSONObject error = json.getJSONObject("error");
                        Toast.makeText(getActivity(), error.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.onPostExecute(s);
        }
    }
    /**
     * Loads the ranks this user may assign by posting username (element 2) and password (element
     * 11) of the stored user record to GET_MY_DOWNLINE_RANKS.
     */
    class getDownlineUserRanks extends AsyncTask<String,Void,String> {
        String RESPONSE_MSG,status,respo;
        HashMap<String,String> map = new HashMap<>();
        @Override
        protected void onPreExecute() {
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            map.put("username", db.getUserInfo().get(2));
            map.put("password", db.getUserInfo().get(11));
            ConnectionBuilder con = new ConnectionBuilder();
            RESPONSE_MSG = con.methodPost(db.GET_MY_DOWNLINE_RANKS, map);
            System.out.println(RESPONSE_MSG);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            db.progressbar.dismiss();
            if(RESPONSE_MSG!=null){
                try{
                    JSONObject json = new JSONObject(RESPONSE_MSG);
                    status = json.getString("status");
                    if(status.equals("1")) {
                        JSONObject data = json.getJSONObject("data");
                        JSONObject user_id = data.getJSONObject("user_id");
                        Iterator<String> keys = user_id.keys();
                        // Parsed the same way as plans, but rankIds is not cleared first: a
                        // repeated load adds new names and overwrites the ids of names already
                        // present.
                        while (keys.hasNext()) {
                            String id = keys.next();
                            JSONObject obj = user_id.getJSONObject(id);
                            try {
                                rankIds.put(obj.getString("name"), obj.getString("id"));
                            } catch (JSONException e) {

                            }

                        }

                        Set<String> names = rankIds.keySet();
                        List<String> listkeys = new ArrayList<String>(names);
                        if (rankIds.size() > 0) {
                            adapter = new ArrayAdapter<String>(getActivity(),
                                    android.R.layout.simple_spinner_item, listkeys);
                        }
                        // Attaching a non-empty adapter gives the spinner a selected item. The
                        // resulting selection callback is what sets user_rank_id and starts the
                        // first plan load.
                        if (adapter != null) {
                            // Drop down layout style - list view with radio button
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


                            // attaching data adapter to spinner
                            user_rank_spinner.setAdapter(adapter);
                        }
                    }else{
                        JSONObject error = json.getJSONObject("error");
                        Toast.makeText(getActivity(), error.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.onPostExecute(s);
        }
    }
    /**
     * Submits the registration. The form values arrive through params, parent_id is element 1 of
     * the stored user record, and plan_id is whatever user_plan_id holds when the task runs.
     */
    class RegistrationUser extends AsyncTask<String,Void,String> {
        String RESPONSE_MSG,status,respo;
        HashMap<String,String> map = new HashMap<>();
        @Override
        protected void onPreExecute() {
            db.progressbar.setTitle("Submitting...");
            db.progressbar.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            map.put("parent_id", db.getUserInfo().get(1));
            map.put("plan_id", user_plan_id);
            map.put("name", params[0]);
            map.put("mobile", params[1]);
            map.put("email", params[2]);
            map.put("user_password", params[3]);
            ConnectionBuilder con = new ConnectionBuilder();
            RESPONSE_MSG = con.methodPost(db.USER_REGISTRATION, map);
            System.out.println(RESPONSE_MSG);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            db.progressbar.dismiss();
            // A null reply skips everything after the progress dialog is dismissed. Malformed JSON
            // is caught and only logged, so in both cases no message reaches the user.
            if(RESPONSE_MSG!=null){
                try{
                    JSONObject json = new JSONObject(RESPONSE_MSG);
                    status = json.getString("status");
                    // Status "1" clears all five inputs before the success dialog so the form is
                    // ready for another user; any other status keeps the input and shows
                    // error.error. Both paths pass status on, and AlertDialog uses it to choose
                    // the title and the action of OK.
                    if(status.equals("1")) {
                        signin_username.setText("");
                        user_mobile.setText("");
                        user_email.setText("");
                        password.setText("");
                        confirm_password.setText("");
                        AlertDialog(json.getString("success"),status);
                    }else{
                        JSONObject error = json.getJSONObject("error");
                        AlertDialog(error.getString("error"),status);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.onPostExecute(s);
        }
    }

}
