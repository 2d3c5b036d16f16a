/*
 * Fetches the user's stock report from the server and shows it as an expandable list, with one
 * group per operator and one child row per denomination. When the device is online and locally
 * recorded used PIN serials are pending, updatePinStatus posts them first and starts StockView
 * when it finishes. Otherwise StockView runs directly, and the synchronize button runs it again.
 * StockView fills mainList and supermainList at matching indexes in the background, and its
 * onPostExecute pairs them by index into listDataChild for ExpandableListAdapterOfStockView.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import java.util.Collections;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class FragmentStockView extends Fragment {
 
	private static int SPLASH_TIME_OUT = 1800;
	DatabaseHandler db;
	TextView SyncronizeAll,loadmore;
	LinearLayout container1;
	SyncronizeData sync;
	long starttime = 0;
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedtime = 0L;
	int t = 1;
	int secs = 0;
	int mins = 0;
	int milliseconds = 0;
	Handler handler = new Handler();
	ExpandableListView expListView;
	int limit=10;
	/**
	 * mainList holds one [title, total stock] entry per operator and stays null until a reply with
	 * RESPONSE "true" has been parsed.
	 */
	List<List<String>> mainList, mainheader;
	List<List<List<String>>> supermainList = new ArrayList<List<List<String>>>();
	List<String> listDataHeader;
	HashMap<String, List<List<String>>> listDataChild;
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
 
		View rootView = inflater.inflate(R.layout.fragment_stock_view, container,
				false);
		db = new DatabaseHandler(getActivity());
		MainActivity.txt_heading.setText("Stock View Report");
 
		expListView = (ExpandableListView) rootView.findViewById(R.id.lvExp);
		container1 = (LinearLayout) rootView.findViewById(R.id.container1);
		SyncronizeAll = (TextView)rootView.findViewById(R.id.syncronize);
		TextView stocktitle = (TextView)rootView.findViewById(R.id.stocktitle);
		stocktitle.setText("Stock ("+db.getUserInfo().get(12)+")");
		if (db.isConnectingToInternet(getActivity())) {
			// While serials are pending, the stock request waits for the PIN update, because
			// StockView is started from updatePinStatus.onPostExecute instead of here.
			if(!db.getUsedPinSerial().equals("")){
				new updatePinStatus().execute(db.getUsedPinSerial());
			}else{
			new StockView().execute();
			}
		} else {
			alert("Please check your internet connection.\nReports are available in internet mode only");
		}
 
		SyncronizeAll.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
				// A refresh runs only when CheckNet passes, and pending PIN serials are not posted
				// from this button.
				if (db.CheckNet(getActivity())) {
					new StockView().execute();
				}
			}
		});
 
		return rootView;
	}
 
	public void alert(String alert) {// For Dialog Box
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(alert).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
 
		AlertDialog alert1 = builder.create();
		alert1.show();
	}
	/**
	 * Posts the used PIN serial string with the user's poskey (user info column 9) to
	 * UPDATE_PINS_STATUS, then reloads the stock and, on a confirmed reply, deletes the used
	 * serials locally.
	 */
	class updatePinStatus extends AsyncTask<String, Void, String> {
		boolean status;
		String msg, respo;
 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			db.progressbar.setTitle("Loading...");
			db.progressbar.show();
		}
 
	
		@Override
		protected String doInBackground(String... arg0) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("poskey", db.getUserInfo().get(9));
			map.put("string", arg0[0]);
			ConnectionBuilder con = new ConnectionBuilder();
			// doInBackground returns null, so onPostExecute reads the raw reply from respo, which
			// stays null if methodPost gives no response.
			respo = con.methodPost(db.UPDATE_PINS_STATUS, map);
			return null;
		}
 
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				db.progressbar.dismiss();
				// Stock is reloaded before the reply is checked, so the report loads even when the
				// reply is missing or unparseable.
				new StockView().execute();
				if (respo != null) {
					try {
						JSONArray json = new JSONArray(respo);
						JSONObject obj = json.getJSONObject(0);
						List<String> list = db.getUsedPinSerialList();
						// Local deletion happens only when the first reply object has RESPONSE
						// "true", and an empty serial list skips it.
						if(list.size()>0 && obj.getString("RESPONSE").equals("true")){
							for(int i=0; i<list.size();i++){
								db.deleteSoldPin(list.get(i));
							}
						}
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
				}
 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
 
	public class StockView extends AsyncTask<Void, Void, Void> {
		String status, msg, data;
		Boolean chk = false;
 
		@Override
		protected void onPreExecute() {
			MainActivity.waiting.setVisibility(View.VISIBLE);
		}
 
		@Override
		protected Void doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
			// The username (user info column 2) goes in the query string, and the password field
			// (column 11) goes in the URL-encoded POST body.
			String url = db.GET_STOCK_VIEW + "username="
					+ db.getUserInfo().get(2);
			HttpPost post_responce = new HttpPost(url);
			ResponseHandler<String> res = new BasicResponseHandler();
 
			try {
				post_responce.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("pass", db.getUserInfo().get(11))), "UTF-8"));
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or above; the catch blocks below handle that and leave data null.
				data = client.execute(post_responce, res);
				System.out.println("Responce   " + data);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
 
			if (data != null) {
				try {
					JSONArray replies = new JSONArray(data);
					System.out.println("json array " + replies);
 
					// Only the first object of the reply array is read, and its RESPONSE must be
					// the string "true" for any stock to load.
					JSONObject reply = replies.getJSONObject(0);
					status = reply.getString("RESPONSE");
					if (reply.getString("RESPONSE").equals("true")) {
						chk = true;
						JSONArray stock_object = reply
								.getJSONArray("RESPONSE_MSG");
						// A new list replaces the old one only on success, so a failed refresh
						// leaves the previous report in mainList and onPostExecute draws it again.
						mainList = new ArrayList<List<String>>();
						// keep the child lists aligned with the freshly loaded headers
						supermainList.clear();
						for (int i = 0; i < stock_object.length(); i++) {
							List<List<String>> denominationRows = new ArrayList<List<String>>();
							List<String> operatorRow = new ArrayList<String>();
							JSONObject stockEntry = stock_object.getJSONObject(i);
							JSONObject opr = stockEntry.getJSONObject("Operator");
							operatorRow.add(opr.getString("title"));// operator
							operatorRow.add(opr.getString("total_stock"));
 
							JSONArray deno = stockEntry.getJSONArray("Denomination");
 
							// Each operator's child list starts with a column-header row, so
							// denomination j sits at child index j+1.
							denominationRows.add(new ArrayList<String>() {
								{
									add("Denomination");// add denomi Main heading
									add("Qty");
									add("Stock");
								}
							});
							for (int j = 0; j < deno.length(); j++) {
								List<String> denominationRow = new ArrayList<String>();
								JSONObject denomination = deno.getJSONObject(j);
								denominationRow.add(denomination.getString("denomination"));
								denominationRow.add(denomination.getString("total_quantity"));
								denominationRow.add(denomination.getString("total_stock"));
								denominationRows.add(denominationRow);
							}
							mainList.add(operatorRow);
							supermainList.add(denominationRows);
							Log.d("sizeofsuperlist", ""+supermainList.size());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
 
			return null;
		}
 
		@Override
		protected void onPostExecute(Void result) {
			MainActivity.waiting.setVisibility(View.GONE);
			if (mainList == null) {
				return;
			}
 
			// preparing list data
			listDataHeader = new ArrayList<String>();
			mainheader = new ArrayList<List<String>>();
 
			listDataChild = new HashMap<String, List<List<String>>>();
			for (int i = 0; i < mainList.size(); i++) {
				// Children are keyed by operator title, so two operators with the same title both
				// show the later operator's denomination list.
				listDataChild.put(mainList.get(i).get(0), supermainList.get(i));
			}
			expListView.setAdapter((ExpandableListAdapterOfStockView) null);
			expListView.setAdapter(new ExpandableListAdapterOfStockView(
					getActivity(), mainList, listDataChild));
			// The first operator opens by default, and because this runs before the listener is
			// set, lastExpandedPosition is not updated by it.
			expListView.expandGroup(0);
			expListView
					.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
 
						@Override
						public void onGroupExpand(int groupPosition) {
 
							// Opening a group collapses the one opened before it through this
							// listener; for example, expanding group 2 after group 1 collapses
							// group 1.
							if (lastExpandedPosition != -1
									&& groupPosition != lastExpandedPosition) {
								expListView.collapseGroup(lastExpandedPosition);
							}
							lastExpandedPosition = groupPosition;
						}
					});
 
		}
 
	}
	/**
	 * -1 means no group has been expanded through the listener yet, and the value carries over
	 * between refreshes because it is a field of the fragment.
	 */
	private int lastExpandedPosition = -1;
 
}
