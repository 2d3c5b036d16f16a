/*
 * Shows a settings screen whose seven tabs are backed by a ViewPager of fragments, plus a label
 * with the app version and a user value from the local database. onCreate adds the tab labels,
 * builds PagerAdapter with the tab count, and links both ways: swipes move the selected tab and
 * tab taps move the pager. Tab order and the adapter's switch order must match, since both use the
 * same position. The action bar's up arrow closes the activity.
 */
package velranix.iwt.com.myapplication;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.pm.PackageInfoCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import info.brasanor.slidingmenu.DatabaseHandler;
import info.brasanor.slidingmenu.FragmentChangeAppPin;
import info.brasanor.slidingmenu.FragmentChangePass;
import info.brasanor.slidingmenu.FragmentMODEsetting;
import info.brasanor.slidingmenu.FragmentVMNsetting;
import info.brasanor.slidingmenu.LanguageSettingFragment;
import info.brasanor.slidingmenu.PrinterSettingFragment;
import info.brasanor.slidingmenu.ResetAppFragment;

import utils.LocalManageUtil;

public class SettingActivity extends AppCompatActivity {

     /**
      * Set in onCreate to the version line.
      */
     TextView appversion;
    /**
     * Local database, read here only for the user info shown after the version.
     */
    DatabaseHandler db;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Shows the up arrow; its click arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        db = new DatabaseHandler(this);
        LocalManageUtil.onConfigurationChanged(getApplicationContext());
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Labels follow the case order in PagerAdapter.getItem: position 0 is the password
        // fragment, position 6 the app PIN fragment.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.lbl_change_password)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.lbl_mode)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.lbl_vmn)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.lbl_printer)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.lbl_language)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.lbl_restet_app)));
        // This label is a literal, not a string resource.
        tabLayout.addTab(tabLayout.newTab().setText("App Pin"));


        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The page count comes from the tab count, seven here, so getItem is only asked for
        // positions 0 to 6.
        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Pager to tabs: swiping selects the matching tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs to pager: tapping a tab shows the page at the same position.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        appversion = (TextView)findViewById(R.id.appversion);
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    getPackageName(), 0);
            // The long version code is cast to int, and element 2 of the database user info list
            // is appended, giving text such as App Version : 12 (1.2) | value.
            appversion.setText("App Version : " + (int) PackageInfoCompat.getLongVersionCode(info)+" ("+ info.versionName + ") | " +  db.getUserInfo().get(2));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label keeps whatever the layout gave it.
            e.printStackTrace();
        }
    }


    /**
     * Builds a new fragment for each position requested; positions outside 0..6 yield null.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page count, fixed at construction.
         */
        int mNumOfTabs;

        public PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new FragmentChangePass();
                case 1:
                    return new FragmentMODEsetting();
                case 2:
                    return new FragmentVMNsetting();
                case 3:
                    return new PrinterSettingFragment();
                case 4:
                    return  new LanguageSettingFragment();

                case 5:
                    return new ResetAppFragment();
                case 6:
                    return new FragmentChangeAppPin();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow ends this activity; other items fall through to the default handling.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
