/*
 * Runs playlist load, expand and save requests as intents queued on an IntentService worker
 * thread, and reports the results through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll it through
 * getStatus and the is* helpers. A loaded or expanded playlist is kept in a static field, which
 * the expand and save actions then read as their input. Cancel intents are acted on in
 * onStartCommand on the main thread; they flag the running loader and expander through shared
 * volatile fields.
 */
package com.mivorio.dev614087.app989995;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547612_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app989995.Audio547612.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app989995.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.mivorio.dev614087.app989995.Audio547612.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance within the process; it is written by a
     * successful load, by an expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread and reads them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Audio547612_PlaylistManager() {
        super("Audio547612_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
     */
    static Intent createLoadIntent(Context ctx, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio547612_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the store is cancelled, fails, is too old or cannot be read, and the
     * status records which case it was; only a fresh playlist is handed to AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;

        this.playlistStore = new Playlist.PlaylistLoader();

        if (this.playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                this.playlistStore.open(this, fileName);

                if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                    // Age is this timestamp, taken before open, minus the store's lastModified.
                    // With a positive max age, a negative age (lastModified ahead of now) counts
                    // as stale.
                    long timeElapsed = now - this.playlistStore.lastModified;

                    // A max age of zero or less accepts a stored playlist of any age
                    if (maxAgeMilliSecs <= 0 || (timeElapsed >= 0 && timeElapsed <= maxAgeMilliSecs)) {
                        playlist = this.playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status written by any instance, and gives UNKNOWN when the key is absent; a
     * stored name that matches no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFERENCES_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING
        // plus an error broadcast; only a successful save returns early with SAVED.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);

            if (this.playlistStore == null)
                return;

            try {
                this.playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // Each status change is mirrored to preferences, so the static queries can see it from any
        // component.
        this.status = status;
        saveStatus(PREFERENCES_STATUS, status);
    }

    private void broadcastSaved(String fileName)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is already current before the
                // next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so that receivers can tell which operation ended and how;
     * the file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts here as well as in isSaving and isExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every result goes out through this manager, so it has to exist before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader is left alone; otherwise a running or pending loader is marked
        // cancelled, and a running or pending expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null) {
            if (this.playlistStore.isRunning() || this.playlistStore.isPending()) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending())
                this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Intent broadcast;

                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to 86400000 ms, which is one day;
                // createLoadIntent always sets 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Cancellation is checked first, so a cancel that lands during a load wins
                    // even when a playlist was read.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            broadcast = new Intent();

                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the input for later expand and save
                            // actions.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Here the status extra tells the cases apart: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the store reported failure without
                        // throwing.
                        broadcast = new Intent();

                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each id names a string array resource; the four arrays are passed together
                    // to expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty file name turns the save off; a null name still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The expander starts from the current playlist's id and title,
                                // then takes its description, author, category and image before
                                // expanding.
                                this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (this.playlistExpander != null) {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                    this.playlistExpander.description = playlist.description;
                                    this.playlistExpander.author = playlist.author;
                                    this.playlistExpander.category = playlist.category;
                                    this.playlistExpander.image = playlist.image;
                                    expandedPlaylist = this.playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any playlist it built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one, so a later save
                                // action stores the expanded version.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs on the same worker thread right after the expand, and
                            // moves the status through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, fileName);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself when its inputs are valid; with no current
                // playlist or no file name, the status ends at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            // Acting here, rather than in onHandleIntent, lets the flags reach a load or expand
            // already running on the worker thread, since queued intents are handled one at a
            // time.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // stopSelf without a start id stops the service even if intents are still queued,
                // and that leads to onDestroy.
                stopSelf();
            }
        }

        // The cancel intent still passes to the superclass, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
