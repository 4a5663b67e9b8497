package net.rendavo.cheikhabdelhamidkichk;

/**
 * Download listener bound to one audio item; passes stats on through access$2700.
 */
final class Podcast15929935420f40792985Closure15 implements LiveStreamInfoLoader.StreamInfoListener {
	final Podcast_1592993542_0f40792985 outer;
    final AudioItem item;
    
    Podcast15929935420f40792985Closure15(Podcast_1592993542_0f40792985 paramPodcast_1592993542_0f40792985, AudioItem paramAudioItem) {
		outer = paramPodcast_1592993542_0f40792985;
		item = paramAudioItem;
	}
    
    @Override
    public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml; any other code is ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			outer.lastBadHtml = paramString;
		}
	}
    
    @Override
    public final void onStatsLoaded(net.rendavo.cheikhabdelhamidkichk.ListenerStats paramListenerStats) {
		Podcast_1592993542_0f40792985.access$2700(outer, item, paramListenerStats);
	}
}
