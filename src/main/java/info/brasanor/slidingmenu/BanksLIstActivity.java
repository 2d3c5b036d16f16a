/*
 * Lists banks fetched from a remote endpoint and hands the chosen one back to the calling activity
 * as a result. onCreate wires a RecyclerView to BanksListAdapter, which shares the
 * bank_name_item_modals list with GetBanksListData. The task fetches db.GET_BANKS_NAME_LIST in the
 * background, then fills that list on the UI thread and refreshes the adapter. Tapping a row sets
 * RESULT_OK with bank_id and bank_name and finishes. The fetch starts only if db reports a
 * connection; otherwise the list stays empty.
 */
package info.brasanor.slidingmenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import info.brasanor.slidingmenu.model.Bank_name_item_Modal;
import info.brasanor.slidingmenu.model.ConnectionBuilder;
import info.brasanor.slidingmenu.model.OnLoadMoreListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import payit.et.wallet.R;

public class BanksLIstActivity extends AppCompatActivity {
    DatabaseHandler db;
    RecyclerView mybanksListview;
    ArrayList<Bank_name_item_Modal> bank_name_item_modals;
    BanksListAdapter banksListAdapter;
    /**
     * Set to true when the server reports no data or when parsing the response throws.
     */
    boolean loadMoreDate = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banks_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   db=new DatabaseHandler(this);
        mybanksListview = (RecyclerView)findViewById(R.id.mybanksListview);
        bank_name_item_modals = new ArrayList<>();
        mybanksListview.setNestedScrollingEnabled(false);
        mybanksListview.setHasFixedSize(true);
        mybanksListview.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mybanksListview.addItemDecoration(new DividerItemDecoration(mybanksListview.getContext(), LinearLayoutManager.VERTICAL));
        // The adapter keeps the same list instance, so items added by GetBanksListData appear
        // after notifyDataSetChanged.
        banksListAdapter = new BanksListAdapter(mybanksListview, getApplicationContext(), bank_name_item_modals);
        mybanksListview.setAdapter(banksListAdapter);
        if (db.isConnectingToInternet(getApplicationContext())) {
            new GetBanksListData().execute();
        }
    }

    class GetBanksListData extends AsyncTask<String, Void, String> {
        String respo,msg;
        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the progress dialog owned by db. It is dismissed first thing in onPostExecute,
            // whatever the outcome.
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
        }

        @Override
        protected String doInBackground(String... url) {


            // The body is kept in respo rather than returned, so onPostExecute reads the field and
            // ignores its result parameter.
            respo = new ConnectionBuilder().methodGet(db.GET_BANKS_NAME_LIST);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            db.progressbar.dismiss();
            try {

                // An empty body skips parsing without any message. Any exception, including one
                // from a null respo, is caught below and marks loadMoreDate.
                if (!respo.equals("")) {
                    JSONArray responce_array = (new JSONArray(respo));
                    JSONObject rObj = responce_array.getJSONObject(0);
                    // On success, RESPONSE_MSG must be an array of objects with id, logo,
                    // bank_name and description. They are passed to the model in that order, and a
                    // missing key aborts the whole loop.
                    if (rObj.getBoolean("RESPONSE")) {

                        JSONArray data_array = rObj.getJSONArray("RESPONSE_MSG");
                        for (int i = 0; i < data_array.length(); i++) {
                            JSONObject bankObj = data_array.getJSONObject(i);
                            bank_name_item_modals.add(new Bank_name_item_Modal(bankObj.getString("id"), bankObj.getString("logo"), bankObj.getString("bank_name"), bankObj.getString("description")));
                        }
                        // setLoaded clears the adapter's isLoading flag so its scroll listener can
                        // trigger again.
                        if (bank_name_item_modals.size() > 0) {
                            banksListAdapter.notifyDataSetChanged();
                            banksListAdapter.setLoaded();
                        }
                    } else {
                        loadMoreDate = true;
                        Toast.makeText(getApplicationContext(), "Sorry No More Data ! Reached to end", Toast.LENGTH_SHORT).show();

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                loadMoreDate = true;

            }


        }
    }

    /**
     * Every row is TYPE_LIST. TYPE_HEAD exists only as a constant that the view holder recognises.
     */
    public class BanksListAdapter extends RecyclerView.Adapter<BanksListAdapter.MyViewHolder> {

        private static final int TYPE_HEAD = 0;
        private static final int TYPE_LIST = 1;
        private Context context;
        private ArrayList<Bank_name_item_Modal> storeModels;
        /**
         * Both are overwritten on every scroll event and read only inside the scroll listener.
         */
        private int lastVisibleItem, totalItemCount;
        private boolean isLoading;
        private int visibleThreshold = 5;

        private OnLoadMoreListener onLoadMoreListener;

        public BanksListAdapter(RecyclerView recyclerView, Context context, ArrayList<Bank_name_item_Modal> storeModels) {
            this.context = context;
            this.storeModels = storeModels;

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();

                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();


                    // Fires once the last visible row is within visibleThreshold of the end. For
                    // example, 20 items with row 15 visible gives 20 <= 15 + 5, so it fires.
                    // isLoading is set even when no listener is registered, and it stays set until
                    // setLoaded is called.
                    if (!isLoading
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.onLoadMoreListener = onLoadMoreListener;
        }

        @Override
        public BanksListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Because getItemViewType always returns TYPE_LIST, the null return below is never
            // reached.
            if (viewType == TYPE_LIST) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bank_list_items, parent, false);
                return new BanksListAdapter.MyViewHolder(itemView, viewType);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            if (holder.view_type == TYPE_LIST) {
                // Odd positions get a translucent grey stripe and even positions white, so
                // recycled rows must have both colours reapplied.
                if (position % 2 == 1)
                    holder.row.setBackgroundColor(Color.parseColor("#30CCCCCC"));
                else
                    holder.row.setBackgroundColor(Color.parseColor("#FFFFFF"));
                // Reads the row through getAdapterPosition rather than position. The logo URL is
                // loaded into the ImageView asynchronously by Picasso.
                holder.bank_name.setText(storeModels.get(holder.getAdapterPosition()).bank_name);
                holder.bank_details.setText(storeModels.get(holder.getAdapterPosition()).bank_details);
                Picasso.with(getApplicationContext()).load(storeModels.get(holder.getAdapterPosition()).logo_url).into(holder.bank_logo);

                holder.ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An intent with no target serves only as the result carrier. setResult
                        // must come before finish so the caller receives it.
                        Intent i=new Intent();
                        i.putExtra("bank_id",storeModels.get(holder.getAdapterPosition()).bank_id);
                        i.putExtra("bank_name",storeModels.get(holder.getAdapterPosition()).bank_name);
                        setResult(RESULT_OK,i);
                        finish();
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {

            return TYPE_LIST;

        }

        @Override
        public int getItemCount() {
            return storeModels.size();
        }

        public void setLoaded() {
            isLoading = false;
        }

        /**
         * A TYPE_HEAD holder records its type but binds no child views, so onBindViewHolder skips
         * it.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            int view_type;
            View row;
            TextView bank_name,bank_details;
            ImageView bank_logo;
            LinearLayout ll;

            public MyViewHolder(View view, int type) {
                super(view);
                if (type == BanksListAdapter.TYPE_LIST) {
                    row = view;
                    view_type = BanksListAdapter.TYPE_LIST;

                    bank_name = (TextView) view.findViewById(R.id.bank_name);
                    bank_details = (TextView) view.findViewById(R.id.bank_details);
                    bank_logo = (ImageView) view.findViewById(R.id.bank_logo);
                    ll=(LinearLayout)view.findViewById(R.id.ll);


                } else if (type == BanksListAdapter.TYPE_HEAD) {
                    view_type = BanksListAdapter.TYPE_HEAD;

                }
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes without calling setResult, so the caller receives the default
            // cancelled result and no bank.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
