/*
 * Plain holder of row view references; ListAdapter fills one per inflated row and keeps it in the
 * row's tag for reuse.
 */
package info.brasanor.slidingmenu.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListViewHolder {
    public TextView op_name;
    public TextView tvstock_qty;
    public TextView edTextQuantity;
    public TextView tvPrice;
    public Button btnPlus;
    public Button btnMinus;
    public LinearLayout submit_ticketsale;
    public ImageView ivProduct;
    public ImageView denomi_icon;

}
