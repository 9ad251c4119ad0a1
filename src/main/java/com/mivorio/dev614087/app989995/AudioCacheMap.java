/*
 * Keeps the cache state of tracks in a LinkedHashMap in access order, so iteration runs from least
 * to most recently used and removeEldestEntry can drop the eldest item past maxSize and delete its
 * file in the background. Setters change an item under the map's lock and tell statusListener
 * outside it, only when something changed. write and read move the items to and from a stream;
 * snapshot and merge work on copies, so no item object is shared between maps.
 */
package com.mivorio.dev614087.app989995;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline cache of one audio player: CacheItems by key (the track's URI), least recently used
 * first. Beyond maxSize items the eldest is dropped and its file deleted, which deleteListener
 * hears. Every change of an item is told to statusListener. Safe to use from several threads.
 */
public class AudioCacheMap {

    /** Told when a file that the map dropped has been deleted, or could not be. */
    public interface DeleteListener {
        /**
         * path is the dropped item's path and success is what the delete task reported; never
         * called when there was no file to delete.
         */
        void onDeleted(String key, String path, boolean success);
    }

    /** A map with nothing in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;
    /**
     * Empty until init runs and shared by every map, so paths built before init are not placed in
     * the cache folder.
     */
    private static String cachePath = "";

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order means a get also moves the entry to the end and so changes the map's
        // structure; this is why even the reading methods are synchronized.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put, so at most one item goes per put: with maxSize 2, putting
                // a, b and c drops a and deletes a's file.
                if (size() > AudioCacheMap.this.maxSize) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                    return true;
                }
                return false;
            }
        };
    }

    /** Sets the folder the tracks are kept in: the app's music folder, else its files folder. */
    static void init(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        cachePath = dir.getAbsolutePath();
    }

    /** The folder the tracks are kept in. */
    public String getCachePath() {
        return cachePath;
    }

    /** A path in the cache folder for key: a digest of the key plus the URL's extension. */
    public String generateFilePath(String key) {
        // The name is the first 10 bytes of the key's SHA-1 as 20 hex digits; a key ending in
        // track.mp3 gets those digits plus ".mp3", and one with no extension gets the digits
        // alone.
        String name = digest(key);
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return new File(getCachePath(), name).getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as a use, so unlike the getters this leaves the item's place
        // in the order alone.
        return key != null && items.containsKey(key);
    }

    /** A copy of key's item; an empty item when key is not in the map. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Whether key is kept for offline play. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /** key's file path; "" when key is not in the map. */
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : "";
    }

    /** The path key is (or would be) downloaded to; "" when key is not in the map. */
    public synchronized String getDownloadPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null) {
            return "";
        }
        // A generated path is returned but not stored; only setPath records one.
        return item.path.length() > 0 ? item.path : generateFilePath(key);
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            // obtain adds an item for a new key, which may drop the eldest one; setPath tells
            // statusListener nothing.
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            item.path = path != null ? path : "";
        }
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && item.state != state) {
                item.state = state;
                changed = state;
            }
        }
        // Called outside the synchronized block so the listener runs without holding the map's
        // lock; a null state means nothing changed and is skipped.
        notifyStatus(key, changed);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            // Uses get, not obtain: progress for an unknown key is dropped and no item is made.
            // The listener hears the item's current state.
            CacheItem item = key != null ? items.get(key) : null;
            if (item != null && item.progress != progress) {
                item.progress = progress;
                changed = item.state;
            }
        }
        notifyStatus(key, changed);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && (item.progress != progress || item.state != state)) {
                item.progress = progress;
                item.state = state;
                changed = state;
            }
        }
        notifyStatus(key, changed);
    }

    /** Marks key kept for offline play, or not. */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            if (item != null && item.cached != downloaded) {
                item.cached = downloaded;
                changed = item.state;
            }
        }
        notifyStatus(key, changed);
    }

    /**
     * Takes in other's items, which are the newer: their state and progress win. Their path and
     * kept flag win only where they have a path, so an item touched while this map was loading
     * keeps the file this map knows of.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // other's items are copied under other's lock before this map's lock is taken, so the two
        // locks are never held together.
        List<CacheItem> newer = other.snapshot();
        synchronized (this) {
            for (CacheItem item : newer) {
                CacheItem mine = items.get(item.fileName);
                // Example: this map has path /a for a key and other has that key with an empty
                // path and a new state; this map keeps /a and its kept flag and takes the new
                // state and progress.
                if (mine == null || item.path.length() > 0) {
                    // The copy from other replaces the item, and a put of a new key may drop this
                    // map's eldest.
                    items.put(item.fileName, item);
                } else {
                    mine.state = item.state;
                    mine.progress = item.progress;
                }
            }
        }
    }

    /** Writes the items, eldest first. */
    public void write(DataOutputStream out) throws IOException {
        // The snapshot runs eldest first and read puts items back in that order, so the use order
        // survives a write and a read.
        List<CacheItem> all = snapshot();
        out.writeInt(FILE_VERSION);
        out.writeInt(all.size());
        for (CacheItem item : all) {
            out.writeUTF(item.fileName);
            out.writeUTF(item.path);
            // The state is stored by its constant's name, so renaming a CacheState constant makes
            // read fail on files already written.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    /** Reads the items that write wrote, in place of any the map holds. */
    public void read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        int count = in.readInt();
        // All items are parsed before the lock is taken, so a short or bad file throws and leaves
        // the map as it was.
        List<CacheItem> read = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            read.add(item);
        }
        synchronized (this) {
            // Puts can drop the eldest items when the file holds more than maxSize, deleting their
            // files.
            items.clear();
            for (CacheItem item : read) {
                items.put(item.fileName, item);
            }
        }
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> all = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            all.add(new CacheItem(item));
        }
        return all;
    }

    /** key's item, made when missing; null for an empty key or the EMPTY map. */
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0 || this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // Read once into a local so a listener cleared by another thread between the check and the
        // call causes no NullPointerException.
        StatusListener listener = statusListener;
        if (state != null && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private void deleteFile(final String key, final String path) {
        // With no path or no file there is no task, and deleteListener hears nothing.
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean result) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, result);
                }
            }
        }).execute(path);
    }

    private static String digest(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(key.getBytes(Charset.forName("UTF-8")));
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                name.append(String.format("%02x", hash[i]));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(key.hashCode());
        }
    }
}
