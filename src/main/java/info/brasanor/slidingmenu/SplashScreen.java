/*
 * Shows a launch screen whose logo background spins without stopping and whose title gives the app
 * name with the installed version code and name, then opens ActivitySignin after SPLASH_TIME_OUT
 * milliseconds and closes itself. A DatabaseHandler is created and Fabric is started with
 * Crashlytics before the layout is inflated.
 */
package info.brasanor.slidingmenu;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.pm.PackageInfoCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import payit.et.wallet.R;

public class SplashScreen extends AppCompatActivity {
    // Splash screen timer
    private static int SPLASH_TIME_OUT = 2300;

    RelativeLayout logo_background;
    AnimationDrawable frameAnimation;
    DatabaseHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHandler(SplashScreen.this);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);
        logo_background = (RelativeLayout) findViewById(R.id.logo_background);
        ImageView title_logo = (ImageView) findViewById(R.id.title_logo);
        // Pivot 0.5f relative to self on both axes turns the background about its own centre, from
        // 0 to 360 degrees.
        RotateAnimation rotate = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setInterpolator(new LinearInterpolator());
        // With a 1000 ms duration, a linear interpolator and infinite repeats, the view turns at a
        // constant one turn per second.
        rotate.setRepeatCount(Animation.INFINITE);
        logo_background.setAnimation(rotate);
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        TextView title = (TextView) findViewById(R.id.app_name);
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            // For example, app name "Wallet", version code 7 and version name "1.2" give "Wallet V
            // : 7 (1.2)"; the long version code is narrowed to int.
            title.setText(this.getString(R.string.app_name)+" V : " + (int) PackageInfoCompat.getLongVersionCode(info) + " (" + info.versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, only the stack trace is printed and the title keeps its
            // layout text.
            e.printStackTrace();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                Intent i = new Intent(SplashScreen.this, ActivitySignin.class);
                startActivity(i);
                // finish() takes the splash off the back stack, so Back from the sign-in screen
                // does not return here.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
