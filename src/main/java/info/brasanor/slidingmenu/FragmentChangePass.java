/*
 * Checks a password change on screen and hands it to SyncronizeData for sending. The proceed
 * button calls changePassword, which validates the new and retyped entries and compares the old
 * entry with the password held in the local user info. On a match it passes a target built from
 * DatabaseHandler.CHANGE_PASS plus user info index 2, along with both passwords, to sycnUserPass.
 * Nothing is written locally here, and the fields are cleared right after the hand-off without a
 * message from this class.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import payit.et.wallet.R;

public class FragmentChangePass extends Fragment{
	EditText oldpass;
	EditText newpass;
	EditText retypepass;
	DatabaseHandler db;
	TextView btn_proceed;
	
	/**
	 * Created with the "main" tag in onCreateView. Its sycnUserPass call carries out the actual
	 * change.
	 */
	SyncronizeData sync;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		View rootView = inflater.inflate(R.layout.fragment_change_password,
				container, false);
		
		db = new DatabaseHandler(getActivity());
		sync = new SyncronizeData(getActivity(), "main");
		
		MainActivity.txt_heading.setText(getString(R.string.lbl_change_password));
		((TextView)rootView.findViewById(R.id.window_name)).setText(getString(R.string.lbl_change_password));
		((ImageView)rootView.findViewById(R.id.window_icon)).setBackgroundResource(R.drawable.changepassword);
		
		oldpass = (EditText)rootView.findViewById(R.id.oldpass);
		newpass = (EditText)rootView.findViewById(R.id.newpass);
		retypepass = (EditText)rootView.findViewById(R.id.retypepass);
		
		btn_proceed = (TextView)rootView.findViewById(R.id.btn_proceed);
		btn_proceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePassword(null);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(btn_proceed.getApplicationWindowToken(), 0);
			}
		});
		
		return rootView;
	}
	
	public void changePassword(@SuppressWarnings("unused") View view){
		
		// Same rule as for the app PIN: matching entries of 6 to 20 characters. For example,
		// "abc12" (5 characters) is rejected before the old password is even checked.
		if(newpass.getText().toString().equals(retypepass.getText().toString()) && !newpass.getText().toString().equals("") && (newpass.getText().toString().length()>=6 && newpass.getText().toString().length()<=20) ){
			
			// The old entry must equal index 11 of getUserInfo exactly, including case.
			if(oldpass.getText().toString().equals(db.getUserInfo().get(11))){					
				sync.sycnUserPass(DatabaseHandler.CHANGE_PASS+db.getUserInfo().get(2), oldpass.getText().toString(), newpass.getText().toString());
				
				// The fields are emptied whether or not the sync later succeeds. Any outcome
				// message has to come from SyncronizeData.
				oldpass.setText("");
				newpass.setText("");
				retypepass.setText("");
				
			}else{
				alert("Wrong Old Pin");
			}
		}else{
			alert("Retype password and Length bitween(6 to 20)");
		}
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
}
