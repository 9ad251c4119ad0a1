/*
 * Tests Audio547614 hosted by ScreenHost, with AsyncTasks run inline, the player and cache
 * services bound, and SetRingtoneService held so that its start requests can be inspected. Each
 * test begins with the saved playlist deleted, so opening the screen runs LOAD and then EXPAND.
 * close() tears down the host, destroys both services and resets the AsyncTask executor. Helpers
 * drive rows, menus and the track-info dialog. serve() puts a web page, a status page and a track
 * file on a local HTTP server, which the lookups and the offline copy then read.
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
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Audio547614 opened from the home screen, with its playlist manager and player services run. */
@RunWith(RobolectricTestRunner.class)
public class Audio547614Test {
    /**
     * Package prefix used to build the shared preferences name read in prefs().
     */
    private static final String P = "com.mivorio.dev614087.app989995.";
    /**
     * Track length in milliseconds given to the player; the seek bar's max and the 0:10 total
     * shown both come from it.
     */
    private static final int LENGTH = 10000;

    private final ScreenHost<Audio547614> host = new ScreenHost<>(Audio547614.class);
    private final Application app = host.app;
    private ServiceController<AudioService> player;
    private AudioService service;
    private Audio547614 screen;
    private ServiceController<AudioCacheService> cache;
    private String base;

    @Before
    public void openFromHome() {
        // Deleting the saved playlist first makes every test start on the LOAD then EXPAND path.
        app.deleteFile("Audio547614_playlist.json");
        // AsyncTasks run on the calling thread at once, so lookups and manager work finish before
        // the next line instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = host.bindPlayer(LENGTH);
        service = player.get();
        cache = host.bindCache();
        // SetRingtoneService has its own tests: here only its requests are checked.
        host.hold(SetRingtoneService.class);
        host.destroyAfterRequest = true;
        screen = host.open();
    }

    /** Closes what a test opened: LocalBroadcastManager outlives a test with its receivers. */
    @After
    public void close() {
        host.tearDown();
        player.destroy();
        cache.destroy();
        ShadowPausedAsyncTask.reset();
    }

    /** Serves a track's web page, a live stream's status page and a track file on 127.0.0.1. */
    private void serve() throws IOException {
        host.serve("/remote", "text/html; charset=utf-8",
                "<html><head><title>Remote page</title><meta name=\"artist\" content=\"Web Artist\">"
                + "<meta name=\"album\" content=\"Web Album\"><meta name=\"year\" content=\"2023\"></head></html>");
        host.serve("/7.html", "text/html", "<html><body>3,1,5,100,2,128,Song on air</body></html>");
        // serve returns the track's full address; cutting off its path leaves the server base, to
        // which tests append /remote and /live.
        base = host.serve("/track.ogg", "audio/ogg", "OggS track").replace("/track.ogg", "");
    }

    /** The playlist manager's actions run so far, by their last name part (LOAD, EXPAND, SAVE). */
    private List<String> managerActions() {
        return host.actions(Audio547614_PlaylistManager.class);
    }

    private String rowTitle(int position) {
        return host.rowTitles().get(position);
    }

