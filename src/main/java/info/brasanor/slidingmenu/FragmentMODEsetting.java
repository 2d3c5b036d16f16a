/*
 * Lets the user choose between SMS and GPRS mode, stored through DatabaseHandler as "1" or "2".
 * onCreateView checks the radio button for the saved mode. The set button reads the group's
 * selection, saves the matching code and confirms with a dialog. A separate helper checks four SMS
 * and phone-state permissions and requests any that are missing in a single batch.
 */
package info.brasanor.slidingmenu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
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

import java.util.ArrayList;
import java.util.List;

import payit.et.wallet.R;

@SuppressLint("SimpleDateFormat")
public class FragmentMODEsetting extends Fragment {
	/**
	 * Request code sent with the batch permission request, so the result callback can tell this
	 * request apart from others.
	 */
	private static final int MY_PERMISSIONS_REQUEST = 10;
	TextView Total_quantity_all,total_amount_all,total_net_amount_all;

	List<List<List<List<String>>>> UserPlanExt;
	/**
	 * Static, so it is shared by every instance and replaced each time a view is created.
	 */
	static DatabaseHandler db;

	EditText note,collected_amt;
	LinearLayout container2;
	TextView setmode;
	View rootView;

	static Spinner spinner2;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mode,
				container, false);
		
		db = new DatabaseHandler(getActivity());
		
		MainActivity.txt_heading.setText(getString(R.string.lbl_mode_setting));
		((TextView)rootView.findViewById(R.id.window_name)).setText(getString(R.string.lbl_mode_setting));
		((ImageView)rootView.findViewById(R.id.window_icon)).setBackgroundResource(R.drawable.mode);
		
		setmode = (TextView)rootView.findViewById(R.id.setmode);
		
		RadioButton sms = (RadioButton)rootView.findViewById(R.id.sms);
		RadioButton gprs = (RadioButton)rootView.findViewById(R.id.gprs);
		// Only "2" selects GPRS. Any other stored value, including an empty one, shows SMS as
		// checked.
		if(db.getMode().equals("2")){
			gprs.setChecked(true);
		}else {
			sms.setChecked(true);
		}
		
		setmode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The group is looked up at click time, so it reflects the user's current choice
				// rather than the state at creation.
				RadioGroup radiomode = (RadioGroup)rootView.findViewById(R.id.moderadiogroup);
				int selectedId = 0;
				try{
					selectedId = radiomode.getCheckedRadioButtonId();
				}catch(Exception e){}
		 
				// getCheckedRadioButtonId returns -1 when nothing is checked, and the catch leaves
				// 0. Either value falls to default, so nothing is saved and no dialog appears.
				switch (selectedId) {
				case R.id.sms:
					
					// Saving happens only on this button; changing the radio selection alone does
					// not touch the database.
					db.setMode("1");
					alert("SMS mode");
					break;
				case R.id.gprs:
					db.setMode("2");
					alert("GPRS mode");
					break;
				default:
					break;
				}
			}
		});
		
		
		return rootView;
	}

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
	
	/**
	 * Returns true only when all four permissions are already granted. Otherwise it requests just
	 * the missing ones together under MY_PERMISSIONS_REQUEST and returns false; the user's answer
	 * arrives later through the activity's permission result callback.
	 */
	private boolean checkAndRequestPermissions() {
		int send_sms = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS);
		int read_sms = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS);
		int receive_sms = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS);
		int phonestate = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if (phonestate != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		}

		if (send_sms != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
		}
		if (read_sms != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_SMS);
		}

		if (receive_sms != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.RECEIVE_SMS);
		}

		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MY_PERMISSIONS_REQUEST);
			return false;
		}

		return true;
	}
}
