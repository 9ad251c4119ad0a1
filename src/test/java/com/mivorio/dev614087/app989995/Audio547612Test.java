/*
 * Tests the Audio547612 screen through ScreenHost, which opens it fresh for each test with the
 * player service bound and tears it down afterwards. The tests check the playlist manager's LOAD
 * and EXPAND requests and its saved status, and playback from a tapped row. They also check the
 * track-info dialog for an asset and for a live stream whose status page is served locally. Two
 * failing lookups are covered: a stream with no status page and an asset that is missing.
 */
package com.mivorio.dev614087.app989995;

import static com.mivorio.dev614087.app989995.ScreenHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Audio547612, opened from the launcher as a user opens it, with its services run in turn. */
@RunWith(RobolectricTestRunner.class)
public class Audio547612Test {
    /** The live stream's address in R.array.Audio547612_track_files. */
    private static final int STREAM_PORT = 8712;

    private ScreenHost<Audio547612> host;
    private ServiceController<AudioService> audio;
    private Audio547612 screen;

    @Before
    public void openFromLauncher() {
        host = new ScreenHost<>(Audio547612.class);
        host.destroyAfterRequest = true;
        audio = host.bindPlayer(5000);
        screen = host.open();
    }

    @After
    public void close() {
        host.tearDown();
    }

    /** Long-presses a row and picks "Track info" from its menu. */
    private void askTrackInfo(int position) {
        // performLongClick returns true only when the press was handled, so the assert also proves
        // that the row reacts to a long press.
        assertTrue(host.row(position).performLongClick());
        // The long press opens an AlertDialog list, and its first entry is clicked.
        Dialog menu = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) menu).getListView().performItemClick(null, 0, 0);
        ScreenHost.idle();
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBack() {
        assertEquals(Arrays.asList("LOAD", "EXPAND"), host.requests);
        // On the first open there is no saved file, so LOAD falls back to EXPAND, which writes the
        // playlist and leaves the status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio547612_PlaylistManager.getStatus(screen));
        assertEquals(Arrays.asList("Chime", "Beeps", "Sweep", "Live stream"), host.rowTitles());

        host.close();
        host.requests.clear();
        // On reopening, the playlist is read back from the file: only LOAD is requested, the
        // status is FRESH and the four rows stay in order.
        screen = host.open();
        assertEquals(Arrays.asList("LOAD"), host.requests);
        assertEquals(PlaylistStatus.FRESH, Audio547612_PlaylistManager.getStatus(screen));
        assertEquals(Arrays.asList("Chime", "Beeps", "Sweep", "Live stream"), host.rowTitles());
    }

    @Test
    public void tappedTrackPlays() {
        assertTrue(host.row(1).performClick());
        host.pump();
        assertTrue(audio.get().isPlaying());
        assertEquals("Beeps", audio.get().getCurrentItem().title);
    }

    @Test
    public void streamInfoShowsSongAndListeners() throws Exception {
        // The supplier gives the body of the status page; the assertions below read 128 from it as
        // the bitrate and Tune as the song.
        host.serveStatusPage(STREAM_PORT, () -> "<html><body>12,1,30,100,9,128,Tune</body></html>");
        // Row 3, the last of the four, is the live stream.
        askTrackInfo(3);
        Dialog dialog = host.awaitDialog();
        String eol = System.getProperty("line.separator");
        // The title, a blank line and the song are joined with the platform line separator, so the
        // expected text is built with it too.
        assertEquals("Live stream" + eol + eol + "Tune", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shown(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals("A live stream from the local test server.", shown(dialog, R.id.description_text));
    }

    @Test
    public void assetInfoShowsItsTrack() throws Exception {
        // No tags are registered for the asset in row 0, so no artist and no stream status are
        // shown.
        askTrackInfo(0);
        Dialog dialog = host.awaitDialog();
        assertEquals("Chime", shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.artist_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        assertEquals("A bell-like tone that fades out.", shown(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // While the supplier returns null, the lookup fails; statusPageRequests counts each
        // request that reaches the server.
        host.serveStatusPage(STREAM_PORT, () -> null);
        askTrackInfo(3);
        host.awaitDialog().cancel();
        ScreenHost.idle();
        assertEquals(1, host.statusPageRequests.get());

        // The second lookup finds the address already marked as failed, so the count stays at 1
        // and only the plain title shows.
        askTrackInfo(3);
        Dialog dialog = host.awaitDialog();
        assertEquals("Live stream", shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        assertEquals(1, host.statusPageRequests.get());
    }

    @Test
    public void assetThatIsGoneFailsItsLookup() throws Exception {
        // A playlist saved while it named an asset that the app no longer ships, loaded back.
        Path saved = host.app.getFileStreamPath("Audio547612_playlist.json").toPath();
        String json = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8);
        Files.write(saved, json.replace("sweep.ogg", "gone.ogg").getBytes(StandardCharsets.UTF_8));
        host.close();
        screen = host.open();
        askTrackInfo(2);
        // The failed lookup ends in a toast and leaves no managed dialog registered under that id.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
