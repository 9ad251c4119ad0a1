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
 * Handles load, expand and save intents one at a time on a worker thread. The status is also
 * written to shared preferences so that other components can read it through the static readStatus
 * helpers.
 */
public class Audio547632_PlaylistManager extends IntentService {
	public static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev614087.app989995.Audio547632.PlaylistManager.broadcast.";
	public static final String ACTION_PREFIX = "com.mivorio.dev614087.app989995.Audio547632.PlaylistManager.action.";
	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/** Intent action that cancels running load and expand work. */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	/** Intent action that expands the current playlist from string array resources. */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	/** Intent action that saves the current playlist. */
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	/** Id (type String) of the playlist. */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.PLAYLIST_ID";
	/** Intent action that loads a playlist from a local file. */
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	/** Playlist file name, type String. */
	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME";
	/** Status to export in failure results */
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS";
	/** Maximum age in milliseconds (type long) of the saved copy of the playlist.
	 *  Zero or less disables the check. */
	public static final String EXTRA_MAX_AGE_MILISECS = "com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Resource id (type int) of the string array holding the media files. */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID";
	/** Resource id (type int) of the string array holding the titles for each media file. */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource id (type int) of the string array holding the descriptions for each media file. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource id (type int) of the string array holding the track type for each media file. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** If true, save after expanding. */
	public static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Name of the preferences file holding the status. */
	private static final String PREFS_NAME = "com.mivorio.dev614087.app989995.Audio547632.PlaylistManager";
	/** Preference key of the status. */
	private static final String PREF_STATUS = "STATUS";
	/** 24hrs */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;
	/**
	 * Static, so the playlist outlives this service instance between intents and is visible
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader filePlaylistTask;
	private volatile Playlist.PlaylistExpander expandPlaylistTask;
	private LocalBroadcastManager broadcastManager;	
		
	public Audio547632_PlaylistManager() {
		super("Audio547632_PlaylistManager");
	}
	
	/**
	 * Creates the intent used to signal a load action to the PlaylistManager IntentService.
	 * Pass the resulting intent object to startService() to initiate a load request.
	 * <pre class="prettyprint">
	 * Intent loadIntent = Audio547632_PlaylistManager.createLoadIntent(this, "playlist.dat");
	 * startService(loadIntent);
	 * </pre>
	 * @param contextWrapper The application's context.
	 * @param fileName The file name of the playlist file to load.
	 * @return The resulting intent object.
	 */
	static Intent createLoadIntent(final Context contextWrapper,
			final String fileName) {
		Intent result = new Intent(ACTION_LOAD,
				null, contextWrapper,
				Audio547632_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent would
		// fall back to the 24-hour default.
		result.putExtra(EXTRA_MAX_AGE_MILISECS, 0L);
		return result;
	}
	
	/**
	 * Loads local copy of the playlist.
	 * @param filename Filename of the playlist to load.
	 * @param maxAgeMilisecs Maximum number of milliseconds past update time of playlist.
	 * @return The loaded playlist, or <code>null</code> if it is too old or could not be read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilisecs) {
		Playlist result = null;
		
		this.filePlaylistTask = new Playlist.PlaylistLoader();
		if (filePlaylistTask == null) {
			return null;
		} // if
		
		try {
			// The time is taken before the read, so time spent reading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			filePlaylistTask.open(this, filename);
			// On a cancelled or failed read the status is left unchanged. In the load path it
			// stays LOADING.
			if (filePlaylistTask.isCancelled() || filePlaylistTask.isFailed()) {
				return null;
			} else if (maxAgeMilisecs > 0 && (now - filePlaylistTask.lastModified < 0 || now - filePlaylistTask.lastModified > maxAgeMilisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} // if
			result = filePlaylistTask.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified only for a fresh, successfully read playlist.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} // try
		
		return result;
	}

	private void putStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				prefsEditor.commit();
			} // if
		} // if
	} // putStatus

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Without a stored value the status is UNKNOWN.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		} // if
		return result;
	} // readStatus
	
	/** Returns the common prefix of this service's names. */
	public static String getActionPrefix() {
		// This is the shared start of ACTION_PREFIX and ACTION_BROADCAST_PREFIX. The EXTRA_ keys
		// do not use it.
		return "com.mivorio.dev614087.app989995.Audio547632.PlaylistManager.";
	} // getActionPrefix
	
	static void setCurrentPlaylist(final Playlist playList) {
		currentPlaylist = playList;
	} // setCurrentPlaylist
	
	private void broadcastError(final String file, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so setStatus must run before this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			intent.putExtra(EXTRA_FILENAME, file);
		} // if
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} // if
		broadcastManager.sendBroadcast(intent);
	} // broadcastError

	/**
	 * Notifies receivers of a successful playlist save operation.
	 * 
	 * @param filename Filename of the saved playlist.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistSaved

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		// EXPANDING counts as saving, just as isLoading counts it as loading.
		return stat == PlaylistStatus.SAVING
				|| stat == PlaylistStatus.EXPANDING;
	} // isSaving
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Bad input is rejected before the status becomes SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} // if
		// SAVING must be set before the write starts. onDestroy checks it and then leaves the
		// write running instead of marking the task cancelled.
		setStatus(PlaylistStatus.SAVING);
		filePlaylistTask = new Playlist.PlaylistLoader(playlist);
		if (filePlaylistTask == null) {
			return;
		} // if
		try {
			filePlaylistTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(filename, null);
		} // try
	} // savePlaylist
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // getCurrentPlaylist

	/** Records the status and stores it in the preferences. */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	} // setStatus
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	} // isExpanding
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate
	
	@Override
	public void onDestroy() {
		// Loading is cancelled here, but a save that is underway is not.
		if (status != PlaylistStatus.SAVING &&
			filePlaylistTask != null &&
			(filePlaylistTask.isRunning() || filePlaylistTask.isPending()))	{
				filePlaylistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} // if
		if (expandPlaylistTask != null &&
				(expandPlaylistTask.isRunning() || expandPlaylistTask.isPending())) {
			expandPlaylistTask.cancel();
		} // if
		super.onDestroy();
	} // onDestroy
	
	
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING
				|| stat == PlaylistStatus.EXPANDING;
	} // isLoading
	

	/**
	 * Runs on the service's worker thread; results are reported through local broadcasts.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		} // if
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set first, so every outcome below overwrites it with a final status.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the 24-hour limit applies.
			final long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILISECS, DEFAULT_MAX_AGE_MILLISECONDS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} // if
			final Playlist playlist = loadPlaylist(filename, maxAgeMilisecs); 
			// The cancelled flag is set in onStartCommand on the main thread. It is never reset,
			// so it stays true for the rest of this service instance.
			if (cancelled || (filePlaylistTask != null && filePlaylistTask.isCancelled()) ||
					(expandPlaylistTask != null && expandPlaylistTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} // if
			if (playlist != null) {
				if (playlist != null) {
					Intent bCast = new Intent();
					bCast.setAction(BROADCAST_PLAYLIST_LOADED);
					bCast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is updated before the broadcast, so receivers calling
					// getCurrentPlaylist get the new one.
					Audio547632_PlaylistManager.currentPlaylist = playlist;
					bCast.putExtra(EXTRA_FILENAME, filename);
					bCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bCast);
				} // if
			} else {
				Intent bCast = new Intent();
				bCast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bCast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading failed: STALE, NOT_FOUND, ERROR_LOADING
				// or LOADING.
				bCast.putExtra(EXTRA_STATUS, status.name());
				bCast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bCast);
			} // if
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String playlistId = playlist.id;
				// Each resource id is 0 when its extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpand = false;
				// An empty file name turns off saving after expand. A null name still reads the
				// flag, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, saveAfterExpand);
				} // if
				Playlist resultPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					resultPlaylist = null;
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expandPlaylistTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expandPlaylistTask != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descrResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander gets only the id and title from its constructor, so the
							// remaining attributes are copied by hand.
							expandPlaylistTask.category = playlist.category;
							// Copy relevant attributes from previous playlist
							expandPlaylistTask.author = playlist.author;
							expandPlaylistTask.description = playlist.description;
							expandPlaylistTask.image = playlist.image;
							resultPlaylist = expandPlaylistTask.expand(
									files,
									titles,
									descriptions,
									trackTypes
									).build();
						} else {
							resultPlaylist = null;
						} // if
					} else {
						resultPlaylist = null;
					} // if
				} else {
					resultPlaylist = null;
				} // if
				// Cancellation is checked before the result, so a cancelled expand reports
				// CANCELLED_EXPANDING even when it produced a playlist.
				if (expandPlaylistTask != null && expandPlaylistTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(resultPlaylist);
					if (resultPlaylist != null) {
						Intent bCast = new Intent();
						bCast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bCast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast so receivers see
						// the expanded list.
						Audio547632_PlaylistManager.currentPlaylist = resultPlaylist;
						bCast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcastManager.sendBroadcast(bCast);
					} // if
					// The save runs on the same worker thread, after the expanded broadcast. The
					// status then moves from EXPANDED to SAVING, and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(resultPlaylist, filename);
					} // if
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} // if
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} // if
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
		} // if
	} // onHandleIntent
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (filePlaylistTask != null) {
					filePlaylistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // if
				if (expandPlaylistTask != null) {
					expandPlaylistTask.cancel();
				} // if
				stopSelf();
			} // if
		} // if
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
} // Audio547632_PlaylistManager
