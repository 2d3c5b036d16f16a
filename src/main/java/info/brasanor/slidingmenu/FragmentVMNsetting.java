/*
 * Lists the VMN entries stored in DatabaseHandler as radio buttons and saves the chosen one
 * through setVmn. Each button shows column 2 of its row and starts checked when column 5 is "1".
 * Tapping setvmn passes the checked button's label to the database and confirms with a dialog.
 */
package info.brasanor.slidingmenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import payit.et.wallet.R;

@SuppressLint("SimpleDateFormat")
public class FragmentVMNsetting extends Fragment {

	static DatabaseHandler db;
	static Spinner spinner2;
	LinearLayout container2;
	List<List<List<List<String>>>> UserPlanExt;
	TextView total_amount_all;
	TextView total_net_amount_all;
	TextView Total_quantity_all;
	EditText collected_amt, note;

	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_vmn, container, false);
		db = new DatabaseHandler(getActivity());
		MainActivity.txt_heading
				.setText(getString(R.string.lbl_vmn_stting));
		TextView window_name = (TextView) rootView
				.findViewById(R.id.window_name);
		window_name.setText(getString(R.string.lbl_vmn_stting));

		ImageView window_icon = (ImageView) rootView
				.findViewById(R.id.window_icon);
		window_icon.setBackgroundResource(R.drawable.vmn);
		final RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.vmnradiogroup);
		// Existing children are removed first, so the group shows exactly one button per row of
		// getVmn().
		radioGroup.removeAllViews();
		for (int i=0; i<db.getVmn().size();i++){
			RadioButton radioButton = new RadioButton(rootView.getContext());
			// Ids start at 1 because getCheckedRadioButtonId returns -1 when nothing is checked,
			// and the same id is later looked up in rootView.
			radioButton.setId((i+1));
			radioButton.setText(db.getVmn().get(i).get(2));
			Log.d("VMN...Length", radioButton.getText().length()+"");
			radioButton.setTextColor(Color.parseColor("#000000"));
			radioButton.setTextSize(18);
			// If several rows have "1" in column 5, RadioGroup keeps the checked button that was
			// added last and unchecks the earlier ones.
			if(db.getVmn().get(i).get(5).equals("1")){
				radioButton.setChecked(true);
			}
			radioGroup.addView(radioButton);
		}

		TextView setvmn = (TextView) rootView.findViewById(R.id.setvmn);

		setvmn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int selectedId = radioGroup.getCheckedRadioButtonId();
			 	RadioButton radioButton = (RadioButton) rootView.findViewById(selectedId);
			 	// nothing selected
			 	if (radioButton == null) {
			 		return;
			 	}
			 	Log.d("checkedRadioButton", ""+radioButton.getText().toString());
			 	// The chosen label is sent first with "0" and then with "1"; "1" is the value that
			 	// makes a row start checked when this screen is built.
			 	db.setVmn(radioButton.getText().toString(),"0");
			 	db.setVmn(radioButton.getText().toString(),"1");
				alert("Vmn changed...");
			}
		});
		return rootView;
	}

	/**
	 * Shows the message in a dialog with one button, and OK simply cancels the dialog.
	 */
	public void alert(String message) {// For Dialog Box
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

}
