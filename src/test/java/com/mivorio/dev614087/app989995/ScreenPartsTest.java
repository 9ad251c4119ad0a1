package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    @Test
    public void timeFormats() {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void adapterBindsRowsAndReportsTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist("p", new ArrayList<>(Arrays.asList(
                new AudioItem("chime.ogg", AudioItem.TrackType.ASSET, "Chime", ""),
                new AudioItem("beeps.ogg", AudioItem.TrackType.ASSET, "", ""))));
        playlist.setCurrentIndex(1);
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setStatus("chime.ogg", CacheItem.CacheState.DOWNLOADED);
        cache.setDownloaded("chime.ogg", true);
        cache.setProgressAndStatus("beeps.ogg", 40, CacheItem.CacheState.DOWNLOADING);
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, cache);
        final List<Integer> taps = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                new PlaylistAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        taps.add(position);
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
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, null);

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("Chime", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(R.string.track_has_no_title),
                ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_play_state).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_play_state).getVisibility());
        assertEquals("Offline", ((TextView) first.findViewById(R.id.row_cache_state)).getText().toString());
        assertEquals("Downloading 40%", ((TextView) second.findViewById(R.id.row_cache_state)).getText().toString());
        second.performClick();
        assertEquals(Arrays.asList(1), taps);
        assertNull(adapter.getItem(2));
    }
}
