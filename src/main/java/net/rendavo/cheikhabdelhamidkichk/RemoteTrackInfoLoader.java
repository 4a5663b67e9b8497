package net.rendavo.cheikhabdelhamidkichk;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (or local file) track with MediaMetadataRetriever. The result goes
 * to a {@link PlaylistCallback} (null tags on failure), or to a {@link TrackInfoTaskListener} as
 * {@link ListenerStats#empty()} or an error.
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String, PlaylistMetadata> {
    private final PlaylistCallback callback;

    public RemoteTrackInfoLoader(TrackInfoTaskListener listener) {
        super(listener);
        callback = null;
    }

    public RemoteTrackInfoLoader(PlaylistCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected PlaylistMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = params[0];
            if (url.startsWith("http:") || url.startsWith("https:")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url.startsWith("file:") ? url.substring(5) : url);
            }
            return PlaylistMetadata.from(retriever);
        } catch (RuntimeException e) {
            errorMessage = e.toString();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistMetadata metadata) {
        if (callback != null) {
            callback.onMetadataLoaded(metadata);
        } else if (taskListener != null) {
            if (metadata != null) {
                taskListener.onTrackInfo(ListenerStats.empty());
            } else {
                taskListener.onError(errorMessage);
            }
        }
    }
}
