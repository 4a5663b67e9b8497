package net.rendavo.cheikhabdelhamidkichk;

/**
 * Shows the track info dialog once playlist metadata arrives, first closing dialog 3. Null
 * metadata leaves artist, album and year empty instead of keeping the values from the last track.
 */
final class Podcast1592993552652692898fClosure16 implements PlaylistCallback
{
    final Podcast_1592993552_652692898f outer;
    final AudioItem item;

    Podcast1592993552652692898fClosure16(Podcast_1592993552_652692898f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(PlaylistMetadata metadata)
    {
        outer.removeDialog(3);
        Podcast_1592993552_652692898f.access$4800(outer);

        outer.trackInfoTitle = item.title;

        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Not a stream, so shoutcast info is cleared so that an older value does not show.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Podcast_1592993552_652692898f.access$4500(outer);

        outer.showingTrackInfo = true;

        Podcast_1592993552_652692898f.access$5000(outer);

        outer.showDialog(2);
    }
}
