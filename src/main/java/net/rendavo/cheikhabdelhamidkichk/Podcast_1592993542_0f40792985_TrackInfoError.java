package net.rendavo.cheikhabdelhamidkichk;

import android.widget.Toast;

/**
 * Removes the getting-info dialog and shows a long toast saying the track info could not be got.
 */
final class Podcast_1592993542_0f40792985_TrackInfoError implements Runnable {
	final Podcast_1592993542_0f40792985 outer;
    
    Podcast_1592993542_0f40792985_TrackInfoError(Podcast_1592993542_0f40792985 outer) {
		this.outer = outer;
	}
    
    /**
     * Only the progress dialog is removed; pendingTask and the track-info fields keep their
     * values.
     */
    @Override
    public final void run() {
		outer.removeDialog(Podcast_1592993542_0f40792985.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