    /** Chooses an entry of a track's context menu (its group and the track's position). */
    private boolean contextItem(int group, int position) {
        // The track position travels in the item id, where the screen reads it back.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = screen.onContextItemSelected(item);
        // Pumping before returning lets the chosen action run to its end.
        host.pump();
        return handled;
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        // No saved playlist yet: the load falls back to expanding the track arrays, which saves.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        // There are five rows, from Chime at 0 to the live stream at 4; later tests index them
        // this way.
        assertEquals(5, host.recycler().getAdapter().getItemCount());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Live stream", rowTitle(4));
        assertTrue(app.getFileStreamPath("Audio547614_playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Audio547614_PlaylistManager.readStatus(screen));

        // Opened again, the screen lists the saved playlist that its manager loads back.
        host.close();
        host.pump();
        // Clearing requestIntents after close and pump leaves only the reopen's requests for
        // managerActions to report.
        host.requestIntents.clear();
        screen = host.open();
        // Reloading from the file is followed by SAVE and not EXPAND, so the assets are not
        // expanded again.
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions());
        assertEquals(5, host.recycler().getAdapter().getItemCount());
        assertEquals("Sweep", rowTitle(2));
    }

    @Test
    public void tappingTrackPlaysIt() {
        host.tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals("Beeps", service.getCurrentItem().title);
        assertEquals("Beeps", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        // Play with nothing chosen starts the first row.
        host.click(R.id.play);
        assertEquals("Chime", service.getCurrentItem().title);
        host.click(R.id.next);
        assertEquals("Beeps", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(service.isPlaying());

        // Stop comes from the options menu, not a button; it clears the title and resets the
        // current time to 0:00.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertTrue(service.isStopped());
        assertEquals("", host.text(R.id.track_title));
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void seekBarMovesPlaybackAndShowsTimes() {
        // Row 2 is played so that the bar's max and the total come from the 10000 ms length, which
        // formats as 0:10.
        host.tapRow(2);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals("0:10", host.text(R.id.time_total));

        // Calls the listener as a user drag would, with fromUser true; 4500 ms shows as 0:04
        // because TimeFormatter truncates.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4500, true);
        host.pump();
        assertEquals(4500, service.getPosition());
        assertEquals("0:04", host.text(R.id.time_current));
        // While playing, the bar and its time follow the track once a second (half a second
        // from a full one, whatever little the clock moved before the seek).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(seekBar.getProgress() >= 7000);
        assertEquals("0:07", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicators() {
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The menu sets the mode directly, and the repeat indicator switches to the repeat-one
        // drawable.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // Both modes are stored as enum names under PLAYLIST_MODE and REPEAT_MODE before any track
        // plays.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

        // A tap on an indicator moves on to the next mode and says so.
        host.click(R.id.indicator_repeat);
        // From repeat one, the next mode is repeat all.
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        // Playing, the service's playlist follows the modes.
        host.tapRow(0);
        // With repeat all on, previous from the first row wraps round to the last one, the live
        // stream.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.click(R.id.prev);
        assertEquals("Live stream", service.getCurrentItem().title);
    }

    private android.content.SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, and the file name is the package prefix plus
        // AudioActivity.
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
        // The shared check lives in ScreenHost and is used by the other screen tests as well.
        host.checkGoToCurrentTrack(player.get(), 3);
    }

    @Test
    public void pausedTimeBlinksOnlyWhileShown() {
        host.checkPausedTimeBlinksOnlyWhileShown();
    }

    @Test
    public void autoPlayTrackPlaysOnceNotOnRotation() {
        host.checkAutoPlayTrackPlaysOnce(service, 2);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Clearing first leaves only the refresh's own requests: EXPAND alone, with no LOAD.
        host.requestIntents.clear();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        host.pump();
        assertEquals(Arrays.asList("EXPAND"), managerActions());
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
            // A hidden view maps to null, so a test can tell a missing field from an empty one.
            texts.put(id, view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        // Closing with the positive button and then idling lets the next call show a dialog of its
        // own.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        // Robolectric prepares a managed dialog only when it creates it: the next info is a new one.
        screen.removeDialog(2);
        return texts;
    }

    @Test
    public void trackInfoOfAssetRemoteAndLiveStream() throws IOException {
        // The asset's start offset keys the fake tags: the data-source transform names any
        // descriptor asset@offset, and the artist is registered under that name.
        android.content.res.AssetFileDescriptor chime = app.getAssets().openFd("Audio547614/playlist_1/chime.ogg");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + chime.getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringer");
        // Only the offset was needed, so the descriptor is closed once it has been read.
        chime.close();
        java.util.Map<Integer, String> info = trackInfo(0);
        assertEquals("Chime", info.get(R.id.title_text));
        assertEquals("Bell Ringer", info.get(R.id.artist_text));
        // No album tag was registered, so that view is hidden and reads null.
        assertEquals(null, info.get(R.id.album_text));
        assertEquals("A bell-like tone that fades out.", info.get(R.id.description_text));

        serve();
        // Pointing row 3 at the served HTML page makes its title and meta tags come from the page,
        // replacing the row's own title.
        host.item(3).uri = base + "/remote";
        info = trackInfo(3);
        assertEquals("Remote page", info.get(R.id.title_text));
        assertEquals("Web Artist", info.get(R.id.artist_text));
        assertEquals("Web Album", info.get(R.id.album_text));
        assertEquals("2023", info.get(R.id.year_text));

        // The live stream's address becomes base/live; its status comes from /7.html on the same
        // server.
        host.item(4).uri = base + "/live";
        info = trackInfo(4);
        String eol = System.getProperty("line.separator");
        // The title, a blank line and the song on air are joined with the platform line separator.
        assertEquals("Live stream" + eol + eol + "Song on air", info.get(R.id.title_text));
        String status = info.get(R.id.shoutcast_text);
        // The status opens with the online line and the listener line formatted with 3 and 2, and
        // it ends with bitrate 128, all taken from the served page.
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online) + eol
                + app.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, 128)));
        // showingTrackInfo is false again because the dialog was closed.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void liveStreamWithoutStatusPageShowsItsTitleOnly() throws IOException {
        serve();
        host.item(4).uri = base + "/nowhere/live";
        // With the status page's context removed, the lookup gets no status and shows only the
        // title.
        host.server().removeContext("/7.html");
        assertEquals("Live stream", trackInfo(4).get(R.id.title_text));
        // The failed address is remembered: the next look does not ask the server again.
        assertEquals(host.item(4).uri, screen.lastHtml);
        java.util.Map<Integer, String> info = trackInfo(4);
        assertEquals("Live stream", info.get(R.id.title_text));
        assertEquals(null, info.get(R.id.shoutcast_text));
        assertEquals("A live stream from the local server.", info.get(R.id.description_text));
    }

    private Intent soundRequest() {
        // Takes the newest held request so each check uses its own, and checks the item and folder
        // that every sound request carries.
        Intent request = host.held.remove(host.held.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        AudioItem item = request.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals("Chime", item.title);
        assertEquals("Audio547614/playlist_1", request.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        return request;
    }

    @Test
    public void ringtoneAndAlarmSoundWithPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // With write-settings set to errored, the screen's permission check fails and the ask
        // dialog appears.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ContextMenu menu = host.contextMenu(0);
        // An asset row's menu has five entries; a remote track adds a download entry, making six.
        assertEquals(5, menu.size());

        // Ringtone: the app may not change settings yet, so the user is sent to allow it first.
        assertTrue(host.select(menu, R.string.audio_context_menu_ringtone));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog opens the system's manage-write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Both permissions are granted before the result comes back, so the retry goes on to the
        // service request.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(RingtoneManager.TYPE_RINGTONE, soundRequest().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        // Alarm: the storage permission is asked for, then the sound is set once it is granted.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(host.select(menu, R.string.audio_context_menu_alarm_sound));
        assertTrue(host.held.isEmpty());
        // The grant is delivered by hand, and the sound request follows it.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertEquals(RingtoneManager.TYPE_ALARM, soundRequest().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void liveStreamIsNoSystemSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A system sound for the live stream row is refused with a toast that names the sound
        // type, and nothing is sent to SetRingtoneService.
        assertTrue(host.select(host.contextMenu(4), R.string.audio_context_menu_notification_sound));
        assertTrue(host.held.isEmpty());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackAndWhatIsPlaying() {
        assertTrue(host.select(host.contextMenu(1), R.string.audio_context_menu_share));
        // Both share intents are read from the started-activity queue: a row share sends that
        // row's title, and the options share sends the playing track's title.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Beeps"), share.getStringExtra(Intent.EXTRA_TEXT));

        host.tapRow(2);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Sweep"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void remoteTrackIsKeptOfflineAndRemoved() throws IOException {
        serve();
        // The cache keys its entries by the track's full address.
        String key = base + "/track.ogg";
        host.item(3).uri = key;
        assertEquals(6, host.contextMenu(3).size());
        // Choosing download copies the served body into the file that getFilePath names for that
        // key.
        assertTrue(host.select(host.contextMenu(3), R.string.Audio547614_context_menu_download));
        AudioCacheService service = cache.get();
        assertTrue(service.isCached(key));
        java.io.File file = new java.io.File(service.getFilePath(key));
        assertEquals("OggS track", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // A kept track offers the removal of its copy instead.
        assertTrue(host.select(host.contextMenu(3), R.string.Audio547614_context_menu_remove_from_cache));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // Live streams are never kept.
        assertEquals(5, host.contextMenu(4).size());
    }
}
