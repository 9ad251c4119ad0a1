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

public class Audio547745_PlaylistManager extends IntentService {
  /**
   * This string is both the SharedPreferences file name for the status and the root of every
   * action and broadcast name, so changing it orphans the stored status and breaks receivers.
   */
  private static final String PLAYLIST_MANAGER = "com.mivorio.dev614087.app989995.Audio547745.PlaylistManager";
  private static final String PLAYLIST_MANAGER_BROADCASTS_PREFIX = PLAYLIST_MANAGER + ".broadcast.";
  /**
   * Extras use a separate prefix without "Audio547745", so they do not start with
   * getActionPrefix().
   */
  private static final String PLAYLIST_MANAGER_EXTRAS_PREFIX = "com.mivorio.dev614087.app989995.PlaylistManager.extra.";

  private static final String KEY_STATUS = "STATUS";

  private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRAS_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRAS_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRAS_PREFIX + "STATUS";
  private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRAS_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRAS_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String ACTION_CANCEL = PLAYLIST_MANAGER + ".action.CANCEL";
  private static final String ACTION_EXPAND = PLAYLIST_MANAGER + ".action.EXPAND";
  private static final String ACTION_LOAD = PLAYLIST_MANAGER + ".action.LOAD";
  private static final String ACTION_SAVE = PLAYLIST_MANAGER + ".action.SAVE";

  private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCASTS_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCASTS_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCASTS_PREFIX + "ERROR";

  /**
   * Static, so the playlist outlives each service instance for as long as the process lives, and
   * the static getters work without a running service.
   */
  private static Playlist m_currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the IntentService worker thread.
   */
  private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader m_loadFileTask;
  private volatile Playlist.PlaylistExpander m_expandTask;
  /**
   * Set only by the cancel intent and never reset here, so later work in this instance also
   * reports cancellation.
   */
  private volatile boolean m_cancelled;
  private LocalBroadcastManager m_broadcastManager;

  public Audio547745_PlaylistManager() {
    super("Audio547745_PlaylistManager");
  }

  /**
   * Passes a max age of 0, which turns off the staleness check in loadPlaylist.
   */
  static Intent createLoadIntent(final Context a_context, final String a_filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, a_context, Audio547745_PlaylistManager.class);

