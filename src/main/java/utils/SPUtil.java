/*
 * Stores and reads the language choice in a private SharedPreferences file through one shared
 * instance. getInstance builds that instance on its first call from the application context, so
 * contexts passed in later are ignored. apply() writes to disk in the background, but
 * getSelectLanguage sees the new value right away.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings kept in SharedPreferences: the language the user chose
 * (LocalManageUtil: 0 follow the system, 1 English, 2 Amharic).
 */
public class SPUtil {

    private static final String PREF_NAME = "LANGUAGE_PREF";
    private static final String KEY_SELECT_LANGUAGE = "select_language";

    private static SPUtil instance;
    private final SharedPreferences preferences;

    private SPUtil(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SPUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SPUtil(context);
        }
        return instance;
    }

    public void saveLanguage(int select) {
        preferences.edit().putInt(KEY_SELECT_LANGUAGE, select).apply();
    }

    public int getSelectLanguage() {
        // If no choice has been saved, the result is LANGUAGE_SYSTEM, which is 0.
        return preferences.getInt(KEY_SELECT_LANGUAGE, LocalManageUtil.LANGUAGE_SYSTEM);
    }
}
