/*
 * Stand-in for the support library's android.support.v7.preference (see Preference.java).
 */
package android.support.v7.preference;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

/**
 * A fragment that lists the preferences of a preference XML, each with its title and summary; tapping
 * one lets the user change it.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    private final PreferenceScreen preferenceScreen = new PreferenceScreen();

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always passes a null root key, whereas the support library passes the root key taken
        // from the fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        try (XmlResourceParser parser = getResources().getXml(preferencesResId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only ListPreference tags are kept here; the support library inflates every
                // preference type in the XML.
                if (event == XmlPullParser.START_TAG && "ListPreference".equals(parser.getName())) {
                    preferenceScreen.preferences.add(new ListPreference(getActivity(), attrs));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to read preferences " + preferencesResId, e);
        }
    }

    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferenceScreen.preferences) {
            if (preference.key != null && preference.key.contentEquals(key)) {
                return preference;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        for (final Preference preference : preferenceScreen.preferences) {
            View row = inflater.inflate(android.R.layout.simple_list_item_2, list, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
            preference.summaryView = (TextView) row.findViewById(android.R.id.text2);
            preference.summaryView.setText(preference.summary);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preference.onClick();
                }
            });
            list.addView(row);
        }
        return list;
    }
}
