package net.rendavo.cheikhabdelhamidkichk;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme and app lookups for the screens.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The theme's colorPrimary, or -1 when the theme has none. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // Only an int color counts. A colorPrimary that resolves to another type, such as a color
        // state list, gives -1.
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /** The app's label; the color is not used. */
    public static String getAppName(Context context, int color) {
        // toString drops any styling the label carries.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
