package info.brasanor.slidingmenu;

import android.app.Application;

/**
 * Keeps the app lock's state for the signed-in session: the application it was enabled for and the
 * time of the user's last touch. The lock screen itself is ActivityAppPin, which the sign-in
 * screen opens when an app PIN is set.
 */
public class ApplockManager {

    private static ApplockManager instance;

    private Application application;
    private long lastTouch;

    private ApplockManager() {
    }

    public static synchronized ApplockManager getInstance() {
        if (instance == null) {
            instance = new ApplockManager();
        }
        return instance;
    }

    public void enableDefaultAppLockIfAvailable(Application application) {
        if (this.application == null) {
            this.application = application;
        }
        updateTouch();
    }

    public void updateTouch() {
        lastTouch = System.currentTimeMillis();
    }
}
