/*
 * Holds an ordered track list with a current list index and a play order, and moves through it for
 * next and previous under the shuffle and repeat modes. When shuffleMode is SHUFFLE, next and
 * previous walk shuffleOrder, a permutation of the list indices that shuffle() rebuilds with the
 * current track first; otherwise they walk the list indices directly. PlaylistLoader stores and
 * restores a playlist as a JSON file in private storage, and PlaylistExpander builds one from a
 * screen's string arrays. Both keep a LoaderState that another thread may set to CANCELLED, which
 * makes their results come out null.
 */
package com.mivorio.dev614087.app989995;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a play order (the list order, or a shuffled one) and the
 * modes and state that the screens and AudioService keep with it.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How a playlist is expanded from a screen's track arrays. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the current track moves on: the user asked (MANUAL) or the track ended (AUTOMATIC). */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /** Names the playlist: two playlists with one id are the same playlist. */
    public String id;
    public String title;
    /** The assets folder that asset tracks' uris are relative to; null or empty for none. */
    public String folder;
    /** Texts about the playlist that the playlist managers carry over when they expand it. */
    public String description;
    public String author;
    public String category;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state as a screen last copied it from AudioService. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Copied in the constructor and never resized by this class, so shuffleOrder always has one
     * slot per item.
     */
    private final List<AudioItem> items;
    /** The play order when shuffled: shuffleOrder[k] is the list index played k-th. */
    private int[] shuffleOrder;
    /**
     * -1 means no current track. Any other value is a valid list index, because the constructor,
     * setCurrentIndex, next and previous store only valid indices.
     */
    private int currentIndex = -1;

    public Playlist(final String id, final List<AudioItem> items) {
        this.id = id;
        // The list is copied, so later changes to the caller's list do not reach this playlist.
        // The items themselves are shared.
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
        // The play order starts as the identity 0, 1, 2 and so on, so SHUFFLE mode without a
        // shuffle() call plays in list order.
        this.shuffleOrder = identityOrder(this.items.size());
        if (!this.items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Whether a screen's playlist is expanded and kept by its playlist manager: its track arrays
     * name a track that is not in the app's assets. A list of assets only is built at once.
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A types array shorter than files passes null, leaving the type to fromString and the
            // file name. The first track that is not an asset returns true, and an empty files
            // array gives false.
            if (AudioItem.TrackType.fromString(i < types.length ? types[i] : null, files[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to get ready: the comparisons below read only the playlists they are given. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a list index, or null for an index out of range. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The location of the item at a list index, or null for an index out of range. */
    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The list index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes a list index current; an index out of range leaves no current track. */
    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        // The -1 test keeps isCurrentIndex(-1) false even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The first list index of the same track as the given item, -1 for none. */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs, so a different object for the same track still
            // matches; among duplicates the first one wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first list index of a track at the given location, -1 for none. */
    public int indexOf(final String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A track that ended under ONE_TRACK is played
     * again; past the last track ALL_TRACKS starts over, else the current track stays and this
     * returns false.
     */
    public boolean next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK, a track that ended is reported as moved without changing currentIndex,
        // so the same track plays again. A MANUAL skip still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track the position is -1, so the first track of the play order becomes
        // current. Example: with shuffleOrder 2, 0, 1 and current 0, the position is 1 and next
        // makes 1 current. From current 1, at the last position, ALL_TRACKS returns to 2.
        final int position = playPosition();
        if (position + 1 < items.size()) {
            currentIndex = playedAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playedAt(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track of the play order. Before the first track ALL_TRACKS goes to
     * the last one, else the current track stays and this returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, position -1 fails this test, so only ALL_TRACKS moves, to the
        // last track of the play order.
        final int position = playPosition();
        if (position > 0) {
            currentIndex = playedAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playedAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /** Makes a new shuffled play order that starts with the current track. */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>();
        // Every index except the current one is shuffled, then the current one is put in front, so
        // the playing track keeps position 0 and the rest follow in random order. Example: four
        // items with current 2 give 2 followed by a random arrangement of 0, 1 and 3.
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        // The order is written even in SEQUENTIAL mode, but it is read only while shuffleMode is
        // SHUFFLE. With no current track all indices are shuffled, so the list still has size()
        // entries and fills the array.
        for (int k = 0; k < order.size(); k++) {
            shuffleOrder[k] = order.get(k);
        }
    }

    /** Whether the other playlist has the same shuffled play order as this one. */
    public boolean hasSameOrder(final Playlist other) {
        // Compares shuffleOrder whatever the shuffle modes are, so two never-shuffled playlists of
        // equal size compare equal.
        return other != null && (other == this || Arrays.equals(shuffleOrder, other.shuffleOrder));
    }

    /** Whether the other playlist is this one: the same id. */
    public boolean isSameAs(final Playlist other) {
        // A playlist with a null id is the same only as itself.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Whether the other object is this playlist with the same tracks in the same list order and
     * the same current track, so nothing has to be carried over from one to the other.
     */
    public boolean matches(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        final Playlist playlist = (Playlist) other;
        // Only the id, the length, the current index and each item by isSameAs in list order are
        // compared. Modes, shuffle order and the descriptive fields are not.
        if (!isSameAs(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The current track's place in the play order, -1 for none. */
    private int playPosition() {
        if (currentIndex == -1) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // shuffleOrder is always a permutation of the list indices, so a valid current index is
        // found and the -1 below is a fallback.
        for (int k = 0; k < shuffleOrder.length; k++) {
            if (shuffleOrder[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    /** The list index played at a place of the play order. */
    private int playedAt(final int position) {
        // Callers pass only positions from 0 to size() - 1, the range that shuffleOrder covers.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder[position] : position;
    }

    private static int[] identityOrder(final int size) {
        final int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Reads and writes a playlist file in the app's private storage. open() reads the file and
     * its last-modified time, getPlaylist() makes the playlist of it; setting state to CANCELLED
     * from another thread stops an open and makes the read give nothing.
     */
    public static class PlaylistLoader {
        /** The state of a PlaylistLoader's or PlaylistExpander's job. */
        public enum LoaderState {
            /** Not started, or opened and waiting to be read. */
            PENDING,
            /** Opening, reading, writing or expanding. */
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so that a CANCELLED written by another thread is seen by the loop in open and
         * by the checks after parsing.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was last written, in milliseconds since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        /**
         * The file's text, kept between open and getPlaylist; null until open has read the whole
         * file.
         */
        private String text;

        /** A loader that opens a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its time. A missing file throws FileNotFoundException, a read error
         * IOException; a cancel stops the read quietly.
         */
        public void open(final Context context, final String filename) throws IOException {
            // A cancelled loader returns without reading and leaves text null, so getPlaylist
            // later returns null.
            if (!begin()) {
                return;
            }
            // getFileStreamPath points into the app's private files directory, the same place that
            // openFileOutput in save writes to.
            final File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The cancel check runs once per buffer of up to 8192 bytes. A cancel leaves
                    // the state CANCELLED and text null.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // A read error marks the job FAILED unless it was cancelled meanwhile, then the
                // exception goes on to the caller.
                failUnlessCancelled();
                throw e;
            }
            lastModified = file.lastModified();
            text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            // Only a RUNNING job goes back to PENDING, ready for getPlaylist. A CANCELLED set by
            // then stays, and getPlaylist then refuses to parse.
            synchronized (this) {
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.PENDING;
                }
            }
        }

        /**
         * The playlist of the opened file; null when nothing was opened or the job was cancelled.
         * A file that holds no playlist throws IOException.
         */
        public Playlist getPlaylist(final Context context) throws IOException {
            // begin() both rejects a cancelled job and moves this one to RUNNING for the parse.
            if (text == null || !begin()) {
                return null;
            }
            try {
                final Playlist result = fromJson(new JSONObject(text));
                synchronized (this) {
                    // A cancel that arrived during parsing turns the finished result into null
                    // instead of DONE.
                    if (state != LoaderState.RUNNING) {
                        return null;
                    }
                    state = LoaderState.DONE;
                }
                return result;
            } catch (JSONException | RuntimeException e) {
                failUnlessCancelled();
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist to the file, replacing it; a failed write throws IOException. */
        public void save(final Context context, final String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            // Saving does not check for a cancel: the state simply goes to RUNNING, then to DONE
            // or FAILED.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier content of the file. The JSON is written as UTF-8,
            // the charset open decodes with.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // A JSONException from building the text is wrapped, so callers only have to
                // handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Moves a pending job to RUNNING; false when it was cancelled. */
        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void failUnlessCancelled() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            // org.json drops a key that is put with a null value, so unset fields are absent from
            // the file and read back as null by text().
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("image", playlist.image);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Only the list index of the current track is stored, not shuffleOrder, so a loaded
            // SHUFFLE playlist starts from the identity order until shuffle() runs.
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                // The type is stored by enum name and read back through TrackType.fromString
                // together with the uri.
                entry.put("type", item.type != null ? item.type.name() : null);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            // items is required: a file without it throws JSONException here, which getPlaylist
            // turns into an IOException.
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject entry = array.getJSONObject(i);
                final String uri = text(entry, "uri");
                final AudioItem item = new AudioItem(uri,
                        AudioItem.TrackType.fromString(text(entry, "type"), uri),
                        text(entry, "title"), text(entry, "description"));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                items.add(item);
            }
            final Playlist playlist = new Playlist(text(json, "id"), items);
            playlist.title = text(json, "title");
            playlist.folder = text(json, "folder");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.category = text(json, "category");
            playlist.image = text(json, "image");
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // A missing currentIndex defaults to 0, or to -1 for an empty list. setCurrentIndex
            // turns a stored index beyond the items into -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", items.isEmpty() ? -1 : 0));
            return playlist;
        }

        /** A string member, null when it is missing or null. */
        private static String text(final JSONObject json, final String name) {
            // isNull is true for a missing member and for JSON null. Other values come back as
            // strings, so a year of 1999 reads as "1999".
            return json.isNull(name) ? null : json.optString(name, null);
        }
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types)
     * and the fields set on it; cancel() stops an expansion from another thread.
     */
    public static class PlaylistExpander {
        /** Names the playlist and its assets folder (the playlist's title and folder). */
        public String name;
        /** The id of the playlist: the class name of the screen that owns it. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String image;

        /**
         * volatile so that cancel() from another thread stops the loop in expand and makes build
         * return null.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Collects tracks across every expand call. The Playlist constructor copies this list, so
         * later expands do not change a playlist that was already built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /** An expander for a screen, which then sets its fields and tracks. */
        public PlaylistExpander(final Context context) {
        }

        /** An expander that builds a playlist with the given id and name. */
        public PlaylistExpander(final String id, final String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Adds the tracks of a screen's four string-array resources. */
        public PlaylistExpander loadTracks(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int typesResId) {
            final Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per file; a missing title, description or type is left empty (the type
         * then follows from the file). Stops at once when cancelled.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            // A job cancelled before this call adds nothing.
            synchronized (this) {
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Checked before each track, so a cancel stops between tracks and keeps the
                    // tracks already added.
                    if (state == PlaylistLoader.LoaderState.CANCELLED) {
                        return this;
                    }
                    // Shorter title, description or type arrays give null for the missing entries:
                    // with three files and two titles, the third track has a null title.
                    items.add(new AudioItem(files[i], AudioItem.TrackType.fromString(at(types, i), files[i]),
                            at(titles, i), at(descriptions, i)));
                }
            }
            synchronized (this) {
                // Only a RUNNING job becomes DONE, so a cancel that arrives at the end stays in
                // force.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            }
            return this;
        }

        /** The playlist built so far, with this expander's fields; null when cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            // The owner class name becomes the id, which isSameAs compares, and name becomes both
            // the title and the assets folder.
            final Playlist playlist = new Playlist(ownerClassName, items);
            playlist.title = name;
            playlist.folder = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            // Shuffling at build time keeps the current track, index 0 of a non-empty list, at the
            // front of the new order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static String at(final String[] values, final int index) {
            return (values != null && index < values.length) ? values[index] : null;
        }
    }
}
