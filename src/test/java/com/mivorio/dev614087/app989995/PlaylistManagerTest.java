package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Audio547615's playlist manager driven through the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.";
    private static final String FILE = "Audio547615_playlist.json";
    private static final long DAY = 86400000L;
    /** The id the screen gives its playlist: its class name. */
    private static final String OWNER = "com.mivorio.dev614087.app989995.Audio547615";

    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Audio547615_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void reportsStaleMissingAndUnreadableFiles() throws Exception {
        expandAndSave();
        File file = app.getFileStreamPath(FILE);
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        received.clear();
        handle(load(DAY));
        assertNotLoaded(PlaylistStatus.STALE);

        // A max age of 0, as createLoadIntent sends, loads a file however old.
        handle(Audio547615_PlaylistManager.createLoadIntent(app, FILE));
        assertBroadcasts("PLAYLIST_LOADED");

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(load(DAY));
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);

        assertTrue(file.delete());
        handle(load(DAY));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void cancelStopsTheNextJob() {
        Audio547615_PlaylistManager manager = Robolectric.buildIntentService(Audio547615_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio547615_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load(DAY));
        ShadowLooper.idleMainLooper();
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameAreErrors() {
        handle(expand());
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));

        Audio547615_PlaylistManager.setCurrentPlaylist(new Playlist("id", null));
        handle(new Intent(ACTION + "SAVE", null, app, Audio547615_PlaylistManager.class));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio547615_PlaylistManager.readStatus(app));
        assertNull(received.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    /** What Audio547615.expandPlaylist() does. */
    private void expandAndSave() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio547615/playlist_2";
        expander.ownerClassName = OWNER;
        Audio547615_PlaylistManager.setCurrentPlaylist(expander.build());
        handle(expand());
    }

    private Intent expand() {
        return new Intent(ACTION + "EXPAND", null, app, Audio547615_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio547615_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio547615_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio547615_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio547615_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(long maxAge) {
        return new Intent(ACTION + "LOAD", null, app, Audio547615_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs one intent on a new manager, as the IntentService's worker would, and delivers its broadcasts. */
    private void handle(Intent intent) {
        received.clear();
        Robolectric.buildIntentService(Audio547615_PlaylistManager.class).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        assertEquals(java.util.Arrays.asList(names), actions);
    }

    private void assertNotLoaded(PlaylistStatus status) {
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals(status.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
