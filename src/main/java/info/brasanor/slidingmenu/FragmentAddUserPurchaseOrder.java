/*
 * Builds a purchase-order screen for one customer chosen in a spinner. For the selected customer
 * it parses a JSON list of operators and their denominations from the local database. It shows one
 * collapsible section per operator, with a quantity field for each denomination, and keeps
 * per-operator and overall totals current as quantities change. Net amounts subtract each
 * operator's commission percentage, and the collected amount is held at or below the net total.
 * Tapping save validates quantities against each denomination's min and max, writes a temporary
 * order header and one detail row per denomination, then opens an order preview. getjsonData,
 * checkValid and save all index the parsed list by the position of rows in the view, so they rely
 * on the rows having been built from the same customer's data in the same order.
 */
package info.brasanor.slidingmenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

@SuppressLint("SimpleDateFormat")
public class FragmentAddUserPurchaseOrder extends Fragment {

	/**
	 * Static so the static getjsonData can reach them; onCreateView must set both before
	 * getjsonData runs, and getjsonData reads the customer from spinner2's current selection.
	 */
	static DatabaseHandler db;
	static Spinner spinner2;
	LinearLayout container2;
	RelativeLayout container3;
	LinearLayout container4;
	TextView Total_quantity_all, total_net_amount_all, total_amount_all;
	List<List<List<List<String>>>> UserPlanExt;
	/**
	 * Uses US symbols so formatted amounts use '.' as the decimal separator, which Float.valueOf
	 * needs when these strings are read back from the views; the pattern keeps at most three
	 * fraction digits and drops trailing zeros, e.g. 28.50 becomes "28.5".
	 */
	DecimalFormat format;
	EditText collected_amt, note;
	/**
	 * Result of the last checkValid call; reset to false at its start.
	 */
	boolean invalid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_add_user_purchase_order,
				container, false);

		db = new DatabaseHandler(getActivity());
		// Runs before save can write a new temporary order with setTempUserOrder.
		db.deleteTempUserOrder();
		format = new DecimalFormat("##.###", DecimalFormatSymbols.getInstance(Locale.US));

		MainActivity.txt_heading.setText(getString(R.string.lbl_info_add_user_purchase_order));
		((TextView) rootView.findViewById(R.id.window_name)).setText(getString(R.string.lbl_info_add_user_purchase_order));
		final TextView save = ((TextView) rootView.findViewById(R.id.save));
		container2 = (LinearLayout) rootView.findViewById(R.id.container2);
		container3 = (RelativeLayout) rootView.findViewById(R.id.container3);
		container4 = (LinearLayout) rootView.findViewById(R.id.container4);
		container3.setVisibility(View.GONE);
		Total_quantity_all = (TextView) rootView
				.findViewById(R.id.Total_quantity_all);
		total_net_amount_all = (TextView) rootView
				.findViewById(R.id.total_net_amount_all);
		total_amount_all = (TextView) rootView
				.findViewById(R.id.total_net_amount);
		collected_amt = (EditText) rootView.findViewById(R.id.collected_amt);
		collected_amt.addTextChangedListener(new TextWatcher() {
		
			
			 public void afterTextChanged(Editable s) {
				 
				 // setText("") below fires this watcher again, and the length check ends that
				 // second pass. "0" + the amount reads a lone "." (the start of ".5") as 0.
				 if (collected_amt.getText().toString().length()>0 && total_net_amount_all.getText().toString().length()>0){
				 // With net "28.5", typing "30" gives 28.5 < 30, so the field is cleared and the
				 // limit alert shown; "28.5" itself is allowed.
				 if(Float.valueOf(total_net_amount_all.getText().toString()) < Float.valueOf("0" + collected_amt.getText().toString())) {

					 	collected_amt.setText("");
					 	alert(getString(R.string.lbl_info_collect_amount_conditions));

				 }
				 }
			 }
			 public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			 public void onTextChanged(CharSequence s, int start, int before, int count) {}
	 	});
		note = (EditText) rootView.findViewById(R.id.note);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		calendar.getTime();
		new SimpleDateFormat("dd-MMM-yyyy");
		UserPlanExt = new ArrayList<List<List<List<String>>>>();

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(save.getApplicationWindowToken(),0);
				
				// The overall quantity is empty until total() has run once, and "0" when every
				// field is cleared, so both cases show the same toast instead of saving.
				if (Total_quantity_all.getText().toString().length() > 0) {
					if(Float.valueOf(Total_quantity_all.getText().toString())>0)
					save();
					else
						Toast.makeText(getActivity(),"Not set any order." ,Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getActivity(),"Not set any order." , Toast.LENGTH_LONG).show();
				}

			}
		});
		// Column 2 of each customer record is the label shown, and column 1 is the id used by
		// Adaptor, getjsonData and save, so a spinner position equals an index into
		// getCustomerInfo().
		List<String> categories = new ArrayList<String>();
		for (int i = 0; i < db.getCustomerInfo().size(); i++) {
			categories.add(db.getCustomerInfo().get(i).get(2));
		}
		spinner2 = (Spinner) rootView.findViewById(R.id.spinner2);
		ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				categories);
		dataAdapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner2.setAdapter(dataAdapter2);
		container3.setVisibility(View.GONE);
		container4.setVisibility(View.VISIBLE);
		MainActivity.waiting.setVisibility(View.VISIBLE);
		((TextView) rootView.findViewById(R.id.textView3)).setText(categories
				.get(0));
		// Builds the rows for the first customer right away; getjsonData reads spinner2's current
		// position rather than the id passed in, which is position 0 here.
		Adaptor(db.getCustomerInfo().get(0).get(1));
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				container3.setVisibility(View.GONE);
				container4.setVisibility(View.VISIBLE);
				MainActivity.waiting.setVisibility(View.VISIBLE);
				// Each selection rebuilds every operator section; Adaptor clears container2 first,
				// so sections are replaced rather than appended.
				Adaptor(db.getCustomerInfo().get(position).get(1));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		return rootView;
	}

	/**
	 * Rebuilds the order form. It clears the three overall totals and container2, then, for each
	 * operator from getjsonData, inflates a section with its title and commission and, under it,
	 * one row per denomination with a serial number, the denomination value and a quantity field.
	 * user_id is only logged; the data comes from the spinner's selection through getjsonData.
	 */
	public void Adaptor(String user_id) {

		Log.d("UserId", user_id);

		Total_quantity_all.setText("");
		total_net_amount_all.setText("");
		total_amount_all.setText("");

		List<List<List<List<String>>>> OperatorList = new ArrayList<List<List<List<String>>>>();
		OperatorList = getjsonData();
		container2.removeAllViews();
		for (int g = 0; g < OperatorList.size(); g++) {
			ViewGroup operatorRow = (ViewGroup) LayoutInflater.from(
					getActivity()).inflate(
					R.layout.row_add_user_purchase_order, container2, false);
			TextView TotalQuantityTitle = ((TextView) operatorRow
					.findViewById(R.id.TotalQuantityTitle));
			TextView CommissionTitle = ((TextView) operatorRow
					.findViewById(R.id.CommissionTitle));
			TextView GrandTotalAmountOfOptTitle = ((TextView) operatorRow
					.findViewById(R.id.GrandTotalAmountOfOptTitle));
			TotalQuantityTitle.setText(getString(R.string.lbl_info_total_qty));
			CommissionTitle.setText(getString(R.string.lbl_info_commission_rec));
			GrandTotalAmountOfOptTitle.setText(getString(R.string.lbl_info_grand_total_amount));


			final TextView operator = ((TextView) operatorRow
					.findViewById(R.id.operator));
			ImageView hide = ((ImageView) operatorRow.findViewById(R.id.hide));
			final LinearLayout tabhide1 = (LinearLayout) operatorRow
					.findViewById(R.id.tabhide1);
			final TextView grand_total_no_of_e_pin = (TextView) operatorRow
					.findViewById(R.id.grand_total_no_of_e_pin);
			final TextView grand_total_t_amt = (TextView) operatorRow
					.findViewById(R.id.grand_total_t_amt);
			final TextView commission = ((TextView) operatorRow
					.findViewById(R.id.commission));
			final TextView Grand_total_amountPOS = ((TextView) operatorRow
					.findViewById(R.id.Grand_total_amount));

			// Shadows the field: this is the section's own denomination list, which total,
			// checkValid and save later find again by the same id inside each section.
			final LinearLayout container4 = (LinearLayout) operatorRow
					.findViewById(R.id.container4);
			operator.setText(OperatorList.get(g).get(0).get(0).get(2));
			commission.setText(OperatorList.get(g).get(0).get(0).get(1));
			RelativeLayout Tab1 = ((RelativeLayout) operatorRow
					.findViewById(R.id.Tab1));
			// Only the first operator's details start expanded; tapping a section header toggles
			// that section's own details.
			if (g == 0) {
				tabhide1.setVisibility(View.VISIBLE);
			} else {
				tabhide1.setVisibility(View.GONE);
			}
			Tab1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (tabhide1.getVisibility() == View.GONE)
						tabhide1.setVisibility(View.VISIBLE);
					else
						tabhide1.setVisibility(View.GONE);
				}
			});
			for (int h = 0; h < OperatorList.get(g).get(1).size(); h++) {
				ViewGroup denominationRow = (ViewGroup) LayoutInflater.from(
						getActivity()).inflate(
						R.layout.subrow_add_user_purchase_order, container4,
						false);
				final TextView s_no = ((TextView) denominationRow
						.findViewById(R.id.s_no));
				final TextView denomi = ((TextView) denominationRow
						.findViewById(R.id.denomi));
				final EditText no_of_e_pin = ((EditText) denominationRow
						.findViewById(R.id.no_of_e_pin));
				final TextView totle_amt = ((TextView) denominationRow
						.findViewById(R.id.totle_amt));

				s_no.setText(h + 1 + "");
				denomi.setText(OperatorList.get(g).get(1).get(h).get(1));
				UserPlanExt.clear();
				UserPlanExt = getjsonData();

				// Each quantity change recomputes the row amount as denomination times quantity,
				// e.g. "10" x "3" gives "30.0", then calls total(), which rewrites the section and
				// overall figures. The section count set here is replaced by total() right after,
				// and emptying the field blanks the row amount.
				no_of_e_pin.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						if (no_of_e_pin.getText().length() < 1)
							totle_amt.setText("");
						else {
							Float totalamt = Float.parseFloat(denomi.getText()
									.toString())
									* Float.parseFloat(no_of_e_pin.getText()
											.toString());
							
							totle_amt.setText(totalamt.toString());
							
							grand_total_no_of_e_pin.setText(""
									+ (Float.parseFloat(grand_total_no_of_e_pin
											.getText().toString()) + Float.parseFloat(no_of_e_pin
											.getText().toString())));

						}
						
						total();
					}

					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}
					public void onTextChanged(CharSequence s, int start,int before, int count) {
					}
				});

				// Rows are appended in the JSON's order, which keeps child index j equal to the
				// denomination index used by checkValid and save.
				container4.addView(denominationRow, container4.getChildCount());
			}
			container2.addView(operatorRow, container2.getChildCount());
		}
		// Hidden only after every section has been built.
		MainActivity.waiting.setVisibility(View.GONE);
		OperatorList.clear();
	}

	/**
	 * Walks every section and every denomination row, summing amounts and quantities from rows
	 * that have a quantity. It writes each section's amount, quantity and net after commission,
	 * then writes the overall gross, quantity and net, and copies the net into the collected
	 * field.
	 */
	public void total() {
		float grossTotal = 0, netTotal = 0;
		int no_of_e_pin = 0;
		for (int i = 0; i < container2.getChildCount(); i++) {

			LinearLayout container4 = (LinearLayout) container2.getChildAt(i)
					.findViewById(R.id.container4);
			TextView grand_total_t_amt = (TextView) container2.getChildAt(i)
					.findViewById(R.id.grand_total_t_amt);
			TextView grand_total_no_of_e_pin = (TextView) container2
					.getChildAt(i).findViewById(R.id.grand_total_no_of_e_pin);
			TextView Grand_total_amountPOS = (TextView) container2.getChildAt(i)
					.findViewById(R.id.Grand_total_amount);
			TextView commission = ((TextView) container2.getChildAt(i)
					.findViewById(R.id.commission));

			float grandtotle_t_amt = 0, no_of_e_p = 0;
			for (int j = 0; j < container4.getChildCount(); j++) {
				List<String> add = new ArrayList<String>();
				View v = container4.getChildAt(j);
				TextView totle_amt = ((TextView) v.findViewById(R.id.totle_amt));
				EditText no_of_epin = ((EditText) v.findViewById(R.id.no_of_e_pin));

				if (no_of_epin.getText().toString().length() > 0) {
					float rowAmount = Float.valueOf(totle_amt.getText().toString());
					float rowQuantity = Float
							.valueOf(no_of_epin.getText().toString());

					grandtotle_t_amt = grandtotle_t_amt + rowAmount;
					no_of_e_p = no_of_e_p + rowQuantity;
				}
				db.setUserOrderDetail(add);
			}

			grand_total_t_amt.setText(grandtotle_t_amt + "");

			grand_total_no_of_e_pin.setText(no_of_e_p + "");
			// Each section's quantity is rounded to an int before joining the overall count, so
			// fractional entries do not show up in Total_quantity_all.
			no_of_e_pin = no_of_e_pin + Math.round(no_of_e_p);

			grossTotal = grossTotal + grandtotle_t_amt;

			// Net subtracts the commission as a percentage: amount 30 with commission "5" gives 30
			// - 5*30/100 = 28.5.
			netTotal = (float) (netTotal + (grandtotle_t_amt - ((Float
					.valueOf(commission.getText().toString()) * grandtotle_t_amt) / 100)));

			Grand_total_amountPOS
					.setText(format
							.format(grandtotle_t_amt
									- ((Float
									.valueOf(commission.getText().toString()) * grandtotle_t_amt) / 100)));

		}

		total_amount_all.setText(grossTotal + "");
		Total_quantity_all.setText(no_of_e_pin + "");
		// Net is written before the collected field because setting collected_amt fires its
		// watcher, which compares against total_net_amount_all. With the new net already in place,
		// the equal values pass and the collected amount defaults to the full net.
		total_net_amount_all.setText(format.format(netTotal)+ "");
		collected_amt.setText(format.format(netTotal)+ "");
	}

	/**
	 * Returns true when the order must not be saved. The collected-amount check runs first and
	 * returns at once. Each section's rows are then checked against that denomination's min and
	 * max from getjsonData, and the first failing row shows one alert and ends both loops; empty
	 * quantity fields are skipped.
	 */
	public boolean checkValid() {
		invalid = false;

		List<List<List<List<String>>>> OperatorList = new ArrayList<List<List<List<String>>>>();
		OperatorList = getjsonData();

		if (collected_amt.getText().toString().length() > 0 && total_net_amount_all.getText().toString().length()>0){
			if(Float.valueOf(total_net_amount_all.getText().toString()) < Float.valueOf("0" + collected_amt.getText().toString())) {
				collected_amt.setText("");
				alert("Collected amount not greater than total net amount.");
				return true;
			}
		}

		LinearLayout container4;

		for (int i = 0; i < container2.getChildCount(); i++) {
			container4 = (LinearLayout) container2.getChildAt(i).findViewById(
					R.id.container4);

			boolean rowInvalid = false;

			for (int j = 0; j < container4.getChildCount(); j++) {
				View v = container4.getChildAt(j);
				EditText no_of_epin = ((EditText) v.findViewById(R.id.no_of_e_pin));
				// Denomination entries hold max at index 2 and min at index 3, matched to row j of
				// section i by position.
				int maxlimit = Integer.parseInt(OperatorList.get(i).get(1)
						.get(j).get(2));
				int minlimit = Integer.parseInt(OperatorList.get(i).get(1)
						.get(j).get(3));

				if (no_of_epin.getText().toString().length() > 0
						&& Float.valueOf(no_of_epin.getText().toString()) > 0) {
					int quantity = Integer.parseInt(no_of_epin.getText()
							.toString());

					// For min 5 and max 50, entering 3 or 60 fails, while 5 and 50 pass.
					if (quantity < minlimit || quantity > maxlimit) {
						invalid = true;
						alert(OperatorList.get(i).get(0).get(0).get(2)
								+ " " + "\nAmount = "
								+ OperatorList.get(i).get(1).get(j).get(1)
								+ " \nMinimum Order Limit "
								+ OperatorList.get(i).get(1).get(j).get(3)
								+ " \nMaximum Order Limit "
								+ OperatorList.get(i).get(1).get(j).get(2) + "");
						rowInvalid = true;
						break;
					} else
						continue;
				} else if (no_of_epin.getText().toString().length() > 0
						&& Float.valueOf(no_of_epin.getText().toString()) < 1) {
					invalid = true;
					alert(OperatorList.get(i).get(0).get(0).get(2)
							+ " " + "\nAmount = "
							+ OperatorList.get(i).get(1).get(j).get(1)
							+ " \nMinimum Order Limit "
							+ OperatorList.get(i).get(1).get(j).get(3)
							+ " \nMaximum Order Limit "
							+ OperatorList.get(i).get(1).get(j).get(2) + "");
					rowInvalid = true;
					break;
				}

			}

			if (rowInvalid) {
				break;
			} else {
				continue;
			}
		}
		return invalid;
	}

	/**
	 * Proceeds only when checkValid returns false. It writes the order header first, because each
	 * detail row looks up the header's id by order_no through getTempUserOrderID. It then writes
	 * one detail row per denomination in every section, refreshes the section totals, and pushes
	 * FragmentOrderPreview with the customer id and order number.
	 */
	public void save() {
		if (!checkValid()) {

			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String date = sdf.format(cal.getTime());
			List<List<List<List<String>>>> OperatorList = new ArrayList<List<List<List<String>>>>();
			OperatorList = getjsonData();

			Random random = new Random();
			// Order number from DatabaseHandler.createRandomInteger with bounds 100000 and 999999;
			// it joins the header to its detail rows and is passed to the preview.
			String order_no = "" + DatabaseHandler.createRandomInteger(100000, 999999L, random);
			// Header fields in order: customer id, order number, gross, net, collected (blank if
			// empty), amount still due, total quantity, note, comma-joined operator ids,
			// timestamp, then the literal "W" and an empty string.
			List<String> order = new ArrayList<String>();
			order.add(db.getCustomerInfo().get(spinner2.getSelectedItemPosition()).get(1));
			order.add(order_no);
			order.add(format.format(Float.valueOf(total_amount_all.getText().toString())));
			order.add(format.format(Float.valueOf(total_net_amount_all.getText().toString())));

			if (collected_amt.getText().toString().length() < 1)
				order.add("");
			else
				order.add(format.format(Float.valueOf("0" + collected_amt.getText().toString()))+"");

			if (collected_amt.getText().toString().length() > 0)
				order.add(Float.valueOf(total_net_amount_all.getText().toString())-Float.valueOf("0" + collected_amt.getText().toString())+"");
			else
				order.add(total_net_amount_all.getText().toString());

			order.add(Total_quantity_all.getText().toString());
			order.add(note.getText().toString());
			String operator_id = "";
			for (int i = 0; i < container2.getChildCount(); i++) {
				LinearLayout container4 = (LinearLayout) container2.getChildAt(i).findViewById(R.id.container4);
				TextView operator = (TextView) container2.getChildAt(i).findViewById(R.id.operator);
				operator_id = operator_id + " "+ OperatorList.get(i).get(0).get(0).get(0);
			}
			// Ids were joined with a leading space and single spaces, so trimming and replacing
			// spaces yields e.g. "3,7".
			order.add(operator_id.trim().replace(" ",","));
			order.add(date);
			order.add("W");
			order.add("");
			db.setTempUserOrder(order);
			for (int i = 0; i < container2.getChildCount(); i++) {
				LinearLayout container4 = (LinearLayout) container2
						.getChildAt(i).findViewById(R.id.container4);
				TextView grand_total_t_amt = (TextView) container2.getChildAt(i).findViewById(R.id.grand_total_t_amt);
				TextView grand_total_no_of_e_pin = ((TextView) container2.getChildAt(i).findViewById(R.id.grand_total_no_of_e_pin));
				TextView Grand_total_amountPOS = ((TextView) container2.getChildAt(i).findViewById(R.id.Grand_total_amount));
				TextView commission = ((TextView) container2.getChildAt(i).findViewById(R.id.commission));
				TextView operator = (TextView) container2.getChildAt(i).findViewById(R.id.operator);
				float grandtotle_t_amt = 0, no_of_e_p = 0;
				for (int j = 0; j < container4.getChildCount(); j++) {
					List<String> add = new ArrayList<String>();
					View v = container4.getChildAt(j);
					TextView totle_amt = ((TextView) v.findViewById(R.id.totle_amt));
					TextView denomi = ((TextView) v.findViewById(R.id.denomi));

					EditText no_of_epin = ((EditText) v.findViewById(R.id.no_of_e_pin));

					if (totle_amt.getText().toString().length() > 0) {
						float rowAmount = Float.valueOf(totle_amt.getText().toString());
						float rowQuantity = Float.valueOf(no_of_epin.getText().toString());

						grandtotle_t_amt = grandtotle_t_amt + rowAmount;
						no_of_e_p = no_of_e_p + rowQuantity;
					}

					// Rows with a quantity other than "0" store the quantity and the formatted
					// amount. Empty or "0" rows are still stored with both left blank, so every
					// denomination gets a detail row; index 4 of a denomination entry is its own
					// id.
					if (no_of_epin.getText().toString().length() > 0
							&& !no_of_epin.getText().toString().equals("0")) {
						add.add(db.getTempUserOrderID(order_no).get(0));
						add.add(OperatorList.get(i).get(0).get(0).get(0));
						add.add(OperatorList.get(i).get(0).get(0).get(1));
						add.add(OperatorList.get(i).get(1).get(j).get(4));

						add.add(no_of_epin.getText().toString());
						add.add(denomi.getText().toString());
						add.add((format.format(Float.valueOf(totle_amt.getText().toString()))));


						add.add(operator.getText().toString());
						add.add(date);
						db.setTempUserOrderDetail(add);
					}
                    else {
						add.add(db.getTempUserOrderID(order_no).get(0));
						add.add(OperatorList.get(i).get(0).get(0).get(0));
						add.add(OperatorList.get(i).get(0).get(0).get(1));
						add.add(OperatorList.get(i).get(1).get(j).get(4));

						add.add("");

						add.add(denomi.getText().toString());
						add.add("");


						add.add(operator.getText().toString());
						add.add(date);
						db.setTempUserOrderDetail(add);
					}
				}

				grand_total_t_amt.setText(grandtotle_t_amt + "");
				grand_total_no_of_e_pin.setText(no_of_e_p + "");
				// Section net is truncated, not rounded, to two decimals: 28.567 becomes
				// floor(2856.7)/100 = 28.56.
				Grand_total_amountPOS.setText(Math.floor(100 * (grandtotle_t_amt - ((Float.valueOf(commission.getText().toString()) *grandtotle_t_amt) / 100))) / 100 + "");


			}
			MainActivity.str = "sales_report";
			Bundle args = new Bundle();
			args.putString("id", db.getCustomerInfo().get(spinner2.getSelectedItemPosition()).get(1));
			args.putString("order_no",order_no);
			FragmentOrderPreview preview = new FragmentOrderPreview();
			preview.setArguments(args);
			// The preview is added over this fragment and put on the back stack, so going back
			// returns to this form.
			getFragmentManager().beginTransaction().add(R.id.frame_container, preview).addToBackStack(null).commit();
		}
	}

	// Each entry: [0] = operator [id, commission, title],
	// [1] = denominations [operator_id, denomination, max qty, min qty, id]
	public static List<List<List<List<String>>>> getjsonData() {
		// Reads the JSON stored for the customer currently selected in spinner2 (the third field
		// of the first getOperator record) and turns it into the nested lists described above.
		List<List<List<List<String>>>> OperatorList = new ArrayList<List<List<List<String>>>>();

		String operatorsJson = db.getOperator(db.getCustomerInfo().get(spinner2.getSelectedItemPosition()).get(1)).get(0).get(2);

		JSONArray operators;
		try {
			operators = new JSONArray(operatorsJson);
			// An empty array makes this throw, so the catch returns an empty list and no sections
			// are built.
			operators.getJSONObject(0);
			for (int i = 0; i < operators.length(); i++) {
				JSONObject operatorObject = operators.getJSONObject(i);
				List<List<List<String>>> entry = new ArrayList<List<List<String>>>();
				List<List<String>> denominations = new ArrayList<List<String>>();
				List<List<String>> operator_Commission = new ArrayList<List<String>>();
				JSONArray object_Denomination = operatorObject.getJSONArray("Denomination");
				JSONObject object_Operator = operatorObject.getJSONObject("Operator");
				for (int h = 0; h < object_Denomination.length(); h++) {
					JSONObject product_Denomination = object_Denomination.getJSONObject(h);
					List<String> product_Denomination1 = new ArrayList<String>();
					product_Denomination1.add(product_Denomination.getString("operator_id"));
					product_Denomination1.add(product_Denomination.getString("denomination"));
					product_Denomination1.add(product_Denomination.getString("max_request_quantity"));
					product_Denomination1.add(product_Denomination.getString("min_request_quantity"));
					product_Denomination1.add(product_Denomination.getString("id"));
					denominations.add(product_Denomination1);
				}
				List<String> operator_Commission1 = new ArrayList<String>();
				operator_Commission1.add(object_Operator.getString("id"));
				operator_Commission1.add(object_Operator.getString("commission"));
				operator_Commission1.add(object_Operator.getString("title"));
				operator_Commission.add(operator_Commission1);
				entry.add(operator_Commission);
				entry.add(denominations);
				// An entry is added only once fully parsed, so a JSONException part-way leaves the
				// list holding just the operators before the failing one.
				OperatorList.add(entry);
			}
		} catch (JSONException e) {
			// Parse errors are only printed; callers receive whatever was built.
			e.printStackTrace();
		}
		return (OperatorList);
	}
	
	/**
	 * Shows msg in a dialog whose single OK button just dismisses it; show() does not block, so
	 * the caller carries on at once.
	 */
	public void alert(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.cancel();

					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
