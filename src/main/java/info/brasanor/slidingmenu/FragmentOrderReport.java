/*
 * Shows the sales orders stored by DatabaseHandler, lets the user switch between their own orders
 * and those of other users, and downloads and installs pin files for approved orders. Spinner and
 * button callbacks copy selected rows from db.getUserOrder() into userOrderData and call Adaptor,
 * which inflates one row view per entry into container1. Network work runs in AsyncTask subclasses
 * that share fragment fields. DownloadUserOrderData refreshes the stored orders. getPosOrderData
 * fills downloadcsvFileUrl, ORDER_ID and no_of_record, DownloadFilesTask reads the CSV,
 * PrintCVSContent inserts its rows in one transaction, and updatePinStatus reports the order
 * status back to the server. FundActionForm posts the approve or reject decision entered in the
 * dialog that fundAction builds.
 */
package info.brasanor.slidingmenu;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

import utils.BubbleProgressBar;
import utils.MCrypt;
import java.util.Collections;

/**
 * Rows in userOrderData are string lists whose column positions come from DatabaseHandler. This
 * class compares column 1 with getUserInfo().get(1) to pick the current user's rows, shows column
 * 2 in the order_no view, reads column 9 as a status code, compares column 18 with "Installed" and
 * passes column 21 as the web order id.
 */
public class FragmentOrderReport extends Fragment {

    DatabaseHandler db;
    SyncronizeData sync;
    MCrypt mCrypt;
    Dialog fundActionDailog;
    RelativeLayout dailogpbar;
    TextView SyncronizeAll, msg;
    LinearLayout downlineusercontainer, user_conatiner_ll;
    Spinner downlinespinner, downlineuserspinner;
    BubbleProgressBar bubble_progress;
    /**
     * The row sync listener in Adaptor declares a local list with the same name, so that local
     * list, not this field, is what reaches sycnUserOrder.
     */
    final List<String> order_no = new ArrayList<>();

    /**
     * Rows that Adaptor renders. Each entry is a new ArrayList copied from a database row, so
     * clearing or refiltering this list leaves the rows returned by db.getUserOrder() unchanged.
     */
    List<List<String>> userOrderData = new ArrayList<>();
    LinearLayout container1;

