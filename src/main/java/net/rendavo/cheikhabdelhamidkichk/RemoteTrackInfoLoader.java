/*
 * Reads a track's tags on the background thread with MediaMetadataRetriever; the base class then
 * hands them, on the main thread, to whichever listener or callback this loader was built with.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (or local file) track with MediaMetadataRetriever.
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader.TagLoader<String> {
    public RemoteTrackInfoLoader(TrackInfoTaskListener listener) {
        super(listener, null);
    }

    public RemoteTrackInfoLoader(PlaylistCallback callback) {
        super(null, callback);
    }

    @Override
    protected PlaylistMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = params[0];
            // Remote URLs go through the overload that takes request headers, here an empty map.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                // A file: prefix is dropped, so "file:/sdcard/a.mp3" is opened as "/sdcard/a.mp3".
                retriever.setDataSource(url.startsWith("file:") ? url.substring(5) : url);
            }
            return PlaylistMetadata.from(retriever);
        } catch (RuntimeException e) {
            // With this message and a null result, the base calls the listener's onError or passes
            // null to the callback.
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
}
