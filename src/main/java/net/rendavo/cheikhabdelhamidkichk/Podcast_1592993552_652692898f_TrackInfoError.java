package net.rendavo.cheikhabdelhamidkichk;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast that track info could not be obtained.
 */
final class Podcast_1592993552_652692898f_TrackInfoError implements Runnable
{
    final Podcast_1592993552_652692898f outer;

    Podcast_1592993552_652692898f_TrackInfoError(Podcast_1592993552_652692898f outer)
    {
        this.outer = outer;
    }

    /**
     * Only the progress dialog is removed; trackInfoTask and the track-info fields keep their
     * values.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(Podcast_1592993552_652692898f.GETTING_TRACK_INFO_DIALOG);

        // A long toast, since it reports a failure the user asked about.
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
