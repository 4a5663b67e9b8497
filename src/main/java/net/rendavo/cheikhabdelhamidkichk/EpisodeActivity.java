package net.rendavo.cheikhabdelhamidkichk;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Shows one episode of the list its screen published: title, artist, album, date and description,
 * each section hidden when empty. The intent's int "TRACK_INDEX" picks the episode; without a list
 * or with a bad index the screen finishes. Up finishes it, back to the list.
 */
public abstract class EpisodeActivity extends AndromoActivity {

    /** The list published by the list screen, through its playlist manager. */
    protected abstract Playlist getCurrentPlaylist();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_track_info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playlist playlist = getCurrentPlaylist();
        // A missing extra reads as -1.
        AudioItem item = playlist != null ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
        if (item == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_text)).setText(item.title != null && item.title.length() > 0
                ? item.title : getString(R.string.track_has_no_title));
        String date = null;
        if (item.date != null && item.date.length() > 0) {
            // DateParser never returns null; text it cannot read is shown as the date of new
            // Date(0).
            date = DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, item.artist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, item.album);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, date);
        // There is never shoutcast text, so this section is always hidden.
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, item.description);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and "" both hide the heading, the line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        findViewById(headingId).setVisibility(visibility);
        findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** The theme supplies the action bar. */
    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
}
