/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome as a local broadcast carrying the
 * file name, playlist id or status. Each status change is kept both in a volatile field and in
 * private shared preferences, so the static query methods can read the state from other components
 * without a reference to the service. The loaded or expanded playlist is held in a static field
 * that EXPAND reads and that LOAD, EXPAND and setCurrentPlaylist replace. Cancellation arrives
 * through onStartCommand on the main thread and flags the running loader or expander, which the
 * worker checks after its step.
 */
package com.mivorio.dev614087.app989995;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Intent service that loads, expands and saves playlists in the background and reports the results by local broadcasts.
public class Audio547623_PlaylistManager extends IntentService
{
    /**
     * Last status set by setStatus, read by broadcastError, the not-loaded broadcast and
     * onDestroy; volatile because the worker thread writes it while main-thread callbacks read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current job, replaced for each load or save; volatile so onStartCommand and
     * onDestroy on the main thread see the one the worker created and can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, so the broadcast helpers must not run before the service is created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio547623_PlaylistManager()
    {
        super("Audio547623_PlaylistManager");
    }

    /**
     * Every action string is this prefix plus a suffix such as action.LOAD; onHandleIntent and
     * onStartCommand compare against the same concatenation.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev614087.app989995.Audio547623.PlaylistManager.";
    }

    static Intent createLoadIntent(Context ctx, String fileName)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio547623_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so playlists requested
        // through this intent load regardless of age.
        intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; valueOf relies on the stored text being a
     * PlaylistStatus name, which holds for values written by saveStatus through name().
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences("com.mivorio.dev614087.app989995.Audio547623.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading here, and isSaving counts it as saving too, so during one
        // expand job both methods return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614087.app989995.Audio547623.PlaylistManager",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (preferences != null)
        {
            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following step or broadcast runs.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the current status name so receivers can tell which failure happened; the file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app989995.Audio547623.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns null when the loader was cancelled or failed or the file is stale, missing or
     * unreadable. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING; a failed or cancelled
     * loader returns null without changing it, so it stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
        {
            return playlist;
        }

        try
        {
            // Time is taken before open, so the age is measured from when loading began.
            long currentMilliSeconds = System.currentTimeMillis();
            playlistLoader.open(this, fileName);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed())
            {
                return null;
            }
            // Example: now 10,000 ms and last modified 4,000 ms give an age of 6,000; with a
            // maximum of 5,000 the check below marks it STALE, with 0 the check is skipped.
            long ageOfPlaylist = currentMilliSeconds - playlistLoader.lastModified;
            // A positive maximum age rejects playlists that are too old or dated in the future
            if (maxAgeMillis > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before onHandleIntent sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING plus an
     * error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // Returning here skips the error handling below, which every other path reaches.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app989995.Audio547623.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone so the write can finish; a running or pending load
        // is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can pass a null intent, for example on restart; nothing is done then.
        if (intent == null)
        {
            return;
        }
        Resources res;
        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra(
                "com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after loading, so a cancel during the load yields
            // CANCELLED_LOADING even if a playlist came back, and currentPlaylist is not replaced.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null)
            {
                // The loaded playlist becomes the source for later EXPAND and SAVE actions.
                currentPlaylist = playlist;
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev614087.app989995.Audio547623.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", fileName);
                    broadcastIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev614087.app989995.Audio547623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded, such as STALE or NOT_FOUND as set
                // by loadPlaylist.
                broadcastIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist LOAD or setCurrentPlaylist stored last.
            final Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // Each of these ids must name a string-array resource, since getStringArray throws
            // Resources.NotFoundException for an id that does not.
            int filesResId = intent.getIntExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME");
            // Only an empty file name disables saving here; a null one still requests it, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean doSave = !"".equals(fileName) && intent.getBooleanExtra(
                "com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist newPlaylist = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null && (res = getResources()) != null)
            {

                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null)
                {

                    String[] rawFiles = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // Metadata is copied from the source playlist because the expander is
                    // constructed with only its id and title.
                    playlistExpander.image = playlist.image;
                    playlistExpander.author = playlist.author;
                    playlistExpander.description = playlist.description;
                    playlistExpander.category = playlist.category;

                    newPlaylist = playlistExpander.expand(rawFiles, titles, descriptions, trackTypes).build();
                }
            }

            // Checked after expanding, so a cancel that arrived mid-expansion is reported instead
            // of publishing the result.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service is notified before currentPlaylist is replaced and the
                // EXPANDED broadcast is sent.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev614087.app989995.Audio547623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving runs only after the expanded playlist is published, and its status then
                // overrides EXPANDED.
                if (doSave)
                {
                    savePlaylist(newPlaylist, fileName);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            // savePlaylist sets SAVING again and handles a null current playlist or file name.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, fileName);
        }
        else if ((getActionPrefix() + "action.CANCEL").equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which waits
     * until earlier queued intents finish; CANCEL is acted on here so it can reach a job already
     * in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {

            String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a pending or running expander;
                // the CANCEL intent is still queued by the super call and does nothing in
                // onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
