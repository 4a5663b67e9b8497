/*
 * Shows the track-info dialog for an item that has only a title and a description. It closes the
 * progress dialog, clears the pending task, fills the title and description, blanks the other
 * fields and resets the scroll. All fields are set before showDialog, since the dialog reads them
 * from `outer`.
 */
package net.rendavo.cheikhabdelhamidkichk;

final class Podcast_1592993542_0f40792985_PlainTrackInfo implements Runnable {
	final Podcast_1592993542_0f40792985 outer;
    final AudioItem item;
    
    Podcast_1592993542_0f40792985_PlainTrackInfo(Podcast_1592993542_0f40792985 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
    
    @Override
    public final void run() {
		outer.removeDialog(Podcast_1592993542_0f40792985.DIALOG_GETTING_TRACK_INFO);
		outer.pendingTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// Plain items carry no tags, so these fields are blanked rather than left from an earlier
		// track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Podcast_1592993542_0f40792985.DIALOG_TRACK_INFO);
	}
}
