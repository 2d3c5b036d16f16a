/*
 * RecyclerView adapter listing wallet top-up records: one row_recent_topup_items row per
 * Topup_Modal, showing its creted, mobile, amount and status fields. getItemViewType returns
 * TYPE_LIST for every position, so onCreateViewHolder always inflates that row. onBindViewHolder
 * fills the row's four text views and colours the status by its value.
 */
package info.brasanor.slidingmenu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.brasanor.slidingmenu.model.Topup_Modal;

import java.util.ArrayList;

import payit.et.wallet.R;

public class WalletStatementAdapter extends RecyclerView.Adapter<WalletStatementAdapter.MyViewHolder> {

    /**
     * Two view types are defined, but getItemViewType only ever produces TYPE_LIST. A TYPE_HEAD
     * holder would have no text views.
     */
    private static final int TYPE_HEAD = 0;
    private static final int TYPE_LIST = 1;

    public  class MyViewHolder extends RecyclerView.ViewHolder {
        TextView res_mobile,res_status,res_amount,res_sno;
        int view_type;

        /**
         * viewType decides which views are looked up. Only TYPE_LIST holders get text views, so check
         * view_type before using them.
         */
        public MyViewHolder(View itemView,int viewType) {
            super(itemView);
            if (viewType == TYPE_LIST){
                view_type = TYPE_LIST;
                res_sno = (TextView) itemView.findViewById(R.id.sno);
                res_mobile = (TextView) itemView.findViewById(R.id.mobile_numb);
                res_amount = (TextView) itemView.findViewById(R.id.amount);
                res_status = (TextView) itemView.findViewById(R.id.status);

            }else
                if (viewType == TYPE_HEAD){
                view_type = TYPE_HEAD;

            }
        }
    }

    /**
     * getItemCount and binding read this list directly, so changes to it show only after the
     * RecyclerView is notified.
     */
    private ArrayList<Topup_Modal> storeModels;
    private Context context;

    public WalletStatementAdapter(Context context, ArrayList<Topup_Modal> storeModels) {
        this.context = context;
        this.storeModels = storeModels;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == TYPE_LIST) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recent_topup_items, parent, false);
            return new MyViewHolder(itemView,viewType);

        }else
            return null;

    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // Each field is read at holder.getAdapterPosition() instead of at the position argument.
        if (holder.view_type == TYPE_LIST){

            holder.res_sno.setText(storeModels.get(holder.getAdapterPosition()).creted);
            holder.res_mobile.setText(storeModels.get(holder.getAdapterPosition()).mobile);
            holder.res_amount.setText(storeModels.get(holder.getAdapterPosition()).amount);
            holder.res_status.setText(storeModels.get(holder.getAdapterPosition()).status);
            // Exactly "Fail" is red, exactly "Success" is green, and anything else, for example
            // "Pending", is orange. A null status throws on equals.
            if (storeModels.get(holder.getAdapterPosition()).status.equals("Fail")) {
                holder.res_status.setTextColor(context.getResources().getColor(R.color.red));
            }else if (storeModels.get(holder.getAdapterPosition()).status.equals("Success")){
                holder.res_status.setTextColor(context.getResources().getColor(R.color.green));
            }else {
                holder.res_status.setTextColor(context.getResources().getColor(R.color.Orange));
            }
        }else if (holder.view_type == TYPE_HEAD){

        }
    }

    @Override
    public int getItemCount() {
        return storeModels.size();
    }

    @Override
    public int getItemViewType(int position){
        return TYPE_LIST;
    }

}
