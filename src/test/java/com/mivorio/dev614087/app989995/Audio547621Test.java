package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio547621, opened from the launcher as a user opens it, with its services run in turn. */
@RunWith(RobolectricTestRunner.class)
public class Audio547621Test {
    private static final String P = "com.mivorio.dev614087.app989995.";
    private static final int LENGTH = 5000;

    private Application app;
    private ServiceController<AudioService> audio;
    private ActivityController<Audio547621> controller;
    private Audio547621 screen;
    /** The playlist manager's actions run so far, by their last name part (LOAD, EXPAND, SAVE). */
    private final List<String> managerActions = new ArrayList<>();
    /** The requests run by IntentServices other than AudioService and AudioCacheService. */
    private final List<Intent> startedIntents = new ArrayList<>();
    private ServiceController<AudioCacheService> cache;
    private HttpServer server;

    @Before
    public void openFromLauncher() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        forgetBroadcastManager();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        controller = open();
        screen = controller.get();
    }

    /**
     * The broadcast manager is a process-wide singleton: each test starts and ends without the
     * receivers of screens that other tests left registered.
     */
    private static void forgetBroadcastManager() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Taps the screen's row on the launcher and runs what the new screen starts. */
    private ActivityController<Audio547621> open() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = findList(home.getWindow().getDecorView());
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio547621.class);
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio547621.class.getName(), opened.getComponent().getClassName());
        ActivityController<Audio547621> started = Robolectric.buildActivity(Audio547621.class, opened).setup();
        runServices();
        return started;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands each service request the screens made to its service, until none is left. */
    private void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (cache == null) {
                    cache = Robolectric.buildService(AudioCacheService.class, intent).create();
                }
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                if (name.equals(Audio547621_PlaylistManager.class.getName())) {
                    managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
                startedIntents.add(intent);
                // SetRingtoneService has its own tests; here only its requests are checked.
                if (!name.equals(SetRingtoneService.class.getName())) {
                    runIntentService(intent);
                }
            }
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static void runIntentService(Intent intent) {
        try {
            Class<? extends IntentService> type =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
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

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private boolean menu(int id) {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
        return handled;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void select(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                runServices();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(titleId));
    }

    /** Waits for the lookup that the track-info entry started; returns the info dialog's view. */
    private View trackInfo(int position) throws InterruptedException {
        select(position, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return screen.trackInfoView;
    }

    private String serve(String path, String type, String body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void close() throws ReflectiveOperationException {
        controller.pause().stop().destroy();
        audio.destroy();
        if (cache != null) {
            cache.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
        forgetBroadcastManager();
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Live stream", rowTitle(3));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio547621_PlaylistManager.getStatus(screen));
        assertTrue(app.getFileStreamPath("Audio547621_playlist.json").exists());

        controller.pause().stop().destroy();
        runServices();
        assertEquals("SAVE", managerActions.get(2));
        managerActions.clear();
        controller = open();
        screen = controller.get();
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Remote tone", rowTitle(2));
    }

    @Test
    public void tappingATrackPlaysIt() {
        row(1).performClick();
        runServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("Beeps", audio.get().getCurrentItem().title);
        assertEquals("Beeps", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        row(0).performClick();
        runServices();
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        click(R.id.next);
        assertEquals("Beeps", audio.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", audio.get().getCurrentItem().title);
        assertTrue(menu(R.id.stop));
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarShowsAndMovesThePosition() {
        row(0).performClick();
        runServices();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, bar.getMax());
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        idle();
        assertEquals(3000, audio.get().getPosition());
        assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatWithTheirIndicators() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());

        assertTrue(menu(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        assertTrue(menu(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        managerActions.clear();
        assertTrue(menu(R.id.refresh));
        assertEquals(Arrays.asList("EXPAND"), managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio547621_PlaylistManager.getStatus(screen));
        assertEquals("Beeps", rowTitle(1));
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        View info = trackInfo(0);
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A bell-like tone that fades out.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackReadsItsPage() throws Exception {
        item(2).uri = serve("/Audio547621/remote.html", "text/html",
                "<html><head><title>Tone</title><meta name=\"artist\" content=\"Band\"></head></html>");
        View info = trackInfo(2);
        assertEquals("Remote tone", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        String page = serve("/7.html", "text/html", "<html><body>5,1,10,100,7,128,Song name</body></html>");
        item(3).uri = page.replace("/7.html", "/live");
        View info = trackInfo(3);
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Song name",
                text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void liveStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        item(3).uri = serve("/live", "audio/ogg", "");
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        View info = trackInfo(3);
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Live stream", text(trackInfo(3), R.id.title_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void ringtoneAndNotificationSoundAreSetForTheChosenTrack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        select(0, R.string.audio_context_menu_ringtone);
        select(1, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_RINGTONE, soundRequest(0).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Chime", ((AudioItem) soundRequest(0).getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundRequest(1).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        select(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private Intent soundRequest(int index) {
        List<Intent> requests = new ArrayList<>();
        for (Intent intent : startedIntents) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                requests.add(intent);
            }
        }
        return requests.get(index);
    }

    @Test
    public void alarmSoundWaitsForTheWriteSettingsPermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        select(0, R.string.audio_context_menu_alarm_sound);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(dialog.getWindow().getDecorView(), android.R.id.message));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings;
        do {
            settings = shadowOf(screen).getNextStartedActivityForResult();
        } while (settings.requestCode == -1);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertTrue(startedIntents.stream().noneMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")));

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        runServices();
        assertEquals(RingtoneManager.TYPE_ALARM, soundRequest(0).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareSendsTheTrackText() {
        select(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + item(2).uri),
                send.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        runServices();
        assertTrue(menu(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, "Beeps"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepingARemoteTrackOfflineDownloadsIt() throws Exception {
        byte[] track = new byte[20000];
        item(2).uri = serve("/Audio547621/remote.ogg", "audio/ogg", new String(track, "ISO-8859-1"));
        AudioCacheService.putCache("audio_cache.dat", null);
        RoboMenuItem keep = new RoboMenuItem(2);
        keep.setGroupId(12);
        assertTrue(screen.onContextItemSelected(keep));
        runServices();
        CacheItem kept = cache.get().getCacheItem(item(2).uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, kept.state);
        assertEquals(track.length, new File(cache.get().getFilePath(item(2).uri)).length());
    }
}
