/*
 * An IntentService that loads, expands and saves one playlist in the background, reporting each
 * outcome through local broadcasts and a status kept both in a field and in shared preferences.
 * onHandleIntent runs LOAD, EXPAND and SAVE one at a time on the worker thread. CANCEL is caught
 * earlier in onStartCommand on the main thread, so it can flag the loader or expander that is
 * running. LOAD fills the static currentPlaylist from a file through PlaylistLoader, EXPAND builds
 * a new playlist from it plus four string-array resources, and SAVE writes currentPlaylist back to
 * a file. Static helpers read the stored status so callers can check progress without this
 * instance.
 */
package com.mivorio.dev614087.app989995;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app989995.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app989995.Playlist.PlaylistLoader;
import com.mivorio.dev614087.app989995.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547624_PlaylistManager extends IntentService {
    /**
     * Action strings the service accepts; ACTION_CANCEL still reaches the work queue but does
     * nothing there.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.action.CANCEL";

    /**
     * Keys for intent extras, shared by incoming commands and outgoing broadcasts; EXTRA_STATUS
     * carries a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding only the "STATUS" key, written by saveStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app989995.Audio547624.PlaylistManager";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read or
     * cancel them on the main thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so after a cancel every later LOAD or EXPAND handled by this instance
     * reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status; broadcastError reads this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance; LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;


    public Audio547624_PlaylistManager() {
        super("Audio547624_PlaylistManager");
    }

    /**
     * Broadcast actions are this prefix plus a suffix such as "broadcast.ERROR", so receivers must
     * register the full string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.";
    }

    /**
     * Reads the stored status rather than the field, so it answers from any context even when no
     * instance of the service exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio547624_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // While SAVING, playlistLoader is the one savePlaylist created, so it is left alone and
        // the save is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
            playlistLoader.state = LoaderState.CANCELLED;  // cancel it
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent would only see this intent after the current job
            // finished; the flags make the running job's result be discarded.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();

            }
        }

        // The super call still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, which is 24 hours; a value of 0 turns
                // the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playList = null;
                // A null or empty filename fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    playList = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any cancel flag discards the result, even a playlist that did load, and
                // currentPlaylist is left as it was.
                if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) )) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);  // basically ignore results if cancelled
                    broadcastError(filename, null);
                } else if (playList == null) {
                    // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                    // the loader reported failure; the status name lets receivers tell these
                    // apart.
                    Intent bIntent = new Intent();
                    bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra(EXTRA_STATUS, status.name());
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bIntent);
                } else {
                    if (playList != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playList;

                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                        broadcastManager.sendBroadcast(bIntent);

                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                Playlist playList = null;

                if (loadedPlaylist != null) {
                    int filesArrayId, titlesArrayId, descriptionsArrayId, trackTypesArrayId;
                    // Each id must name a string-array resource; missing extras default to 0.
                    filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check, so saveAfter can be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {

                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander gets the loaded playlist's id, title and metadata,
                                // and its tracks come from the four parallel resource arrays.
                                playlistExpander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesArrayId);
                                    String[] titles = resources.getStringArray(titlesArrayId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                    String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                                    playlistExpander.description = loadedPlaylist.description;
                                    playlistExpander.image = loadedPlaylist.image;
                                    playlistExpander.author = loadedPlaylist.author;
                                    playlistExpander.category = loadedPlaylist.category;

                                    playList = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that lands during expand or build is caught here, and its result
                    // is discarded.
                    if ((playlistExpander != null && playlistExpander.isCancelled()) ) {  // cancelled already
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;

                    } else {
                        if (playList != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before receivers get the broadcast.
                            AudioService.onPlaylistExpanded(playList);

                            //broadcast playlist expanded action
                            if (playList != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // writes the expanded version.
                                currentPlaylist = playList;
                                bIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                                broadcastManager.sendBroadcast(bIntent);
                            }
                            // The save runs on this same worker thread, moving status from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfter) {  // save it

                                savePlaylist(playList, filename);

                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                        }
                    }
                } else {
                    // No loaded playlist to expand, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before opening, so time spent in open does not add to the age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.lastModified;

                    // maxAge of 0 or below skips the check; a negative age, meaning a file dated
                    // in the future, counts as stale. Example: maxAge 86400000 and a file modified
                    // 25 hours ago gives age 90000000, which exceeds maxAge, so the status is
                    // STALE and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // The playlist is read only when the file is fresh enough, and
                        // AudioService hears of it before the caller broadcasts.
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }

                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException because FileNotFoundException is its subclass, which
                // gives a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Each change goes to both the field and the preferences, so readStatus in other components
     * matches what broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error path at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from LOAD, which is why onDestroy checks for SAVING before
            // cancelling it.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The return skips the error status and broadcast below, so only failures
                    // reach them.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for invalid input or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status name comes from the field, so callers set the status before broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void saveStatus(final String key, PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is in the preferences before the
                // caller goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0 as the maximum age turns off the staleness check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio547624_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
