/*
 * Loads fund request records for the user's own account ("ME") or their downline ("DL") from a
 * server and shows them in an expandable list. onCreateView starts one FundReportRequest at once,
 * and the spinner and the sync link each start another. The task's background step fills the
 * fragment's shared mainList field from the JSON reply. onPostExecute then turns mainList into
 * group headers and a child map for ExpandableListAdapter, and lets only one group stay expanded
 * at a time.
 */
package info.brasanor.slidingmenu;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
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

public class FundRequestReport extends Fragment {            
	private static  int SPLASH_TIME_OUT = 1800;
	long starttime = 0,timeInMilliseconds = 0,timeSwapBuff = 0,updatedtime = 0;
    int t = 1,secs = 0,mins = 0,milliseconds = 0;
    Handler handler = new Handler();
    int limit=10;
	ExpandableListView expListView; 
	List<String> listDataHeader;
	HashMap<String, List<String>> listDataChild;
	List< List<String> > mainList,mainheader;
	DatabaseHandler db;	
	Spinner downlinespinner;
	LinearLayout container1;
	TextView SyncronizeAll,loadmore;	
	SyncronizeData sync;
	/**
	 * Holds the position of the group opened last; -1 means no group has been recorded yet, so
	 * nothing is collapsed on the first expand.
	 */
	private int lastExpandedPosition = -1;
	// Recomputes the elapsed time since starttime and reposts itself immediately
	public Runnable updateTimer = new Runnable() {
		@Override
		public void run() {
			timeInMilliseconds = SystemClock.uptimeMillis() - starttime;
			updatedtime = timeSwapBuff + timeInMilliseconds;
			// Splits the total into parts, e.g. updatedtime 125300 gives secs 125, then mins 2,
			// secs 5 and milliseconds 300.
			secs = (int) (updatedtime / 1000);
			mins = secs / 60;
			secs = secs % 60;
			milliseconds = (int) (updatedtime % 1000);
			handler.postDelayed(this, 0);
		}
	};
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fund_request_report, container, false);
		db=new DatabaseHandler(getActivity());		
		MainActivity.txt_heading.setText("Fund Request Report");	
		expListView = (ExpandableListView)view.findViewById(R.id.lvExp);
		downlinespinner=(Spinner)view.findViewById(R.id.downlinespinner);
		container1=(LinearLayout)view.findViewById(R.id.container1);
		SyncronizeAll=(TextView)view.findViewById(R.id.syncronize);
			new FundReportRequest().execute("ME");
			downlinespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View itemView,
						int position, long id) {
					// Selecting index 0 starts no fetch; an item reading "SELF" requests "ME" and
					// any other item requests "DL".
					if (position>0) {
						if(downlinespinner.getSelectedItem().toString().equals("SELF")){
							new FundReportRequest().execute("ME");
						}else{
							new FundReportRequest().execute("DL");
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			SyncronizeAll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(DatabaseHandler.CheckNet(getActivity())){
						// Moves the spinner to index 1 before reloading the user's own records,
						// but only when DatabaseHandler.CheckNet reports a connection.
						downlinespinner.setSelection(1);
						new FundReportRequest().execute("ME");
					}
				}
			});
		return view;
	}
	/**
	 * Shows a toast every 1000 ms until limit elapses. Each value is computed from
	 * millisUntilFinished independently, e.g. 125000 shows Hrs:1 (0 + 1), MM:2 and SS:125, so SS
	 * is total seconds rather than a remainder.
	 */
	public void count(long limit){

		new CountDownTimer(limit, 1000) {
			public void onTick(long millisUntilFinished) {
				long time=(millisUntilFinished/3600000+1);
				long min=millisUntilFinished/60000;
				long sec=millisUntilFinished/1000;
				Toast.makeText(getActivity(), "Hrs:"+time+"MM:"+min+"SS:"+sec, Toast.LENGTH_LONG).show();
			}

			public void onFinish() {
				Toast.makeText(getActivity(), "Done: ", Toast.LENGTH_LONG).show();
			}
		}.start();

	}
	/**
	 * params[0] is the report type sent to the server. Results land in the fragment's mainList, so
	 * the last task to finish decides what the list shows.
	 */
	public class FundReportRequest extends AsyncTask<String, Void, Void>{
		String status,data;
		Boolean chk = false;
		String msg;

		@Override
		protected void onPreExecute() {
			MainActivity.waiting.setVisibility(View.VISIBLE);						
		}

		@Override
		protected Void doInBackground(String... params) {
			// Clearing mainList first means a failed or rejected request reaches onPostExecute
			// with null and shows the no-data toast instead of stale rows.
			mainList = null;
			HttpClient client = new DefaultHttpClient();
			// The username goes into the query string from index 2 of getUserInfo(), and the type
			// comes from params[0]. The pass form field below uses index 11.
			String url = DatabaseHandler.GET_FUND_REPORT+"username="+db.getUserInfo().get(2)+"&type="+params[0];
			HttpPost post = new HttpPost(url);
			BasicResponseHandler rh = new BasicResponseHandler();
			try {
				post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("pass", db.getUserInfo().get(11))), "UTF-8"));
				// BasicResponseHandler returns the body as a string and throws for status codes of
				// 300 and above; that exception is caught as ClientProtocolException, so data
				// stays null.
				data = client.execute(post, rh);

				System.out.println("Responce   " + data);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}				
			if (data != null) {
				try {
					List<String> record;
					JSONArray arr = new JSONArray(data);
					System.out.println("json array "+arr);
					// Only the first element of the reply array is read. Records are built only
					// when its RESPONSE string equals "true".
					JSONObject obj = arr.getJSONObject(0);
					status = obj.getString("RESPONSE");
					if (obj.getString("RESPONSE").equals("true")) {
						chk = true;
						JSONArray requests=obj.getJSONArray("RESPONSE_MSG");
						mainList = new ArrayList<List<String>>();						
						// Each record has a fixed layout: 0 id, 1 username, 2 name, 3 amount, 4
						// status, 5 created, 6 status_note, 7 fund_datetime. If an entry lacks a
						// key, the JSONException ends the loop, and the records added before it
						// stay in mainList.
						for (int i = 0; i < requests.length(); i++) {
							record = new ArrayList<String>();
							JSONObject entry = requests.getJSONObject(i);
							JSONObject user = entry.getJSONObject("User");
							JSONObject fundRequest = entry.getJSONObject("FundRequest");
							record.add(fundRequest.getString("id"));
							record.add(user.getString("username"));
							record.add(user.getString("name"));
							record.add(fundRequest.getString("amount"));
							record.add(fundRequest.getString("status"));																
							record.add(fundRequest.getString("created"));
							record.add(fundRequest.getString("status_note"));
							record.add(fundRequest.getString("fund_datetime"));
							mainList.add(record);								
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
			// The waiting indicator is hidden before this check so it does not stay visible after
			// the fragment has been detached.
			if (getActivity() == null) {
				return;
			}

				 listDataHeader = new ArrayList<String>();
				 
				 mainheader = new ArrayList<List<String>>();
				
				 listDataChild = new HashMap<String, List<String>>();
				 
				
				List< List<String> > alldata=mainList;					
				if (alldata != null && alldata.size()>0) {									
					for (int i = 0; i < alldata.size(); i++) {	
						
						// group header: request id and username
						List<String> record=new ArrayList<String>();
						
						// Entries are keyed by request id, so a repeated id gets a second header
						// while its child entry is overwritten by the later record.
						record.add(alldata.get(i).get(0));
						record.add(alldata.get(i).get(1));
						
						mainheader.add(record);
						
						listDataHeader.add(alldata.get(i).get(0));
					
						listDataChild.put(alldata.get(i).get(0), alldata.get(i));
					}
											
				} 
				else  {
					Toast.makeText(getActivity(), "Sorry No Data ", Toast.LENGTH_LONG).show();
				} 

				 expListView.setAdapter((ExpandableListAdapter) null);						 
				 // The adapter gets mainheader, which holds [id, username] pairs, together with
				 // the full records keyed by id.
				 expListView.setAdapter(new ExpandableListAdapter(getActivity(), mainheader, listDataChild));
			
				 // keep only one group expanded at a time
				 expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
	                
				    @Override
	                public void onGroupExpand(int groupPosition) {
	                    // With group 2 open, expanding group 5 collapses 2 and records 5;
	                    // expanding the same group again collapses nothing.
	                    if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
	                        expListView.collapseGroup(lastExpandedPosition);
	                    }
	                    lastExpandedPosition = groupPosition;
	                }
	            });
		}
	}
}
