package net.rendavo.cheikhabdelhamidkichk;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that track info could not be obtained.
 */
final class Podcast1592993552652692898fClosure18 implements Runnable
{
    final Podcast_1592993552_652692898f outer;

    Podcast1592993552652692898fClosure18(Podcast_1592993552_652692898f outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
