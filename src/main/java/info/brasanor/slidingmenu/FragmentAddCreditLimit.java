/*
 * Lets the user ask for a higher credit limit by entering an amount and a remark, and sends the
 * request either as an HTTP POST or as an encrypted SMS, depending on the mode stored in
 * DatabaseHandler. The proceed button calls addcredit, which checks the amount and picks the path.
 * The HTTP path builds a URL and hands it to SendDataGprsMode, which posts it off the main thread
 * and shows the JSON reply through alert. The shared MainActivity waiting view is shown before the
 * post and hidden when the task ends, and the input fields are cleared after an SMS send or a
 * successful HTTP reply.
 */
package info.brasanor.slidingmenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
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

@SuppressLint("NewApi")
public class FragmentAddCreditLimit extends Fragment {
	
	View rootView;
	TextView btn_proceed,counter;
	DatabaseHandler db;
	String parent;
	TextView txt_skip;
	EditText credit,remark; 
	TextView textapppin;
	MCrypt mCrypt ;
	
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_request_credit_limit, container,	false);
		db = new DatabaseHandler(getActivity());
		mCrypt= new MCrypt();
		
		MainActivity.txt_heading.setText("Increase Credit Limit");
		((TextView) rootView.findViewById(R.id.window_name)).setText("Increase Credit Limit");
		((ImageView) rootView.findViewById(R.id.window_icon)).setBackgroundResource(R.drawable.fund_request);
		btn_proceed = (TextView) rootView.findViewById(R.id.btn_proceed);
		
		// Any exception from addcredit is only printed, so the keyboard is hidden whether or not
		// the request was built.
		btn_proceed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				try {
					addcredit(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(btn_proceed.getApplicationWindowToken(), 0);
			}
		});
		// remark input with a character counter
		credit = (EditText) rootView.findViewById(R.id.credit);
		remark   = (EditText) rootView.findViewById(R.id.remark); 
		counter  = (TextView) rootView.findViewById(R.id.counter);
		// Shows the remark length against 140 at start, so the counter is right before the first
		// edit.
		counter.setText(remark.getText().length() +"/140");
		
		remark.addTextChangedListener(new TextWatcher() {
			
			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				counter.setText(remark.getText().length() +"/140");
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		return rootView;


	}
	
	/**
	 * An empty amount only raises an alert and sends nothing. Mode "2" takes the HTTP path; any
	 * other mode value takes the SMS path, which alerts at once without waiting for a reply.
	 */
	public  void addcredit(View view) throws Exception{

		if(credit.getText().toString().equals("")){
			alert("Please Enter Credit");
		}else{
			if(db.getMode().equals("2")){
				MainActivity.waiting.setVisibility(View.VISIBLE);
				// directly network call
				final Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String formattedDate = df.format(c.getTime());
				// The timestamp is escaped by hand before going into the query string, so
				// "09:30:00" becomes "09%3A30%3A00" and the space before it becomes %20.
				formattedDate = formattedDate.replace(" ", "%20");
				formattedDate= formattedDate.replace(":", "%3A");	
				String requestUrl = db.BASE_URL+db.SEND_DATA_FROM_GPRS+formattedDate+"&ace_msg="+db.INC_KEYWORD+" "+encodeParam(credit.getText().toString())
						+ " "+encodeParam(remark.getText().toString())+ "&username="+encodeParam(db.getUserInfo().get(2))+"&mode=GPRS";
				// Turns the spaces joining the keyword, amount and remark into %20. The
				// user-entered parts were already encoded by encodeParam.
				requestUrl = requestUrl.replace(" ", "%20");
				new SendDataGprsMode().execute(requestUrl);

			}else{
				// The SMS text is the configured prefix, the keyword, the amount, the remark and a
				// random suffix, separated by single spaces. It is encrypted with MCrypt and
				// hex-encoded before sending.
				String smsprefix =	db.getConfigData().get(0).get(13);
				String smstext = smsprefix+" "+db.INC_KEYWORD+" "+credit.getText().toString()+" "+remark.getText().toString();
				String rand = db.randomAlphaNumeric();
				smstext = smstext + " " + rand;
				String message = MCrypt.bytesToHex(mCrypt.encrypt(smstext));
				String sp_number = db.getVmn("1").get(0).get(2);
				db.sendSMS(sp_number, message, getActivity());
				// The fields are cleared and the alert is shown once sendSMS returns. No delivery
				// result is checked here.
				credit.setText("");
				remark.setText("");
				alert("Your credit limit extend request send.");
			}
		}	
	}	
	/**
	 * URLEncoder writes a space as "+", so that is swapped for %20. For example, "need more"
	 * becomes "need%20more". A literal "+" is first encoded as %2B, so the swap does not touch it.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}
	public void alert(String alert){
		AlertDialog.Builder alertnew = new AlertDialog.Builder(getActivity());
		alertnew.setMessage(alert)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertnew.create();
		alertDialog.show();

	}
	// sends the request in GPRS mode
	public class SendDataGprsMode extends AsyncTask<String,Void,Void>{
		/**
		 * Holds the response body for onPostExecute. It stays null if the request threw, because
		 * both exception handlers only print.
		 */
		String data;
		@Override
		protected Void doInBackground(String... urls) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost request = new HttpPost(urls[0]);
			ResponseHandler<String> handler = new BasicResponseHandler();
			try {
				// Sends the stored password as a form field in the POST body rather than in the
				// URL.
				request.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password", db.getUserInfo().get(11))), "UTF-8"));
				data = httpclient.execute(request, handler);
				Log.d("RESPONCE...", data);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			MainActivity.waiting.setVisibility(View.GONE);
			// The waiting view is hidden before this check, so it goes away even when the request
			// failed or the fragment has lost its activity, which alert needs.
			if (data == null || getActivity() == null) {
				return;
			}
			try {
				JSONObject json = null;
				// Expects a JSON array whose first object has RESPONSE and RESPONSE_MSG. Only a
				// RESPONSE of "true", in any letter case, clears the fields, and the message is
				// shown either way.
				JSONArray json_ary = new JSONArray(data);
				json = json_ary.getJSONObject(0);
				String value = json.getString("RESPONSE");
				if (value.equalsIgnoreCase("true")) {
					credit.setText("");
					remark.setText("");
					alert(json.getString("RESPONSE_MSG"));
				} else {
					alert(json.getString("RESPONSE_MSG"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
