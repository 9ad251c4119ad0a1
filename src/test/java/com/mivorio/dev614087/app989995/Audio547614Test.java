package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio547614 opened from the home screen, with its playlist manager and player services run. */
@RunWith(RobolectricTestRunner.class)
public class Audio547614Test {
    private static final String P = "com.mivorio.dev614087.app989995.";
    private static final int LENGTH = 10000;

    private Application app;
    private ServiceController<AudioService> player;
    private AudioService service;
    private ActivityController<Audio547614> controller;
    private Audio547614 screen;
    private final List<Intent> otherServices = new ArrayList<>();

    @Before
    public void openFromHome() {
        app = RuntimeEnvironment.getApplication();
        app.deleteFile("Audio547614_playlist.json");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        service = player.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        screen = open();
    }

    @After
    public void close() {
        ShadowPausedAsyncTask.reset();
    }

    /** Taps the screen's title on the home screen and opens what it starts. */
    private Audio547614 open() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = find(home.getWindow().getDecorView(), ListView.class);
        int position = 0;
        while (!screenTitle().equals(list.getItemAtPosition(position))) {
            position++;
        }
        list.performItemClick(list.getChildAt(position), position, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio547614.class, opened).setup();
        pump();
        return controller.get();
    }

    private String screenTitle() {
        return app.getString(R.string.Audio547614_activity_title);
    }

    /** Runs the services the app starts (playlist manager, player) until none is left. */
    private void pump() {
        idle(0);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(Audio547614_PlaylistManager.class.getName())) {
                Audio547614_PlaylistManager manager =
                        Robolectric.buildService(Audio547614_PlaylistManager.class, intent).create().get();
                manager.onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            } else {
                otherServices.add(intent);
            }
            idle(0);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private RecyclerView list() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private String rowTitle(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Chooses an entry of a track's context menu (its group and the track's position). */
    private boolean contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = screen.onContextItemSelected(item);
        pump();
        return handled;
    }

    private void tapTrack(int position) {
        list().getChildAt(position).performClick();
        pump();
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Live stream", rowTitle(4));
        assertTrue(app.getFileStreamPath("Audio547614_playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Audio547614_PlaylistManager.readStatus(screen));

        // Opened again, the screen lists the saved playlist that its manager loads back.
        controller.pause().stop().destroy();
        screen = open();
        assertEquals(PlaylistStatus.FRESH, Audio547614_PlaylistManager.readStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Sweep", rowTitle(2));
    }

    @Test
    public void tappingTrackPlaysIt() {
        tapTrack(1);

        assertTrue(service.isPlaying());
        assertEquals("Beeps", service.getCurrentItem().title);
        assertEquals("Beeps", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }
}
