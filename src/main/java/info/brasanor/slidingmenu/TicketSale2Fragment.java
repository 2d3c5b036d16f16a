/*
 * Builds a home screen that shows the credit balance and firm name, a list of operator items from
 * db.getOperatorNew, a tile that opens FragmentHomePageCredit and a button that opens
 * ZkcPrinterTestActivity. Tapping the sync icon calls checkBalance. That method syncs online at
 * once when the stored mode is "2". When isConnectingToInternet returns true, it asks first and
 * syncs on either answer. In all other cases it offers to request the balance by encrypted SMS.
 * sycnUserBalance sends the request through JSONParser and, on a good reply, stores the balance
 * and rewrites the label in window_name, which is static and so shared across instances.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.MarginDecoration;
import info.brasanor.slidingmenu.model.NumberedAdapter;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

import utils.MCrypt;

public class TicketSale2Fragment extends Fragment {
    /**
     * Static, so sycnUserBalance and any other class can reach the label last set by onCreateView.
     */
    public static TextView window_name;
    public static TextView title;
    DatabaseHandler db;
    ImageView balance_sync;
    MCrypt mCrypt;
    /**
     * START and END bound the random number sent as the Uid parameter in each balance request.
     */
    int START = 100000; //smallest 6-digit number
    long END = 999999;  //Largest 6-digit number
    Random random = new Random();
    LinearLayout gate_ticket_sale;
    FloatingActionButton fab;

    public TicketSale2Fragment() {
        // Building this fragment sets the shared MainActivity.str to "home".
        MainActivity.str = "home";
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v=inflater.inflate(R.layout.fragment_ticket_sale2, container, false);
        db=new DatabaseHandler(getActivity());
        mCrypt=new MCrypt();
        MainActivity.appversion.setVisibility(View.VISIBLE);
        MainActivity.toolbar.setVisibility(View.VISIBLE);
        window_name = (TextView) v.findViewById(R.id.window_name);
        balance_sync=(ImageView) v.findViewById(R.id.balance_sync);
        ImageView window_back=(ImageView)v.findViewById(R.id.window_back);
        window_name.setTextColor(getResources().getColor(R.color.white));
        window_name.setTypeface(window_name.getTypeface(), Typeface.BOLD);
        // The ternary is parenthesised, so an empty credit limit shows just "0.0" with no suffix;
        // a limit such as "150" shows "150 " followed by element 12 of the user info list.
        window_name.setText("" + (db.getcreditlimit().equals("") ? "0.0" : db.getcreditlimit() + " " + db.getUserInfo().get(12)));

    window_name.setTypeface(window_name.getTypeface(), Typeface.BOLD);
        gate_ticket_sale=(LinearLayout) v.findViewById(R.id.gate_ticket_sale);
        gate_ticket_sale.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replaces whatever is in frame_container; nothing is added to the back
                        // stack here.
                        getFragmentManager().beginTransaction().replace(R.id.frame_container, new FragmentHomePageCredit()).commit();
                    }
                }
        );
        balance_sync.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBalance();
                    }
                }
        );

        TextView firm_name=(TextView)v.findViewById(R.id.firm_name);
        firm_name.setText(db.getUserInfo().get(7));

        RecyclerView recyclerView;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        // add spacing around each item
        recyclerView.addItemDecoration(new MarginDecoration(getActivity()));
        recyclerView.setLayoutManager(linearLayoutManager);

        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
        // laying itself out again.
        recyclerView.setHasFixedSize(true);
        // Six spans per row; the lookup below decides how many of them each item takes.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(),2*3);
        // every item spans the full row of the grid

        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // For a non-negative position the remainder is 0, 1 or 2, and each of these cases
                // returns all 6 spans.
                switch(position % 3) {
                    case 0:
                        return 6;
                    case 1:
                        return 6;
                    case 2:
                        return 6;
                    default:
                        return position % 3;
                }
            }
        });
        // This replaces the horizontal LinearLayoutManager set above, so the grid manager is the
        // one in effect.
        recyclerView.setLayoutManager(mGridLayoutManager);
        // set adapter
        recyclerView.setAdapter(new NumberedAdapter(getActivity(),db.getOperatorNew(),getActivity().getFragmentManager()));
        fab= (FloatingActionButton)v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(getActivity(), ZkcPrinterTestActivity.class);
                startActivity(mainIntent);
            }
        });
        return v;
    }

    public void checkBalance() {
        // Mode "2" skips all dialogs and requests the balance online straight away.
        if(db.getMode().equals("2")) {
            Toast.makeText(getActivity(), "Updating...",
                    Toast.LENGTH_SHORT).show();
            // The URL is BAL_CHK, then element 2 of the user info list, then "&Uid=" and a number
            // from createRandomInteger over START and END.
            sycnUserBalance(DatabaseHandler.BAL_CHK + db.getUserInfo().get(2) + "&Uid=" + DatabaseHandler.createRandomInteger(START, END, random));
        }
        else {
            // On this branch both buttons start the online sync; only Yes also stores mode "2", so
            // later calls take the first branch without asking.
            if(DatabaseHandler.isConnectingToInternet(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.ask_for_internet_title));
                builder.setMessage(getString(R.string.ask_for_internet_message));
                builder.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        db.setMode("2");
                        Toast.makeText(getActivity(), "Updating...",
                                Toast.LENGTH_SHORT).show();
                        sycnUserBalance(DatabaseHandler.BAL_CHK+db.getUserInfo().get(2)+"&Uid="+DatabaseHandler.createRandomInteger(START, END, random));
                        dialog.cancel();
                    }});
                builder.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "Updating...",
                                Toast.LENGTH_SHORT).show();
                        sycnUserBalance(DatabaseHandler.BAL_CHK+db.getUserInfo().get(2)+"&Uid="+DatabaseHandler.createRandomInteger(START, END, random));
                    }});

                AlertDialog alert = builder.create();
                alert.show();
            }
            else {
                // Reached when isConnectingToInternet returns false; the balance can then be
                // requested by SMS.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setMessage("Do you want to get balance via sms?");
                builder.setCancelable(true);
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The plain text is column 6 of the first config row, a space,
                                // then the string from randomAlphaNumeric.
                                String message = db.getConfigData().get(0).get(6)+" "+db.randomAlphaNumeric();
                                String encryptedMsg = null;
                                try {
                                    // The message is encrypted, then hex-encoded; if this throws,
                                    // only the trace is printed and encryptedMsg stays null.
                                    encryptedMsg = mCrypt.bytesToHex(mCrypt.encrypt(message));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if(db.getVmn("1").size()>0) {

                                    // The destination number is column 2 of the first row returned
                                    // by getVmn("1").
                                    DatabaseHandler.sendSMS(db.getVmn("1").get(0).get(2),encryptedMsg, getActivity());
                                }
                                else{
                                    Toast.makeText(getActivity(), "No VMN Set",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancle",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                android.support.v7.app.AlertDialog alert = builder.create();
                alert.show();

            }
        }
    }

    public void sycnUserBalance(String urlString){
        // the reply is read in onPostExecute, so the UI thread does not wait for the call
        new JSONParser() {
            @Override
            protected void onPostExecute(String response) {
                // A null reply is ignored, so the label keeps its old value.
                if (response != null) {

                    try {
                        // The reply must be a JSON array whose first object holds RESPONSE and
                        // RESPONSE_MSG, e.g. [{"RESPONSE":"true","RESPONSE_MSG":"250.00"}], which
                        // stores "250.00".
                        JSONArray j_array = new JSONArray(response);

                        JSONObject js = j_array.getJSONObject(0);
                        response = js.getString("RESPONSE");
                        // Any RESPONSE other than "true" leaves both the stored balance and the
                        // label untouched.
                        if (response.equals("true")) {
                            String balance = js.getString("RESPONSE_MSG");
                            db.setCreditBalance(balance);
                            // The label is rebuilt from getcreditlimit with the same formula
                            // onCreateView uses.
                            window_name.setText("" + (db.getcreditlimit().equals("") ? "0.0" : db.getcreditlimit() + " " + db.getUserInfo().get(12)));

                        }

                    } catch (JSONException e) {
                        // A malformed reply is only logged; the user sees no message.
                        e.printStackTrace();
                    }
                }
            }
        }.execute("post", urlString, "pass", db.getUserInfo().get(11));
    }
}
