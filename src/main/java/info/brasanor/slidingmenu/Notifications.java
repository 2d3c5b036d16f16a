/*
 * Fetches the user's notifications from the server in a background task, saves each one locally
 * and shows them in a list where unread rows are marked "New". onCreate starts GetNotifications
 * only when a connection is available. Its onPostExecute fills notifications_list and installs a
 * fresh myAdaptor, which reads that same shared list for every row. Tapping a row updates its
 * stored record, and confirming the dialog reloads the list from the local table and rebuilds the
 * adapter. The hidden clear action wipes the local table and empties the list.
 */
package info.brasanor.slidingmenu;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

/**
 * Shows the user's notifications in a list. Each row is a five-string list: 0 record_id, 1 title,
 * 2 message, 3 url, 4 status ("unread"/"read"), as in db.getNotification(). That order is set when
 * the server response is parsed; the status comes from the local table.
 */
public class Notifications extends AppCompatActivity {

    DatabaseHandler db;
    ListView notifications;
    TextView nodata;

    /**
     * Shared by the fetch task, both click handlers and the adapter. The fetch appends to it,
     * while confirming a row's dialog replaces it with a new list from the local table.
     */
    List<List<String>> notifications_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        db = new DatabaseHandler(this);

        notifications = (ListView)findViewById(R.id.notifications);
        nodata = (TextView)findViewById(R.id.nodata);


