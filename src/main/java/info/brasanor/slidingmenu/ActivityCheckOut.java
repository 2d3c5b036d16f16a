/*
 * Shows a checkout screen for one temporary order read from DatabaseHandler and lets the user
 * enter the collected amount. The order is then sent as a delimited text message, either by HTTP
 * POST through SendDataGprsMode or, when offline, as an encrypted SMS. onCreate fills the fields
 * from the temporary order row and attaches a TextWatcher that keeps the pending amount current.
 * The proceed button validates the input, builds the message and calls sentSms, which picks a path
 * from db.getMode() and connectivity. On success, saveDataToMain copies the temporary order and
 * its detail rows into the permanent tables, deletes the temporary data and opens a dialog that
 * returns to MainActivity.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

import utils.MCrypt;
import java.util.Collections;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.client.methods.HttpPost;

public class ActivityCheckOut extends Activity {
	DatabaseHandler db;
	String id, order_id, order_no;
	EditText Due_date, pending_amt, purchases_order_amt, addi_note,
			collected_amt, user_pos_id;
	Button btn_proceed, btn_cancel;
	RelativeLayout loadingbar;
	DecimalFormat format;
	/**
	 * onTextChanged sets orderAmount and collectedAmount, and afterTextChanged reads them; Android
	 * calls the two in that order for each edit, so penditngamt is built from the newest values.
	 */
	float orderAmount, collectedAmount, penditngamt;
	MCrypt mCrypt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);

		db = new DatabaseHandler(this);
		mCrypt = new MCrypt();
		loadingbar = (RelativeLayout) findViewById(R.id.loadingbar);
		// Prints at most three decimals and no trailing zeros, e.g. 60.0 becomes "60" and 12.5
		// stays "12.5".
		format = new DecimalFormat("##.###");
		Intent i = getIntent();
		id = i.getStringExtra("id");
		order_no = i.getStringExtra("order_no");
		// Column 0 of the first matching temporary order row is the id used to look up its detail
		// rows; if no row matches id and order_no, this get(0) fails and the screen does not open.
		order_id = db.getTempUserOrderAll(id, order_no).get(0).get(0);

		// Defaults to 0; only the value 1 also locks the collected amount and the note.
		int num = i.getIntExtra("num", 0);
		user_pos_id = (EditText) findViewById(R.id.user_pos_id);
		purchases_order_amt = (EditText) findViewById(R.id.purchases_order_amt);
		collected_amt = (EditText) findViewById(R.id.collected_amt);
		pending_amt = (EditText) findViewById(R.id.pending_amt);
		addi_note = (EditText) findViewById(R.id.addi_note);
		btn_proceed = (Button) findViewById(R.id.btn_proceed);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);

		user_pos_id.setEnabled(false);
		purchases_order_amt.setEnabled(false);
		pending_amt.setEnabled(false);

		if (num == 1) {
			collected_amt.setEnabled(false);
			addi_note.setEnabled(false);
		}

		// Column 1 of the temporary order is passed to getCustomerusername, and column 2 of that
		// result is shown.
		user_pos_id.setText(db
				.getCustomerusername(
						db.getTempUserOrderAll(id, order_no).get(0).get(1))
				.get(2));
		user_pos_id.setKeyListener(null);
		purchases_order_amt.setText(db.getTempUserOrderAll(id, order_no).get(0)
				.get(4));
		purchases_order_amt.setKeyListener(null);

		// Set before the watcher is attached below, so this first value neither raises the
		// over-limit dialog nor recomputes the pending amount; the pending amount is loaded from
		// column 6 instead.
		collected_amt.setText(db.getTempUserOrderAll(id, order_no).get(0)
				.get(5));

		pending_amt.setText(db.getTempUserOrderAll(id, order_no).get(0).get(6));
		collected_amt.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The order amount comes from column 4; empty or non-numeric text here makes
				// parseFloat throw.
				orderAmount = Float.parseFloat(purchases_order_amt.getText().toString());

				if (collected_amt.getText().length() > 0) {
					// "0" + the amount reads a lone "." (the start of ".5") as 0
					collectedAmount = Float.parseFloat("0" + collected_amt.getText().toString());
				} else {
					collectedAmount = 0;
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (collected_amt.getText().toString().length() > 0) {

					// Prefixing "0" turns "40" into "040" (still 40) and a lone "." into "0." (0).
					// Pressing OK clears the field, which fires the watcher again with empty text
					// and resets collectedAmount to 0.
					if (Float.valueOf(purchases_order_amt.getText().toString()) < Float
							.valueOf("0" + collected_amt.getText().toString())) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ActivityCheckOut.this);
						builder.setCancelable(false)
								.setMessage(
										"Collected amount not greater than total net amount.")
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												collected_amt.setText("");
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				// Runs even while the over-limit dialog is open. Example: order 100, collected 40
				// gives 60 and shows the pending row; collected 100 gives 0 and hides it.
				penditngamt = orderAmount - collectedAmount;
				if (penditngamt > 0)
					((LinearLayout) findViewById(R.id.pending_layout))
							.setVisibility(View.VISIBLE);
				else
					((LinearLayout) findViewById(R.id.pending_layout))
							.setVisibility(View.GONE);

				pending_amt.setText(format.format(penditngamt));

			}
		});

		addi_note.setText(db.getTempUserOrderAll(id, order_no).get(0).get(11));

		btn_proceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeats the over-limit test from the watcher so an amount above the order total
				// is never sent.
				if (check_validation()) {

					String order_id = db.getTempUserOrderAll(id, order_no)
							.get(0).get(0);
					String kit_name = db.getTempUserOrderAll(id, order_no)
							.get(0).get(12);
					List<String> kit = new ArrayList<String>();
					kit = Arrays.asList(kit_name.split(","));

					// Builds "<config col 13> <ORDER_KEYWORD> <customer>~<order
					// amount>~<collected>|", then for each kit its detail column-5 values joined
					// by "-", then ":" and the kit name and "|". Example with kits "A,B", where A
					// has values 5 and 3 and B has 2: "...~100~40|5-3:A|2:B!" followed by
					// order_no.
					String msgtxt = db.getConfigData().get(0).get(13) + " "+ DatabaseHandler.ORDER_KEYWORD +" "
							+ db.getTempUserOrderAll(id, order_no).get(0)
									.get(1)
							+ "~"
							+ db.getTempUserOrderAll(id, order_no).get(0)
									.get(4)
							+ "~"
							+ collected_amt.getText().toString() + "|";

					for (int i = 0; i < kit.size(); i++) {
						for (int j = 0; j < db.getTempUserOrderDetail(
								order_id, kit.get(i)).size(); j++) {
							msgtxt += db.getTempUserOrderDetail(order_id,
									kit.get(i)).get(j).get(5)
									+ "-";
						}

						// Drops the trailing "-"; a kit with no detail rows loses the "|" before
						// it instead.
						msgtxt = msgtxt.substring(0, msgtxt.length() - 1);
						msgtxt += ":";
						msgtxt += kit.get(i) + "|";
					}
					// Replaces the last "|" with the "!" that comes before order_no.
					msgtxt = msgtxt.substring(0, msgtxt.length() - 1);
					msgtxt += "!";
					msgtxt += order_no;
					
					 // Failures in sentSms are only printed, so the user sees no message for them.
					 try {
						sentSms(msgtxt);
					} catch (Exception e) {
						e.printStackTrace();
					}
					 
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(btn_proceed
							.getApplicationWindowToken(), 0);

				}

			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert("Do you really want to cancel this order?", "AddPO");
			}
		});
	}

	public boolean check_validation() {
		if (collected_amt.getText().toString().length() > 0) {
			if (Float.valueOf(purchases_order_amt.getText().toString()) < Float
					.valueOf("0" + collected_amt.getText().toString())) {
				alert("Collected amount not greater than total net amount.","msg");
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	public void sentSms(String text) throws Exception {
		// Space and ":" are percent-encoded by hand so the timestamp can go straight into the
		// query string.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
				Calendar.getInstance().getTime()).replace(" ", "%20")
				.replace(":", "%3A");

		try {
			text = URLEncoder.encode(text, "utf-8");
			// URLEncoder writes spaces as "+"; a literal "+" in the text was already encoded as
			// %2B, so only spaces become %20.
			text = text.replace("+", "%20");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The timestamp is appended directly after SEND_DATA_FROM_GPRS. The username is column 2
		// of getUserInfo(). The one-argument URLEncoder.encode for the remark uses the platform
		// default charset.
		String finalData = DatabaseHandler.SEND_DATA_FROM_GPRS + timestamp + "&ace_msg="
				+ text + "&username=" + db.getUserInfo().get(2)
				+ "&mode=GPRS"+ "&remark="+URLEncoder.encode(addi_note.getText().toString());
		
		final String encodedata = DatabaseHandler.BASE_URL + finalData;
		
		// Mode "2" posts over HTTP when online and otherwise asks before sending an SMS. In any
		// other mode, when online, the user is asked about switching, and both answers post over
		// HTTP. When offline, the order is saved and sent by SMS without asking.
		if(db.getMode().equals("2")){
			if(DatabaseHandler.isConnectingToInternet(this))
			{
				loadingbar.setVisibility(View.VISIBLE);
            	if (!encodedata.equals(""))
            		new SendDataGprsMode().execute(
						encodedata);
				else {
					Toast.makeText(getApplicationContext(),
							"Technical Issue", Toast.LENGTH_SHORT).show();
				}
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle(getString(R.string.ask_for_sms_title));
				builder.setMessage(getString(R.string.ask_for_sms_message));
				// This SMS payload is the encoded text plus a space and db.randomAlphaNumeric(),
				// encrypted with mCrypt and hex-encoded; the offline path in the other mode
				// encrypts the text alone.
				final String s = text + " " +  db.randomAlphaNumeric();
				final String encrytData = MCrypt.bytesToHex(mCrypt.encrypt(s));
				builder.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						// The order is moved into the permanent tables before the SMS call,
						// whether or not a getVmn("1") row exists to send to.
						saveDataToMain("Order Request Sent Successfully");
	                     // Column 2 of the first getVmn("1") row is the first argument to sendSMS.
	                     if(db.getVmn("1").size() > 0)
	                    	 DatabaseHandler.sendSMS(db.getVmn("1").get(0).get(2),encrytData,getApplicationContext());
	                     else
	                    	 Toast.makeText(getApplicationContext(),
	                    			 "No VMN Set", Toast.LENGTH_SHORT).show();
	                }
				});
				builder.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else{
			if(DatabaseHandler.isConnectingToInternet(this))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle(getString(R.string.ask_for_internet_title));
				builder.setMessage(getString(R.string.ask_for_internet_message));
				builder.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
	                     	// Stored, so later sends go straight to the mode "2" branch.
	                     	db.setMode("2");
	                     	
	                     	loadingbar.setVisibility(View.VISIBLE);
	                     	if (!encodedata.equals(""))
			            		new SendDataGprsMode().execute(
										encodedata);
							else {
								Toast.makeText(getApplicationContext(),
										"Technical Issue", Toast.LENGTH_SHORT).show();
							}
	                }
				});
				builder.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						loadingbar.setVisibility(View.VISIBLE);
		             	if (!encodedata.equals(""))
		            		new SendDataGprsMode().execute(
									encodedata);
						else {
							Toast.makeText(getApplicationContext(),
									"Technical Issue", Toast.LENGTH_SHORT).show();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else{
				saveDataToMain("Order Request Sent Successfully");
				final String encrytData = MCrypt.bytesToHex(mCrypt.encrypt(text));
				if(db.getVmn("1").size() > 0)
		        	 DatabaseHandler.sendSMS(db.getVmn("1").get(0).get(2),encrytData,getApplicationContext());
		        else
					Toast.makeText(getApplicationContext(),
							"No VMN Set", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * doInBackground runs the POST off the UI thread; onPostExecute runs back on the UI thread,
	 * where it hides the loading bar and handles the reply.
	 */
	public class SendDataGprsMode extends AsyncTask<String, Void, String> {
		String data;
		protected String doInBackground(String... params) {
			// Getting URL to send data
			String url = params[0];
			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(url);

			try {
				// The form body carries one field, taken from column 11 of getUserInfo(). If
				// execute throws, data stays null and onPostExecute shows "Technical Server
				// Error".
				httpPost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password", db.getUserInfo().get(11))), "UTF-8"));
				data = httpClient.execute(httpPost,
						new BasicResponseHandler());
				Log.d("RESPONCE...", data);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return data;
		}

		protected void onPostExecute(String result) {
			loadingbar.setVisibility(View.GONE);

			if (result != null) {
				try {
					// The reply must be a JSON array whose first object holds RESPONSE and
					// RESPONSE_MSG. "true" in any case saves the order and goes home; any other
					// value shows RESPONSE_MSG in a dialog that only closes. Malformed JSON is
					// only logged.
					JSONArray jArray = new JSONArray(result);
					JSONObject jObject = jArray.getJSONObject(0);

					if (jObject.getString("RESPONSE").equalsIgnoreCase("true")) {
						saveDataToMain(jObject.getString("RESPONSE_MSG"));

					} else {
						alert(jObject.getString("RESPONSE_MSG"),"msg");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Technical Server Error", Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	
	/**
	 * Every read below uses the temporary tables, so deleteTempUserOrder has to stay last.
	 */
	public void saveDataToMain(String message){
		List<String> collection_update = new ArrayList<String>();
		collection_update.add(collected_amt.getText().toString());
		collection_update.add(pending_amt.getText().toString());
		collection_update.add(addi_note.getText().toString());
		db.UpdateUserOrderCollectionAmt(order_no,collection_update);
		
		// Credit limit minus the collected amount in column 5, which was updated just above.
		// Example: limit 500 and collected "40" give "460.00". The "0" prefix makes an empty
		// amount count as 0, and Locale.US keeps "." as the decimal point.
		String Net = String.format(Locale.US, "%.2f",Float.valueOf(Float.valueOf(db.getcreditlimit()).floatValue() - Float.valueOf("0" + db.getTempUserOrderAll(id, order_no).get(0).get(5)).floatValue()));
		db.setCreditBalance(Net);
		
		
		// set Final Order
		List<String> suborder = new ArrayList<String>();
		// setUserOrder receives columns in this fixed order, with the status "Pending" appended
		// last.
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(1));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(2));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(3));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(4));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(5));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(6));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(7));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(11));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(12));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(20));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(9));
		suborder.add(db.getTempUserOrderAll(id, order_no).get(0).get(21));
		suborder.add("Pending");
		db.deleteUserOrder(order_no);
		db.setUserOrder(suborder);

		// set Order Details
		String kit_name = db.getTempUserOrderAll(id, order_no).get(0).get(12);
		List<String> kit = new ArrayList<String>();
		kit = Arrays.asList(kit_name.split(","));

		for (int i = 0; i < kit.size(); i++) {
			for (int j = 0; j < db.getTempUserOrderDetail(order_id,
					kit.get(i)).size(); j++) {
				List<String> kitlist = new ArrayList<String>();
				// Read after setUserOrder, so each detail row is linked to the id of the permanent
				// order just written.
				kitlist.add(db.getUserOrderID(order_no).get(0));
				kitlist.add(db.getTempUserOrderDetail(order_id, kit.get(i)).get(
						j).get(2));
				kitlist.add(db.getTempUserOrderDetail(order_id, kit.get(i))
						.get(j).get(3));
				kitlist.add(db.getTempUserOrderDetail(order_id, kit.get(i))
						.get(j).get(4));
				kitlist.add(db.getTempUserOrderDetail(order_id, kit.get(i))
						.get(j).get(5));
				kitlist.add(db.getTempUserOrderDetail(order_id, kit.get(i))
						.get(j).get(6));
				kitlist.add(db.getTempUserOrderDetail(order_id, kit.get(i))
						.get(j).get(7));
				kitlist.add(db.getTempUserOrderDetail(order_id, kit.get(i))
						.get(j).get(8));
				kitlist.add(db.getTempUserOrderDetail(order_id, kit.get(i))
						.get(j).get(9));
				db.setUserOrderDetail(kitlist);
			}
		}
		db.deleteTempUserOrder();
		alert(message, "home");
	}

	/**
	 * The tag "msg" only closes the dialog. Any other tag opens MainActivity with that tag as the
	 * "Tag" extra and finishes this screen. "AddPO" also adds a Cancel button, which keeps the
	 * user on the checkout screen.
	 */
	public void alert(String message, final String tag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (tag.equalsIgnoreCase("msg")) {
							dialog.cancel();
						} else {
							Intent intent = new Intent(ActivityCheckOut.this,
									MainActivity.class);
							intent.putExtra("Tag", tag);
							startActivity(intent);
							finish();
							dialog.cancel();
						}
					}
				});
		if (tag.equalsIgnoreCase("AddPO")) {
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Back asks for confirmation first; the screen closes only through OK, which goes to
	 * MainActivity with tag "AddPO".
	 */
	public void onBackPressed() {
		alert("Do you really want to cancel this order?", "AddPO");
	}

}
