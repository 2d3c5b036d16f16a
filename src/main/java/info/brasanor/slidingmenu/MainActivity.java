/*
 * Runs the app's main screen: a navigation drawer and a bottom bar swap fragments into
 * frame_container, and the static str records which screen is showing so that onBackPressed can
 * pick where to go back. While the activity is resumed, a Handler fetches the user balance every
 * 120 seconds. A successful balance reply starts an order check, which can go on to fetch a pin
 * order, download its CSV, decrypt the rows into table_pins and report the order status back to
 * the server. Fields such as ORDER_ID and downloadcsvFileUrl carry data from one task to the next.
 * Logout, reset and factory-reset dialogs clear login state or stored data and return to
 * ActivitySignin.
 */
package info.brasanor.slidingmenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.pm.PackageInfoCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import velranix.iwt.com.myapplication.SettingActivity;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import info.brasanor.slidingmenu.adapter.NavDrawerListAdapter;
import info.brasanor.slidingmenu.model.ConnectionBuilder;
import info.brasanor.slidingmenu.model.NavDrawerItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

import utils.LocalManageUtil;
import utils.MCrypt;
import utils.SPUtil;
import utils.SmsBroadcastReceiver;
import utils.SmsListener;

/**
 * The activity listens to its own bottom navigation bar, so taps on that bar reach
 * onNavigationItemSelected below.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity
		implements BottomNavigationView.OnNavigationItemSelectedListener {

	/**
	 * Screen tag read by onBackPressed. displayView, onNavigationItemSelected and onBackPressed
	 * set it here; tags such as "sales_report_detail" are only compared in this class, never
	 * assigned, so those values can only come through this public static field.
	 */
	public static String str = "";
	/**
	 * Static so that other classes can reach the toolbar and bottom bar; onResume makes the
	 * toolbar visible again each time.
	 */
	public static Toolbar toolbar;
	public static BottomNavigationView mBtmView;

	public static int selected_op_position;
	public static TextView txt_heading;
	public static String selected_op_id = "";
	public static String selected_op_code = "";
	public static String selected_op_name = "";
	public static String selected_op_instruction = "";
	public static String selected_op_url = "";
	public static String selected_op_voucher_url = "";
	/**
	 * Filled by onActivityResult from any result that comes back with RESULT_OK.
	 */
	public static String bank_name = "";
	public static String bank_id = "";
	/**
	 * Set in onPrepareOptionsMenu; onBackPressed calls setVisible on it, so the options menu must
	 * be prepared before the first back press off a non-home screen.
	 */
	public static MenuItem itemHide;
	public static TextView appversion;
	/**
	 * Progress overlay that SyncData shows and hides.
	 */
	public static LinearLayout waiting;
	public TextView firm_name;
	ImageView title_logo;
	/**
	 * Lower and upper bounds handed to db.createRandomInteger, which builds the random Uid
	 * parameter of each balance request.
	 */
	int START = 100000;
	long END = 999999;
	Random random = new Random();

	/**
	 * Drives the balance polling loop; onResume posts runnableCode on it and onPause clears it.
	 */
	Handler handler;

	MCrypt mCrypt;
	/**
	 * Written by getPosOrderData and read later by downloadRemoteTextFileContent, PrintCVSContent
	 * and updatePinStatus, so those tasks must run after getPosOrderData has filled these fields.
	 */
	String downloadcsvFileUrl = "";
	String ORDER_ID = "";
	String no_of_record = "";
	/**
	 * Holds the refresh menu item from its last tap.
	 */
	private MenuItem refreshMenuItem;


	/**
	 * Fragment last chosen from the bottom bar; displayView uses its own local variable instead.
	 */
	public Fragment fragment = null;
	/**
	 * True for three seconds after the first back press on the home screen; a second press in that
	 * window finishes the activity.
	 */
	Boolean exit = false;
	RelativeLayout mainlayout;

	/**
	 * Source of the user info list (read by index), server URLs, the network checks and the shared
	 * progress dialog used by the pin tasks.
	 */
	DatabaseHandler db;
	SyncronizeData sync;
	String tag;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private ProgressDialog pb;
	// nav drawer title
	private String[] navMenuTitles;
	// nav drawer icons from resources
	private TypedArray navMenuIcons;

	/**
	 * May leave out title 3, so a position in this list is not always the same as an index into
	 * navMenuTitles.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//handling toolbar part
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);

		// Created early because the firm name, the drawer filter and the version label below all
		// read db.getUserInfo().
		db = new DatabaseHandler(this);
		handler = new Handler();
		mCrypt = new MCrypt();

		sync = new SyncronizeData(this, "main");
		pb = new ProgressDialog(this);
		pb.setMessage("Please wait");

		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		// The toolbar shows no title text.
		actionBar.setDisplayShowTitleEnabled(false);

		mainlayout = (RelativeLayout) findViewById(R.id.mainView);

		// Saves the language chosen in SPUtil through LocalManageUtil again on each create.
		LocalManageUtil.saveSelectLanguage(this, SPUtil.getInstance(this.getApplicationContext()).getSelectLanguage());

		firm_name = (TextView) findViewById(R.id.firm_name);
		// Firm name comes from index 6 of the stored user info.
		firm_name.setText(db.getUserInfo().get(6));

		RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title);
		// Tapping the title area shows the profile fragment but leaves str unchanged, so the next
		// back press acts on the screen shown before it.
		title_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.frame_container,
								new UserProfileFragment("UserProfileFragment")).commit();
			}
		});

		title_logo = (ImageView) findViewById(R.id.title_logo);

		// Turns on the app lock when ApplockManager has one available for this application.
		ApplockManager.getInstance().enableDefaultAppLockIfAvailable(MainActivity.this.getApplication());

		// The launching intent must carry a "Tag" extra: on a fresh create, tag.equals below is
		// called on it; reStart supplies "home".
		tag = getIntent().getStringExtra("Tag");
		try {

			// Maps the sign-in channel to stored mode "1" (sms) or "2" (Internet); any other value
			// leaves the mode as it was, and any exception is caught and printed.
			if (ActivitySignin.LOGIN_VIA.equals("sms")) {
				db.setMode("1");
			} else if (ActivitySignin.LOGIN_VIA.equals("Internet")) {
				db.setMode("2");
			} else {
				Log.d("Login Mode: ", "nothing change");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


		// Both titles start as the activity title.
		mTitle = mDrawerTitle = getTitle();
		waiting = (LinearLayout) findViewById(R.id.waiting);
		// load slide menu items
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		// nav drawer icons from resources
		navMenuIcons = getResources()
				.obtainTypedArray(R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		navDrawerItems = new ArrayList<NavDrawerItem>();

		// Builds the drawer rows from the title and icon arrays, which are read by the same index.
		Integer count = navMenuTitles.length;

		// When user info index 13 is "false", title 3 is skipped and every later title moves up
		// one place. For example, with 14 titles the list then holds 13 rows, and row 3 shows
		// title 4.
		for (int i = 0; i < count; i++) {
			// the item at index 3 is hidden when sale price editing is off
			if (db.getUserInfo().get(13).equals("false")) {
				if (i != 3) {
					navDrawerItems.add(new NavDrawerItem(navMenuTitles[i],
							navMenuIcons.getResourceId(i, -1)));
				}
			} else {
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[i],
						navMenuIcons.getResourceId(i, -1)));
			}
		}
		// Recycle the typed array
		navMenuIcons.recycle();

		// setting the nav drawer list item click listener
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		// displayView builds a new adapter on each call; this first one only fills the list before
		// a view is chosen.
		mDrawerList.setAdapter(adapter);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent; only its heading text and back icon are set here.
		View customView = inflater.inflate(R.layout.row_top_actionbar, null);
		final ImageView img_back = (ImageView) customView.findViewById(R.id.img_back);

		txt_heading = (TextView) customView.findViewById(R.id.txt_heading);
		txt_heading.setText(mDrawerTitle);
		txt_heading.setTextSize(16);
		img_back.setVisibility(View.GONE);

        /* set Bottom NavigationView Listener */
		mBtmView=(BottomNavigationView) findViewById(R.id.bnve);
		mBtmView.setOnNavigationItemSelectedListener(this);
        mBtmView.getMenu().findItem(R.id.id_empty).setChecked(true);

		// Local copy that the toolbar click listener below captures.
		final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,R.string.drawer_open,R.string.drawer_close);
		mDrawerLayout.addDrawerListener(toggle);
		// The default drawer icon is off, so the toolbar shows ic_apps_black_24dp, and the click
		// listener opens or closes the start drawer by hand.
		toggle.setDrawerIndicatorEnabled(false);
		toggle.setHomeAsUpIndicator(R.drawable.ic_apps_black_24dp);
		toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				} else {
					mDrawerLayout.openDrawer(Gravity.START);
				}
			}
		});
		toggle.syncState();

		// Rebuilds the options menu when the drawer opens or closes, so onPrepareOptionsMenu runs
		// again.
		mDrawerLayout.setDrawerListener(new ActionBarDrawerToggle(this, /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				toolbar, /* nav drawer icon to replace 'Up' caret */
				R.string.app_name, /* "open drawer" description */
				R.string.app_name /* "close drawer" description */
		) {

			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {

				// calling onPrepareOptionsMenu() to show action bar icons
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}
		});

		// Only on a fresh start; after a restore the fragment manager brings back the fragment
		// that was shown before.
		if (savedInstanceState == null) {

			// on first time display view for first nav item
			displayView(0);

			// Picks the first screen from the Tag extra. "OverDue" lands on title 4 in both cases:
			// with title 3 hidden, position 3 holds title 4; otherwise position 4 does.
			if (tag.equals("home")) {
				displayView(0);
			} else if (tag.equals("OverDue")) {

				if (db.getUserInfo().get(13).equals("false")) {
					displayView(3);
				} else {
					displayView(4);
				}

			} else if (tag.equals("AddPO")) {
				displayView(1);
			} else {
				displayView(0);
			}

		}

		// Registers the SMS listener that shows each incoming message in a dialog.
		smsReceivid();

		appversion =(TextView) findViewById(R.id.appversion);

		final PackageManager pm = getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = pm.getPackageInfo(getPackageName(), 0);
			// The long version code is cut to int before display; the label also shows versionName
			// and user info index 2.
			String version = String.valueOf((int) PackageInfoCompat.getLongVersionCode(pInfo));
			String versionName=pInfo.versionName;
			appversion.setText("App Version : " + version + " ("+versionName+") | "+ db.getUserInfo().get(2));

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}




		// The floating button always returns to home (position 0) and clears the bottom bar
		// selection.
		findViewById(R.id.floating_shape).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mBtmView.getMenu().findItem(R.id.id_empty).setChecked(true);
				displayView(0);
			}
		});


		// Checks the Play Store for an update only when online; the dialog it shows cannot be
		// dismissed by cancelling.
		if (db.isConnectingToInternet(getApplicationContext())) {
			AppUpdater appUpdater = new AppUpdater(this)
					.setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
					.setDisplay(Display.DIALOG)
					.showAppUpdated(true)
					.setCancelable(false);
			appUpdater.start();
		}

	}



    /**
     * Maps a bottom bar tab to a fragment and screen tag. The fragment field keeps its last value,
     * so an id matched by none of these checks commits the previously chosen fragment again.
     * Returns true so that the tapped item shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.navigation_order) {
			str = "AddPO";
            fragment = new FragmentAddUserPurchaseOrder();
        }
        if (itemId == R.id.navigation_pins) {
			str = "StockView";
			fragment = new FragmentStockView();

        }
        if (itemId == R.id.navigation_fund) {
			str = "fund request";
			fragment = new FragmentFundRequest();
        }
        if (itemId == R.id.navigation_notifications) {
			str = "UserProfile";
			fragment = new UserProfileFragment();
        }

        if (fragment != null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commit();

            // Closes the drawer in case the tab was tapped while the drawer was open.
            mDrawerLayout.closeDrawer(mDrawerList);

        }

        return true;
    }


    /*******************
	 * Called when invalidateOptionsMenu() is triggered
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the items of R.menu.main to the toolbar.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
			
	
}

	/**
	 * The sync item starts SyncData only when db.CheckNet reports a connection; the tap counts as
	 * handled either way.
	 */
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// Handle your other action bar items...
		switch (item.getItemId()) {

		case R.id.action_menu_item:
			refreshMenuItem = item;

			if (db.CheckNet(this)) {
				new SyncData().execute();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*******
	 * * Called when invalidateOptionsMenu() is triggered
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		// The settings item is always hidden. The sync item is captured in itemHide so that
		// onBackPressed can show it again.
		menu.findItem(R.id.action_settings).setVisible(false);
		itemHide = menu.findItem(R.id.action_menu_item);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Diplaying fragment view for selected nav drawer list item
	 * */
	public void displayView(int position) {
		// update the main content by replacing fragments
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		// A new adapter on each call is how the selected row is highlighted.
		adapter.setSelectedItem(position);
		mDrawerList.setAdapter(adapter);

		Fragment fragment = null;
		// Matches the row's title against navMenuTitles instead of its position, because title 3
		// may be missing. For example, with title 3 hidden, position 5 holds title 6 and opens
		// RePrintScreenFragment.
		if (navDrawerItems.get(position).getTitle().equals(navMenuTitles[0])) {
			str = "home";
			fragment = new TicketSale2Fragment();
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[1])) {
			str = "AddPO";
			fragment = new FragmentAddUserPurchaseOrder();
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[2])) {
			str = "sales report";
			fragment = new FragmentOrderReport();
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[3])) {
			str = "CreditLimit";
			fragment = new FragmentAddCreditLimit();
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[4])) {
			str = "StockView";
			fragment = new FragmentStockView();
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[5])) {
			str = "PinStockView";
			fragment = new LocalStockView();
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[6])) {
			str = "PinReportView";
			fragment = new RePrintScreenFragment();
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[11])) {
			// Settings and Notifications start activities and return before the fragment block, so
			// the drawer is not closed for them.
			str = "Setting";
			Intent intent = new Intent(getApplicationContext(),
					SettingActivity.class);
			startActivity(intent);
			return;
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[10])) {
			str = "Notifications";
			Intent intent = new Intent(getApplicationContext(),
					Notifications.class);
			startActivity(intent);
			return;
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[7])) {
			str = "fund request";
			fragment = new FragmentFundRequest();
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[8])) {
			str = "fund transfer";
			fragment = new FundTransferFragment();
		} else if (navDrawerItems.get(position).getTitle()
				.equals(navMenuTitles[9])) {
			str = "WalletStatement";
			fragment = new WalletStatement();
		} else if (navDrawerItems.get(position).getTitle().equals(navMenuTitles[12])) {
			// Logout only shows the confirmation dialog; fragment stays null, so the else branch
			// below logs.
			str = "logout app";
			logoutApp();
		} else if (navDrawerItems.get(position).getTitle().equals(navMenuTitles[13])) {
			str = "add new User";
			fragment = new DownlineUserRegisterFragment();
		}

		// Replaces the container and marks the chosen row checked before the drawer closes.
		if (fragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();

			// update selected item and title, then close the drawer
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			mDrawerLayout.closeDrawer(mDrawerList);

		} else {
			// error in creating fragment
			Log.e("MainActivity", "Error in creating fragment");
		}
	}



	@Override
	public void setTitle(CharSequence title) {
		// Keeps mTitle in step with the support action bar title.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		try {
			// Any exception from the toggle is caught and printed, so a configuration change
			// cannot crash the activity here.
			mDrawerToggle.onConfigurationChanged(newConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		/**
		 * The position is the row in navDrawerItems, and displayView expects exactly that.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			displayView(position);

		}
	}

	@Override
	public void onBackPressed() {


        // Each back press clears the bottom bar selection first.
        mBtmView.getMenu().findItem(R.id.id_empty).setChecked(true);

		// Goes back one step by screen tag: report detail returns to the report list, the MNO
		// screens return to their parent, and any other non-home screen returns to home.
		if (str.equals("sales_report_detail")) {

			str = "sales report";
			getFragmentManager().beginTransaction()
					.replace(R.id.frame_container, new FragmentOrderReport())
					.commit();

		} else if(str.equals("SelectedMNOChooseScreenFragment")){

			getFragmentManager().beginTransaction()
					.replace(R.id.frame_container, new TicketSale2Fragment())
					.commit();

		} else if (str.equals("SelectedMNOScreenFirstFragment") || str.equals("VoucherSaleFragment")) {

			getFragmentManager().beginTransaction()
					.replace(R.id.frame_container, new SelectedMNOChooseScreenFragment())
					.commit();

		} else if (!str.equals("home")) {


			adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
			adapter.setSelectedItem(0);
			mDrawerList.setAdapter(adapter);
			str = "home";
			itemHide.setVisible(true);
			getFragmentManager().beginTransaction().replace(R.id.frame_container, new TicketSale2Fragment()).commit();

		} else {
			// On home, a first press arms the exit flag, and a posted runnable clears it after
			// 3000 ms; a second press within that time finishes the activity.
			if (exit) {
				finish(); // finish activity

			} else {
				Toast.makeText(this, "Press Back again to Exit.",
						Toast.LENGTH_SHORT).show();
				exit = true;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						exit = false;
					}
				}, 3 * 1000);

			}
		}

	}

	/**
	 * Asks for confirmation, then works only when online. If any used pin serials are stored,
	 * UplodpinsSync uploads them first and clears the data only after the server accepts them;
	 * with none, the data is cleared at once.
	 */
	public void FactoryResetApp() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(getString(R.string.lbl_factory_reset_title));
		alertDialogBuilder
				.setMessage(getString(R.string.lbl_factory_reset))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {

								if (db.isConnectingToInternet(getApplicationContext())) {

									if (!db.getUsedPinSerial().equals("")) {
										new UplodpinsSync().execute(db.getUsedPinSerial());
									} else {
										clearAppData();
									}

								} else {
									Toast.makeText(MainActivity.this, "To reset you have to must connect to Internet.", Toast.LENGTH_SHORT).show();
								}

							}

						})

				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();

							}

						});

		alertDialogBuilder.create().show();
	}

	/**
	 * Only clears the is_login flag and returns to sign-in; stored data is kept, unlike
	 * clearAppData.
	 */
	public void ResetApp() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder
				.setTitle(getString(R.string.lbl_resetapplication));
		alertDialogBuilder
				.setMessage(getString(R.string.lbl_confirm_logout))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {

								SharedPreferences sp = getSharedPreferences(
										"CHECK_LOGIN_PREF",
										Context.MODE_PRIVATE);
								sp.edit().putBoolean("is_login", false).apply();

								Intent mIntent = new Intent(MainActivity.this,
										ActivitySignin.class);
								MainActivity.this.startActivity(mIntent);
								finish();

							}

						})

				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();

							}

						});
		alertDialogBuilder.create().show();
	}

	/**
	 * Confirms, clears is_login, resets the app pin through db.setApp_pin with the values given,
	 * then replaces this activity with ActivitySignin.
	 */
	public void logoutApp() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(getString(R.string.lbl_logout_application));
		alertDialogBuilder
				.setMessage(getString(R.string.lbl_logout))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {

								SharedPreferences sp = getSharedPreferences(
										"CHECK_LOGIN_PREF",
										Context.MODE_PRIVATE);
								sp.edit().putBoolean("is_login", false).apply();
								db.setApp_pin("123456", "false");

								Intent mIntent = new Intent(MainActivity.this,
										ActivitySignin.class);
								MainActivity.this.startActivity(mIntent);
								finish();

							}

						})

				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();

							}

						});
		alertDialogBuilder.create().show();
	}

	// get Emulator is connected or not
	public static boolean isEmulator() {

		// Returns true if any Build field matches one of the listed emulator markers.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE
						.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT);
	}

	/**
	 * Starts a fresh task with Tag "home", so onCreate opens home. FLAG_ACTIVITY_NEW_TASK also
	 * lets a context that is not an Activity start it.
	 */
	public static void reStart(Context context) {
		Intent i = new Intent(context, MainActivity.class);
		i.putExtra("Tag", "home");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restores toolbar visibility each time the activity resumes.
		toolbar.setVisibility(View.VISIBLE);
		
		// Starts one balance poll chain right away; runnableCode posts itself again, and onPause
		// removes it.
		if(handler != null){
			handler.post(runnableCode);
		}
		
	}

	/**
	 * Posts to the order details URL with the username (user info index 2) and offset 0, sending
	 * field "pass" from index 11 in the form body. If the request fails, data stays "" and
	 * onPostExecute skips parsing.
	 */
	public class DownloadUserOrderData extends AsyncTask<Void, Void, Void> {

		public String data = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			HttpClient httpClient = new DefaultHttpClient();
			String url = db.GET_USER_ORDER_DETAILS + "username="
					+ db.getUserInfo().get(2) +"&offset="+0;
			HttpPost httpPost = new HttpPost(url);
			BasicResponseHandler basicResponseHandler = new BasicResponseHandler();

			try {
				// The form entity carries the password field, encoded as UTF-8.
				httpPost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("pass", db.getUserInfo().get(11))), "UTF-8"));
				data = httpClient.execute(httpPost, basicResponseHandler);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {

				// Looks for the first order with status "A" and download_status "Pending". It
				// starts at most one getPosOrderData run and stops the loop there, even when
				// offline.
				if (!data.equals("")) {

					JSONArray jarr = new JSONArray(data);
					JSONObject jObject = jarr.getJSONObject(0);
					String status = jObject.getString("RESPONSE");
					if (status.equalsIgnoreCase("true")) {
						JSONArray msg = jObject.getJSONArray("RESPONSE_MSG");
						for(int i = 0; i < msg.length(); i++){
							JSONObject obj = msg.getJSONObject(i);
							JSONObject objs = obj.getJSONObject("ORDERS_DATA");
							// an approved order whose pins are not downloaded yet
							if(objs.getString("status").equals("A") && objs.getString("download_status").equals("Pending")){
								if (db.isConnectingToInternet(getApplicationContext())) {
									new getPosOrderData().execute();
								}
								break;
							}
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}


	// polls the user balance every two minutes while the activity is resumed
	private Runnable runnableCode = new Runnable() {
		@Override
		public void run() {
			// Each poll adds a random Uid between START and END to the balance URL, then posts
			// itself again 120000 ms (two minutes) later.
			if (db.isConnectingToInternet(getApplicationContext())) {
				SycnUserBalance sycnUserBalance = new SycnUserBalance();
				sycnUserBalance.execute(db.BAL_CHK + db.getUserInfo().get(2) + "&Uid="+db.createRandomInteger(START, END, random));
			}
			handler.postDelayed(runnableCode, 120000);
		}
	};

	/**
	 * Fetches the pin order for the user key at user info index 9. Its onPostExecute fills the
	 * order fields that the download and status tasks use next.
	 */
	class getPosOrderData extends AsyncTask<String, Void, String> {

		boolean status = false;
		String respo;
		String msg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("ref", "1460837852");
			ConnectionBuilder connection = new ConnectionBuilder();
			// The reply is kept in respo, and onPostExecute on the main thread parses it.
			respo = connection.methodGet(db.GET_PINS + db.getUserInfo().get(9));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				if (respo != null) {
					try {
						JSONArray jarr = new JSONArray(respo);
						JSONObject jObject = jarr.getJSONObject(0);
						JSONArray orders = jObject.getJSONArray("ORDER");

						// Any entry with RESPONSE "false" shows the top-level RESPONSE_MSG and
						// stops. Otherwise each entry overwrites the three fields, so with two
						// orders only the second one's file, id and record count remain.
						for (int k = 0; k < orders.length(); k++) {

							JSONObject obj = orders.getJSONObject(k);
							if (obj.getString("RESPONSE").equals("false")) {
								Toast.makeText(getApplicationContext(), jObject.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
								return;
							}
							downloadcsvFileUrl = obj.getString("FILE_PATH");
							ORDER_ID = obj.getString("ORDER_ID");
							no_of_record = obj.getString("NO_OF_RECORD");

						}

						if (!downloadcsvFileUrl.equals("")) {
							// The URL array is empty because the task reads downloadcsvFileUrl
							// directly.
							new DownloadFilesTask().execute(new URL[0]);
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
	 * Downloads the order CSV off the main thread. A null result means the download failed and
	 * shows a server error toast.
	 */
	private class DownloadFilesTask extends AsyncTask<URL, Void, List<String[]>> {

		@Override
		protected List<String[]> doInBackground(URL... urls) {
			return downloadRemoteTextFileContent();
		}

		@Override
		protected void onPostExecute(List<String[]> csvFiles) {
			if (csvFiles != null) {
				// On the default serial AsyncTask executor, the "Approved" status call finishes
				// before the insert task starts, and the insert task then reports "Installed".
				new updatePinStatus().execute("Approved");
				new PrintCVSContent(csvFiles).execute();
			} else {
				Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Reads the file at downloadcsvFileUrl line by line and splits each line on commas. It returns
	 * null on a malformed URL or an I/O error, and an empty list for an empty file. split drops
	 * trailing empty fields, so "a,b," gives two fields.
	 */
	private List<String[]> downloadRemoteTextFileContent() {

		List<String[]> data = new ArrayList<String[]>();
		URL url = null;
		try {
			url = new URL(downloadcsvFileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		try {
			URLConnection ucon = url.openConnection();
			BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				String[] line = inputLine.split(",");
				data.add(line);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

	/**
	 * Inserts the downloaded pin rows into table_pins inside one transaction and shows progress in
	 * db.progressbar. The database handle and the ContentValues are created when the task object
	 * is built.
	 */
	private class PrintCVSContent extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			db.progressbar.setTitle("Inserting Total Records" + no_of_record);
			db.progressbar.setProgress(0);
			db.progressbar.show();
		}

		List<String[]> result;

		SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
		/**
		 * One ContentValues is reused; every row puts the same nine keys, so each insert fully
		 * overwrites the previous row's values.
		 */
		ContentValues values = new ContentValues();

		public PrintCVSContent(List<String[]> result) {
			this.result = result;
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			sqLiteDatabase.beginTransaction();

			String output = "";
			int count = 0;

			// the first line is the CSV header
			for (int i = 0; i < result.size(); i++) {
				if (i > 0) {
					String[] line = result.get(i);
					output += line[0] + " " + line[1] + " " + line[2] + "\n";

					try {
						String serialNumber = new String(mCrypt.decrypt(line[1].trim()));
						String pinNumber = new String(mCrypt.decrypt(line[2].trim()));
						String printPin = new String(mCrypt.decrypt(line[7].trim()));

						values.put("pinid", line[0].trim());
						values.put("serial_number", serialNumber);
						values.put("pin_number", pinNumber);
						values.put("amount", line[3].trim());
						values.put("opid", line[4].trim());
						values.put("status", "fresh");
						values.put("batch", line[5].trim());
						values.put("validity", line[6].trim());
						values.put("print_pin_number", printPin);
						sqLiteDatabase.insert("table_pins", null, values);

						count = count + 1;
						publishProgress(count);


					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// The transaction is marked successful even if some rows were skipped, so all rows
			// that were inserted are committed together.
			sqLiteDatabase.setTransactionSuccessful();
			sqLiteDatabase.endTransaction();
			return count;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			db.progressbar.setTitle("Inserting Total Records" + no_of_record);
			// Shows how many rows have been inserted so far against the expected total in
			// no_of_record.
			db.progressbar.setMessage("Inserted Records :" + values[0]);
			db.progressbar.setProgress(values[0]);
			db.progressbar.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			db.progressbar.dismiss();
			Toast.makeText(getApplicationContext(), "Sync Successfully", Toast.LENGTH_SHORT).show();
			// Reports the order as "Installed" once the insert task ends.
			new updatePinStatus().execute("Installed");
		}


	}

	private void printCVSContent(List<String[]> result) {
		String output = "";
		int count = 0;

		for (int i = 0; i < result.size(); i++) {
			if (i > 0) {
				String[] line = result.get(i);
				output += line[0] + " " + line[1] + " " + line[2] + "\n";
				try {
					String serialNumber = new String(mCrypt.decrypt(line[1].trim()));
					String pinNumber = new String(mCrypt.decrypt(line[2].trim()));
					String printPin = new String(mCrypt.decrypt(line[7].trim()));
					db.setPins(line[0].trim(), serialNumber, pinNumber, line[3].trim(), line[4].trim(), "fresh", line[5].trim(), line[6].trim(), printPin);
					count = count + 1;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (count == Integer.parseInt(no_of_record)) {
			new updatePinStatus().execute("Installed");
		} else {
			printCVSContent(result);
		}
	}

	/**
	 * Sends an order status (the first parameter) for ORDER_ID and the user key at index 9 to the
	 * status URL, so ORDER_ID must be set before it runs.
	 */
	class updatePinStatus extends AsyncTask<String, Void, String> {

		boolean status = false;
		String respo;
		String msg;
		String order_status="";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("ref", "1460837852");
			order_status=params[0];
			ConnectionBuilder connection = new ConnectionBuilder();
			respo = connection.methodGet(db.UPDATE_PINS_ORDER_STATUS + db.getUserInfo().get(9) + "&oid="+ORDER_ID+"&osts="+params[0]);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Only parses the reply; an exception is printed and nothing else happens.
			try {


				if (respo != null) {
					try {

						JSONArray jarr = new JSONArray(respo);
						JSONObject jObject = jarr.getJSONObject(0);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Passing null removes every pending callback on handler, which stops the balance polling
		// until the next onResume.
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Gets the balance through a JSONParser task and waits on get() for the reply, then handles it
	 * the same way as SycnUserBalance.
	 */
	public void sycnUserBalance(String post_url) {

		String respo = null;
		try {
			respo = new JSONParser().execute("post", post_url, "pass", db.getUserInfo().get(11)).get();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (respo != null) {
			try {
				JSONArray jarr = new JSONArray(respo);
				JSONObject jObject = jarr.getJSONObject(0);
				if (jObject.getString("RESPONSE").equals("true")) {
					String bal_msg = jObject.getString("RESPONSE_MSG");

					db.setCreditBalance(bal_msg);

					// Shows "0.0" when no credit limit is stored; otherwise it shows the limit, a
					// space and user info index 12, for example "250 X".
					TicketSale2Fragment.window_name.setText(""
							+ (db.getcreditlimit().equals("") ? "0.0" : db
									.getcreditlimit() + " " + db.getUserInfo().get(12)));

					new DownloadUserOrderData().execute();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Binds one listener to SmsBroadcastReceiver; each message it delivers appears in a dialog
	 * that cannot be cancelled, and both buttons only close it.
	 */
	public void smsReceivid() {

		SmsBroadcastReceiver.bindListener(new SmsListener() {
			@Override
			public void messageReceived(String message) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						MainActivity.this);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle("Etopup Alert");
				alertDialogBuilder
						.setMessage(message)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										dialog.cancel();

									}

								})

						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										dialog.cancel();

									}

								});

				alertDialogBuilder.create().show();

			}
		});
	}

	/**
	 * Runs one balance poll: it posts to the given URL with the password field. On RESPONSE "true"
	 * it stores the balance, updates the home fragment's label and starts the order check.
	 */
	class SycnUserBalance extends AsyncTask<String, Void, String> {

		String status;
		String respo;
		String msg, order_status = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {

			ConnectionBuilder connection = new ConnectionBuilder();
			respo = connection.methodPost(params[0], Collections.singletonMap("pass", db.getUserInfo().get(11)));

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				if (respo != null) {
					try {
						JSONArray jarr = new JSONArray(respo);
						JSONObject jObject = jarr.getJSONObject(0);
						status = jObject.getString("RESPONSE");

						if (jObject.getString("RESPONSE").equals("true")) {
							String bal_msg = jObject.getString("RESPONSE_MSG");
							db.setCreditBalance(bal_msg);

							// TicketSale2Fragment.window_name is static, so its label updates even
							// when another screen is showing.
							TicketSale2Fragment.window_name.setText(new StringBuilder().append("")
									.append(db.getcreditlimit().equals("")
											? "0.0"
											: db.getcreditlimit() + " " + db.getUserInfo().get(12)).toString());

							new DownloadUserOrderData().execute();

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
	 * Uploads the used pin serial string with the user key (index 9). On success it deletes each
	 * used serial locally and clears all app data; on a false RESPONSE, the stored data is kept.
	 */
	class UplodpinsSync extends AsyncTask<String, Void, String> {

		boolean status = false;
		String respo;
		String msg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			db.progressbar.setTitle("Loading...");
			db.progressbar.show();
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("poskey", db.getUserInfo().get(9));
			data.put("string", params[0]);

			ConnectionBuilder connection = new ConnectionBuilder();
			respo = connection.methodPost(db.UPDATE_PINS_STATUS,data);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// The progress dialog is dismissed before any result is checked, so it also closes
				// on failure.
				db.progressbar.dismiss();
				if (respo != null) {
					try {
						JSONArray jarr = new JSONArray(respo);
						JSONObject jObject = jarr.getJSONObject(0);
						if (!jObject.getBoolean("RESPONSE")) {
							Toast.makeText(getApplicationContext(), jObject.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
							return;
						}
						List<String> usedSerials = db.getUsedPinSerialList();
						if (usedSerials.size() > 0) {
							for (int i = 0; i < usedSerials.size(); i++) {
								db.deleteSoldPin(usedSerials.get(i));
							}
						}

						clearAppData();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	
	/**
	 * Refresh action: doInBackground does nothing, so the work happens in the delayed runnables.
	 * The overlay appears at once, sync.setData("AfterLogin") runs after two seconds, and the
	 * overlay hides about two seconds after the empty background step ends.
	 */
	private class SyncData extends AsyncTask<String, Void, String> {

		boolean chk = false;
		String status, data;

		@Override
		protected void onPreExecute() {
			waiting.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					sync.setData("AfterLogin");
				}
			}, 2000);

		}

		@Override
		protected void onPostExecute(String result) {
			new Handler().postDelayed(new Runnable() {

				public void run() {

					waiting.setVisibility(View.GONE);

				}

			}, 2000);

		}

		@Override
		protected String doInBackground(String... params) {
			return null;
		}
	}


	public void touch() {
		// Records user activity with the app lock.
		ApplockManager.getInstance().updateTouch();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Reads the bank extras for any request code with RESULT_OK, so the result intent must not
		// be null then.
		if (resultCode == RESULT_OK) {
			bank_name = data.getStringExtra("bank_name");
			bank_id = data.getStringExtra("bank_id");
		}

	}

	public static String getDeviceName() {
		// Returns the manufacturer and model joined by a single space.
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		return manufacturer + " " + model;
	}

	/**
	 * Clears the three preference files and the database through db.ResetApp, then starts
	 * ActivitySignin and finishes this activity. apply writes to disk in the background but
	 * changes the values in memory at once.
	 */
	public void clearAppData() {

		SharedPreferences settings = getSharedPreferences("POS_PREF",
				Context.MODE_PRIVATE);
		settings.edit().clear().apply();

		SharedPreferences sp = getSharedPreferences("CHECK_LOGIN_PREF",
				Context.MODE_PRIVATE);
		sp.edit().clear().apply();

		SharedPreferences people = getSharedPreferences("etopupsr", MODE_PRIVATE);
		people.edit().clear().apply();

		db.ResetApp();

		Intent i = new Intent(this, ActivitySignin.class);
		startActivity(i);
		finish();
	}

}
