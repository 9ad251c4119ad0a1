package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String base;
    private final List<Object> reported = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void statusPageGivesSongAndListenerCounts() throws Exception {
        serve("/7.html", "text/html",
                "<html><head></head><body>12,1,30,100,9,128,Tom &amp; Jerry - Song, Live</body></html>");
        Downloader task = new Downloader(new LoaderTask.Callback() {
            @Override
            public void onRequestCompleted(LoaderTask task) {
                reported.add(task.getMetadata());
            }
        });
        task.execute(base + "/stream");
        finish(task);

        TrackMetadata metadata = (TrackMetadata) reported.get(0);
        assertEquals("Tom & Jerry - Song, Live", metadata.getSongTitle());
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
    }

    @Test
    public void pageThatIsNoStatusPageIsRefused() throws Exception {
        serve("/7.html", "text/html", "<html><body>Welcome to our radio</body></html>");
        Downloader task = new Downloader(new Downloader.Listener() {
            @Override
            public void onDownloaded(TrackMetadata metadata) {
                reported.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                reported.add(url);
                reported.add(code);
            }
        });
        task.execute(base + "/");
        finish(task);

        assertEquals(base + "/", reported.get(0));
        assertEquals(Downloader.ERROR_NOT_STATUS_PAGE, reported.get(1));
        assertSame(TrackMetadata.empty(), reported.get(2));
        assertNull(task.getMetadata());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        // the task closes the descriptor it is given: seen here, as Robolectric cannot close one
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16) {
            @Override
            public void close() {
                reported.add("closed");
            }
        };
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 16);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AlbumArtTask task = new AlbumArtTask((TrackInfoCallback) reported::add);
        task.execute(asset);
        finish(task);

        assertEquals("closed", reported.get(0));
        TrackInfo info = (TrackInfo) reported.get(1);
        assertEquals("Song", info.title);
        assertEquals("Band", info.artist);
        assertEquals("", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void remotePageTellsTitleTagsAndPicture() throws Exception {
        serve("/tracks/song.html", "text/html; charset=utf-8", "<html><head><title>Song &amp; Co</title>"
                + "<meta content=\"Band\" name=\"artist\"><meta name='album' content='First'>"
                + "<meta name=\"year\" content=\"2001\"><meta property=\"og:image\" content=\"cover.jpg\">"
                + "</head><body></body></html>");
        HtmlInfoTask task = new HtmlInfoTask(new LoaderTask.Callback() {
            @Override
            public void onRequestCompleted(LoaderTask task) {
                reported.add(task.getMetadata());
            }
        });
        task.execute(base + "/tracks/song.html");
        finish(task);

        TrackInfo info = (TrackInfo) reported.get(0);
        assertEquals("Song & Co", info.title);
        assertEquals("Band", info.artist);
        assertEquals("First", info.album);
        assertEquals("2001", info.year);
        assertEquals(base + "/tracks/cover.jpg", info.imageUrl);
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        CountDownLatch asked = new CountDownLatch(1);
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = "<body>1,1,1,1,1,1,Song</body>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        Downloader task = new Downloader(new LoaderTask.Callback() {
            @Override
            public void onRequestCompleted(LoaderTask task) {
                reported.add(task);
            }
        });
        task.execute(base + "/stream");
        asked.await(5, TimeUnit.SECONDS);
        task.cancel(true);
        answer.countDown();
        finish(task);

        assertEquals(0, reported.size());
    }
}
