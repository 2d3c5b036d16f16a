/*
 * Lists overdue entries from the local database and lets the user filter them by another user,
 * re-sync them, or open one for collection. onCreateView loads all overdues and builds a spinner
 * of user names mapped to ids. Each selection replaces over_due_list and calls Adaptor to rebuild
 * the rows. Adaptor owns container1 and clears it on every call, so the rows always match the
 * current list. The sync button, when the network check passes, shows MainActivity.waiting and
 * starts the download after a two-second delay.
 */
package info.brasanor.slidingmenu;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import payit.et.wallet.R;

public class FragmentDueCollection extends Fragment{
	
	LinearLayout container1;
	
	public static TextView msg;
	DatabaseHandler db;
	SyncronizeData sync;
	/**
	 * Rows of the current listing. Adaptor and each row's action click read it by index, so it
	 * must only be replaced together with a call to Adaptor.
	 */
	List<List<String>> over_due_list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_due_collection_of_sales_manager,
				container, false);

		db = new DatabaseHandler(getActivity());
		sync = new SyncronizeData(getActivity(), "main");

		MainActivity.txt_heading.setText("Due Collections");

		msg = (TextView)rootView.findViewById(R.id.msg);
		userslist = (Spinner)rootView.findViewById(R.id.userslist);
		container1 = (LinearLayout)rootView.findViewById(R.id.container1);

		// Empty strings in both arguments request the unfiltered list. With no rows, Adaptor is
		// skipped and container1 keeps its inflated content.
		over_due_list = db.getOverDues("","");

		if(over_due_list.size()>0){
			Adaptor();
		}
		
		TextView syncronize = (TextView)rootView.findViewById(R.id.syncronize);
		syncronize.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v0) {
				
				// With no connection the click does nothing and shows no message.
				if(DatabaseHandler.CheckNet(getActivity())){
					MainActivity.waiting.setVisibility(View.VISIBLE);
					// Runs on the main thread two seconds after the waiting indicator appears. The
					// sync is tagged "fragment" and addressed with OVER_DUE plus user info index
					// 1.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							sync.sycnUserDueCollection(DatabaseHandler.OVER_DUE+db.getUserInfo().get(1),"fragment");							
						}
					}, 2000);
					
				}
			}
		});
		
		List<String> spinnerArray =  new ArrayList<String>();
		spinnerArray.add("Filter by User");
		List<List<String>> users = db.getCustomerInfo();

		// other users, keyed by name (index 2) to their id (index 1)
		for(int i=0;i<users.size();i++){
			// Index 1 is compared with the logged-in user's index 1, and that user is left out of
			// the filter. Two users with the same name collapse to one key, and the later id wins.
			if(!users.get(i).get(1).equals(db.getUserInfo().get(1))){
				usersListData.put(users.get(i).get(2), users.get(i).get(1));
			}
		}
		// HashMap key order is unspecified, so the names follow the fixed first entry in no
		// particular order.
		List<String> list = new ArrayList<String>(usersListData.keySet());
		spinnerArray.addAll(list);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, spinnerArray);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		userslist.setAdapter(adapter);
		userslist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the "Filter by User" placeholder and restores the unfiltered list.
				// Any other position looks up its name in usersListData to get the id passed as
				// the second filter argument.
				if(position == 0){
					over_due_list = db.getOverDues("","");
					Adaptor();
				}else{
					over_due_list = db.getOverDues("",usersListData.get(userslist.getSelectedItem().toString()));
					Adaptor();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return rootView;
	}
	
	
	Spinner userslist;
	HashMap<String, String> usersListData = new HashMap<String, String>();
	public void Adaptor(){
		
		container1.removeAllViews();
		
		for(int i=0;i<over_due_list.size();i++){
			
			// Row fields come from indices 4, 8, 5, 6 and 7 of each entry. The serial number is
			// 1-based, so the first row shows "1".
			ViewGroup newView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.row_due_collection_report,container1,false);
			((TextView)newView.findViewById(R.id.s_no)).setText((i+1)+"");
			((TextView)newView.findViewById(R.id.R_id)).setText(over_due_list.get(i).get(4));
			((TextView)newView.findViewById(R.id.order_no)).setText(over_due_list.get(i).get(8));
			((TextView)newView.findViewById(R.id.total_amount)).setText(over_due_list.get(i).get(5));
			((TextView)newView.findViewById(R.id.collected_amount)).setText(over_due_list.get(i).get(6));
			((TextView)newView.findViewById(R.id.date_time)).setText(over_due_list.get(i).get(7));
			
			final int position = i;
			TextView action = (TextView)newView.findViewById(R.id.action);
			action.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent= new Intent(getActivity(),ActivityCollectOverDue.class);
					// Sends index 1 as the id of the entry to collect. The hosting activity is
					// then finished, so the user does not come back to this list.
					intent.putExtra("over_due_id", over_due_list.get(position).get(1));
					startActivity(intent);
					getActivity().finish();
				}
			});
			
			container1.addView(newView,container1.getChildCount());
		}
	}
}
