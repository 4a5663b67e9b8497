package net.rendavo.cheikhabdelhamidkichk;

/**
 * Callback that fills the track-info fields for one item from its metadata and opens dialog 2.
 */
final class Podcast15929935420f40792985Closure16 implements PlaylistCallback {
	final Podcast_1592993542_0f40792985 outer;
    final AudioItem item;
    
    Podcast15929935420f40792985Closure16(Podcast_1592993542_0f40792985 paramPodcast_1592993542_0f40792985, AudioItem paramAudioItem) {
		outer = paramPodcast_1592993542_0f40792985;
		item = paramAudioItem;
	}
    
    @Override
    public final void onMetadataLoaded(net.rendavo.cheikhabdelhamidkichk.PlaylistMetadata paramPlaylistMetadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Podcast_1592993542_0f40792985.access$4800(outer);
		outer.trackInfoTitle = item.title;
		if (paramPlaylistMetadata != null) {
			outer.trackInfoArtist = paramPlaylistMetadata.artist;
			outer.trackInfoAlbum = paramPlaylistMetadata.album;
			outer.trackInfoYear = paramPlaylistMetadata.year;
		}  else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1592993542_0f40792985.access$4500(outer);
		outer.showingTrackInfo = true;
		Podcast_1592993542_0f40792985.access$5000(outer);
		outer.showDialog(2);
	}
}
