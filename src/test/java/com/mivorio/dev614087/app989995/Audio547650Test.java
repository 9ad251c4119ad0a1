/*
 * Robolectric tests for Audio547650 that open the screen through a ScreenHost, with a local server
 * answering for a remote track and a live stream's status page. An AudioService and an
 * AudioCacheService are bound, and requests to SetRingtoneService and AudioCacheLoader are held
 * for checking. Context-menu entries are found by group id through a proxied ContextMenu rather
 * than a real long-press. They are chosen with a RoboMenuItem whose item id is the row position.
 * Each open() repoints rows 3 and 4 at the server and records its controller so that closeAll
 * closes every screen opened. Track-info tests poll until the background lookup shows an
 * AlertDialog.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio547650, opened from the launcher as a user opens it, with its services run in turn. */
@RunWith(RobolectricTestRunner.class)
public class Audio547650Test {
    /**
     * Player length in milliseconds; the seek bar's max equals it, and it is shown as 0:05.
     */
    private static final int LENGTH = 5000;

    private final ScreenHost<Audio547650> host = new ScreenHost<>(Audio547650.class);
    private final Application app = host.app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Audio547650 screen;
    /** Every screen opened, closed after the test. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void openFromLauncher() throws IOException {
        // The remote track is its page to a page reader and its sound to a downloader.
        host.serve("/Audio547650/remote.ogg", exchange -> {
            // The handler chooses by the Accept header: a value starting with audio/ gets 2048
            // zero bytes as ogg, and any other value, or no header at all, gets the HTML page.
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            if (accept != null && accept.startsWith("audio/")) {
                ScreenHost.send(exchange, "audio/ogg", new byte[2048]);
            } else {
                ScreenHost.send(exchange, "text/html; charset=utf-8", ("<html><head><title>Remote page</title>"
                        + "<meta name=\"artist\" content=\"Tone Maker\"></head></html>").getBytes(StandardCharsets.UTF_8));
            }
        });
        // The live stream's status page.
        host.serve("/7.html", "text/html", "<html><body>12,1,30,100,20,128,Song Name</body></html>");
        // The shared playlist is cleared so that each test's first open records LOAD then EXPAND.
        Audio547650_PlaylistManager.setSharedPlaylist(null);
        ScreenHost.nameAssetsByOffset();
        audio = host.bindPlayer(LENGTH);
        cache = host.bindCache();
        // Requests to the ringtone service are checked, not run; the cache loader is not run either.
        host.hold(SetRingtoneService.class);
        host.hold(AudioCacheLoader.class);
        host.destroyAfterRequest = true;
        screen = open();
    }

    @After
    public void closeAll() {
        host.tearDown();
        // The screens are closed after the host's teardown, and both services are destroyed last.
        for (ActivityController<?> screen : opened) {
            screen.close();
        }
        audio.destroy();
        cache.destroy();
    }

    /** Taps the screen's row on the launcher and runs what the new screen starts. */
    private Audio547650 open() {
        Audio547650 started = host.open();
        // At this point host.controller() is the one just opened, so recording it here lets
        // closeAll close it.
        opened.add(host.controller());
        // The remote entries of the track arrays are answered by this test's server.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) started.findViewById(R.id.recycler)).getAdapter();
        // The base comes from the port the server was bound to; row 3 gets the remote track and
        // row 4 gets /live, whose status page /7.html sits beside it.
        String base = "http://127.0.0.1:" + host.server().getAddress().getPort();
        ((AudioItem) adapter.getItem(3)).uri = base + "/Audio547650/remote.ogg";
        ((AudioItem) adapter.getItem(4)).uri = base + "/live";
        return started;
    }

    /** The playlist manager's actions run so far, by their last name part (LOAD, EXPAND, SAVE). */
    private List<String> managerActions() {
        return host.actions(Audio547650_PlaylistManager.class);
    }

    /** Requests to the ringtone service, which the test does not run. */
    private List<Intent> soundRequests() {
        return host.requests(SetRingtoneService.class);
    }

