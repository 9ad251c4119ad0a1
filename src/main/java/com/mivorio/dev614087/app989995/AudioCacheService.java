/*
 * Keeps a name-keyed map of downloaded audio files for the current cache file and coordinates
 * helper services through local broadcasts. Requests arrive as onStartCommand actions or as calls
 * on the bound service. download() starts FileDownloader and puts the service in the foreground.
 * The inner receivers apply the downloader's events to currentMap, rebroadcast them as AudioCache
 * events, and leave the foreground when activeDownloads falls to zero, saving first if anything
 * changed. Loading and saving run in AudioCacheLoader and AudioCacheSaver, which are given only a
 * file name, so maps travel between components through the static table that putCache and getCache
 * manage.
 */
package com.mivorio.dev614087.app989995;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
	/**
	 * Set in onCreate. Every inbound event and every outbound notice here goes through this local
	 * manager, so no broadcast helper may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Keys of downloads this service started or saw a DOWNLOADING event for. It is null when
	 * empty, and each removal path sets it back to null after the last key goes, which is why
	 * isDownloading checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Incremented once per startForegroundNotification call and decremented once per download
	 * counted as done. It is clamped at zero, and reaching zero is the only point where a save is
	 * triggered and the foreground is stopped.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and then reused, so progress updates change the same
	 * builder that produced the foreground notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file a save is running for. startSaving refuses a second save for the same
	 * name, the saver receiver ignores results for any other name, and each saver outcome resets
	 * it to an empty string.
	 */
	private String savingFilename;
	/**
	 * Stamped only when a SAVED result matches savingFilename. hasUnsavedChanges compares it with
	 * lastChangeTime.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every map status change and after each load or merge, so the next saveIfChanged
	 * writes the map.
	 */
	private long lastChangeTime;

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in progress. startLoad skips a request for this same name, and the loader
	 * receiver clears it when the load succeeds, is cancelled, is not found or fails.
	 */
	private String loadingFilename;
	/**
	 * Name the current map belongs to. It stays empty until setCurrentFile is called, and
	 * download() tags each request with it as AUDIO_CACHE_FILENAME so the events can be routed
	 * back.
	 */
	private String currentFilename = "";
	/**
	 * A load that waits for a save to end. After a saver SAVED, CANCELLED or ERROR result, a
	 * non-empty value is loaded and then cleared. startLoad and a LOADED event also clear it when
	 * they match.
	 */
	private String queuedFilename = "";

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Static, so it is shared by all instances and outlives the service. putCache creates it
	 * lazily as a ConcurrentHashMap, and getCache treats null as empty.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Optional observer. statusListener calls it after broadcasting; when it is null, only the
	 * broadcast is sent.
	 */
	private StatusListener listener;
	/**
	 * Installed on the current map. Each status change stamps lastChangeTime first, which makes
	 * hasUnsavedChanges true until the next successful save.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fname, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			// Broadcast fname and state
			Intent newintent = new Intent();
			newintent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.STATUS_CHANGE");
			newintent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state is sent as its enum name, so a receiver can turn it back with
			// CacheItem.CacheState.valueOf.
			newintent.putExtra("com.mivorio.dev614087.app989995.extra.STATUS", state.name());
			newintent.putExtra("com.mivorio.dev614087.app989995.extra.FILE", fname);
			broadcastManager.sendBroadcast(newintent);

			// notify the observer as well
			if (listener != null) {
				listener.onStatusChanged(fname, state);
			}
		}
	};

	/**
	 * Attached to each map that becomes current. It turns a deletion done inside the map into a
	 * DELETED broadcast, or into an ERROR broadcast that carries a formatted message.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created when the instance is constructed, with the delete listener only. onCreate adds the
	 * status listener and replaces the map if it is null or the shared EMPTY map.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

	/**
	 * Each call counts one more active download. Every download started this way must later be
	 * matched by exactly one decrement, or the service stays in the foreground. Calling
	 * startForeground again with the same id only replaces the notification.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty name is ignored. A null cache removes the entry instead of storing null,
	 * because ConcurrentHashMap rejects null values.
	 */
	public static void putCache(String fname, AudioCacheMap cache) {
		if (fname != null && fname.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cache != null) {
				cacheMaps.put(fname, cache);
			} else {
				cacheMaps.remove(fname);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or when putCache has never stored anything.
	 */
	public static AudioCacheMap getCache(String fname) {
		if (fname != null && fname.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fname);
		}
		return null;
	}

	/**
	 * Records in the private "AudioCacheService" preferences, under "notfound_" plus the name,
	 * that this cache file has no data to merge. isNotFound reads the flag so mergeAndDelete does
	 * not ask for the file again. apply() writes the change asynchronously.
	 */
	private static void setNotFound(Context context, String fname) {
		if (fname != null && fname.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fname, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * With no map stored under fname, a fresh empty map becomes current at once and a load is
	 * started; with merge, currentMap stays current instead, so what it holds is kept. When
	 * LOADED arrives, this runs again with merge true. If a different map is stored under fname
	 * by then, currentMap's entries are merged into it, so items added while loading are kept.
	 */
	private void switchCache(String fname, boolean merge) {
		AudioCacheMap cache = getCache(fname);
		if (cache == null) {
			if (!merge || currentMap == null)
				currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentMap.statusListener = statusListener;
			// The map is registered under the name before the load is requested. When LOADED
			// arrives, switchCache finds whatever is stored under that name by then.
			putCache(fname, currentMap);
			startLoad(fname);
		} else {
			// Listeners are put on the stored map, so its status changes and deletions reach this
			// service once it becomes current.
			cache.deleteListener = mapListener;
			cache.statusListener = statusListener;
			if (merge && currentMap != null && cache != currentMap) {
				cache.merge(currentMap);
			}
			currentMap = cache;
		}
		// This is set in both branches, so later downloader events tagged with this name count as
		// current.
		currentFilename = fname;
	}

	/**
	 * The map is stored under fname before the saver starts, because the intent carries only the
	 * name. A null or empty name, a null map, or a name already being saved starts nothing.
	 * ContextCompat starts a foreground service on Android O and later, and a plain service before
	 * that.
	 */
	private void startSaving(String fname, AudioCacheMap cache) {
		if (fname != null && fname.length() > 0 && cache != null && !fname.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(fname, cache);
			intent.putExtra("com.mivorio.dev614087.app989995.extra.FILENAME", fname);
			savingFilename = fname;
			// Start the saver service
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Starts the loader with a plain startService call. A request for a null or empty name, or for
	 * the name already loading, is dropped. If the name was waiting in queuedFilename, the wait
	 * ends here.
	 */
	final void startLoad(String fname) {
		if (fname != null && fname.length() > 0 && !fname.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev614087.app989995.extra.FILENAME", fname);
			loadingFilename = fname;
			// Start the loader service
			startService(intent);
			if (fname.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * Tells listeners that fname is loaded or merged. Both loader LOADED paths send it after
	 * currentMap has been replaced.
	 */
	void broadcastLoaded(String fname) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.FILENAME", fname);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a save or load for fname is cancelled, matched against savingFilename or
	 * loadingFilename.
	 */
	void broadcastCancelled(String fname) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.FILENAME", fname);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by download() in place of starting a transfer when the file already exists at its
	 * cached path.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Rebroadcasts a finished download with the source key and the destination path, whether it is
	 * confirmed by the downloader or by the updater.
	 */
	void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, so a receiver can tell that an error happened
	 * but not which item it concerns.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastError, this names the item through FILE and adds a readable message.
	 */
	void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev614087.app989995.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * For example, with lastSaveTime at 1000 ms and a status change at 1500 ms this returns true
	 * until SAVED stamps a later time. A change in the same millisecond as the save reads as
	 * saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Stores the current map under its own name and starts a save. setCurrentFile calls this
	 * before moving to another file.
	 */
	private void persistCurrent() {
		putCache(currentFilename, currentMap);
		saveCache(currentFilename);
	}

	/**
	 * Saves the current map under currentFilename only when something changed after the last
	 * confirmed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFilename, currentMap);
		}
	}

	/**
	 * Because this is a set, a key added twice is stored once, while activeDownloads still counts
	 * each start separately.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Handles FileDownloader events. An event is applied to currentMap when its cache filename
	 * equals currentFilename, or when its key is already in currentMap.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fname = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.AUDIO_CACHE_FILENAME");
			// False for a null name, so events that carry no cache filename depend only on the key
			// being in currentMap.
			boolean current = (fname != null && fname.equals(currentFilename));

			if ("com.mivorio.dev614087.app989995.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(current || currentMap.contains(fromUri))) {
					String toPath = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.TO_PATH");
					currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// A download seen here is marked pending even if another caller started it, so
					// isDownloading reports it from now on.
					addPendingDownload(fromUri);
					Intent newintent = new Intent();
					newintent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.DOWNLOADING");
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", fromUri);
					newintent.putExtra("com.mivorio.dev614087.app989995.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(newintent);
				}
			}
			if ("com.mivorio.dev614087.app989995.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || currentMap.contains(key)) {
						String destPath = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.TO_PATH");
						currentMap.setDownloaded(key, true);
						currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

						// The autoplay PendingIntent is fired only after the map marks the item as
						// downloaded. A cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}

						// Only count the download as finished if it belongs to the current cache or was
						// started by this service
						boolean done = current || isDownloading(key);

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Always send the notification we finished the download to the current service
						broadcastDownloaded(key, destPath);

						if (done) {
							// We need to keep track of the starting and stopping of the service so we don't
							// end up with it stuck in the foreground and don't keep the process running.
							activeDownloads -= 1;
							// Clamping keeps an extra decrement from leaving a negative count,
							// which would block the next zero check.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Let the updater record the download in the cache file it belongs to
					if (!current) {
						// This runs whenever the event's name is not current, even if the branch
						// above already updated currentMap because the key was present there. The
						// updater gets every original extra plus the name, key and path. Nothing
						// is sent if the name or the path is missing.
						String destPath = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.TO_PATH");
						if (fname != null && fname.length() > 0 &&
								destPath != null && destPath.length() > 0) {
							Intent updaterIntent = new Intent("com.mivorio.dev614087.app989995.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUDIO_CACHE_FILENAME", fname);
							updaterIntent.putExtra("com.mivorio.dev614087.app989995.extra.KEY", key);
							updaterIntent.putExtra("com.mivorio.dev614087.app989995.extra.PATH", destPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.mivorio.dev614087.app989995.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(current || currentMap.contains(fromUri))) {
					// Missing extras default to 0, giving an empty progress bar.
					long progressBytes = intent.getLongExtra("com.mivorio.dev614087.app989995.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev614087.app989995.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.TO_PATH");
					// Show only the file name of the destination path
					if (toPath != null) {
						// Keeps only the file name. '/' is tried first, then '\\'. For example,
						// "/data/x/song.mp3" becomes "song.mp3", and a path with no separator
						// stays as it is.
						int slash = toPath.lastIndexOf('/');
						if (slash < 0)
							slash = toPath.lastIndexOf('\\');
						if (slash >= 0)
							toPath = toPath.substring(slash + 1);
					} else {
						toPath = "";
					}
					Notification notification = getNotificationBuilder()
							.setContentText(toPath)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Posting under the foreground notification's id updates that same
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.mivorio.dev614087.app989995.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(current || currentMap.contains(key))) {
					// Cancellation has no AudioCache broadcast of its own here; listeners see it
					// through the status change.
					currentMap.setStatus(key, CacheItem.CacheState.CANCELLED);

					// Only count the download as finished if it belongs to the current cache or was
					// started by this service
					boolean done = current || isDownloading(key);

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					if (done) {
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev614087.app989995.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(current || currentMap.contains(key))) {
					currentMap.setStatus(key, CacheItem.CacheState.ERROR);

					// A message from the downloader is forwarded without a FILE extra. Without a
					// message, the generic broadcastError is sent.
					String message = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent newintent = new Intent();
						newintent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.ERROR");
						newintent.addCategory(Intent.CATEGORY_DEFAULT);
						newintent.putExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE", message);
						broadcastManager.sendBroadcast(newintent);
					} else {
						broadcastError();
					}

					// Only count the download as finished if it belongs to the current cache or was
					// started by this service
					boolean done = current || isDownloading(key);

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					if (done) {
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only to saver results for savingFilename. Each of the three outcomes clears
	 * savingFilename and then starts any queued load, so a queued load never overlaps a save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app989995.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime, so a cancelled or failed save
					// leaves the changes counted as unsaved.
					lastSaveTime = System.currentTimeMillis();

					Intent newintent = new Intent();
					newintent.setAction("com.mivorio.dev614087.app989995.AudioCache.broadcast.SAVED");
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra("com.mivorio.dev614087.app989995.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(newintent);

					// Cleared before the queued load starts, so a new save of the same name is
					// allowed again.
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.mivorio.dev614087.app989995.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.mivorio.dev614087.app989995.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. MERGE_AND_DELETE separates loads requested by mergeAndDelete from
	 * ordinary loads of the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fname = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev614087.app989995.extra.MERGE_AND_DELETE", false);

				if (fname != null && fname.length() > 0) {
					if (merge) {
						// A merge result for the current file is ignored, and mergeAndDelete never
						// requests one for it.
						if (!fname.equals(currentFilename)) {
							// Merge the current cache into the loaded one and make it the current cache
							AudioCacheMap cache = getCache(fname);
							if (cache != null) {
								cache.deleteListener = mapListener;
								cache.statusListener = statusListener;
								if (cache != currentMap && currentMap != null) {
									cache.merge(currentMap);
								}
								currentMap = cache;
								// The merged map is stored under the current file's name, not
								// under fname, because it now stands for the current file.
								putCache(currentFilename, currentMap);

								// Delete the merged cache file
								String path = getFileStreamPath(fname).getAbsolutePath();
								File file = new File(path);
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean result) {
										}
									}).execute(path);
								}

								// After this, mergeAndDelete will not request fname again, and its
								// entry leaves the static table.
								setNotFound(AudioCacheService.this, fname);
								if (cacheMaps != null) {
									cacheMaps.remove(fname);
								}

								// Marks the merged map as changed, so the next saveIfChanged
								// writes the combined contents under the current name.
								lastChangeTime = System.currentTimeMillis();

								broadcastLoaded(fname);
							}
						}
					} else {
						// A plain load result counts only for the current file. switchCache with
						// merge true keeps the items added while the load ran.
						if (fname.equals(currentFilename)) {
							switchCache(fname, true);
							if (fname.equals(queuedFilename)) {
								queuedFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fname);
							// Cleared last, after the map switch and the broadcast.
							loadingFilename = "";
						}
					}
				}
			} else if ("com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
				// A cancel for a name other than the one loading is ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fname = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev614087.app989995.extra.MERGE_AND_DELETE", false);
				// For a merge request, a missing file only sets the not-found flag, with no error
				// broadcast. For an ordinary load, an error is broadcast only when the name
				// matches the load in progress.
				if (merge) {
					setNotFound(AudioCacheService.this, fname);
				} else {
					if (fname != null && fname.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev614087.app989995.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are silent. Ordinary load errors count only for the name
				// that is loading.
				if (!merge && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles the results of the SET_DOWNLOADED requests sent by the downloader receiver. When the
	 * key is pending, each result completes the download's bookkeeping the same way the downloader
	 * events do.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app989995.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.KEY");
				if (key != null && key.length() > 0) {
					String destPath = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.PATH");

					// Autoplay is fired here as well, since the SET_DOWNLOADED request carried
					// over all of the downloader's extras.
					if (intent.getBooleanExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}

					// See if the key was a pending download
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, destPath);

						// We need to keep track of the starting and stopping of the service so we don't
						// end up with it stuck in the foreground and don't keep the process running.
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// A key that is not pending is still reported as downloaded, but it does
						// not change the foreground count.
						broadcastDownloaded(key, destPath);
					}
				}
			} else if ("com.mivorio.dev614087.app989995.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.KEY");
				if (key != null && key.length() > 0) {
					// See if the key was a pending download
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// We need to keep track of the starting and stopping of the service so we don't
						// end up with it stuck in the foreground and don't keep the process running.
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev614087.app989995.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.KEY");
				if (key != null && key.length() > 0) {
					// See if the key was a pending download
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// We need to keep track of the starting and stopping of the service so we don't
						// end up with it stuck in the foreground and don't keep the process running.
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder built around this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again after all of them
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// This must come first, because the receiver registrations below and every broadcast
		// helper use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);
		AudioCacheMap.init(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel id "audio_cache" matches the one used by getNotificationBuilder. Android O
		// and later need the channel before the foreground notification is posted. It is low
		// importance, hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map, or the shared EMPTY map, so the status listener is never put on
		// the shared instance.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		currentMap.statusListener = statusListener;

		// Each registration is guarded by a null check so a receiver is never registered twice.
		// Every filter lists Intent.CATEGORY_DEFAULT, which the broadcasts it matches also add.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app989995.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev614087.app989995.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev614087.app989995.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev614087.app989995.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app989995.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app989995.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app989995.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app989995.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			// Starts empty, so the first startSaving call for any non-empty name passes the name
			// check.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app989995.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app989995.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app989995.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before saveIfChanged below, so this instance never sees the
		// SAVED result of that save.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map may remain in the static table after the service is gone, so its listeners are
		// detached to stop callbacks into a destroyed service.
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action selects the work. Unknown actions, START and SET_ITEM do nothing.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev614087.app989995.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.mivorio.dev614087.app989995.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
			// An empty or missing name falls back to currentFilename. If both are empty,
			// startSaving drops the request.
			if ((filename == null || filename.length() == 0) &&
					currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean changedOnly = intent.getBooleanExtra("com.mivorio.dev614087.app989995.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped unless a status change came after the last
			// confirmed save.
			if (!changedOnly || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev614087.app989995.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoad(filename);
		} else if (action.equals("com.mivorio.dev614087.app989995.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD")) {
			// The AUTOPLAY_INTENT extra may be missing, in which case autoplay has nothing to
			// send.
			download(intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev614087.app989995.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev614087.app989995.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FROM_URI"));
		}
		// START_NOT_STICKY means Android will not recreate the service after killing it unless new
		// intents arrive.
		return START_NOT_STICKY;
	}


	/*
	 * Return the cache path for the current audio player.
	 */
	public String getCachePath() {
		// Returns an empty string when there is no current map, which is only the case after
		// onDestroy.
		if (currentMap != null) {
			return currentMap.getCachePath();
		}
		return "";
	}

	/*
	 * Save the currentMap to disk.
	 */
	private void saveCache(String filename) {
		// Always saves currentMap, even when filename names a different cache file.
		startSaving(filename, currentMap);
	}

	/*
	 * Set the key for the current audio player to the specified file name
	 */
	public void setCurrentFile(String fname) {
		if (fname.length() > 0) {
			if (currentMap != null) {
				if (fname.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(fname, true);
					return;
				}
				persistCurrent();
			}
			switchCache(fname, false);
		}
	}

	/*
	 * returns whether the specified file is currently downloading
	 */
	final boolean isDownloading(String key) {
		// True only for keys in pendingDownloads. A null key or an empty set gives false.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/*
	 * return the cache item for the specified file
	 */
	public CacheItem getCacheItem(String fname) {
		if (currentMap != null) {
			// Without a current map, an empty CacheItem is returned instead of null.
			return currentMap.getItem(fname);
		}
		return CacheItem.empty();
	}

	/*
	 * return true if the specified file is in the current service's cache
	 */
	public boolean isInCache(String fname) {
		// Checks whether the current map has an entry for fname.
		if (currentMap != null) {
			return currentMap.contains(fname);
		}
		return false;
	}

	/*
	 * return true if the specified file has been cached
	 */
	public boolean isCached(String fname) {
		// Unlike isInCache, this asks whether the entry is marked as cached in the map.
		if (currentMap != null) {
			return currentMap.isCached(fname);
		}
		return false;
	}

	@Override
	public void setItemStatus(String fname, CacheItem.CacheState state) {
		if (currentMap != null) {
			// Like the other setters below, this does nothing while there is no current map.
			currentMap.setStatus(fname, state);
		}
	}

	@Override
	public void setItemProgressStatus(String fname, int progressPercentage, CacheItem.CacheState state) {
		if (currentMap != null) {
			currentMap.setProgressAndStatus(fname, progressPercentage, state);
		}
	}

	@Override
	public void setItemProgress(String fname, int progressPercentage) {
		if (currentMap != null) {
			currentMap.setProgress(fname, progressPercentage);
		}
	}

	@Override
	public void setItemFlag(String fname, boolean flag) {
		if (currentMap != null) {
			// The flag is stored as the item's downloaded mark.
			currentMap.setDownloaded(fname, flag);
		}
	}

	/*
	 * return the file path for the specified file if in the cache - else empty string
	 */
	public String getFilePath(String fname) {
		if (currentMap != null) {
			// Returns an empty string when there is no current map.
			return currentMap.getFilePath(fname);
		}
		return "";
	}

	/*
	 * return the download file path for the specified file if in the cache - else an empty string
	 */
	public String getDownloadPath(String fname) {
		if (currentMap != null) {
			return currentMap.getDownloadPath(fname);
		}
		return "";
	}

	/*
	 * Set up the download notification
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once on the "audio_cache" channel as an ongoing, silent, repeat-free notification.
		// Callers change only the content text and progress before each build.
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	public void mergeAndDelete(String fname) {
		// Skipped for a file already marked not found and for the current file. The result arrives
		// as a loader event flagged MERGE_AND_DELETE, and loadingFilename is left unchanged.
		if (fname.length() > 0) {
			if (!isNotFound(this, fname) && !fname.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev614087.app989995.extra.FILENAME", fname);
				intent.putExtra("com.mivorio.dev614087.app989995.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false for a null or empty name, or when no flag was stored.
	 */
	private static boolean isNotFound(Context context, String fname) {
		if (fname != null && fname.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				return sharedPreferences.getBoolean("notfound_" + fname, false);
			}
		}
		return false;
	}

	public boolean deleteCachedFile(String key) {
		// Works only when there is a network connection and the key is marked cached. It then
		// returns true before the asynchronous delete ends, and also when the stored path is
		// empty.
		if (currentMap != null && key != null && key.length() > 0 && NetworkState.isConnected() && currentMap.isCached(key)) {
			final String path = currentMap.getFilePath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The map is reset to READY and DELETED is broadcast only after the file is
					// really gone. A failed delete leaves the entry marked as downloaded.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean result) {
							if (result) {
								currentMap.setDownloaded(key, false);
								currentMap.setStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}
					).execute(path);
				} else {
					// A missing file just resets the entry, with no broadcast.
					currentMap.setDownloaded(key, false);
					currentMap.setStatus(key, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	public boolean downloadFile(String key) {
		// Starts a plain download: no overwrite, no autoplay and no PendingIntent.
		return download(key, false, false, null);
	}

	public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key that is already pending returns true without starting a second transfer or
		// changing the foreground count.
		if (isDownloading(key)) {
			return true;
		}

		if (currentMap != null && key != null && key.length() > 0) {
			// Unless overwrite is set, an existing cached file short-circuits: the item becomes
			// READY, ALREADY_IN_CACHE is sent and true is returned without any network use.
			if (!overwrite && currentMap.isCached(key)) {
				String path = currentMap.getFilePath(key);
				File f = new File(path);
				if (f.exists()) {
					currentMap.setStatus(key, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}

			// With no connection, or with a null or empty key, nothing is queued and false is
			// returned.
			if (NetworkState.isConnected()) {
				currentMap.setStatus(key, CacheItem.CacheState.QUEUED);
				// Makes sure the cache directory exists before the downloader writes into it. The
				// mkdirs result is not checked.
				new File(currentMap.getCachePath()).mkdirs();
				String path = currentMap.generateFilePath(key);
				currentMap.setPath(key, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", key);
				// Reads back the path stored on the line before, so the map and the downloader
				// agree on the destination.
				intent.putExtra("com.mivorio.dev614087.app989995.extra.TO_PATH", currentMap.getFilePath(key));
				intent.putExtra("com.mivorio.dev614087.app989995.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.mivorio.dev614087.app989995.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.mivorio.dev614087.app989995.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.mivorio.dev614087.app989995.extra.OVERWRITE", overwrite);

				// Tells the downloader which MIME types are unacceptable for the response: here,
				// only "text/html".
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev614087.app989995.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();

				// The service enters the foreground and increments activeDownloads before the
				// downloader starts. Each success path therefore has one start for the done path
				// of a later DOWNLOADED, CANCELLED or ERROR to balance.
				startForegroundNotification(notification);
				startService(intent);

				// The key is marked pending only after the transfer has been started.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	/*
	 * Cancel any pending download for the current item
	 */
	public void cancelDownload(String key) {
		// We don't need to remove the download from the pending list here, as we'll also receive
		// a CANCELLED broadcast callback when it has finished cancelling itself
		if (currentMap != null && key != null && key.length() > 0) {
			// Only items that are QUEUED or DOWNLOADING get a cancel request. The request carries
			// the same key and cache filename fields that download() sends.
			CacheItem.CacheState state = currentMap.getStatus(key);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

				Intent stopIntent = new Intent("com.mivorio.dev614087.app989995.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				stopIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", key);
				stopIntent.putExtra("com.mivorio.dev614087.app989995.extra.TIMESTAMP", System.currentTimeMillis());
				stopIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(stopIntent);
			}
		}
	}
}
