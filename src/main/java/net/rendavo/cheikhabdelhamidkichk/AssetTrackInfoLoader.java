/*
 * Reads the tags of one asset track off the UI thread. The descriptor's start offset and length
 * pick the track's bytes out of the larger file the asset lives in. A RuntimeException gives a
 * null result with errorMessage set. The retriever and the descriptor are released whether or not
 * the read succeeds.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track with MediaMetadataRetriever and closes the descriptor it is
 * given.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader.TagLoader<AssetFileDescriptor> {
    public AssetTrackInfoLoader(TrackInfoTaskListener listener) {
        super(listener, null);
    }

    public AssetTrackInfoLoader(PlaylistCallback callback) {
        super(null, callback);
    }

    @Override
    protected PlaylistMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Without the offset and length, the retriever would read the surrounding file from
            // its start instead of the track.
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
}
