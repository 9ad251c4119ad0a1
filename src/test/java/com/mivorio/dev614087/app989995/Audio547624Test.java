/*
 * Robolectric tests for Audio547624 that open the screen through a ScreenHost after binding an
 * AudioService of LENGTH milliseconds and an AudioCacheService; requests to SetRingtoneService are
 * held and recorded rather than run. Each test acts as a user would, by tapping rows, clicking
 * controls and picking options-menu or context-menu entries. It then checks the service state, the
 * views, the recorded request intents and the playlist manager's recorded actions. Remote and
 * live-stream rows are pointed at paths on the host's local HTTP server just before they are used.
 * Teardown closes the host first and then destroys the cache service this test bound.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio547624, opened from the launcher as a user opens it, with its services run in turn. */
@RunWith(RobolectricTestRunner.class)
public class Audio547624Test {
    /**
     * Package prefix of the SetRingtoneService extra names, giving keys such as P +
     * "SetRingtoneService.RINGTONE_TYPE".
     */
    private static final String P = "com.mivorio.dev614087.app989995.";
    /**
     * Track length in milliseconds given to the player; the seek bar's max equals it, and it is
     * shown as the total time 0:05.
     */
    private static final int LENGTH = 5000;

    private final ScreenHost<Audio547624> host = new ScreenHost<>(Audio547624.class);
    private final Application app = host.app;
    private ServiceController<AudioService> audio;
    private Audio547624 screen;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void openFromLauncher() {
        audio = host.bindPlayer(LENGTH);
        // The screen binds the cache service while started; it starts from an empty cache.
        cache = host.bindCache();
        // SetRingtoneService has its own tests; here only its requests are checked.
        host.hold(SetRingtoneService.class);
        host.destroyAfterRequest = true;
        screen = host.open();
    }

    /** The playlist manager's actions run so far, by their last name part (LOAD, EXPAND, SAVE). */
    private List<String> managerActions() {
        // Recorded actions filtered to the playlist manager class, in the order they were
        // requested.
        return host.actions(Audio547624_PlaylistManager.class);
    }