    /**
     * getPosOrderData sets these from the server's ORDER entry, and DownloadFilesTask,
     * PrintCVSContent and updatePinStatus read them later. They stay on the fragment between
     * downloads. no_of_record is passed to Integer.parseInt wherever it is compared, so it must
     * hold a decimal integer by then.
     */
    String downloadcsvFileUrl = "", ORDER_ID = "", no_of_record = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_report, container, false);
        // The database, crypto and sync helpers are created again each time the view is created,
        // and every callback below uses them.
        db = new DatabaseHandler(getActivity());
        mCrypt = new MCrypt();
        sync = new SyncronizeData(getActivity(), "main");
        bubble_progress = (BubbleProgressBar) root.findViewById(R.id.bubble_progress);
        downlineusercontainer = (LinearLayout) root.findViewById(R.id.downlineusercontainer);
        downlinespinner = (Spinner) root.findViewById(R.id.downlinespinner);


        downlineuserspinner = (Spinner) root.findViewById(R.id.downlineuserspinner);
        user_conatiner_ll = (LinearLayout) root.findViewById(R.id.user_conatiner_ll);
        // The header text lives in a static field of MainActivity, so this fragment overwrites
        // whatever the previous screen put there.
        MainActivity.txt_heading.setText("Sales Report");
        SyncronizeAll = (TextView) root.findViewById(R.id.syncronize);
        msg = (TextView) root.findViewById(R.id.msg);
        // The message view is given its empty-state text up front, and nothing later in this class
        // changes it.
        msg.setText("No order found.");
        // The listener below ignores position 0, so preselecting 1 starts the screen on an entry
        // that the listener actually handles.
        downlinespinner.setSelection(1);
        downlinespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                // Position 0 is skipped entirely, so choosing it neither reloads nor clears the
                // list.
                if (pos > 0) {

                    // The branch depends on whether any order is stored locally, not on which
                    // entry was picked.
                    if (db.getUserOrder().size() > 0) {

                        // For the SELF entry the user picker is hidden, and the list is either
                        // refreshed from the server or filtered offline.
                        if (downlinespinner.getSelectedItem().toString().equals("SELF")) {

                            downlineusercontainer.setVisibility(View.GONE);
                            // When online, the stored order report is wiped and the now empty list
                            // is rendered, which also hides MainActivity.waiting. The download
                            // then runs, and its onPostExecute rebuilds the list from the fresh
                            // data.
                            if (db.isConnectingToInternet(getActivity())) {
                                db.resetOrderReport();
                                userOrderData.clear();
                                container1.removeAllViews();
                                Adaptor();
                                new DownloadUserOrderData().execute();
                            } else {
                                // When offline, only rows whose column 1 equals column 1 of
                                // getUserInfo() are kept, and they come straight from the local
                                // table.
                                userOrderData.clear();
                                bubble_progress.setVisibility(View.VISIBLE);
                                for (int i = 0; i < db.getUserOrder().size(); i++) {
                                    List<String> userorder = new ArrayList<>();//row
                                    userorder.addAll(db.getUserOrder().get(i));
                                    if (db.getUserInfo().get(1).equals(db.getUserOrder().get(i).get(1))) {
                                        userOrderData.add(userorder);
                                    }
                                }
                                container1.removeAllViews();
                                Adaptor();
                                bubble_progress.setVisibility(View.GONE);
                            }

                        } else {
                            // A non-SELF entry with stored orders only reveals the user picker and
                            // shows a toast. The list shown for a specific user comes from
                            // downlineuserspinner.
                            bubble_progress.setVisibility(View.GONE);
                            downlineusercontainer.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), "Sorry No Order", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // With nothing stored, the download is scheduled after 2 seconds when
                        // CheckNet reports a connection. The code below runs right away and does
                        // not wait for it.
                        if (db.CheckNet(getActivity())) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new DownloadUserOrderData().execute();
                                }
                            }, 2000);
                        }
                        userOrderData.clear();
                        bubble_progress.setVisibility(View.VISIBLE);
                        // With zero stored rows this loop adds nothing, so an empty list is
                        // rendered and the user picker is shown until DownloadUserOrderData
                        // finishes.
                        for (int i = 0; i < db.getUserOrder().size(); i++) {
                            List<String> userorder = new ArrayList<>();//row
                            userorder.addAll(db.getUserOrder().get(i));
                            if (!db.getUserInfo().get(1).equals(db.getUserOrder().get(i).get(1))) {
                                userOrderData.add(userorder);
                            }
                        }
                        bubble_progress.setVisibility(View.GONE);
                        container1.removeAllViews();
                        Adaptor();
                        downlineusercontainer.setVisibility(View.VISIBLE);
                    }
                    // user_conatiner_ll is hidden after every handled selection, whichever branch
                    // ran.
                    user_conatiner_ll.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // The picker entries are built once, from the customer table as it stands when the view is
        // created.
        List<String> downUsers = new ArrayList<>();
        // Maps the name shown in the picker (customer column 2) to the key that order rows carry
        // in column 1.
        final HashMap<String, String> usersList = new HashMap<>();

        // The placeholder takes index 0, so in the listener below a position above 0 always names
        // a real customer.
        downUsers.add("Select User");
        for (int i = 0; i < db.getCustomerInfo().size(); i++) {
            // The current user's own customer entry is left out. If two customers share a column 2
            // name, the picker lists both but the map keeps only the later key.
            if (!db.getUserInfo().get(1).equals(db.getCustomerInfo().get(i).get(1))) {
                usersList.put(db.getCustomerInfo().get(i).get(2), db.getCustomerInfo().get(i).get(1));
                downUsers.add(db.getCustomerInfo().get(i).get(2));
            }
        }

        ArrayAdapter<String> downuserdata = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, downUsers);
        downuserdata.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        downlineuserspinner.setAdapter(downuserdata);
        downlineuserspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Picking a customer keeps only that customer's orders. Picking the placeholder
                // falls through to the else branch, which shows every order not owned by the
                // current user.
                if (position > 0) {
                    if (db.getUserOrder().size() > 0) {
                        userOrderData.clear();//remove all the above values
                        for (int i = 0; i < db.getUserOrder().size(); i++) {
                            List<String> uplineuser = new ArrayList<>();//row
                            uplineuser.addAll(db.getUserOrder().get(i));
                            // Worked example: if the picker shows "X" and usersList maps "X" to
                            // "K", only rows whose column 1 is "K" are kept.
                            if (uplineuser.get(1).equals(usersList.get(downlineuserspinner.getSelectedItem().toString()))) {

                                userOrderData.add(uplineuser);
                            }

                        }
                        if (userOrderData.size() > 0) {
                            container1.removeAllViews();
                            // Posting to the main looper delays rendering until the selection
                            // callback has returned. The views are still removed at once.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Adaptor();
                                }
                            });
                        } else {

                            // When no row matches, the list keeps its earlier rows in memory, but
                            // the container has already been emptied.
                            Toast.makeText(getActivity(), "Sorry No Order", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(getActivity(), "Sorry No Order", Toast.LENGTH_LONG).show();
                    }

                } else {
                    // The placeholder shows every stored order whose column 1 differs from the
                    // current user's column 1.
                    userOrderData.clear();
                    for (int i = 0; i < db.getUserOrder().size(); i++) {
                        List<String> downline = new ArrayList<>();//row

                        downline.addAll(db.getUserOrder().get(i));
                        if (!db.getUserInfo().get(1).equals(db.getUserOrder().get(i).get(1))) {
                            userOrderData.add(downline);
                        }

                    }
                    container1.removeAllViews();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Adaptor();
                        }
                    });

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // The sync button repeats the SELF online path. It wipes the stored report, renders empty
        // and downloads, but only when CheckNet succeeds.
        SyncronizeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (db.CheckNet(getActivity())) {
                    db.resetOrderReport();
                    userOrderData.clear();
                    container1.removeAllViews();
                    Adaptor();
                    new DownloadUserOrderData().execute();
                }
            }
        });
        // container1 is assigned after the listeners are created. That is enough because the
        // listeners only read it when they fire, which happens after onCreateView returns.
        container1 = (LinearLayout) root.findViewById(R.id.container1);

        return root;
    }

    /**
     * Appends one inflated row per userOrderData entry to container1 without removing existing
     * children, so every caller clears container1 first. Each row's buttons capture the row index
     * for the sync, download, detail and approval actions.
     */
    public void Adaptor() {
        try {

            // The global waiting indicator is hidden even when the list is empty, so rendering an
            // empty list doubles as a way to dismiss it.
            MainActivity.waiting.setVisibility(View.GONE);
            for (int i = 0; i < userOrderData.size(); i++) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Inflating with attachToRoot false applies container1's layout params, and the
                // view is added explicitly at the end of the loop.
                final ViewGroup orderRow = (ViewGroup) inflater.inflate(R.layout.row_order_report, container1, false);
                ((TextView) orderRow.findViewById(R.id.s_no)).setText((i + 1) + "");
                // The approval panel and the download panel keep their layout default visibility
                // unless the status logic below changes it.
                final RelativeLayout userreqAction = ((RelativeLayout) orderRow.findViewById(R.id.userreqAction));
                final RelativeLayout downloadorderview = ((RelativeLayout) orderRow.findViewById(R.id.downloadorderview));
                ((TextView) orderRow.findViewById(R.id.R_id)).setText(db.getCustomerusername(db.getUserOrderAll(userOrderData.get(i).get(0), userOrderData.get(i).get(2)).get(0).get(1)).get(2));
                ((TextView) orderRow.findViewById(R.id.order_no)).setText(userOrderData.get(i).get(2));
                ((TextView) orderRow.findViewById(R.id.Total_amt)).setText(userOrderData.get(i).get(3));
                ((TextView) orderRow.findViewById(R.id.net_amt)).setText(userOrderData.get(i).get(4));
                ((TextView) orderRow.findViewById(R.id.collected_amt)).setText(userOrderData.get(i).get(5));
                ((TextView) orderRow.findViewById(R.id.pending_amt)).setText(userOrderData.get(i).get(6));
                ((TextView) orderRow.findViewById(R.id.created)).setText(userOrderData.get(i).get(20));
                ((TextView) orderRow.findViewById(R.id.order_id_web)).setText(userOrderData.get(i).get(21));

                // An installed order hides the download button. Otherwise the button is shown only
                // for the user's own rows, and any other row keeps the layout default.
                if (userOrderData.get(i).get(18).equals("Installed")) {
                    ((TextView) orderRow.findViewById(R.id.download)).setVisibility(View.GONE);
                } else {
                    if (userOrderData.get(i).get(1).equals(db.getUserInfo().get(1))) {
                        ((TextView) orderRow.findViewById(R.id.download)).setVisibility(View.VISIBLE);
                    }
                }

                // finalI fixes the index for the click listeners. They read userOrderData when
                // clicked, so if the list has changed since rendering, the index points into the
                // new contents.
                final int finalI = i;
                ((TextView) orderRow.findViewById(R.id.row_syncronize)).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The row sync only runs when CheckNet succeeds. The progress
                                // dialog stays up until the delayed runnable finishes.
                                if (db.CheckNet(getActivity())) {
                                    // The order number from column 2 is wrapped in a one-element
                                    // list because sycnUserOrder takes a list of order numbers.
                                    final List<String> order_no = new ArrayList<>();
                                    order_no.add(userOrderData.get(finalI).get(2));
                                    db.progressbar.setTitle("Loading...");
                                    db.progressbar.show();

                                    // After 2 seconds this runnable syncs the order and then
                                    // redraws the list with only the current user's rows, whatever
                                    // filter was active before.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sync.sycnUserOrder(db.ORDER_SYNC, order_no);
                                            container1.removeAllViews();
                                            userOrderData.clear();
                                            for (int i = 0; i < db.getUserOrder().size(); i++) {
                                                List<String> uplineuser = new ArrayList<>();//row
                                                uplineuser.addAll(db.getUserOrder().get(i));
                                                if (db.getUserInfo().get(1).equals(db.getUserOrder().get(i).get(1))) {
                                                    userOrderData.add(uplineuser);
                                                }
                                            }
                                            Adaptor();
                                            db.progressbar.dismiss();
                                        }
                                    }, 2000);
                                }
                            }
                        }
                );
                ((TextView) orderRow.findViewById(R.id.download)).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //get the Pins All Data
                                new getPosOrderData().execute();
                            }
                        }
                );
                // Column 9 is compared in lower case, so "P" and "p" both count as pending.
                Log.d("Status.....", userOrderData.get(i).get(9).toLowerCase());
                // The values p, not received, a, w and d each get a label and a colour. Any other
                // value leaves the status view as it was inflated.
                if (userOrderData.get(i).get(9).toLowerCase().equals("p")) {
                    ((TextView) orderRow.findViewById(R.id.status)).setTextColor(Color.parseColor("#ff963B"));
                    ((TextView) orderRow.findViewById(R.id.status)).setText("Pending");

                    // A pending row shows the approval panel only if the username found through
                    // getUserOrderAll and getCustomerusername differs from getUserInfo().get(2)
                    // and getUserInfo().get(13) equals "true". A user's own pending orders never
                    // reach the else branch, so the panel keeps its layout default.
                    if (!db.getUserInfo().get(2).equals(db.getCustomerusername(db.getUserOrderAll(userOrderData.get(i).get(0), userOrderData.get(i).get(2)).get(0).get(1)).get(2))) {

                        if (db.getUserInfo().get(13).equals("true")) {
                            userreqAction.setVisibility(View.VISIBLE);
                        } else {
                            userreqAction.setVisibility(View.GONE);
                        }

                    }

                } else if (userOrderData.get(i).get(9).toLowerCase().equals("not received")) {
                    ((TextView) orderRow.findViewById(R.id.status)).setTextColor(Color.parseColor("#000000"));
                    ((TextView) orderRow.findViewById(R.id.status)).setText("Not Received");
                } else if (userOrderData.get(i).get(9).toLowerCase().equals("a")) {
                    ((TextView) orderRow.findViewById(R.id.status)).setTextColor(Color.parseColor("#515E18"));
                    ((TextView) orderRow.findViewById(R.id.status)).setText("Approved");
                    // Only approved orders make the download panel visible.
                    downloadorderview.setVisibility(View.VISIBLE);
                } else if (userOrderData.get(i).get(9).toLowerCase().equals("w")) {
                    ((TextView) orderRow.findViewById(R.id.status)).setTextColor(Color.parseColor("#000000"));
                    ((TextView) orderRow.findViewById(R.id.status)).setText("Waiting");
                } else if (userOrderData.get(i).get(9).toLowerCase().equals("d")) {
                    ((TextView) orderRow.findViewById(R.id.status)).setTextColor(Color.parseColor("#ff0000"));
                    ((TextView) orderRow.findViewById(R.id.status)).setText("Rejected");
                }

                ((TextView) orderRow.findViewById(R.id.view_report)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // MainActivity.str is set before the replace so the activity can tell
                        // which screen is showing.
                        MainActivity.str = "sales_report_detail";
                        Bundle bundle = new Bundle();
                        // The detail view receives the row's column 1 as "id" and column 2 as
                        // "order_no".
                        bundle.putString("id", userOrderData.get(finalI).get(1));
                        bundle.putString("order_no", userOrderData.get(finalI).get(2));
                        Fragment detailView = new FragmentOrderReportDetailView();
                        detailView.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.frame_container, detailView).commit();
                    }
                });

                ((TextView) orderRow.findViewById(R.id.takeaction)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The row's column 2 and column 21 become the id and refid of the approval
                        // request.
                        fundAction(getActivity(), userOrderData.get(finalI).get(2), userOrderData.get(finalI).get(21));
                    }
                });
                // Passing getChildCount() as the index appends the row, which keeps the views in
                // list order.
                container1.addView(orderRow, container1.getChildCount());
            }
        } catch (Exception e) {
            // Any exception, such as a row with fewer than 22 columns, is logged and stops the
            // loop. Rows added before it stay on screen.
            e.printStackTrace();
        }

    }

    /**
     * The dialog is built only once and then reused. Each call looks up its views again and
     * attaches new listeners, so submit always uses the id and refid from the latest call. The
     * note text and spinner choice from an earlier use are not reset here.
     */
    public void fundAction(Context context, final String id, final String refid) {

        if (fundActionDailog == null) {
            fundActionDailog = new Dialog(context);
            fundActionDailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            fundActionDailog.setContentView(R.layout.fund_action);
            fundActionDailog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            fundActionDailog.setCancelable(true);
        }
        // FundActionForm shows and hides this progress view, so it must be assigned before that
        // task starts.
        dailogpbar = (RelativeLayout) fundActionDailog.findViewById(R.id.progressbar);
        final TextView statusNoteTitle = (TextView) fundActionDailog.findViewById(R.id.statusnotetitle);
        TextView submitView = (TextView) fundActionDailog.findViewById(R.id.submit);
        TextView cancelButton = (TextView) fundActionDailog.findViewById(R.id.cancel);
        final Spinner status = (Spinner) fundActionDailog.findViewById(R.id.statusspinner);
        final EditText approvednote = (EditText) fundActionDailog.findViewById(R.id.approvedNote);

        // Only the "REJECTED" entry switches the note title. Every other entry shows the approval
        // title.
        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (status.getSelectedItem().toString().equals("REJECTED")) {
                    statusNoteTitle.setText("Rejected Note");
                } else {
                    statusNoteTitle.setText("Approved Note");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fundActionDailog.dismiss();
            }
        });
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty note is refused, so a note of spaces is accepted.
                if (approvednote.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Mention Approval Note", Toast.LENGTH_LONG).show();
                } else {

                    // Worked example: choosing "REJECTED" sends "D", and any other choice sends
                    // "A".
                    String statusCode = "A";
                    if (status.getSelectedItem().toString().equals("REJECTED")) {
                        statusCode = "D";
                    }
                    // The task reads its parameters by position: id, refid, status code, then
                    // note.
                    new FundActionForm().execute(id, refid, statusCode, approvednote.getText().toString());
                }
            }
        });
        fundActionDailog.show();
        // Touches outside the dialog are ignored, but setCancelable(true) still lets the back key
        // close it.
        fundActionDailog.setCanceledOnTouchOutside(false);
    }

    // Stores the downloaded pins; starts over until the count matches the expected number of records
    private void printCVSContent(List<String[]> result) {
        String text = "";
        int recordcount = 0;
        for (int r = 0; r < result.size(); r++) {
            if (r > 0) { //avoid the header
                String[] RowData = result.get(r);//get row data
                text = text + RowData[0] + " " + RowData[1] + " " + RowData[2] + "\n";
                try {
                    // Columns 1, 2 and 7 are decrypted. If decryption fails or the row has fewer
                    // than 8 fields, the exception is logged and that row is not counted.
                    String serialNumber = new String(mCrypt.decrypt(RowData[1].trim()));
                    String pinNumber = new String(mCrypt.decrypt(RowData[2].trim()));
                    String printPinNumber = new String(mCrypt.decrypt(RowData[7].trim()));
                    // Every pin is stored with status "fresh", in the order id, serial, pin,
                    // amount, opid, status, batch, validity, print pin.
                    db.setPins(RowData[0].trim(), serialNumber, pinNumber, RowData[3].trim(), RowData[4].trim(), "fresh", RowData[5].trim(), RowData[6].trim(), printPinNumber);
                    recordcount++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // When the count matches, the server is told the order is "Installed".
        if (recordcount == Integer.parseInt(no_of_record)) {
            new updatePinStatus().execute("Installed");
        } else {
            printCVSContent(result);
        }
    }

    /**
     * The URL varargs are ignored. The file location comes from the downloadcsvFileUrl field that
     * getPosOrderData set.
     */
    private class DownloadFilesTask extends AsyncTask<URL, Void, List<String[]>> {
        protected List<String[]> doInBackground(URL... urls) {
            return downloadRemoteTextFileContent();
        }

        protected void onPostExecute(List<String[]> result) {
            // A null result means the read failed with an IOException, and then neither status
            // update nor insert happens.
            if (result != null) {
                // The server is marked "Approved" and the insert task is started right after it,
                // without waiting for the status update to finish.
                new updatePinStatus().execute("Approved");
                new PrintCVSContent(result).execute();
            }
        }
    }

    /**
     * Inserts the CSV rows into table_pins inside one transaction. Rows are counted as they go,
     * and the transaction is committed only when the count equals no_of_record.
     */
    private class PrintCVSContent extends AsyncTask<Integer, Integer, Integer> {
        List<String[]> result;
        /**
         * These fields are initialised when the task is constructed on the calling thread, before
         * doInBackground runs.
         */
        SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
        /**
         * One ContentValues is reused for every row. Each row puts all nine keys, so the previous
         * row's values are fully replaced before each insert.
         */
        ContentValues contentValues = new ContentValues();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db.progressbar.setTitle("Inserting Total Records" + no_of_record);
            db.progressbar.setProgress(0);
            db.progressbar.show();
        }

        public PrintCVSContent(List<String[]> result) {
            this.result = result;
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {
            // Every insert below belongs to this transaction, so nothing is stored unless the
            // whole batch is marked successful.
            sqLiteDatabase.beginTransaction();

            int recordcount = 0;
            String text = "";
            for (int r = 0; r < result.size(); r++) {
                // add the row to the database
                if (r > 0) { //avoid the header
                    String[] RowData = result.get(r);//get row data
                    text = text + RowData[0] + " " + RowData[1] + " " + RowData[2] + "\n";
                    String serialNumber = "";
                    String pinNumber = "";
                    String printPinNumber = "";
                    try {
                        // If decryption fails, the row is skipped without an insert or a progress
                        // update, which leaves recordcount short.
                        serialNumber = new String(mCrypt.decrypt(RowData[1].trim()));
                        pinNumber = new String(mCrypt.decrypt(RowData[2].trim()));
                        printPinNumber = new String(mCrypt.decrypt(RowData[7].trim()));
                        contentValues.put("pinid", RowData[0].trim());
                        contentValues.put("serial_number", serialNumber);
                        contentValues.put("pin_number", pinNumber);
                        contentValues.put("amount", RowData[3].trim());
                        contentValues.put("opid", RowData[4].trim());
                        contentValues.put("status", "fresh");
                        contentValues.put("batch", RowData[5].trim());
                        contentValues.put("validity", RowData[6].trim());
                        contentValues.put("print_pin_number", printPinNumber);
                        sqLiteDatabase.insert("table_pins", null, contentValues);
                        recordcount++;
                        // The progress dialog receives the running count on the main thread
                        // through onProgressUpdate.
                        publishProgress(recordcount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Worked example: with no_of_record "100" and a header plus 100 good rows, recordcount
            // reaches 100 and the batch commits. If one row fails, recordcount is 99 and
            // endTransaction rolls back all 99 inserts.
            if (recordcount == Integer.parseInt(no_of_record)) {
                sqLiteDatabase.setTransactionSuccessful();
            }
            sqLiteDatabase.endTransaction();
            return recordcount;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            db.progressbar.setTitle("Inserting Total Records" + no_of_record);
            db.progressbar.setMessage("Inserted Records :" + values[0]);
            db.progressbar.setProgress(values[0]);
            db.progressbar.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            db.progressbar.dismiss();
            // The "Installed" update is sent only when every expected record was inserted, which
            // is the same test that decided the commit.
            if (result == Integer.parseInt(no_of_record)) {
                Toast.makeText(getActivity(), "Sync Successfully", Toast.LENGTH_SHORT).show();
                new updatePinStatus().execute("Installed");
            }
        }
    }

    /**
     * Returns one String array per line of the remote text file, split on commas, or null on an
     * IOException.
     */
    private List<String[]> downloadRemoteTextFileContent() {
        List<String[]> result = new ArrayList<String[]>();
        URL url = null;
        try {
            // The URL comes from the downloadcsvFileUrl field, not from a parameter.
            url = new URL(downloadcsvFileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            URLConnection connection = url.openConnection();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // Worked example: "7,a,b,,," splits to ["7","a","b"] because String.split drops
                // trailing empty strings. Such a short row then fails the RowData[7] access in the
                // insert step.
                String[] RowData = line.split(",");
                result.add(RowData);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Returning null here is how DownloadFilesTask knows to stop. Lines read before the
            // error are discarded.
            return null;
        }
        return result;
    }

    /*
    * Requests the pin file details of the order from the server*/

    class getPosOrderData extends AsyncTask<String, Void, String> {
        boolean status;
        String msg, respo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db.progressbar.setTitle("submitting");
            db.progressbar.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("ref", "1460837852");
            ConnectionBuilder connectionBuilder = new ConnectionBuilder();
            // The request is sent to db.GET_PINS followed by getUserInfo().get(9). doInBackground
            // returns null, so the response travels to onPostExecute through the respo field.
            respo = connectionBuilder.methodGet(db.GET_PINS + db.getUserInfo().get(9));
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            db.progressbar.dismiss();
            try {
                if (respo != null) {
                    try {
                        // The response is expected to be a JSON array whose first object holds an
                        // "ORDER" array.
                        JSONArray json = new JSONArray(respo);
                        JSONObject jsonObj = json.getJSONObject(0);
                        JSONArray array = jsonObj.getJSONArray("ORDER");

                        for (int j = 0; j < array.length(); j++) {
                            JSONObject data = array.getJSONObject(j);
                            // A "false" RESPONSE in any entry shows the outer object's
                            // RESPONSE_MSG and ends processing, so no download starts.
                            if (data.getString("RESPONSE").equals("false")) {
                                Toast.makeText(getActivity(), jsonObj.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // Each entry overwrites the shared fields, so when several entries
                                // are returned the last one decides the file, the order id and the
                                // record count.
                                downloadcsvFileUrl = data.getString("FILE_PATH");
                                ORDER_ID = data.getString("ORDER_ID");
                                no_of_record = data.getString("NO_OF_RECORD");
                            }
                        }
                        // The download starts only when a file path is known. A path left over
                        // from an earlier call also passes this check.
                        if (!downloadcsvFileUrl.equals("")) {
                            new DownloadFilesTask().execute();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response that is not the expected JSON shape is reported to the user
                        // as no order.
                        Toast.makeText(getActivity(), "No Order Found.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A null respo is reported as a server error. The progress dialog has already
                    // been dismissed above.
                    Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the given status for ORDER_ID to the server. After "Installed", it also reloads the
     * order list so the row picks up its new download state.
     */
    class updatePinStatus extends AsyncTask<String, Void, String> {
        boolean status;
        String msg, respo, order_status = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db.progressbar.setTitle("submitting");
            db.progressbar.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("ref", "1460837852");
            // order_status is written in the background and read in onPostExecute. AsyncTask makes
            // this write visible to the main thread.
            order_status = aurl[0];
            ConnectionBuilder connectionBuilder = new ConnectionBuilder();
            // The status goes in the query string as osts, next to oid=ORDER_ID, after the base
            // URL and getUserInfo().get(9).
            respo = connectionBuilder.methodGet(db.UPDATE_PINS_ORDER_STATUS + db.getUserInfo().get(9) + "&oid=" + ORDER_ID + "&osts=" + aurl[0] + "");
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            db.progressbar.dismiss();
            try {

                if (respo != null) {

                    try {
                        JSONArray array = new JSONArray(respo);
                        JSONObject json = array.getJSONObject(0);

                        // Only the "Installed" update triggers the wipe, empty render and fresh
                        // download. An "Approved" update just shows the server message.
                        if (order_status.equals("Installed")) {

                            if (db.isConnectingToInternet(getActivity())) {
                                db.resetOrderReport();
                                userOrderData.clear();
                                container1.removeAllViews();
                                Adaptor();
                                new DownloadUserOrderData().execute();
                            }
                        }
                        // The server message is shown for both statuses whenever the response
                        // parses as JSON.
                        Toast.makeText(getActivity(), json.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posts an approve or reject decision for one order. When the server reports success, the
     * stored order is updated with the returned OrderStatus.
     */
    public class FundActionForm extends AsyncTask<String, Void, Void> {
        String msg, status, order_status, order_id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // dailogpbar is the progress view of the dialog last opened by fundAction.
            dailogpbar.setVisibility(View.VISIBLE);
        }


        @Override
        protected Void doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            // The username from getUserInfo().get(2) goes in the URL, and the password from
            // getUserInfo().get(11) goes in the form body.
            String url = db.ORDER_REQUEST_APPROVAL_ACTION + "username=" + db.getUserInfo().get(2);
            HttpPost request = new HttpPost(url);

            // handler for response
            ResponseHandler<String> handler = new BasicResponseHandler();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // params[0] is sent as "ref" and params[1] as "order", matching the argument order
            // used in fundAction's submit handler.
            nameValuePairs.add(new BasicNameValuePair("ref", params[0]));
            nameValuePairs.add(new BasicNameValuePair("order", params[1]));
            nameValuePairs.add(new BasicNameValuePair("status", params[2]));
            nameValuePairs.add(new BasicNameValuePair("remark", params[3]));
            nameValuePairs.add(new BasicNameValuePair("pass", db.getUserInfo().get(11)));
            // params[0] is also kept as the key for the local update in onPostExecute.
            order_id = params[0];

            try {
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // BasicResponseHandler throws on an HTTP status of 300 or more. The catch below
                // then leaves status null, and onPostExecute skips the local update.
                String response = httpClient.execute(request, handler);
                JSONArray json = new JSONArray(response);

                JSONObject jsonObj = json.getJSONObject(0);
                status = jsonObj.getString("RESPONSE");

                // OrderStatus is read only on success, so it stays null whenever RESPONSE is
                // anything other than "true".
                if (status.equals("true")) {
                    order_status = jsonObj.getString("OrderStatus");

                }
                msg = jsonObj.getString("RESPONSE_MSG");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dailogpbar.setVisibility(View.GONE);
            List<String> userorder = new ArrayList<>();//row
            // The constant is written first so a null status, left by a failed request, compares
            // false instead of throwing.
            if ("true".equals(status)) {
                // UpdateUserOrder receives the new status followed by two empty strings.
                userorder.add(order_status);
                userorder.add("");
                userorder.add("");
                db.UpdateUserOrder(order_id, userorder);
            }
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            // The dialog is dismissed after every attempt, successful or not.
            fundActionDailog.dismiss();

        }
    }

    /*
    * Download Order Data from server
    * */
    public class DownloadUserOrderData extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the raw response body so it can be parsed into orders.
         */
        public String data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bubble_progress.setVisibility(View.VISIBLE);

        }

        protected Void doInBackground(Void... arg0) {
            HttpClient httpClient = new DefaultHttpClient();
            // Requests start at offset 0 and only one page is fetched. The password goes in the
            // UTF-8 form body.
            String url = db.GET_USER_ORDER_DETAILS + "username=" + db.getUserInfo().get(2) + "&offset=0";
            HttpPost post = new HttpPost(url);
            // handler for response
            ResponseHandler<String> handler = new BasicResponseHandler();

            try {
                post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("pass", db.getUserInfo().get(11))), "UTF-8"));
                data = httpClient.execute(post, handler);

                JSONArray json = new JSONArray(data);
                JSONObject jsonObj = json.getJSONObject(0);
                // RESPONSE is compared ignoring case, so "TRUE" also counts as success.
                if (jsonObj.getString("RESPONSE").equalsIgnoreCase("true")) {
                    JSONArray array = jsonObj.getJSONArray("RESPONSE_MSG");


                    for (int j = 0; j < array.length(); j++) {
                        List<String> userorder = new ArrayList<>();
                        JSONObject order = array.getJSONObject(j);

                        JSONObject orderData = order.getJSONObject("ORDERS_DATA");

                        // Fields are added in a fixed order, and setUserOrder depends on that
                        // order.
                        userorder.add(orderData.getString("user_id"));
                        userorder.add(orderData.getString("android_refferrenceid"));
                        String ref_id = orderData.getString("android_refferrenceid");
                        userorder.add(orderData.getString("total_amount"));
                        userorder.add(orderData.getString("net_amount"));
                        userorder.add(orderData.getString("collected_amount"));
                        userorder.add(orderData.getString("overdue_amount"));
                        userorder.add(orderData.getString("total_qty"));
                        userorder.add(orderData.getString("remarks"));

                        JSONArray orderDetails = order.getJSONArray("ORDERS_DETAILS");
                        // Worked example: operator ids 3 and 7 build " 3 7", which trims to "3 7"
                        // and becomes "3,7". With no details the result is an empty string.
                        String operatorIds = "";
                        for (int y = 0; y < orderDetails.length(); y++) {
                            JSONObject detail = orderDetails.getJSONObject(y);
                            operatorIds = operatorIds + " " + detail.getString("operator_id");
                        }
                        operatorIds = operatorIds.trim().replace(" ", ",");
                        userorder.add(operatorIds);

                        userorder.add(orderData.getString("created"));
                        userorder.add(orderData.getString("status"));
                        userorder.add(orderData.getString("order_number"));
                        userorder.add(orderData.getString("download_status"));
                        // An order is skipped when its android_refferrenceid is already stored, so
                        // repeated downloads do not duplicate rows or their details.
                        if (db.getUserOrderID(ref_id).size() <= 0) {
                            db.setUserOrder(userorder);
                            for (int p = 0; p < orderDetails.length(); p++) {
                                JSONObject detail = orderDetails.getJSONObject(p);
                                JSONObject operator = detail.getJSONObject("Operator");
                                operatorIds = operatorIds + " " + detail.getString("operator_id");

                                List<String> orderDetail = new ArrayList<>();

                                // The local id of the order inserted just above is looked up so
                                // each detail row can point to it.
                                orderDetail.add(db.getUserOrderID(ref_id).get(0));
                                orderDetail.add(detail.getString("operator_id"));
                                orderDetail.add(detail.getString("commission"));
                                orderDetail.add(detail.getString("denomination_id"));
                                orderDetail.add(detail.getString("quantity"));
                                orderDetail.add(detail.getString("denomination"));
                                orderDetail.add(detail.getString("total_amount"));
                                orderDetail.add(operator.getString("title"));
                                orderDetail.add(detail.getString("created"));
                                db.setUserOrderDetail(orderDetail);
                            }
                        }
                    }
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            bubble_progress.setVisibility(View.GONE);
            // The list is rebuilt only when the table has rows. Otherwise the previous contents of
            // container1 stay as they were.
            if (db.getUserOrder().size() > 0) {
                downlineusercontainer.setVisibility(View.GONE);
                userOrderData.clear();
                for (int i = 0; i < db.getUserOrder().size(); i++) {
                    List<String> orderreport = new ArrayList<>();
                    orderreport.addAll(db.getUserOrder().get(i));
                    // After a download, only the current user's rows are shown, whichever spinner
                    // entry is selected.
                    if (db.getUserInfo().get(1).equals(db.getUserOrder().get(i).get(1))) {
                        userOrderData.add(orderreport);
                    }
                }
                container1.removeAllViews();
                Adaptor();

                // getPosOrderData is started once per approved, not yet installed row while
                // online. Every request uses the same URL, so three such rows send three identical
                // requests.
                for (int j = 0; j < userOrderData.size(); j++) {
                    if (userOrderData.get(j).get(9).toLowerCase().equals("a")) {
                        if (!userOrderData.get(j).get(18).equals("Installed")) {
                            if (db.isConnectingToInternet(getActivity())) {
                                new getPosOrderData().execute();
                            }
                        }
                    }
                }
            }
        }
    }
}
