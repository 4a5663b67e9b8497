package net.rendavo.cheikhabdelhamidkichk;

/**
 * Gets live-stream status for one item. Only statuses -3 and -1 keep the returned HTML on the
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
    public final void onError(String html, int status)
    {
        switch (status)
        {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats)
    {
        outer.showTrackInfo(item, listenerStats);
    }
}
