/*
 * Lists stock per operator in an expandable list. Each group is a header list with the operator
 * title at element 0 and a stock figure at element 1, and its children are the rows stored under
 * that title in the child map. Each child row is a list of denomination, quantity and stock
 * strings, and the row background shows whether the quantity is zero.
 */
package info.brasanor.slidingmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import payit.et.wallet.R;

public class ExpandableListAdapterOfStockView extends BaseExpandableListAdapter {
	private Context _context;
	private  List<List<String>> _listDataHeader; // header titles
	 // child data in format of header title, child title
private	HashMap<String, List<List<String>>>_listDataChild;

int Globle;


	 public ExpandableListAdapterOfStockView(Context context, List<List<String>> listDataHeader,			 
			 HashMap<String, List<List<String>>> listChildData) {
	  this._context = context;
	  this._listDataHeader = listDataHeader;  
	  this._listDataChild = listChildData;
	  db=new DatabaseHandler(context);
	 }
	 DatabaseHandler db;
	 @Override
	 public Object getChild(int groupPosition, int childPosititon) {
		 String operatorTitle=_listDataHeader.get(groupPosition).get(0);
	  // Here the child position selects one row from the group's list of rows.
	  return this._listDataChild.get(operatorTitle).get(childPosititon);
	 }

	 @Override
	 public long getChildId(int groupPosition, int childPosition) {
	  return childPosition;
	 }

	 @Override
	 public View getChildView(int groupPosition, final int childPosition,
	   boolean isLastChild, View convertView, ViewGroup parent) {
	 
	  final	List<String> childRow = (List<String>) getChild(groupPosition, childPosition);
	
	  
	  if (convertView == null) {
	   LayoutInflater infalInflater = (LayoutInflater) this._context
	     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   convertView = infalInflater.inflate(R.layout.stock_view, null);
	  }
	  LinearLayout contianer2=(LinearLayout)convertView.findViewById(R.id.contianer2);
	  // The first child of every group gets the common background whatever its values, so the
	  // quantity rule applies only from the second row on.
	  if(childPosition==0){
		  contianer2.setBackgroundResource(R.color.Common_Background);
	  }else{
		  // Quantity is compared as text, so only exactly "0" gets list_item_title; "00" or " 0"
		  // fall through to colorAccent.
		  if(childRow.get(1).equals("0")){
				   contianer2.setBackgroundResource(R.color.list_item_title);
		  }
		 else{
			  contianer2.setBackgroundResource(R.color.colorAccent);
		  }
	  }
	 
	 
	  TextView denomination=(TextView)convertView.findViewById(R.id.denomination); 
	  denomination.setText(childRow.get(0));
	  
	  TextView qty=(TextView)convertView.findViewById(R.id.qty); 
	  qty.setText(childRow.get(1));
	  
	  TextView stock=(TextView)convertView.findViewById(R.id.stock); 
	  stock.setText(childRow.get(2));
	  return convertView;
	 }

	 
	 @Override
	 public int getChildrenCount(int groupPosition) {
		 
		 String operatorTitle=_listDataHeader.get(groupPosition).get(0);
		 List<List<String>> childlsit=_listDataChild.get(operatorTitle);
	  // The count is the size of the stored row list, so an empty list gives a group that expands
	  // to nothing.
	  return childlsit.size();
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
	   convertView = infalInflater.inflate(R.layout.stock_view_list_group, null);
	   
	  }
	  TextView headertitle=(TextView)convertView.findViewById(R.id.headertitle);
	  TextView stock=(TextView)convertView.findViewById(R.id.stock);
	  // getGroup returns only element 1, but the view shows both header elements: element 0 as the
	  // title and element 1 in the stock field.
	  headertitle.setText(_listDataHeader.get(groupPosition).get(0));
	  stock.setText(_listDataHeader.get(groupPosition).get(1));
	  
	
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

	
	
	
	}
