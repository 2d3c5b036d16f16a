/*
 * Shows the voucher denominations of the operator selected in MainActivity as a grid and lets the
 * user build a cart by changing each denomination's quantity. Running totals go into two static
 * text views, and the denominations and stock come from DatabaseHandler. On submit, placeOrder
 * copies the items with a non-zero quantity into the static productOrders list, and each one is
 * checked against its max order quantity and the stock. A print activity is then started, chosen
 * by printer mode and device name. onResume reloads the list after printing, using the shared
 * MainActivity.str flag that this fragment sets and checks.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import info.brasanor.slidingmenu.adapter.ListViewHolder;
import info.brasanor.slidingmenu.model.OperatorDenomiData;

import java.util.ArrayList;

import payit.et.wallet.R;

import printer.UsbPrinterActivity;

/**
 * Hosts the voucher grid plus three adult/child/other counters that have their own fixed unit
 * prices and a grand total kept apart from the voucher cart.
 */
public class VoucherSaleFragment extends Fragment {
    private GridView grid_op;
    private ListAdapter listAdapter;
    /**
     * Static, so updateQuantity inside the adapter can write the running totals and the submit
     * paths can read them back as text for the print intent extras.
     */
    public static TextView total_qty_txt,net_amount_txt;
    ImageView icon;
    LinearLayout submit_ticketsale;

    /**
     * Rebuilt from the adapter's list by placeOrder on every submit; it is static, so it is shared
     * by all fragment instances and outlives any single one.
     */
    public static  ArrayList<OperatorDenomiData> productOrders = new ArrayList<>();
    private ListView listView;
    {
        MainActivity.str="VoucherSaleFragment";
    }

