package net.rendavo.cheikhabdelhamidkichk;

/**
 * Gets live-stream status for one item. Only the bad-URL and not-7.html codes keep the stream url on the
 * outer activity; listener stats are passed on together with the item.
 */
final class Podcast_1592993552_652692898f_StreamStatsListener implements LiveStreamInfoLoader.StreamInfoListener
{
    final Podcast_1592993552_652692898f outer;
    final AudioItem item;

    Podcast_1592993552_652692898f_StreamStatsListener(Podcast_1592993552_652692898f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Any other code leaves lastBadHtml unchanged.
        switch (code)
        {
            case LiveStreamInfoLoader.ERROR_BAD_URL:
            case LiveStreamInfoLoader.ERROR_NOT_7_HTML:
                outer.lastBadHtml = url;
                break;
        }
    }

    /**
     * The stats are paired with the item this listener was made for.
     */
    @Override
    public final void onStatsLoaded(ListenerStats listenerStats)
    {
        outer.showTrackInfo(item, listenerStats);
    }
}
