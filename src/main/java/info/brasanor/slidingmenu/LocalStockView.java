/*
 * Builds an id-to-title map from the operator rows, then counts fresh pins per operator and
 * numeric amount with one grouped query. Each group becomes a PinsStockData row whose amount is
 * prefixed with the user's currency (user info [12]). The cursor is closed in finally even if
 * building a row throws.
 */
package info.brasanor.slidingmenu;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import info.brasanor.slidingmenu.adapter.LocalStockListAdapter;
import info.brasanor.slidingmenu.model.PinsStockData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import payit.et.wallet.R;

/**
 * Local pin stock: the fresh pins in table_pins counted per operator and amount.
 */
public class LocalStockView extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_local_stock, container, false);
		DatabaseHandler db = new DatabaseHandler(getActivity());

		HashMap<String, String> operators = new HashMap<String, String>();
		for (List<String> op : db.getOperatorNew()) {
			// The operator rows give the id at [1] and the title at [2]. A later row with the same
			// id overwrites the earlier title.
			operators.put(op.get(1), op.get(2));
		}
		String currency = db.getUserInfo().get(12);

		ArrayList<PinsStockData> stock = new ArrayList<PinsStockData>();
		// CAST to REAL puts "50" and "50.0" in one group. It also sorts 100 after 50, where text
		// order would put "100" first.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT opid, amount, COUNT(*) FROM table_pins"
				+ " WHERE status = ? GROUP BY opid, CAST(amount AS REAL) ORDER BY opid, CAST(amount AS REAL)",
				new String[]{"fresh"});
		try {
			while (c.moveToNext()) {
				// Pins whose operator is missing from the map show their raw opid instead of a
				// title.
				String name = operators.get(c.getString(0));
				stock.add(new PinsStockData(name != null ? name : c.getString(0),
						currency + " " + c.getString(1), "fresh", c.getString(2)));
			}
		} finally {
			c.close();
		}

		ListView list = (ListView) rootView.findViewById(R.id.local_stock_list);
		list.setEmptyView(rootView.findViewById(R.id.local_stock_empty));
		list.setAdapter(new LocalStockListAdapter(getActivity(), stock));
		return rootView;
	}
}
