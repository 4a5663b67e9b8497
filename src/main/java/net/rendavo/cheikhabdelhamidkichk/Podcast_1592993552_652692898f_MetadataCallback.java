package net.rendavo.cheikhabdelhamidkichk;

/**
 * Shows the track info dialog once playlist metadata arrives, first closing the progress dialog. Null
 * metadata leaves artist, album and year empty instead of keeping the values from the last track.
 */
final class Podcast_1592993552_652692898f_MetadataCallback implements PlaylistCallback
{
    final Podcast_1592993552_652692898f outer;
    final AudioItem item;

    Podcast_1592993552_652692898f_MetadataCallback(Podcast_1592993552_652692898f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Every track-info field is assigned here, so nothing from the previously shown track stays in
     * the dialog.
     */
    @Override
    public final void onMetadataLoaded(PlaylistMetadata metadata)
    {
        outer.removeDialog(Podcast_1592993552_652692898f.GETTING_TRACK_INFO_DIALOG);
        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;

        if (metadata != null)
        {
            // Tags inside non-null metadata may still be null.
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

        // The dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.trackInfoItem = null;

        // All fields are set before the dialog is shown.
        outer.showDialog(Podcast_1592993552_652692898f.TRACK_INFO_DIALOG);
    }
}
