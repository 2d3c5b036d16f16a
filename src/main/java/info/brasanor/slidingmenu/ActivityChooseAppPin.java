/*
 * Lets the user choose a PIN, typed twice, or skip, and in both cases stores the choice with
 * db.setApp_pin and opens ActivityAppPin. Proceed stores the typed PIN with the flag "true"; skip
 * stores a fixed value with "false". Either way finish() removes this screen, so Back does not
 * return to it.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import payit.et.wallet.R;

public class ActivityChooseAppPin extends Activity{

	DatabaseHandler db;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_app_pin);
		
		db = new DatabaseHandler(this);
		
		final EditText pin = (EditText)findViewById(R.id.pin);
		final EditText confirm_pin = (EditText)findViewById(R.id.confirm_pin);
		final Button btn_proceed = (Button)findViewById(R.id.btn_proceed);
		final Button btn_skip = (Button)findViewById(R.id.btn_skip);
		
		btn_proceed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// length > 5 means six or more characters, and both fields must meet it before
				// they are compared for equality; a failure at either step shows the same message.
				if(pin.getText().toString().length() > 5 && confirm_pin.getText().toString().length() > 5){
					if(pin.getText().toString().equals(confirm_pin.getText().toString())){
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(btn_proceed.getApplicationWindowToken(), 0);
						db.setApp_pin(pin.getText().toString(), "true");
						
						Intent intent = new Intent(ActivityChooseAppPin.this,ActivityAppPin.class);
						startActivity(intent);
						finish();
					}else{
						alert("Please Enter Same confirm number or minimum length Six.");
					}
				}else{
					alert("Please Enter Same confirm number or minimum length Six.");
				}
			}
		});
		
		btn_skip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(btn_skip.getApplicationWindowToken(), 0);
				// Stored with the flag "false", unlike the "true" saved by proceed.
				db.setApp_pin("123456", "false");
				
				Intent intent = new Intent(ActivityChooseAppPin.this,ActivityAppPin.class);
				startActivity(intent);
				finish();
			}
		});
		
	}
	
	/**
	 * Only dismisses; the user stays on this screen to retry.
	 */
	public void alert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
