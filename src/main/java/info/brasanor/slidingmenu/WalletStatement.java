/*
 * Sets up the RecyclerView over the fragment's rows list, then, when online, fetches the report
 * for user info [1] with GetTransactionReport. The reply is parsed as XML, and each
 * TRANSACTIONINFO element becomes a Topup_Modal built from the other tags read at the same index.
 * With no connection the empty view shows the offline text and no request is made.
 */
package info.brasanor.slidingmenu;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.brasanor.slidingmenu.adapter.WalletStatementAdapter;
import info.brasanor.slidingmenu.model.ConnectionBuilder;
import info.brasanor.slidingmenu.model.Topup_Modal;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import payit.et.wallet.R;

/**
 * The user's transactions from TRANSACTION_REPORT (all operators, first page), shown with
 * WalletStatementAdapter.
 */
public class WalletStatement extends Fragment {

	DatabaseHandler db;
	/**
	 * The fragment owns this list and shares it with the adapter. Changes reach the screen through
	 * notifyDataSetChanged, not by handing over a new list.
	 */
	ArrayList<Topup_Modal> rows = new ArrayList<Topup_Modal>();
	WalletStatementAdapter adapter;
	TextView empty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wallet_statement, container, false);
		db = new DatabaseHandler(getActivity());
		empty = (TextView) rootView.findViewById(R.id.wallet_statement_empty);

		RecyclerView list = (RecyclerView) rootView.findViewById(R.id.wallet_statement_list);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new WalletStatementAdapter(getActivity(), rows);
		list.setAdapter(adapter);

		if (DatabaseHandler.isConnectingToInternet(getActivity())) {
			new GetTransactionReport().execute(db.getUserInfo().get(1));
		} else {
			empty.setText(R.string.wallet_statement_offline);
		}
		return rootView;
	}

	class GetTransactionReport extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			// opr is left empty to ask for every operator, and offset=0 asks for the first page.
			return new ConnectionBuilder().methodGet(DatabaseHandler.TRANSACTION_REPORT + args[0] + "&opr=&offset=0");
		}

		@Override
		protected void onPostExecute(String respo) {
			// This stops if the fragment was detached while the request ran, since its views may
			// be gone.
			if (!isAdded()) {
				return;
			}
			try {
				// A null reply throws here and, like a parse error, is caught. The list then shows
				// the empty message.
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(respo.getBytes()));
				// Each field tag is read at the same index i, so the k-th RELOADNO, AMOUNT and so
				// on must belong to the k-th TRANSACTIONINFO. A missing tag throws and ends the
				// loop, and the rows added so far are kept.
				for (int i = 0; i < document.getElementsByTagName("TRANSACTIONINFO").getLength(); i++) {
					rows.add(new Topup_Modal(text(document, "RELOADNO", i), text(document, "AMOUNT", i),
							text(document, "STATUS", i), text(document, "UPDATEDTIME", i), "topup",
							text(document, "DTTXNID", i), text(document, "OPRTXNID", i), ""));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This runs after success and failure alike, so the empty view matches the final row
			// count.
			adapter.notifyDataSetChanged();
			empty.setText(R.string.wallet_statement_empty);
			empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private static String text(Document document, String tag, int i) {
		// item(i) gives the i-th element with that tag anywhere in the document, not one inside a
		// given TRANSACTIONINFO.
		return document.getElementsByTagName(tag).item(i).getTextContent();
	}
}
