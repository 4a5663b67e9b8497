package net.rendavo.cheikhabdelhamidkichk;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Displays the play-mode list and keeps each list's summary in step with the value chosen.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a()
    {
        // Guard on a; it must be set first, and the message asks for this to run after
        // super.onCreate.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a.a(this.d_3, b());
        PreferenceManager preferenceManager = this.a;
        boolean result = false;
        // The new screen is swapped in only when it differs from the current one, and the old one
        // gets l first.
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            result = true;
        }
        if (result && screen != null) {
            this.b = true;
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up by the same key that getPlayMode reads.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the summary on each resume, since changes made while paused are missed by the
        // listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            // Registered in onResume and removed in onPause, so summaries are updated only while
            // the screen is in front.
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Only list preferences have their summary updated; changes to other keys are ignored.
        if (pref instanceof ListPreference) {
            pref.a(((ListPreference) pref).f());
        }
    }
}
