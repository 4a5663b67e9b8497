/*
 * Stand-in for the support library's android.support.v7.preference, which no registry serves at any
 * version: only the members that PodcastPreferences and PodcastPreferencesFragment call.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One preference read from a preference XML: key and title. The summary starts null and is set
 * from code.
 */
public class Preference {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    TextView summaryView;

    Preference(Context context, AttributeSet attrs) {
        this.context = context;
        key = attrs.getAttributeValue(ANDROID_NS, "key");
        // android:summary is not read, unlike the support library.
        title = text(context, attrs, "title");
    }

    static CharSequence text(Context context, AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    /** Called when the preference's row is tapped. */
    void onClick() {
    }
}
