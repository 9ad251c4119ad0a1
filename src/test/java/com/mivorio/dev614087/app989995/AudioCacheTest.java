/*
 * Exercises offline caching against a local HTTP server: /track.mp3 sends a 100000-byte pattern
 * and counts its hits, /page.mp3 sends HTML, and /slow.mp3 stalls after its first third until the
 * test releases it. Robolectric does not run started services by itself, so each test takes the
 * next started-service intent for a given class from the shadow application, runs that service's
 * onHandleIntent itself, then idles the main looper so local broadcasts arrive. Every broadcast
 * from the cache and the downloader is kept in broadcasts, which has() and last() search.
 * AudioCacheService is given CACHE_FILE and loaded through AudioCacheLoader before use; its map is
 * saved through AudioCacheSaver after destroy.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Offline tracks against a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev614087.app989995.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * setUp fills it with each index cast to a byte, so the content repeats every 256 bytes and a
     * shifted or truncated copy fails the byte comparison.
     */
    private static final byte[] TRACK = new byte[100000];
    /**
     * 3 MiB, or 3145728 bytes; the slow handler sends 1048576 of them, waits, then sends the
     * remaining 2097152.
     */
    private static final int SLOW_SIZE = 3 * 1048576;

    /**
     * Counts requests to /track.mp3, showing whether a download reached the network at all.
     */
    private final AtomicInteger trackHits = new AtomicInteger();
    /**
     * Opened by the slow handler once its first third is flushed, so the test cancels
     * mid-transfer.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets the slow handler send the rest; tearDown also opens it so the handler's thread stops
     * waiting.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Filled by the receiver only when the main looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 picks a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            trackHits.incrementAndGet();
            send(exchange, "audio/mpeg", TRACK);
        });
        server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares the full length up front, so the client expects all 3145728 bytes while
            // only the first third has arrived.
            exchange.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SLOW_SIZE / 3]);
                out.flush();
                slowStarted.countDown();
                // The wait is capped at 10 s, so the handler still ends if the test never releases
                // it.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[SLOW_SIZE - SLOW_SIZE / 3]);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A pool lets other requests be answered while the slow handler is blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // Clears the service's static cache entry for CACHE_FILE so no test starts with a map left
        // by another test.
        AudioCacheService.putCache(CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR",
                "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        // An intent that carries a category matches a filter only if the filter lists it, so
        // DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opens the latch first so the slow handler finishes now rather than after its 10 s wait;
        // stop(0) then closes the server without delay.
        slowRelease.countDown();
        server.stop(0);
    }

    @Test
    public void cacheMapIsSavedAndLoadedAcrossServiceStarts() throws Exception {
        ServiceController<AudioCacheService> first = startCacheService();
        String key = base + "/track.mp3";
        File file = download(first.get(), key);
        // Destroying the service requests a save, which runService runs here to write CACHE_FILE.
        first.destroy();
        runService(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // Clearing the static entry again forces the second service to rebuild its map from the
        // saved file.
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService second = startCacheService().get();
        CacheItem item = second.getCacheItem(key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(file.getAbsolutePath(), second.getFilePath(key));
    }

    @Test
    public void cancelStopsDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService service = startCacheService().get();
        String key = base + "/slow.mp3";
        service.onStartCommand(downloadIntent(key), 0, 1);
        Intent request = nextService(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The downloader runs on its own thread because it blocks on the stalled response, while
        // this thread must stay free to cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        service.cancelDownload(key);
        // The cancel request issued by the service reaches the same downloader instance through
        // onStartCommand while the worker is still reading.
        downloader.onStartCommand(nextService(FileDownloader.class), 0, 2);
        // Releasing the server lets the stalled transfer end, so the join below returns.
        slowRelease.countDown();
        worker.join(10000);
        // The CANCELLED state arrives on the main looper, so this idles until it appears.
        idleUntil(() -> service.getCacheItem(key).state == CacheItem.CacheState.CANCELLED);
        // A short pause and another idle let late broadcasts arrive before the checks that no
        // ERROR or DOWNLOADED was sent.
        Thread.sleep(100);
        idle();
        assertFalse(has(P + "FileDownloader.broadcast.ERROR"));
        assertFalse(has(P + "FileDownloader.broadcast.DOWNLOADED"));
        String path = request.getStringExtra(P + "extra.TO_PATH");
        assertFalse(new File(path).exists());
        // Neither the target file nor its .part file may remain after cancelling.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void fileDownloaderReportsErrorsAndKeepsExistingFile() throws Exception {
        File dir = app.getCacheDir();
        File existing = new File(dir, "kept.mp3");
        Files.write(existing.toPath(), "old".getBytes());

        // A request without TO_PATH is refused with the invalid-parameters message.
        runDownloader(new Intent().putExtra(P + "extra.FROM_URI", base + "/track.mp3"));
        Intent error = last(P + "FileDownloader.broadcast.ERROR");
        assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(P + "extra.ERROR_MESSAGE"));

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        File page = new File(dir, "page.mp3");
        // text/html is listed as unacceptable, so the page download fails with an error carrying
        // the source URI and writes no file.
        runDownloader(new Intent().putExtra(P + "extra.FROM_URI", base + "/page.mp3")
                .putExtra(P + "extra.TO_PATH", page.getPath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable));
        assertEquals(base + "/page.mp3", last(P + "FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(page.exists());

        // With OVERWRITE false and a file already at the target, DOWNLOADED is reported for it,
        // the old bytes stay, and trackHits stays 0 because the server is never asked.
        runDownloader(new Intent().putExtra(P + "extra.FROM_URI", base + "/track.mp3")
                .putExtra(P + "extra.TO_PATH", existing.getPath())
                .putExtra(P + "extra.OVERWRITE", false));
        assertEquals(existing.getAbsolutePath(), last(P + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals("old".getBytes(), Files.readAllBytes(existing.toPath()));
        assertEquals(0, trackHits.get());

        // Without the OVERWRITE extra, the existing file is replaced by the full track.
        runDownloader(new Intent().putExtra(P + "extra.FROM_URI", base + "/track.mp3")
                .putExtra(P + "extra.TO_PATH", existing.getPath()));
        assertArrayEquals(TRACK, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void itemsSetBeforeTheFirstCacheFileAreKept() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String key = base + "/track.mp3";
        // The status is set before a cache file is named; the load that follows must not wipe it.
        service.setItemStatus(key, CacheItem.CacheState.STOPPED);
        service.setCurrentFile(CACHE_FILE);
        runService(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.STOPPED, service.getCacheItem(key).state);
    }

    @Test
    public void fileDownloaderAnswersRequestsWithoutExtras() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel request without extras is still answered with CANCELLED.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);
        idle();
        assertTrue(has(P + "FileDownloader.broadcast.CANCELLED"));

        // An intent with no extras at all ends in the invalid-parameters error.
        runDownloader(new Intent());
        Intent error = last(P + "FileDownloader.broadcast.ERROR");
        assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /** A cache service on CACHE_FILE whose first load found no file, or loaded the saved one. */
    private ServiceController<AudioCacheService> startCacheService() {
        // Only create() runs; naming the file issues a loader request, which is run at once so the
        // map is loaded before the controller is returned.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().setCurrentFile(CACHE_FILE);
        runService(AudioCacheLoader.class);
        return controller;
    }

    /** Downloads key through the service; returns its file, checked on disk. */
    private File download(AudioCacheService service, String key) throws IOException {
        // The download request makes the service start FileDownloader, and that request is run
        // synchronously here.
        service.onStartCommand(downloadIntent(key), 0, 1);
        runDownloader(nextService(FileDownloader.class));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(key).state);
        assertTrue(service.isCached(key));
        File file = new File(service.getFilePath(key));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // The cache's DOWNLOADED broadcast must report the same absolute path the service returns.
        assertEquals(file.getAbsolutePath(), last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        return file;
    }

    private static Intent downloadIntent(String key) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", key);
    }

    private void runDownloader(Intent intent) {
        // buildService().create() does not call onHandleIntent, so it is called here on the test
        // thread, and idling then delivers the resulting broadcasts.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /** Runs the next request made of one of the cache file services. */
    private void runService(Class<? extends Service> type) {
        Intent intent = nextService(type);
        Service service = Robolectric.buildService(type, intent).create().get();
        // Only the loader and the saver are dispatched; a service of any other type is built but
        // never run.
        if (service instanceof AudioCacheLoader) {
            ((AudioCacheLoader) service).onHandleIntent(intent);
        } else if (service instanceof AudioCacheSaver) {
            ((AudioCacheSaver) service).onHandleIntent(intent);
        }
        idle();
    }

    private Intent nextService(Class<?> type) {
        Intent intent;
        // Drains the queue of started services, dropping intents for other classes, so those
        // dropped intents are gone for later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no request for " + type.getSimpleName());
    }

    private boolean has(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the latest broadcast with the action and fails, with the action as the message, if
     * there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull(action, found);
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s, idling the looper between checks, then asserts
        // the condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sets the type and the exact body length before writing, so the client receives a complete,
     * fixed-length response.
     */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
