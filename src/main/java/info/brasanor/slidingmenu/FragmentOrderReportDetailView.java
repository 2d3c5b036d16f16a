/*
 * Shows the detail of one stored user order: it reads the order row and its per-operator line
 * items from DatabaseHandler and inflates one row per operator into container1, each with one
 * sub-row per denomination. The fragment needs the arguments "id" and "order_no", which key every
 * lookup. Quantity totals are summed while the rows are built, and the header amounts are copied
 * from the stored order. A resend button, shown only for orders whose status reads "not received",
 * hands the order to ActivityCheckOut, and a back button returns to FragmentOrderReport.
 */
package info.brasanor.slidingmenu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import payit.et.wallet.R;

public class FragmentOrderReportDetailView extends Fragment {

	DatabaseHandler db;
	String id, order_id, order_no;
	LinearLayout container1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_order_report_detail_view, parent, false);
		db = new DatabaseHandler(getActivity());
		TextView total_net_amount;
		TextView total_quantity, total_collected_amount, total_amount;

		total_net_amount = (TextView) rootView
				.findViewById(R.id.total_net_amount);
		total_quantity = (TextView) rootView.findViewById(R.id.total_quantity);
		total_collected_amount = (TextView) rootView
				.findViewById(R.id.total_collected_amount);
		total_amount = (TextView) rootView.findViewById(R.id.total_amount);
		MainActivity.txt_heading
				.setText("Sales Record Detail of Sales Manager (User Orders)");

		container1 = (LinearLayout) rootView.findViewById(R.id.container1);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			id = bundle.getString("id");

			order_no = bundle.getString("order_no");
		}
		// Column 0 of the first matching order row is the order id, used as the key for every
		// line-item lookup below.
		order_id = db.getUserOrderAll(id, order_no).get(0).get(0);
		// Column 12 holds the operator ids as one comma-separated string, and each id becomes one
		// operator row in the loop.
		String operatorIds = db.getUserOrderAll(id, order_no).get(0).get(12);
		List<String> operatorIdList = Arrays.asList(operatorIds.split(","));

		String code = db.getConfigData().get(0).get(13);
		String data = code + " " + db.ORDER_KEYWORD + " "
				+ db.getUserOrderAll(id, order_no).get(0).get(1) + "~"
				+ db.getUserOrderAll(id, order_no).get(0).get(4) + "~"
				+ db.getUserOrderAll(id, order_no).get(0).get(5) + "|";

		// Running quantity across all operators; the overall amounts shown at the end are read
		// from the stored order instead.
		int total_qu = 0;
		for (int i = 0; i < operatorIdList.size(); i++) {
			float total_amt = 0;
			int total_qty = 0;
			db.getUserOrderDetail(order_id, operatorIdList.get(i));
			ViewGroup row = (ViewGroup) LayoutInflater.from(getActivity())
					.inflate(R.layout.row_order_report_detail_view, container1,
							false);
			LinearLayout container = (LinearLayout) row
					.findViewById(R.id.container);
			// Each line item becomes one numbered sub-row, with column 6 shown as the
			// denomination, column 5 as the quantity and column 7 as the amount.
			for (int j = 0; j < db.getUserOrderDetail(order_id,
					operatorIdList.get(i)).size(); j++) {
				data = data
						+ db.getUserOrderDetail(order_id, operatorIdList.get(i))
								.get(j).get(5) + "-";
				ViewGroup denominationRow = (ViewGroup) LayoutInflater.from(
						getActivity()).inflate(
						R.layout.subrow_order_report_detail_view, container,
						false);
				TextView num = (TextView) denominationRow
						.findViewById(R.id.s_no);
				num.setText("" + (j + 1));
				TextView full_denomi = (TextView) denominationRow
						.findViewById(R.id.denomi);
				full_denomi.setText(db
						.getUserOrderDetail(order_id, operatorIdList.get(i))
						.get(j).get(6));

				TextView quantity = (TextView) denominationRow
						.findViewById(R.id.quantity);
				quantity.setText(db
						.getUserOrderDetail(order_id, operatorIdList.get(i))
						.get(j).get(5));

				TextView total_amount_report = (TextView) denominationRow
						.findViewById(R.id.total_amt);
				total_amount_report.setText(db
						.getUserOrderDetail(order_id, operatorIdList.get(i))
						.get(j).get(7));

				// Items with an empty quantity are still listed but left out of the totals,
				// because Integer.valueOf would throw on an empty string; for example, quantities
				// "2", "" and "3" give total_qty 5.
				if (db.getUserOrderDetail(order_id, operatorIdList.get(i)).get(j)
						.get(5).length() > 0) {
					total_qty = total_qty
							+ Integer.valueOf(db
									.getUserOrderDetail(order_id,
											operatorIdList.get(i)).get(j).get(5));
					total_amt = total_amt
							+ Float.valueOf(db
									.getUserOrderDetail(order_id,
											operatorIdList.get(i)).get(j).get(7));
				}
				container.addView(denominationRow, container.getChildCount());
			}
			total_qu = total_qu + total_qty;
			TextView amount = (TextView) row.findViewById(R.id.total_amount);
			// Plain concatenation prints the float as is, so an amount of 150 appears as "150.0".
			amount.setText(total_amt + "");
			TextView quatity = (TextView) row.findViewById(R.id.total_quatity);
			quatity.setText(total_qty + "");
			// The operator name is column 8 of this operator's first line item.
			TextView title = (TextView) row.findViewById(R.id.operator_name);
			title.setText(db.getUserOrderDetail(order_id, operatorIdList.get(i))
					.get(0).get(8)
					+ "");
			container1.addView(row, container1.getChildCount());
			data = data.substring(0, data.length() - 1) + ":";
			data = data + operatorIdList.get(i) + "|";
		}
		data = data.substring(0, data.length() - 1) + "!" + order_no;
		total_collected_amount
				.setText(db.getUserOrderAll(id, order_no).get(0).get(5));
		total_quantity.setText(total_qu + "");
		total_net_amount
				.setText(db.getUserOrderAll(id, order_no).get(0).get(4));
		total_amount.setText(db.getUserOrderAll(id, order_no).get(0).get(3));
		TextView resend = (TextView) rootView.findViewById(R.id.resend);
		// Column 9 of the getUserOrderID row is compared after lower-casing, so "Not Received"
		// also shows the resend button.
		if (db.getUserOrderID(order_no).get(9).toLowerCase().equals("not received")) {
			resend.setVisibility(View.VISIBLE);
		} else {
			resend.setVisibility(View.GONE);
		}
		resend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The order is copied into the temporary tables before ActivityCheckOut starts
				// with num set to 1, and the hosting activity is then finished.
				db.copyUserOrderToTemp(order_no);
				Intent intent = new Intent(getActivity(), ActivityCheckOut.class);
				intent.putExtra("id", id);
				intent.putExtra("order_no", order_no);
				intent.putExtra("num", 1);
				startActivity(intent);
				getActivity().finish();
			}
		});

		TextView back = (TextView) rootView.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Fragment fr = new FragmentOrderReport();
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// The replace is committed without addToBackStack, so no back-stack entry is added
				// for this detail view.
				ft.replace(R.id.frame_container, fr);
				ft.commit();
			}
		});

		return rootView;
	}

}
