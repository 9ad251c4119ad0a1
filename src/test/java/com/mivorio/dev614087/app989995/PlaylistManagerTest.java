/*
 * Tests Audio547615's playlist manager by building intents from the action, broadcast and extra
 * prefixes and running each on a fresh manager through onHandleIntent. Local broadcasts are
 * collected along the way. setUp registers one receiver for the five broadcast actions and clears
 * the static current playlist, so every test starts with no playlist set. handle empties the
 * received list before each run and idles the main looper afterwards so the broadcasts are
 * delivered. assertBroadcasts then compares their action suffixes, in order. The last test walks
 * every Audio screen listed in Activity000.SCREENS, finds its manager class by name and checks it
 * against one shared AudioService.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers driven through the intents their screens send; Audio547615's in full. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * An action or broadcast name is a prefix plus a suffix such as LOAD or PLAYLIST_SAVED; the
     * extra prefix carries no screen name, so the last test reads STATUS from every screen's
     * manager with it.
     */
    private static final String ACTION = "com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.";
    private static final String FILE = "Audio547615_playlist.json";
    /**
     * One day in milliseconds; load(DAY) accepts a file modified up to a day ago.
     */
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
        // The current playlist is static and outlives a test; clearing it makes expand() without a
        // set playlist report an error.
        Audio547615_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void reportsStaleMissingAndUnreadableFiles() throws Exception {
        expandAndSave();
        File file = app.getFileStreamPath(FILE);
        // Backdates the saved file two days, twice the age load(DAY) accepts, so the load reports
        // STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        received.clear();
        handle(load(DAY));
        assertNotLoaded(PlaylistStatus.STALE);

        // A max age of 0, as createLoadIntent sends, loads a file however old.
        handle(Audio547615_PlaylistManager.createLoadIntent(app, FILE));
        assertBroadcasts("PLAYLIST_LOADED");

        // Content that is not a playlist makes the next load report ERROR_LOADING; deleting the
        // file afterwards makes it report NOT_FOUND.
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
        // The cancel arrives through onStartCommand, as a start from a screen would; the load
        // handled next on the same instance then reports an ERROR broadcast with
        // CANCELLED_LOADING.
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

        // The playlist has a null name and the SAVE intent carries no FILENAME, so the save fails;
        // the status is also kept where readStatus(app) reads it.
        Audio547615_PlaylistManager.setCurrentPlaylist(new Playlist("id", null));
        handle(new Intent(ACTION + "SAVE", null, app, Audio547615_PlaylistManager.class));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio547615_PlaylistManager.readStatus(app));
        assertNull(received.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    /**
     * Each screen's manager hands the expanded list, not the shell it expanded, to the player that
     * waits for it, and reports a cancel that came before an expand once, as cancelled.
     */
    @Test
    public void everyManagerHandsOnTheExpandedListAndReportsAnEarlyCancelOnce() throws Exception {
        // Every data source reports 1000 ms, so the player can prepare any track of the expanded
        // lists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // One player serves all screens; each screen's play request gives it a new playlist id to
        // wait for.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (Class<?> screen : Activity000.SCREENS) {
            String name = screen.getSimpleName();
            // Only screens whose simple name starts with Audio have a playlist manager.
            if (!name.startsWith("Audio")) {
                continue;
            }
            // The manager class is the screen's full name plus "_PlaylistManager"; its actions and
            // broadcasts start with the screen's full name plus ".PlaylistManager.".
            Class<? extends IntentService> type = Class.forName(screen.getName() + "_PlaylistManager").asSubclass(IntentService.class);
            String prefix = screen.getName() + ".PlaylistManager.";
            IntentFilter errors = new IntentFilter(prefix + "broadcast.ERROR");
            errors.addCategory(Intent.CATEGORY_DEFAULT);
            List<String> statuses = new ArrayList<>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            }, errors);
            Intent expand = new Intent(prefix + "action.EXPAND", null, app, type);
            for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // For "TRACK_TYPES" the lowercased "track_types" becomes "types", giving e.g.
                // "Audio547615_track_types"; for "FILES" it gives "Audio547615_track_files".
                // getIdentifier yields 0 for a missing array.
                String resource = name + "_track_" + array.toLowerCase().replace("track_", "");
                expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(resource, "array", app.getPackageName()));
            }
            // The play request names the playlist id and a PendingIntent that starts the manager
            // with action "load", so the player waits for a list with that id.
            player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_ID", screen.getName())
                    .putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, 0, new Intent("load", null, app, type), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            // Managers name their static setter differently, so any "set…Playlist" method taking
            // one Playlist is accepted; with several matches the last one found is used.
            Method setShell = null;
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().matches("set\\w*Playlist") && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                    setShell = method;
                }
            }
            setShell.setAccessible(true);
            // The shell is the unexpanded playlist a screen sets before asking for the expand;
            // invoke with a null receiver needs the setter to be static.
            setShell.invoke(null, new Playlist.PlaylistExpander(screen.getName(), name).build());

            Robolectric.buildIntentService(type, expand).create().handleIntent();
            ShadowLooper.idleMainLooper();
            // The player now holds a list with the screen's id and one entry per FILES array item,
            // so it received the expanded list rather than the shell.
            assertTrue(name, player.getPlaylist() != null && screen.getName().equals(player.getPlaylist().id));
            assertEquals(name, app.getResources().getStringArray(expand.getIntExtra(EXTRA + "FILES_RES_ID", 0)).length,
                    player.getPlaylist().size());

            // A second instance gets the cancel before it handles the expand; statuses collects
            // this screen's ERROR broadcasts across both runs, so exactly one CANCELLED_EXPANDING
            // proves it was reported once.
            IntentServiceController<? extends IntentService> cancelled = Robolectric.buildIntentService(type, expand).create();
            cancelled.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, type), 0, 1);
            cancelled.handleIntent();
            ShadowLooper.idleMainLooper();
            assertEquals(name, Arrays.asList(PlaylistStatus.CANCELLED_EXPANDING.name()), statuses);
        }
    }

    /** What Audio547615.expandPlaylist() does. */
    private void expandAndSave() {
        // Builds the shell as the screen does and expands it; SAVE_AFTER_EXPANDING makes the
        // expand also write FILE, which the load test then ages, rewrites and deletes.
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
        // onHandleIntent runs directly on the test thread instead of the worker, so the manager's
        // work is finished when it returns.
        Robolectric.buildIntentService(Audio547615_PlaylistManager.class).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the suffix after the broadcast prefix, e.g. "PLAYLIST_LOADED".
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        assertEquals(Arrays.asList(names), actions);
    }

    private void assertNotLoaded(PlaylistStatus status) {
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        // Only the first broadcast is checked, since assertBroadcasts has just required exactly
        // one.
        assertEquals(status.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
