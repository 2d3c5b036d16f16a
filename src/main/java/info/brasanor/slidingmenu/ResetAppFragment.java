/*
 * Resets the app after the user confirms. The used pin serials are uploaded first, and only when
 * the server's reply has RESPONSE true does the wipe run. The wipe deletes sold pins, clears three
 * preference files, resets the database and sends the user to sign-in. The reset button opens the
 * confirmation dialog, its yes button starts UplodpinsSync when a connection is available, and the
 * task's onPostExecute carries out the wipe.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import payit.et.wallet.R;

public class ResetAppFragment extends Fragment {

    DatabaseHandler db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reset_app,
				container, false);

        db = new DatabaseHandler(getActivity());

		Button btnreset = (Button) rootView.findViewById(R.id.btnreset);
		btnreset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FactoryResetApp();
			}
		});

		return rootView;
	}

	/**
	 * The dialog is not cancelable, so the user must answer. Yes goes on only with a connection;
	 * No just closes the dialog.
	 */
	public void FactoryResetApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.lbl_factory_reset_title));
		builder.setMessage(getString(R.string.lbl_factory_reset));
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

                        if(db.isConnectingToInternet(getActivity())) {
                            // The used serials are sent as one string from getUsedPinSerial. The
                            // list that is deleted later is read separately through
                            // getUsedPinSerialList after the reply arrives.
                            new UplodpinsSync().execute(db.getUsedPinSerial());
                        } else {
                            Toast.makeText(getActivity(),"To reset you have to must connect to Internet.",Toast.LENGTH_SHORT).show();
                        }
						
					}
				});

		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.create().show();

	}

    class UplodpinsSync extends AsyncTask<String, Void, String> {
        boolean status;
        String msg;
        String respo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();

        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> map = new HashMap<>();

            // Entry 9 of getUserInfo is sent as poskey along with the serial string.
            map.put("poskey", db.getUserInfo().get(9));
            map.put("string", params[0]);


            ConnectionBuilder connection = new ConnectionBuilder();
            respo = connection.methodPost(db.UPDATE_PINS_STATUS, map);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {

                // Dismissed before the reply is checked, so the progress dialog closes on success,
                // on rejection and on a null reply.
                db.progressbar.dismiss();

                if (respo != null) {

                    try {
                        // nothing is wiped unless the server accepted the used serials
                        JSONArray jArray = new JSONArray(respo);
                        // On a false RESPONSE, the server's RESPONSE_MSG is shown and the return
                        // skips every deletion below.
                        if (!jArray.getJSONObject(0).getBoolean("RESPONSE")) {
                            Toast.makeText(getActivity(), jArray.getJSONObject(0).getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Sold pins are deleted one by one, only after the server accepted them.
                        List<String> usedSerials = db.getUsedPinSerialList();
                        if(usedSerials.size()>0){
                            for(int i=0;i<usedSerials.size(); i++) {
                                db.deleteSoldPin(usedSerials.get(i));
                            }
                        }

                        // Each of the three named preference files has all its keys removed.
                        // apply() writes the change to disk in the background.
                        SharedPreferences preferences = getActivity().getSharedPreferences("POS_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.clear();
                        editor.apply();

                        SharedPreferences preferences_1 = getActivity().getSharedPreferences("CHECK_LOGIN_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor_1 = preferences_1.edit();
                        editor_1.clear();
                        editor_1.apply();

                        SharedPreferences preferences_2 = getActivity().getSharedPreferences("etopupsr", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor_2 = preferences_2.edit();
                        editor_2.clear();
                        editor_2.apply();

                        // The database reset comes after the preferences are cleared. Sign-in is
                        // then started with CLEAR_TOP and the host activity finished, so Back does
                        // not lead back into the reset app.
                        db.ResetApp();
                        Intent i = new Intent(getActivity(), ActivitySignin.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        getActivity().finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // A null reply means nothing was uploaded, so nothing is wiped and only the
                    // error toast appears.
                    Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
