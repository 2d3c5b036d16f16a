/*
 * Supplies navigation drawer rows of icon, title and optional counter from NavDrawerItem objects.
 * mSelectedItem marks the highlighted row. setSelectedItem sets it directly, and getItemId also
 * sets it as a side effect, so any caller asking for an id moves the highlight to that position.
 */
package info.brasanor.slidingmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.brasanor.slidingmenu.model.NavDrawerItem;

import java.util.ArrayList;

import payit.et.wallet.R;

public class NavDrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Defaults to 0, so the first row counts as selected until something changes it.
     */
    private int mSelectedItem;
    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        mSelectedItem = position;
        return position;
    }

    public void setSelectedItem(int selectedItem) {
        mSelectedItem = selectedItem;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the row layout's own layout params. Since no
            // holder is cached, the three views are looked up again on every call.
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
        }

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

        imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
        txtTitle.setText(navDrawerItems.get(position).getTitle());
        // The selected row uses the app's R.color.White, and other rows use the platform's
        // android.R.color.white.
        if (position == mSelectedItem) {
            txtTitle.setTextColor(context.getResources().getColor(R.color.White));
        }else {
            txtTitle.setTextColor(txtTitle.getResources().getColor(android.R.color.white));
        }
        // displaying count
        // check whether it set visible or not
        if (navDrawerItems.get(position).getCounterVisibility()) {
            txtCount.setText(navDrawerItems.get(position).getCount());
            txtCount.setVisibility(View.VISIBLE);
        } else {
            // hide the counter view
            txtCount.setVisibility(View.GONE);
        }

        return convertView;
    }

}
