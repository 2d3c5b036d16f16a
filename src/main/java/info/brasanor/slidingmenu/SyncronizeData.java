/*
 * Logs a device user in against a remote service and copies the server's data into the local
 * DatabaseHandler: the user profile, customers with their operators, balance, overdue funds, VMN
 * entries, config, operator logos and the encrypted PIN stock. Most sync methods send one request
 * through JSONParser, wait on get() for its result, and read a JSON array whose first object holds
 * RESPONSE and RESPONSE_MSG. sycnUserPOSKey is the hub: it runs the blocking syncs, then starts a
 * chain of AsyncTasks. That chain runs setConfigData, then optionally updateLocalPinStock, then
 * getPosOrderData, DownloadFilesTask and PrintCVSContent. The chain shares state through instance
 * fields (fromActivity, downloadcsvFileUrl, ORDER_ID, no_of_record) and ends by opening the next
 * screen.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

import utils.MCrypt;

/**
 * One instance is bound to one Activity, which is used for dialogs, shared preferences, fragment
 * changes and navigation, and to one DatabaseHandler created for it.
 */
public class SyncronizeData {

	/**
	 * Decrypts the serial, PIN and print-PIN columns of the downloaded PIN file.
	 */
	MCrypt mCrypt;
	/**
	 * Lower bound passed with END to DatabaseHandler.createRandomInteger, which draws the Uid
	 * value appended to request URLs.
	 */
	int START = 100000;
	long END = 999999;

	/**
	 * Shared by every Uid draw made by this instance.
	 */
	Random random = new Random();

	DatabaseHandler db;
	/**
	 * Set by setData; only the value "Login" makes the end of the PIN chain open
	 * ChangePasswordActivity or MainActivity, and any other value ends it with a toast.
	 */
	String fromActivity = "";
	/**
	 * Written by getPosOrderData from FILE_PATH and read by downloadRemoteTextFileContent; it
	 * stays empty when no order carried a path.
	 */
	String downloadcsvFileUrl = "";
	/**
	 * Compared with "main" in sycnUserDueCollection to decide whether the result may change the
	 * UI.
	 */
	String Tag;
	Activity _activity;

	/**
	 * Filled in from the last ORDER entry that getPosOrderData reads; updatePinStatus sends it as
	 * oid.
	 */
	String ORDER_ID = "";
	/**
	 * Expected row count of the PIN file, kept as text; printCVSContent parses it with
	 * Integer.parseInt, and PrintCVSContent only shows it in the progress title.
	 */
	String no_of_record = "";

	public SyncronizeData(Activity activity, String tag) {
		Tag = tag;
		_activity = activity;
		db = new DatabaseHandler(_activity);
		mCrypt = new MCrypt();
	}

