package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Audio547612, opened from the launcher as a user opens it, with its services run in turn. */
@RunWith(RobolectricTestRunner.class)
public class Audio547612Test {
    /** The live stream's address in R.array.Audio547612_track_files. */
    private static final int STREAM_PORT = 8712;

    private Application app;
    private ServiceController<AudioService> audio;
    private ActivityController<Audio547612> controller;
    private Audio547612 screen;
    private HttpServer server;
    private final AtomicInteger statusPageRequests = new AtomicInteger();
    /** The playlist manager's actions run so far, by their last name part (LOAD, EXPAND, SAVE). */
    private final List<String> managerActions = new ArrayList<>();

    @Before
    public void openFromLauncher() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        open();
    }

    /** Closes the screen, so its receivers leave the shared LocalBroadcastManager. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        if (server != null)
            server.stop(0);
    }

    /** Taps the screen's row on the launcher and runs what the new screen starts. */
    private void open() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = find(home.getWindow().getDecorView(), ListView.class);
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio547612.class);
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio547612.class, opened).setup();
        screen = controller.get();
        runServices();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Hands each service request the app made to its service, until none is left. */
    private void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(Audio547612_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                Robolectric.buildIntentService(Audio547612_PlaylistManager.class, intent).create().handleIntent().destroy();
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while a lookup works in the background. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    /** Long-presses a row and picks "Track info" from its menu. */
    private void askTrackInfo(int position) {
        assertTrue(row(position).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) menu).getListView().performItemClick(null, 0, 0);
        idle();
    }

    /** The track-info dialog (2) once it shows. */
    private Dialog trackInfoDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves the stream's status page, or none (an HTTP 404) for a null body. */
    private void serveStatusPage(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", STREAM_PORT), 0);
        server.createContext("/7.html", exchange -> {
            statusPageRequests.incrementAndGet();
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBack() {
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio547612_PlaylistManager.getStatus(screen));
        assertEquals(Arrays.asList("Chime", "Beeps", "Sweep", "Live stream"), rowTitles());

        controller.pause().stop().destroy();
        managerActions.clear();
        open();
        assertEquals(Arrays.asList("LOAD"), managerActions);
        assertEquals(PlaylistStatus.FRESH, Audio547612_PlaylistManager.getStatus(screen));
        assertEquals(Arrays.asList("Chime", "Beeps", "Sweep", "Live stream"), rowTitles());
    }

    @Test
    public void tappedTrackPlays() {
        assertTrue(row(1).performClick());
        runServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("Beeps", audio.get().getCurrentItem().title);
    }

    @Test
    public void streamInfoShowsSongAndListeners() throws Exception {
        serveStatusPage("<html><body>12,1,30,100,9,128,Tune</body></html>");
        askTrackInfo(3);
        Dialog dialog = trackInfoDialog();
        String eol = System.getProperty("line.separator");
        assertEquals("Live stream" + eol + eol + "Tune", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals("A live stream from the local test server.", text(dialog, R.id.description_text));
    }

    @Test
    public void assetInfoShowsItsTrack() throws Exception {
        askTrackInfo(0);
        Dialog dialog = trackInfoDialog();
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("A bell-like tone that fades out.", text(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        serveStatusPage(null);
        askTrackInfo(3);
        trackInfoDialog().cancel();
        idle();
        assertEquals(1, statusPageRequests.get());

        askTrackInfo(3);
        Dialog dialog = trackInfoDialog();
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(1, statusPageRequests.get());
    }

    @Test
    public void assetThatIsGoneFailsItsLookup() throws Exception {
        // A playlist saved while it named an asset that the app no longer ships, loaded back.
        Path saved = app.getFileStreamPath("Audio547612_playlist.json").toPath();
        String json = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8);
        Files.write(saved, json.replace("sweep.ogg", "gone.ogg").getBytes(StandardCharsets.UTF_8));
        controller.pause().stop().destroy();
        open();
        askTrackInfo(2);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
