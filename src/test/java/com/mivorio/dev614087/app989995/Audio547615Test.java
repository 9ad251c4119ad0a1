/*
 * Tests Audio547615 driven as a user would drive it through ScreenHost, with a local HttpServer
 * serving the remote track and the host serving the live stream's status page. setUp starts both
 * servers, clears the static cache entry and the current playlist, names asset descriptors by
 * offset, binds the player and cache services and opens the screen. Opening also points rows 3 and
 * 4 at those servers. The fields remoteType, remoteBody and statusPage let a test change what is
 * served before it asks. tearDown undoes all of this, including LocalBroadcastManager's singleton
 * and DataSource's naming.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio547615 opened from the launcher as a user opens it, hosted by ScreenHost. Its remote track
 * and its live stream's status page are served on 127.0.0.1 by servers the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio547615Test {
    /**
     * Package prefix for the preferences name and for SetRingtoneService's extra keys.
     */
    private static final String P = "com.mivorio.dev614087.app989995.";
    /**
     * Track length in milliseconds given to the player; it sets the seek bar's max and the 0:10
     * total.
     */
    private static final int LENGTH = 10000;
    private static final String PLAYLIST_FILE = "Audio547615_playlist.json";

    private final ScreenHost<Audio547615> host = new ScreenHost<>(Audio547615.class);
    private final Application app = host.app;
    private HttpServer remote;
    /**
     * What /remote.ogg answers, read again on every exchange, so a test may change it before the
     * request; by default it is 2048 zero bytes of audio.
     */
    private String remoteType = "audio/ogg";
    private byte[] remoteBody = new byte[2048];
    /**
     * Body of the status page; a test sets it to null for a stream whose server has none.
     */
    private String statusPage = "<html><body>7,1,20,50,5,128,The Band - Night Song</body></html>";
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private Audio547615 screen;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back later from getAddress.
        remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/remote.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", remoteType);
            // The exact length is sent so the client knows where the body ends.
            exchange.sendResponseHeaders(200, remoteBody.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(remoteBody);
            }
        });
        remote.start();
        // Port 0 again for the status server, whose address serverAddress gives.
        host.serveStatusPage(0, () -> statusPage);
        // Sets the static cache entry and the current playlist to null so that a test does not
        // start with another test's state.
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, null);
        Audio547615_PlaylistManager.setCurrentPlaylist(null);
        // The asset tag test registers metadata under asset@offset, the name this gives asset
        // descriptors.
        ScreenHost.nameAssetsByOffset();
        player = host.bindPlayer(LENGTH);
        cache = host.bind(AudioCacheService.class, false);
        open();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Nothing of this test is left for the next: the screen, the servers, the services, the
        // broadcast manager and the asset data source names.
        host.tearDown();
        remote.stop(0);
        player.destroy();
        cache.destroy();
        // Idling after the services are destroyed lets queued callbacks run before the broadcast
        // manager is dropped.
        idle();
        // LocalBroadcastManager keeps a static instance holding the receivers; nulling mInstance
        // by reflection gives the next test a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DataSource.reset();
    }

    /** Opens the screen from the launcher; its remote entries are pointed at this test's servers. */
    private void open() {
        screen = host.open();
        // Both rows are set again on every open, including the reopens inside tests.
        item(3).uri = "http://127.0.0.1:" + remote.getAddress().getPort() + "/remote.ogg";
        // The live stream sits on the host's status server, the one that answers its status page.
        item(4).uri = host.serverAddress() + "live";
    }

    private void pump() {
        host.pump();
    }

    private static void idle() {
        ScreenHost.idle();
    }

    private View row(int position) {
        return host.row(position);
    }

    private AudioItem item(int position) {
        return host.item(position);
    }

    private List<String> rowTexts(int viewId) {
        RecyclerView recycler = host.recycler();
        List<String> texts = new ArrayList<>();
        // Only the attached child views are read, so rows scrolled off screen are not listed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(ScreenHost.shown(recycler.getChildAt(i), viewId));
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
        // ContextMenuBuilder is internal to Android, so it is built by reflection;
        // createContextMenu then fills it as a long press would.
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

    /** Chooses the entry of the row's menu; what it starts is left for the caller to run. */
    private void select(int position, int titleId) {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their shown title, resolved through the screen's resources.
            if (item.getTitle().toString().equals(screen.getString(titleId))) {
                assertTrue(screen.onContextItemSelected(item));
                idle();
                return;
            }
        }
        // The failure message lists the titles the menu did have.
        throw new AssertionError("no entry " + screen.getString(titleId) + " in " + titles(menu));
    }

    private void choose(int position, int titleId) {
        select(position, titleId);
        // choose adds a pump so that the chosen action also runs.
        pump();
    }

    private AudioService service() {
        return player.get();
    }

    private String current() {
        // Null while nothing is current, as before any play.
        return service().getCurrentItem() == null ? null : service().getCurrentItem().title;
    }

    private void play(int position) {
        row(position).performClick();
        pump();
        // Asserting isPlaying here makes a test fail at the tap itself if playback did not start.
        assertTrue(service().isPlaying());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnTheNextStart() {
        List<String> titles = Arrays.asList("Chime", "Beeps", "Sweep", "Remote tone", "Live stream");
        // The other tests rely on this order: the remote tone at 3 and the live stream at 4.
        assertEquals(titles, host.rowTitles());
        // On the first start there is no saved file, so the load falls back to EXPAND, which
        // writes PLAYLIST_FILE.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), host.requests);
        assertTrue(app.getFileStreamPath(PLAYLIST_FILE).exists());

        host.close();
        pump();
        host.requests.clear();
        // After the requests are cleared, the reopen shows the same rows loaded from the file,
        // with no EXPAND.
        open();
        assertEquals(titles, host.rowTitles());
        assertFalse(host.requests.contains("EXPAND"));
        assertEquals("LOAD", host.requests.get(0));
    }

    @Test
    public void tappingTrackPlaysIt() {
        play(1);
        assertEquals("Beeps", current());
        assertEquals("Beeps", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // Only the playing row's state icon is visible; the others are INVISIBLE, so they keep
        // their space.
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
        // Stop is an options-menu item; afterwards play shows again and the current time reads
        // 0:00.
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
        // Two seconds of main-looper time move the shown position on to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        idle();
        assertEquals(6000, service().getPosition());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowOnTheirIndicators() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The filter shown while shuffle is off is the baseline that an active indicator must
        // differ from.
        Object shuffleOff = shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(shuffleOff, shuffle.getColorFilter());

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Repeat uses the same baseline as shuffle: the active state differs from it, and off
        // returns to it.
        assertNotEquals(shuffleOff, repeat.getColorFilter());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        assertEquals(shuffleOff, repeat.getColorFilter());
        // The mode is saved by its enum name in the screen's preferences file.
        assertEquals("OFF", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
        host.checkGoToCurrentTrack(player.get(), 3);
    }

    @Test
    public void pausedTimeBlinksOnlyWhileShown() {
        host.checkPausedTimeBlinksOnlyWhileShown();
    }

    @Test
    public void autoPlayTrackPlaysOnceNotOnRotation() {
        host.checkAutoPlayTrackPlaysOnce(player.get(), 2);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        host.requests.clear();
        // Refresh expands again without a LOAD and still lists five rows.
        menu(R.id.refresh);
        assertEquals(Arrays.asList("EXPAND"), host.requests);
        assertEquals(5, host.recycler().getAdapter().getItemCount());
    }

    /** Opens track info from the row's menu and waits for its dialog. */
    private View trackInfo(int position) throws InterruptedException {
        choose(position, R.string.audio_context_menu_track_info);
        // The scroll view holding the info texts is returned, so that shown searches within it.
        return host.awaitDialog().findViewById(R.id.scrollview);
    }

    private static String shown(View dialog, int viewId) {
        return ScreenHost.shown(dialog, viewId);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        long offset;
        // Only the asset's start offset is kept; try-with-resources closes the descriptor.
        try (android.content.res.AssetFileDescriptor chime = app.getAssets().openFd("Audio547615/playlist_2/chime.ogg")) {
            offset = chime.getStartOffset();
        }
        // Tags are registered under asset@offset, the name setUp gives asset descriptors, so the
        // retriever finds them for row 0.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        View dialog = trackInfo(0);
        assertEquals("Chime", shown(dialog, R.id.title_text));
        assertEquals("Bell Ringers", shown(dialog, R.id.artist_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.album_text));
        assertEquals(item(0).description, shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsPage() throws InterruptedException {
        // Serving HTML instead of audio turns the row's address into a page whose title and meta
        // tags are looked up.
        remoteType = "text/html";
        remoteBody = "<html><head><title>Tone</title><meta name=\"artist\" content=\"Test Server\"></head></html>"
                .getBytes(StandardCharsets.UTF_8);
        View dialog = trackInfo(3);
        // The row keeps its own title, Remote tone, over the page's title, while the artist comes
        // from the meta tag.
        assertEquals("Remote tone", shown(dialog, R.id.title_text));
        assertEquals("Test Server", shown(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws InterruptedException {
        View dialog = trackInfo(4);
        String eol = System.getProperty("line.separator");
        // The song on air follows the stream title after a blank line.
        assertEquals("Live stream" + eol + eol + "The Band - Night Song", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shown(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws InterruptedException {
        // With a null body the status lookup fails; statusPageRequests counts the requests made.
        statusPage = null;
        View dialog = trackInfo(4);
        assertEquals("Live stream", shown(dialog, R.id.title_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The second ask shows a dialog without a new request, because the failed address is not
        // asked again.
        choose(4, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, host.statusPageRequests.get());
    }

    @Test
    public void trackInfoWithoutATrackSaysItCannotBeGot() {
        // Showing this dialog with no track chosen ends in the lookup-failure toast.
        screen.showDialog(3);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** The request the screen made of SetRingtoneService, taken before it runs. */
    private Intent soundRequest() {
        // getNextStartedService takes the request off the queue; the assert message carries the
        // latest toast, which shows why no request was made.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(ShadowToast.getTextOfLatestToast(), SetRingtoneService.class.getName(),
                request != null ? request.getComponent().getClassName() : null);
        return request;
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenSetsTheTrack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is granted up front, so only the write-settings check stands between the choice
        // and the request.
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
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // Nothing is requested while write-settings is still refused.
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The screen checks the permission again in onActivityResult; the result code plays no
        // part here, so 0 is passed.
        screen.onActivityResult(Audio547615.REQUEST_WRITE_SETTINGS_PERMISSION, 0, null);
        Intent request = soundRequest();
        // Extras are keyed by the package prefix plus SetRingtoneService.
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Beeps", ((AudioItem) request.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio547615/playlist_2", request.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void notificationSoundIsSetAtOnceAndALiveStreamIsNoAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // A notification sound needs no write-settings step, so the request comes at once.
        select(0, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // The live stream row is refused as an alarm sound, with a toast and no request.
        select(4, R.string.audio_context_menu_alarm_sound);
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        choose(3, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A remote row's share text carries its title and its address, while the options share of
        // a playing asset carries only the title.
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + item(3).uri),
                share.getStringExtra(Intent.EXTRA_TEXT));

        play(1);
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Beeps"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRemoteTrackIsKeptOfflineAndShownSoInTheList() throws InterruptedException {
        // Download is offered only for the remote row, not for assets or the live stream.
        assertFalse(titles(contextMenu(0)).contains(screen.getString(R.string.Audio547615_context_menu_download)));
        assertFalse(titles(contextMenu(4)).contains(screen.getString(R.string.Audio547615_context_menu_download)));
        choose(3, R.string.Audio547615_context_menu_download);
        // The test waits until the cache reports the address kept before it reopens the screen.
        host.await(() -> cache.get().isCached(item(3).uri));
        // Back on the screen, the row shows the track kept.
        host.close();
        open();
        // Reopening builds the rows again, and row 3's cache-state label reads offline.
        assertEquals(screen.getString(R.string.cache_state_offline), rowTexts(R.id.row_cache_state).get(3));

        choose(3, R.string.Audio547615_context_menu_remove_from_cache);
        // Once the copy is removed, the row offers download again.
        host.await(() -> !cache.get().isCached(item(3).uri));
        assertTrue(titles(contextMenu(3)).contains(screen.getString(R.string.Audio547615_context_menu_download)));
    }
}
