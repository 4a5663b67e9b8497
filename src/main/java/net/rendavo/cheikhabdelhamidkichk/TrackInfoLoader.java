package net.rendavo.cheikhabdelhamidkichk;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch what the track info dialog shows. Results are delivered
 * on the main thread, and nothing but the cancel notice is delivered after a cancel.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
    /** Podcast30918's listener; null when the loader reports to another kind of callback. */
    final TrackInfoTaskListener taskListener;

    /** Message of the last failure, for {@link TrackInfoTaskListener#onError(String)}. */
    String errorMessage;

    TrackInfoLoader(TrackInfoTaskListener taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, on the main
     * thread. A cancelled loader therefore reports only onCancel, and only when it has a listener.
     */
    @Override
    protected void onCancelled() {
        if (taskListener != null) {
            taskListener.onCancel();
        }
    }

    /**
     * Base of the loaders that read a track's tags. The tags go to a {@link PlaylistCallback} (null
     * on failure), or to a {@link TrackInfoTaskListener} as {@link ListenerStats#empty()} or an error.
     */
    abstract static class TagLoader<P> extends TrackInfoLoader<P, PlaylistMetadata> {
        private final PlaylistCallback callback;

        TagLoader(TrackInfoTaskListener listener, PlaylistCallback callback) {
            super(listener);
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(PlaylistMetadata metadata) {
            // The callback wins over the listener. When both are set, the listener hears nothing.
            if (callback != null) {
                callback.onMetadataLoaded(metadata);
            } else if (taskListener != null) {
                // On success the listener gets ListenerStats.empty(), not the tags themselves.
                if (metadata != null) {
                    taskListener.onTrackInfo(ListenerStats.empty());
                } else {
                    // Holds whatever the subclass stored, or null if it stored nothing.
                    taskListener.onError(errorMessage);
                }
            }
        }
    }
}
