package net.rendavo.cheikhabdelhamidkichk;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe table of cache entries by uri, kept in least recently used order. Every change is
 * reported to {@link #statusListener}; above capacity the least recently used entries that are not
 * queued or downloading are evicted, and their cached files deleted and reported to
 * {@link #deleteListener}.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * Shared placeholder, compared by identity.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    volatile CacheListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    // access order: iteration runs from the least to the most recently used entry
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * A capacity of 0, as EMPTY has, evicts every entry at once unless it is queued or
     * downloading.
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not count as a use, so this check leaves the LRU order alone. The getters
     * below call get and do move the entry.
     */
    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /**
     * @return a copy of the entry, or {@link CacheItem#empty()}
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A copy is returned so callers can't change the entry outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            entry(uri).state = status;
        }
        // The listener and eviction run after the lock is released. The status the listener
        // receives is re-read and may already include a later change.
        changed(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public void setCached(String uri, boolean cached) {
        synchronized (this) {
            entry(uri).pinned = cached;
        }
        changed(uri);
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        // -1 means no entry, the same value a newly made entry holds.
        return item != null ? item.progress : -1;
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            entry(uri).progress = progress;
        }
        changed(uri);
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = entry(uri);
            item.progress = progress;
            item.state = status;
        }
        changed(uri);
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public void setFileName(String uri, String fileName) {
        synchronized (this) {
            // A null name is stored as "" so getFilePath and eviction only need to test the
            // length.
            entry(uri).fileName = fileName != null ? fileName : "";
        }
        changed(uri);
    }

    /**
     * @return a bare file name for the uri that keeps its extension and is used neither by another
     * entry nor by a file in the cache directory; it is stored as the uri's file name, so a
     * concurrent call for another uri can't get it too
     */
    public synchronized String createFileName(String uri) {
        String name = uri;
        int end = name.length();
        int cut = name.indexOf('?');
        if (cut >= 0) {
            end = cut;
        }
        cut = name.indexOf('#');
        // A '#' counts only if it comes before the '?'; the earlier of the two ends the path.
        if (cut >= 0 && cut < end) {
            end = cut;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a leading dot in the name. So ".mp3" gets no extension and becomes
        // "audio.mp3" below.
        if (dot > 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        if (name.isEmpty() || name.startsWith(".")) {
            name = "audio" + name;
        }
        // The name is cut after the extension is split off, so the extension is always kept. The
        // "_n" suffix may go beyond 64 characters.
        if (name.length() > 64) {
            name = name.substring(0, 64);
        }
        String directory = getDirectory();
        String candidate = name + extension;
        // Suffixes count up from 1. The uri's own entry is skipped, but a file on disk counts even
        // if it belongs to this uri.
        for (int i = 1; isFileNameTaken(uri, candidate, directory); i++) {
            candidate = name + "_" + i + extension;
        }
        // Set directly rather than through setFileName, so no listener is told and no eviction
        // runs.
        entry(uri).fileName = candidate;
        return candidate;
    }

    private boolean isFileNameTaken(String uri, String fileName, String directory) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (!e.getKey().equals(uri) && fileName.equals(e.getValue().fileName)) {
                return true;
            }
        }
        // ".part" is checked too, so the name of an unfinished download is not handed out.
        return new File(directory, fileName).exists() || new File(directory, fileName + ".part").exists();
    }

    /**
     * No Context reaches the map, so this is the app's external files folder spelled out; the caller
     * creates it.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/net.rendavo.cheikhabdelhamidkichk/files/audio";
    }

    /**
     * @return the full path of the uri's file, or "" if it has none
     */
    public String getFilePath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /**
     * Copies the entries of other into this map. The other entry wins, except that an uncached one
     * never drops this map's cached flag and file name.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other's snapshot is taken under other's lock before this lock is taken, so the two maps
        // are never locked together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                CacheItem from = e.getValue();
                CacheItem mine = items.get(e.getKey());
                // from is a copy, so changing it leaves other untouched.
                if (mine != null && mine.pinned && !from.pinned) {
                    from.pinned = true;
                    from.fileName = mine.fileName;
                }
                // put marks the entry most recently used, so merged entries end up newest, in
                // other's LRU order.
                items.put(e.getKey(), from);
            }
        }
        // Each changed call also runs eviction, so a merge can push out this map's older entries.
        for (Map.Entry<String, CacheItem> e : entries) {
            changed(e.getKey());
        }
    }

    /**
     * @return copies of the entries, least recently used first
     */
    synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            list.add(new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().copy()));
        }
        return list;
    }

    /**
     * Writes a version, the entry count and then the entries in LRU order.
     */
    void writeTo(OutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        // Per entry, the order is uri, state name, pinned, file name, progress; readFrom must read
        // in the same order.
        data.writeInt(FILE_VERSION);
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries) {
            CacheItem item = e.getValue();
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
            data.writeUTF(e.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Adds the entries written by {@link #writeTo}, without telling the listeners. Saved DOWNLOADING
     * entries come back as QUEUED.
     */
    void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Any other version fails the whole read, and nothing is added.
        if (data.readInt() != FILE_VERSION) {
            throw new IOException("unknown audio cache version");
        }
        int count = data.readInt();
        // The lock is held while the stream is read, so a slow stream blocks every other thread
        // using this map.
        synchronized (this) {
            for (int i = 0; i < count; i++) {
                String uri = data.readUTF();
                CacheItem.CacheState state;
                try {
                    state = CacheItem.CacheState.valueOf(data.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown state name reads as NONE rather than failing the file.
                    state = CacheItem.CacheState.NONE;
                }
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    // A saved DOWNLOADING entry comes back QUEUED rather than shown as running.
                    state = CacheItem.CacheState.QUEUED;
                }
                // Java evaluates arguments left to right, so the reads follow the written order:
                // pinned, file name, progress.
                items.put(uri, new CacheItem(state, data.readBoolean(), data.readUTF(), data.readInt()));
            }
        }
        // Eviction still reports to any listener already set and deletes evicted files.
        evict();
    }

    // Returns the uri's entry, created if missing and marked as most recently used. Call with the lock held.
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // A new entry is NONE, not cached, with no file name and progress -1.
            item = new CacheItem(CacheItem.CacheState.NONE, false, "", -1);
            items.put(uri, item);
        }
        return item;
    }

    // Marks the change for the listener, then evicts if the map grew above capacity.
    private void changed(String uri) {
        CacheListener listener = statusListener;
        if (listener != null) {
            // getStatus takes the lock again, so the state passed on may differ from the one just
            // set.
            listener.onStatusChanged(uri, getStatus(uri));
        }
        evict();
    }

    private void evict() {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // The loop stops at capacity or when only queued or downloading entries remain, so the
            // map can stay above capacity. Example: capacity 2 with three QUEUED entries evicts
            // none.
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> e = it.next();
                CacheItem.CacheState state = e.getValue().state;
                if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
                    evicted.add(e);
                    // Removing through the iterator is the only structural change allowed while
                    // iterating.
                    it.remove();
                }
            }
        }
        for (Map.Entry<String, CacheItem> e : evicted) {
            CacheListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(e.getKey(), CacheItem.CacheState.NONE);
            }
            String fileName = e.getValue().fileName;
            // Only pinned entries with a file name lose their file, and the delete runs outside
            // the lock.
            if (e.getValue().pinned && fileName.length() > 0) {
                File file = new File(getDirectory(), fileName);
                // A file that is already missing counts as deleted.
                boolean deleted = file.delete() || !file.exists();
                DeleteListener deletes = deleteListener;
                if (deletes != null) {
                    deletes.onFileDeleted(e.getKey(), file.getAbsolutePath(), deleted);
                }
            }
        }
    }
}
