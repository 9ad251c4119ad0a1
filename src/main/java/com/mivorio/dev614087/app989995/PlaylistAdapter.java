/*
 * Binds a Playlist to rows inflated from the given layout, and reads each row's play and cache
 * state from the AudioCacheMap that AudioCacheService returns for CACHE_FILE at bind time. Nothing
 * here watches that cache, so a row shows a new cache state only after it is rebound, for example
 * through setPlaylist. Each ViewHolder is an inner class that sends taps and context menu requests
 * to the adapter's listeners. It uses the position the row holds when the event arrives, not the
 * one it had when bound.
 */
package com.mivorio.dev614087.app989995;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist in an audio screen's RecyclerView: one row per track, with its title, whether
 * it is the current track (playing or paused) and whether it is kept offline. A tap and a long
 * press go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /** The cache file of the audio screens, whose map holds each track's cache and play state. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** Told when a row is tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used to inflate rows and to look up the string resources of the row texts.
     */
    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null; the list is then empty and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Shows another playlist (or none) and redraws the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ anywhere.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null when there is none. */
    public Object getItem(int position) {
        // A position outside the playlist gives null and never reaches Playlist.getItem.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params and leaves it to
        // RecyclerView to attach it.
        View row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (holder.title != null) {
            // A null item, or a null or empty title, shows the track_has_no_title text.
            String title = item != null ? item.title : null;
            holder.title.setText(title != null && title.length() > 0
                    ? title : context.getString(R.string.track_has_no_title));
        }
        CacheItem cacheItem = getCacheItem(item);
        // With no cache record the state is NONE, so the current track shows a play sign and no
        // cache text appears.
        CacheItem.CacheState state = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
        if (holder.playState != null) {
            // The current track shows a pause sign while paused and a play sign otherwise.
            if (playlist != null && playlist.isCurrentIndex(position)) {
                // Paused is read from the cache record's state, not from a player, so a current
                // track without a record always shows the play sign.
                holder.playState.setImageResource(state == CacheItem.CacheState.PAUSED
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                holder.playState.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, unlike GONE below, keeps the icon's space in the row.
                holder.playState.setVisibility(View.INVISIBLE);
            }
        }
        if (holder.cacheState != null) {
            String text = null;
            // Queued, downloading and error are checked before the cached flag, so a cached track
            // in one of those states shows that state instead of the offline text.
            if (state == CacheItem.CacheState.QUEUED) {
                text = context.getString(R.string.cache_state_queued);
            } else if (state == CacheItem.CacheState.DOWNLOADING) {
                // cacheItem is not null here, since a record is the only way to reach DOWNLOADING;
                // its progress fills the string's format argument.
                text = context.getString(R.string.cache_state_downloading, cacheItem.progress);
            } else if (state == CacheItem.CacheState.ERROR) {
                text = context.getString(R.string.cache_state_error);
            } else if (cacheItem != null && cacheItem.cached) {
                text = context.getString(R.string.cache_state_offline);
            }
            // Setting null clears text left over from a recycled row, and GONE then frees its
            // space.
            holder.cacheState.setText(text);
            holder.cacheState.setVisibility(text != null ? View.VISIBLE : View.GONE);
        }
    }

    /** The item's record in the audio cache, or null when the cache holds none for it. */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache == null || item == null || !cache.contains(item.uri)) {
            return null;
        }
        return cache.getItem(item.uri);
    }

    /** One row: its title, its play state and its cache state (views a row layout may omit). */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Each view is null when the row layout lacks its id, and onBindViewHolder checks for that
         * before using it.
         */
        final TextView title;
        final ImageView playState;
        final TextView cacheState;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            playState = (ImageView) row.findViewById(R.id.row_play_state);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so a row that has moved since binding reports its
            // current place; NO_POSITION, given while the row has no settled position, is ignored.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick; with no listener or no position, this code adds no
            // items to the menu.
            int position = getAdapterPosition();
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
