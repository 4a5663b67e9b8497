package net.rendavo.cheikhabdelhamidkichk;

/**
 * Shows track info for the item with only title and description, all other fields blank.
 */
final class Podcast15929935420f40792985Closure17 implements java.lang.Runnable {
	final Podcast_1592993542_0f40792985 outer;
    final AudioItem item;
    
    Podcast15929935420f40792985Closure17(Podcast_1592993542_0f40792985 paramPodcast_1592993542_0f40792985, AudioItem paramAudioItem) {
		outer = paramPodcast_1592993542_0f40792985;
		item = paramAudioItem;
	}
    
    @Override
    public final void run() {
		outer.removeDialog(3);
		Podcast_1592993542_0f40792985.access$4800(outer);
		Podcast_1592993542_0f40792985.access$5000(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1592993542_0f40792985.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
