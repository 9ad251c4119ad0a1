/*
 * Manages one shared playlist: LOAD reads it from a file, EXPAND rebuilds it from four
 * string-array resources, and SAVE writes it back. Each step records a PlaylistStatus through
 * setStatus and then reports its result as a local broadcast named from PLAYLIST_MANAGER. The
 * static currentPlaylist links the actions, since LOAD or setCurrentPlaylist must set it before
 * EXPAND or SAVE can work on it. The loader and expander are held in volatile fields so that
 * onStartCommand and onDestroy on the main thread can cancel the job that is running.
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
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL acts in onStartCommand on
 * the main thread. Status is persisted under PLAYLIST_MANAGER so other components can read it
 * without reaching the service.
 */
public class Audio547627_PlaylistManager extends IntentService {
	/**
	 * Serves as the SharedPreferences file name and as the common start of every action and
	 * broadcast name, so getActionPrefix and the string comparisons in onHandleIntent all depend
	 * on it.
	 */
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev614087.app989995.Audio547627.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app989995.PlaylistManager.extra.";

	/**
	 * Static, so it outlives any one service instance. Successful LOAD and EXPAND write it,
	 * setCurrentPlaylist can replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status written; broadcastError puts its name in the STATUS extra,
	 * so setStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String STATUS = "STATUS";
	
	/**
	 * Replaced on every load or save so that a CANCEL handled on the main thread marks whichever
	 * loader is current; volatile makes that write visible to the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns UNKNOWN if no status was ever stored. Only saveStatus writes the key, using name(),
	 * so valueOf reads back a valid constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = cw.getSharedPreferences(PLAYLIST_MANAGER,
			Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Actions and broadcasts are named PLAYLIST_MANAGER + ".action.X" and PLAYLIST_MANAGER +
	 * ".broadcast.X", so this prefix matches all of them.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER + '.';
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null and leaves status at LOADING when the loader reports cancelled or failed
	 * without throwing; the caller then decides between the cancel and not-loaded paths.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maximumAgeMillis) {
		Playlist playlist = null;
		
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
	        try {
	        	// Taken before open so the time spent opening the file does not count toward the
	        	// age.
	        	final long now = System.currentTimeMillis();
	        	
	        	loader.open(this, filename);
	        	
		        if (!loader.isCancelled() && !loader.isFailed()) {
		        	// gather playlist age information
		        	final long age = now - loader.lastModified;
		        	
		        	// With the 24-hour default, a file modified 2 days ago gives age 172800000 >
		        	// 86400000 and is STALE. A negative age, from a modification time in the
		        	// future, is STALE too. A maximum of 0 turns the check off.
		        	if (maximumAgeMillis > 0 && (age < 0
		        			|| age > maximumAgeMillis)) {
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
			        	playlist = loader.getPlaylist(
			        			Audio547627_PlaylistManager.this);
	
			        	setStatus(PlaylistStatus.FRESH);
	
			        	// AudioService is told before onHandleIntent updates currentPlaylist or
			        	// sends PLAYLIST_LOADED.
			        	AudioService.onPlaylistLoaded(playlist);
		        	}
		        }
	        } catch (final FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (final IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

		return playlist;
	}
	
	/**
	 * A null playlist or an empty filename skips straight to ERROR_SAVING and an error broadcast
	 * carrying that filename, which may be null. SAVING is set here as well so that the save after
	 * an EXPAND also reports it.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
			
			// Kept in the shared field so a CANCEL can mark a save in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
	        try {
	        	loader.save(this, filename);
	        	
	        	setStatus(PlaylistStatus.SAVED);
	        	
	        	broadcastPlaylistSaved(filename);
	        	
	        	// Returns here so a successful save does not fall through to the error path below.
	        	return;
	        } catch (final IOException e) {
	        	e.printStackTrace();
	        }
		}
		
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
    	final Intent intent = new Intent();
    	
    	intent.setAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_PREFIX + "FILENAME",
			filename);
	
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the new status is already stored when the following
	 * broadcast goes out and a receiver calling getStatus sees it.
	 */
	private void saveStatus(final String key,
			final PlaylistStatus value) {
		final SharedPreferences preferences
			= getSharedPreferences(PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				
				editor.commit();
			}
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatus(STATUS, newStatus);
	}
	
    public Audio547627_PlaylistManager() {
        super("Audio547627_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(
    			this);
    }
    
