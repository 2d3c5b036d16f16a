/*
 * The send button reads the three fields, checks the amount and builds a query URL for
 * FUND_TRANSFER. SendTransfer then posts the stored password as a form field while the shared
 * progress dialog shows. The one DatabaseHandler supplies the username (user info [2]), the
 * password ([11]), the credit limit and that dialog. When the reply arrives, the server's message
 * is always shown in a dialog; on success the fields are also cleared and the stored balance
 * lowered.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import payit.et.wallet.R;
import java.util.Collections;

/**
 * Moves wallet balance to another user: receiver's username, amount and note, sent through
 * FUND_TRANSFER; on the server's yes the local balance goes down by the amount.
 */
public class FundTransferFragment extends Fragment {

	/**
	 * This is created in onCreateView. Both send and SendTransfer use it, so neither can run
	 * before the view exists.
	 */
	DatabaseHandler db;
	EditText receiver, amount, note;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_fund_transfer, container, false);
		db = new DatabaseHandler(getActivity());
		receiver = (EditText) rootView.findViewById(R.id.fund_transfer_receiver);
		amount = (EditText) rootView.findViewById(R.id.fund_transfer_amount);
		note = (EditText) rootView.findViewById(R.id.fund_transfer_note);
		rootView.findViewById(R.id.fund_transfer_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		return rootView;
	}

	void send() {
		String value = amount.getText().toString().trim();
		// The amount must be non-empty and at most 100000. For example, "100000" passes and
		// "100001" is refused before any network check.
		if (value.equals("")) {
			alert("Please Enter Amount");
		} else if (Long.parseLong(value) > 100000) {
			alert("Amount Limit 100000 more then cant proceed !");
		} else if (!DatabaseHandler.isConnectingToInternet(getActivity())) {
			alert("Please check your internet connection.");
		} else {
			try {
				// The username, receiver, amount and remark travel in the query string, each UTF-8
				// percent-encoded. The password stays out of the URL and goes in the POST form.
				String url = DatabaseHandler.FUND_TRANSFER + "username=" + encode(db.getUserInfo().get(2))
						+ "&receiver=" + encode(receiver.getText().toString().trim())
						+ "&amount=" + encode(value) + "&remark=" + encode(note.getText().toString().trim());
				new SendTransfer().execute(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String encode(String text) throws Exception {
		// URLEncoder writes spaces as "+", as forms do. The replace turns them into %20, so "rent
		// june" is sent as "rent%20june". A literal plus was already encoded as %2B, so the
		// replace leaves it alone.
		return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
	}

	class SendTransfer extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			db.progressbar.setTitle("Submitting...");
			db.progressbar.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			// This runs on the worker thread and sends user info [11] as the "pass" form field.
			return new ConnectionBuilder().methodPost(urls[0], Collections.singletonMap("pass", db.getUserInfo().get(11)));
		}

		@Override
		protected void onPostExecute(String respo) {
			// The dialog is dismissed first, so it comes down even when the fragment is gone and
			// the rest is skipped.
			db.progressbar.dismiss();
			// If the fragment was detached while the request ran, getActivity would have no
			// activity for the dialog, so nothing else runs.
			if (!isAdded()) {
				return;
			}
			try {
				// The reply is read as a JSON array whose first object holds RESPONSE and
				// RESPONSE_MSG. A null or malformed body ends in the catch.
				JSONObject json = new JSONArray(respo).getJSONObject(0);
				if (json.getString("RESPONSE").equalsIgnoreCase("true")) {
					// The new balance is the credit limit minus the amount still in the field; for
					// example, "1500" and "250" store "1250.0". This must run before the fields
					// are cleared, because it reads amount.
					db.setCreditBalance("" + (Float.valueOf(db.getcreditlimit()) - Float.valueOf(amount.getText().toString().trim())));
					receiver.setText("");
					amount.setText("");
					note.setText("");
				}
				// This line is reached for both outcomes, so a refusal also shows the server's
				// message.
				alert(json.getString("RESPONSE_MSG"));
			} catch (Exception e) {
				alert("Technical Server Error");
			}
		}
	}

	void alert(String message) {
		new AlertDialog.Builder(getActivity()).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
