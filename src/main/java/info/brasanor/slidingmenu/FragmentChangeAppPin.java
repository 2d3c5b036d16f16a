/*
 * Lets the user replace the stored app PIN and turn PIN protection on or off, with both values
 * kept through DatabaseHandler. onCreateView reads the stored PIN pair once into appPin, sets the
 * radio buttons from its flag and wires the proceed button to changepin. changepin checks the
 * typed values against appPin, writes the new PIN and reloads appPin, so a second change on the
 * same screen is compared against the new value. The radio group writes the flag straight to the
 * database and keeps whatever PIN is currently stored.
 */
package info.brasanor.slidingmenu;

import android.annotation.SuppressLint;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import payit.et.wallet.R;

@SuppressLint("NewApi")
public class FragmentChangeAppPin extends Fragment{
	EditText oldpin;
	EditText newpin;
	EditText retypepin;
	DatabaseHandler db;
	TextView btn_proceed;
	
	/**
	 * Pair read from getAppPin. Index 0 is the PIN that the old-PIN field must match. Index 1 is
	 * compared with "true" to choose which radio button starts checked.
	 */
	String[] appPin;
	View rootView;
	String parent;
	TextView  textapppin;
	TextView txt_skip;
	RadioButton enable,disable;
	private RadioGroup radioAppPinGroup;
	   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.activity_applicationpinfragment,
				container, false);
		
		db = new DatabaseHandler(getActivity());
		radioAppPinGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
	
		MainActivity.txt_heading.setText("Change App Pin");
		((TextView)rootView.findViewById(R.id.window_name)).setText("Change App Pin");
		((ImageView)rootView.findViewById(R.id.window_icon)).setBackgroundResource(R.drawable.app_pin);
		
		btn_proceed = (TextView)rootView.findViewById(R.id.btn_proceed);
		btn_proceed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The view argument is never read, so null is passed. Any dialog is raised before
				// the keyboard is hidden.
				changepin(null);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(btn_proceed.getApplicationWindowToken(), 0);
			}
		});
		oldpin = (EditText)rootView.findViewById(R.id.oldpin);
		newpin = (EditText)rootView.findViewById(R.id.newpin);
		retypepin = (EditText)rootView.findViewById(R.id.retypepin);
		
		enable = (RadioButton)rootView.findViewById(R.id.enable);
		disable = (RadioButton)rootView.findViewById(R.id.disable);
		
		// The radio buttons are set before the change listener is attached below, so restoring the
		// saved state does not write it back to the database.
		appPin = db.getAppPin();
		if(appPin[1].equals("true")){
			enable.setChecked(true);
		}else {
			disable.setChecked(true);
		} 
		radioAppPinGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.enable){
					// Reads the PIN fresh from the database instead of from appPin, so only the
					// flag changes and the PIN stays as stored.
					db.setApp_pin(db.getAppPin()[0],"true");
				}else if(checkedId == R.id.disable){
					db.setApp_pin(db.getAppPin()[0],"false");
				}
			}
		});		
		return rootView;
	}
	public void changepin(@SuppressWarnings("unused") View view){
		
		// The new and retyped entries must match and be 6 to 20 characters long. For example,
		// "12345" fails on length, while "123456" typed twice passes on to the old-PIN check.
		if(newpin.getText().toString().equals(retypepin.getText().toString()) && !newpin.getText().toString().equals("") && (newpin.getText().toString().length()>=6 && newpin.getText().toString().length()<=20) ){
			
			if(oldpin.getText().toString().equals(appPin[0])){
				// A successful change always stores the flag as "true", so protection ends up
				// enabled even when disable was checked.
				db.setApp_pin(newpin.getText().toString(),"true");
				// Refreshes the cached pair so the next old-PIN comparison uses the PIN just
				// saved.
				appPin = db.getAppPin();
				oldpin.setText("");
				newpin.setText("");
				retypepin.setText("");
								
				alert("Pin Saved!!!");
				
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