        // With no connection no fetch starts, so the list stays empty and neither the list nor the
        // "no data" view has its visibility changed here.
        if(db.isConnectingToInternet(getApplicationContext())){
            // The single parameter is sent as the "offset" field, so "0" asks for the list from
            // its start.
            new GetNotifications().execute("0");
        }else{
            Toast.makeText(this,"Please Check Internet Connections",Toast.LENGTH_SHORT).show();
        }


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        // The custom action bar view carries the app name as its heading and the clear action.
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.row_action_bar_notification, null);
        TextView clear = (TextView)v.findViewById(R.id.clear);

        TextView txtTitle = (TextView) v.findViewById(R.id.txt_heading);
        txtTitle.setText(getResources().getString(R.string.app_name));
        getSupportActionBar().setCustomView(v);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The clear action is hidden, so the listener below only runs if the view is made visible
        // again.
        clear.setVisibility(View.GONE);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local table is emptied before the in-memory list. Because the list size is
                // then 0, the first branch below always runs and shows the "no data" text.
                db.deleteAllNotifications();

                notifications_list.clear();
                myAdaptor adaptor = new myAdaptor();
                notifications.setAdapter(adaptor);

                if(notifications_list.size()<1){
                    nodata.setVisibility(View.VISIBLE);
                    notifications.setVisibility(View.GONE);
                }else {
                    notifications.setVisibility(View.VISIBLE);
                    nodata.setVisibility(View.GONE);
                }
            }
        });


        notifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Updates the stored notification with this record_id (index 0) before the dialog
                // opens. The in-memory row keeps its old status until OK reloads the list.
                db.editNotification(notifications_list.get(position).get(0));
                AlertDialog.Builder builder = new AlertDialog.Builder(Notifications.this);
                // Not cancelable, so OK is the only way out and the reload below always runs.
                builder.setCancelable(false);

                builder.setMessage(notifications_list.get(position).get(2));
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Swaps in the local table's rows, so each row's status now comes
                                // from storage, including the change just made. The new adapter
                                // makes the ListView redraw every row from this list.
                                notifications_list = db.getNotification();
                                myAdaptor adaptor = new myAdaptor();
                                notifications.setAdapter(adaptor);
                                dialog.cancel();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/Home simply finishes this activity; other items fall through to the default handling.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The reply is passed from doInBackground to onPostExecute through the respo field, because
     * doInBackground returns null.
     */
    class GetNotifications extends AsyncTask<String, Void, String>{

        boolean status;
        String respo, msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the progress dialog held by DatabaseHandler; onPostExecute dismisses it first,
            // whatever the outcome.
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> map = new HashMap<>();

            // Entries 2 and 11 of getUserInfo are sent as the username and password; the user info
            // is fetched separately for each.
            map.put("username",db.getUserInfo().get(2));
            map.put("pass",db.getUserInfo().get(11));
            map.put("offset",params[0]);

            ConnectionBuilder connection = new ConnectionBuilder();
            // A null respo is reported below as "Technical Server Error".
            respo = connection.methodPost(db.URL_GET_NOTIFICATIONS, map);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            db.progressbar.dismiss();
            try {

            if(respo!=null){

                try {
                    // Expects an array whose first object has a boolean RESPONSE and, when true, a
                    // DATA array of notifications. When RESPONSE is false, nothing is shown or
                    // changed.
                    JSONArray jArray = new JSONArray(respo);
                    JSONObject jObject = jArray.getJSONObject(0);
                    status = jObject.getBoolean("RESPONSE");

                    if(status){

                        JSONArray data_array = jObject.getJSONArray("DATA");
                        // A missing key in any item throws JSONException, which stops the loop and
                        // skips the visibility update. Items already added stay in the list and in
                        // the table.
                        for(int i=0; i< data_array.length(); i++){
                            JSONObject notification = data_array.getJSONObject(i);
                            List<String> data_list = new ArrayList<>();
                            data_list.add(notification.getString("record_id"));
                            data_list.add(notification.getString("title"));
                            data_list.add(notification.getString("message"));
                            data_list.add(notification.getString("url"));
                            // For now index 4 holds the created value; the loop below may
                            // overwrite it with the stored status.
                            data_list.add(notification.getString("created"));
                            notifications_list.add(data_list);
                            // The row is saved before the lookup below, so the local table can
                            // already hold this record_id when it is scanned.
                            db.setNotification(data_list);
                            // index 4 takes the stored read status in place of created
                            for (List<String> stored : db.getNotification()) {
                                if (stored.get(0).equals(data_list.get(0))) {
                                    data_list.set(4, stored.get(4));
                                }
                            }
                        }

                        // An empty DATA array shows the "no data" text. The adapter is only set
                        // when there is at least one row.
                        if(notifications_list.size()<1){
                            nodata.setVisibility(View.VISIBLE);
                            notifications.setVisibility(View.GONE);
                        }else {
                            notifications.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);

                            myAdaptor adaptor = new myAdaptor();
                            notifications.setAdapter(adaptor);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }



            } else {
                Toast.makeText(getApplicationContext(), "Technical Server Error",Toast.LENGTH_SHORT).show();
            }
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Every method reads the notifications_list field at call time, so the adapter follows
     * whichever list that field currently refers to.
     */
    public class myAdaptor extends BaseAdapter{

        @Override
        public int getCount() {
            return notifications_list.size();
        }

        @Override
        public Object getItem(int position) {
            return notifications_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no id of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when none is offered for reuse. Its view lookups are
            // cached in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.row_notifications, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();


            holder.message.setText(notifications_list.get(position).get(2));
            // Must run after setText. It turns web addresses and phone numbers in the message into
            // links, and the movement method makes them respond to taps.
            Linkify.addLinks(holder.message, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            holder.message.setMovementMethod(LinkMovementMethod.getInstance());
            holder.title.setText(notifications_list.get(position).get(1));
            // An empty url (index 3) hides the image. Otherwise Picasso loads the url into the
            // ImageView.
            if(notifications_list.get(position).get(3).equals("")){
                holder.notificationimg.setVisibility(View.GONE);
            }else {
                // recycled rows may have the image hidden
                holder.notificationimg.setVisibility(View.VISIBLE);
                Picasso.with(getApplicationContext()).load(notifications_list.get(position).get(3)).into(holder.notificationimg);
            }

            // Only a status of "unread", in any letter case, shows "New". The else branch clears
            // the text because a recycled row may still show "New" from an earlier row.
            if(notifications_list.get(position).get(4).equalsIgnoreCase("unread")){
                holder.status.setText("New");
            } else {
                holder.status.setText("");
            }

            return convertView;
        }



        /**
         * Holds the four child views of one inflated row so getView can fill them without
         * searching again.
         */
        public class ViewHolder {
            TextView message,status,title;
            ImageView notificationimg;

            public ViewHolder(View view) {
                message = (TextView)view.findViewById(R.id.message);
                status = (TextView)view.findViewById(R.id.status);
                title = (TextView)view.findViewById(R.id.title);
                notificationimg = (ImageView)view.findViewById(R.id.notificationimg);
            }

        }

    }

}
