package net.rendavo.cheikhabdelhamidkichk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track with MediaMetadataRetriever and closes the descriptor it is
 * given. The result goes to a {@link PlaylistCallback} (null tags on failure), or to a
 * {@link TrackInfoTaskListener} as {@link ListenerStats#empty()} or an error.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor, PlaylistMetadata> {
    private final PlaylistCallback callback;

    public AssetTrackInfoLoader(TrackInfoTaskListener listener) {
        super(listener);
        callback = null;
    }

    public AssetTrackInfoLoader(PlaylistCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected PlaylistMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
            try {
                descriptor.close();
            } catch (IOException e) {
                // already closed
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
