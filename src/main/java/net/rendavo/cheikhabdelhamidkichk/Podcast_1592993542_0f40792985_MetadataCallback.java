package net.rendavo.cheikhabdelhamidkichk;

/**
 * Callback that fills the track-info fields for one item from its metadata and opens the info dialog.
 */
final class Podcast_1592993542_0f40792985_MetadataCallback implements PlaylistCallback {
	final Podcast_1592993542_0f40792985 outer;
    final AudioItem item;
    
    Podcast_1592993542_0f40792985_MetadataCallback(Podcast_1592993542_0f40792985 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
    
    /**
     * Every track-info field is assigned here, so nothing from the previously shown track stays in
     * the dialog.
     */
    @Override
    public final void onMetadataLoaded(PlaylistMetadata metadata) {
		// The getting-track-info dialog is removed before the track-info dialog is shown.
		outer.removeDialog(Podcast_1592993542_0f40792985.DIALOG_GETTING_TRACK_INFO);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			// Tags inside non-null metadata may still be null.
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}  else {
			// Null metadata blanks these instead of keeping an earlier track's values.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(Podcast_1592993542_0f40792985.DIALOG_TRACK_INFO);
	}
}
