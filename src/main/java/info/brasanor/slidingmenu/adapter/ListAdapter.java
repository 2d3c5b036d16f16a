/*
 * Backs a list of operator denominations, where each row shows name, price, stock and a cart
 * quantity with plus and minus buttons. getView binds an OperatorDenomiData row and reads its
 * stock from DatabaseHandler. The buttons call updateQuantity, which edits the row object in place
 * and recomputes totals over every row into VoucherSaleFragment's static text views. It then
 * checks the new quantity against max_order_qty and against stock. Cart state lives only in the
 * listProducts objects, which the caller's list shares.
 */
package info.brasanor.slidingmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import info.brasanor.slidingmenu.DatabaseHandler;
import info.brasanor.slidingmenu.MainActivity;
import info.brasanor.slidingmenu.VoucherSaleFragment;
import info.brasanor.slidingmenu.model.OperatorDenomiData;

import java.util.ArrayList;

import payit.et.wallet.R;

public class ListAdapter extends BaseAdapter {
    /**
     * The list passed to the constructor is stored as is, not copied; updateQuantity mutates its
     * elements in place.
     */
    public ArrayList<OperatorDenomiData> listProducts;
    private Context context;
    DatabaseHandler db;

    public ListAdapter(Context context, ArrayList<OperatorDenomiData> listProducts) {
        this.context = context;
        db=new DatabaseHandler(context);
        this.listProducts = listProducts;
    }

    @Override
    public int getCount() {
        return listProducts.size();
    }

    @Override
    public OperatorDenomiData getItem(int position) {
        return listProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ListViewHolder listViewHolder;
        // Views are inflated and looked up once per recycled row and cached in a ListViewHolder
        // tag; later binds reuse that holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.op_denomi_item, parent, false);
            listViewHolder = new ListViewHolder();
            listViewHolder.op_name = (TextView) convertView.findViewById(R.id.op_name);
            listViewHolder.tvstock_qty=(TextView)convertView.findViewById(R.id.stock_qty);
            listViewHolder.tvPrice = (TextView) convertView.findViewById(R.id.price);
            listViewHolder.btnPlus = (Button) convertView.findViewById(R.id.ib_addnew);
            listViewHolder.denomi_icon=(ImageView)convertView.findViewById(R.id.denomi_icon);
            listViewHolder.edTextQuantity = (TextView) convertView.findViewById(R.id.editTextQuantity);
            listViewHolder.btnMinus = (Button) convertView.findViewById(R.id.ib_remove);
            convertView.setTag(listViewHolder);
        } else {
            listViewHolder = (ListViewHolder) convertView.getTag();
        }
        final OperatorDenomiData product = getItem(position);

        listViewHolder.op_name.setText(product.OpName);
        listViewHolder.tvPrice.setVisibility(View.VISIBLE);
        // The price is prefixed with the value at 12 from getUserInfo(), which is read from the
        // database on every bind.
        listViewHolder.tvPrice.setText(db.getUserInfo().get(12)+" "+product.Price);
        listViewHolder.edTextQuantity.setText("" + product.CartQuantity);

        Picasso.with(context)
                .load(product.Imageurl)
                .error(R.mipmap.ic_launcher).into(listViewHolder.denomi_icon);

        // Listeners are replaced on each bind, so a recycled row's buttons act on the position and
        // holder that row now shows.
        listViewHolder.btnPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                updateQuantity(position, listViewHolder.edTextQuantity, 1,  product.Price+"");
            }
        });

        listViewHolder.btnMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                updateQuantity(position, listViewHolder.edTextQuantity, -1,  product.Price+"");

            }
        });


        // The stock count is queried on every bind for the operator in MainActivity.selected_op_id
        // at this row's price.
        listViewHolder.tvstock_qty.setText(context.getString(R.string.lbl_nfo_stock)+ " : " +String.valueOf(db.getPinsQty(MainActivity.selected_op_id,product.Price)));
        return convertView;
    }

    private void updateQuantity(int position, TextView quantityView, int delta,  String price) {
        OperatorDenomiData product = getItem(position);
        // Plus always adds one, while minus subtracts only while the quantity is above zero, so it
        // never goes negative. CartAmount is quantity times Price parsed as a float: Price "50"
        // with quantity 3 gives 150.0. A non-numeric Price throws NumberFormatException.
        if (delta > 0) {
            product.CartQuantity = product.CartQuantity + 1;
            product.CartAmount = product.CartQuantity * Float.parseFloat(product.Price);
        } else if (product.CartQuantity > 0) {
            product.CartQuantity = product.CartQuantity - 1;
            product.CartAmount = product.CartQuantity * Float.parseFloat(product.Price);
        }

        // Totals are rebuilt from every row rather than adjusted by delta, so they always match
        // each row's CartQuantity. Rows at 2 x 10 and 1 x 25 give a quantity of 3 and an amount of
        // 45.0. VoucherSaleFragment's static views must exist when this runs.
        int total_qty = 0;
        double total_amt = 0;
        for (int i = 0; i < listProducts.size(); i++) {
            OperatorDenomiData row = getItem(i);
            int qty = row.CartQuantity;
            double net_amt = row.CartQuantity * Float.parseFloat(row.Price);
            total_qty += qty;
            total_amt += net_amt;
        }
        VoucherSaleFragment.total_qty_txt.setText(total_qty+"");
        VoucherSaleFragment.net_amount_txt.setText(String.valueOf(total_amt));
        quantityView.setText("" + product.CartQuantity);

        // The limit check runs after the change is applied and only shows a toast; CartQuantity
        // keeps its new value. With max_order_qty "5", a sixth tap gives 6 > 5 and the stock check
        // is skipped. Otherwise VALIDATE_STOCK_OPERATOR is asked whether the new quantity at this
        // price is in stock.
        if(listProducts.get(position).CartQuantity>Integer.parseInt(product.max_order_qty)){
            Toast.makeText(context, "Max Order Limit"+product.max_order_qty, Toast.LENGTH_SHORT).show();
        }
        else {
            boolean checkqty = db.VALIDATE_STOCK_OPERATOR(MainActivity.selected_op_id, String.valueOf(price), String.valueOf(listProducts.get(position).CartQuantity));
            if (!checkqty) {
                Toast.makeText(context, "Not Available", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
