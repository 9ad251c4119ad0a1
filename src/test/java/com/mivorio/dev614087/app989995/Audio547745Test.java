/*
 * Drives the Audio547745 screen end to end inside Robolectric. ScreenHost opens the screen from
 * the launcher, binds a player whose tracks last 10000 ms, binds a cache service, and holds
 * ringtone requests instead of running them. A local HTTP server answers the remote track and a
 * stream status page, and open() points tracks 3 and 4 at that server after each launch. Each test
 * taps rows, buttons, menus or context menu entries through the host, then checks service state,
 * visible views, recorded playlist manager actions, started activities, held requests and toasts.
 * The server handler reads remoteType and remoteBody only when a request arrives, so a test may
 * change them before it asks for track info.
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio547745, opened from the launcher as a user opens it, with its services run in place. */
@RunWith(RobolectricTestRunner.class)
public class Audio547745Test {
    /**
     * Prefix of the app's package, joined to class names for preference files and to the keys of
     * intent extras.
     */
    private static final String P = "com.mivorio.dev614087.app989995.";
    /**
     * Track length in ms given to the bound player; the seek bar maximum and the 0:10 total time
     * are checked against it.
     */
    private static final int LENGTH = 10000;
    /**
     * Row titles in list order; indices 3 and 4 are the remote track and the live stream whose
     * URIs open() sets.
     */
    private static final List<String> TITLES = Arrays.asList("Chime", "Beeps", "Sweep", "Remote tone", "Live stream");

    private final ScreenHost<Audio547745> host = new ScreenHost<>(Audio547745.class);
    private final Application app = host.app;
    private String remoteType = "audio/ogg";
    private byte[] remoteBody = new byte[2048];
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private Audio547745 screen;

