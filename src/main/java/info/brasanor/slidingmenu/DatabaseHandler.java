/*
 * Keeps the app's data in one SQLite database whose tables are built by createTable from the
 * column arrays below, with every column TEXT apart from the optional _id. List-based setters fill
 * columns in array order through insert, and getters return rows as lists of strings through
 * select, so callers read values by position: tables with _id put it at index 0, while the pin,
 * bank and notification tables start with their first named column. The operator, config and bank
 * replies are parsed from JSON here and replace what was stored. Single values such as mode,
 * printer mode, balance and app pin live in a name/value table that setSetting overwrites. The
 * class also holds the server URL constants and small helpers for network checks, SMS sending and
 * random values.
 */
package info.brasanor.slidingmenu;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local store: the signed-in user, downline customers, operators and denominations,
 * the voucher pin stock, purchase orders, VMN numbers, over dues, config, banks, notifications
 * and single-value settings; also the server's URLs and a few helpers used across the screens.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// the company's server; one setting points the app at it (here: this machine)
	public static final String BASE_URL = System.getProperty("payit.server", "http://127.0.0.1:8080/");

	/**
	 * Constants ending in "=" or "?" are prefixes: callers append the query value, so BAL_CHK +
	 * name asks the balance endpoint for that user name.
	 */
	public static final String LOGIN_URL = BASE_URL + "api/login";
	public static final String SET_POS_KEY = BASE_URL + "api/pos_key?username=";
	public static final String USER_DETAIL_URL = BASE_URL + "api/user_detail?user_id=";
	public static final String BAL_CHK = BASE_URL + "api/balance?username=";
	public static final String OVER_DUE = BASE_URL + "api/over_dues?user_id=";
	public static final String GET_OPERATOR_DENOMI = BASE_URL + "api/operators";
	public static final String SET_CONFIG_DATA = BASE_URL + "api/config";
	public static final String VMN = BASE_URL + "api/vmn";
	public static final String GET_PINS = BASE_URL + "api/pins?poskey=";
	public static final String UPDATE_PINS_ORDER_STATUS = BASE_URL + "api/pins_order_status?poskey=";
	public static final String UPDATE_PINS_STATUS = BASE_URL + "api/update_pins_status";
	public static final String CHANGE_PASS = BASE_URL + "api/change_password?username=";
	public static final String FORGOT_PASSWORD = BASE_URL + "api/forgot_password?username=";
	public static final String USER_REGISTRATION = BASE_URL + "api/register";
	public static final String UPDATE_PROFILE = BASE_URL + "api/update_profile";
	public static final String GET_MY_DOWNLINE_RANKS = BASE_URL + "api/downline_ranks";
	public static final String GET_MY_PLAN = BASE_URL + "api/plans?rank_id=";
	public static final String SEND_DATA_FROM_GPRS = "api/message?timestamp=";
	public static final String REQUEST_THREE = BASE_URL + "api/message?request=3";
	public static final String RECHARGE_TOPUP = BASE_URL + "api/recharge";
	public static final String PINS_REPORT = BASE_URL + "api/pins_report?user_id=";
	public static final String TRANSACTION_REPORT = BASE_URL + "api/transaction_report?user_id=";
	public static final String URL_GENERATE_OTP = BASE_URL + "api/generate_otp";
	public static final String URL_VALIDATE_OTP = BASE_URL + "api/validate_otp";
	public static final String URL_GET_REPRINT = BASE_URL + "api/reprint";
	public static final String GET_USER_ORDER_DETAILS = BASE_URL + "api/user_orders?";
	public static final String ORDER_SYNC = BASE_URL + "api/order_sync?orders=";
	public static final String ORDER_REQUEST_APPROVAL_ACTION = BASE_URL + "api/order_action?";
	public static final String GET_STOCK_VIEW = BASE_URL + "api/stock_view?";
	public static final String GET_FUND_REPORT = BASE_URL + "api/fund_report?";
	public static final String FUND_REQUEST_APPROVAL_ACTION = BASE_URL + "api/fund_action?";
	public static final String ADD_FUND_REQUEST = BASE_URL + "api/fund_request?";
	public static final String FUND_TRANSFER = BASE_URL + "api/fund_transfer?";
	public static final String android_user_bankers = BASE_URL + "api/user_bankers?user_id=";
	public static final String GET_BANKS_NAME_LIST = BASE_URL + "api/banks";
	public static final String GET_BANKS_BRANCH_LIST = BASE_URL + "api/bank_branches?bank_id=";
	public static final String ADD_NEW_BANK = BASE_URL + "api/add_bank";
	public static final String EDIT_BANK = BASE_URL + "api/edit_bank";
	public static final String URL_GET_NOTIFICATIONS = BASE_URL + "api/notifications";

	// command words of the messages sent by SMS or GPRS
	public static final String LOGIN_KEYWORD = "LGN";
	public static final String ORDER_KEYWORD = "ORD";
	public static final String DUE_KEYWORD = "DUE";
	public static final String INC_KEYWORD = "INC";

	private static final String TAG = "DatabaseHandler";

	private static final String DATABASE_NAME = "localstore.db";
	/**
	 * A higher version makes onUpgrade run on an existing database, which drops every table and
	 * its data.
	 */
	private static final int DATABASE_VERSION = 1;

	// tables
	private static final String TABLE_USER = "user_info";
	private static final String TABLE_CUSTOMER = "customer_info";
	private static final String TABLE_USER_OPERATOR = "user_operator";
	private static final String TABLE_OPERATOR = "operator";
	private static final String TABLE_DENOMINATION = "operator_denomination";
	private static final String TABLE_PINS = "table_pins";
	private static final String TABLE_REPRINT = "reprint_pins";
	private static final String TABLE_TEMP_ORDER = "temp_user_order";
	private static final String TABLE_TEMP_ORDER_DETAIL = "temp_user_order_detail";
	private static final String TABLE_ORDER = "user_order";
	private static final String TABLE_ORDER_DETAIL = "user_order_detail";
	private static final String TABLE_VMN = "vmn";
	private static final String TABLE_OVER_DUE = "over_due";
	private static final String TABLE_CONFIG = "config";
	private static final String TABLE_BANK = "bank";
	private static final String TABLE_NOTIFICATION = "notification";
	private static final String TABLE_SETTING = "setting";

	/**
	 * onUpgrade and ResetApp work from this list, so a table missing from it would survive both;
	 * TABLE_SETTING is in it, so settings are wiped too.
	 */
	private static final String[] ALL_TABLES = { TABLE_USER, TABLE_CUSTOMER, TABLE_USER_OPERATOR,
			TABLE_OPERATOR, TABLE_DENOMINATION, TABLE_PINS, TABLE_REPRINT, TABLE_TEMP_ORDER,
			TABLE_TEMP_ORDER_DETAIL, TABLE_ORDER, TABLE_ORDER_DETAIL, TABLE_VMN, TABLE_OVER_DUE,
			TABLE_CONFIG, TABLE_BANK, TABLE_NOTIFICATION, TABLE_SETTING };

	// columns after _id, in the order the readers index them (row index = position here + 1)
	private static final String[] USER_COLUMNS = { "id", "username", "membership_plan_id",
			"user_parent_id", "email", "name", "firm_name", "icon", "pos_key", "mobile", "password",
			"currency", "is_sales_mngr", "address", "is_pos_user", "active_status",
			"activation_request_status" };
	private static final String[] CUSTOMER_COLUMNS = { "id", "username", "name", "firm_name",
			"mobile", "email", "pos_key", "membership_plan_id" };
	private static final String[] USER_OPERATOR_COLUMNS = { "user_id", "operator_json" };
	private static final String[] OPERATOR_COLUMNS = { "id", "title", "code", "instruction",
			"status", "sort_order", "description", "logo", "voucher_logo", "voucher_url",
			"min_mobile_length", "max_mobile_length", "local_voucher_logo" };
	private static final String[] DENOMINATION_COLUMNS = { "operator_id", "title", "price",
			"image", "max_order_qty", "denomination_id" };
	private static final String[] REPRINT_COLUMNS = { "pin_number", "serial_number", "batch",
			"instruction", "validity", "dial", "sold_on", "voucher_url", "price" };
	// both order tables: the readers index 9 status, 11 remarks, 12 operator ids, 18 download
	// status, 20 created and 21 order number; the unused_N columns only keep those positions
	private static final String[] ORDER_COLUMNS = { "user_id", "order_no", "total_amount",
			"net_amount", "collected_amount", "pending_amount", "total_qty", "unused_8", "status",
			"unused_10", "remarks", "operator_ids", "unused_13", "unused_14", "unused_15",
			"unused_16", "unused_17", "download_status", "unused_19", "created", "order_number" };
	// the order in which setTempUserOrder (first 12) and setUserOrder (13) receive the values
	private static final String[] ORDER_INPUT = { "user_id", "order_no", "total_amount",
			"net_amount", "collected_amount", "pending_amount", "total_qty", "remarks",
			"operator_ids", "created", "status", "order_number", "download_status" };
	private static final String[] ORDER_DETAIL_COLUMNS = { "order_id", "operator_id",
			"commission", "denomination_id", "quantity", "denomination", "total_amount",
			"operator_title", "created" };
	private static final String[] VMN_COLUMNS = { "id", "vmn", "message_variable",
			"mobile_variable", "flag" };
	private static final String[] OVER_DUE_COLUMNS = { "overdue_id", "user_id", "user_name",
			"username", "amount", "collectable_amount", "due_date", "order_number",
			"sales_manager_name", "collector_name", "sales_manager_id" };
	private static final String[] CONFIG_COLUMNS = { "id", "company_name", "support_mobile",
			"support_email", "currency", "balance_keyword", "app_version", "pin_validity_days",
			"min_topup", "max_topup", "max_fund_request", "otp_length", "sms_prefix" };

	// tables without _id: their rows are read from index 0
	private static final String[] PIN_COLUMNS = { "pinid", "serial_number", "pin_number",
			"amount", "opid", "status", "batch", "validity", "print_pin_number" };
	/**
	 * No _id here, so getBanks reads bank_name at index 0 and acc_number at index 2.
	 */
	private static final String[] BANK_COLUMNS = { "bank_name", "id", "acc_number", "ifsc_code",
			"acc_name" };
	private static final String[] NOTIFICATION_COLUMNS = { "record_id", "title", "message", "url",
			"status" };

	/**
	 * Pin status values: the fresh-pin queries look only for "fresh" and the sold-pin readers only
	 * for "used", so setPins must be given exactly one of these for a pin to be found.
	 */
	private static final String PIN_FRESH = "fresh";
	private static final String PIN_USED = "used";

	// single-value settings
	private static final String SETTING_MODE = "mode";
	private static final String SETTING_PRINTER_MODE = "printer_mode";
	private static final String SETTING_CREDIT_BALANCE = "credit_balance";
	private static final String SETTING_APP_PIN = "app_pin";
	private static final String SETTING_APP_PIN_ENABLED = "app_pin_enabled";

	/**
	 * 36 characters, from which randomAlphaNumeric draws each of its 8.
	 */
	private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * Stays null when the constructor ran on a thread without a looper, so code using it from such
	 * a thread must check for null.
	 */
	public ProgressDialog progressbar;
	private final Context context;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// a dialog needs a thread with a looper; the messaging service may build this off it
		if (Looper.myLooper() != null) {
			progressbar = new ProgressDialog(context);
		}
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet, on the first
	 * getWritableDatabase or getReadableDatabase.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_USER, true, USER_COLUMNS);
		createTable(db, TABLE_CUSTOMER, true, CUSTOMER_COLUMNS);
		createTable(db, TABLE_USER_OPERATOR, true, USER_OPERATOR_COLUMNS);
		createTable(db, TABLE_OPERATOR, true, OPERATOR_COLUMNS);
		createTable(db, TABLE_DENOMINATION, true, DENOMINATION_COLUMNS);
		createTable(db, TABLE_PINS, false, PIN_COLUMNS);
		createTable(db, TABLE_REPRINT, true, REPRINT_COLUMNS);
		createTable(db, TABLE_TEMP_ORDER, true, ORDER_COLUMNS);
		createTable(db, TABLE_TEMP_ORDER_DETAIL, true, ORDER_DETAIL_COLUMNS);
		createTable(db, TABLE_ORDER, true, ORDER_COLUMNS);
		createTable(db, TABLE_ORDER_DETAIL, true, ORDER_DETAIL_COLUMNS);
		createTable(db, TABLE_VMN, true, VMN_COLUMNS);
		createTable(db, TABLE_OVER_DUE, true, OVER_DUE_COLUMNS);
		createTable(db, TABLE_CONFIG, true, CONFIG_COLUMNS);
		createTable(db, TABLE_BANK, false, BANK_COLUMNS);
		createTable(db, TABLE_NOTIFICATION, false, NOTIFICATION_COLUMNS);
		// name is the primary key, so setSetting's replace-on-conflict keeps at most one row per
		// setting.
		db.execSQL("CREATE TABLE " + TABLE_SETTING + " (name TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every stored row is lost, including settings; the schema is then rebuilt empty by
		// onCreate.
		for (String table : ALL_TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}

	// ------------------------------------------------------------------ user info

	public void setUserInfo(List<String> user) {
		// Deleting first keeps a single user row, which getUserInfo returns; with _id at index 0,
		// the returned row has id at 1, username at 2, pos_key at 9 and password at 11.
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_USER, null, null);
		insert(db, TABLE_USER, USER_COLUMNS, user);
	}

	public List<String> getUserInfo() {
		// An empty list when no user has been stored.
		return firstRow(select("SELECT * FROM " + TABLE_USER + " ORDER BY _id"));
	}

	public void UpdatePassword(String newPassword, String userId) {
		ContentValues values = new ContentValues();
		values.put("password", newPassword);
		// Matches the stored user id column, not the local _id; an unknown id changes nothing.
		getWritableDatabase().update(TABLE_USER, values, "id = ?", new String[] { userId });
	}

	public void UpdateUserPosKey(String posKey, String userId) {
		ContentValues values = new ContentValues();
		values.put("pos_key", posKey);
		getWritableDatabase().update(TABLE_USER, values, "id = ?", new String[] { userId });
	}

	public void userProfileUpdate(String userId, String name, String email, String mobile,
			String address) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("email", email);
		values.put("mobile", mobile);
		values.put("address", address);
		getWritableDatabase().update(TABLE_USER, values, "id = ?", new String[] { userId });
	}

	// ------------------------------------------------------------------ customers (downline users)

	public void setCustomerInfo(List<String> customer) {
		// Appends without clearing, so a refresh has to call delete_cus_info first or rows are
		// duplicated.
		insert(getWritableDatabase(), TABLE_CUSTOMER, CUSTOMER_COLUMNS, customer);
	}

	public List<List<String>> getCustomerInfo() {
		return select("SELECT * FROM " + TABLE_CUSTOMER + " ORDER BY _id");
	}

	public List<String> getCustomerusername(String userId) {
		// Matches the customer's id column and returns the first such row, with _id at 0, id at 1
		// and username at 2, or an empty list.
		return firstRow(select("SELECT * FROM " + TABLE_CUSTOMER + " WHERE id = ?", userId));
	}

	public void delete_cus_info() {
		getWritableDatabase().delete(TABLE_CUSTOMER, null, null);
	}

	// ------------------------------------------------------------------ operators of each customer (JSON text)

	public void setOperator(List<String> operator) {
		insert(getWritableDatabase(), TABLE_USER_OPERATOR, USER_OPERATOR_COLUMNS, operator);
	}

	public List<List<String>> getOperator(String userId) {
		// Each row is [_id, user_id, operator_json]; the JSON text is stored as given.
		return select("SELECT * FROM " + TABLE_USER_OPERATOR + " WHERE user_id = ? ORDER BY _id",
				userId);
	}

	public void delete_operator() {
		getWritableDatabase().delete(TABLE_USER_OPERATOR, null, null);
	}

	// ------------------------------------------------------------------ operators and denominations

	/** Replaces the operators and their denominations with those of the server's reply. */
	public void setOperatorNew(String response) {
		// A reply without a parseable "operators" array returns here, before anything is deleted,
		// so the old operators stay.
		JSONArray operators;
		try {
			operators = new JSONObject(response).getJSONArray("operators");
		} catch (JSONException e) {
			Log.e(TAG, "operators not stored", e);
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		// Deletes and inserts share one transaction: if a JSONException is thrown midway,
		// setTransactionSuccessful is skipped and endTransaction rolls back, so the earlier
		// operators and denominations come back intact.
		db.beginTransaction();
		try {
			db.delete(TABLE_OPERATOR, null, null);
			db.delete(TABLE_DENOMINATION, null, null);
			for (int i = 0; i < operators.length(); i++) {
				JSONObject operator = operators.getJSONObject(i);
				ContentValues values = new ContentValues();
				for (String column : OPERATOR_COLUMNS) {
					// optString gives "" for a key the reply lacks, so every column gets a value.
					values.put(column, operator.optString(column));
				}
				// Overrides whatever the loop copied for this column; the local path is set later
				// only through updateOperatorVoucherLogoUrl, so each refresh clears it.
				values.put("local_voucher_logo", "");
				db.insert(TABLE_OPERATOR, null, values);

				// An operator without a "denominations" array just gets no denomination rows.
				JSONArray denominations = operator.optJSONArray("denominations");
				for (int j = 0; denominations != null && j < denominations.length(); j++) {
					JSONObject denomination = denominations.getJSONObject(j);
					ContentValues row = new ContentValues();
					// Links the denomination to its operator by the operator's "id" field, the key
					// that getOperatorDenominatio filters on; the denomination's own "id" is kept
					// as denomination_id.
					row.put("operator_id", operator.optString("id"));
					row.put("title", denomination.optString("title"));
					row.put("price", denomination.optString("price"));
					row.put("image", denomination.optString("image"));
					row.put("max_order_qty", denomination.optString("max_order_qty"));
					row.put("denomination_id", denomination.optString("id"));
					db.insert(TABLE_DENOMINATION, null, row);
				}
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			Log.e(TAG, "operators not stored", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rows are [_id, id, title, code, ...] in OPERATOR_COLUMNS order after _id.
	 */
	public List<List<String>> getOperatorNew() {
		return select("SELECT * FROM " + TABLE_OPERATOR + " ORDER BY _id");
	}

	public void updateOperatorVoucherLogoUrl(String opId, String localFilePath) {
		ContentValues values = new ContentValues();
		values.put("local_voucher_logo", localFilePath);
		getWritableDatabase().update(TABLE_OPERATOR, values, "id = ?", new String[] { opId });
	}

	/** [local voucher-logo path, instruction] of the operator, or an empty list. */
	public List<String> getOperatorLocalUrl(String opId) {
		// Selecting two named columns puts them at indexes 0 and 1, with no _id in front.
		return firstRow(select("SELECT local_voucher_logo, instruction FROM " + TABLE_OPERATOR
				+ " WHERE id = ?", opId));
	}

	public List<List<String>> getOperatorDenominatio(String opId) {
		// Rows are [_id, operator_id, title, price, image, max_order_qty, denomination_id].
		return select("SELECT * FROM " + TABLE_DENOMINATION + " WHERE operator_id = ? ORDER BY _id",
				opId);
	}

	// ------------------------------------------------------------------ pin stock (table_pins)

	public void setPins(String pinid, String serial_number, String pin_number, String amount,
			String opid, String status, String batch, String validity, String print_pin_number) {
		// The pin table has no _id, so rowid (insert order) is what the pin readers sort by to
		// hand out the oldest pins first.
		insert(getWritableDatabase(), TABLE_PINS, PIN_COLUMNS, Arrays.asList(pinid, serial_number,
				pin_number, amount, opid, status, batch, validity, print_pin_number));
	}

	// fresh pins of an operator and amount ("5" and "5.0" are the same amount), oldest first
	private static final String FRESH_PINS = " FROM " + TABLE_PINS
			+ " WHERE opid = ? AND status = ? AND CAST(amount AS REAL) = CAST(? AS REAL)";

	/** Up to qty fresh pins: [pin_number, serial_number, batch, amount, validity, print_pin_number]. */
	public List<List<String>> getPinNumber(String opId, String price, String qty) {
		// count(qty) sets the LIMIT, so qty "3" returns at most three rows; if fewer fresh pins
		// exist, all of them come back, and a qty that does not parse becomes 0.
		return select("SELECT pin_number, serial_number, batch, amount, validity, print_pin_number"
				+ FRESH_PINS + " ORDER BY rowid LIMIT ?", opId, PIN_FRESH, price,
				String.valueOf(count(qty)));
	}

	/** The pin ids of the same pins as getPinNumber. */
	public List<String> getPinId(String opId, String price, String qty) {
		// Uses the same filter, order and limit as getPinNumber, so with no writes in between both
		// return the same pins in the same order.
		return column(select("SELECT pinid" + FRESH_PINS + " ORDER BY rowid LIMIT ?", opId,
				PIN_FRESH, price, String.valueOf(count(qty))));
	}

	/** The number of fresh pins of the operator and amount. */
	public String getPinsQty(String opId, String price) {
		// COUNT(*) yields exactly one row even when nothing matches, so get(0).get(0) exists and
		// is "0" in that case.
		return select("SELECT COUNT(*)" + FRESH_PINS, opId, PIN_FRESH, price).get(0).get(0);
	}

	/** Whether qty fresh pins of the operator and amount are in stock. */
	public boolean VALIDATE_STOCK_OPERATOR(String opId, String price, String qty) {
		// Example: 3 fresh pins and qty "4" give 3 >= 4, false; qty "0" or one that does not parse
		// counts as 0, so the check passes.
		return Integer.parseInt(getPinsQty(opId, price)) >= count(qty);
	}

	/** The used (sold) pins, whole rows: [pinid, serial_number, ...]. */
	public List<List<String>> getPinsList() {
		// The pin table has no _id, so each row starts with pinid at index 0 in PIN_COLUMNS order.
		return select("SELECT * FROM " + TABLE_PINS + " WHERE status = ? ORDER BY rowid", PIN_USED);
	}

	public void pinstatusUpdate(String pin) {
		ContentValues values = new ContentValues();
		values.put("status", PIN_USED);
		// Marks every row with that pin number as used; a pin number that is not stored changes
		// nothing.
		getWritableDatabase().update(TABLE_PINS, values, "pin_number = ?", new String[] { pin });
	}

	/** The serial numbers of the used pins joined by "," ("" when none). */
	public String getUsedPinSerial() {
		// Example: used pins with serials "A1" and "B2" give "A1,B2"; TextUtils.join of an empty
		// list gives "".
		return TextUtils.join(",", getUsedPinSerialList());
	}

	public List<String> getUsedPinSerialList() {
		return column(select("SELECT serial_number FROM " + TABLE_PINS
				+ " WHERE status = ? ORDER BY rowid", PIN_USED));
	}

	public void deleteSoldPin(String serial) {
		// Removes every pin row with that serial, whatever its status.
		getWritableDatabase().delete(TABLE_PINS, "serial_number = ?", new String[] { serial });
	}

	public void DeletePinTableApp() {
		getWritableDatabase().delete(TABLE_PINS, null, null);
	}

	// ------------------------------------------------------------------ pins of the last sale, for reprint

	public void setRePrintPins(String pin, String serial, String batch, String instruction,
			String validity, String dial, String soldOn, String voucherUrl, String price) {
		// Appends; deletReprintTable clears the previous sale's pins.
		insert(getWritableDatabase(), TABLE_REPRINT, REPRINT_COLUMNS, Arrays.asList(pin, serial,
				batch, instruction, validity, dial, soldOn, voucherUrl, price));
	}

	public List<List<String>> getReprintPinsList() {
		return select("SELECT * FROM " + TABLE_REPRINT + " ORDER BY _id");
	}

	public void deletReprintTable() {
		getWritableDatabase().delete(TABLE_REPRINT, null, null);
	}

	// ------------------------------------------------------------------ purchase order draft

	public void setTempUserOrder(List<String> order) {
		// Values arrive in ORDER_INPUT order, not table order; a 12-value list fills user_id
		// through order_number, and download_status stays NULL, which select reads back as "".
		insert(getWritableDatabase(), TABLE_TEMP_ORDER, ORDER_INPUT, order);
	}

	public List<List<String>> getTempUserOrderAll(String id, String orderNo) {
		// Both the user id and the order number must match.
		return select("SELECT * FROM " + TABLE_TEMP_ORDER
				+ " WHERE user_id = ? AND order_no = ? ORDER BY _id", id, orderNo);
	}

	public List<String> getTempUserOrderID(String orderNo) {
		// The first draft row with that number, whole, with _id at index 0, or an empty list.
		return firstRow(select("SELECT * FROM " + TABLE_TEMP_ORDER + " WHERE order_no = ?",
				orderNo));
	}

	/** Sets [collected, pending, note] of the draft order. */
	public void UpdateUserOrderCollectionAmt(String orderNo, List<String> amounts) {
		ContentValues values = new ContentValues();
		// amounts must hold at least three values, or get throws IndexOutOfBoundsException; every
		// draft row with that order number is changed.
		values.put("collected_amount", amounts.get(0));
		values.put("pending_amount", amounts.get(1));
		values.put("remarks", amounts.get(2));
		getWritableDatabase().update(TABLE_TEMP_ORDER, values, "order_no = ?",
				new String[] { orderNo });
	}

	public void deleteTempUserOrder() {
		SQLiteDatabase db = getWritableDatabase();
		// Empties both the draft order and its lines together.
		db.delete(TABLE_TEMP_ORDER, null, null);
		db.delete(TABLE_TEMP_ORDER_DETAIL, null, null);
	}

	public void setTempUserOrderDetail(List<String> detail) {
		// Values go in ORDER_DETAIL_COLUMNS order: order_id, operator_id, commission,
		// denomination_id, quantity, denomination, total_amount, operator_title, created.
		insert(getWritableDatabase(), TABLE_TEMP_ORDER_DETAIL, ORDER_DETAIL_COLUMNS, detail);
	}

	public List<List<String>> getTempUserOrderDetail(String orderId, String operatorId) {
		return select("SELECT * FROM " + TABLE_TEMP_ORDER_DETAIL
				+ " WHERE order_id = ? AND operator_id = ? ORDER BY _id", orderId, operatorId);
	}

	// ------------------------------------------------------------------ purchase orders

	public void setUserOrder(List<String> order) {
		// Takes all 13 ORDER_INPUT values, so download_status is stored here, unlike in the draft.
		insert(getWritableDatabase(), TABLE_ORDER, ORDER_INPUT, order);
	}

	public List<List<String>> getUserOrder() {
		return select("SELECT * FROM " + TABLE_ORDER + " ORDER BY _id");
	}

	/** The order with that number; id is its user id or its row id (callers pass either). */
	public List<List<String>> getUserOrderAll(String id, String orderNo) {
		// The same value is bound to both sides of the OR, so an order matches when either its
		// user_id or its _id equals id.
		return select("SELECT * FROM " + TABLE_ORDER
				+ " WHERE order_no = ? AND (user_id = ? OR _id = ?) ORDER BY _id", orderNo, id, id);
	}

	/** The whole row of the order with that number, or an empty list. */
	public List<String> getUserOrderID(String orderNo) {
		return firstRow(select("SELECT * FROM " + TABLE_ORDER + " WHERE order_no = ?", orderNo));
	}

	/** Sets [status, order number, download status] of the order; empty values are left as they are. */
	public void UpdateUserOrder(String orderNo, List<String> update) {
		// Positions in update map to these columns. Example: ["2", "", "1"] sets status "2" and
		// download_status "1" and leaves order_number as stored; entries after the third are
		// ignored.
		String[] columns = { "status", "order_number", "download_status" };
		ContentValues values = new ContentValues();
		for (int i = 0; i < columns.length && i < update.size(); i++) {
			if (update.get(i) != null && update.get(i).length() > 0) {
				values.put(columns[i], update.get(i));
			}
		}
		// When every value is empty or null, no update is issued.
		if (values.size() > 0) {
			getWritableDatabase().update(TABLE_ORDER, values, "order_no = ?",
					new String[] { orderNo });
		}
	}

	public void resetOrderReport() {
		SQLiteDatabase db = getWritableDatabase();
		// Clears every saved order and its lines, not just one user's.
		db.delete(TABLE_ORDER, null, null);
		db.delete(TABLE_ORDER_DETAIL, null, null);
	}

	public void setUserOrderDetail(List<String> detail) {
		// An empty list stores nothing, so no empty line row is created.
		if (detail.isEmpty()) {
			return;
		}
		insert(getWritableDatabase(), TABLE_ORDER_DETAIL, ORDER_DETAIL_COLUMNS, detail);
	}

	public List<List<String>> getUserOrderDetail(String orderId, String operatorId) {
		return select("SELECT * FROM " + TABLE_ORDER_DETAIL
				+ " WHERE order_id = ? AND operator_id = ? ORDER BY _id", orderId, operatorId);
	}

	/** Makes the saved order with that number, and its lines, the draft again (resend); both tables have the same columns. */
	public void copyUserOrderToTemp(String orderNo) {
		// A matching saved order must exist; with none, get(0) on the empty list throws
		// IndexOutOfBoundsException. Index 0 is the order's _id, and its lines are found by
		// order_id equal to that _id.
		String[] id = { getUserOrderID(orderNo).get(0) };
		// Emptying the draft first means the copied rows, which keep their _id values, cannot
		// collide with draft rows.
		deleteTempUserOrder();
		getWritableDatabase().execSQL("INSERT INTO " + TABLE_TEMP_ORDER + " SELECT * FROM " + TABLE_ORDER + " WHERE _id = ?", id);
		// The lines keep their order_id, which still equals the copied order's _id, so
		// getTempUserOrderDetail finds them under the draft.
		getWritableDatabase().execSQL("INSERT INTO " + TABLE_TEMP_ORDER_DETAIL + " SELECT * FROM " + TABLE_ORDER_DETAIL + " WHERE order_id = ?", id);
	}

	/** Deletes the saved order with that number and its lines (a resent order is saved anew from the draft). */
	public void deleteUserOrder(String orderNo) {
		// As in copyUserOrderToTemp, the order must exist or get(0) throws.
		String[] id = { getUserOrderID(orderNo).get(0) };
		// The order row and its lines are removed by the order's _id.
		getWritableDatabase().delete(TABLE_ORDER, "_id = ?", id);
		getWritableDatabase().delete(TABLE_ORDER_DETAIL, "order_id = ?", id);
	}

	// ------------------------------------------------------------------ VMN (numbers of the SMS gateway)

	public void setVmn(List<String> vmn) {
		insert(getWritableDatabase(), TABLE_VMN, VMN_COLUMNS, vmn);
	}

	/** Sets the flag of that number; flag "1" makes it the only default, so the others get "0". */
	public void setVmn(String vmn, String flag) {
		SQLiteDatabase db = getWritableDatabase();
		// Example: numbers A, B and C with setVmn("B", "1") leave A and C at "0" and B at "1"; any
		// other flag changes only the named number.
		if ("1".equals(flag)) {
			ContentValues others = new ContentValues();
			others.put("flag", "0");
			db.update(TABLE_VMN, others, "vmn <> ?", new String[] { vmn });
		}
		ContentValues values = new ContentValues();
		values.put("flag", flag);
		// A number that is not stored changes nothing.
		db.update(TABLE_VMN, values, "vmn = ?", new String[] { vmn });
	}

	public List<List<String>> getVmn() {
		return select("SELECT * FROM " + TABLE_VMN + " ORDER BY _id");
	}

	public List<List<String>> getVmn(String flag) {
		// Example: getVmn("1") returns the default number's rows.
		return select("SELECT * FROM " + TABLE_VMN + " WHERE flag = ? ORDER BY _id", flag);
	}

	public void deleteVMN() {
		getWritableDatabase().delete(TABLE_VMN, null, null);
	}

	// ------------------------------------------------------------------ over dues

	public void setOverDues(List<String> overDue) {
		insert(getWritableDatabase(), TABLE_OVER_DUE, OVER_DUE_COLUMNS, overDue);
	}

	/** The over dues, filtered by over-due id and by user id ("" = no filter). */
	public List<List<String>> getOverDues(String overDueId, String userId) {
		// null is treated as "", which turns that filter off.
		String dueId = overDueId == null ? "" : overDueId;
		String user = userId == null ? "" : userId;
		// Each filter value is bound twice, once for the emptiness test and once for the match.
		// Example: getOverDues("", "7") returns every over due of user 7.
		return select("SELECT * FROM " + TABLE_OVER_DUE
				+ " WHERE (? = '' OR overdue_id = ?) AND (? = '' OR user_id = ?) ORDER BY _id",
				dueId, dueId, user, user);
	}

	/** Clears the over dues (before a refresh). */
	public void delete_over_dues() {
		getWritableDatabase().delete(TABLE_OVER_DUE, null, null);
	}

	/** Clears the over dues (before the refreshed ones are stored). */
	public void deleteOverDues() {
		// Delegates, so both names clear the same table.
		delete_over_dues();
	}

	// ------------------------------------------------------------------ config

	/** Replaces the config with the "Config" object of the server's reply. */
	public void setConfig(String response) {
		JSONObject config;
		try {
			// A reply without a parseable "Config" object returns here and the stored config
			// stays.
			config = new JSONObject(response).getJSONObject("Config");
		} catch (JSONException e) {
			Log.e(TAG, "config not stored", e);
			return;
		}
		ContentValues values = new ContentValues();
		for (String column : CONFIG_COLUMNS) {
			values.put(column, config.optString(column));
		}
		SQLiteDatabase db = getWritableDatabase();
		// Delete then insert keeps a single config row; the two steps are not in one transaction.
		db.delete(TABLE_CONFIG, null, null);
		db.insert(TABLE_CONFIG, null, values);
	}

	public List<List<String>> getConfigData() {
		return select("SELECT * FROM " + TABLE_CONFIG + " ORDER BY _id");
	}

	// ------------------------------------------------------------------ bank accounts of the user

	/** Replaces the bank accounts with those of the server's reply. */
	public void setMyBank(String response) {
		JSONObject result;
		try {
			// The reply must be a JSON array whose first element is an object; otherwise the
			// method returns here and the stored banks stay.
			result = new JSONArray(response).getJSONObject(0);
		} catch (JSONException e) {
			Log.e(TAG, "banks not stored", e);
			return;
		}
		// When RESPONSE is false or missing, banks is null, so the table is emptied below and
		// stays empty.
		JSONArray banks = result.optBoolean("RESPONSE") ? result.optJSONArray("RESPONSE_MSG") : null;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete and inserts commit together through setTransactionSuccessful, so an
			// exception thrown in the loop rolls the delete back too.
			db.delete(TABLE_BANK, null, null);
			for (int i = 0; banks != null && i < banks.length(); i++) {
				JSONObject bank = banks.optJSONObject(i);
				// Entries that are not objects are skipped rather than failing the whole reply.
				if (bank == null) {
					continue;
				}
				ContentValues values = new ContentValues();
				for (String column : BANK_COLUMNS) {
					values.put(column, bank.optString(column));
				}
				db.insert(TABLE_BANK, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** [bank_name, id, acc_number, ifsc_code, acc_name] rows. */
	public List<List<String>> getBanksList() {
		return select("SELECT * FROM " + TABLE_BANK + " ORDER BY rowid");
	}

	/** "bank_name - acc_number" labels, in the order of getBanksList. */
	public String[] getBanks() {
		List<List<String>> banks = getBanksList();
		String[] labels = new String[banks.size()];
		for (int i = 0; i < labels.length; i++) {
			// No _id in this table, so index 0 is bank_name and index 2 acc_number. Example:
			// ["Bank A", "4", "123", ...] becomes "Bank A - 123".
			labels[i] = banks.get(i).get(0) + " - " + banks.get(i).get(2);
		}
		return labels;
	}

	// ------------------------------------------------------------------ notifications

	/** [record_id, title, message, url, status ("unread"/"read")] rows. */
	public List<List<String>> getNotification() {
		return select("SELECT * FROM " + TABLE_NOTIFICATION + " ORDER BY rowid");
	}

	/** Keeps a notification from the server ([record_id, title, message, url, ...]) as unread, once. */
	public void setNotification(List<String> notification) {
		// A record_id already stored is skipped, so a second copy keeps the first one and its read
		// status.
		if (select("SELECT record_id FROM " + TABLE_NOTIFICATION + " WHERE record_id = ?",
				notification.get(0)).isEmpty()) {
			// Only the first four entries are kept, so the list needs at least four; status is set
			// to "unread" whatever the input carries.
			insert(getWritableDatabase(), TABLE_NOTIFICATION, NOTIFICATION_COLUMNS,
					Arrays.asList(notification.get(0), notification.get(1), notification.get(2),
							notification.get(3), "unread"));
		}
	}

	/** Marks the notification read. */
	public void editNotification(String recordId) {
		ContentValues values = new ContentValues();
		values.put("status", "read");
		// Marks every row with that record id read; an unknown id changes nothing.
		getWritableDatabase().update(TABLE_NOTIFICATION, values, "record_id = ?",
				new String[] { recordId });
	}

	public void deleteAllNotifications() {
		getWritableDatabase().delete(TABLE_NOTIFICATION, null, null);
	}

	// ------------------------------------------------------------------ single-value settings

	/** "1" SMS, "2" GPRS (default). */
	public String getMode() {
		// "2" applies until setMode has stored a value, and again after ResetApp.
		return getSetting(SETTING_MODE, "2");
	}

	public void setMode(String mode) {
		setSetting(SETTING_MODE, mode);
	}

	/** "1" USB, "2" Bluetooth (default). */
	public String getPrinterMode() {
		return getSetting(SETTING_PRINTER_MODE, "2");
	}

	public void setPrinterMode(String mode) {
		setSetting(SETTING_PRINTER_MODE, mode);
	}

	/** The balance last read from the server ("" until then). */
	public String getcreditlimit() {
		return getSetting(SETTING_CREDIT_BALANCE, "");
	}

	public void setCreditBalance(String balance) {
		setSetting(SETTING_CREDIT_BALANCE, balance);
	}

	/** [pin, "true"/"false" lock enabled]; ["", ""] until set. */
	public String[] getAppPin() {
		// Each part falls back to "" on its own, so a stored pin can come with "" for its flag
		// only if the flag row is missing.
		return new String[] { getSetting(SETTING_APP_PIN, ""),
				getSetting(SETTING_APP_PIN_ENABLED, "") };
	}

	public void setApp_pin(String pin, String enabled) {
		setSetting(SETTING_APP_PIN, pin);
		setSetting(SETTING_APP_PIN_ENABLED, enabled);
	}

	// ------------------------------------------------------------------ app

	/** Wipes every table and setting. */
	public void ResetApp() {
		SQLiteDatabase db = getWritableDatabase();
		// Rows are deleted but the tables stay, and the settings table is in ALL_TABLES, so every
		// getter afterwards returns its default.
		for (String table : ALL_TABLES) {
			db.delete(table, null, null);
		}
	}

	/**
	 * Signs the user out, as the menu's log out does: the sign-in screen then shows its form
	 * instead of resuming the session. The stored data stays, so the same user signs in again
	 * and another user still goes through the reset that uploads the used pins.
	 */
	public void LogoutApp() {
		SharedPreferences preferences = context.getSharedPreferences("CHECK_LOGIN_PREF",
				Context.MODE_PRIVATE);
		// Only the is_login flag changes; apply writes it asynchronously, and no table is touched.
		preferences.edit().putBoolean("is_login", false).apply();
	}

	// ------------------------------------------------------------------ helpers

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service the device is treated as offline.
		if (manager == null) {
			return false;
		}
		NetworkInfo network = manager.getActiveNetworkInfo();
		// No active network, or one that is not connected, gives false.
		return network != null && network.isConnected();
	}

	public static boolean CheckNet(Context context) {
		return isConnectingToInternet(context);
	}

	public static void sendSMS(String number, String message, Context context) {
		try {
			SmsManager sms = SmsManager.getDefault();
			// divideMessage splits a long text into SMS-sized parts; a single part is sent as one
			// plain message.
			ArrayList<String> parts = sms.divideMessage(message);
			if (parts.size() > 1) {
				sms.sendMultipartTextMessage(number, null, parts, null, null);
			} else {
				sms.sendTextMessage(number, null, message, null, null);
			}
		} catch (Exception e) {
			// Any failure in building or sending is logged and shown as a short toast; nothing is
			// rethrown to the caller.
			Log.e(TAG, "SMS not sent", e);
			Toast.makeText(context, "SMS not sent", Toast.LENGTH_SHORT).show();
		}
	}

	/** A random number from start to end, both included. */
	public static long createRandomInteger(long start, long end, Random random) {
		// Example: start 1 and end 6 give range 6; nextDouble is in [0, 1), so range times it lies
		// in [0, 6), truncates to 0 to 5, and the result is 1 to 6.
		long range = end - start + 1;
		return start + (long) (range * random.nextDouble());
	}

	/** 8 random letters and digits. */
	public String randomAlphaNumeric() {
		Random random = new Random();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			// Each character is drawn independently, so repeats are possible.
			text.append(ALPHA_NUMERIC.charAt(random.nextInt(ALPHA_NUMERIC.length())));
		}
		return text.toString();
	}

	public String deviceId() {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// A missing ANDROID_ID is returned as "".
		return id == null ? "" : id;
	}

	private static void createTable(SQLiteDatabase db, String table, boolean withId,
			String[] columns) {
		// Example: table "vmn" with _id and VMN_COLUMNS becomes CREATE TABLE vmn (_id INTEGER
		// PRIMARY KEY AUTOINCREMENT, id TEXT, vmn TEXT, message_variable TEXT, mobile_variable
		// TEXT, flag TEXT). Without _id the list starts directly with the first column, which is
		// why those tables are read from index 0.
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
		if (withId) {
			sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		}
		for (int i = 0; i < columns.length; i++) {
			sql.append(i > 0 ? ", " : "").append(columns[i]).append(" TEXT");
		}
		db.execSQL(sql.append(")").toString());
	}

	// puts values[i] in columns[i]
	private static void insert(SQLiteDatabase db, String table, String[] columns,
			List<String> values) {
		ContentValues row = new ContentValues();
		// Pairs columns[i] with values.get(i) until either runs out: values past the column list
		// are ignored, and columns past the values stay NULL, which select later reads as "".
		// Example: 12 values for the 13 ORDER_INPUT columns leave download_status NULL.
		for (int i = 0; i < columns.length && i < values.size(); i++) {
			row.put(columns[i], values.get(i));
		}
		db.insert(table, null, row);
	}

	// every row as a list of strings (null read as "")
	private List<List<String>> select(String sql, String... args) {
		// Opens the readable database on each call; args are bound in order to the query's ?
		// marks.
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		List<List<String>> rows = new ArrayList<List<String>>();
		try {
			while (cursor.moveToNext()) {
				List<String> row = new ArrayList<String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// getString also returns numbers, such as _id, as their text.
					String value = cursor.getString(i);
					row.add(value == null ? "" : value);
				}
				rows.add(row);
			}
		} finally {
			// Closed in finally so a failed read does not leave the cursor open.
			cursor.close();
		}
		return rows;
	}

	private static List<String> firstRow(List<List<String>> rows) {
		// A fresh empty list when nothing matched, so callers test isEmpty rather than null.
		return rows.isEmpty() ? new ArrayList<String>() : rows.get(0);
	}

	private static List<String> column(List<List<String>> rows) {
		List<String> values = new ArrayList<String>();
		for (List<String> row : rows) {
			// Only the first column of each row is kept.
			values.add(row.get(0));
		}
		return values;
	}

	// a quantity as the callers pass it ("3"); anything else counts as 0
	private static int count(String qty) {
		try {
			// Trims first, so " 3 " gives 3; "3.0", text or null throw and are caught, giving 0.
			return Integer.parseInt(qty.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private String getSetting(String name, String fallback) {
		List<String> row = firstRow(select("SELECT value FROM " + TABLE_SETTING + " WHERE name = ?",
				name));
		// A setting that has never been written yields the fallback.
		return row.isEmpty() ? fallback : row.get(0);
	}

	private void setSetting(String name, String value) {
		ContentValues row = new ContentValues();
		row.put("name", name);
		row.put("value", value);
		// Replace on the name key overwrites an existing setting instead of adding a second row.
		getWritableDatabase().insertWithOnConflict(TABLE_SETTING, null, row,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
