/*
 * Shows local PIN stock rows with operator name, price, quantity and a status coloured by whether
 * it is used. getView inflates local_stock_item once per recycled row and caches its text views in
 * the inner ViewHolder tag. It then rebinds them from the PinsStockData at that position.
 */
package info.brasanor.slidingmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.brasanor.slidingmenu.DatabaseHandler;
import info.brasanor.slidingmenu.model.PinsStockData;

import java.util.ArrayList;

import payit.et.wallet.R;

public class LocalStockListAdapter extends BaseAdapter {
    public ArrayList<PinsStockData> listProducts;
    private Context context;
    DatabaseHandler db;

    public LocalStockListAdapter(Context context, ArrayList<PinsStockData> listProducts) {
        this.context = context;
        db=new DatabaseHandler(context);
        this.listProducts = listProducts;
    }

    @Override
    public int getCount() {
        return listProducts.size();
    }

    @Override
    public PinsStockData getItem(int position) {
        return listProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder listViewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.local_stock_item, parent, false);
            listViewHolder = new ViewHolder();
            listViewHolder.op_name = (TextView) convertView.findViewById(R.id.op_name);
            listViewHolder.tvPrice = (TextView) convertView.findViewById(R.id.price);
            listViewHolder.status = (TextView) convertView.findViewById(R.id.status);
            listViewHolder.stock_qty = (TextView) convertView.findViewById(R.id.stock_qty);
            convertView.setTag(listViewHolder);
        } else {
            listViewHolder = (ViewHolder) convertView.getTag();
        }
        final PinsStockData product = getItem(position);

        listViewHolder.op_name.setText(product.OpName);
        listViewHolder.tvPrice.setText(product.Price);
        listViewHolder.status.setText(product.Status);
        listViewHolder.stock_qty.setText(product.quantity);
        // The comparison is exact and case-sensitive: only "used" turns red, and any other value,
        // including "Used", is green. Status must be non-null, since equals is called on it.
        if(product.Status.equals("used")){
            listViewHolder.status.setTextColor(context.getResources().getColor(R.color.red));}
        else{
            listViewHolder.status.setTextColor(context.getResources().getColor(R.color.green));}

        return convertView;
    }


    /**
     * A non-static inner class, so each holder keeps a reference to its adapter. It only caches
     * the four text views found in getView.
     */
    public class ViewHolder {
        TextView op_name, tvPrice, status, stock_qty;
    }

}