    private String rowTitle(int position) {
        return ((TextView) host.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        // Five rows: Chime at 0, the remote tone at 3, the live stream at 4.
        assertEquals(5, host.recycler().getAdapter().getItemCount());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Live stream", rowTitle(4));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        assertEquals(PlaylistStatus.SAVED, Audio547650_PlaylistManager.readStatus(screen));
        assertTrue(app.getFileStreamPath("Audio547650_playlist.json").exists());

        host.controller().pause().stop();
        host.pump();
        // Stopping the screen records SAVE as the third action.
        assertEquals("SAVE", managerActions().get(2));
        host.requestIntents.clear();
        screen = open();
        // After the clear, the reopen records only LOAD and SAVE; row 3 keeps its listed title
        // rather than the page's title.
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions());
        assertEquals(5, host.recycler().getAdapter().getItemCount());
        assertEquals("Remote tone", rowTitle(3));
    }

    private void menu(int id) {
        // Clicks an options-menu item by id, then calls host.pump before the caller checks the
        // result.
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    @Test
    public void tappingATrackPlaysIt() {
        host.tapRow(1);
        assertTrue(audio.get().isPlaying());
        assertEquals("Beeps", audio.get().getCurrentItem().title);
        assertEquals("Beeps", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        host.tapRow(0);
        host.click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(audio.get().isPlaying());
        host.click(R.id.next);
        assertEquals("Beeps", audio.get().getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals("Chime", audio.get().getCurrentItem().title);
        // Stop also resets the shown current time to 0:00.
        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarSeeksAndShowsTheTimes() {
        host.tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, bar.getMax());
        assertEquals("0:05", host.text(R.id.time_total));
        // The listener is called directly with fromUser true; 2000 ms must reach the player and
        // show as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        ScreenHost.idle();
        assertEquals(2000, audio.get().getPosition());
        assertEquals("0:02", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuWithTheirIndicators() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's filter before any change is the inactive look; both indicators
        // must return to it once both modes are off.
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
        screen = open();
        // Checked on the playlist the player holds after the reopen; OFF is the last repeat mode
        // set above.
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getPlaylist().repeatMode);
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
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
        host.requestIntents.clear();
        // After the clear, the refresh records only EXPAND, the status reads SAVED and the row
        // count stays at five.
        menu(R.id.refresh);
        assertEquals(Arrays.asList("EXPAND"), managerActions());
        assertEquals(PlaylistStatus.SAVED, Audio547650_PlaylistManager.readStatus(screen));
        assertEquals(5, host.recycler().getAdapter().getItemCount());
    }

    /** Long-presses a row: the groups of the entries its context menu offers. */
    private List<Integer> contextMenu(int position) {
        List<Integer> groups = new ArrayList<>();
        // The proxy records the first argument of each four-argument add as a group, and returns a
        // RoboMenuItem carrying the second argument as its item id. Any other call returns the
        // proxy itself when its return type allows that, otherwise null, so chained setup calls
        // keep working.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add((Integer) args[0]);
                        return new RoboMenuItem((Integer) args[1]);
                    }
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                });
        RecyclerView.ViewHolder holder = host.recycler().findViewHolderForAdapterPosition(position);
        ((View.OnCreateContextMenuListener) holder).onCreateContextMenu(menu, holder.itemView, null);
        // Groups are kept in the order they were added, duplicates included.
        return groups;
    }

    /** Picks the entry of a group in a row's context menu. */
    private void pick(int position, int group) {
        // Checking that the group is offered first stops a pick from succeeding on an entry the
        // row does not show. The item id is the row position and the group id is the action; for
        // example, pick(0, 6) in trackInfoOfAnAsset opens info for Chime.
        assertTrue(contextMenu(position).contains(group));
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.pump();
    }

