package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Audio547678 opened from the launcher as a user opens it. The services it starts are run in
 * place; its remote track and live stream are served on 127.0.0.1 by a server the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio547678Test {
    private static final String P = "com.mivorio.dev614087.app989995.";
    private static final int LENGTH = 10000;

    private Application app;
    private HttpServer server;
    private String remoteType = "audio/ogg";
    private byte[] remoteBody = new byte[2048];
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio547678> controller;
    private Audio547678 screen;
    private final List<String> managerActions = new ArrayList<>();
    private final List<Intent> soundRequests = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() throws IOException, ReflectiveOperationException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.ogg", exchange -> send(exchange, remoteType, remoteBody));
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                "<html><body>7,1,20,50,5,128,The Band - Night Song</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.start();

        app = RuntimeEnvironment.getApplication();
        resetBroadcastManager();
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, null);
        Audio547678_PlaylistManager.setSharedPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent(app, AudioService.class)));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), cache.get().onBind(cacheIntent));
        open();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        server.stop(0);
        // Nothing of this test is left for the next: the screen, the services, the broadcast
        // manager and the asset data source names.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        player.destroy();
        cache.destroy();
        idle();
        resetBroadcastManager();
        DataSource.reset();
    }

    /** The support library keeps one broadcast manager per process: a fresh one for each test. */
    private static void resetBroadcastManager() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Taps the screen's title on the launcher and opens what the launcher starts. */
    private void open() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = find(home.getWindow().getDecorView(), ListView.class);
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio547678.class);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio547678.class, opened).setup();
        screen = controller.get();
        pump();
        // The remote entries of the track arrays are answered by this test's server.
        item(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.ogg";
        item(4).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Runs the services the app started, in order, until nothing is left to run. */
    private void pump() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // a bind has no action
                if (intent.getAction() != null) {
                    cache.withIntent(intent).startCommand(0, ++startId);
                }
            } else if (name.equals(SetRingtoneService.class.getName())) {
                soundRequests.add(intent);
            } else {
                if (name.equals(Audio547678_PlaylistManager.class.getName())) {
                    managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
                handle(intent);
            }
            idle();
        }
    }

    /** Runs one request of an IntentService on this thread. */
    private static void handle(Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(type, intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks finish and their results arrive on the main thread. */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(condition.getAsBoolean());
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

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 5000);
        return recycler;
    }

    private View row(int position) {
        return recycler().getLayoutManager().findViewByPosition(position);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    private List<String> rowTitles() {
        RecyclerView recycler = recycler();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return texts;
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private boolean visible(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private void tap(int viewId) {
        screen.findViewById(viewId).performClick();
        pump();
    }

    private void menu(int itemId) {
        screen.onOptionsItemSelected(new RoboMenuItem(itemId));
        pump();
    }

    /** The row's long-press menu, as the row builds it. */
    private ContextMenu contextMenu(int position) {
        try {
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(screen);
            row(position).createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> titles(ContextMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(int position, int titleId) {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleId))) {
                assertTrue(screen.onContextItemSelected(item));
                pump();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleId));
    }

    private AudioService service() {
        return player.get();
    }

    private String current() {
        return service().getCurrentItem() == null ? null : service().getCurrentItem().title;
    }

    private void play(int position) {
        row(position).performClick();
        pump();
        assertTrue(service().isPlaying());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnTheNextStart() {
        List<String> titles = Arrays.asList("Chime", "Beeps", "Sweep", "Remote tone", "Live stream");
        assertEquals(titles, rowTitles());
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertTrue(app.getFileStreamPath("Audio547678_playlist.json").exists());

        controller.pause().stop().destroy();
        pump();
        managerActions.clear();
        open();
        assertEquals(titles, rowTitles());
        assertEquals("LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("EXPAND"));
    }

    @Test
    public void tappingTrackPlaysIt() {
        play(1);
        assertEquals("Beeps", current());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_play_state).getVisibility());
    }
    @Test
    public void playPauseNextPreviousAndStop() {
        play(0);
        tap(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(visible(R.id.play));
        tap(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Chime", current());
        tap(R.id.next);
        assertEquals("Beeps", current());
        tap(R.id.prev);
        assertEquals("Chime", current());
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarFollowsAndMovesTheTrack() {
        play(2);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals("0:10", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        idle();
        assertEquals(6, service().getPosition() / 1000);
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowOnTheirIndicators() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        Object off = shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        assertEquals(off, repeat.getColorFilter());
        // The indicator itself steps on to the next mode.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        managerActions.clear();
        menu(R.id.refresh);
        assertEquals(Arrays.asList("EXPAND"), managerActions);
        assertEquals(5, recycler().getAdapter().getItemCount());
    }

    /** Opens track info from the row's menu and waits for its dialog. */
    private View trackInfo(int position) throws InterruptedException {
        choose(position, R.string.audio_context_menu_track_info);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String shown(View dialog, int viewId) {
        TextView view = (TextView) dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws InterruptedException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        View dialog = trackInfo(0);
        assertEquals("Chime", shown(dialog, R.id.title_text));
        assertEquals("Bell Ringers", shown(dialog, R.id.artist_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.album_text));
        assertEquals(item(0).description, shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsPage() throws InterruptedException {
        remoteType = "text/html";
        remoteBody = "<html><head><title>Tone</title><meta name=\"artist\" content=\"Test Server\"></head></html>"
                .getBytes(StandardCharsets.UTF_8);
        View dialog = trackInfo(3);
        assertEquals("Remote tone", shown(dialog, R.id.title_text));
        assertEquals("Test Server", shown(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws InterruptedException {
        View dialog = trackInfo(4);
        String eol = System.getProperty("line.separator");
        assertEquals("Live stream" + eol + eol + "The Band - Night Song", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shown(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws InterruptedException {
        server.removeContext("/7.html");
        View dialog = trackInfo(4);
        assertEquals("Live stream", shown(dialog, R.id.title_text));
        assertEquals(item(4).uri, screen.lastBadHtml);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        choose(4, R.string.audio_context_menu_track_info);
        assertNull(screen.metadataTask);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private Intent soundRequest() {
        assertEquals(1, soundRequests.size());
        return soundRequests.remove(0);
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenSetsTheTrack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(1, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertTrue(soundRequests.isEmpty());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        pump();
        Intent request = soundRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Beeps", ((AudioItem) request.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio547678/playlist_9", request.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void notificationAndAlarmSoundsAreSetAtOnceWhenAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_ALARM, soundRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        choose(4, R.string.audio_context_menu_alarm_sound);
        assertTrue(soundRequests.isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        choose(3, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + item(3).uri),
                share.getStringExtra(Intent.EXTRA_TEXT));

        play(1);
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Beeps"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRemoteTrackIsKeptOfflineAndRemovedAgain() throws InterruptedException {
        String keep = screen.getString(R.string.Audio547678_context_menu_download);
        assertFalse(titles(contextMenu(0)).contains(keep));
        assertFalse(titles(contextMenu(4)).contains(keep));
        choose(3, R.string.Audio547678_context_menu_download);
        idleUntil(() -> cache.get().isCached(item(3).uri));
        controller.pause().stop();
        controller.start().resume();
        pump();
        TextView state = (TextView) row(3).findViewById(R.id.row_cache_state);
        assertEquals(screen.getString(R.string.cache_state_offline), state.getText().toString());

        choose(3, R.string.Audio547678_context_menu_remove_from_cache);
        idleUntil(() -> !cache.get().isCached(item(3).uri));
        assertTrue(titles(contextMenu(3)).contains(keep));
    }
}
