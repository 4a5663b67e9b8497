/*
 * Stand-in for the support library's android.support.v7.preference (see Preference.java).
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * A preference whose value is one of its entry values, chosen in a single-choice dialog and stored in
 * the default SharedPreferences under its key.
 */
public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Throws without entries, which the support library allows.
        entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0));
        entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
        defaultValue = attrs.getAttributeValue(ANDROID_NS, "defaultValue");
    }

    private int getValueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        return Arrays.asList(entryValues).indexOf(value);
    }

    /** The label of the stored value, or of the default one; empty when neither is an entry value. */
    public CharSequence getEntry() {
        int index = getValueIndex();
        // Empty when nothing matches; the support library returns null.
        return index >= 0 ? entries[index] : "";
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, getValueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        sp.edit().putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
