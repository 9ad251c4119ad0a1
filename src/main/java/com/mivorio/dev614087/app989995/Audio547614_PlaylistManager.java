/*
 * Runs playlist work (loading a file, expanding a playlist from string-array resources, saving it)
 * one intent at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. The static lastPlaylist links the tasks: LOAD and EXPAND store their result there,
 * and later EXPAND and SAVE intents read from it, so a LOAD or setLastPlaylist call must come
 * first. Each status change goes through setStatus, which keeps an in-memory copy and also commits
 * it to private SharedPreferences; readStatus and the isLoading-style helpers read that file from
 * any context. A CANCEL intent is handled in onStartCommand on the main thread, where it sets
 * flags that the worker checks after each load or expand.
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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio547614_PlaylistManager extends IntentService {
    /**
     * The name given to the superclass is used for the worker thread that IntentService creates.
     */
    public Audio547614_PlaylistManager() {
        super("Audio547614_PlaylistManager");

        // Only the in-memory status starts as UNKNOWN; the value persisted in SharedPreferences
        // keeps whatever was last committed until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile to make the write visible across threads.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    /**
     * Each task replaces these with a new instance, and onStartCommand and onDestroy reach them
     * from the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it survives from one service instance to the next; it is the input to EXPAND and
     * SAVE.
     */
    private static Playlist lastPlaylist;

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     */
     static Intent createLoadIntent(Context context, final String filename) {
        // A max age of 0 makes loadPlaylistFile skip the staleness test, so the file loads however
        // old it is.
        return new Intent("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.action.LOAD", null,
                context, Audio547614_PlaylistManager.class).putExtra(
                "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", filename)
                 .putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    }

    /**
     * Returns null whenever no playlist is produced (cancelled, failed, stale, not found or an I/O
     * error), and setStatus records which case happened; only a FRESH load notifies AudioService.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxage) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward its age.
                final long now = System.currentTimeMillis ();

                loader.open (this, filename);

                // A cancelled or failed loader that throws nothing leaves the status at LOADING,
                // which the caller set, and the method returns null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the default max age of 86,400,000 ms and a file last modified
                    // two days ago, modified is 172,800,000, which is greater than maxage, so the
                    // status becomes STALE and null is returned; a negative value means a
                    // modification time in the future, which is also treated as stale.
                    final long modified = (now - loader.lastModified);

                    // A max age of 0 or less means the file never goes stale
                    if (maxage > 0 && (modified < 0 || modified > maxage)) {
                        setStatus (PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);

                        setStatus (PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException notfoundex) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one.
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();

                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /*
        Reads the last status of the playlist manager from its private SharedPreferences
        file, so the state of running and finished playlist tasks can be checked from
        anywhere.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String status_str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name ());

                // valueOf throws on a string that is not a constant name, so the key should only
                // be written through saveStatus, which stores name().
                result = PlaylistStatus.valueOf(status_str);
            }
        }

        return result;
    }

    /**
     * Returns the prefix shared by the action and broadcast names; the extra keys use a shorter
     * prefix without the Audio547614 part.
     */
    public static String getPrefix() { return "com.mivorio.dev614087.app989995.Audio547614.PlaylistManager."; }

    static void setLastPlaylist(final Playlist playlist) {
        Audio547614_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * plus an error broadcast; an IOException from save ends the same way.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean done = false;

        if (playlist != null && filename != null && !"".equals (filename)) {

            // SAVING is set before the write so isSavingOrExpanding reports it, and so onDestroy
            // leaves this loader running.
            setStatus (PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader (playlist);
            if (loader != null) {
                try {
                    loader.save (this, filename);

                    setStatus (PlaylistStatus.SAVED);

                    broadcastPlaylistSaved (filename);

                    done = true;
                } catch (IOException ex) {
                    ex.printStackTrace ();
                }
            } else {
                return;
            }
        }

        if (!done) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the status extras of broadcasts and the check in onDestroy, while the
     * persisted copy serves the static readers.
     */
    private void setStatus(final PlaylistStatus newstatus) {
        status = newstatus;

        saveStatus("STATUS", newstatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent completed = new Intent();

        completed.setAction("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_SAVED");
        completed.addCategory(Intent.CATEGORY_DEFAULT);

        completed.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(completed);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the current field value, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistid) {
        final Intent error = new Intent();

        error.setAction("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);

        error.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            error.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", filename);

        if (playlistid != null)
            error.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.PLAYLIST_ID", playlistid);

        broadcastManager.sendBroadcast(error);
    }

    static Playlist getLastPlaylist() {
        return Audio547614_PlaylistManager.lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus last_status = readStatus(context);

        return (last_status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus last_status = readStatus(context);

        // EXPANDING counts as loading here as well as in isExpanding and isSavingOrExpanding.
        return last_status == PlaylistStatus.LOADING || last_status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus last_status = readStatus (context);

        return (last_status == PlaylistStatus.SAVING || last_status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so the broadcast helpers can count on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; a pending or running loader is cancelled by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.action.LOAD".equals(action)) {
                setStatus (PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME");
                // When the extra is absent the max age is one day; createLoadIntent always passes
                // 0.
                final long maxage = intent.getLongExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        TimeUnit.DAYS.toMillis(1));

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxage);
                } else {
                    setStatus (PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // Cancellation is checked after the load and wins over its result, so a playlist
                // that did load is dropped and CANCELLED_LOADING is reported.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent completed = new Intent();

                        completed.setAction("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        completed.addCategory(Intent.CATEGORY_DEFAULT);

                        // Storing the result makes it the source for the next EXPAND or SAVE
                        // intent.
                        setLastPlaylist(playlist);

                        completed.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", filename);
                        completed.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(completed);
                    }
                } else {
                    final Intent error = new Intent();

                    error.setAction("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    error.addCategory(Intent.CATEGORY_DEFAULT);

                    // The STATUS extra tells receivers why: for example STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    error.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS", status.name ());
                    error.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(error);
                }

            } else if ("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus (PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copied into a local once so that later calls to setLastPlaylist cannot change
                // the source partway through the expansion.
                final Playlist source = lastPlaylist;
                String playlist_id = null;
                boolean save = false;
                String save_filename = null;

                if (source != null) {
                    // Each of the four ids defaults to 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException unless the intent
                    // supplies all four.
                    int files_res_id =
                            intent.getIntExtra ("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id =
                            intent.getIntExtra ("com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id =
                            intent.getIntExtra (
                                    "com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypes_res_id =
                            intent.getIntExtra (
                                    "com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    save_filename = intent.getStringExtra (
                            "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    save = !"".equals (save_filename) &&
                            intent.getBooleanExtra ("com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    playlist_id = source.id;

                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist_id);
                        return;
                    } else {
                        final Resources resources = this.getResources ();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander (source.id,
                                    source.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray (files_res_id);
                                final String[] titles = resources.getStringArray (titles_res_id);
                                final String[] descriptions = resources.getStringArray (descriptions_res_id);
                                final String[] track_types = resources.getStringArray (trackTypes_res_id);

                                // The metadata comes from the source playlist, while the track
                                // lists come from the four resource arrays.
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.category = source.category;
                                expander.image = source.image;

                                playlist = expander.expand (files, titles,
                                        descriptions, track_types).build();
                            }
                        }
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);

                    broadcastError (null, null);

                    return;
                }

                // Like the load path, cancellation is checked after the work is done and discards
                // the expanded result.
                if ((expander != null && expander.isCancelled())) {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError (null, playlist_id);

                    return;
                }

                if (playlist != null) {
                    // EXPANDED is set first; a save that follows moves the status on to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    setStatus (PlaylistStatus.EXPANDED);

                    // Receives the expanded result, not the source playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent completed = new Intent();

                        completed.setAction("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        completed.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the source, so a later SAVE intent writes
                        // the expanded version.
                        setLastPlaylist(playlist);

                        completed.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(completed);
                    }

                    if (save) {
                        // The save runs in the same onHandleIntent call, after the
                        // PLAYLIST_EXPANDED broadcast has gone out.
                        savePlaylist(playlist, save_filename);
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);

                    broadcastError (null, playlist_id);
                }
            } else if ("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.action.SAVE".equals(action)) {
                setStatus (PlaylistStatus.SAVING);

                // Saves whatever LOAD or EXPAND stored last; if that is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = lastPlaylist;
                final String savefile = intent.getStringExtra(
                        "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME");

                savePlaylist (playlist, savefile);
            } else if ("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread as soon as the intent arrives; in onHandleIntent it
            // would only run once the queued work before it had finished.
            if ("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels again whatever is still
                // pending or running.
                stopSelf ();
            }
        }

        // The superclass still queues the intent, which is why onHandleIntent has an empty branch
        // for CANCEL.
        return super.onStartCommand (intent, flags, startId);
    }
}