    // Set the filename we want to load
    intent.putExtra(EXTRA_FILENAME, a_filename);
    // Set the max age for this filename, default is 24 hours. Pass 0 if you don't care how old the file is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    // Return the intent to invoke
    return intent;
  }

  /**
   * Returns null when the file is missing, stale, unreadable, cancelled or failed. On cancel or
   * failure without an exception, the status stays as the caller left it (LOADING).
   */
  private Playlist loadPlaylist(final String a_filename, final long a_maxAgeMillis) {
    // Make sure we have a load file task
    m_loadFileTask = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (m_loadFileTask != null) {
      try {
        // Age is measured from a time taken before open(), so time spent opening does not add to
        // it.
        final long now = System.currentTimeMillis();

        // Set our load file task to our filename
        m_loadFileTask.open(this, a_filename);

        if (!m_loadFileTask.isCancelled() && !m_loadFileTask.isFailed()) {
          // Example: with a max age of 86,400,000 ms (24 h), a file modified 90,000,000 ms ago is
          // STALE. A negative age (modified in the future) is also treated as stale.
          final long ageOfFile = now - m_loadFileTask.lastModified;
          // If we have an age specified for file's being too old to use...
          if (a_maxAgeMillis > 0) {
            // If we have no age or the age of the file is greater than the maximum allowed...
            if (ageOfFile < 0 || ageOfFile > a_maxAgeMillis) {
              // Don't continue, the playlist is too old.
              setStatus(PlaylistStatus.STALE);
              return playlist;
            }
          }
          // Load the playlist from the file
          playlist = m_loadFileTask.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent checks for cancellation, so it
          // can hear of a playlist that is then reported as cancelled.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * A stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper a_context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Try to get the shared preferences for our playlist manager
    final SharedPreferences prefs = a_context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    // If we have the shared preferences
    if (prefs != null) {
      // See if the status exists
      if (prefs.contains(KEY_STATUS)) {
        // Read the status for the last file that was loaded
        status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * All action and broadcast names begin with this, so a receiver can match on it.
   */
  public static String getActionPrefix() {
    return PLAYLIST_MANAGER + '.';
  }

  static void setCurrentPlaylist(final Playlist a_playlist) {
    m_currentPlaylist = a_playlist;
  }

  private void savePlaylist(final Playlist a_playlist, final String a_filename) {
    // Don't try to save null playlist or to save using a blank filename
    if (a_playlist == null || a_filename == null || "".equals(a_filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(a_filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The save task reuses m_loadFileTask, so onDestroy and the cancel path see a write as the
      // current file task.
      m_loadFileTask = new Playlist.PlaylistLoader(a_playlist);
      if (m_loadFileTask != null) {
        try {
          // Save the playlist to the target filename specified in the intent
          m_loadFileTask.save(this, a_filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(a_filename);
        }
        catch (final IOException e) {
          e.printStackTrace();
          // Attempts to save the playlist failed
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(a_filename, null);
        }
      }
    }
  }

  /**
   * Keeps the in-memory and persisted status in step. It must run before broadcastError, which
   * reads m_status.
   */
  private void setStatus(final PlaylistStatus a_status) {
    m_status = a_status;
    storeStatus(KEY_STATUS, a_status);
  }

  private void broadcastPlaylistSaved(final String a_filename) {
    final Intent outgoingIntent = new Intent();
    outgoingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outgoingIntent.putExtra(EXTRA_FILENAME, a_filename);
    // m_broadcastManager is set in onCreate, so these helpers must not run before it.
    // LocalBroadcastManager delivers only within this process.
    m_broadcastManager.sendBroadcast(outgoingIntent);
  }

  /**
   * commit() writes synchronously on the worker thread, so the static is*() checks see the new
   * status once this returns.
   */
  private void storeStatus(final String a_key, final PlaylistStatus a_status) {
    // Try to get the shared preferences for our playlist manager
    final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    // If we have the shared preferences
    if (prefs != null) {
      // Get an editor for editing the preferences
      final SharedPreferences.Editor edit = prefs.edit();
      // If we have an editor
      if (edit != null) {
        // Store the status using the key passed to us
        edit.putString(a_key, a_status.name());
        // Apply the changes to the prefs
        edit.commit();
      }
    }
  }

  private void broadcastError(final String a_filename, final String a_playlistId) {
    final Intent outgoingIntent = new Intent();
    outgoingIntent.setAction(BROADCAST_ERROR);
    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outgoingIntent.putExtra(EXTRA_STATUS, m_status.name());

    if (a_filename != null) outgoingIntent.putExtra(EXTRA_FILENAME, a_filename);
    if (a_playlistId != null) outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, a_playlistId);
    m_broadcastManager.sendBroadcast(outgoingIntent);
  }

  static Playlist getCurrentPlaylist() {
    return m_currentPlaylist;
  }

  /**
   * These read the persisted status, so callers can query it without binding to the service. The
   * status may be left over from an earlier run.
   */
  static boolean isExpanding(final ContextWrapper a_context) {
    return readStatus(a_context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper a_context) {
    final PlaylistStatus status = readStatus(a_context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper a_context) {
    final PlaylistStatus status = readStatus(a_context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    m_broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * While saving, the file task is left running so a write is not cut off. The expand task is
   * cancelled in any state.
   */
  @Override
  public void onDestroy() {
    // If we aren't saving...
    if (m_status != PlaylistStatus.SAVING) {
      // If we have a load file task that is running or waiting...
      if (m_loadFileTask != null && (m_loadFileTask.isRunning() || m_loadFileTask.isPending())) {
        // Cancel the load file task
        m_loadFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // If we have an expand task...
    if (m_expandTask != null) {
      // If it is running or waiting...
      if (m_expandTask.isRunning() || m_expandTask.isPending()) {
        // Interrupt it
        m_expandTask.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent a_workIntent) {
    if (a_workIntent != null) {
      final String action = a_workIntent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        // Get the parameters
        final String filename = a_workIntent.getStringExtra(EXTRA_FILENAME);
        // The default applies only when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms.
        // createLoadIntent always supplies 0.
        final long maxAgeMillis = a_workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        if (filename != null && !"".equals(filename)) {
          // Create playlist and load it from the file.
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // If we aren't cancelled and neither the load task nor the expand task was cancelled...
          if (!m_cancelled && (m_loadFileTask == null || !m_loadFileTask.isCancelled()) && (m_expandTask == null || !m_expandTask.isCancelled())) {
            // If the playlist was loaded...
            if (playlist != null) {
              if (playlist != null) {
                // Set the outgoing intent action
                final Intent outgoingIntent = new Intent();
                outgoingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set the current playlist.
                m_currentPlaylist = playlist;

                // Return the filename to start with and the id of the playlist loaded.
                outgoingIntent.putExtra(EXTRA_FILENAME, filename);
                outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                // Broadcast the intent.
                m_broadcastManager.sendBroadcast(outgoingIntent);
              }
            }
            // Otherwise the playlist isn't loaded...
            else {
              // Set the outgoing intent action
              final Intent outgoingIntent = new Intent();
              outgoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status loadPlaylist left, e.g. STALE, NOT_FOUND or ERROR_LOADING, so
              // receivers can tell why.
              outgoingIntent.putExtra(EXTRA_STATUS, m_status.name());
              outgoingIntent.putExtra(EXTRA_FILENAME, filename);

              // Broadcast the intent.
              m_broadcastManager.sendBroadcast(outgoingIntent);
            }
          }
          // Otherwise we were cancelled...
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        // Otherwise we didn't get a filename
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Try to get the current playlist
        final Playlist basePlaylist = m_currentPlaylist;
        if (basePlaylist != null) {
          Playlist expandedPlaylist = null;
          final String basePlaylistId = basePlaylist.id;

          // Get the resources for the file names, titles and descriptions.
          final int filesResId = a_workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = a_workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = a_workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = a_workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String expandedFileName = a_workIntent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test. savePlaylist then rejects it with
          // ERROR_SAVING.
          final boolean saveExpandedPlaylist = !"".equals(expandedFileName) && a_workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // If we were cancelled...
          if (m_cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          // Otherwise if we have a base playlist...
          else {
            if (basePlaylist != null) {
              // Try to get the resources
              final Resources resources = getResources();
              // If we did...
              if (resources != null) {
                m_expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                // If the expand task isn't null...
                if (m_expandTask != null) {
                  // Read the files, titles, descriptions and track types for the expanded playlist
                  final String[] files = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descriptionsResId);
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // Set the image, description, author and category to the base playlist's values
                  m_expandTask.image = basePlaylist.image;
                  m_expandTask.description = basePlaylist.description;
                  m_expandTask.author = basePlaylist.author;
                  // Copies the base playlist's metadata so the expanded playlist keeps its image,
                  // description, author and category.
                  m_expandTask.category = basePlaylist.category;
                  // Expand the playlist and get the expanded playlist
                  expandedPlaylist = m_expandTask.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // If we have an expand task that was cancelled...
          if (m_expandTask != null && m_expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
          // Otherwise if we have an expanded playlist...
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              final Intent outgoingIntent = new Intent();

              outgoingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before broadcasting, so receivers fetching the current playlist get the
              // expanded one.
              m_currentPlaylist = expandedPlaylist;
              outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              m_broadcastManager.sendBroadcast(outgoingIntent);
            }

            // If the expanded playlist should be saved...
            if (saveExpandedPlaylist) {
              // Save the playlist
              savePlaylist(expandedPlaylist, expandedFileName);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        }
        // Otherwise we don't have a base playlist to expand
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Set here so isSavingOrExpanding reports true before savePlaylist validates its
        // arguments.
        setStatus(PlaylistStatus.SAVING);
        final String filename = a_workIntent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(m_currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do, cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * This runs on the main thread as soon as the intent arrives. IntentService queues intents for
   * onHandleIntent, so cancelling there would wait behind the running task.
   */
  @Override
  public int onStartCommand(final Intent a_intent, final int a_flags, final int a_startId) {
    // If we got an intent and it is the cancel intent
    if (a_intent != null && ACTION_CANCEL.equals(a_intent.getAction())) {
      // Then we've been cancelled
      m_cancelled = true;
      // If we have a load task...
      if (m_loadFileTask != null) {
        // Tell it to cancel
        m_loadFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // If we have an expand task...
      if (m_expandTask != null) {
        // Interrupt it
        m_expandTask.cancel();
      }
      // Stop the service
      stopSelf();
    }
    // Let our superclass do something too
    return super.onStartCommand(a_intent, a_flags, a_startId);
  }
}
