/*
 * Reads a string from the context's default SharedPreferences, returning defaultValue when the key
 * is absent.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the app's stored settings. */
public class Prefs {

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