    /** Waits for the lookup in the background and returns the track-info dialog it opens. */
    private Dialog trackInfo() throws InterruptedException {
        // Polls at most 500 rounds of 10 ms, calling idle each round, until the latest dialog is
        // an AlertDialog; if none shows in time, the assertion below fails.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            ScreenHost.idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as "", so an expected empty string checks that the field is not
        // visible.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoOfAnAsset() throws InterruptedException {
        pick(0, 6);
        Dialog dialog = trackInfo();
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A bell-like tone that fades out.", text(dialog, R.id.description_text));
        // The status field stays hidden for an asset.
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARemoteTrackFromItsPage() throws InterruptedException {
        pick(3, 6);
        Dialog dialog = trackInfo();
        // The page's title and artist meta replace the row's own title and fill the artist, and
        // the row's description is kept.
        assertEquals("Remote page", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("A tone fetched from the local test server.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamFromItsStatusPage() throws InterruptedException {
        pick(4, 6);
        Dialog dialog = trackInfo();
        String newLine = System.getProperty("line.separator");
        // The stream's name, a blank line, then the last comma field of /7.html.
        assertEquals("Live stream" + newLine + newLine + "Song Name", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private Intent soundRequest(int type) {
        // Takes the latest recorded request and checks its target and its type; the default of -1
        // makes a missing extra fail.
        Intent request = soundRequests().get(soundRequests().size() - 1);
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        assertEquals(type, request.getIntExtra("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_TYPE", -1));
        return request;
    }

    @Test
    public void ringtoneAfterTheWriteSettingsPermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With write-settings errored, picking on row 1 opens the permission dialog; its positive
        // button starts the settings screen for a result.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(1, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // No request is sent before that result.
        assertTrue(soundRequests().isEmpty());

        // The mode becomes allowed before RESULT_OK is delivered; the request that follows names
        // Beeps from row 1.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.pump();
        Intent request = soundRequest(RingtoneManager.TYPE_RINGTONE);
        assertEquals("Beeps", ((AudioItem) request.getParcelableExtra(
                "com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_ITEM")).title);
        // The folder extra is the playlist's folder path, as a relative string.
        assertEquals("Audio547650/playlist_8",
                request.getStringExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void notificationAndAlarmSounds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With everything allowed, each pick records a request at once, and soundRequest checks
        // the type of the latest one.
        pick(0, 2);
        soundRequest(RingtoneManager.TYPE_NOTIFICATION);
        pick(2, 3);
        soundRequest(RingtoneManager.TYPE_ALARM);
        // A live stream is never set as a sound.
        pick(4, 3);
        // The live-stream pick added nothing: only the requests from rows 0 and 2 remain.
        assertEquals(2, soundRequests().size());
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        pick(1, 4);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Sharing Beeps sends only its title; after tapping row 3, the menu's share adds the
        // current item's uri after the title.
        assertEquals("Listening to Beeps", shared.getStringExtra(Intent.EXTRA_TEXT));

        host.tapRow(3);
        menu(R.id.share);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote tone " + audio.get().getCurrentItem().uri, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRemoteTrackIsKeptOfflineAndDropped() throws InterruptedException {
        // Group 12 is absent for the asset at 0 and the live stream at 4, and offered for the
        // remote row.
        assertFalse(contextMenu(0).contains(12));
        assertFalse(contextMenu(4).contains(12));
        // Read from the player's playlist, so it is the uri that open() set from the server base.
        String uri = audio.get().getPlaylist().getUri(3);
        pick(3, 12);
        // Waits up to 5000 ms for the cache service to report the uri as cached, then requires a
        // non-empty file at the item's path.
        host.await(() -> cache.get().isCached(uri), 5000);
        assertTrue(new java.io.File(cache.get().getCacheItem(uri).path).length() > 0);
        // Rebinds the rows so that row 3 shows its cache state as offline.
        host.recycler().getAdapter().notifyDataSetChanged();
        assertEquals(screen.getString(R.string.cache_state_offline),
                ((TextView) host.row(3).findViewById(R.id.row_cache_state)).getText().toString());

        // Once isCached turns false, the keep entry is offered again on row 3.
        pick(3, 19);
        host.await(() -> !cache.get().isCached(uri), 5000);
        assertTrue(contextMenu(3).contains(12));
    }
}
