package net.rendavo.cheikhabdelhamidkichk;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
final class Podcast15929935420f40792985Closure18 implements Runnable {
	final Podcast_1592993542_0f40792985 outer;
    
    Podcast15929935420f40792985Closure18(Podcast_1592993542_0f40792985 paramPodcast_1592993542_0f40792985) {
		outer = paramPodcast_1592993542_0f40792985;
	}
    
    @Override
    public final void run() {
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
