/*
 * Binds registered service controllers to the app's binds and keeps a queue loop. pump idles the
 * main looper and then drains Robolectric's record of started services, idling again after each
 * one. Starts to bound services become startCommand calls on their one instance. IntentService
 * requests run on fresh instances or are held, and anything else is held. Taps, clicks and menu
 * choices all call pump afterwards, so what they start has run when they return. Services must be
 * bound before a screen opens, so its binds find them. One HttpServer field serves the stream
 * status page and other paths; close, leave and tearDown undo the screen, the bound-only services
 * and the server.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Hosts a screen in Robolectric as the system hosts the app: binds the services the screen binds,
 * opens the screen from the launcher (Activity000) as a user taps its entry, runs the services the
 * app starts (bound services' commands, IntentService requests through onHandleIntent) and serves
 * a live stream's status page on 127.0.0.1. Used by the screen tests and AppRunner.
 */
final class ScreenHost<A extends Activity> {
    /**
     * Robolectric's application, on which bindings and started services are recorded.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the IntentService requests run so far, by their last name part (LOAD, EXPAND, SAVE). */
    final List<String> requests = new ArrayList<>();
    /** How often the status page was asked for. */
    final AtomicInteger statusPageRequests = new AtomicInteger();
    /** The IntentService requests, run or held, in order. */
    final List<Intent> requestIntents = new ArrayList<>();
    /** The started services' requests that the host did not run (held services, services neither bound nor IntentService). */
    final List<Intent> held = new ArrayList<>();
    /** Whether an IntentService is destroyed after it handled its request. */
    boolean destroyAfterRequest;
    /** The services whose requests are only kept in held. */
    private final List<String> holding = new ArrayList<>();
    private final Class<A> type;
    /** The bound services, one instance each, as the system keeps them. */
    private final Map<String, ServiceController<? extends Service>> bound = new HashMap<>();
    /** The bound services that the app also started. */
    private final List<String> started = new ArrayList<>();
    /**
     * Set by open and checkAutoPlayTrackPlaysOnce; the row, click and menu helpers read screen, so
     * a screen must be opened first.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private HttpServer server;
    /**
     * Counts start commands to bound services, so each gets a distinct start id from 1 upward.
     */
    private int startId;

    /** A host for screens of the given type; drops the broadcast manager an earlier test's screens use. */
    ScreenHost(Class<A> type) {
        this.type = type;
        resetBroadcastManager();
    }

    /** Drops the broadcast manager, with the receivers that screens left in it: it is one per process. */
    static void resetBroadcastManager() {
        try {
            // LocalBroadcastManager keeps its single instance in this static field; nulling it
            // makes the next getInstance build a manager with no receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the service and binds it: to every bind of the app, or only to binds that name its class. */
    <S extends Service> ServiceController<S> bind(Class<S> serviceType, boolean everyBind) {
        // The binder comes from this one onBind call; the shadow then hands the same binder to the
        // app's binds.
        ServiceController<S> service = Robolectric.buildService(serviceType).create();
        Intent intent = new Intent(app, serviceType);
        // everyBind registers for the component, answering any bind to it; otherwise only binds
        // whose intent matches this class-only intent get the binder.
        if (everyBind) {
            shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.get().onBind(intent));
        }
        // Keyed by class name, so pump can find the controller from a started intent's component.
        bound.put(serviceType.getName(), service);
        return service;
    }

    /** Binds AudioService to every bind; each data source the player is given plays for trackMillis. */
    ServiceController<AudioService> bindPlayer(int trackMillis) {
        // The provider is static, so it sets the duration of every data source any player is given
        // afterwards.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        return bind(AudioService.class, true);
    }

    /** Binds AudioCacheService to binds that name it, starting from an empty cache. */
    ServiceController<AudioCacheService> bindCache() {
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, null);
        return bind(AudioCacheService.class, false);
    }

    /** Keeps the requests of the service in held instead of running them. */
    void hold(Class<? extends Service> serviceType) {
        holding.add(serviceType.getName());
    }

