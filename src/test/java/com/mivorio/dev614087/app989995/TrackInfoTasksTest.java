/*
 * Drives Downloader, an AsyncTask, against a local HttpServer on a free loopback port. startServer
 * and stopServer bracket each test, serve answers one path with fixed content, and finish keeps
 * running the main looper until the task reaches FINISHED, so its callbacks are delivered there.
 * One test shows that a page that is not a status page comes back as an error followed by empty
 * metadata. The other cancels a task while its request is held open and shows that no callback
 * fires.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // Port 0 lets the system choose a free port; the backlog of 0 takes the server's default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The real port is only known after binding, so the base url is built from the server's
        // address.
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
            // The declared length is the UTF-8 byte count, matching exactly what is written below.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Polls for up to ten seconds, idling the main looper each round so results posted by the
     * background thread are delivered; the final assertion fails the test if the task never
     * finished.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void pageThatIsNoStatusPageIsRefused() throws Exception {
        // The task is given base + "/" but the page is served at /7.html, the path the task is
        // expected to fetch.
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

        // onError runs first with the url and the not-status-page code, and onDownloaded follows
        // with the shared empty metadata, so the list holds url, code, metadata in that order.
        assertEquals(base + "/", reported.get(0));
        assertEquals(Downloader.ERROR_NOT_STATUS_PAGE, reported.get(1));
        assertSame(TrackMetadata.empty(), reported.get(2));
        // The task keeps no metadata of its own after a refused page.
        assertNull(task.getMetadata());
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        // answer holds the response back until the task is cancelled; asked signals that the
        // request has reached the server.
        CountDownLatch answer = new CountDownLatch(1);
        CountDownLatch asked = new CountDownLatch(1);
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            try {
                // The wait is bounded so a stuck test still ends.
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
        // This constructor takes a LoaderTask.Callback instead of a Downloader.Listener; it is the
        // callback that must stay silent.
        Downloader task = new Downloader(new LoaderTask.Callback() {
            @Override
            public void onRequestCompleted(LoaderTask task) {
                reported.add(task);
            }
        });
        task.execute(base + "/stream");
        // Cancelling only after the request has arrived makes the cancel hit a task that is
        // blocked on the network.
        asked.await(5, TimeUnit.SECONDS);
        task.cancel(true);
        answer.countDown();
        // A cancelled AsyncTask still reaches FINISHED once its cancel path has run on the main
        // looper, which finish drives.
        finish(task);

        assertEquals(0, reported.size());
    }
}
