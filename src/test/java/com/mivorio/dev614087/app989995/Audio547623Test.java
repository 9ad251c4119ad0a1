/*
 * Robolectric tests that open Audio547623 through a ScreenHost, with a status page served on the
 * host's local server and an AudioService controller bound before the screen opens. They then
 * check the listed playlist, playback from a tapped row, and the track-info dialog or toast for an
 * asset and for the live stream. The statusPage field is read through the supplier given to
 * serveStatusPage, so a test that reassigns it before asking for track info changes what the
 * server answers. setUp clears the playlist manager's current playlist before opening, and the
 * first test expects LOAD then EXPAND from that start.
 */
package com.mivorio.dev614087.app989995;

import static com.mivorio.dev614087.app989995.ScreenHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Audio547623, opened from the launcher as a user opens it, with its services run in place. */
@RunWith(RobolectricTestRunner.class)
public class Audio547623Test {
    /**
     * Row titles in adapter order; index 3 is the live stream, whose uri open() points at the test
     * server.
     */
    private static final List<String> TITLES = Arrays.asList("Chime", "Beeps", "Sweep", "Live stream");

    private ScreenHost<Audio547623> host;
    /** The body of the stream's /7.html. */
    private String statusPage = "<html><body>7,1,20,50,5,128,The Band - Night Song</body></html>";
    private ServiceController<AudioService> player;
    private Audio547623 screen;

    @Before
    public void setUp() throws IOException {
        host = new ScreenHost<>(Audio547623.class);
        // A supplier is passed rather than the current string, so the value a test later assigns
        // to statusPage is the one it yields when called.
        host.serveStatusPage(0, () -> statusPage);
        Audio547623_PlaylistManager.setCurrentPlaylist(null);
        ScreenHost.nameAssetsByOffset();
        player = host.bindPlayer(10000);
        open();
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    /** Opens the screen from the launcher; the stream entry of the track arrays is answered by this test's server. */
    private void open() {
        screen = host.open();
        // Done after every open, including the reopen in the first test, because the stream row's
        // uri from the track arrays does not lead to this test's server.
        host.item(3).uri = host.serverAddress();
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        assertEquals(TITLES, host.rowTitles());
        // The first open loads and then expands the playlist, after which the saved JSON file must
        // exist in the app's files dir.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), host.requests);
        assertTrue(new File(host.app.getFilesDir(), "Audio547623_playlist.json").exists());

        host.close();
        host.requests.clear();
        open();
        assertEquals(TITLES, host.rowTitles());
        // After a close and reopen only LOAD is recorded, so the saved file is read back and no
        // second expand happens.
        assertEquals(Arrays.asList("LOAD"), host.requests);
    }

    @Test
    public void tappingATrackPlaysIt() {
        host.row(1).performClick();
        host.pump();
        assertTrue(player.get().isPlaying());
        assertEquals("Beeps", player.get().getCurrentItem().title);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws InterruptedException {
        View dialog = host.trackInfo(3);
        String eol = System.getProperty("line.separator");
        // The stream's name and the last comma field of the status page, with a blank line between
        // them built from the platform line separator.
        assertEquals("Live stream" + eol + eol + "The Band - Night Song", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.description_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shown(dialog, R.id.description_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        try (AssetFileDescriptor chime = host.app.getAssets().openFd("Audio547623/playlist_4/chime.ogg")) {
            // Metadata is keyed by "asset@" plus the asset's start offset, the naming set up by
            // nameAssetsByOffset in setUp; the descriptor is only needed for the offset and is
            // closed at once.
            ShadowMediaMetadataRetriever.addMetadata("asset@" + chime.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        }
        View dialog = host.trackInfo(0);
        assertEquals("Chime", shown(dialog, R.id.title_text));
        assertEquals("Bell Ringers", shown(dialog, R.id.artist_text));
        // No album tag was registered, and this screen shows no description for an asset.
        assertNull(shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageEndsInAMessage() throws InterruptedException {
        // A body without the comma fields makes the stream lookup fail.
        statusPage = "<html><body>Not a status page</body></html>";
        host.askTrackInfo(3);
        String message = screen.getString(R.string.unable_to_get_track_info);
        host.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // A failed lookup shows only the toast; no dialog with id 3 is created.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aStreamKnownToHaveNoStatusPageShowsTheTrackWithoutInfo() throws InterruptedException {
        statusPage = "<html><body>Not a status page</body></html>";
        host.askTrackInfo(3);
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);

        // The second request shows the track without its status, and statusPageRequests stays at
        // 1, so the server was not asked again.
        View dialog = host.trackInfo(3);
        assertEquals("Live stream", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.description_text));
        assertEquals(1, host.statusPageRequests.get());
    }
}