    private String rowTitle(int position) {
        return ((TextView) host.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for the lookup that the track-info entry started; returns the info dialog's view. */
    private View trackInfo(int position) throws InterruptedException {
        host.select(position, R.string.audio_context_menu_track_info);
        // Polls at most 500 times with a 10 ms sleep, about five seconds, calling ScreenHost.idle
        // each round so that the background lookup's result can reach the screen. If
        // showingTrackInfo never turns true, the loop simply ends and the assertion below fails.
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            ScreenHost.idle();
        }
        // The latest dialog is taken, so no other dialog may open between the lookup and this
        // line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @After
    public void closeScreenAndServer() {
        // the screen's receivers stay with the support library's LocalBroadcastManager otherwise
        host.tearDown();
        // The cache controller was bound by this test in setup, so it is destroyed here after the
        // host's teardown.
        cache.destroy();
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        // Four rows: Chime at 0, Beeps at 1, the remote tone at 2 and the live stream at 3.
        assertEquals(4, host.recycler().getAdapter().getItemCount());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Live stream", rowTitle(3));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        assertEquals(PlaylistStatus.SAVED, Audio547624_PlaylistManager.readStatus(screen));
        assertTrue(app.getFileStreamPath("Audio547624_playlist.json").exists());

        // Pausing and stopping the screen records SAVE as the third action, after LOAD and EXPAND.
        host.controller().pause().stop();
        host.pump();
        assertEquals("SAVE", managerActions().get(2));
        // Clearing the recorded intents empties managerActions, so the reopen's actions are seen
        // alone: LOAD then SAVE, with no EXPAND.
        host.requestIntents.clear();
        screen = host.open();
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions());
        assertEquals(4, host.recycler().getAdapter().getItemCount());
        // Row 2 carries the title from the saved playlist.
        assertEquals("Remote tone", rowTitle(2));
    }

    @Test
    public void tappingATrackPlaysIt() {
        host.tapRow(1);
        assertTrue(audio.get().isPlaying());
        assertEquals("Beeps", audio.get().getCurrentItem().title);
        // The track title, the visible pause button and the hidden play button show that the
        // screen follows the service's state.
        assertEquals("Beeps", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        host.tapRow(0);
        // The order matters: next from Chime gives Beeps, prev returns to Chime, and the menu's
        // stop then leaves play visible.
        host.click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(audio.get().isPlaying());
        host.click(R.id.next);
        assertEquals("Beeps", audio.get().getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals("Chime", audio.get().getCurrentItem().title);
        assertTrue(host.menu(R.id.stop));
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarShowsAndMovesThePosition() {
        host.tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, bar.getMax());
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        // The listener is called directly with fromUser true, as a drag would call it; 3000 ms
        // must reach the player and show as 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        ScreenHost.idle();
        assertEquals(3000, audio.get().getPosition());
        assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatWithTheirIndicators() {
        // Tapping the indicator turns shuffle on with a toast; the menu entry afterwards sets it
        // back to SEQUENTIAL.
        host.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());

        assertTrue(host.menu(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Repeat-one is recognised by the drawable resource the indicator was created from;
        // tapping the indicator then moves to ALL_TRACKS with its own toast and icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        host.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
        // Row position 3 is passed to the shared check in ScreenHost, together with the bound
        // player.
        host.checkGoToCurrentTrack(audio.get(), 3);
    }

    @Test
    public void pausedTimeBlinksOnlyWhileShown() {
        host.checkPausedTimeBlinksOnlyWhileShown();
    }

    @Test
    public void autoPlayTrackPlaysOnceNotOnRotation() {
        host.checkAutoPlayTrackPlaysOnce(audio.get(), 2);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Clearing first leaves only the refresh's EXPAND recorded; the status is read as SAVED
        // again afterwards.
        host.requestIntents.clear();
        assertTrue(host.menu(R.id.refresh));
        assertEquals(Arrays.asList("EXPAND"), managerActions());
        assertEquals(PlaylistStatus.SAVED, Audio547624_PlaylistManager.readStatus(screen));
        assertEquals("Beeps", rowTitle(1));
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        View info = trackInfo(0);
        assertEquals("Chime", text(info, R.id.title_text));
        // No metadata was registered for the asset, so the description shown comes from the
        // screen's own data.
        assertEquals("A bell-like tone that fades out.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackReadsItsPage() throws Exception {
        // The served page has the title Tone and the artist Band; the dialog keeps the row's own
        // title and takes only the artist from the page.
        host.item(2).uri = host.serve("/Audio547624/remote.html", "text/html",
                "<html><head><title>Tone</title><meta name=\"artist\" content=\"Band\"></head></html>");
        View info = trackInfo(2);
        assertEquals("Remote tone", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        String page = host.serve("/7.html", "text/html", "<html><body>5,1,10,100,7,128,Song name</body></html>");
        // The stream is /live on the same server, and its status page /7.html sits beside it; the
        // replace call turns the page's address into the stream's address.
        host.item(3).uri = page.replace("/7.html", "/live");
        View info = trackInfo(3);
        // The stream's name, a blank line, then the song from the last comma field of the page.
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Song name",
                text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        host.item(3).uri = host.serve("/live", "text/plain", "");
        host.server().createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        assertEquals("Live stream", text(trackInfo(3), R.id.title_text));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        assertEquals("Live stream", text(trackInfo(3), R.id.title_text));
        // The second lookup did not ask for the status page, so the count stays at 1.
        assertEquals(1, asked.get());
    }

    @Test
    public void ringtoneAndNotificationSoundAreSetForTheChosenTrack() {
        // Mounted storage, the external-write permission, allowed write-settings and a GSM phone
        // type are all set first, so the picks below go straight to recorded requests without a
        // permission dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        host.select(0, R.string.audio_context_menu_ringtone);
        host.select(1, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_RINGTONE, soundRequest(0).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Chime", ((AudioItem) soundRequest(0).getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundRequest(1).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // Choosing a live stream records no request; a toast naming the sound type is shown
        // instead.
        host.select(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package: MODE_ERRORED makes the
        // screen ask for it, MODE_ALLOWED lets requests through.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private Intent soundRequest(int index) {
        // Keeps only intents addressed to SetRingtoneService, in recorded order, so index counts
        // those requests and not rows.
        List<Intent> requests = new ArrayList<>();
        for (Intent intent : host.requestIntents) {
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
        // With write-settings errored, the alarm pick opens the permission dialog instead of
        // sending a request.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        host.select(0, R.string.audio_context_menu_alarm_sound);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(dialog.getWindow().getDecorView(), android.R.id.message));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Until the settings screen returns a result, nothing has been sent to SetRingtoneService.
        assertTrue(host.requestIntents.stream().noneMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")));

        // The mode is made allowed before the result arrives; only after that result is the alarm
        // request recorded.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(RingtoneManager.TYPE_ALARM, soundRequest(0).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareSendsTheTrackText() {
        host.select(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A listed row shares its title followed by its uri; after tapping Beeps, the menu's share
        // sends only the title.
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + host.item(2).uri),
                send.getStringExtra(Intent.EXTRA_TEXT));

        host.tapRow(1);
        assertTrue(host.menu(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, "Beeps"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepingARemoteTrackOfflineDownloadsIt() throws Exception {
        // 20000 zero bytes are served as an ISO-8859-1 string, which maps each byte to one char,
        // so the downloaded file's length must equal the array's length.
        byte[] track = new byte[20000];
        host.item(2).uri = host.serve("/Audio547624/remote.ogg", "audio/ogg", new String(track, "ISO-8859-1"));
        String keep = screen.getString(R.string.Audio547624_context_menu_download);
        // Only a remote file is offered for keeping: no asset, no live stream.
        assertFalse(host.contextMenuTitles(0).contains(keep));
        assertFalse(host.contextMenuTitles(3).contains(keep));
        assertTrue(host.select(2, R.string.Audio547624_context_menu_download));
        // The cache service's item for that uri must already be DOWNLOADED when select returns.
        CacheItem kept = cache.get().getCacheItem(host.item(2).uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, kept.state);
        assertEquals(track.length, new File(cache.get().getFilePath(host.item(2).uri)).length());
        // A kept track offers the removal of its copy instead.
        List<String> entries = host.contextMenuTitles(2);
        assertFalse(entries.contains(keep));
        assertTrue(entries.contains(screen.getString(R.string.Audio547624_context_menu_remove_from_cache)));
    }
}
