package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Audio547623, opened from the launcher as a user opens it, with its services run in place. */
@RunWith(RobolectricTestRunner.class)
public class Audio547623Test {
    private static final List<String> TITLES = Arrays.asList("Chime", "Beeps", "Sweep", "Live stream");

    private Application app;
    private HttpServer server;
    /** The body of the stream's /7.html. */
    private String statusPage = "<html><body>7,1,20,50,5,128,The Band - Night Song</body></html>";
    private final AtomicInteger statusPageRequests = new AtomicInteger();
    private ServiceController<AudioService> player;
    private ActivityController<Audio547623> controller;
    private Audio547623 screen;
    private final List<String> managerActions = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageRequests.incrementAndGet();
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        // The broadcast manager is one per process: drop the one an earlier test's screens use.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio547623_PlaylistManager.setCurrentPlaylist(null);
        // An asset is opened afresh each time: its data source is named by its offset alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent(app, AudioService.class)));
        open();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Taps the screen's title on the launcher and opens what the launcher starts. */
    private void open() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = find(home.getWindow().getDecorView());
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio547623.class);
        list.performItemClick(list.getChildAt(position), position, position);
        controller = Robolectric.buildActivity(Audio547623.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        pump();
        // The stream entry of the track arrays is answered by this test's server.
        item(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the services the app started, in order, until nothing is left to run. */
    private void pump() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else {
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                try {
                    IntentService manager = Robolectric.buildService(Audio547623_PlaylistManager.class, intent).create().get();
                    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(manager, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks finish and their results arrive on the main thread. */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 5000);
        return recycler;
    }

    private View row(int position) {
        return recycler().getLayoutManager().findViewByPosition(position);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    private List<String> rowTitles() {
        RecyclerView recycler = recycler();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Chooses track info from the row's long-press menu, as the row builds it. */
    private void askTrackInfo(int position) {
        try {
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(screen);
            row(position).createContextMenu(menu);
            assertEquals(1, menu.size());
            assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
            assertTrue(screen.onContextItemSelected(menu.getItem(0)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        pump();
    }

    /** The track info dialog (2) once it shows. */
    private View trackInfo(int position) throws InterruptedException {
        askTrackInfo(position);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String shown(View dialog, int viewId) {
        TextView view = (TextView) dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        assertEquals(TITLES, rowTitles());
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertTrue(new File(app.getFilesDir(), "Audio547623_playlist.json").exists());

        controller.pause().stop().destroy();
        managerActions.clear();
        open();
        assertEquals(TITLES, rowTitles());
        assertEquals(Arrays.asList("LOAD"), managerActions);
    }

    @Test
    public void tappingATrackPlaysIt() {
        row(1).performClick();
        pump();
        assertTrue(player.get().isPlaying());
        assertEquals("Beeps", player.get().getCurrentItem().title);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws InterruptedException {
        View dialog = trackInfo(3);
        String eol = System.getProperty("line.separator");
        assertEquals("Live stream" + eol + eol + "The Band - Night Song", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.description_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shown(dialog, R.id.description_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        try (AssetFileDescriptor chime = app.getAssets().openFd("Audio547623/playlist_4/chime.ogg")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + chime.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        }
        View dialog = trackInfo(0);
        assertEquals("Chime", shown(dialog, R.id.title_text));
        assertEquals("Bell Ringers", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageEndsInAMessage() throws InterruptedException {
        statusPage = "<html><body>Not a status page</body></html>";
        askTrackInfo(3);
        String message = screen.getString(R.string.unable_to_get_track_info);
        idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aStreamKnownToHaveNoStatusPageShowsTheTrackWithoutInfo() throws InterruptedException {
        statusPage = "<html><body>Not a status page</body></html>";
        askTrackInfo(3);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        View dialog = trackInfo(3);
        assertEquals("Live stream", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.description_text));
        assertEquals(1, statusPageRequests.get());
    }
}
