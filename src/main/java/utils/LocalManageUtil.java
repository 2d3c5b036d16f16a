/*
 * Turns the stored language choice into a Locale and writes it into the Resources configuration of
 * the given context and, when it is a different object, of its application context.
 * saveSelectLanguage stores a choice and applies it at once. onConfigurationChanged only reapplies
 * the stored choice, and a screen calls it from onCreate so that its strings load in that
 * language.
 */
package utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language the user chose (kept by SPUtil) to the app's resources, so that its texts
 * are shown in that language.
 */
public class LocalManageUtil {

    public static final int LANGUAGE_SYSTEM = 0;
    public static final int LANGUAGE_ENGLISH = 1;
    public static final int LANGUAGE_AMHARIC = 2;

    public static void saveSelectLanguage(Context context, int select) {
        SPUtil.getInstance(context).saveLanguage(select);
        setApplicationLanguage(context);
    }

    public static void onConfigurationChanged(Context context) {
        setApplicationLanguage(context);
    }

    private static Locale getSetLanguageLocale(Context context) {
        switch (SPUtil.getInstance(context).getSelectLanguage()) {
            case LANGUAGE_ENGLISH:
                return Locale.ENGLISH;
            case LANGUAGE_AMHARIC:
                return new Locale("am");
            default:
                // Any value other than 1 or 2 follows the device locale. That includes
                // LANGUAGE_SYSTEM and any unknown value.
                return Resources.getSystem().getConfiguration().locale;
        }
    }

    private static void setApplicationLanguage(Context context) {
        Locale locale = getSetLanguageLocale(context);
        updateResources(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        // Skips the second update when both contexts share the same Resources object, so it is not
        // updated twice.
        if (appContext != null && appContext.getResources() != context.getResources()) {
            updateResources(appContext.getResources(), locale);
        }
    }

    private static void updateResources(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // Changes the configuration in place. Views that were already inflated keep the texts they
        // had until they are created again.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
