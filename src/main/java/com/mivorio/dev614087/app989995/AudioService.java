/*
 * Plays a shared Playlist through one MediaPlayer at a time. Action intents in onStartCommand and
 * calls from bound screens choose a track. startTrack builds and prepares a fresh player, and the
 * onPrepared, onCompletion and onError callbacks then play it, advance, retry or stop. Every state
 * change goes through setState, which copies the state into the playlist, broadcasts it locally
 * and refreshes the notification. A PLAY for a playlist the service does not hold stores the
 * request in the pending fields and fires the intent's load request. The static hooks later post
 * the loaded playlist to the main Handler of the running instance.
 */
package com.mivorio.dev614087.app989995;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: asset, local-file and remote tracks and live streams. The
 * screens bind to it (a ServiceBinder), hand it their playlist, send it its action intents and
 * read its state; it tells them what changes through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state, sent by name in the STATE extra of STATE_CHANGED. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Every action, broadcast and extra name starts with this prefix, so senders and receivers
     * must build the same strings; the action getters below hand out the action names.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app989995.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * PLAYER_TYPE is read from every action intent that carries it and is echoed in each
     * STATE_CHANGED broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The channel is created in onCreate on Android O and later; earlier versions ignore the id.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** A failing track is tried this many times more before playback stops with an error. */
    static final int MAX_RETRIES = 3;
    /**
     * Wait in ms after a failure before the next try; a track that keeps failing stops after three
     * waits, about 6 s plus prepare times.
     */
    static final long RETRY_DELAY_MS = 2000;

    /** The running service, for the playlist managers' hooks; null while none runs. */
    private static volatile AudioService instance;

    /** Failed tries of the current track so far; a screen sets it to 0 when it hands over a list. */
    public int retryCount;

    /**
     * Bound to the main looper; it carries the delayed retry and the playlists handed over from
     * managers' threads.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new instance is made for each start of a track, and the callbacks compare against it to
     * drop events from players already released.
     */
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; position, duration and seek depend on it.
     */
    private boolean prepared;
    /**
     * Changed only through setState, so the playlist, the broadcasts and the notification follow
     * it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The track loaded in the player; null while stopped. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Opaque to this class: kept across intents that lack the extra and only echoed back.
     */
    private int playerType;

    /** Whether a playlist loaded at this service's request starts playing its requested track. */
    private boolean autoPlay;
    /**
     * Set by play and cleared by adoptPlaylist; a null id means no load is awaited.
     */
    private String pendingPlaylistId;
    /**
     * The index to play once the awaited playlist arrives; -1 when none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Restarts the current track with retry set, so screens get no new track-changed broadcasts.
     */
    private final Runnable retryRunnable = new Runnable() {

        @Override
        public void run() {
            startTrack(true);
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper is used so that posted retries and hand-overs run on the same thread as
        // the player's callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Published last: deliverPlaylist uses this instance's handler, which must already exist.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored.
        String action = (intent != null) ? intent.getAction() : null;

        if (action == null) {
            return START_NOT_STICKY;
        }

        // Falls back to the current type when the intent has no player-type extra.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next returns false at the end of a list that does not repeat, and nothing changes.
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                retryCount = 0;
                startTrack(false);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                retryCount = 0;
                startTrack(false);
            } else {
                // Before the first track (no repeat) the current track starts over.
                seekTo(0);
            }
        }

        // The system is not asked to recreate the service if it kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playlists delivered during teardown find no service and are dropped.
        instance = null;
        handler.removeCallbacks(retryRunnable);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /** Called by a playlist manager, on its own thread, when it has read a saved playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Called by a playlist manager, on its own thread, when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist loaded) {
        // The volatile field is read once, so the null check and the post use the same instance.
        final AudioService service = instance;

        if ((service != null) && (loaded != null)) {
            service.handler.post(new Runnable() {

                @Override
                public void run() {
                    service.adoptPlaylist(loaded);
                }

            });
        }
    }

    /**
     * Takes over a playlist that this service asked a manager to load (see play), once it holds
     * the requested track, and plays that track while autoplay is on.
     */
    private void adoptPlaylist(Playlist loaded) {
        // Playlists this service did not request, or that lack the requested index, are dropped,
        // and the request stays pending; for example, a loaded list of 3 tracks with pending index
        // 5 is ignored.
        if ((pendingPlaylistId == null) || !pendingPlaylistId.equals(loaded.id)
                || !loaded.isValidIndex(pendingTrackIndex)) {
            return;
        }

        // The index is copied before the pending fields are cleared, because playTrack needs it
        // afterwards.
        int index = pendingTrackIndex;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        setPlaylist(loaded);

        if (autoPlay) {
            autoPlay = false;
            playTrack(index);
        }
    }

    /**
     * A PLAY intent that names another playlist than the one held (a download finished after its
     * screen went away) has that playlist loaded first, through the intent's load request.
     */
    private void play(Intent intent) {
        // Without an index extra, PLAY replays the current track, or track 0 when there is no
        // playlist.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                (playlist != null) ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A load happens only when a playlist id is given and differs from the held one; no id, or
        // the same id, plays from the held list.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            if (loadIntent == null) {
                // The PLAY is ignored when there is nothing to load the named playlist with.
                return;
            }

            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;

            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // Shows the title while the playlist loads.
                setNowPlayingText(title);
            }

            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The request was cancelled, so no playlist will arrive to autoplay.
                pendingPlaylistId = null;
                autoPlay = false;
            }

            return;
        }

        playTrack(index);
    }

    /** Resumes the track when it is the one paused, else loads and plays it. */
    private void playTrack(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        // Same index and same item: a paused track resumes, a playing or preparing one is left
        // alone, and a stopped one is started again below.
        if ((index == playlist.getCurrentIndex()) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }

            if (state != PlaybackState.Stopped) {
                return;
            }
        }

        // A different track gets a fresh retry count.
        retryCount = 0;
        playlist.setCurrentIndex(index);
        startTrack(false);
    }

    /** Loads the playlist's current track into a new player and prepares it. */
    private void startTrack(boolean retry) {
        // Any waiting retry is cancelled and the old player released before the new one is built,
        // so at most one player is live.
        handler.removeCallbacks(retryRunnable);
        releasePlayer();
        // No playlist or no current track means there is nothing to play, and the service stops.
        currentItem = (playlist != null) ? playlist.getCurrentItem() : null;

        if (currentItem == null) {
            stop();
            return;
        }

        nowPlayingText = getTrackText(currentItem);
        setState(PlaybackState.Preparing);

        // A retry keeps the track the screens already show, so these broadcasts are sent only for
        // a new start.
        if (!retry) {
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while playing; this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // The playlist's folder is prefixed inside the assets when it is set; folder
                // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                String path = ((folder != null) && !folder.isEmpty()) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);

                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player has the descriptor by then, so the asset's own descriptor can be
                    // closed.
                    afd.close();
                }
            } else {
                // A local path, a remote file's URL or a live stream's URL, or a kept track's copy.
                player.setDataSource(getSourcePath(currentItem.uri));
            }

            // Preparation runs asynchronously and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same path as player errors, so they count against the
            // retries.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Late callbacks from a released player are ignored.
        if (mp != player) {
            return;
        }

        prepared = true;
        // A successful prepare resets the count, so a later failure gets all its retries again.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }

        // A live stream has no end: it ends only when its connection drops.
        if (isLive()) {
            // Routing a live stream's end through onError makes the drop retry and reconnect
            // instead of advancing.
            onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }

        // With an AUTOMATIC advance the playlist decides whether there is a next track; when there
        // is none, playback stops.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack(false);
        } else {
            stop();
        }
    }

    /** Tries the track again after a pause, up to MAX_RETRIES times, then stops with an error. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true keeps MediaPlayer from calling onCompletion for the stale player.
        if (mp != player) {
            return true;
        }

        releasePlayer();

        // With MAX_RETRIES 3, failures at counts 0, 1 and 2 schedule tries 1 to 3, and the fourth
        // failure stops.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            // Screens see Preparing during the wait, not a stop.
            setState(PlaybackState.Preparing);
            handler.postDelayed(retryRunnable, RETRY_DELAY_MS);
            return true;
        }

        // Saved first, because stop clears the text the error message needs.
        String text = nowPlayingText;
        stop();
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, text)));
        // Returning true keeps MediaPlayer from also calling onCompletion.
        return true;
    }

    private void pause() {
        // Pause only acts from Playing; a pause during Preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(retryRunnable);
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // The service ends only once no screen is bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        prepared = false;
    }

    private void setState(PlaybackState newState) {
        // Repeating a state sends no duplicate broadcast or notification update.
        if (state == newState) {
            return;
        }

        state = newState;

        // The list rows show the state of the playlist they share with this service.
        if (playlist != null) {
            playlist.playbackState = newState;
        }

        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
        updateNotification();
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, or these broadcasts will not
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** In the foreground with a notification while playing; the notification stays while paused. */
    private void updateNotification() {
        if (state == PlaybackState.Playing) {
            try {
                startForeground(R.id.audio_service_notification, buildNotification());
            } catch (IllegalStateException e) {
                // Newer Androids refuse the foreground to a service started from the background
                // (a finished download's PLAY): the notification is shown without it.
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(R.id.audio_service_notification, buildNotification());
            }
        } else if (state == PlaybackState.Paused) {
            // Leaves the foreground but keeps the notification, then replaces it with the paused
            // version.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(R.id.audio_service_notification, buildNotification());
        } else if (state == PlaybackState.Stopped) {
            // Leaves the foreground and removes its notification.
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        boolean playing = (state == PlaybackState.Playing);
        // The icon and the single action flip with playback: Pause while playing, Play otherwise.
        // The notification cannot be dismissed only while playing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_service_pause : R.string.audio_service_play),
                        actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop),
                        actionIntent(ACTION_STOP));
        // May be null, in which case tapping the notification does nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());

        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, immutableFlag()));
        }

        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // The request codes are all 0, but the different actions keep the PendingIntents separate.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), immutableFlag());
    }

    private static int immutableFlag() {
        // FLAG_IMMUTABLE exists from Android M; earlier versions get no flag.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /** The title of a track, or its location when it has none. */
    private static String getTrackText(AudioItem item) {
        // A null or empty title falls back to the uri.
        return ((item.title != null) && !item.title.isEmpty()) ? item.title : item.uri;
    }

    /** The file of a track kept in the screens' audio cache, when it is there; else uri itself. */
    private static String getSourcePath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);

        // A cache entry whose file has gone, or a missing cache, falls back to the uri.
        if ((cache != null) && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);

            if (new File(path).exists()) {
                return path;
            }
        }

        return uri;
    }

    private boolean isLive() {
        // A track without a type is not treated as live.
        return (currentItem != null) && (currentItem.type != null) && currentItem.type.isLiveStream();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The screens hand over their playlist before they send PLAY; a playing track plays on. */
    public void setPlaylist(Playlist playlist) {
        // The playing track goes on because playTrack then finds the same item at the current
        // index.
        this.playlist = playlist;
    }

    /** Whether a playlist that this service asked a manager to load starts playing on arrival. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is loaded and ready in the player (playing or paused). */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the loaded track comes from the network. */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isRemote();
    }

    /** The track loaded in the player, or null while stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The text that names what is playing; empty when nothing is. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the track in ms, -1 when none is known. */
    public int getPosition() {
        // No position is available before prepare finishes or after a stop.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, -1 when none is known (nothing loaded, or a live stream). */
    public int getDuration() {
        // A live stream reports no length, even when prepared.
        return (prepared && !isLive()) ? player.getDuration() : -1;
    }

    /** Moves within the loaded track; a live stream cannot be moved in. */
    public void seekTo(int position) {
        if (prepared && !isLive()) {
            player.seekTo(position);
            // Screens hear the new position, because a seek made by one screen moves the others'
            // bars too.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF, and setRepeatMode below ignores the change.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, shuffle reads as SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

}
