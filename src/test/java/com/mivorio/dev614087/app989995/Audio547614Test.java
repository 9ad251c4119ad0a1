package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio547614 opened from the home screen, with its playlist manager and player services run. */
@RunWith(RobolectricTestRunner.class)
public class Audio547614Test {
    private static final String P = "com.mivorio.dev614087.app989995.";
    private static final int LENGTH = 10000;

    private Application app;
    private ServiceController<AudioService> player;
    private AudioService service;
    private ActivityController<Audio547614> controller;
    private Audio547614 screen;
    private final List<Intent> otherServices = new ArrayList<>();
    private final List<String> managerActions = new ArrayList<>();
    private ServiceController<AudioCacheService> cache;
    private HttpServer server;
    private String base;

    @Before
    public void openFromHome() {
        app = RuntimeEnvironment.getApplication();
        app.deleteFile("Audio547614_playlist.json");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        service = player.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, null);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), cache.get().onBind(cacheIntent));
        screen = open();
    }

    /** Closes what a test opened: LocalBroadcastManager outlives a test with its receivers. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        player.destroy();
        cache.destroy();
        ShadowPausedAsyncTask.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves a track's web page, a live stream's status page and a track file on 127.0.0.1. */
    private void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote", exchange -> send(exchange, "text/html; charset=utf-8",
                "<html><head><title>Remote page</title><meta name=\"artist\" content=\"Web Artist\">"
                + "<meta name=\"album\" content=\"Web Album\"><meta name=\"year\" content=\"2023\"></head></html>"));
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                "<html><body>3,1,5,100,2,128,Song on air</body></html>"));
        server.createContext("/track.ogg", exchange -> send(exchange, "audio/ogg", "OggS track"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Taps the screen's title on the home screen and opens what it starts. */
    private Audio547614 open() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = find(home.getWindow().getDecorView(), ListView.class);
        int position = 0;
        while (!screenTitle().equals(list.getItemAtPosition(position))) {
            position++;
        }
        list.performItemClick(list.getChildAt(position), position, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio547614.class, opened).setup();
        pump();
        return controller.get();
    }

    private String screenTitle() {
        return app.getString(R.string.Audio547614_activity_title);
    }

    /** Runs the services the app starts (playlist manager, player, cache) until none is left. */
    private void pump() {
        idle(0);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(Audio547614_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                ServiceController<Audio547614_PlaylistManager> manager =
                        Robolectric.buildService(Audio547614_PlaylistManager.class, intent).create();
                manager.get().onHandleIntent(intent);
                manager.destroy();
            } else if (name.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the screen's bind too: an intent without action.
                if (intent.getAction() != null) {
                    cache.withIntent(intent).startCommand(0, 1);
                }
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class, intent).create();
                loader.get().onHandleIntent(intent);
                loader.destroy();
            } else if (name.equals(FileDownloader.class.getName())) {
                ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent).create();
                downloader.get().onHandleIntent(intent);
                downloader.destroy();
            } else {
                otherServices.add(intent);
            }
            idle(0);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private RecyclerView list() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private String rowTitle(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Chooses an entry of a track's context menu (its group and the track's position). */
    private boolean contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = screen.onContextItemSelected(item);
        pump();
        return handled;
    }

    private void tapTrack(int position) {
        list().getChildAt(position).performClick();
        pump();
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        // No saved playlist yet: the load falls back to expanding the track arrays, which saves.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Live stream", rowTitle(4));
        assertTrue(app.getFileStreamPath("Audio547614_playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Audio547614_PlaylistManager.readStatus(screen));

        // Opened again, the screen lists the saved playlist that its manager loads back.
        controller.pause().stop().destroy();
        pump();
        managerActions.clear();
        screen = open();
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Sweep", rowTitle(2));
    }

    @Test
    public void tappingTrackPlaysIt() {
        tapTrack(1);

        assertTrue(service.isPlaying());
        assertEquals("Beeps", service.getCurrentItem().title);
        assertEquals("Beeps", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        click(R.id.play);
        assertEquals("Chime", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Beeps", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarMovesPlaybackAndShowsTimes() {
        tapTrack(2);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals("0:10", text(R.id.time_total));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        pump();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(R.id.time_current));
        // While playing, the bar and its time follow the track once a second.
        idle(3000);
        assertTrue(seekBar.getProgress() >= 6000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicators() {
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

        // A tap on an indicator moves on to the next mode and says so.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        // Playing, the service's playlist follows the modes.
        tapTrack(0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.prev);
        assertEquals("Live stream", service.getCurrentItem().title);
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    @Test
    public void goToCurrentTrackAndRefresh() {
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        managerActions.clear();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        pump();
        assertEquals(Arrays.asList("EXPAND"), managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio547614_PlaylistManager.readStatus(screen));
        assertEquals("Remote tone", rowTitle(3));
    }

    /** Opens a track's info from its context menu; returns the dialog's texts by view id. */
    private java.util.Map<Integer, String> trackInfo(int position) {
        assertTrue(contextItem(6, position));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        java.util.Map<Integer, String> texts = new java.util.HashMap<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.put(id, view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Robolectric prepares a managed dialog only when it creates it: the next info is a new one.
        screen.removeDialog(2);
        return texts;
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    @Test
    public void trackInfoOfAssetRemoteAndLiveStream() throws IOException {
        android.content.res.AssetFileDescriptor chime = app.getAssets().openFd("Audio547614/playlist_1/chime.ogg");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + chime.getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringer");
        chime.close();
        java.util.Map<Integer, String> info = trackInfo(0);
        assertEquals("Chime", info.get(R.id.title_text));
        assertEquals("Bell Ringer", info.get(R.id.artist_text));
        assertEquals(null, info.get(R.id.album_text));
        assertEquals("A bell-like tone that fades out.", info.get(R.id.description_text));

        serve();
        item(3).uri = base + "/remote";
        info = trackInfo(3);
        assertEquals("Remote page", info.get(R.id.title_text));
        assertEquals("Web Artist", info.get(R.id.artist_text));
        assertEquals("Web Album", info.get(R.id.album_text));
        assertEquals("2023", info.get(R.id.year_text));

        item(4).uri = base + "/live";
        info = trackInfo(4);
        String eol = System.getProperty("line.separator");
        assertEquals("Live stream" + eol + eol + "Song on air", info.get(R.id.title_text));
        String status = info.get(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online) + eol
                + app.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, 128)));
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void liveStreamWithoutStatusPageShowsItsTitleOnly() throws IOException {
        serve();
        item(4).uri = base + "/nowhere/live";
        server.removeContext("/7.html");
        assertEquals("Live stream", trackInfo(4).get(R.id.title_text));
        // The failed address is remembered: the next look does not ask the server again.
        assertEquals(item(4).uri, screen.lastHtml);
        java.util.Map<Integer, String> info = trackInfo(4);
        assertEquals("Live stream", info.get(R.id.title_text));
        assertEquals(null, info.get(R.id.shoutcast_text));
        assertEquals("A live stream from the local server.", info.get(R.id.description_text));
    }

    /** The context menu that a long press on a row opens. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private Intent soundRequest() {
        Intent request = otherServices.remove(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        AudioItem item = request.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals("Chime", item.title);
        assertEquals("Audio547614/playlist_1", request.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        return request;
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundWithPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ContextMenuBuilder menu = contextMenu(0);
        assertEquals(5, menu.size());

        // Ringtone: the app may not change settings yet, so the user is sent to allow it first.
        contextMenuItem(menu, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        pump();
        assertEquals(RingtoneManager.TYPE_RINGTONE, soundRequest().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        contextMenuItem(menu, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundRequest().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        // Alarm: the storage permission is asked for, then the sound is set once it is granted.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenuItem(menu, R.string.audio_context_menu_alarm_sound);
        assertTrue(otherServices.isEmpty());
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pump();
        assertEquals(RingtoneManager.TYPE_ALARM, soundRequest().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    private void contextMenuItem(ContextMenuBuilder menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                pump();
                return;
            }
        }
        throw new AssertionError("no menu item " + app.getString(titleId));
    }

    @Test
    public void liveStreamIsNoSystemSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenuItem(contextMenu(4), R.string.audio_context_menu_notification_sound);
        assertTrue(otherServices.isEmpty());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackAndWhatIsPlaying() {
        contextMenuItem(contextMenu(1), R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Beeps"), share.getStringExtra(Intent.EXTRA_TEXT));

        tapTrack(2);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Sweep"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void remoteTrackIsKeptOfflineAndRemoved() throws IOException {
        serve();
        String key = base + "/track.ogg";
        item(3).uri = key;
        assertEquals(6, contextMenu(3).size());
        contextMenuItem(contextMenu(3), R.string.Audio547614_context_menu_download);
        AudioCacheService service = cache.get();
        assertTrue(service.isCached(key));
        java.io.File file = new java.io.File(service.getFilePath(key));
        assertEquals("OggS track", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // A kept track offers the removal of its copy instead.
        contextMenuItem(contextMenu(3), R.string.Audio547614_context_menu_remove_from_cache);
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // Live streams are never kept.
        assertEquals(5, contextMenu(4).size());
    }
}
