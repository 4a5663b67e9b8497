/*
 * Stand-in for the support library's android.support.v7.preference (see Preference.java).
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives the app's default SharedPreferences, the file android.preference uses.
 */
public final class PreferenceManager {
    private PreferenceManager() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
