/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every status change is also written to shared preferences, so the
 * static helpers can read the current state without a service instance. A load opens a file
 * through a loader and returns the playlist only if the file is fresh; on success the playlist is
 * stored in the static sharedPlaylist. An expand reads sharedPlaylist, rebuilds it from four
 * string-array resources, replaces it and can save it. A cancel request is handled at once on the
 * main thread by setting flags that the worker checks after each long step.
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

import static com.mivorio.dev614087.app989995.PlaylistStatus.*;

public class Audio547650_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a cancel request on the main thread and read by the worker; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences; broadcastError and broadcastPlaylistNotLoaded
     * send its name so receivers learn why the request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives service instances: it is set by a successful load or expand, or
     * through setSharedPlaylist, and it is what later expand and save requests use.
     */
    private static Playlist sharedPlaylist;

    /**
     * Request actions this service accepts, each built from the shared prefix.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // Broadcast actions
    protected static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    protected static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

    public Audio547650_PlaylistManager() {
        super("Audio547650_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per instance and used by every broadcast method.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is also created for saving, so while the status is SAVING it is not marked
        // cancelled when the service is destroyed.
        if ((status != SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            // Tell the loader to stop loading
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // Tell the expander to stop expanding
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while onHandleIntent is busy, so a cancel acts at once
        // instead of waiting in the queue behind the running job.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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

        // The cancel intent is still handed to super and queued; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(@SuppressWarnings("NullableProblems") Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Defaults to 86,400,000 ms (1000 * 60 * 60 * 24) when the extra is absent;
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000L * 60 * 60 * 24); // 1 day
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading because the main thread may have cancelled the loader
                    // mid-way; an expander field left over from an earlier cancelled expand also
                    // makes this load report CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result means the file was stale, missing or unreadable, or the
                        // loader was cancelled or failed; the status set in loadPlaylist says
                        // which, and the not-loaded broadcast carries it.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Read once into a local so the rest of the expand uses one playlist even if
                // setSharedPlaylist runs meanwhile.
                final Playlist loadedPlayList = sharedPlaylist;
                if (loadedPlayList != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = (loadedPlayList != null) ? loadedPlayList.id : null;
                    // All four resource ids must be supplied; with the default 0, getStringArray
                    // throws Resources.NotFoundException, which is not caught here.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Saving after expansion needs the flag set and a filename that is not the
                    // empty string; a missing filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean doSave = (!"".equals(intent.getStringExtra(
                            EXTRA_PLAYLIST_FILENAME)))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (loadedPlayList != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field rather than a local so onStartCommand can
                                // cancel it while expand runs.
                                expander =
                                        new Playlist.PlaylistExpander(loadedPlayList.id, loadedPlayList
                                                .title);
                                if (expander != null) {
                                    final String[] files =
                                            resources.getStringArray(filesResID);
                                    final String[] titles =
                                            resources.getStringArray(titlesResID);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResID);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResID);
                                    // These are copied so the built playlist keeps the loaded
                                    // playlist's description, author, category and image.
                                    expander.description = loadedPlayList.description;
                                    expander.author = loadedPlayList.author;
                                    expander.category = loadedPlayList.category;
                                    expander.image = loadedPlayList.image;
                                    expandedPlaylist = expander.expand(
                                            files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence: a build result is discarded if the expander
                    // reports it was cancelled.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(EXPANDED);
                            // AudioService is told first; broadcastPlaylistExpanded then replaces
                            // sharedPlaylist, and the save that follows writes the same expanded
                            // object.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (doSave) {
                                savePlaylist(expandedPlaylist, intent
                                        .getStringExtra(EXTRA_PLAYLIST_FILENAME));
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds when the request runs, which may be the
                // result of a load, an expand or setSharedPlaylist.
                setStatus(SAVING);
                savePlaylist(sharedPlaylist, intent
                        .getStringExtra(EXTRA_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Returns the playlist only when the file opened, the loader was neither cancelled nor failed,
     * and the file is fresh; otherwise returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String fileName,
                                final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the time spent opening does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.open(this, fileName);
                // If the loader was cancelled or failed, the status stays LOADING and null is
                // returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Load the playlist only if it is not stale
                    final long age = now - loader.lastModified;
                    // With maxAge 86,400,000 and a file modified two hours ago, age is 7,200,000,
                    // which is within the limit, so the status becomes FRESH. A negative age, from
                    // a timestamp later than now, counts as STALE, and maxAge of 0 or less accepts
                    // any age.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist; the early return after a
     * successful write is the only way to skip the ERROR_SAVING lines below.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored preference together so the in-process state and readStatus
     * agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev614087.app989995.Audio547650.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(Audio547650_PlaylistManager.STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(Audio547650_PlaylistManager.STATUS,
                    UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These checks use the stored status, so they reflect the last status written even after the
     * service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void putStatusPref(final String key,
                               final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev614087.app989995.Audio547650.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the following
                // broadcast and visible to readStatus callers right away.
                prefEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(final String fileName,
                                         final Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver that reacts by queuing an expand or save finds
            // this playlist.
            sharedPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is STALE, NOT_FOUND, ERROR_LOADING or, for a cancelled or failed loader,
        // LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends one error action for every failure kind; receivers tell failures apart by the status
     * extra, and the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String fileName,
                                final String playlistId) {
        // Broadcast the error
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Passes a max age of 0 so the file is loaded whatever its age.
     */
    static Intent createLoadIntent(final Context packageContext,
                                   final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                packageContext, Audio547650_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);

        return loadIntent;
    }

    /**
     * Gives other components the playlist that the next expand or save request will use.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets other components set the playlist that a later expand or save request will work on.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

}