    TextView  grand_total_txt,adult_totalamount,child_totalamount,other_totalamount;
    /**
     * Unit prices for the three counters, so the adult total is always 200 times the adult count,
     * for example 3 adults give 600.
     */
    int adult_total_amount=200,child_total_amount=100,other_total_amount=50;
    int adult_count;
    int child_count;
    int other_count;
    int  grand_total;
    Button otherincbtn,otherdecbtn,adultincbtn,adultdecbtn,childincbtn,childdecbtn,btnPlaceOrder;;
    DatabaseHandler db;
    /**
     * Filled by getProduct and handed by reference to ListAdapter, so quantity changes made
     * through the adapter are changes to these same objects.
     */
    ArrayList<OperatorDenomiData> products = new ArrayList<OperatorDenomiData>();
    String op_id="";
    public VoucherSaleFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voucher_sale, container, false);
        // Replaced almost at once, because constructing ListAdapter below assigns a new
        // DatabaseHandler to this same field.
        db = new DatabaseHandler(getActivity());
        MainActivity.toolbar.setVisibility(View.VISIBLE);



        total_qty_txt = (TextView) rootView.findViewById(R.id.total_qty);
        net_amount_txt = (TextView) rootView.findViewById(R.id.net_amount);

        grid_op = (GridView) rootView.findViewById(R.id.grid_op);

        submit_ticketsale = (LinearLayout) rootView.findViewById(R.id.submit_ticketsale);

        // The checks run in order and the first failure shows a dialog, dismisses the progress bar
        // and returns without printing. placeOrder must run first so that productOrders reflects
        // the current grid quantities.
        submit_ticketsale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.progressbar.setTitle("Submitting...");
                db.progressbar.show();
                placeOrder();
                if (productOrders.size() > 0) {
                    for(int i=0;i<productOrders.size();i++)
                    {
                        // Integer.parseInt throws NumberFormatException if max_order_qty is not an
                        // integer string. For example, a limit of "5" with a quantity of 6 stops
                        // the submit here.
                        if((productOrders.get(i).CartQuantity>Integer.parseInt(productOrders.get(i).max_order_qty)))
                        {
                            pinAlertmessage("Sorry ! You have max limit order only "+productOrders.get(i).max_order_qty,"");
                            db.progressbar.dismiss();
                            return ;
                        }
                        else
                        {
                            // Asks the database whether the selected operator has enough stock at
                            // this price for the requested quantity. On failure the dialog shows
                            // the price and the quantity actually available.
                            if (!db.VALIDATE_STOCK_OPERATOR(MainActivity.selected_op_id,productOrders.get(i).Price,""+productOrders.get(i).CartQuantity)) {
                                pinAlertmessage(productOrders.get(i).Price,
                                        db.getPinsQty(MainActivity.selected_op_id,
                                        productOrders.get(i).Price));
                                db.progressbar.dismiss();
                                return;
                            }
                        }
                    }
                    db.progressbar.dismiss();

                    // Printer mode "2" sends the sale to the Bluetooth printer activity. Otherwise
                    // a device name containing "alps T1" picks AlpsT1Printer and any other device
                    // picks the USB printer.
                    if(db.getPrinterMode().equals("2")) {
                        Intent intent = new Intent(getActivity(), BluetoothPrintActivity.class);
                        intent.putExtra("netAmount", net_amount_txt.getText().toString());
                        intent.putExtra("netQty", total_qty_txt.getText().toString());
                        intent.putExtra("from", "voucher");
                        startActivity(intent);
                        // Disabling submit stops a second submission while the print activity is
                        // open; onResume turns it back on.
                        submit_ticketsale.setEnabled(false);
                    }
                    else {
                        Intent intent = null;
                        if (MainActivity.getDeviceName().contains("alps T1")){
                            intent = new Intent(getActivity(), AlpsT1Printer.class);
                        }
                        else {
                            intent = new Intent(getActivity(), UsbPrinterActivity.class);
                        }

                        intent.putExtra("netAmount", net_amount_txt.getText().toString());
                        intent.putExtra("netQty", total_qty_txt.getText().toString());
                        intent.putExtra("from", "voucher");
                        startActivity(intent);
                        submit_ticketsale.setEnabled(false);
                    }
                }
                else
                {  db.progressbar.dismiss();
                   pinAlertmessage("Sorry ! No pin select","");
                }
            }
        });

        // Products load only when an operator id is selected; with an empty id the grid stays
        // empty.
        op_id =MainActivity.selected_op_id;
        if(!op_id.equals("")){
            getProduct();
        }

        icon =(ImageView)rootView.findViewById(R.id.icon);
        // Loads the selected operator's logo asynchronously from MainActivity.selected_op_url.
        Picasso.with(getActivity()).load(MainActivity.selected_op_url).into(icon);

        listView = (ListView) rootView.findViewById(R.id.customListView);
        listAdapter = new ListAdapter(getActivity(), products);
        // The adapter goes on the grid, which is what shows the denominations.
        grid_op.setAdapter(listAdapter);
        adult_totalamount=(TextView)rootView.findViewById(R.id.adult_total_amount);
        child_totalamount=(TextView)rootView.findViewById(R.id.child_total_amount);
        other_totalamount=(TextView)rootView.findViewById(R.id.other_total_amount);
        grand_total_txt=(TextView)rootView.findViewById(R.id.grand_total);
        adultincbtn=(Button)rootView.findViewById(R.id.adultIncbtn);
        adultdecbtn=(Button)rootView.findViewById(R.id.adultdecbtn);
        final TextView adultCountText = (TextView) rootView.findViewById(R.id.adultcounttext);
        // The starting count is parsed from the layout's initial text, so that text must be an
        // integer or parseInt throws.
        adult_count = Integer.parseInt(adultCountText.getText().toString());
        adultdecbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the count from going below zero; at zero the user gets a toast and nothing
                // changes.
                if (adult_count > 0) {
                    adult_count = adult_count-1;
                    String amountstr=String.valueOf((adult_total_amount*adult_count));
                    String valStr = String.valueOf(adult_count);

                    adultCountText.setText(valStr);
                    adult_totalamount.setText(amountstr);
                    // The grand total is recomputed by parsing all three total text views rather
                    // than the count fields, so each view must hold integer text. For example, 600
                    // + 100 + 0 shows 700.
                    grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString())+Integer.parseInt(child_totalamount.getText().toString())+
                            Integer.parseInt(other_totalamount.getText().toString())));
                } else {
                    Toast.makeText(getActivity(), "Value can't be less than 0", Toast.LENGTH_SHORT).show();
                }
            }
        });

        adultincbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper bound on increment; the amount is simply count times the unit price.
                adult_count = adult_count+1;
                String  amountstr =String.valueOf((adult_total_amount*adult_count));
                String valStr = String.valueOf(adult_count);
                adultCountText.setText(valStr);
                adult_totalamount.setText(amountstr);
                grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString())+Integer.parseInt(child_totalamount.getText().toString())+
                        Integer.parseInt(other_totalamount.getText().toString())));
            }
        });


        childincbtn=(Button)rootView.findViewById(R.id.childincbtn);
        childdecbtn=(Button)rootView.findViewById(R.id.childdecbtn);
        final  TextView childcounttxt = (TextView) rootView.findViewById(R.id.childcounttxt);
        child_count = Integer.parseInt(childcounttxt.getText().toString());
        childdecbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same zero floor as the adult counter, at 100 per child, so 2 children show 200.
                if (child_count > 0) {
                    child_count =child_count-1;
                     String valStr =String.valueOf(child_count);
                    childcounttxt.setText(valStr);
                    child_totalamount.setText(String.valueOf(child_total_amount*child_count));
                    grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString())+Integer.parseInt(child_totalamount.getText().toString())+
                            Integer.parseInt(other_totalamount.getText().toString())));

                } else {
                    Toast.makeText(getActivity(), "Value can't be less than 0", Toast.LENGTH_SHORT).show();
                }
            }
        });

        childincbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("src", "Increasing value...");
                 child_count = child_count+1;
                String valstr =String.valueOf(child_count);
                // The child total is written before the grand total is computed, because the sum
                // reads the updated view text.
                child_totalamount.setText(String.valueOf(child_total_amount*child_count));
                childcounttxt.setText(valstr);
                grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString())+Integer.parseInt(child_totalamount.getText().toString())+
                        Integer.parseInt(other_totalamount.getText().toString())));


            }
        });






        otherdecbtn=(Button)rootView.findViewById(R.id.otherdecbtn);

        otherincbtn=(Button)rootView.findViewById(R.id.otherincbtn);
        final TextView other_counttxt = (TextView) rootView.findViewById(R.id.othertxtcount);
        other_count = Integer.parseInt(other_counttxt.getText().toString());
        otherdecbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Other counter at 50 per unit, with the same zero floor and grand-total
                // recomputation.
                if (other_count > 0) {
                    other_count = other_count-1;
                    String valStr =String.valueOf(other_count);
                    other_counttxt.setText(valStr);
                    other_totalamount.setText(String.valueOf((other_total_amount*other_count)));
                    grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString())+Integer.parseInt(child_totalamount.getText().toString())+
                            Integer.parseInt(other_totalamount.getText().toString())));
                } else {
                    Toast.makeText(getActivity(), "Value can't be less than 0", Toast.LENGTH_SHORT).show();
                }
            }
        });

        otherincbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("src", "Increasing value...");
                other_count = other_count+1;
                String  valStr =String.valueOf(other_count);
                other_counttxt.setText(valStr);
                // For example, 4 others give 200, which flows into the grand total sum below.
                other_totalamount.setText(String.valueOf((other_total_amount*other_count)));

                grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString())+Integer.parseInt(child_totalamount.getText().toString())+
                        Integer.parseInt(other_totalamount.getText().toString())));
            }
        });

        return rootView;
    }

    /**
     * Clears first so that repeated submits never duplicate entries. It then copies each item with
     * CartQuantity above zero into a new object, so productOrders holds a snapshot of the
     * adapter's list and not the adapter's own objects.
     */
    private void placeOrder() {
        productOrders.clear();
        for (int i = 0; i < listAdapter.listProducts.size(); i++) {
            if (listAdapter.listProducts.get(i).CartQuantity > 0) {

                OperatorDenomiData productOrder = new OperatorDenomiData(listAdapter.listProducts.get(i).OpName,
                        listAdapter.listProducts.get(i).Price,
                        listAdapter.listProducts.get(i).Imageurl,
                        listAdapter.listProducts.get(i).max_order_qty);
                // The four-argument constructor does not take a quantity, so it is copied over
                // separately.
                productOrder.CartQuantity = listAdapter.listProducts.get(i).CartQuantity;
                productOrders.add(productOrder);
            }
        }
        Log.d("PlaceOrder", "" + productOrders);
    }
    /**
     * Renders one grid cell per denomination and owns the quantity logic; it edits the
     * CartQuantity and CartAmount of the shared product objects directly.
     */
    public class ListAdapter extends BaseAdapter {
        public ArrayList<OperatorDenomiData> listProducts;
        public ListAdapter(Context context, ArrayList<OperatorDenomiData> listProducts) {
            // Assigns the enclosing fragment's db field, so the fragment and adapter share this
            // handler from here on.
            db = new DatabaseHandler(context);
            this.listProducts = listProducts;

        }

        @Override

        public int getCount() {
            return listProducts.size();
        }

        @Override
        public OperatorDenomiData getItem(int i) {
            return listProducts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0; positions are used instead throughout.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ListViewHolder listViewHolder;
            // Recycled cells reuse the holder stored in the view tag, which saves repeating the
            // findViewById lookups.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.op_denomi_item, viewGroup, false);

                listViewHolder = new ListViewHolder();
                listViewHolder.op_name=(TextView) view.findViewById(R.id.op_name);
                listViewHolder.tvstock_qty=(TextView) view.findViewById(R.id.stock_qty);
                listViewHolder.submit_ticketsale=(LinearLayout)view.findViewById(R.id.submit_ticketsale);
                listViewHolder.tvPrice = (TextView) view.findViewById(R.id.price);
                listViewHolder.btnPlus = (Button) view.findViewById(R.id.ib_addnew);

                listViewHolder.denomi_icon = (ImageView) view.findViewById(R.id.denomi_icon);

                listViewHolder.edTextQuantity = (TextView) view.findViewById(R.id.editTextQuantity);
                listViewHolder.btnMinus = (Button) view.findViewById(R.id.ib_remove);
                view.setTag(listViewHolder);
            } else {
                listViewHolder = (ListViewHolder) view.getTag();
            }

            final OperatorDenomiData products = getItem(position);
            listViewHolder.op_name.setText(products.OpName);

            listViewHolder.tvPrice.setVisibility(View.VISIBLE);
            listViewHolder.tvPrice.setText(db.getUserInfo().get(12)+" "+products.Price);
            // Shows the item's current CartQuantity, so a recycled cell always displays the
            // quantity of the item now bound to it.
            listViewHolder.edTextQuantity.setText(""+products.CartQuantity);

            // Falls back to the launcher icon if the denomination image fails to load.
            Picasso.with(getActivity())
                    .load(products.Imageurl)
                    .error(R.mipmap.ic_launcher)
                    .into(listViewHolder.denomi_icon);

            // Listeners are reattached on every bind because the cell may be recycled; they
            // capture this call's position and item.
            listViewHolder.btnPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateQuantity(position, listViewHolder.edTextQuantity, 1,products.Price+"");
                }
            });

            listViewHolder.btnMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateQuantity(position, listViewHolder.edTextQuantity, -1,products.Price+"");
                }
            });

            // Tapping the cell checks stock for one more unit before incrementing; the plus button
            // instead increments first and only warns afterwards.
            listViewHolder.submit_ticketsale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (db.VALIDATE_STOCK_OPERATOR(MainActivity.selected_op_id,products.Price+"",(products.CartQuantity + 1) + ""))
                    {
                        updateQuantity(position, listViewHolder.edTextQuantity, 1,products.Price+"");
                    }
                    else
                    {
                        Toast.makeText(getActivity(),"Not Available",Toast.LENGTH_SHORT).show();
                    }

                }
            });
            // Stock label reads the database on every bind, so it reflects the current pin count
            // for this operator and price.
            listViewHolder.tvstock_qty.setText(getActivity().getString(R.string.lbl_nfo_stock)+" : "+db.getPinsQty(MainActivity.selected_op_id,products.Price));
            return view;
        }

        // Changes the item's cart quantity and recomputes the totals over all items.
        private void updateQuantity(final int productListIndex, final TextView quantityTextView, final int deltaIncrement,String price) {
            // Increments are unconditional, while decrements stop at zero. CartAmount is quantity
            // times the parsed price, so a price of "10" going from 2 to 3 gives 30.0.
            final OperatorDenomiData product = getItem(productListIndex);

            int quantity = 0;
            if (deltaIncrement > 0) {
                product.CartQuantity++;
                product.CartAmount = product.CartQuantity * Float.parseFloat(product.Price);
            } else {
                if (product.CartQuantity > 0) {

                    product.CartQuantity--;
                    product.CartAmount = product.CartQuantity * Float.parseFloat(product.Price);
                }
            }

            int totcart_quantity = 0;
            double totalAmount = 0.0;
            // Totals are recomputed over every item rather than adjusted by the delta. For
            // example, 3 × 10 plus 1 × 25 shows quantity 4 and amount 55.0.
            for (int i = 0; i < listProducts.size(); i++) {
                final OperatorDenomiData productTmp = getItem(i);

                quantity = productTmp.CartQuantity;
                double lineAmount = productTmp.CartQuantity * Float.parseFloat(productTmp.Price);
                totcart_quantity += quantity;
                totalAmount += lineAmount;
            }

            total_qty_txt.setText("" + totcart_quantity);
            net_amount_txt.setText("" + totalAmount);
            quantityTextView.setText("" + product.CartQuantity);

            // The limit and stock checks run after the quantity has already changed, so they only
            // warn; an over-limit cart is stopped later at submit.
            if ((listProducts.get(productListIndex).CartQuantity>Integer.parseInt(product.max_order_qty))) {

                Toast.makeText(getActivity(),"Max Order Limit"+product.max_order_qty,Toast.LENGTH_SHORT).show();
            }
            else{
                // Checks stock for the new quantity of this item at the price passed by the
                // caller.
                if (!db.VALIDATE_STOCK_OPERATOR(MainActivity.selected_op_id,price,listProducts.get(productListIndex).CartQuantity+""))
                {
                    Toast.makeText(getActivity(),"Not Available",Toast.LENGTH_SHORT).show();
                }

            }

        }


    }

    /**
     * Appends one product per denomination row without clearing the list, so callers that reload
     * must clear products first, as onResume does. getOperatorDenominatio is called again for
     * every access inside the loop. Columns 2 to 5 feed the constructor in the same order
     * placeOrder uses for OpName, Price, Imageurl and max_order_qty.
     */
    public void getProduct()
    {
        for(int i=0;i<db.getOperatorDenominatio(op_id).size();i++)
        {
            try {
                products.add(new OperatorDenomiData(db.getOperatorDenominatio(op_id).get(i).get(2),
                        db.getOperatorDenominatio(op_id).get(i).get(3),
                        db.getOperatorDenominatio(op_id).get(i).get(4),
                        db.getOperatorDenominatio(op_id).get(i).get(5)));

            }
            catch (NumberFormatException ex){
                System.err.println("NumberFormatException: " + ex.getMessage());
            }

        }
    }


    /**
     * Rounds half-up by scaling to an integer. For example, round(3.14159, 2) scales to 314.159,
     * rounds to 314 and returns 3.14. Negative places throw.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * With pins empty, amt is shown as the whole message; otherwise the message is built from
     * string resources with the pin count and the amount between them.
     */
    public void pinAlertmessage(String amt,String pins)
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        // The dialog can't be dismissed by tapping outside or pressing back; either button just
        // cancels it.
        adb.setCancelable(false);
        adb.setTitle(getString(R.string.lbl_info_pins_title));
        if(pins.equals("")) {
            adb.setMessage(amt);
        }
        else{
            adb.setMessage(getString(R.string.lbl_pins_info_start)+" "+pins+" "+getString(R.string.lbl_pins_info_mid)+" "+amt+" "+getString(R.string.lbl_pins_info_end));
        }
        adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        adb.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables submit every time the fragment resumes, undoing the disable done when
        // printing started.
        submit_ticketsale.setEnabled(true);
        // Only after printing does the cart reset: products are reloaded from the database, so all
        // quantities start at zero again. A new adapter is set, the totals are zeroed and the flag
        // is put back so the reset happens once.
        if(MainActivity.str.equals("printing"))
        {
            products.clear();
            getProduct();
            listAdapter = new ListAdapter(getActivity(), products);
            grid_op.setAdapter(listAdapter);
            MainActivity.str="VoucherSaleFragment";

            total_qty_txt.setText("0");
            net_amount_txt.setText("0.0");

        }
    }

    /**
     * Runs the same submit sequence as the submit button's handler. The difference is that here
     * the progress bar is dismissed inside the loop, before each stock check, rather than only
     * when a check fails.
     */
    public void saleValucher() {
        db.progressbar.setTitle("Submitting...");
        db.progressbar.show();
        placeOrder();
        if (productOrders.size() > 0) {
            for(int i=0;i<productOrders.size();i++)
            {
                if((productOrders.get(i).CartQuantity>Integer.parseInt(productOrders.get(i).max_order_qty)))
                {
                    pinAlertmessage("Sorry ! You have max limit order only "+productOrders.get(i).max_order_qty,"");
                    db.progressbar.dismiss();
                    return ;
                }
                else
                {       db.progressbar.dismiss();

                    if (!db.VALIDATE_STOCK_OPERATOR(MainActivity.selected_op_id,productOrders.get(i).Price,""+productOrders.get(i).CartQuantity)) {
                        pinAlertmessage(productOrders.get(i).Price,
                                db.getPinsQty(MainActivity.selected_op_id,
                                        productOrders.get(i).Price));
                        return;
                    }
                }
            }
            db.progressbar.dismiss();

            // Same printer choice as the button handler: mode "2" means Bluetooth; otherwise the
            // device name decides between the alps T1 and USB printers.
            if(db.getPrinterMode().equals("2")) {
                Intent intent = new Intent(getActivity(), BluetoothPrintActivity.class);
                intent.putExtra("netAmount", net_amount_txt.getText().toString());
                intent.putExtra("netQty", total_qty_txt.getText().toString());
                intent.putExtra("from", "voucher");
                startActivity(intent);
                submit_ticketsale.setEnabled(false);
            }
            else {
                Intent intent = null;
                if (MainActivity.getDeviceName().contains("alps T1")){
                    intent = new Intent(getActivity(), AlpsT1Printer.class);
                }
                else {
                    intent = new Intent(getActivity(), UsbPrinterActivity.class);
                }
                intent.putExtra("netAmount", net_amount_txt.getText().toString());
                intent.putExtra("netQty", total_qty_txt.getText().toString());
                intent.putExtra("from", "voucher");
                startActivity(intent);
                submit_ticketsale.setEnabled(false);
            }
        }
        else
        {  db.progressbar.dismiss();
            pinAlertmessage("Sorry ! No pin select","");
        }

    }

}
