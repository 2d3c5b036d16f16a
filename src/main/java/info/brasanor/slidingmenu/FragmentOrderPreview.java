/*
 * Shows a preview of an order held in the local database's temporary order tables and then submits
 * it. onCreateView reads the temp order header for the id and order_no passed as arguments, lays
 * out one block per detail id with its rows and subtotals, and fills in the grand totals. The
 * proceed button checks the credit limit, rebuilds the order text and passes it to sentSms, which
 * either posts it over HTTP through SendDataGprsMode or, without a connection, sends it encrypted
 * by SMS to the configured VMN. After a true server response, or just before an SMS is sent,
 * saveDataToMain moves the temp order into the permanent order tables, lowers the credit balance,
 * clears the temp data and opens a dialog through alert that leads back to MainActivity.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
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

public class FragmentOrderPreview extends Fragment {
	/**
	 * Receives one inflated block per detail id, appended in list order.
	 */
	LinearLayout contianer1 ;
	DatabaseHandler db;
	MCrypt mCrypt;
	/**
	 * id and order_no come from the fragment arguments and key every temp-order query in this
	 * class; order_id is column 0 of that header row and keys the detail queries, including those
	 * in saveDataToMain.
	 */
	String  order_no , id , order_id ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_order_preview,
				container, false);
		db = new DatabaseHandler(getActivity());
		mCrypt = new MCrypt();
		 TextView txt_net_amount  = (TextView)rootView.findViewById(R.id.total_net_amount);
		 TextView txt_amount  = (TextView)rootView.findViewById(R.id.total_amount);
		 TextView txt_quantity = (TextView)rootView.findViewById(R.id.total_quantity);
		 TextView txt_collected_amount = (TextView)rootView.findViewById(R.id.total_collected_amount);
		 contianer1 = (LinearLayout) rootView.findViewById(R.id.container1);	
		

		// With no arguments, id and order_no stay null and are still passed to the database
		// queries.
		Bundle bundle = getArguments();
		if(bundle != null )
		{
			id = bundle.getString("id");
			order_no = bundle.getString("order_no");
		}
		
		try{
		// A failure here is only printed, and order_id keeps whatever value it held before.
		order_id = db.getTempUserOrderAll(id , order_no).get(0).get(0);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Column 12 of the header holds the comma-separated detail ids that group the order lines.
		String all_detail_id = db.getTempUserOrderAll(id , order_no).get(0).get(12);
		
		 // The heading shows column 2 of the customer row found by the header's column 1.
		 MainActivity.txt_heading.setText("User Order For ("+db.getCustomerusername(db.getTempUserOrderAll(id , order_no).get(0).get(1)).get(2)+")");
		
		 List<String> list = new ArrayList<String>();
		 // Each split piece becomes one group, and the same id is used to fetch that group's
		 // detail rows.
		 list = Arrays.asList(all_detail_id.split(","));
		
		 String create_sms = db.getConfigData().get(0).get(13)+" "+db.ORDER_KEYWORD+" "+db.getTempUserOrderAll(id , order_no).get(0).get(1)+"~"+db.getTempUserOrderAll(id , order_no).get(0).get( 4)+"~"+db.getTempUserOrderAll(id , order_no).get(0).get( 5)+"|";

	    int totalQuantity = 0 ; float totalAmount=0;
	      
		for(int i = 0;i<list.size();i++)
		{
			List<List<String>> detail =  db.getTempUserOrderDetail(order_id, list.get(i));
			ViewGroup container_order_report_detail_view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.row_order_report_detail_view, container, false);
			LinearLayout sub_container = (LinearLayout)container_order_report_detail_view.findViewById(R.id.container);
			// Subtotals are reset for each group, while totalQuantity and totalAmount accumulate
			// across all groups.
			int operatorQuantity=0 ;
			float operatorAmount=0 ;
		   
			for(int j=0;j<db.getTempUserOrderDetail(order_id, list.get(i)).size();j++)
			{
				create_sms = create_sms + db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(5)+"-";
				 ViewGroup row_order_report_detail_view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.subrow_order_report_detail_view, sub_container, false);
				 ((TextView)row_order_report_detail_view.findViewById(R.id.s_no)).setText((j+1)+"");
				 ((TextView)row_order_report_detail_view.findViewById(R.id.denomi)).setText(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(6));
				 ((TextView)row_order_report_detail_view.findViewById(R.id.quantity)).setText(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(5));
				 ((TextView)row_order_report_detail_view.findViewById(R.id.total_amt)).setText(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(7));
				 
				 // Quantity and amount are summed only for rows with a non-empty quantity, so an
				 // empty row still gets a view but adds nothing; for example rows with quantities
				 // 2, "" and 3 give a subtotal of 5.
				 if( db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(  5).length()>0)
				 {
					 operatorQuantity = operatorQuantity + Integer.valueOf(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(5));
					 operatorAmount = operatorAmount + Float.valueOf(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(7));
				 }
				
				// Passing getChildCount() as the index appends the row at the end, so rows keep
				// the database order.
				sub_container.addView(row_order_report_detail_view, sub_container.getChildCount());
				 
			}
			
			totalQuantity  = totalQuantity + operatorQuantity ; 
			totalAmount = totalAmount + operatorAmount;
				
            ((TextView)container_order_report_detail_view.findViewById(R.id.total_amount)).setText(""+operatorAmount);
            ((TextView)container_order_report_detail_view.findViewById(R.id.total_quatity)).setText(""+operatorQuantity);
            ((TextView)container_order_report_detail_view.findViewById(R.id.operator_name)).setText(""+detail.get(0).get(8));
               
            contianer1.addView(container_order_report_detail_view, contianer1.getChildCount());

			create_sms = create_sms.substring(0,create_sms.length()-1) +":";
			create_sms = create_sms + list.get(i)+"|";
		  }
		
			create_sms=create_sms.substring(0,create_sms.length()-1);
		    create_sms = create_sms+"!"+order_no;
		   // =======  Showing Data ===========
		    
		    txt_collected_amount.setText(db.getTempUserOrderAll(id , order_no).get(0).get(5));
		    // The computed totals are shown beside the header's stored columns 4 and 5 without
		    // being compared to them.
		    txt_quantity.setText(""+totalQuantity);
		    txt_net_amount.setText(db.getTempUserOrderAll(id , order_no).get(0).get(4));
		    txt_amount.setText(""+totalAmount);
		    // =========  Proceed button =========
		    
		    TextView txt_confirm  = (TextView)rootView.findViewById(R.id.proceed);
		    txt_confirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
                   // The order is refused only when header column 4 is strictly greater than the
                   // credit limit; an equal value is allowed through.
                   if(Float.parseFloat(db.getTempUserOrderAll(id , order_no).get(0).get(4)) > Float.parseFloat(db.getcreditlimit()))
                   {
                	   Toast.makeText(getActivity(), "Sorry ! You have not enough balance", Toast.LENGTH_SHORT).show();  
                	   return ;
                   }
                   
                  // Everything is read again from the database at click time, so the sent text
                  // reflects the current temp tables rather than the values shown on screen.
                  String order_id =  db.getTempUserOrderAll(id , order_no).get(0).get(0);
                	
          			String all_detail_id = db.getTempUserOrderAll(id , order_no).get(0).get(12);
          		 List<String> list = new ArrayList<String>();
       			 list = Arrays.asList(all_detail_id.split(","));
       			
          			String create_sms_sub = db.getConfigData().get(0).get(13)+" "+db.ORDER_KEYWORD+" "+db.getTempUserOrderAll(id , order_no).get(0).get(1)+"~"+db.getTempUserOrderAll(id , order_no).get(0).get( 4)+"~"+db.getTempUserOrderAll(id , order_no).get(0).get( 5)+"|";
          			
          			  for(int i = 0;i<list.size();i++)
          			  {
          				     db.getTempUserOrderDetail(order_id, list.get(i));
          				     
          					for(int j=0;j<db.getTempUserOrderDetail(order_id, list.get(i)).size();j++)
          					{
          						create_sms_sub = create_sms_sub + db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(5)+"-";
          						
          				 }	
          				
          				// Replaces the trailing "-" of the last quantity with ":" before the group
          				// id is appended.
          				create_sms_sub=create_sms_sub.substring(0,create_sms_sub.length()-1) +":";
          				create_sms_sub = create_sms_sub + list.get(i)+"|";
					  }
					
						// Drops the final "|" so that "!" and the order number close the text.
						create_sms_sub=create_sms_sub.substring(0,create_sms_sub.length()-1);
						create_sms_sub = create_sms_sub + "!"+order_no;
						 try {
							  
							 // Any exception from sentSms is printed and the click ends without
							 // further feedback.
							 sentSms(create_sms_sub);
						} catch (Exception e) {
							e.printStackTrace();
						}
					
				}
			});
		    
		    TextView back  = (TextView)rootView.findViewById(R.id.back);
		    back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Returns to the previous fragment without changing any data.
					getFragmentManager().popBackStack();
				}
			});
		     return rootView;
	}
	
	
	public void sentSms(String msg)throws Exception{
		
		  
		  // Turns the timestamp into yyyy-MM-dd%20HH%3Amm%3Ass so it can be placed in the query
		  // string as-is.
		  String sms_time= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()).replace(" ","%20");
		  sms_time = sms_time.replace(":", "%3A");
		  try {
			// URLEncoder writes spaces as "+", and they are rewritten to "%20"; a literal "+" is
			// already encoded as "%2B", so it is unaffected. From here on msg holds the encoded
			// text, and the SMS paths below also send that encoded form.
			msg = URLEncoder.encode(msg, "utf-8").replace("+","%20");
          } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
      	} 
		  
		  // The remark parameter is header column 11, encoded with the platform default charset
		  // through the one-argument URLEncoder.encode.
		  String URI = db.SEND_DATA_FROM_GPRS+sms_time
		  									+"&ace_msg="+msg
		  									+"&username="+db.getUserInfo().get(2)
		  									+"&mode=GPRS"
		  									+"&remark="+URLEncoder.encode(db.getTempUserOrderAll(id , order_no).get(0).get(11));
		  									
		  String URLFull = db.BASE_URL + URI ;

		 
		  // Mode "2" means internet submission is already chosen; any other mode asks the user
		  // first when a connection exists.
		  if(db.getMode().equals("2"))
		  {
			  if(db.isConnectingToInternet(getActivity()))
			  {
				 
				  // The progress bar is dismissed in SendDataGprsMode.onPostExecute.
				  db.progressbar.setTitle("Submitting...");
		  		  db.progressbar.show();	
		  		  
		  		  if(!URLFull.equals(""))
				  {
				    new SendDataGprsMode().execute(URLFull);
				  } 
		  		  else
		  		  {
		  			 Toast.makeText(getActivity(), "Technical Issue", Toast.LENGTH_SHORT).show(); 
		  		  }
		  		 
			  }
			  else
			  {
				  AlertDialog.Builder alertdeialog=new AlertDialog.Builder(getActivity());
				    alertdeialog.setCancelable(false);
				    alertdeialog.setTitle(getString(R.string.ask_for_sms_title));
				    alertdeialog.setMessage(getString(R.string.ask_for_sms_message));
				    
				    // In this path a random alphanumeric suffix is appended after a space before
				    // encryption, and the result is hex-encoded so the SMS body contains only hex
				    // characters.
				    final String data = msg + " "+db.randomAlphaNumeric() ;
				    
				    final String finalencrytData = MCrypt.bytesToHex(mCrypt.encrypt(data));
				     
				    
					   alertdeialog.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								 // The order is saved locally and the temp data is deleted before
								 // the SMS is attempted, so this happens even when no VMN is set.
								 saveDataToMain("Order Request Sent Successfully");
								   
								 // The first row returned for VMN type "1" supplies the
								 // destination number from its column 2.
								 if(db.getVmn("1").size()>0)
									{
									   db.sendSMS(db.getVmn("1").get(0).get(2),finalencrytData,getActivity());
									   
									}
								    else
								    {
								    	Toast.makeText(getActivity(), "No VMN Set", Toast.LENGTH_SHORT).show();
								    	
								    }
							}

						});
					   
					   alertdeialog.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								
							}
					   });

					   alertdeialog.create().show();
			  }
			  
		  }else{
				
				if(db.isConnectingToInternet(getActivity()))
				{
					
						  AlertDialog.Builder alertdeialog=new AlertDialog.Builder(getActivity());
						    alertdeialog.setCancelable(false);
						    alertdeialog.setTitle(getString(R.string.ask_for_internet_title));
						    alertdeialog.setMessage(getString(R.string.ask_for_internet_message));
						    
						    
						    
						   alertdeialog.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Yes stores mode "2", so later submissions skip this
									// question; both buttons still post the order over HTTP.
									db.setMode("2");
								    db.progressbar.setTitle("Submitting...");
							  		db.progressbar.show();
							  		if(!URLFull.equals(""))
									  {
										 new SendDataGprsMode().execute(URLFull);
									   }
							  		else
							  		{
							  		  Toast.makeText(getActivity(), "Technical Issue", Toast.LENGTH_SHORT).show();
							        }
							    
									
								}
							});
						   
						   alertdeialog.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									
									db.progressbar.setTitle("Submitting...");
							  		db.progressbar.show();
							  		if(!URLFull.equals(""))
									  {
										 new SendDataGprsMode().execute(URLFull);
									   }
							  		else
							  		{
							  		  Toast.makeText(getActivity(), "Technical Issue", Toast.LENGTH_SHORT).show();
							        }
									
								}
							});

						   alertdeialog.create().show();
				  
				}
				else
				{
					 // Without a connection in a non-"2" mode, the order is saved and then sent by
					 // SMS with no confirmation dialog and no random suffix.
					 saveDataToMain("Order Request Sent Successfully");
							
							   String encrytData = MCrypt.bytesToHex(mCrypt.encrypt(msg));
							
							if(db.getVmn("1").size()>0)
							{
								db.sendSMS(db.getVmn("1").get(0).get(2),encrytData,getActivity());
								
							}
						    else
						    {
						    	Toast.makeText(getActivity(), "No VMN Set", Toast.LENGTH_SHORT).show();
						    }
						   
				}
						    
					
			  }
	  
		  }
	
	
	
	/**
	 * Posts the order URL off the main thread and acts on the JSON reply on the main thread.
	 */
	public class SendDataGprsMode extends AsyncTask<String,Void, String> {
		 /**
		  * Stays null when the request throws, and onPostExecute treats null as a server error.
		  */
		 String data;
	    @Override 

	    // Call after onPreExecute method 

		    protected String doInBackground(String...urls) { 
		    String url = urls[0];
		    
		    HttpClient sclient = new DefaultHttpClient();
			
		     
		    HttpPost post = new HttpPost(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			
			
			
			try {
					// The query string already holds the order data; the form body carries only
					// the password field, read from column 11 of the user info.
					post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password", db.getUserInfo().get(11))), "UTF-8"));
					// BasicResponseHandler throws HttpResponseException, a
					// ClientProtocolException, for status codes of 300 and above, so those
					// responses also leave data null.
					data = sclient.execute(post, responseHandler);
			        
					Log.d("RESPONCE...", data);
					
			
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		   return data;

	    } 

	    @Override

	    protected void onPostExecute(String result) 

	    {
	    	
	        // Dismissed first so the progress bar closes on every outcome, including a JSON parse
	        // failure.
	        db.progressbar.dismiss();
		       if(result != null)
		       {
		    	   JSONArray jsonArray;
				try {
					// Expects an array whose first object has RESPONSE and RESPONSE_MSG; RESPONSE
					// equal to "true" in any case commits the order, and any other value shows the
					// message in a dialog that only closes.
					jsonArray = new JSONArray(result);
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					if(jsonObject.getString("RESPONSE").equalsIgnoreCase("true"))
						saveDataToMain(jsonObject.getString("RESPONSE_MSG"));		
					else
						 alert(jsonObject.getString("RESPONSE_MSG"),"msg");
					
				}catch (JSONException e) {
					// A malformed reply is only printed, and the temp order stays in place.
					e.printStackTrace();
				}

		         
		       }
		       else
		    	   Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
		      
			
	        
	    } 

		}
	
	
	/**
	 * Commits the current temp order and must run before deleteTempUserOrder, since every value it
	 * writes is read from the temp tables.
	 */
	public void saveDataToMain( String messgae)
	{
		// ======= Update Useer Credit Balance and ledger ========
        
        List<String> itme = new ArrayList<String>();
        // The collection update gets header column 4, a fixed "0.0" and header column 11, keyed by
        // order_no.
        itme.add(db.getTempUserOrderAll(id , order_no).get(0).get(4));
        itme.add("0.0");
        itme.add(db.getTempUserOrderAll(id , order_no).get(0).get(11));
        
        db.UpdateUserOrderCollectionAmt(order_no,itme);
        
        // The new balance is the credit limit minus header column 5, formatted with two decimals
        // in Locale.US so the decimal separator is always a dot; for example 500 and 120.5 give
        // "379.50".
        String bal = String.format(Locale.US, "%.2f", Float.valueOf(db.getcreditlimit())-Float.valueOf((db.getTempUserOrderAll(id , order_no).get(0).get(5)))); 
        
        db.setCreditBalance(bal);
        
        // ========= Save order and detail ===============
        
        List<String> items = new ArrayList<String>();
        // The permanent order row takes header columns 1 to 7, 11, 12, 20, 9 and 21 in this order,
        // followed by the status "Pending".
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(1));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(2));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(3));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(4));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(5));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(6));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(7));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(11));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(12));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(20));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(9));
        items.add(db.getTempUserOrderAll(id , order_no).get(0).get(21));
        items.add("Pending") ;
        db.setUserOrder(items );
        String all_detail_id = db.getTempUserOrderAll(id , order_no).get(0).get(12);
		
		 List<String> list = new ArrayList<String>();
		 list = Arrays.asList(all_detail_id.split(","));
	    
		for(int i = 0;i<list.size();i++)
		{
			 db.getTempUserOrderDetail(order_id, list.get(i)).size();
			
			for(int j=0;j<db.getTempUserOrderDetail(order_id, list.get(i)).size();j++)
			{
				List<String> item1 = new ArrayList<String>();
	            // The order id is looked up by order number after the header row has been written,
	            // and is stored first in each detail row.
	            item1.add(db.getUserOrderID(order_no).get(0));
	            item1.add(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(2));
	            item1.add(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(3));
	            item1.add(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(4));
	            item1.add(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(5));
	            item1.add(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(6));
	            item1.add(db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(7));
	            item1.add((db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(8)));
	            item1.add((db.getTempUserOrderDetail(order_id, list.get(i)).get(j).get(9)));
	            // Every temp detail row of every group is copied with its columns 2 to 9 behind
	            // that order id.
	            db.setUserOrderDetail(item1);
			}
		  }
		
		// ======= Dalete Temp Data ============
		
		db.deleteTempUserOrder();
		// Called with "home", so pressing OK starts MainActivity with that tag.
		alert(messgae,"home");	
	}
	

	/**
	 * A tag of "msg" (ignoring case) makes OK only close the dialog; any other tag starts
	 * MainActivity with the tag as the "Tag" extra.
	 */
	public void alert(String msg ,final String tag)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		        	  if(tag.equalsIgnoreCase("msg"))
		        	  {
		        		  dialog.cancel();
		        		  
		        	  }
		        	  else
		        	  {
		        		Intent i = new Intent(getActivity(), MainActivity.class);
		  				i.putExtra("Tag", tag);
		  				startActivity(i);
		        		dialog.cancel();
		        	  }
		        	  
		          }
		   });
        // Only the "AddPO" tag gets a Cancel button, and that button only closes the dialog.
        if(tag.equalsIgnoreCase("AddPO"))
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	        	 dialog.cancel();
	          }
	   });  
		
			AlertDialog alertDialog = builder.create();
	        alertDialog.show();
    }

}
