/*
 * Runs playlist work (load, expand from string-array resources, save) as an IntentService, so each
 * request is handled one at a time on a background worker thread. Every step records a
 * PlaylistStatus in a field and in SharedPreferences, so other components can read the state
 * through the static getStatus helpers without binding to the service. Results go out as local
 * broadcasts. The static currentPlaylist links the actions: load sets it, expand reads and
 * replaces it, and save writes it out. A cancel intent is caught in onStartCommand on the main
 * thread and flags the running loader or expander.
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

public class Audio547621_PlaylistManager extends IntentService {
	
	// actions handled by this service
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.";
	/**
	 * Action strings are matched exactly in onHandleIntent; any other action is ignored.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PREFS_NAME = "com.mivorio.dev614087.app989995.Audio547621.PlaylistManager";
	
	// notification types
	static final String NOTIFICATION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading ends without a playlist; EXTRA_STATUS carries the reason.
	 */
	static final String NOTIFICATION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String NOTIFICATION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String NOTIFICATION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String NOTIFICATION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// extras use a prefix without the audio id
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app989995.PlaylistManager.";
	
	// parameter extras
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Resource ids of string arrays read during expansion; a missing extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * When absent, handleActionLoad falls back to one day; 0 or less turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// return values extras
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name(), not the enum itself.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// status keys
	private static final String KEY_STATUS = "STATUS";
	
	// status variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// current playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set its state while
	 * the worker thread may still be using it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private volatile Playlist.PlaylistExpander expander = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Only ever set to true, in onStartCommand, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	
	public Audio547621_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio547621_PlaylistManager");
		
	}
	
	/*
	 * Convenience method to create a new Intent to load a playlist
	 * 
	 * @param filename The filename of the playlist
	 * @return An Intent for loading a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service, so only this class receives the load request.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio547621_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// a maximum age of 0 disables the age check of the saved playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Performs the operations required to load a playlist and returns the resulting playlist object
	 * 
	 * @param filename Playlist filename
	 * @param maxAgeMillisecs Maximum age in milliseconds for a saved copy of the playlist to be considered valid.
	 * 		If this parameter is 0 or less then the age of the saved copy is not checked.
	 * @return Loaded playlist, or null if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the file is missing, stale, unreadable, or the loader ends cancelled
		// or failed.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// The clock is read before opening, so the age is measured from when the request
				// started.
				long currentTimeMillisecs = System.currentTimeMillis();
				// FileNotFoundException is an IOException, so it must be caught before the general
				// IOException to map to NOT_FOUND.
				loader.open(this, filename);
				
				if(!loader.isCancelled() && !loader.isFailed()) {
					// Example: maxAge 86400000 and a file modified two days earlier gives an age
					// of 172800000, so the result is STALE and null. A negative age (modified in
					// the future) also counts as stale.
					long playlistAgeMillis = currentTimeMillisecs - loader.lastModified;
					
					if(maxAgeMillisecs > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// AudioService gets the playlist before handleActionLoad stores it in
						// currentPlaylist.
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves  the specified playlist in the file with the specified filename.
	 * 
	 * @param playlist Playlist to save
	 * @param filename Name of the file where the Playlist will be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING path
		// below.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					// save playlist to persistent storage
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					// Returning here keeps a successful save from reaching the error broadcast.
					return;
				}
				catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		// Reached on bad arguments or an IOException; the error broadcast carries the filename but
		// no playlist id.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(KEY_STATUS))
		{
			// valueOf throws if the stored text is not a constant name; this class stores only
			// name() values.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field feeds the EXTRA_STATUS of broadcasts; the preference serves the static
		// queries.
		status = newStatus;
		
		// save the new status to the preferences
		saveStatusPreference(KEY_STATUS, status);
	}
	
	// helper method to broadcast error messages
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(NOTIFICATION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so callers set the failure status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// broadcastManager is created in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(NOTIFICATION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist is shared by every instance and outlives a single service run
		// within the process.
		currentPlaylist = playlist;
	}
	
	private void saveStatusPreference(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after the broadcast
				// already sees the new status.
				prefsEditor.commit();
			}
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		// Reads the persisted status, so it works while no service instance exists.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// initialize local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// cancels loading or expansion if necessary
		
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			}
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Status is persisted before the handler runs, so queries report the service as
				// busy at once.
				setStatus(PlaylistStatus.LOADING);
				handleActionLoad(intent);
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				handleActionExpand(intent);
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				handleActionSave(intent);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void handleActionLoad(Intent intent) {
		String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
		// default maximum age is one day
		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		
		if(playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(playlistFilename, null);
			return;
		}
		
		Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
		
		// Cancellation is checked after loading, so a playlist loaded just before the cancel is
		// dropped, not broadcast.
		if(cancelled) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(playlistFilename, null);
			return;
		}
		else if((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(playlistFilename, null);
			return;
		}
		
		if(playlist != null) {
			// broadcast the new list status
			if(playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(NOTIFICATION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Stored before the broadcast so receivers can call getCurrentPlaylist right away.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The status tells the reason, such as STALE, NOT_FOUND or ERROR_LOADING. It stays
			// LOADING if the loader failed without throwing.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void handleActionExpand(Intent intent) {
		Playlist existingPlaylist = currentPlaylist;
		
		if(existingPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		
		// The id is kept for error broadcasts after the expander has run.
		String playlistId = existingPlaylist.id;
		
		// All four array ids must be supplied, since each is passed to getStringArray.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename makes the empty-string test true, so saving may still be attempted;
		// savePlaylist then reports ERROR_SAVING.
		boolean saveAfterExpanding = 
				!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		// expand only if not cancelled
		Playlist expandedPlaylist = null;
		
		if(cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, existingPlaylist.id);
			return;
		}
		else {
			Resources resources = getResources();
			
			if(resources != null) {
				// The expander is assigned to the field before expanding, so a cancel arriving
				// meanwhile can reach it.
				expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
				
				if(expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					// initialize the expander from the playlist
					expander.author = existingPlaylist.author;
					expander.image = existingPlaylist.image;
					expander.description = existingPlaylist.description;
					expander.category = existingPlaylist.category;
					
					// Builds a new playlist from the four parallel arrays on top of the copied
					// metadata.
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		
		// The expander stays null only when no Resources were available; then a null result leads
		// to ERROR_EXPANDING.
		if(expander == null || !expander.isCancelled()) {
			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// hand the playlist to the audio service
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if(expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The expanded playlist replaces the one used as input, so a later save writes
					// the expanded version.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
				// to SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, saveFilename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		}
	}
	
	private void handleActionSave(Intent intent) {
		// Saves whatever an earlier load or expand left in currentPlaylist; if that is null the
		// save fails with ERROR_SAVING.
		Playlist existingPlaylist = currentPlaylist;
		
		String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
		
		savePlaylist(existingPlaylist, saveFilename);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker may be busy, which is the only way a
		// cancel can reach work in progress.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// cancel activities in the playlist loader or expander if necessary
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			// stopSelf triggers onDestroy, which cancels the loader and expander again if they are
			// still running or pending.
			stopSelf();
		}
		
		// The cancel intent is still queued by super, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Lets other classes build action strings that match this service's prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