    @Before
    public void setUp() throws IOException {
        // The lambda reads the fields on each request, so it sends whatever they hold at that
        // moment: 2048 zero bytes typed audio/ogg unless a test changes them.
        host.serve("/remote.ogg", exchange -> ScreenHost.send(exchange, remoteType, remoteBody));
        // Status page for the live stream; the live-stream info test expects the song text and a
        // bitrate of 128 from it, and removing it makes track info end in a toast.
        host.serve("/7.html", "text/html", "<html><body>7,1,20,50,5,128,The Band - Night Song</body></html>");
        // Clears the static current playlist so no test starts with one left by an earlier test.
        Audio547745_PlaylistManager.setCurrentPlaylist(null);
        // An asset is opened afresh each time: its data source is named by its offset alone.
        ScreenHost.nameAssetsByOffset();
        player = host.bindPlayer(LENGTH);
        cache = host.bindCache();
        // Requests to the ringtone service are checked, not run.
        host.hold(SetRingtoneService.class);
        open();
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    /** Taps the screen's title on the launcher and opens what the launcher starts. */
    private Audio547745 open() {
        // Each call replaces screen, so the helpers below always act on the latest launch.
        screen = host.open();
        // The remote entries of the track arrays are answered by this test's server.
        host.item(3).uri = "http://127.0.0.1:" + host.server().getAddress().getPort() + "/remote.ogg";
        host.item(4).uri = "http://127.0.0.1:" + host.server().getAddress().getPort() + "/live";
        return screen;
    }

    /** The playlist manager's actions run so far, by their last name part (LOAD, EXPAND, SAVE). */
    private List<String> managerActions() {
        return host.actions(Audio547745_PlaylistManager.class);
    }

    private boolean visible(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /**
     * Gives one entry per attached row child, in child order; a hidden text counts as an empty
     * string so the indices stay aligned with the rows.
     */
    private List<String> rowTexts(int viewId) {
        RecyclerView recycler = host.recycler();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView text = (TextView) recycler.getChildAt(i).findViewById(viewId);
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        return texts;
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
        // Fails at once if the tap did not start playback, so callers may rely on a playing track.
        assertTrue(service().isPlaying());
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        assertEquals(TITLES, rowTexts(R.id.row_title));
        // On first launch the manager loads and then expands, and the expanded list is written to
        // Audio547745_playlist.json in the files dir.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        assertTrue(new File(app.getFilesDir(), "Audio547745_playlist.json").exists());

        // Closing and pumping lets the closed screen's pending work finish before the screen is
        // opened again.
        host.close();
        host.pump();
        // Clears the recorded requests so the checks below see only those of the reopened screen.
        host.requestIntents.clear();
        open();
        assertEquals(TITLES, rowTexts(R.id.row_title));
        assertEquals("LOAD", managerActions().get(0));
        // The reopened screen must list the same titles after LOAD alone, without another EXPAND.
        assertFalse(managerActions().contains("EXPAND"));
    }

    @Test
    public void tappingATrackPlaysIt() {
        play(1);
        assertEquals("Beeps", current());
        assertEquals("Beeps", host.text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        play(0);
        // Pausing swaps the pause button for the play button.
        host.click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(visible(R.id.play));
        host.click(R.id.play);
        assertTrue(service().isPlaying());
        host.click(R.id.next);
        assertEquals("Beeps", current());
        host.click(R.id.prev);
        assertEquals("Chime", current());
        // Stop is reached from the options menu; afterwards the play button shows and the current
        // time reads 0:00.
        host.menu(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void seekBarAndTimesFollowTheTrack() {
        play(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals("0:10", host.text(R.id.time_total));
        // Calls the listener as a user drag would, with fromUser true, at 4000 ms, then idles so
        // the seek reaches the service; 4000 ms shows as 0:04, just as 10000 shows as 0:10.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        ScreenHost.idle();
        assertEquals(4000, service().getPosition());
        assertEquals("0:04", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowOnTheirIndicators() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The filter before any change stands for the off look: turning shuffle on must change it,
        // and turning shuffle off must restore it.
        Object off = shuffle.getColorFilter();
        host.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());

        host.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // Single and all repeat are told apart by the resource id of the indicator's drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        host.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        assertEquals(off, repeat.getColorFilter());
        // The repeat mode is stored under REPEAT_MODE in the AudioActivity preferences, by its
        // enum name.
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
        // Clears the requests made during launch so only the refresh's manager action is seen.
        host.requestIntents.clear();
        host.menu(R.id.refresh);
        assertEquals(Arrays.asList("EXPAND"), managerActions());
        assertEquals(TITLES, rowTexts(R.id.row_title));
    }

    /** Opens track info from the row's menu and waits for its dialog. */
    private View trackInfo(int position) throws InterruptedException {
        assertTrue(host.select(position, R.string.audio_context_menu_track_info));
        // The dialog may appear after the selection returns, so this waits, with a limit of 5000,
        // until the latest dialog is a showing AlertDialog; the scroll view it returns is what
        // shown() searches.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        long offset;
        // The asset's start offset names its data source, per nameAssetsByOffset in setUp, so the
        // metadata below is keyed by that offset.
        try (android.content.res.AssetFileDescriptor chime = app.getAssets().openFd("Audio547745/playlist_10/chime.ogg")) {
            offset = chime.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        View dialog = trackInfo(0);
        assertEquals("Chime", shown(dialog, R.id.title_text));
        assertEquals("Bell Ringers", shown(dialog, R.id.artist_text));
        // Only an artist tag was added, so the album field is expected to show nothing.
        assertNull(shown(dialog, R.id.album_text));
        assertEquals(host.item(0).description, shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsPage() throws InterruptedException {
        // The remote URL now answers with an HTML page; the dialog keeps the item's own title but
        // takes the album from the page's meta tag.
        remoteType = "text/html";
        remoteBody = "<html><head><title>Tone</title><meta name=\"album\" content=\"Test Server\"></head></html>"
                .getBytes(StandardCharsets.UTF_8);
        View dialog = trackInfo(3);
        assertEquals("Remote tone", shown(dialog, R.id.title_text));
        assertEquals("Test Server", shown(dialog, R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws InterruptedException {
        View dialog = trackInfo(4);
        // The title field joins the item title and the stream's song text with a blank line
        // between them, using the platform line separator.
        String eol = System.getProperty("line.separator");
        assertEquals("Live stream" + eol + eol + "The Band - Night Song", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shown(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWithoutStatusPageEndsInAMessage() throws InterruptedException {
        // With the status page gone, track info must end in a toast and leave no pending task on
        // the screen.
        host.server().removeContext("/7.html");
        assertTrue(host.select(4, R.string.audio_context_menu_track_info));
        String message = screen.getString(R.string.unable_to_get_track_info);
        host.await(() -> message.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(screen.pendingTask);
    }

    private Intent soundRequest() {
        // The latest toast is passed as the failure message, so it explains a wrong number of held
        // ringtone requests.
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, host.held.size());
        return host.held.remove(0);
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenSetsTheTrack() {
        // Storage is mounted and writable, but the write-settings op is denied, so the screen must
        // ask before it sets anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertTrue(host.select(1, R.string.audio_context_menu_ringtone));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog opens the system write-settings screen; no ringtone request may be
        // held yet.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(host.held.isEmpty());

        // Once the op is allowed and an activity result reaches the screen, it must send the
        // ringtone request for row 1.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        host.pump();
        Intent request = soundRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Beeps", ((AudioItem) request.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        // The request names the asset folder that holds the track, along with the track itself and
        // the ringtone type.
        assertEquals("Audio547745/playlist_10", request.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void notificationSoundIsSetAtOnceAndALiveStreamIsNoAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The notification sound is requested at once, with no dialog in between.
        assertTrue(host.select(0, R.string.audio_context_menu_notification_sound));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // A live stream is refused as an alarm: nothing is held, and a toast names the alarm
        // sound.
        assertTrue(host.select(4, R.string.audio_context_menu_alarm_sound));
        assertTrue(host.held.isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        // Sharing a row sends its title and URI; sharing the playing track from the options menu
        // sends its title only.
        assertTrue(host.select(3, R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + host.item(3).uri),
                share.getStringExtra(Intent.EXTRA_TEXT));

        play(1);
        host.menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Beeps"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRemoteTrackIsKeptOfflineAndShownSoInTheList() throws InterruptedException {
        String keep = screen.getString(R.string.Audio547745_context_menu_download);
        // Neither the asset row nor the live-stream row offers the download entry.
        assertFalse(host.contextMenuTitles(0).contains(keep));
        assertFalse(host.contextMenuTitles(4).contains(keep));
        assertTrue(host.select(3, R.string.Audio547745_context_menu_download));
        // Waits, with a limit of 5000, until the cache service reports the remote track as cached.
        host.await(() -> cache.get().isCached(host.item(3).uri), 5000);
        // Stopping and restarting the screen, then pumping, brings the list to show row 3 as
        // offline.
        host.controller().pause().stop();
        host.controller().start().resume();
        host.pump();
        assertEquals(screen.getString(R.string.cache_state_offline), rowTexts(R.id.row_cache_state).get(3));

        assertTrue(host.select(3, R.string.Audio547745_context_menu_remove_from_cache));
        host.await(() -> !cache.get().isCached(host.item(3).uri), 5000);
        // After removal from the cache, the download entry is offered again.
        assertTrue(host.contextMenuTitles(3).contains(keep));
    }
}
