/*
 * Builds a real RecyclerView around PlaylistAdapter inside a Robolectric activity and checks the
 * texts bound into its first row. The test first puts a cache holding a download at 40% under the
 * adapter's CACHE_FILE key through AudioCacheService.putCache, so the entry is visible when rows
 * are bound. It then runs the main looper so layout and binding happen, and puts null back under
 * the same key before reading the row.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    /** The rule no screen's test reaches: an untitled row and a download's progress. */
    @Test
    public void rowsNameUntitledTracksAndShowDownloadProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The empty third argument leaves the track without a title, which is what makes the row
        // fall back to the track_has_no_title string checked below.
        Playlist playlist = new Playlist("p", new ArrayList<>(Arrays.asList(
                new AudioItem("beeps.ogg", AudioItem.TrackType.ASSET, "", ""))));
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // The entry's name matches the item's "beeps.ogg", and 40 with DOWNLOADING is what the row
        // must render as "Downloading 40%".
        cache.setProgressAndStatus("beeps.ogg", 40, CacheItem.CacheState.DOWNLOADING);
        // This has to happen before the looper runs below, because rows read the cache when they
        // are bound there, not when the adapter is built.
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, cache);
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                new PlaylistAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                    }
                },
                new PlaylistAdapter.ItemContextMenuListener() {
                    @Override
                    public void onCreateItemContextMenu(ContextMenu menu, int position) {
                    }
                },
                playlist, R.layout.audio_list_row_audio547615);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Layout and binding only run when the main looper is idled; without this, getChildAt(0)
        // would find no row.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The row already holds its text at this point, so clearing the shared registration cannot
        // change what is asserted.
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, null);

        // The playlist has one item, so child 0 is that item's row.
        View row = recycler.getChildAt(0);
        assertEquals(activity.getString(R.string.track_has_no_title),
                ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Downloading 40%", ((TextView) row.findViewById(R.id.row_cache_state)).getText().toString());
    }
}
