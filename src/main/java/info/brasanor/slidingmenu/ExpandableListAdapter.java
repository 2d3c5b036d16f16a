/*
 * Shows fund requests in an expandable list where each group has a single child row, and lets the
 * user approve or reject a pending request made by someone else. Group titles come from element 1
 * of each header list, while element 0 keys the child map whose list of strings fills the detail
 * row. Tapping the row's action view opens a dialog shared by all rows. Submitting it runs
 * FundActionForm, which posts the request id, chosen status and note, then shows the server's
 * message and closes the dialog. A DatabaseHandler built in the constructor supplies the stored
 * user values and the request URL.
 */
package info.brasanor.slidingmenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import payit.et.wallet.R;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	private Context _context;
	/**
	 * Each entry is a list whose element 0 is the key into _listDataChild and whose element 1 is
	 * the text shown as the group title.
	 */
	private  List<List<String>> _listDataHeader; // header titles
	 // child data in format of header title, child title
private	HashMap<String, List<String>> _listDataChild;
  RelativeLayout dailogpbar;
int Globle;
/**
 * Created on the first fundAction call and reused for every later row, so its views and listeners
 * are rebound on each call.
 */
Dialog fundActionDailog;
	 public ExpandableListAdapter(Context context, List<List<String>> listDataHeader,			 
			 HashMap<String, List<String>> listChildData) {
	  this._context = context;
	  this._listDataHeader = listDataHeader;
	  this._listDataChild = listChildData;
	  db=new DatabaseHandler(context);
	 }
	 DatabaseHandler db;
	 @Override
	 public Object getChild(int groupPosition, int childPosititon) {
	  // The child position is not used: the whole row list for the group is returned, which
	  // matches getChildrenCount returning 1.
	  return this._listDataChild.get(this._listDataHeader.get(groupPosition).get(0));
	 }

	 @Override
	 public long getChildId(int groupPosition, int childPosition) {
	  return childPosition;
	 }

	 @Override
	 public View getChildView(int groupPosition, final int childPosition,
	   boolean isLastChild, View convertView, ViewGroup parent) {
	 
	  final	List<String> childText = (List<String>) getChild(groupPosition, childPosition);
	
	  Log.d("listsize",childText.size()+"");
	  if (convertView == null) {
	   LayoutInflater infalInflater = (LayoutInflater) this._context
	     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   // Recycled views skip inflation, so every field below is set again on each call to keep
	   // another row's data from showing through.
	   convertView = infalInflater.inflate(R.layout.fund_order_report, null);
	  }
	  TextView action = (TextView) convertView	   
	    .findViewById(R.id.action);
	  TextView _txtStatus = (TextView) convertView
	.findViewById(R.id.status);
	  TextView rid=(TextView)convertView.findViewById(R.id.R_id);
	  rid.setText(childText.get(0));
	  
	  TextView username=(TextView)convertView.findViewById(R.id.username);
	  username.setText(childText.get(2));
	  
	  TextView net_amt=(TextView)convertView.findViewById(R.id.net_amt);
	  // The amount is followed by the value at index 12 of the stored user info, read from the
	  // database on every bind.
	  net_amt.setText(childText.get(3)+" "+db.getUserInfo().get(12));
	  
	  TextView created=(TextView)convertView.findViewById(R.id.created);
	  created.setText(childText.get(5));
	  
	  // The status text is shown as is and only its colour changes, with one colour for APPROVED,
	  // another for REJECTED and a third for any other value such as PENDING.
	  if("APPROVED".equals(childText.get(4))){
			_txtStatus.setTextColor(Color
	    		    .parseColor("#00FF00"));
			_txtStatus.setText(childText.get(4));
	    }
	    else if("REJECTED".equals(childText.get(4))){
	    	_txtStatus.setTextColor(Color
	    		    .parseColor("#FF0000"));
	    	_txtStatus.setText(childText.get(4));
	    }else{
	    	_txtStatus.setTextColor(Color
	    		    .parseColor("#FF6600"));
	    	_txtStatus.setText(childText.get(4));
	    }
	  
	  // The action is hidden when row index 1 equals user info index 2, the value sent as username
	  // in the approval request, so a user cannot act on their own row. Otherwise it shows only
	  // for PENDING. Example: a PENDING row whose index 1 is u2, seen by user u1, shows the
	  // action.
	  if(db.getUserInfo().get(2).equals(childText.get(1))){
    	  action.setVisibility(View.GONE);
      }else{
    	  if(childText.get(4).equals("PENDING")){
    		  action.setVisibility(View.VISIBLE);
    	  }else{
    		  action.setVisibility(View.GONE);
    	  }
      }
	  
	  // The listener captures this row's list, so the dialog receives the id and created time of
	  // the row that was tapped.
	  action.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			fundAction(_context,childText.get(0),childText.get(5));
		}
	});
	  
	  return convertView;
	 }
	/**
	 * Builds the dialog only once, then on every call rebinds the spinner, cancel and submit
	 * listeners so that submit sends the id passed in this call.
	 */
	public void fundAction(final Context context,final String id,final String created){
		if (fundActionDailog == null) {

			fundActionDailog = new Dialog(context);
			fundActionDailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			fundActionDailog.setContentView(R.layout.fund_action);

			fundActionDailog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			fundActionDailog.setCancelable(true);
		}
		
		dailogpbar=(RelativeLayout)fundActionDailog.findViewById(R.id.progressbar);
		final TextView statusnotetitle=(TextView)fundActionDailog.findViewById(R.id.statusnotetitle);
		final TextView submit=(TextView)fundActionDailog.findViewById(R.id.submit);
		TextView cancel=(TextView)fundActionDailog.findViewById(R.id.cancel);
		final Spinner statusspinner=(Spinner)fundActionDailog.findViewById(R.id.statusspinner);
		final EditText approvedNote=(EditText)fundActionDailog.findViewById(R.id.approvedNote);
		
		// Only the label above the note changes: "Rejected Note" when REJECTED is selected,
		// "Approved Note" for anything else.
		statusspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if(statusspinner.getSelectedItem().toString().equals("REJECTED")){
				    statusnotetitle.setText("Rejected Note");
				}else{
					statusnotetitle.setText("Approved Note");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			
				
				fundActionDailog.dismiss();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An empty note blocks submission for either status; a note of only spaces is
				// accepted.
				if(approvedNote.getText().toString().equals("")){
					Toast.makeText(_context, "Please Mention Approval Note", Toast.LENGTH_LONG).show();
					
				}else{
					
					// Order matters: FundActionForm reads params[0] as request id, [1] as status
					// and [2] as remark.
					String form[]={id,statusspinner.getSelectedItem().toString(),approvedNote.getText().toString()};
			        new FundActionForm().execute(form);
				}
			}
		});
		fundActionDailog.show();
		// A tap outside the dialog does not close it, while setCancelable(true) still lets the
		// back button dismiss it.
		fundActionDailog.setCanceledOnTouchOutside(false);
	}
	 @Override
	 public Object getGroup(int groupPosition) {
	  return this._listDataHeader.get(groupPosition).get(1);
	 }

	 @Override
	 public int getGroupCount() {
	  return this._listDataHeader.size();
	 }

	 @Override
	 public long getGroupId(int groupPosition) {
	  return groupPosition;
	 }

	 @Override
	 public View getGroupView(int groupPosition, boolean isExpanded,
	   View convertView, ViewGroup parent) {
	  String headerTitle = (String) getGroup(groupPosition);
	  if (convertView == null) {
	   LayoutInflater infalInflater = (LayoutInflater) this._context
	     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   convertView = infalInflater.inflate(R.layout.list_group, null);
	   
	  }
	  TextView lblListHeader = (TextView) convertView
	    .findViewById(R.id.lblListHeader);
	  // The header colour follows the same rule as the status text in getChildView, using index 4
	  // of the group's single child row.
	  String st=((List<String>) getChild(groupPosition, 0)).get(4);
	  if(st.equals("APPROVED"))
		  lblListHeader.setTextColor(Color.parseColor("#00FF00"));
	  else if(st.equals("REJECTED"))
		  lblListHeader.setTextColor(Color.parseColor("#FF0000"));
	  else
		  lblListHeader.setTextColor(Color.parseColor("#FF6600"));
	  
	  lblListHeader.setText(headerTitle);
	
	  return convertView;
	 }

	 @Override
	 public boolean hasStableIds() {
	  return false;
	 }

	 @Override
	 public boolean isChildSelectable(int arg0, int arg1) {
	  return true;
	 }
	 @Override
	 public void onGroupExpanded(int groupPosition) {
	 
	  super.onGroupExpanded(groupPosition);
	 }

	 @Override
	 public int getChildrenCount(int groupPosition) {
	 
	  return 1;
	 }
	 /**
	  * Runs the approval call off the main thread; onPreExecute and onPostExecute run on the UI
	  * thread and touch the dialog views.
	  */
	 public class FundActionForm extends AsyncTask<String, Void, Void> {
			/**
			 * msg starts with the fallback text, so a failed request or unreadable reply still
			 * produces a toast.
			 */
			String status,msg = "Technical Server Error";
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dailogpbar.setVisibility(View.VISIBLE);
			}
			@Override
			protected Void doInBackground(String... params) {
				HttpClient httpClient = new DefaultHttpClient();
				
			  // The user identifier goes in the query string, while the other fields go in the
			  // form body.
			  String url =db.FUND_REQUEST_APPROVAL_ACTION+"username="+db.getUserInfo().get(2);
				HttpPost httpPost = new HttpPost(url);
					BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
					//request to be sent with httppost
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("req_id", params[0]));
					nameValuePairs.add(new BasicNameValuePair("status", params[1]));
					nameValuePairs.add(new BasicNameValuePair("remark",params[2]));
					// The stored value at index 11 of the user info is sent as the pass field with
					// every action.
					nameValuePairs.add(new BasicNameValuePair("pass", db.getUserInfo().get(11)));
					
					try {
						
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						
						
						
						//executing http by creating httpclient object
						//response of http will be in string form
						
						String  responseBody =   httpClient.execute(httpPost,basicResponseHandler);
						
						// Expects a JSON array whose first object holds RESPONSE and RESPONSE_MSG.
						// A parse error, a missing key or an HTTP status of 300 or above
						// (BasicResponseHandler throws for those) lands in the catch and leaves
						// msg unchanged.
						JSONArray replies =   new JSONArray(responseBody);
						JSONObject  reply =  replies.getJSONObject(0);
					
						status = reply.getString("RESPONSE");
						if(status.equals("true")){
							
						}else{
							
						}
						msg=reply.getString("RESPONSE_MSG");
						
					} catch(Exception ex) {
						ex.printStackTrace();
		            } 
				return null;
			}
			@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// Shows the server message or the fallback, then closes the shared dialog.
					Toast.makeText(_context, msg, Toast.LENGTH_LONG).show();
					fundActionDailog.dismiss();
					
				}
		}
	}
