/*
 * Runs AudioService directly. setUp binds it with a start intent, reaches the instance through the
 * binder's serviceRef, records its local broadcasts, and gives it a three-track playlist a, b, c.
 * Every track URI is registered with ShadowMediaPlayer as 10000 ms long with no preparation delay,
 * so playback moves forward only as the looper is idled. send() delivers one action as a start
 * command and idles; tracksAfter() plays track a, then applies the given actions, where "end"
 * idles a full track length so the track finishes. The tests cover navigation under each repeat
 * and shuffle mode, retries of a failing track, reconnecting a live stream, and a play request
 * that waits for another playlist to load.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** A playlist played through AudioService the way a screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev614087.app989995.";
    private static final int LENGTH = 10000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create().bind();
        // Takes the service through the binder's serviceRef, the same path a screen uses to reach
        // it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();

        playlist = playlist("screen", "a", "b", "c");
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(String id, String... names) {
        List<AudioItem> items = new ArrayList<>();
        for (String name : names) {
            String uri = "http://127.0.0.1/" + id + "/" + name + ".mp3";
            // MediaInfo(duration, preparation delay): 10000 ms long and prepared without delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            items.add(new AudioItem(uri, AudioItem.TrackType.URL, name, null));
        }
        return new Playlist(id, items);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index means the intent carries no track index at all.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String current() {
        return service.getCurrentItem() == null ? null : service.getCurrentItem().title;
    }

    /** Plays track a, then follows each action's track; null when playback stopped. */
    private List<String> tracksAfter(String... actions) {
        send(service.getPlayAction(), 0);
        List<String> seen = new ArrayList<>();
        seen.add(current());
        for (String action : actions) {
            if (action.equals("end")) {
                // Idling one full track length lets the shadow player reach the end, so the
                // service's completion handling runs.
                idle(LENGTH);
            } else {
                send(action, -1);
            }
            seen.add(current());
        }
        return seen;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void repeatOffStopsAtTheEndOfTheList() {
        String next = service.getNextAction();
        String previous = service.getPreviousAction();

        // Previous on the first track and next on the last stay put; the last track ending stops.
        assertEquals(Arrays.asList("a", "a", "b", "c", "c", null),
                tracksAfter(previous, next, next, next, "end"));
        // The last state broadcast after the final track ends is Stopped.
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void repeatOneTrackPlaysTheEndedTrackAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);

        // a ends and plays again, next moves to b, b ends and plays again, previous returns to a.
        assertEquals(Arrays.asList("a", "a", "b", "b", "a"),
                tracksAfter("end", service.getNextAction(), "end", service.getPreviousAction()));
    }

    @Test
    public void repeatAllTracksWrapsAround() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        String next = service.getNextAction();

        // Previous on a wraps to c, next wraps to a, a ending moves to b, next moves to c, and c
        // ending wraps to a.
        assertEquals(Arrays.asList("a", "c", "a", "b", "c", "a"),
                tracksAfter(service.getPreviousAction(), next, "end", next, "end"));
    }

    @Test
    public void shuffleFollowsTheShuffledOrder() {
        // The playlist is switched to shuffle and its order computed before anything plays.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        String next = service.getNextAction();

        List<String> order = tracksAfter(next, "end", next);
        // Each track once from the current one, then the end of the order stops.
        assertEquals("a", order.get(0));
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(order.subList(0, 3)));
        // Next at the end of the shuffled order keeps the last track, since repeat is off.
        assertEquals(order.get(2), order.get(3));
        // Previous from the last track returns to the second track of the order.
        assertEquals(order.get(1), tracksAfterPrevious());

        // From the second track of the order, the first next reaches the third and the second
        // wraps to the first, which is a.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(next, -1);
        send(next, -1);
        assertEquals("a", current());
    }

    private String tracksAfterPrevious() {
        send(service.getPreviousAction(), -1);
        return current();
    }

    @Test
    public void failingTrackIsRetriedThenReported() {
        Playlist broken = playlist("broken", "x");
        // Every prepare of x throws, and retryCount is reset so the loop below counts attempts
        // from 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getUri(0)), new IOException("gone"));
        service.setPlaylist(broken);
        service.retryCount = 0;

        send(service.getPlayAction(), 0);
        // Each failed attempt keeps the service Preparing and raises retryCount by one; idling the
        // retry delay starts the next attempt.
        for (int i = 1; i <= AudioService.MAX_RETRIES; i++) {
            assertEquals(AudioService.PlaybackState.Preparing, service.getState());
            assertEquals(i, service.retryCount);
            idle(AudioService.RETRY_DELAY_MS);
        }

        // After MAX_RETRIES the service stops, and its last broadcast is an ERROR naming the track
        // x.
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.audio_service_unable_to_play, "x"),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void liveStreamThatDropsIsReconnected() {
        Playlist radio = playlist("radio", "live");
        radio.getItem(0).type = AudioItem.TrackType.LIVE_STREAM;
        service.setPlaylist(radio);

        send(service.getPlayAction(), 0);
        // A live stream reports -1 as its duration.
        assertEquals(-1, service.getDuration());
        // When the stream ends after a track length, the service goes back to Preparing instead of
        // stopping, and it plays again after the retry delay.
        idle(LENGTH);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        idle(AudioService.RETRY_DELAY_MS);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playRequestForAnotherPlaylistWaitsForItsManager() {
        Intent load = new Intent("load", null, app, AudioService.class);
        // Asks for track 1 of another playlist, "saved", and passes a PendingIntent the service
        // may fire to load that playlist.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "saved")
                .putExtra(P + "extra.TITLE", "Saved b")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 2);

        // The service fires the load intent, shows the given title, and stays stopped until the
        // playlist arrives.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Saved b", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // An expanded shell without the track does not start it; the loaded playlist does.
        AudioService.onPlaylistExpanded(new Playlist("saved", null));
        idle(0);
        assertTrue(service.isStopped());
        Playlist saved = playlist("saved", "a", "b");
        // The loaded playlist replaces the current one and starts at the requested index 1, track
        // b.
        AudioService.onPlaylistLoaded(saved);
        idle(0);
        assertTrue(service.getPlaylist() == saved);
        assertEquals("b", current());
        assertTrue(service.isPlaying());
    }
}
