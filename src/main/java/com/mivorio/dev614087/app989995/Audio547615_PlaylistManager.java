package com.mivorio.dev614087.app989995;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a Playlist.
 */
public class Audio547615_PlaylistManager extends IntentService
{
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////// Shared state //////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////

    // This variable retains the current playlist in memory
    private static Playlist currentPlaylist;


    /**
     * Returns the prefix shared by the action and broadcast names. The extra names use a shorter
     * prefix without the Audio547615 segment, so senders and receivers must use the constants, not
     * this prefix.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.";
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////// Instance Actions /////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app989995.Audio547615" + ".PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.mivorio.dev614087.app989995.Audio547615" + ".PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app989995.Audio547615" + ".PlaylistManager.action.EXPAND";

    /**
     * Acted on in onStartCommand so it reaches a job that is already running. The queued copy does
     * nothing in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app989995.Audio547615" + ".PlaylistManager.action.CANCEL";

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////// Instance Extra parms ///////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // This is the maximum age in milliseconds of the file before it should be reloaded
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app989995" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    // This is the filename to load the playlist from or save the playlist to
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app989995" + ".PlaylistManager.extra.FILENAME";

    // This extra carries the name of the current status
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app989995" + ".PlaylistManager.extra.STATUS";

    // This extra carries the ID of the playlist
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app989995" + ".PlaylistManager.extra.PLAYLIST_ID";

    // This extra specifies whether the expanded playlist should be saved
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app989995" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // This extra specifies the the resource containing the filenames to be included in the expanded
    // playlist
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app989995" + ".PlaylistManager.extra.FILES_RES_ID";

    // This extra specifies the the resource containing the track titles to be included in the
    // expanded playlist
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app989995" + ".PlaylistManager.extra.TITLES_RES_ID";

    // This extra specifies the the resource containing the track descriptions to be included in the
    // expanded
    // playlist
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app989995" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // This extra specifies the the resource containing the track types to be included in the
    // expanded
    // playlist
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app989995" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////// Instance Broadcast Actions //////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////

    // This broadcast indicates that the requested playlist has
    // been loaded, and the playlist ID has been supplied
    private static final String BROADCAST_LOADED = "com.mivorio.dev614087.app989995.Audio547615" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

    // This broadcast indicates that the requested playlist was
    // not
    // loaded, and the status has been supplied
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev614087.app989995.Audio547615" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // This broadcast indicates that the requested playlist has
    // been expanded, and the playlist ID has been supplied
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev614087.app989995.Audio547615" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // This broadcast indicates that the requested playlist has
    // been saved, and the filename has been supplied
    private static final String BROADCAST_SAVED = "com.mivorio.dev614087.app989995.Audio547615" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    // This broadcast indicates that an error has occurred, and
    // the
    // status has been supplied, along with the filename or playlist ID when known
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app989995.Audio547615" + ".PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field so a cancel can reach the file while it is opening or reading.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Kept in a field so a cancel can reach the expander while it is building.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set in onCreate. Every broadcast is handed to it, so none may be sent before onCreate has
     * run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Names the worker thread after this class.
    public Audio547615_PlaylistManager()
    {
        super("Audio547615_PlaylistManager");
    }

    /**
     * This attempts to load a playlist from a local file. If the max age specified is greater than
     * zero, and the file is older than the max age, the file is not loaded from cache and null is
     * returned. Otherwise the playlist is loaded from the cached file if it
     * exists <br>
     * <br>
     * Parameters: <li><code>filename</code> the filename of the cached file <li><code>maxAgeMS</code>
     * the maximum age of the cache file in milliseconds
     * 
     * @return The Playlist instance if successful, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        Playlist newPlaylist = null;
        // Stored in the field before opening, so onStartCommand or onDestroy can set its state
        // to CANCELLED mid-load.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // No need to load it if cancelled or interrupted
                if (!(playlistFile.isCancelled() || playlistFile.isFailed()))
                {
                    // Determine if the file is newer than the max age

                    long fileAge = now - playlistFile.lastModified;
                    // If a max age is set and the file is older than it, don't load it
                    if ((maxAgeMS > 0) && ((fileAge < 0) || (fileAge > maxAgeMS)))
                    {
                        // Example: a maxAgeMS of 3600000 and a file modified 7200000 ms ago gives
                        // STALE. A modification time in the future (negative age) is also stale. A
                        // maxAgeMS of 0 or less skips this check.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // If getPlaylist throws IOException, newPlaylist stays null and the
                        // status becomes ERROR_LOADING.
                        newPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Inform the audio service of the loaded playlist
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay above the IOException catch, because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is stale, missing, failed, cancelled or interrupted. On cancel or
        // interrupt, no status is set here.
        return newPlaylist;
    }

    /**
     * This gets the current status.
     * 
     * @return The stored PlaylistStatus, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Reads the persisted value rather than the instance field, so any component can call it
        // without a running service instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be a PlaylistStatus constant name, as putStatus writes it.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////// Create Different Types of intents for the service //////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent service = new Intent(ACTION_LOAD, null, context, Audio547615_PlaylistManager.class);
        service.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so any cached file is loaded whatever its age.
        service.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return service;
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////// requests and receives status //////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This sets the current status and stores it in the shared preferences
     * 
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds the broadcasts and the preference feeds readStatus in other components,
        // so both must stay in step.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String field, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(field, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This gets the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        // Static, so the playlist outlives each service instance and is shared with callers in the
        // same process.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio547615_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These query the persisted status, so they reflect the last status any instance wrote, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status= readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status= readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status== PlaylistStatus.EXPANDING);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////// Manage Service lifecycle //////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An open or read in progress is cancelled only when not saving. The expander is cancelled
        // regardless.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null) if (playlistFile.isRunning() || playlistFile.isPending())
            {
                // interrupt loading from input stream
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // interrupt expanding
        if (playlistExpander != null) if (playlistExpander.isPending() || playlistExpander.isRunning())
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (one day) applies only when the extra is missing.
                // createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is reported as ERROR_LOADING without touching the file
                // system.
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the null test because a cancelled load also returns null and
                    // would otherwise be reported as NOT_LOADED.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else if (playlist != null)
                    {
                        // Broadcast that the playlist is now loaded and ready
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers calling getCurrentPlaylist get the
                        // new playlist.
                        Audio547615_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load. Without one, the
                // request fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    Playlist newPlaylist = null;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // during expand or build.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                // Copies the naming fields so the expanded playlist keeps the
                                // source playlist's folder, description, author and category.
                                playlistExpander.name = playlist.folder;
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel during expansion is reported as
                    // cancelled even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Inform the audio service that the playlist was expanded
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers see the expanded playlist.
                            Audio547615_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                        {
                            // Saving sets SAVING and then SAVED or ERROR_SAVING, so the final
                            // status reflects the save, not EXPANDED.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current in memory. If none is loaded, the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null or empty filename and an IOException all fall through to the
        // single ERROR_SAVING path below.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returns early so a successful save does not reach the error path.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread even while onHandleIntent is busy, so the
                // flag and the cancels here reach a job already running.
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the cancellation of any open,
                // read or expansion.
                stopSelf();
            }
        }
        // Still passed on, so the CANCEL intent is queued and later reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