	// sync User Details................................
	public boolean sycnUserDetail(final String url, String pass) {

		// Returns true only when the server answers RESPONSE "true". Otherwise res stays false and
		// an alert shows either the server's RESPONSE_MSG or, when no message was read (null
		// reply, interruption or JSON error), a connection hint.
		String res_msg = "";
		boolean res = false;
		final String uid;

		try {
			String RESPONSE_STATUS = "";
			String response_data = null;


			// Gives each request URL a freshly drawn Uid query parameter, joined to the caller's
			// url with "&", so url must already carry a query string.
			uid = "Uid=" + DatabaseHandler.createRandomInteger(START, END, random);



			// Sends the plain password as the pass field and blocks until the parser task hands
			// back the body, or null.
			response_data = new JSONParser().execute("post",
					(url + "&" + uid), "pass", pass).get();


			if (response_data != null) {
				JSONArray jArray = new JSONArray(response_data);
				JSONObject json_data = jArray.getJSONObject(0);
				RESPONSE_STATUS = json_data.getString("RESPONSE");


				if (RESPONSE_STATUS.equals("true")) {
					res = true;
					JSONObject response_result = json_data
							.getJSONObject("RESPONSE_MSG");

					JSONObject user_details = response_result
							.getJSONObject("User");

					JSONObject membership_plan_details = response_result
							.getJSONObject("Group");

					// The order of this list is the column order setUserInfo expects, and other
					// methods read the stored row back by position through getUserInfo().get(n),
					// so inserting or moving an entry shifts those indexes. The password is stored
					// as typed, not as returned by the server.
					List<String> userdata = new ArrayList<String>();
					userdata.add(user_details.getString("id"));
					userdata.add(user_details.getString("username"));
					userdata.add(user_details.getString("membership_plan_id"));
					userdata.add(user_details.getString("user_parent_id"));
					userdata.add(user_details.getString("email"));
					userdata.add(user_details.getString("name"));
					userdata.add(user_details.getString("firm_name"));
					userdata.add(user_details.getString("icon"));
					userdata.add(user_details.getString("pos_key"));
					userdata.add(user_details.getString("mobile"));
					userdata.add(pass);// user_password
					userdata.add(user_details.getString("currency"));
					userdata.add(membership_plan_details
							.getString("is_sales_mngr"));
					userdata.add(user_details.getString("address"));

					userdata.add(user_details.getString("is_pos_user"));
					userdata.add(user_details.getString("active_status"));
					userdata.add(user_details
							.getString("activation_request_status"));

					db.setUserInfo(userdata);

					res = true;

				} else {
					res_msg = json_data.getString("RESPONSE_MSG");

				}

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A false RESPONSE leaves res_msg set to the server message, so that message is shown
		// instead of the connection hint.
		if (!res) {
			if (res_msg.equals("")) {
				alert("Please Check Internet Connection");
			} else {
				alert(res_msg);
			}
		}
		return res;
	}



	public boolean setData(String fromActivity) {
		this.fromActivity = fromActivity;

		String posRequestLastUrl = null;
		// Builds the POS-key request from SET_POS_KEY, entry 2 of the stored user row and the
		// static coordinates held by ActivitySignin. The user row must already exist, so
		// sycnUserDetail has to succeed first.
		posRequestLastUrl = db.SET_POS_KEY + db.getUserInfo().get(2) + "&latitude="
				+ ActivitySignin.latitude + "&longitude="
				+ ActivitySignin.longitude;

		// Records the caller in fromActivity first, because the asynchronous chain started by
		// sycnUserPOSKey reads it much later.
		return sycnUserPOSKey(posRequestLastUrl);
	}


	// ---------------------------------------------------------get
	// operator
	// data----------------------------------------------------------------
	public void sycnUserOeratorDenomi(final String url) {

		// Replaces the local customer and operator tables with the server's list; a null reply or
		// a RESPONSE other than "true" leaves both tables as they were.
		String response_data = null;

		try {
			response_data = new JSONParser().execute("post", url).get();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (response_data != null) {
			try {
				JSONArray jArray = new JSONArray(response_data);
				JSONObject json_data = jArray.getJSONObject(0);
				String RESPONSE_STATUS = json_data.getString("RESPONSE");


				// Both tables are cleared before the array is read, so a JSON error partway
				// through keeps only the rows inserted before it.
				if (RESPONSE_STATUS.equals("true")) {
					db.delete_cus_info();
					db.delete_operator();
					JSONArray response_result = json_data
							.getJSONArray("RESPONSE_MSG");

					for (int i = 0; i < response_result.length(); i++) {

						JSONObject user_details = response_result
								.getJSONObject(i);
						JSONObject user = user_details
								.getJSONObject("User");
						List<String> customer_info = new ArrayList<String>();
						customer_info.add(user.getString("id"));
						customer_info.add(user
								.getString("username"));
						customer_info.add(user.getString("name"));
						customer_info
								.add(user.getString("firm_name"));
						customer_info.add(user.getString("mobile"));
						customer_info.add(user.getString("email"));
						customer_info.add(user
								.getString("pos_key"));
						customer_info
								.add(user
										.getString("membership_plan_id"));
						db.setCustomerInfo(customer_info);

						List<String> opr_info = new ArrayList<String>();
						opr_info.add(user.getString("id"));
						// The customer's whole Operator array is stored as its JSON text, paired
						// with the user id, rather than as separate rows.
						opr_info.add("" + user_details.getJSONArray("Operator"));
						db.setOperator(opr_info);

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	// set balance/////////////////////////

	// sync User Balance....................
	public void sycnUserBalance(final String url) {
		String response_data = null;

		try {
			// Entry 11 of the stored user row is sent as the pass field; the same index is used by
			// sycnUserPOSKey.
			response_data = new JSONParser().execute("post", url, "pass", db.getUserInfo().get(11)).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (response_data != null) {

			JSONArray jArray = null;
			JSONObject json_data;
			String res_msg;
			try {

				jArray = new JSONArray(response_data);
				json_data = jArray.getJSONObject(0);
				String Status = json_data.getString("RESPONSE");

				// The balance is stored exactly as the RESPONSE_MSG string; a false reply keeps
				// the previous balance.
				if (Status.equals("true")) {
					res_msg = json_data.getString("RESPONSE_MSG");
					db.setCreditBalance(res_msg);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Registers the POS key and, once it is accepted, syncs the user's data.
	 * 
	 * @param url POS key request URL
	 */
	public boolean sycnUserPOSKey(String url) {
		// Reads the pos_key saved by an earlier successful registration; it stays "" on first use,
		// so a false RESPONSE can then only match a server poskey that is also empty.
		String posStr = "";
		SharedPreferences sharedpreferences = _activity
				.getSharedPreferences("POS_PREF", Context.MODE_PRIVATE);

		if (sharedpreferences.getString("pos_key", null) != null) {
			posStr = sharedpreferences.getString("pos_key", "");

		}

		String response_data = null;
		try {
			// Blocks until the POS-key reply arrives; a null reply makes the method return false
			// without touching preferences.
			response_data = new JSONParser().execute("post", url, "pass", db.getUserInfo().get(11)).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (response_data != null) {
			boolean response_status = true;
			JSONObject json_data;
			try {
				JSONArray jArray = new JSONArray(response_data);
				json_data = jArray.getJSONObject(0);

				// getBoolean accepts a JSON boolean or the strings "true"/"false". True means the
				// server issued a new key: it is saved with is_cp true, which later routes to
				// ChangePasswordActivity. False with a poskey different from the saved one returns
				// false; for example, saved "A1" against reply "B2". False with the same key falls
				// through to the login path below.
				response_status = json_data.getBoolean("RESPONSE");

				// new pos key
				if (response_status) {
					SharedPreferences sharedpreferences_pos = _activity
							.getSharedPreferences("POS_PREF",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor_pos = sharedpreferences_pos
							.edit();

					editor_pos.putString("pos_key",
							json_data.getString("poskey"));
					// is_cp is the flag printCVSContent, getPosOrderData and PrintCVSContent read
					// to choose between ChangePasswordActivity (true, also the default when unset)
					// and MainActivity.
					editor_pos.putBoolean("is_cp", true);
					editor_pos.apply();

					SharedPreferences sharedPreferencesChangePassword = _activity
							.getSharedPreferences("CHECK_LOGIN_PREF",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editorChangePassword = sharedPreferencesChangePassword
							.edit();

					editorChangePassword.putBoolean("is_login", true);
					editorChangePassword.apply();

				} else if (!posStr.equals(json_data.getString("poskey"))) {
					// old pos key does not match
					return false;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			try {
				// Both branches run the same blocking syncs in the same order: customers and
				// operators, balance, then overdues, each with its own Uid. The new-key branch
				// first writes the key into the user row so later requests use it.
				if (response_status) {
					db.UpdateUserPosKey(json_data.getString("poskey"),
							db.getUserInfo().get(1));

					// Entry 1 of the user row is appended after USER_DETAIL_URL and OVER_DUE,
					// while BAL_CHK takes entry 2; each URL then gets "&Uid=" and a fresh random
					// number.
					sycnUserOeratorDenomi(db.USER_DETAIL_URL
							+ db.getUserInfo().get(1)
							+ "&Uid="
							+ DatabaseHandler.createRandomInteger(START,
									END, random));

					sycnUserBalance(db.BAL_CHK
							+ db.getUserInfo().get(2)
							+ "&Uid="
							+ DatabaseHandler.createRandomInteger(START,
									END, random));
					sycnUserDueCollection(db.OVER_DUE
							+ db.getUserInfo().get(1)
							+ "&Uid="
							+ DatabaseHandler.createRandomInteger(START,
									END, random), "savedata");
					// GetOperatorDenomi runs on its own and does not join the setConfigData chain,
					// so logo downloads may finish before or after navigation.
					new GetOperatorDenomi().execute();

					// AsyncTask.execute must be called from the main thread, and this method can
					// run off it, hence the post to the UI thread.
					_activity.runOnUiThread(() -> new setConfigData().execute()); // it shows a progress dialog
				} else {
					// old pos key matches: Login Successfully

					// set values in shared preferences
					SharedPreferences sharedpreferences_pos = _activity
							.getSharedPreferences("POS_PREF",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor_pos = sharedpreferences_pos
							.edit();

					// A matching key means no password change is due, so is_cp is cleared and the
					// PIN chain ends in MainActivity.
					editor_pos.putBoolean("is_cp", false);
					editor_pos.apply();

					SharedPreferences sharedPreferencesChangePassword = _activity
							.getSharedPreferences("CHECK_LOGIN_PREF",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editorChangePassword = sharedPreferencesChangePassword
							.edit();

					editorChangePassword.putBoolean("is_login", true);
					editorChangePassword.apply();

					// load balance, operators, dues and vmn before the main
					// activity opens so that they are available offline
					sycnUserOeratorDenomi(db.USER_DETAIL_URL
							+ db.getUserInfo().get(1)
							+ "&Uid="
							+ DatabaseHandler.createRandomInteger(START,
									END, random));

					sycnUserBalance(db.BAL_CHK
							+ db.getUserInfo().get(2)
							+ "&Uid="
							+ DatabaseHandler.createRandomInteger(START,
									END, random));
					sycnUserDueCollection(db.OVER_DUE
							+ db.getUserInfo().get(1)
							+ "&Uid="
							+ DatabaseHandler.createRandomInteger(START,
									END, random), "savedata");
					new GetOperatorDenomi().execute();

					_activity.runOnUiThread(() -> new setConfigData().execute()); // it shows a progress dialog
					// Only the matching-key path loads VMN entries; a newly issued key skips them.
					sycnUserVmn(db.VMN);
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}
			// True once the first reply parsed, even if a later JSON error stopped the follow-up
			// syncs.
			return true;

		}
		// Reached only when no reply came back at all.
		return false;

	}

	// get vmn
	// ---------------------------------------------------------------------------------------------------
	public void sycnUserVmn(final String url) {

		String response_data = null;

		try {
			// Unlike the other syncs, the Uid here is joined with "?", so db.VMN must not already
			// contain a query string.
			response_data = new JSONParser().execute("get",
					url + "?" + "Uid="
							+ DatabaseHandler.createRandomInteger(START, END, random))
					.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (response_data != null) {
			JSONArray jArray = null;
			JSONObject json_data;
			try {

				jArray = new JSONArray(response_data);
				json_data = jArray.getJSONObject(0);
				String Status = json_data.getString("RESPONSE");

				if (Status.equals("true")) {
					JSONArray jsonArray = json_data
							.getJSONArray("RESPONSE_MSG");
					// The VMN table is replaced only on a true reply; a false or unreadable one
					// keeps the old rows.
					db.deleteVMN();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						List<String> vmn_details = new ArrayList<String>();
						vmn_details.add(json.getString("id"));
						vmn_details.add(json.getString("vmn"));

						vmn_details.add(json.getString("message_variable"));
						vmn_details.add(json.getString("mobile_variable"));
						// Marks the first entry of the server's list with "1" and every later one
						// with "0"; for three entries the flags are 1, 0, 0.
						if (i == 0) {
							vmn_details.add("1");
						} else {
							vmn_details.add("0");
						}
						db.setVmn(vmn_details);
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	// Sync user Over dues/////////////////////////
	public void sycnUserDueCollection(final String over_due, String from) {
		// Refreshes the overdue list and, for a caller in the main screen coming from a fragment,
		// reports the result. The callers in this class pass "savedata", so for them the method
		// only writes the database.
		String response_data = null;

		try {
			response_data = new JSONParser().execute("get", over_due).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (response_data != null) {

			JSONArray jArray = null;
			JSONObject json_data;
			String RESPONSE_STATUS = null;
			boolean save = false;
			try {
				jArray = new JSONArray(response_data);
				json_data = jArray.getJSONObject(0);
				// The existing comment's delete_over_dues runs for both true and false replies, so
				// a user with no dues ends with an empty table. deleteOverDues runs as a second
				// step only on a true reply.
				RESPONSE_STATUS = json_data.getString("RESPONSE");
				// after refresh removing all over dues and set new one (a false
				// reply means the user has none)
				db.delete_over_dues();
				if (RESPONSE_STATUS.equals("true")) {
					db.deleteOverDues();
					JSONArray response_result = json_data
							.getJSONArray("RESPONSE_MSG");
					for (int i = 0; i < response_result.length(); i++) {
						JSONObject user_details = response_result
								.getJSONObject(i);
						List<String> overdue_details = new ArrayList<String>();
						JSONObject overdue = user_details
								.getJSONObject("OverdueFund");
						JSONObject salesManager = user_details
								.getJSONObject("SalesManager");
						JSONObject user = user_details.getJSONObject("User");

						// Eleven values are stored per due, in the column order setOverDues
						// expects: fund, user, amount and due data, then sales-manager fields.
						overdue_details.add(overdue.getString("id"));
						overdue_details.add(overdue.getString("user_id"));
						overdue_details.add(user.getString("name"));
						overdue_details.add(user.getString("username"));
						overdue_details.add(overdue.getString("amount"));
						overdue_details.add(overdue
								.getString("collectable_amount"));
						overdue_details.add(overdue.getString("due_date"));
						overdue_details.add(overdue.getString("order_number"));
						overdue_details.add(salesManager.getString("name"));
						overdue_details.add(salesManager.getString("name"));
						overdue_details.add(salesManager.getString("id"));
						db.setOverDues(overdue_details);

					}

					save = true;
				} else {
					json_data.getString("RESPONSE_MSG");
				}

				// Only the "main" tag may show a dialog or switch fragments here.
				if (Tag == "main") {

					if (save == false && from == "fragment") {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								_activity);
						builder.setMessage(
								json_data.getString("RESPONSE_MSG")).setPositiveButton(
								"OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}

					// A successful fragment refresh swaps the content frame to
					// FragmentDueCollection and records "OverDue" in MainActivity.str.
					if (save == true && from == "fragment") {

						MainActivity.str = "OverDue";
						_activity.getFragmentManager()
								.beginTransaction()
								.replace(R.id.frame_container,
										new FragmentDueCollection()).commit();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	// Sync user order.../////////////////
	public void sycnUserOrder(String order_url, List<String> orders) {
		// Appends the order ids to order_url as one comma-separated list, then updates each order
		// from the reply object keyed by its id.
		String url = order_url;
		int j = 0;
		if (orders.size() > 0) {

			for (j = 0; j < orders.size(); j++) {
				// For order_url "...?o=" and orders ["12","15"], the loop builds "...?o=12,15,"
				// and the substring drops the trailing comma, giving "...?o=12,15". An empty list
				// leaves order_url unchanged.
				url = url + orders.get(j) + ",";
			}
			order_url = url.substring(0, url.length() - 1);
		}

		String response_data = null;

		try {
			response_data = new JSONParser().execute("get", order_url).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (response_data != null) {

			JSONArray jArray = null;
			JSONObject json_data;
			try {

				jArray = new JSONArray(response_data);
				json_data = jArray.getJSONObject(0);
				// Each id must be a key of the first reply object; a missing key throws
				// JSONException and skips every later order.
				for (int i = 0; i < orders.size(); i++) {
					JSONObject response_result = json_data
							.getJSONObject(orders.get(i));
					List<String> orderStatus = new ArrayList<String>();

					orderStatus.add(response_result.getString("STATUS"));
					orderStatus.add(response_result
							.getString("ORDER_NUMBER"));
					orderStatus.add(response_result
							.getString("download_status"));
					db.UpdateUserOrder(orders.get(i), orderStatus);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	// password update web service in to local databse
	public void sycnUserPass(String url, String pass, final String newPassword) {
		// The progress dialog is shown before the blocking request and dismissed once it returns,
		// whether or not a reply arrived.
		db.progressbar.setTitle("Submitting...");
		db.progressbar.show();

		String response_data = null;

		try {
			// Sends the current and the new password as pass and newpass fields, with a fresh Uid
			// on the URL.
			response_data = new JSONParser().execute("post",
					url + "&Uid="
							+ DatabaseHandler.createRandomInteger(START, END, random),
					"pass", pass, "newpass", newPassword).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		db.progressbar.dismiss();
		if (response_data != null) {
			try {
				JSONArray jArray = new JSONArray(response_data);
				JSONObject json_data = jArray.getJSONObject(0);
				final boolean status_res = json_data
						.getBoolean("RESPONSE");

				AlertDialog.Builder builder = new AlertDialog.Builder(
						_activity);
				// The dialog always shows the server's message. The local password is updated,
				// is_cp cleared and MainActivity opened only when the user taps OK on a successful
				// reply; a failure just closes the dialog.
				builder.setMessage(json_data.getString("RESPONSE_MSG"))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										if (status_res == true) {
											dialog.cancel();
											db.UpdatePassword(
													newPassword,
													db.getUserInfo()
															.get(1));

											// set values in shared
											// preferences
											SharedPreferences sharedpreferences = _activity
													.getSharedPreferences(
															"POS_PREF",
															Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = sharedpreferences
													.edit();

											editor.putBoolean("is_cp",
													false);
											editor.apply();

											Intent i_main = new Intent(
													_activity,
													MainActivity.class);
											i_main.putExtra("Tag",
													"home");
											_activity
													.startActivity(i_main);
											_activity.finish();

										} else {

											dialog.cancel();
										}

									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches a report and, on a true reply, reads every key of RESPONSE_MSG as an array; a key
	 * whose value is not an array throws JSONException, which is only printed.
	 */
	public void CollectionReport(String report_url) {

		String response_data = null;

		try {
			response_data = new JSONParser().execute("get", report_url).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (response_data != null) {
			JSONArray jArray = null;
			JSONObject json_data;
			String RESPONSE_STATUS = null;
			try {

				jArray = new JSONArray(response_data);
				json_data = jArray.getJSONObject(0);
				RESPONSE_STATUS = json_data.getString("RESPONSE");
				if (RESPONSE_STATUS.equals("true")) {

					JSONObject response_result = json_data
							.getJSONObject("RESPONSE_MSG");
					JSONArray collection_details = null;
					Iterator<String> iter = response_result.keys();
					while (iter.hasNext()) {
						String key = iter.next();

						collection_details = response_result.getJSONArray(key);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// Alert dialogBox//////////////
	public void alert(String message) {
		// message is captured by the lambda, so the dialog shows the text given at call time even
		// though it is built later on the UI thread.
		_activity.runOnUiThread(() -> { // sign-in calls this off the main thread
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			builder.setMessage(message).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		});
	}

	/**
	 * Inserts the downloaded PIN rows one at a time through db.setPins and then routes the user
	 * like PrintCVSContent does, but only when the inserted count equals no_of_record.
	 */
	private void printCVSContent(List<String[]> strList) {
		mCrypt = new MCrypt();
		String strListNew = "";


		db.progressbar.setTitle("Inserting Total Records" + no_of_record);
		db.progressbar.show();
		// Start for loop
		int j = 0;
		// Row 0 is the file's header and is skipped, so a file of 101 lines yields at most 100
		// inserts.
		for (int i = 0; i < strList.size(); i++) {
			if (i > 0) {
				String[] item = strList.get(i);

				strListNew = strListNew + item[0] + " " + item[1] + " "
						+ item[2] + "\n";
				try {
					String serial = item[1];
					String pin = item[2];

					// Columns 1, 2 and 7 are encrypted and decrypted here; columns 0 and 3 to 6
					// are stored trimmed as plain text. A row shorter than eight fields or one
					// that fails to decrypt throws, is printed and is not counted.
					String serialNumber = new String(mCrypt.decrypt(serial
							.trim()));
					String pinNumber = new String(mCrypt.decrypt(pin
							.trim()));
					String printPinNo = new String(mCrypt.decrypt(item[7]
							.trim()));
					db.setPins(item[0].trim(), serialNumber,
							pinNumber, item[3].trim(), item[4].trim(),
							"fresh", item[5].trim(), item[6].trim(), printPinNo);
					j++;
					db.progressbar.setMessage("Inserted Records :" + i);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// If fewer rows than no_of_record were counted, the method calls itself on the whole list
		// again, re-inserting rows that already succeeded. A non-numeric no_of_record throws
		// NumberFormatException out of the method.
		if (j == Integer.parseInt(no_of_record)) {
			db.progressbar.dismiss();
			if (fromActivity.equals("Login")) {
				// pos_is_change: if the shared preference is true, open change
				// password, otherwise the main activity
				SharedPreferences posPreferences = _activity
						.getSharedPreferences("POS_PREF", Context.MODE_PRIVATE);

				// The default true routes to the password change screen when is_cp was never
				// written.
				boolean pos_is_change = posPreferences.getBoolean("is_cp", true);

				if (pos_is_change == true) {

					Intent i = new Intent(_activity,
							ChangePasswordActivity.class);
					_activity.startActivity(i);
					_activity.finish();
				} else {
					ActivitySignin.LOGIN_VIA = "Internet";
					Intent i_main = new Intent(_activity, MainActivity.class);
					i_main.putExtra("Tag", "home");
					_activity.startActivity(i_main);
					_activity.finish();
				}
			} else {
				Toast.makeText(_activity, "Sync Successfully",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			printCVSContent(strList);
		}

	}

	/**
	 * Reads the file at downloadcsvFileUrl line by line into field arrays; on an IOException the
	 * lines read so far are returned, and the result is never null.
	 */
	private List<String[]> downloadRemoteTextFileContent() {

		List<String[]> finalList = new ArrayList<String[]>();

		URL targetUri = null;
		try {
			targetUri = new URL(downloadcsvFileUrl);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		try {
			URLConnection targetUrlCon = targetUri.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					targetUrlCon.getInputStream()));
			String line = null;
			String[] fields;
			while ((line = in.readLine()) != null)

			{
				// A plain comma split with no quote handling; String.split also drops trailing
				// empty fields, so a line ending in empty columns gives a shorter array and fails
				// at item[7] during insert.
				fields = line.split(",");
				finalList.add(fields);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return finalList;
	}



	/**
	 * Reports a status for the current ORDER_ID to the server; the reply is parsed but nothing is
	 * read from it.
	 */
	class updatePinStatus extends AsyncTask<String, Void, String> {
		boolean status;
		String msg;

		String respo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected String doInBackground(String... strings) {

			HashMap<String, String> object = new HashMap<>();
			object.put("ref", "1460837852");

			ConnectionBuilder connectionBuilder = new ConnectionBuilder();
			// Uses entry 9 of the user row as the first query value and the status passed to
			// execute as osts.
			respo = connectionBuilder
					.methodGet(db.UPDATE_PINS_ORDER_STATUS
							+ db.getUserInfo().get(9) + "&oid=" + ORDER_ID
							+ "&osts=" + strings[0]);

			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (respo != null) {
					try {
						JSONArray jArray = new JSONArray(respo);
						JSONObject json_data = jArray.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * First link of the load chain: it fetches and stores config, then either reports used PINs or
	 * goes straight to fetching the PIN order.
	 */
	class setConfigData extends AsyncTask<String, Void, String> {
		boolean status;
		String msg;
		String respo;

		@Override
		protected void onPreExecute() {
			// Prepare for loading data
			super.onPreExecute();
			db.progressbar.setTitle("Loading Basic Data...");
			db.progressbar.show();
		}

		protected String doInBackground(String... strings) {
			ConnectionBuilder connectionBuilder = new ConnectionBuilder();
			// Runs on the background thread; respo stays null when ConnectionBuilder returns
			// nothing, and setConfig is then skipped.
			respo = connectionBuilder.methodGet(db.SET_CONFIG_DATA);
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			db.progressbar.dismiss();
			try {
				if (respo != null) {
					try {
						db.setConfig(respo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
			// if some pins are used in inventory by user
			if (db.getUsedPinSerial().equals("")) {
				new getPosOrderData().execute();
			} else {
				new updateLocalPinStock().execute(db.getUsedPinSerial());
			}
		}
	}

	/**
	 * Reads the pending PIN orders, keeps the file path, id and row count of the last one and
	 * starts the download when a path was found.
	 */
	class getPosOrderData extends AsyncTask<String, Void, String> {
		boolean status;
		String msg;

		String respo;

		@Override
		protected void onPreExecute() {
			// Prepare for loading data
			super.onPreExecute();
			db.progressbar.setTitle("Loading Pins Order...");
			db.progressbar.show();
		}

		protected String doInBackground(String... strings) {
			HashMap<String, String> object = new HashMap<>();
			object.put("ref", "1460837852");
			ConnectionBuilder connectionBuilder = new ConnectionBuilder();
			// settlement=1 is sent with entry 9 of the user row; the shared object map is not used
			// by this request.
			respo = connectionBuilder.methodGet(db.GET_PINS
					+ db.getUserInfo().get(9) + "&settlement=1");
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			db.progressbar.dismiss();

			try {
				if (respo != null) {
					try {
						JSONArray jArray = new JSONArray(respo);

						JSONArray ORDER = jArray.getJSONObject(0).getJSONArray(
								"ORDER");

						// Any order whose RESPONSE is "false" ends the task at once, with no
						// download and no navigation.
						for (int i = 0; i < ORDER.length(); i++) {
							JSONObject json_data = ORDER.getJSONObject(i);
							if (json_data.getString("RESPONSE").equals("false")) {
								return;
							}
							// These fields are overwritten on every pass, so with several orders
							// only the last one's file is downloaded.
							downloadcsvFileUrl = json_data
									.getString("FILE_PATH");
							ORDER_ID = json_data.getString("ORDER_ID");
							no_of_record = json_data
									.getString("NO_OF_RECORD");
						}
						// No path means no download and, since navigation only happens at the end
						// of the PIN chain or in the catch below, the user stays on the current
						// screen.
						if (downloadcsvFileUrl.equals("") == false) {

							// passing downloadcsvFileUrl to csv file
							new DownloadFilesTask().execute();
						}
					} catch (JSONException e) {
						// A reply that is not the expected JSON still lets a login finish: the
						// user is routed by is_cp exactly as after a successful insert.
						if (fromActivity.equals("Login")) {
							// pos_is_change: if the shared preference is true, open
							// change password, otherwise the main activity
							SharedPreferences posPreferences = _activity
									.getSharedPreferences("POS_PREF",
											Context.MODE_PRIVATE);

							boolean pos_is_change = posPreferences.getBoolean(
									"is_cp", true);

							if (pos_is_change == true) {

								Intent i = new Intent(_activity,
										ChangePasswordActivity.class);
								_activity.startActivity(i);
								_activity.finish();
							} else {
								ActivitySignin.LOGIN_VIA = "Internet";
								Intent i_main = new Intent(_activity,
										MainActivity.class);
								i_main.putExtra("Tag", "home");
								_activity.startActivity(i_main);
								_activity.finish();
							}
						}
						e.printStackTrace();
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports locally sold PINs to the server, drops them locally once accepted, then moves on to
	 * fetching the PIN order.
	 */
	class updateLocalPinStock extends AsyncTask<String, Void, String> {
		boolean status;
		String msg;

		String respo;

		@Override
		protected void onPreExecute() {
			// Prepare for loading data
			super.onPreExecute();
			db.progressbar.setTitle("Loading...");
			db.progressbar.show();
		}

		protected String doInBackground(String... strings) {

			HashMap<String, String> object = new HashMap<>();
			// The server receives entry 9 of the user row as poskey and the serial string passed
			// to execute.
			object.put("poskey", db.getUserInfo().get(9));
			object.put("string", strings[0]);

			ConnectionBuilder connectionBuilder = new ConnectionBuilder();
			respo = connectionBuilder.methodPost(db.UPDATE_PINS_STATUS,
					object);

			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				db.progressbar.dismiss();
				if (respo != null) {
					try {
						JSONArray jArray = new JSONArray(respo);
						// optBoolean yields false when RESPONSE is missing or not boolean-like, so
						// in that case the local PINs are kept.
						JSONObject json_data = jArray.getJSONObject(0);

						// the pins are dropped only once the server has taken the used ones
						if (json_data.optBoolean("RESPONSE")) {
							List<String> PinserialList = db
									.getUsedPinSerialList();
							if (PinserialList.size() > 0) {
								for (int i = 0; i < PinserialList.size(); i++) {
									db.deleteSoldPin(PinserialList.get(i));
								}
							}
							db.DeletePinTableApp();
						}
						// Runs whether or not the server accepted the pins, but only if the reply
						// was a JSON array; a null or unreadable reply stops the chain here.
						new getPosOrderData().execute();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the operator and denomination data, stores it and starts one logo download per
	 * stored operator.
	 */
	class GetOperatorDenomi extends AsyncTask<String, Void, String> {
		boolean status;
		String msg;
		String respo;
		List<List<String>> operator_list = new ArrayList<>();
		List<List<String>> operator_denomination_list = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected String doInBackground(String... strings) {

			HashMap<String, String> object = new HashMap<>();
			object.put("ref", "1460837852");

			ConnectionBuilder connectionBuilder = new ConnectionBuilder();
			respo = connectionBuilder.methodPost(db.GET_OPERATOR_DENOMI, object);

			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (respo != null) {
					try {
						// Parsing first means a reply that is not a JSON object throws and skips
						// setOperatorNew, so the stored operators stay untouched.
						JSONObject json_data = new JSONObject(respo);
						db.setOperatorNew(respo);
						if (db.getOperatorNew().size() > 0) {
							for (int i = 0; i < db.getOperatorNew().size(); i++) {
								// Passes entry 9 of each operator row as the image URL, entry 2 as
								// the file name and entry 1 as the operator id, matching the
								// params order DownloadImage reads.
								new DownloadImage()
								.execute(db
										.getOperatorNew().get(
												i).get(9), db
												.getOperatorNew().get(
														i).get(2), db
														.getOperatorNew()
														.get(i).get(1));
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Skips saving when external storage is not mounted; otherwise the file write runs on a new
	 * thread so the caller is not blocked.
	 */
	public void saveTempBitmap(final Bitmap bitmap, final String filename,
			final String op_id) {
		if (isExternalStorageWritable()) {
			new Thread() {
				public void run() {

					saveImage(bitmap, filename, op_id);

				}
			}.start();
		}

	}

	/**
	 * Writes the bitmap as a JPEG file named filename + ".bmp" under saved_images and records that
	 * path for the operator id in the database.
	 */
	private void saveImage(Bitmap finalBitmap, String filename, String op_Id) {

		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/saved_images");
		myDir.mkdirs();
		String fname = filename + ".bmp";
		String filepath = myDir.getPath() + "/" + fname;
		File file = new File(myDir, fname);
		if (file.exists())
			file.exists();
		try {
			// Rejects names that resolve outside myDir. For example, filename "../x" gives a
			// canonical path of root/x.bmp, which does not start with root/saved_images/, so
			// nothing is written.
			if (!file.getCanonicalPath().startsWith(
					myDir.getCanonicalPath() + File.separator)) {
				return;
			}
			FileOutputStream out = new FileOutputStream(file);
			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			// The path is stored before the stream is flushed and closed. A null bitmap from a
			// failed download throws at compress, after the file was opened, and the exception is
			// only printed.
			db.updateOperatorVoucherLogoUrl(op_Id, filepath);

			out.flush();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// To check availability of external storage.
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Downloads the PIN file off the main thread and hands the parsed rows to PrintCVSContent.
	 */
	private class DownloadFilesTask
	extends AsyncTask<URL, Void, List<String[]>> {

		protected void onPreExecute() {
			super.onPreExecute();
			db.progressbar.setTitle("Downloading Pins file...");
			db.progressbar.show();
		}

		protected List<String[]> doInBackground(URL... urls) {
			return downloadRemoteTextFileContent();
		}

		protected void onPostExecute(List<String[]> result) {
			db.progressbar.dismiss();
			// downloadRemoteTextFileContent never returns null, so an empty list still starts the
			// insert task, which then inserts nothing and routes the user.
			if (result != null) {
				new PrintCVSContent(result).execute();
			}
		}
	}

	/**
	 * Bulk inserts the PIN rows in one transaction and then routes the user; unlike
	 * printCVSContent, it does not compare the count with no_of_record.
	 */
	private class PrintCVSContent extends AsyncTask<Integer, Integer, Integer> {


		/**
		 * Field initializers run when the task is constructed, which is on the thread that calls
		 * new PrintCVSContent, before doInBackground.
		 */
		SQLiteDatabase sqLiteDatabase = db
				.getWritableDatabase();
		/**
		 * One ContentValues is reused for every row; each row puts all nine keys, so no value
		 * carries over from the row before.
		 */
		ContentValues values = new ContentValues();
		List<String[]> result;

		protected void onPreExecute() {
			super.onPreExecute();
			db.progressbar.setTitle("Inserting Total Records" + no_of_record);

			db.progressbar.show();

		}

		public PrintCVSContent(List<String[]> result) {
			this.result = result;

		}

		protected Integer doInBackground(Integer... integers) {


			// All inserts share one transaction, which is much faster than one commit per row;
			// rows that throw are skipped and the transaction is still marked successful.
			sqLiteDatabase.beginTransaction();
			String strListNew = "";

			// Start for loop
			int j = 0;
			for (int i = 0; i < result.size(); i++) {
				// Index 0 is the header row, as in printCVSContent; columns 1, 2 and 7 are
				// decrypted, and the rest are stored trimmed.
				if (i > 0) {
					String[] item = result.get(i);

					strListNew = strListNew + item[0] + " " + item[1]
							+ " " + item[2] + "\n";
					try {
						String serial = item[1];
						String pin = item[2];

						String serialNumber = new String(
								mCrypt.decrypt(serial.trim()));
						String pinNumber = new String(
								mCrypt.decrypt(pin.trim()));
						String printPinNo = new String(mCrypt.decrypt(item[7]
								.trim()));

						values.put("pinid", item[0].trim());
						values.put("serial_number", serialNumber);
						values.put("pin_number", pinNumber);
						values.put("amount", item[3].trim());
						values.put("opid", item[4].trim());
						values.put("status", "fresh");
						values.put("batch", item[5].trim());
						values.put("validity", item[6].trim());
						values.put("print_pin_number", printPinNo);

						sqLiteDatabase
						.insert("table_pins", null, values);
						// Counts only rows that reached insert and publishes that count, so the
						// dialog shows, for example, 100 after the hundredth good row.
						j++;
						publishProgress(j);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			sqLiteDatabase.setTransactionSuccessful();
			sqLiteDatabase.endTransaction();


			return j;

		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			db.progressbar.setTitle("Inserting Total Records" + no_of_record);
			db.progressbar.setMessage("Inserted Records :" + progress[0]);
			db.progressbar.setProgress(progress[0]);
			db.progressbar.show();
			
		}

		/**
		 * Navigation depends only on fromActivity and is_cp; a file where every row failed still
		 * leads to the next screen.
		 */
		protected void onPostExecute(Integer out) {

			db.progressbar.dismiss();

			if (fromActivity.equals("Login")) {
				// pos_is_change: if the shared preference is true, open change
				// password, otherwise the main activity
				SharedPreferences posPreferences = _activity
						.getSharedPreferences("POS_PREF", Context.MODE_PRIVATE);
				boolean pos_is_change = posPreferences.getBoolean("is_cp", true);

				if (pos_is_change) {

					Intent i = new Intent(_activity,
							ChangePasswordActivity.class);
					_activity.startActivity(i);
					_activity.finish();
				} else {
					ActivitySignin.LOGIN_VIA = "Internet";
					Intent i_main = new Intent(_activity, MainActivity.class);
					i_main.putExtra("Tag", "home");
					_activity.startActivity(i_main);
					_activity.finish();
				}
			} else {
				Toast.makeText(_activity, "Sync Successfully",
						Toast.LENGTH_SHORT).show();
			}



		}
	}

	/**
	 * Downloads one operator logo and passes it, with the name and id kept in fields, to
	 * saveTempBitmap.
	 */
	private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
		private String TAG = "DownloadImage";

		String file_name = "";
		String op_id = "";

		/**
		 * Returns null on any failure, including a stream that BitmapFactory cannot decode.
		 */
		private Bitmap downloadImageBitmap(String sUrl) {
			Bitmap bitmap = null;
			try {
				InputStream inputStream = new URL(sUrl).openStream(); // Download
				// Image
				// from
				// URL
				bitmap = BitmapFactory.decodeStream(inputStream); // Decode
				// Bitmap
				// from
				// inputStream
				inputStream.close();
			} catch (Exception e) {
				Log.d(TAG, "Exception 1, Something went wrong!");
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept in fields because onPostExecute only receives the bitmap.
			file_name = params[1];
			op_id = params[2];
			return downloadImageBitmap(params[0]);
		}

		protected void onPostExecute(Bitmap result) {

			// The name is trimmed before it becomes a file name; a null bitmap is still passed on.
			saveTempBitmap(result, file_name.trim(), op_id);

		}
	}



}
