/*
 * Home screen that shows the credit balance and offers tiles leading to the other screens.
 * onCreateView fills the balance line from DatabaseHandler, then gives each tile a click handler
 * that calls displayView with a fixed position number. The ticket tile instead swaps in
 * TicketSale2Fragment directly. displayView records a screen tag in MainActivity.str and replaces
 * the contents of R.id.frame_container with the matching fragment. A flag in the user info decides
 * whether the credit-limit tile is shown.
 */
package info.brasanor.slidingmenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import payit.et.wallet.R;

@SuppressLint("NewApi")
public class FragmentHomePageCredit extends Fragment{
	LinearLayout add_order,order_report,Due_collection,fund_request,fund_report,add_credit_limite,stock_view,ticketMno;
	EditText credit;
	DatabaseHandler db;
	/**
	 * Static, so code outside this class can reach the balance line while this screen is shown.
	 */
	public static TextView window_name;

	String parent;
	View rootView;
	TextView  textapppin;
	TextView txt_skip;

	/**
	 * Sets the screen tag when the fragment object is created, so it already reads "home" before
	 * any view exists.
	 */
	public FragmentHomePageCredit(){
		MainActivity.str = "home";
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_home_page,
				container, false);
		
		db = new DatabaseHandler(getActivity());
		System.out.print(db.getUserInfo().toArray());
		
        Date date = new Date();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String date_time = dateFormat.format(date);

		MainActivity.txt_heading.setText(getResources().getString(R.string.app_name));
		
		window_name = ((TextView)rootView.findViewById(R.id.window_name));
		ImageView window_back = (ImageView)rootView.findViewById(R.id.window_back);
		((ImageView)rootView.findViewById(R.id.window_icon)).setBackgroundResource(R.drawable.balance_inquiry);
		Log.d("bal", db.getcreditlimit());
		// An empty credit limit shows "0.0" with no suffix. Otherwise the limit is followed by a
		// space and user info index 12; for example, a limit of "500" shows as "500 " plus that
		// value.
		window_name.setText((!db.getcreditlimit().equals("") ? db.getcreditlimit()+" "+db.getUserInfo().get(12) : "0.0")+""); 
			
		add_order =  (LinearLayout)rootView.findViewById(R.id.add_order);
		add_order.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tile passes its own position to displayView: 1 add order, 2 order report, 4
				// due collection, 6 credit limit, 7 fund request, 8 fund report and 9 stock view.
				displayView(1);
			}
		});
		order_report = (LinearLayout)rootView.findViewById(R.id.order_report);
		order_report.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayView(2);
			}
		});
		
		Due_collection = (LinearLayout)rootView.findViewById(R.id.Due_collection);
		Due_collection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayView(4);
			}
		});
		add_credit_limite = (LinearLayout)rootView.findViewById(R.id.add_credit_limite);
		add_credit_limite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayView(6);
			}
		});
		
		
		// If index 13 equals "false", the credit-limit tile is hidden and the due-collection tile
		// gets full width and height with zero margins so it fills the freed space. Any other
		// value keeps the tile visible.
		if(db.getUserInfo().get(13).equals("false")){
			add_credit_limite.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
			params.setMargins(0, 0, 0, 0);
			Due_collection.setLayoutParams(params);
		}else{
			add_credit_limite.setVisibility(View.VISIBLE);
		}
		
		
		fund_request = (LinearLayout)rootView.findViewById(R.id.fundrequest);
		fund_request.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayView(7);
			}
		});
		fund_report = (LinearLayout)rootView.findViewById(R.id.fundreport);
		fund_report.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayView(8);
			}
		});
		stock_view = (LinearLayout)rootView.findViewById(R.id.stockview);
		stock_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayView(9);
			}
		});

		ticketMno = (LinearLayout)rootView.findViewById(R.id.ticketMno);
		ticketMno.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // Bypasses displayView, so MainActivity.str is left at its current value for this
				 // screen.
				 getFragmentManager().beginTransaction()
						.replace(R.id.frame_container, new TicketSale2Fragment()).commit();
			}
		});
				
		return rootView;
	}
	/**
	 * Maps a tile position to a fragment and its MainActivity.str tag. Positions 3 and 5 set the
	 * tag but create no fragment, so they reach the error log and the current screen stays.
	 * Positions outside 0 to 9 do the same without setting a tag.
	 */
	private void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		switch (position) {
		case 0:
			MainActivity.str = "home";
			fragment = new FragmentHomePageCredit();
			break;
		case 1:
			MainActivity.str = "AddPO";
			fragment = new FragmentAddUserPurchaseOrder();
			break;
		case 2:
			MainActivity.str = "sales report";
			fragment = new FragmentOrderReport();
			break;
		case 3:
			MainActivity.str = "vmn setting";
			break;
		case 4:
			MainActivity.str = "OverDue";
			fragment = new FragmentDueCollection();
			break;
		case 5:
			MainActivity.str = "ChangePin";
			break;
		case 6:
			MainActivity.str = "CreditLimit";
			fragment = new FragmentAddCreditLimit();
			break;
		case 7:
			MainActivity.str = "FundRequest";
			fragment = new FragmentFundRequest();
			break;
		case 8:
			MainActivity.str = "FundRequestReport";
			fragment = new FundRequestReport();
			break;
		case 9:
			MainActivity.str = "StockView";
			fragment = new FragmentStockView();
			break;
		default:
			break;
		}
		 
		// Only a non-null fragment is committed. The replace removes whatever frame_container
		// held, including this home screen.
		if (fragment != null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.frame_container, fragment).commit();
		} else {
			// error in creating fragment
			Log.e("MainActivity", "Error in creating fragment");
		}
	}
/**
 * Shows msg in a single-button dialog that closes when OK is pressed.
 */
public void alert(String msg){
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setMessage(msg)
	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                  dialog.cancel();
	           }
	       });
	
	AlertDialog alert = builder.create();
	alert.show();
}
}
