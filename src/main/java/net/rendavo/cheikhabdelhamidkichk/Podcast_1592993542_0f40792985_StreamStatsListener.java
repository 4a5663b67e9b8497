package net.rendavo.cheikhabdelhamidkichk;

/**
 * Stream info listener bound to one audio item; passes stats on to showTrackInfo.
 */
final class Podcast_1592993542_0f40792985_StreamStatsListener implements LiveStreamInfoLoader.StreamInfoListener {
	final Podcast_1592993542_0f40792985 outer;
    final AudioItem item;
    
    Podcast_1592993542_0f40792985_StreamStatsListener(Podcast_1592993542_0f40792985 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
    
    @Override
    public final void onError(String url, int code) {
		// Only bad-URL and not-7.html codes keep the stream url in lastBadHtml; any other code is ignored.
		if ((code == LiveStreamInfoLoader.ERROR_BAD_URL) || (code == LiveStreamInfoLoader.ERROR_NOT_7_HTML)) {
			outer.lastBadHtml = url;
		}
	}
    
    /**
     * The stats are paired with the item this listener was made for, so each result belongs to its
     * own item.
     */
    @Override
    public final void onStatsLoaded(ListenerStats stats) {
		// This hands off to showTrackInfo and does nothing else.
		outer.showTrackInfo(item, stats);
	}
}
