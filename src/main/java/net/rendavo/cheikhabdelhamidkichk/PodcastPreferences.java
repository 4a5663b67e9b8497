/*
 * Hosts the preference fragment under a toolbar with up navigation. The static getPlayMode reads
 * the DEFAULT_PLAY_MODE value that the fragment's list preference stores in the default
 * SharedPreferences, and falls back to STREAM.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * The key matches the fragment's ListPreference, so the stored string is an entry value. Enum
     * valueOf throws if that value is not a PlayerType name.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            String playerTypeStr = sp.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            playMode = PlayerType.valueOf(playerTypeStr);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace keeps a single fragment in the container, even when onCreate runs again.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The layout may lack a toolbar. In that case the theme's action bar, if any, is
        // configured below instead.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes this activity and returns to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