    /**
     * Marks a pending or running loader as cancelled unless a save is in progress, so that
     * destroying the service does not cut a save short.
     */
    @Override
    public void onDestroy() {
    	// Make sure we stop any running tasks properly
    	if (status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (expander != null && (expander.isPending()
    			|| expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Creates an intent for the LOAD action.
     * 
     * @param ctxt The context in which the intent is to be created.
     * @param filename The name of the file to load.
     * 
     * @return An intent with the LOAD action to be used to start
     * this service.
     */
    static Intent createLoadIntent(final Context ctxt,
    		final String filename) {
    	// A maximum age of 0 makes the test maximumAgeMillis > 0 in loadPlaylist false, so STALE
    	// is never chosen for this intent.
    	final Intent intent = new Intent();

    	intent.setAction(PLAYLIST_MANAGER + ".action.LOAD");
    	intent.setClass(ctxt, Audio547627_PlaylistManager.class);
    	
    	intent.putExtra(EXTRA_PREFIX + "FILENAME",
    			filename);

    	// Choose a maximum age of 0, so that we always reload
    	// the playlist.
    	intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
    			0L);
    	
    	return intent;
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		// Actions are matched by exact string; an unknown action does nothing and leaves the
    		// stored status as it was.
    		if ((PLAYLIST_MANAGER + ".action.LOAD").equals(action)) {
            	// load/reload the playlist
            	
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            	// The default of 86400000 ms is 24 hours and applies only when the intent carries
            	// no age extra.
            	final long maximumAgeMillis = intent.getLongExtra(
            			EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
            	
            	if (filename != null && !"".equals(filename)) {
            		final Playlist playlist = loadPlaylist(filename, maximumAgeMillis);
            		
            		// Cancellation is checked before the result, so a load that finished after
            		// CANCEL still reports CANCELLED_LOADING and does not replace currentPlaylist,
            		// even though AudioService was already told about it.
            		if (cancelled || (loader != null && loader.isCancelled())
            				|| (expander != null && expander.isCancelled())) {
                    	// cancelling
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	
        	    		broadcastError(filename, null);
            		} else if (playlist == null) {
            	    	// error
            	    	final Intent intent2 = new Intent();
            	    	
            	    	// Carries the status name so receivers can tell STALE, NOT_FOUND or
            	    	// ERROR_LOADING apart, or LOADING when the loader failed without throwing.
            	    	intent2.setAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
            	    	intent2.addCategory(Intent.CATEGORY_DEFAULT);
            	    	intent2.putExtra(EXTRA_PREFIX + "STATUS",
            	    			status.name());
            	    	intent2.putExtra(EXTRA_PREFIX + "FILENAME",
    	    				filename);
            	    	
                    	broadcastManager.sendBroadcast(intent2);
            		} else {
	            		// Broadcast intent
	            		if (playlist != null) {
	            	    	final Intent intent2 = new Intent();
	            	    	
	            	    	intent2.setAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED");
	            	    	intent2.addCategory(Intent.CATEGORY_DEFAULT);
	            	    	
		            		// Updated before the broadcast so receivers that call
		            		// getCurrentPlaylist get the new playlist.
		            		currentPlaylist = playlist;
		            		
	        	    		intent2.putExtra(EXTRA_PREFIX + "FILENAME",
	        	    				filename);
		            		intent2.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
		            				playlist.id);
		            		
		                	broadcastManager.sendBroadcast(intent2);
		            	}
            		}
            	} else {
                	// error
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	
            		broadcastError(filename, null);
            	}
    		} else if ((PLAYLIST_MANAGER + ".action.EXPAND").equals(action)) {
            	// expand the current playlist
            	
            	setStatus(PlaylistStatus.EXPANDING);

        		// Without a current playlist the else branch reports ERROR_EXPANDING with no
        		// playlist id.
        		final Playlist playlist = getCurrentPlaylist();

        		if (playlist != null) {
	    			final String currentPlaylistId = playlist.id;
	    			Playlist expandedPlaylist = null;
        		
	    			final int audioFilesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID",
	    					0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID",
	    					0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
	    					0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
	    					0);
	            	
	    			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
	            	
	    			// For a null filename, !"".equals(null) is true, so the save flag is still
	    			// read; savePlaylist then rejects the null name with ERROR_SAVING.
	    			final boolean isSave = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
	    					false) : false;
	    			
	    			Resources resources = null;
	    			
	    			// A CANCEL that arrived before this intent ran stops the expansion before any
	    			// resources are read.
	    			if (cancelled) {
		            	// cancelling
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	
		        		broadcastError(null, currentPlaylistId);
		        		return;
		        	} else {
		        		if (playlist != null) {
		            		resources = getResources();

		            		if (resources != null) {
				            	// Kept in the shared field so a CANCEL can call cancel() on it
				            	// while expand is running.
				            	expander = new Playlist.PlaylistExpander(
				            			playlist.id, playlist.title);
				            	
				            	if (expander != null) {
				        			final String[] audioFiles = resources.getStringArray(
				        					audioFilesResId);
				        			final String[] titles = resources.getStringArray(
				        					titlesResId);
				        			final String[] descriptions = resources.getStringArray(
				        					descriptionsResId);
				        			final String[] trackTypes = resources.getStringArray(
				        					trackTypesResId);

				        			// Copy pertinent fields from the loaded playlist as these
				        			// cannot be calculated from the data we're loading.
				        			expander.shuffleMode = playlist.shuffleMode;
				        			expander.repeatMode = playlist.repeatMode;
				        			expander.description = playlist.description;
				        			expander.author = playlist.author;

				            		expandedPlaylist = expander.expand(audioFiles,
				            				titles, descriptions, trackTypes).build();
				            	}
		            		}
		            	}
		        	}
	    			
			    	// Checked after expand returns, so a cancel during expansion wins over any
			    	// result it built.
			    	if (expander != null && expander.isCancelled()) {
		            	// cancelling
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	
		        		broadcastError(null, currentPlaylistId);
			    	} else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		
			    		AudioService.onPlaylistExpanded(expandedPlaylist);
			    		
		        		if (expandedPlaylist != null) {
		        	    	final Intent intent2 = new Intent();
		        	    	
		        	    	intent2.setAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED");
		        	    	intent2.addCategory(Intent.CATEGORY_DEFAULT);
		        	    	
		            		// Replaces the shared playlist after AudioService has been told, and
		            		// before receivers get the broadcast.
		            		currentPlaylist = expandedPlaylist;
		            		
		        	    	intent2.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
		        	    			expandedPlaylist.id);
		            		
		                	broadcastManager.sendBroadcast(intent2);
		            	}
	            	
			    		// Saving comes after the EXPANDED broadcast, so status then moves on to
			    		// SAVING and ends as SAVED or ERROR_SAVING.
			    		if (isSave) {
			    			savePlaylist(expandedPlaylist, filename);
			    		}
			    	} else {
			        	// error
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	
			    		broadcastError(null, currentPlaylistId);
			    	}
        		} else {
                	// error
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
                	broadcastError(null, null);
        		}
    		} else if ((PLAYLIST_MANAGER + ".action.SAVE").equals(action)) {
            	// save the current playlist
            	
            	setStatus(PlaylistStatus.SAVING);

        		// A null current playlist or a missing filename ends in ERROR_SAVING inside
        		// savePlaylist.
        		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
    		} else if ((PLAYLIST_MANAGER + ".action.CANCEL").equals(action)) {
            	// do nothing - this is handled by onStartCommand as we need to handle
    			// the cancel BEFORE it is enqueued and not after
    		}
    	}
    }

	/**
	 * Call this to send a broadcast intent that indicates an error
	 * operation.
	 */
	private void broadcastError(final String filename, final String expandedPlaylistId) {
    	// Both FILENAME and PLAYLIST_ID are optional; EXPAND failures pass the playlist id, and
    	// LOAD and SAVE failures pass the filename.
    	final Intent intent = new Intent();
    	
    	intent.setAction(PLAYLIST_MANAGER + ".broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_PREFIX + "STATUS",
    			status.name());
    	
    	if (filename != null) {
    		intent.putExtra(EXTRA_PREFIX + "FILENAME",
    				filename);
    	}
    	
    	if (expandedPlaylistId != null) {
    		intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
    				expandedPlaylistId);
    	}
    	
    	broadcastManager.sendBroadcast(intent);
	}
	
    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
    	// instead of waiting behind the job it is meant to stop.
    	if (intent != null) {
    		final String action = intent.getAction();

    		if ((PLAYLIST_MANAGER + ".action.CANCEL").equals(action)) {
    			// We need to do this because if cancel occurs, we can't wait until the queued commands execute,
    			// as cancelling could be the last thing we do before an onDestroy call, so we would
    			// never receive it.
        		cancelled = true;
        		
    			if (loader != null) {
    				// Cancel while loading or saving
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				// Cancel while expanding
    				expander.cancel();
    			}
    			// The CANCEL intent still goes to super below and is queued, but onHandleIntent
    			// ignores it.
    			stopSelf();
    		}
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads only the stored status, so it works without a running service but shows whatever state
     * was last written.
     */
    static boolean isExpanding(final ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True only for LOADING or EXPANDING; SAVING and the final states give false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    	final PlaylistStatus status = getStatus(cw);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True only for SAVING or EXPANDING, read from the same stored status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
    	final PlaylistStatus status = getStatus(cw);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
