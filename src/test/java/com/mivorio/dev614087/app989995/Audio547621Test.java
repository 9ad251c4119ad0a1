package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio547621, opened from the launcher as a user opens it, with its services run in turn. */
@RunWith(RobolectricTestRunner.class)
public class Audio547621Test {
    private static final String P = "com.mivorio.dev614087.app989995.";
    private static final int LENGTH = 5000;

    private Application app;
    private ServiceController<AudioService> audio;
    private ActivityController<Audio547621> controller;
    private Audio547621 screen;
    /** The playlist manager's actions run so far, by their last name part (LOAD, EXPAND, SAVE). */
    private final List<String> managerActions = new ArrayList<>();

    @Before
    public void openFromLauncher() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        controller = open();
        screen = controller.get();
    }

    /** Taps the screen's row on the launcher and runs what the new screen starts. */
    private ActivityController<Audio547621> open() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = findList(home.getWindow().getDecorView());
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio547621.class);
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio547621.class.getName(), opened.getComponent().getClassName());
        ActivityController<Audio547621> started = Robolectric.buildActivity(Audio547621.class, opened).setup();
        runServices();
        return started;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands each service request the screens made to its service, until none is left. */
    private void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(Audio547621_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                Robolectric.buildIntentService(Audio547621_PlaylistManager.class, intent).create().handleIntent().destroy();
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        RecyclerView recycler = recycler();
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return ((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndListed() {
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Live stream", rowTitle(3));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio547621_PlaylistManager.getStatus(screen));
        assertTrue(app.getFileStreamPath("Audio547621_playlist.json").exists());

        controller.pause().stop();
        runServices();
        assertEquals("SAVE", managerActions.get(2));
        managerActions.clear();
        screen = open().get();
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Remote tone", rowTitle(2));
    }
}
