package com.mivorio.dev614087.app989995;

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
    /** The assets folder that asset tracks' uris are relative to; null or empty for none. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items;
    /** The play order when shuffled: shuffleOrder[k] is the list index played k-th. */
    private int[] shuffleOrder;
    private int currentIndex = -1;

    public Playlist(final String id, final List<AudioItem> items) {
        this.id = id;
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
        this.shuffleOrder = identityOrder(this.items.size());
        if (!this.items.isEmpty()) {
            currentIndex = 0;
        }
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
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The first list index of the same track as the given item, -1 for none. */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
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
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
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
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        for (int k = 0; k < order.size(); k++) {
            shuffleOrder[k] = order.get(k);
        }
    }

    /** Whether the other playlist has the same shuffled play order as this one. */
    public boolean hasSameOrder(final Playlist other) {
        return other != null && (other == this || Arrays.equals(shuffleOrder, other.shuffleOrder));
    }

    /** Whether the other playlist is this one: the same id. */
    public boolean isSameAs(final Playlist other) {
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
        for (int k = 0; k < shuffleOrder.length; k++) {
            if (shuffleOrder[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    /** The list index played at a place of the play order. */
    private int playedAt(final int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder[position] : position;
    }

    private static int[] identityOrder(final int size) {
        final int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }
}
