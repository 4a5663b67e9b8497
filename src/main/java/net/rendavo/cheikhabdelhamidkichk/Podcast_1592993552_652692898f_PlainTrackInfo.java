/*
 * Closes the progress dialog and shows the track info dialog with only the item's title and
 * description, emptying artist, album, year and the shoutcast field so values from an earlier
 * track are not shown.
 */
package net.rendavo.cheikhabdelhamidkichk;

final class Podcast_1592993552_652692898f_PlainTrackInfo implements Runnable
{
    final Podcast_1592993552_652692898f outer;
    final AudioItem item;

    Podcast_1592993552_652692898f_PlainTrackInfo(Podcast_1592993552_652692898f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Podcast_1592993552_652692898f.GETTING_TRACK_INFO_DIALOG);
        outer.trackInfoTask = null;

        outer.trackInfoItem = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Reset so the dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.showDialog(Podcast_1592993552_652692898f.TRACK_INFO_DIALOG);
    }
}
