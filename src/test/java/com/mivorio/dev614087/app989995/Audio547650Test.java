package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Audio547650, opened from the launcher as a user opens it, with its services run in turn. */
@RunWith(RobolectricTestRunner.class)
public class Audio547650Test {
    private static final int LENGTH = 5000;

    private Application app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio547650> controller;
    private Audio547650 screen;
    private HttpServer server;
    /** Requests to the ringtone service, which the test does not run. */
    private final List<Intent> soundRequests = new ArrayList<>();
    /** The playlist manager's actions run so far, by their last name part (LOAD, EXPAND, SAVE). */
    private final List<String> managerActions = new ArrayList<>();
    /** Every screen opened, closed after the test. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void openFromLauncher() throws IOException {
        // The remote track's page and the live stream's status page.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The remote track is its page to a page reader and its sound to a downloader.
        server.createContext("/Audio547650/remote.ogg", exchange -> {
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            if (accept != null && accept.startsWith("audio/")) {
                send(exchange, "audio/ogg", new byte[2048]);
            } else {
                send(exchange, "text/html; charset=utf-8", ("<html><head><title>Remote page</title>"
                        + "<meta name=\"artist\" content=\"Tone Maker\"></head></html>").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                "<html><body>12,1,30,100,20,128,Song Name</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.start();
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager is one per process: drop the one an earlier test's screens use.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio547650_PlaylistManager.setSharedPlaylist(null);
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, null);
        // An asset is opened afresh each time: its data source is named by its offset alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), cache.get().onBind(cacheIntent));
        controller = open();
        screen = controller.get();
    }

    @After
    public void closeAll() {
        for (ActivityController<?> screen : opened) {
            screen.close();
        }
        audio.destroy();
        cache.destroy();
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Taps the screen's row on the launcher and runs what the new screen starts. */
    private ActivityController<Audio547650> open() {
        ActivityController<Activity000> home = Robolectric.buildActivity(Activity000.class).setup();
        ListView list = findList(home.get().getWindow().getDecorView());
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio547650.class);
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Audio547650.class.getName(), opened.getComponent().getClassName());
        ActivityController<Audio547650> started = Robolectric.buildActivity(Audio547650.class, opened).setup();
        this.opened.add(started);
        this.opened.add(home);
        runServices();
        // The remote entries of the track arrays are answered by this test's server.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) started.get().findViewById(R.id.recycler)).getAdapter();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ((AudioItem) adapter.getItem(3)).uri = base + "/Audio547650/remote.ogg";
        ((AudioItem) adapter.getItem(4)).uri = base + "/live";
        return started;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands each service request the screen made to its service, until none is left. */
    private void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(Audio547650_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                Robolectric.buildIntentService(Audio547650_PlaylistManager.class, intent).create().handleIntent().destroy();
            } else if (name.equals(AudioCacheService.class.getName())) {
                // the screen's bind is listed too, as an intent without action
                if (intent.getAction() != null) {
                    cache.withIntent(intent).startCommand(0, 1);
                }
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent().destroy();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                soundRequests.add(intent);
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView recycler = recycler();
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Live stream", rowTitle(4));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio547650_PlaylistManager.readStatus(screen));
        assertTrue(app.getFileStreamPath("Audio547650_playlist.json").exists());

        controller.pause().stop();
        runServices();
        assertEquals("SAVE", managerActions.get(2));
        managerActions.clear();
        screen = open().get();
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Remote tone", rowTitle(3));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    private void play(int position) {
        row(position).performClick();
        runServices();
    }

    @Test
    public void tappingATrackPlaysIt() {
        play(1);
        assertTrue(audio.get().isPlaying());
        assertEquals("Beeps", audio.get().getCurrentItem().title);
        assertEquals("Beeps", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        play(0);
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        click(R.id.next);
        assertEquals("Beeps", audio.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", audio.get().getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarSeeksAndShowsTheTimes() {
        play(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, bar.getMax());
        assertEquals("0:05", text(R.id.time_total));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        idle();
        assertEquals(2000, audio.get().getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuWithTheirIndicators() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        Object inactive = shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getPlaylist().shuffleMode);
        assertNotEquals(inactive, shuffle.getColorFilter());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
        assertNotEquals(inactive, repeat.getColorFilter());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(inactive, shuffle.getColorFilter());
        assertEquals(inactive, repeat.getColorFilter());

        // The modes are kept for the next visit.
        screen = open().get();
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getPlaylist().repeatMode);
    }

    @Test
    public void goToCurrentTrackTellsNoneIsPlaying() {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        managerActions.clear();
        menu(R.id.refresh);
        assertEquals(Arrays.asList("EXPAND"), managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio547650_PlaylistManager.readStatus(screen));
        assertEquals(5, recycler().getAdapter().getItemCount());
    }

    /** Long-presses a row: the groups of the entries its context menu offers. */
    private List<Integer> contextMenu(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add((Integer) args[0]);
                        return new RoboMenuItem((Integer) args[1]);
                    }
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                });
        RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(position);
        ((View.OnCreateContextMenuListener) holder).onCreateContextMenu(menu, holder.itemView, null);
        return groups;
    }

    /** Picks the entry of a group in a row's context menu. */
    private void pick(int position, int group) {
        assertTrue(contextMenu(position).contains(group));
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    /** Waits for the lookup in the background and returns the track-info dialog it opens. */
    private Dialog trackInfo() throws InterruptedException {
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoOfAnAsset() throws InterruptedException {
        pick(0, 6);
        Dialog dialog = trackInfo();
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A bell-like tone that fades out.", text(dialog, R.id.description_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARemoteTrackFromItsPage() throws InterruptedException {
        pick(3, 6);
        Dialog dialog = trackInfo();
        assertEquals("Remote page", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("A tone fetched from the local test server.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamFromItsStatusPage() throws InterruptedException {
        pick(4, 6);
        Dialog dialog = trackInfo();
        String newLine = System.getProperty("line.separator");
        assertEquals("Live stream" + newLine + newLine + "Song Name", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private Intent soundRequest(int type) {
        Intent request = soundRequests.get(soundRequests.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        assertEquals(type, request.getIntExtra("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_TYPE", -1));
        return request;
    }

    @Test
    public void ringtoneAfterTheWriteSettingsPermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(1, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertTrue(soundRequests.isEmpty());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        runServices();
        Intent request = soundRequest(RingtoneManager.TYPE_RINGTONE);
        assertEquals("Beeps", ((AudioItem) request.getParcelableExtra(
                "com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio547650/playlist_8",
                request.getStringExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void notificationAndAlarmSounds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        pick(0, 2);
        soundRequest(RingtoneManager.TYPE_NOTIFICATION);
        pick(2, 3);
        soundRequest(RingtoneManager.TYPE_ALARM);
        // A live stream is never set as a sound.
        pick(4, 3);
        assertEquals(2, soundRequests.size());
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        pick(1, 4);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Beeps", shared.getStringExtra(Intent.EXTRA_TEXT));

        play(3);
        menu(R.id.share);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote tone " + audio.get().getCurrentItem().uri, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aRemoteTrackIsKeptOfflineAndDropped() throws InterruptedException {
        assertFalse(contextMenu(0).contains(12));
        assertFalse(contextMenu(4).contains(12));
        String uri = audio.get().getPlaylist().getUri(3);
        pick(3, 12);
        idleUntil(() -> cache.get().isCached(uri));
        assertTrue(new java.io.File(cache.get().getCacheItem(uri).path).length() > 0);
        recycler().getAdapter().notifyDataSetChanged();
        assertEquals(screen.getString(R.string.cache_state_offline),
                ((TextView) row(3).findViewById(R.id.row_cache_state)).getText().toString());

        pick(3, 19);
        idleUntil(() -> !cache.get().isCached(uri));
        assertTrue(contextMenu(3).contains(12));
    }
}
