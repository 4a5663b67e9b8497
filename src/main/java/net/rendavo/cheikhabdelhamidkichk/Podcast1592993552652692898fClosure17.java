package net.rendavo.cheikhabdelhamidkichk;

/**
 * Shows the track info dialog using only the item's title and description, clearing the other
 * fields so earlier values do not show.
 */
final class Podcast1592993552652692898fClosure17 implements Runnable
{
    final Podcast_1592993552_652692898f outer;
    final AudioItem item;

    Podcast1592993552652692898fClosure17(Podcast_1592993552_652692898f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Podcast_1592993552_652692898f.access$4800(outer);

        Podcast_1592993552_652692898f.access$5000(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Podcast_1592993552_652692898f.access$4500(outer);

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
