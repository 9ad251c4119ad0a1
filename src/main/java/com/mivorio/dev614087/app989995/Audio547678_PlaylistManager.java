/*
 * Runs playlist load, save and expand jobs one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can tell other components what the service last did without binding to it. The current playlist
 * lives in a static field: loading and expanding replace it and saving reads it, so expanding
 * needs a playlist loaded or set beforehand. A cancel intent is caught in onStartCommand on the
 * main thread, so it can flag the job running on the worker thread.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio547678_PlaylistManager extends IntentService {
    /**
     * The action strings pick the branch in onHandleIntent; ACTION_CANCEL is instead acted on in
     * onStartCommand.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.action.EXPAND";
    /**
     * FILENAME_EXTRA and PLAYLIST_ID_EXTRA are also put on the outgoing broadcasts, and
     * STATUS_EXTRA carries the status name on not-loaded and error broadcasts.
     */
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RESOURCE_EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RESOURCE_EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESOURCE_EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESOURCE_EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME_EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS";
    /**
     * Set in onCreate; every result broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * ERROR_BROADCAST covers failed or cancelled loads, saves and expansions, which receivers tell
     * apart by STATUS_EXTRA.
     */
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = "com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.ERROR";

    /**
     * setStatus writes under this key and getStatus reads it back from the same preferences file.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives one service instance: load and expand store into it, save
     * and expand read it, and other classes use the getter and setter.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread touch it while the worker
     * thread uses it; the same field holds the loader for loading and for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    public Audio547678_PlaylistManager() {
        super("Audio547678_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * regardless of the age of the file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio547678_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which runs only for a max
        // age above zero.
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf only meets names that saveStatus wrote with
     * name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String savedStatus = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(savedStatus);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // Prefix shared by the action and broadcast strings above, not by the extra keys.
        return "com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.";
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Based on the persisted status, so it answers even after the service has stopped; a
        // status stays LOADING or EXPANDING until the next setStatus.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A running expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(sharedPlaylist, filename);
        } else if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Default when the extra is missing: 1000 × 3600 × 24 = 86,400,000 ms, one day;
            // createLoadIntent always sends 0 instead.
            long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, 1000L * 3600L * 24L);

            // Fails before any file access; broadcastError adds the filename only when it is
            // non-null, so an empty one is still sent.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loadPlaylist returns, so a cancel during the load drops even a
            // playlist that was read; an expander left from an earlier job in this instance counts
            // too.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            // still LOADING when the loader reports failure without throwing.
            if (playlist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }

            if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast goes out, so receivers calling getSharedPlaylist see
                // the new playlist.
                sharedPlaylist = playlist;
                loadedIntent.putExtra(FILENAME_EXTRA, filename);
                loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = sharedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // All four resource IDs must be supplied: the 0 default is not a valid resource ID,
            // and getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(FILES_RESOURCE_EXTRA, 0);
            final int titlesResId = intent.getIntExtra(TITLES_RESOURCE_EXTRA, 0);
            final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_EXTRA, 0);
            final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_EXTRA, 0);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // A null filename is not excluded here; savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                                                    intent.getBooleanExtra(SAVE_EXTRA, false);

            Playlist expandedPlaylist = null;

            // A cancel that arrived before expansion started stops the job here.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expanding so onStartCommand or onDestroy can
                    // cancel it mid-expansion.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Modes and texts are carried over so expansion does not reset shuffle,
                        // repeat, description or author.
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.description = playlist.description;
                        expander.repeatMode = playlist.repeatMode;
                        expander.author = playlist.author;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

            }

            // Checked after expand returns, so a cancel during expansion discards any result that
            // was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist. sharedPlaylist switches to it just
                // below.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if(expandedPlaylist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers already see the expanded
                    // playlist.
                    sharedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Saving moves the persisted status on to SAVING and then SAVED or ERROR_SAVING,
                // so it no longer reads EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so the flags
            // reach a job already running on the worker thread. stopSelf leads to onDestroy, where
            // IntentService quits its worker looper, so intents still queued are not handled.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Queues the intent for onHandleIntent; a cancel intent goes there too and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {

            try {

                // Taken before open so the age is measured from when loading began.
                final long start = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed() ) {
                    final long playlistAge = start - loader.lastModified;
                    // Example with the one-day default: start 100,000,000 and lastModified
                    // 10,000,000 give an age of 90,000,000 > 86,400,000, so STALE. A negative age,
                    // a modification time later than start, counts as stale too.
                    if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is set and AudioService is told before onHandleIntent checks for
                    // cancellation.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                // A missing file gets its own status and no stack trace; other IOExceptions print
                // one and report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The broadcast has no playlist id; the filename goes with it only when non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, which is why onDestroy leaves it alone while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every change goes to memory and preferences together, so the field and getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is updated before the job
                // moves on.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers run setStatus before broadcastError, as every
        // caller here does.
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
