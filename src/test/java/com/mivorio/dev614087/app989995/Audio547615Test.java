package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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

/** Audio547615, opened from the launcher as a user opens it, with its services run in place. */
@RunWith(RobolectricTestRunner.class)
public class Audio547615Test {
    private static final int LENGTH = 10000;

    private Application app;
    private ServiceController<AudioService> player;
    private ActivityController<Audio547615> controller;
    private Audio547615 screen;
    private final List<Intent> otherServices = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent(app, AudioService.class)));
        screen = open();
    }

    /** Taps the screen's title on the launcher and opens what the launcher starts. */
    private Audio547615 open() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = find(home.getWindow().getDecorView(), ListView.class);
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio547615.class);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio547615.class, opened).setup();
        pump();
        return controller.get();
    }

    /** Runs the services the app started, in order, until nothing is left to run. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio547615_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio547615_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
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

    private List<String> rowTitles() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 5000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void playlistIsExpandedSavedAndListed() {
        assertEquals(Arrays.asList("Chime", "Beeps", "Sweep", "Remote tone", "Live stream"), rowTitles());
    }
}
