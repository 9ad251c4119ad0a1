/*
 * Drives the Audio547678 screen under Robolectric through ScreenHost, as a user would. setUp
 * registers replies on the test's local server, binds the player and cache services, holds
 * ringtone requests and opens the screen. Each test then taps rows, buttons and menu items and
 * checks the services' state, the views, the started intents and the toasts. The remoteType and
 * remoteBody fields are read by the server on every request, so a test may change them before
 * asking for a track. tearDown must undo the screen, server, services, broadcast manager and data
 * source names so that each test starts alike.
 */
package com.mivorio.dev614087.app989995;

import static com.mivorio.dev614087.app989995.ScreenHost.shown;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Audio547678 opened from the launcher as a user opens it. The services it starts are run in
 * place; its remote track and live stream are served on 127.0.0.1 by a server the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio547678Test {
    /**
     * Prefix of the preference file name and of the SetRingtoneService intent extra keys checked
     * below.
     */
    private static final String P = "com.mivorio.dev614087.app989995.";
    /**
     * Track length in milliseconds given to the player; the seek bar test expects it as the bar's
     * maximum and as the total "0:10" (10000 ms is 10 s).
     */
    private static final int LENGTH = 10000;

    private final ScreenHost<Audio547678> host = new ScreenHost<>(Audio547678.class);
    private final Application app = host.app;
    /**
     * Default reply for /remote.ogg: a 2048-byte body typed as audio;
     * trackInfoOfARemoteTrackShowsItsPage swaps both fields for an HTML page.
     */
    private String remoteType = "audio/ogg";
    private byte[] remoteBody = new byte[2048];
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private Audio547678 screen;

    @Before
    public void setUp() throws IOException {
        // The lambda reads remoteType and remoteBody when a request arrives, not at setUp, so
        // later assignments in a test take effect.
        host.serve("/remote.ogg", exchange -> ScreenHost.send(exchange, remoteType, remoteBody));
        // Status page for the live stream; the live stream test expects the song from its last
        // field as the dialog's extra title line, and a bitrate of 128.
        host.serve("/7.html", "text/html", "<html><body>7,1,20,50,5,128,The Band - Night Song</body></html>");
        // Clears the shared playlist before opening, which the first test relies on when it
        // expects LOAD then EXPAND on the first start.
        Audio547678_PlaylistManager.setSharedPlaylist(null);
        // The player is bound with LENGTH so every played track reports that duration.
        player = host.bindPlayer(LENGTH);
        cache = host.bindCache();
        // Requests to the ringtone service are checked, not run.
        host.hold(SetRingtoneService.class);
        // Opened last, once the server replies and the services are in place.
        open();
    }

    @After
    public void tearDown() {
        // Nothing of this test is left for the next: the screen, the server, the services, the
        // broadcast manager and the asset data source names.
        host.tearDown();
        // The services are destroyed after the host is torn down, and idle then runs whatever
        // their teardown posted.
        player.destroy();
        cache.destroy();
        ScreenHost.idle();
        ScreenHost.resetBroadcastManager();
        // Drops data source names such as the "asset" mapping set in
        // trackInfoOfAnAssetShowsItsTags.
        DataSource.reset();
    }

    /** Taps the screen's title on the launcher and opens what the launcher starts. */
    private Audio547678 open() {
        screen = host.open();
        // The remote entries of the track arrays are answered by this test's server.
        host.item(3).uri = "http://127.0.0.1:" + host.server().getAddress().getPort() + "/remote.ogg";
        host.item(4).uri = "http://127.0.0.1:" + host.server().getAddress().getPort() + "/live";
        return screen;
    }

    /** The playlist manager's actions run so far, by their last name part (LOAD, EXPAND, SAVE). */
    private List<String> managerActions() {
        // Kept in the order they ran, which the first test compares as an exact list.
        return host.actions(Audio547678_PlaylistManager.class);
    }

    private boolean visible(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return player.get();
    }

    private String current() {
        // Null when the service has no current item.
        return service().getCurrentItem() == null ? null : service().getCurrentItem().title;
    }

    private void play(int position) {
        host.tapRow(position);
        // Asserts playback started, so aKeptTrackPlaysFromItsCopy needs no check of its own.
        assertTrue(service().isPlaying());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnTheNextStart() {
        List<String> titles = Arrays.asList("Chime", "Beeps", "Sweep", "Remote tone", "Live stream");
        assertEquals(titles, host.rowTitles());
        // A first start loads, finds no saved playlist content and expands it, writing the JSON
        // file checked next.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        assertTrue(app.getFileStreamPath("Audio547678_playlist.json").exists());

        host.close();
        // Pump lets pending work from closing run before the actions are cleared.
        host.pump();
        // Clearing makes managerActions report only the second start, which must load the saved
        // playlist without expanding it.
        host.requestIntents.clear();
        open();
        assertEquals(titles, host.rowTitles());
        assertEquals("LOAD", managerActions().get(0));
        assertFalse(managerActions().contains("EXPAND"));
    }

    @Test
    public void tappingTrackPlaysIt() {
        play(1);
        assertEquals("Beeps", current());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(View.VISIBLE, host.row(1).findViewById(R.id.row_play_state).getVisibility());
        // The other rows hide the indicator as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, host.row(0).findViewById(R.id.row_play_state).getVisibility());
    }
    @Test
    public void playPauseNextPreviousAndStop() {
        play(0);
        host.click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(visible(R.id.play));
        host.click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Chime", current());
        host.click(R.id.next);
        assertEquals("Beeps", current());
        host.click(R.id.prev);
        assertEquals("Chime", current());
        host.menu(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(visible(R.id.play));
        // Stopping resets the shown position to the start.
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void seekBarFollowsAndMovesTheTrack() {
        play(2);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals("0:10", host.text(R.id.time_total));
        // Advancing the main looper by 2000 ms moves the player on, so the current time reads
        // "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", host.text(R.id.time_current));

        // Calls the listener directly as a user change (fromUser true); 6000 ms becomes position
        // 6000, so 6000 / 1000 is 6 and the text "0:06".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        ScreenHost.idle();
        assertEquals(6, service().getPosition() / 1000);
        assertEquals("0:06", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowOnTheirIndicators() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Captured before any mode is set, and also used for the repeat indicator, so both
        // indicators share one "off" filter.
        Object off = shuffle.getColorFilter();
        host.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());

        host.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // Single-track repeat swaps the drawable, not only the colour.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());
        host.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        assertEquals(off, repeat.getColorFilter());
        // The indicator itself steps on to the next mode.
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The mode is saved under REPEAT_MODE by its enum name.
        assertEquals("ONE_TRACK", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
        // Row 3 is expected to be scrolled to.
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
        // Cleared so that only the refresh's actions are counted: EXPAND without LOAD, still five
        // rows.
        host.requestIntents.clear();
        host.menu(R.id.refresh);
        assertEquals(Arrays.asList("EXPAND"), managerActions());
        assertEquals(5, host.recycler().getAdapter().getItemCount());
    }

    /** Opens track info from the row's menu and waits for its dialog. */
    private View trackInfo(int position) throws InterruptedException {
        // select is true when the row's menu held the item and it was picked.
        assertTrue(host.select(position, R.string.audio_context_menu_track_info));
        // The info is gathered off the main thread, so this polls for up to 5000 ms until an
        // AlertDialog is showing.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws InterruptedException {
        // Every asset file descriptor maps to the data source name "asset", so the metadata added
        // under that name is what the screen reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        View dialog = trackInfo(0);
        assertEquals("Chime", shown(dialog, R.id.title_text));
        assertEquals("Bell Ringers", shown(dialog, R.id.artist_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        // No album tag was added, so no album is shown.
        assertNull(shown(dialog, R.id.album_text));
        assertEquals(host.item(0).description, shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsPage() throws InterruptedException {
        remoteType = "text/html";
        // The track title still comes from the item ("Remote tone"), not the page title; only the
        // meta artist is taken from the page.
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
        // The item title, a blank line, then the song from the status page.
        assertEquals("Live stream" + eol + eol + "The Band - Night Song", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shown(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws InterruptedException {
        // With no status page the request fails; the screen records the stream's address in
        // lastBadHtml.
        host.server().removeContext("/7.html");
        View dialog = trackInfo(4);
        assertEquals("Live stream", shown(dialog, R.id.title_text));
        assertEquals(host.item(4).uri, screen.lastBadHtml);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        assertTrue(host.select(4, R.string.audio_context_menu_track_info));
        // A second request for the same stream starts no metadata task and shows its dialog at
        // once.
        assertNull(screen.metadataTask);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private Intent soundRequest() {
        // Exactly one request must be held; removing it keeps later emptiness checks on held
        // meaningful.
        assertEquals(1, host.held.size());
        return host.held.remove(0);
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenSetsTheTrack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Storage mounted and permission granted, but the write-settings app op is denied, so the
        // screen must ask first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertTrue(host.select(1, R.string.audio_context_menu_ringtone));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Going to settings sends no ringtone request yet.
        assertTrue(host.held.isEmpty());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The op is now allowed and the settings result is delivered; pump lets the request reach
        // the held list.
        shadowOf(screen).receiveResult(settings, 0, null);
        host.pump();
        Intent request = soundRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Beeps", ((AudioItem) request.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        // The track's folder is passed along with the item and the type.
        assertEquals("Audio547678/playlist_9", request.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void notificationSoundIsSetAtOnceAndALiveStreamIsNoAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The write-settings op is not denied here and the request is held right away.
        assertTrue(host.select(0, R.string.audio_context_menu_notification_sound));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertTrue(host.select(4, R.string.audio_context_menu_alarm_sound));
        // A live stream is refused as an alarm with a toast and no request.
        assertTrue(host.held.isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        assertTrue(host.select(3, R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A remote row's share text holds its title and address; sharing the playing track from
        // the menu holds the title alone.
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + host.item(3).uri),
                share.getStringExtra(Intent.EXTRA_TEXT));

        play(1);
        host.menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Beeps"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadEndsAsKeptAfterItsScreenIsLeft() {
        // The download is held so it can be run after the screen is gone.
        host.hold(FileDownloader.class);
        assertTrue(host.select(3, R.string.Audio547678_context_menu_download));
        assertEquals(1, host.held.size());
        host.leave();
        // Runs the download with no screen open; the reopened screen must still see the copy kept.
        host.run(host.held.remove(0));

        open();
        assertTrue(host.contextMenuTitles(3).contains(screen.getString(R.string.Audio547678_context_menu_remove_from_cache)));
    }

    @Test
    public void aKeptTrackPlaysFromItsCopy() throws InterruptedException {
        assertTrue(host.select(3, R.string.Audio547678_context_menu_download));
        host.await(() -> cache.get().isCached(host.item(3).uri), 5000);
        // The track's own address can no longer be played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.item(3).uri), new IOException("offline"));
        play(3);
    }

    @Test
    public void keepOfflineTriedWithoutNetworkLeavesTheNextDownloadSaved() throws InterruptedException {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // First attempt with no active network; the network is then restored for the second
        // attempt.
        network.setActiveNetworkInfo(null);
        assertTrue(host.select(3, R.string.Audio547678_context_menu_download));
        network.setActiveNetworkInfo(connected);
        assertTrue(host.select(3, R.string.Audio547678_context_menu_download));
        host.await(() -> cache.get().isCached(host.item(3).uri), 5000);
        // After the download the cache service has left the foreground and the cache list file is
        // written.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
        assertTrue(app.getFileStreamPath(PlaylistAdapter.CACHE_FILE).exists());
    }

    @Test
    public void aRemoteTrackIsKeptOfflineAndRemovedAgain() throws InterruptedException {
        String keep = screen.getString(R.string.Audio547678_context_menu_download);
        // Asset and live stream rows have no keep option.
        assertFalse(host.contextMenuTitles(0).contains(keep));
        assertFalse(host.contextMenuTitles(4).contains(keep));
        assertTrue(host.select(3, R.string.Audio547678_context_menu_download));
        host.await(() -> cache.get().isCached(host.item(3).uri), 5000);
        // Stopping and restarting the screen rebuilds the rows so the cache state is read again.
        host.controller().pause().stop();
        host.controller().start().resume();
        host.pump();
        TextView state = (TextView) host.row(3).findViewById(R.id.row_cache_state);
        assertEquals(screen.getString(R.string.cache_state_offline), state.getText().toString());

        // Removing the copy brings the keep option back.
        assertTrue(host.select(3, R.string.Audio547678_context_menu_remove_from_cache));
        host.await(() -> !cache.get().isCached(host.item(3).uri), 5000);
        assertTrue(host.contextMenuTitles(3).contains(keep));
    }
}