    /** An asset is opened afresh each time: its data source is named by its offset alone ("asset@N"). */
    static void nameAssetsByOffset() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** Opens the manifest's launcher activity as the system starts it. */
    Activity launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first resolved launcher activity is used, so the manifest is expected to declare
        // one.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(component(main).asSubclass(Activity.class), main).setup().get();
    }

    /** Taps this host's screen on the launcher, opens it and runs what it starts. */
    A open() {
        // The launcher's entry position is the screen's index in Activity000.SCREENS; a screen
        // missing there gives -1.
        int position = Arrays.asList(Activity000.SCREENS).indexOf(type);
        Activity opened = open(launcher(), position);
        assertEquals(type, opened.getClass());
        return type.cast(opened);
    }

    /** Taps the launcher's entry at position, opens the screen it starts and runs what that starts. */
    Activity open(Activity home, int position) {
        ListView list = find(home.getWindow().getDecorView(), ListView.class);
        // getChildAt counts only laid-out children, so position must be a row the launcher list
        // has laid out.
        list.performItemClick(list.getChildAt(position), position, position);
        // Takes the started activity intent off the shadow's queue, so a later call sees only
        // newer starts.
        Intent opened = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(component(opened).asSubclass(Activity.class), opened).setup();
        screen = controller.get();
        pump();
        return screen;
    }

    /** The controller of the screen opened last. */
    ActivityController<? extends Activity> controller() {
        return controller;
    }

    /** The class of the component the intent names. */
    private static Class<?> component(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the open screen, so its receivers leave the shared LocalBroadcastManager. */
    void close() {
        if (controller != null) {
            // Steps through the lifecycle in order down to destroy; clearing controller makes a
            // second close do nothing.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /**
     * Leaves the screen: closes it, and the services it bound but the app never started are
     * destroyed, as the system destroys such a service with its last binding.
     */
    void leave() {
        close();
        for (Map.Entry<String, ServiceController<? extends Service>> service : bound.entrySet()) {
            // A bound service counts as started once it received a command with an action; only
            // the others are destroyed.
            if (!started.contains(service.getKey())) {
                service.getValue().destroy();
            }
        }
    }

    /** Runs a held IntentService request, then what it starts. */
    void run(Intent request) {
        handle(request);
        pump();
    }

    /** A new instance of the request's IntentService that has handled it. */
    private static IntentServiceController<? extends IntentService> handle(Intent request) {
        // A new instance per request: nothing but static state carries from one request to the
        // next.
        return Robolectric.buildIntentService(component(request).asSubclass(IntentService.class), request).create().handleIntent();
    }

    /** Closes the screen and stops the status page server. */
    void tearDown() {
        close();
        if (server != null) {
            // Stops at once, with no wait for open exchanges.
            server.stop(0);
        }
    }

    /** The first view of the given type in the view's tree, or null. */
    static <T> T find(View view, Class<T> viewType) {
        if (viewType.isInstance(view)) {
            return viewType.cast(view);
        }
        // The instanceof test guards the cast; leaf views end the loop, and the search is
        // depth-first, so the first match in that order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), viewType);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the services the app started, in order, until nothing is left to run. */
    void pump() {
        // Runs what is already posted first, so starts caused by those tasks are in the queue.
        idle();
        Intent intent;
        // Each call removes the intent from the queue; services started by the ones just run join
        // it, so the loop goes on until none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = bound.get(name);
            if (service != null) {
                // Robolectric lists a bind as a start too: an intent without action.
                if (intent.getAction() != null) {
                    started.add(name);
                    service.withIntent(intent).startCommand(0, ++startId);
                }
            } else {
                Class<?> serviceType = component(intent);
                if (!IntentService.class.isAssignableFrom(serviceType)) {
                    // Started services that are neither bound nor an IntentService are only
                    // recorded, never run.
                    held.add(intent);
                } else if (holding.contains(name)) {
                    // A held request goes into requestIntents and held, but not into requests.
                    requestIntents.add(intent);
                    held.add(intent);
                } else {
                    String action = intent.getAction();
                    if (action != null) {
                        // E.g. an action ending in ".action.LOAD" is recorded as "LOAD".
                        requests.add(action.substring(action.lastIndexOf('.') + 1));
                    }
                    requestIntents.add(intent);
                    IntentServiceController<? extends IntentService> request = handle(intent);
                    // Destroying the instance runs its onDestroy after the request, as the system
                    // does once an IntentService has no more work.
                    if (destroyAfterRequest) {
                        request.destroy();
                    }
                }
            }
            // Idles after every service, so its broadcasts and posted work are delivered before
            // the next intent is taken.
            idle();
        }
    }

    /** The IntentService requests to the service, run or held, in order. */
    List<Intent> requests(Class<? extends Service> serviceType) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : requestIntents) {
            if (intent.getComponent().getClassName().equals(serviceType.getName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** The actions of the IntentService requests to the service, by their last name part. */
    List<String> actions(Class<? extends Service> serviceType) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : requests(serviceType)) {
            if (intent.getAction() != null) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    static void idle() {
        // Runs the main looper's tasks that are due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app (main looper and started services) until the condition holds, while work goes on in the background. */
    void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 30000);
    }

    /** Runs the app until the condition holds, for at most the given time. */
    void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Pumps every 10 ms until the condition holds or the time runs out; the final assertion
        // fails in the latter case.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The screen's playlist, laid out so that all its rows are there. */
    RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // 5000 px of height is meant to lay out every row, so views exist for all positions.
        layOut(recycler, 5000);
        return recycler;
    }

    private static void layOut(RecyclerView recycler, int height) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, height);
    }

    /**
     * The row at position plays: "Go to current track" brings it into view of the list scrolled
     * away from it. While the player holds another list (here none), the entry only tells that
     * there is no current track.
     */
    void checkGoToCurrentTrack(AudioService player, int position) {
        tapRow(position);
        assertTrue(goToCurrentTrackShows(position));
        // With no list in the player there is no current track for the entry to go to.
        player.setPlaylist(null);
        assertFalse(goToCurrentTrackShows(position));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The screen, opened anew with an AutoPlayTrack request, plays that track once: stopped, it
     * does not start again when a rotation recreates the screen.
     */
    void checkAutoPlayTrackPlaysOnce(AudioService player, int position) {
        close();
        // The AutoPlayTrack extra names the row position the screen plays on opening.
        controller = Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", position)).setup();
        screen = controller.get();
        pump();
        assertTrue(player.isPlaying());
        assertEquals(position, player.getPlaylist().getCurrentIndex());
        // Stops playback before the rotation; recreate builds a new activity from the same intent,
        // so the AutoPlayTrack extra is seen again and must not restart playback.
        assertTrue(menu(R.id.stop));
        controller.recreate();
        screen = controller.get();
        pump();
        assertTrue(player.isStopped());
    }

    /**
     * Paused, the current time blinks while the screen shows, stays shown while the screen is
     * away, and blinks again once the screen is back.
     */
    void checkPausedTimeBlinksOnlyWhileShown() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(timeHides());
        // With the screen stopped, the blink ticks must leave the time visible.
        controller.pause().stop();
        assertFalse(timeHides());
        // Resumes the screen the way the system returns to it.
        controller.restart().start().resume();
        pump();
        assertTrue(timeHides());
    }

    /** Whether the current time is hidden at one of two blink ticks. */
    private boolean timeHides() {
        View time = screen.findViewById(R.id.time_current);
        boolean hidden = false;
        for (int i = 0; i < 2; i++) {
            // Checks after each of two ticks, so a blink is seen whether the first tick shows or
            // hides the time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BlinkTimer.INTERVAL_MS));
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    /**
     * Lays the list out one row high, scrolled to its top, chooses "Go to current track" and says
     * whether the row at position is then in view (it is not before).
     */
    private boolean goToCurrentTrackShows(int position) {
        RecyclerView recycler = recycler();
        // The row height is read from the 5000 px layout before shrinking the list to one row.
        int rowHeight = recycler.getChildAt(0).getHeight();
        recycler.scrollToPosition(0);
        layOut(recycler, rowHeight);
        // Before the choice the row must be out of view, so the check needs a position other than
        // 0.
        assertEquals(null, recycler.getLayoutManager().findViewByPosition(position));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        layOut(recycler, rowHeight);
        return recycler.getLayoutManager().findViewByPosition(position) != null;
    }

    /** Taps the row; runs what that starts. */
    void tapRow(int position) {
        row(position).performClick();
        pump();
    }

    View row(int position) {
        return recycler().getLayoutManager().findViewByPosition(position);
    }

    AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    List<String> rowTitles() {
        RecyclerView recycler = recycler();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The screen's view with the given id is clicked; runs what that starts. */
    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        pump();
    }

    /** Chooses the options menu item with the given id; runs what that starts and says if it was handled. */
    boolean menu(int itemId) {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(itemId));
        pump();
        return handled;
    }

    /** The text of the screen's view with the given id. */
    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** The context menu a long press on the row opens. */
    ContextMenu contextMenu(int position) {
        try {
            // ContextMenuBuilder is the platform's internal context menu; createContextMenu fills
            // it through the row's own listener.
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(screen);
            row(position).createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The titles of the row's context menu. */
    List<String> contextMenuTitles(int position) {
        ContextMenu menu = contextMenu(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Chooses the menu's entry with the given title; runs what that starts and says if it was handled. */
    boolean select(ContextMenu menu, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            // The first entry with the title is chosen; the titles seen are kept for the failure
            // message.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                boolean handled = screen.onContextItemSelected(menu.getItem(i));
                pump();
                return handled;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(titleId) + " in " + titles);
    }

    /** Long-presses the row and chooses its context menu entry with the given title. */
    boolean select(int position, int titleId) {
        return select(contextMenu(position), titleId);
    }

    /** Chooses track info from the row's context menu, as the row builds it. */
    void askTrackInfo(int position) {
        try {
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(screen);
            row(position).createContextMenu(menu);
            // Only the track info entry is expected in the row's menu.
            assertEquals(1, menu.size());
            assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
            assertTrue(screen.onContextItemSelected(menu.getItem(0)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        pump();
    }

    /** The (support) AlertDialog shown last, once it shows. */
    Dialog awaitDialog() throws InterruptedException {
        // Waits, pumping, until the latest dialog is a support AlertDialog and showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The track info dialog (2) of the row, chosen from its context menu, once it shows. */
    View trackInfo(int position) throws InterruptedException {
        askTrackInfo(position);
        return awaitDialog().findViewById(R.id.scrollview);
    }

    /** The text of the view with the given id, or null while it is hidden. */
    static String shown(View root, int viewId) {
        TextView view = (TextView) root.findViewById(viewId);
        // Any visibility other than VISIBLE, INVISIBLE or GONE, counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The text of the dialog's view with the given id, or null while it is hidden. */
    static String shown(Dialog dialog, int viewId) {
        return shown(dialog.getWindow().getDecorView(), viewId);
    }

    /** Serves a live stream's status page (/7.html) as HTML on the port (0: any), or an HTTP 404 while the body is null. */
    void serveStatusPage(int port, Supplier<String> page) throws IOException {
        // Creates a new server bound to loopback and stores it in server; port 0 takes a free
        // port, which serverAddress reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", exchange -> {
            statusPageRequests.incrementAndGet();
            String body = page.get();
            // The page is asked for on every request, so a changed supplier shows on the next
            // fetch.
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // A length of -1 sends no body, which goes with the 404.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Serves the body as the given content type at path on 127.0.0.1 (the server starts on first use); its address. */
    String serve(String path, String type, String body) throws IOException {
        return serve(path, exchange -> send(exchange, type, body.getBytes(StandardCharsets.UTF_8)));
    }

    /** Answers the exchange with the body as the given content type. */
    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body length is known up front, so it is sent as a fixed length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers requests to path on 127.0.0.1 with the handler (the server starts on first use); its address. */
    String serve(String path, HttpHandler handler) throws IOException {
        // The server starts on first use and then serves every path; HttpServer rejects a second
        // handler for a path already added.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The local HTTP server, once started. */
    HttpServer server() {
        return server;
    }

    /** The address of the status page server, the host of the stream it answers for. */
    String serverAddress() {
        // The address ends with "/", so the status page is "7.html" under it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
