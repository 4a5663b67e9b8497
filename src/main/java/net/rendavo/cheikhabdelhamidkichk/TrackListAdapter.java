package net.rendavo.cheikhabdelhamidkichk;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list. A row shows the track title, bold on the current track, and a status
 * line: the date, then the playback state of the current track or else the track's cache state,
 * then the saved position. A tap goes to the click listener; a long press lets the menu listener
 * fill the context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onTrackMenuCreate(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutId;
    private final String[] cacheStateLabels;
    private Playlist playlist;
    private CacheManager cacheManager;

    /** The playlist and the cache manager may be null. */
    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, CacheManager cacheManager, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
        this.rowLayoutId = rowLayoutId;
        // Read once here, so the labels stay as they were when the adapter was made.
        cacheStateLabels = context.getResources().getStringArray(R.array.cache_state_labels);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** null hides the cache state. */
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    /** The item at a position, or null for a bad one. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // If the playlist has no item for this position, the row keeps whatever it was last bound
        // with.
        if (item == null) {
            return;
        }
        // playlist cannot be null here, since getItem returned an item.
        boolean current = playlist.isCurrentIndex(position);
        holder.titleText.setText(item.title);
        holder.titleText.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        StringBuilder status = new StringBuilder();
        if (item.date != null && item.date.length() > 0) {
            long date = DateParser.parse(item.date).getTime();
            append(status, DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        }
        // The playback state replaces the cache state only on the current track, and only while
        // that state is not Stopped. A stopped current track shows its cache state instead.
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            append(status, playlist.playbackState.name());
        } else if (cacheManager != null) {
            // Labels are picked by the state's ordinal. cache_state_labels must therefore hold one
            // label per CacheState, in declaration order.
            append(status, cacheStateLabels[cacheManager.getStatus(item.url).ordinal()]);
        }
        if (cacheManager != null) {
            int progress = cacheManager.getProgress(item.url);
            // A progress of 0 means no saved position, and nothing is shown for it.
            if (progress > 0) {
                append(status, TimeFormatter.format(progress));
            }
        }
        holder.statusText.setText(status);
        // With no date, state or position, the status line is hidden entirely.
        holder.statusText.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Empty parts are skipped, so separators never double. For example, parts "A", "" and "C" give
     * "A · C".
     */
    private static void append(StringBuilder status, String part) {
        if (part.length() > 0) {
            status.append(status.length() > 0 ? " · " : "").append(part);
        }
    }

    /** A row; taps and long presses report the row's current position. */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView statusText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reads the row's position at tap time, not at binding. While the
            // adapter's data is being updated it can be NO_POSITION (-1), and that value is passed
            // on as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onTrackMenuCreate(menu, getAdapterPosition());
        }
    }
}
