/*
 * Runs a playlist screen: a RecyclerView of tracks plus a control bar with play, pause, previous,
 * next, a seek bar and shuffle and repeat indicators. Between onStart and onStop it binds
 * AudioService for playback and AudioCacheService for offline copies, and it listens on
 * LocalBroadcastManager for player state, playlist-manager results and ringtone results. The
 * playlist comes from Audio547615_PlaylistManager, through its static current-playlist holder and
 * a LOADED or EXPANDED broadcast, or is built from resource arrays in onCreate. It is then handed
 * to the service, so both sides work on one list. Shuffle and repeat modes persist in
 * SharedPreferences.
 */
package com.mivorio.dev614087.app989995;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio547615 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio547615_activity_title);
	}
	/**
	 * Lower-cases the type name and appends a suffix, so the event name is always "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ids passed to showDialog; onCreateDialog builds these two dialogs and onPrepareDialog fills
	 * them each time they are shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back, so the track-info
	 * dialog, the refresh spinner state and the title text survive recreation.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INFO_TITLE = "TrackInfoTitle";
	private static final String INFO_ALBUM = "TrackInfoAlbum";
	private static final String INFO_ARTIST = "TrackInfoArtist";
	private static final String INFO_YEAR = "TrackInfoYear";
	private static final String INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Request codes for the runtime storage permission. They also travel in pendingRequestCode,
	 * where each one picks the system sound type: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	public static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean enabled = true;
	/**
	 * Consulted by isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Set by audioConnection when the service arrives. Together with serviceBinding, it decides
     * whether onStart binds again and whether onStop must unbind.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Holds the result of bindService in onStart and is set again on connect. onStop unbinds only
     * while it is true, and a disconnect clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheController cacheSession;

    /**
     * White serves as "no accent chosen". onCreate replaces it, and the share text passes it to
     * AppStrings.getAppName.
     */
    int accentColor = Color.WHITE;

    /**
     * Color.WHITE is 0xFFFFFFFF, so subtracting 0x20000000 gives 0xDFFFFFFF: white with alpha 0xDF
     * (223 of 255). applyThemeColors recomputes both tints once the theme or toolbar colors are
     * known.
     */
    private int iconTint = Color.WHITE - 0x20000000;
    private int activeIconTint = iconTint;

    /**
     * Gate the context-menu entries in onCreateItemContextMenu and are checked again in
     * onContextItemSelected before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean soundMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the share entry stays in the toolbar as an always-shown action with its own icon;
     * otherwise onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached lazily by setTrackTitle. onStop and playTrack drop it, so the next setTrackTitle
     * looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. The receivers and
     * updateSeekBar compare it with the no_track string to decide whether to overwrite the title,
     * and it is saved in the bundle.
     */
    private String statusText;

    /**
     * Set only while needRefresh keeps the refresh entry in the menu. While it is null,
     * showRefreshButton cannot expand it and leaves the request pending in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    /**
     * True when the refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * then expands the refresh item and this flag is cleared.
     */
    private boolean startProgressWhenReady;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view, and bindTrackInfo scrolls back to it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A pending autoplay request. autoPlayTrack holds a row index from the launch intent, with -1
     * meaning none. Each request is used at most once, by onServiceConnected or
     * refreshPlaylistAdapter, and then cleared.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    private Playlist playlist;
    private int lastRotation = -1;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand; it
     * decides between loading or expanding through the manager and building the list directly.
     */
    private boolean playlistExpandable;

    /**
     * True while the track-info dialog is up. It is cleared by that dialog's OK and cancel
     * handlers and is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * and onPrepareDialog reads it to choose a fetch method.
     */
    AudioItem pendingTrack;
    /**
     * Compared by isDifferentFromLastBad; a live stream whose uri equals it skips the download.
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    LoaderTask infoTask;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Obtained in onCreate. It must exist before onStart registers the three receivers and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;

    /**
     * Carry the chosen sound type and row across the confirm dialog, the write-settings screen and
     * the permission callback. -1 means nothing is pending, and every path that ends the request
     * resets both values.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * One Toast is reused by showToast, so a rapid series of mode changes replaces the text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
	private int toolbarColor;

	/**
	 * Reconciles each row's cache record with the files on disk and with the service's playback
	 * state on a background thread. It returns true when any record changed, and onPostExecute
	 * then repaints the list. The caller must set activity before execute, and cacheConnection
	 * starts it anew each time the cache service connects.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio547615 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When offline play is not allowed, isCachedFile below is always false, so cached
                // flags are cleared and DOWNLOADED records fall back to NONE.
                boolean downloadingAllowed = NetworkState.isOfflineAllowed();
                // Only when queuing is allowed do QUEUED records get their download restarted.
                boolean queuingAllowed = NetworkState.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, currentItem is an empty item, and every later
                    // use also requires isCurrentPlaylist, so no row is treated as current.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop or a reconnect can cut a
                    // long scan short.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // The record claims a cached copy: if the file is gone, or offline
                                // play is off, the flag is cleared and the row must be redrawn.
                                if (cacheItem.cached) {
                                    boolean isCachedFile = downloadingAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!isCachedFile) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCachedFile = downloadingAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (isCachedFile) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED row restarts its download unless it is not cacheable or
                                // is a live stream. A row still marked PLAYING or STREAMING that
                                // is no longer the current item of the playing list becomes
                                // STOPPED.
                                if (queuingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if(!item.type.isLiveStream())
                                          activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current row of the playing list takes STREAMING, PLAYING or
                            // PAUSED from the service, even if it had no cache record before. A
                            // stopped service leaves the record as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk check runs; continue skips rows
                    // whose record needs no change, so result stays unchanged for them.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean isCachedFile = downloadingAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (isCachedFile)
                                        continue;
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCachedFile = downloadingAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (isCachedFile)
                                        activity.audioCacheService.setItemFlag(key, true);
                                    else
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                } else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The Boolean comes from the autoboxed result of doInBackground. The list is repainted
            // only when the task was not cancelled and some record changed.
            Boolean result = (Boolean)o;
            if( !isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Polls the service position once a second while it plays, rescheduling itself on the seek
     * bar. A position of -1 shows 0:00; ProgressBar clamps the negative progress to 0. The loop
     * ends once the service is not playing, or once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // true when the cached file for the given name exists on disk
    private boolean cachedFileExists(String fileName) {
        // No service, or a null or empty name, gives false without touching the disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

	/**
	 * Builds the share text for one item. For example, title "Song", artist "A", no album, year
	 * "1999" and shareable uri "u" give "Song (A, 1999) u" inside listening_to. Without a title
	 * only the uri is used. With neither a title nor a uri, or with a null item, the text is empty.
	 */
	private String describeTrack(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Joins whichever of artist, album and year are present with ", ". For example,
				// album "B" and year "2001" without an artist give "Song (B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
							if (hasYear) {
								title += ", ";
								title += year;
							}
						} else if (hasYear) {
							title += ", ";
							title += year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", ";
								title += year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				// A remote item also gets its uri after a space; the title is non-empty here, so
				// the space is always added.
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackText = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					trackText = item.uri;
			}
		}
		// The text is wrapped in the listening_to string. Empty text yields an empty string, which
		// callers replace with the app-name fallback.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is set to always show and given its icon; with sharing off it is removed
		// from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for expandable lists. A spinner request made before the
		// menu existed is honoured now through showRefreshButton.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The menu goes to MivorioActivity's overload with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens. It checks the submenu entries that match the current modes,
	 * and getShuffleMode and getRepeatMode prefer the saved preferences. Any repeat mode other
	 * than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read from preferences each time the screen starts.
		streamType = PodcastPreferences.getPlayerType(this);
		// serviceBinding covers the gap between bindService and onServiceConnected, so a second
		// onStart in that gap does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev614087.app989995.audio.action.START",
					null, this, AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen is started; cacheConnection makes the audio
		// screens' cache file current, whose records give each row its offline state.
		// START first, so that a download it runs outlives this screen.
		if (!cacheBound) {
			startService(new Intent("com.mivorio.dev614087.app989995.AudioCache.action.START", null, this, AudioCacheService.class));
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
        // Each receiver is registered once per start. onStop unregisters it and nulls the field,
        // so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter(
                    "com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev614087.app989995.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        audioIntentFilter);
        }

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter listManagerIntentFilter = new IntentFilter(
					"com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.PLAYLIST_LOADED");
			listManagerIntentFilter.addAction("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listManagerIntentFilter.addAction("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listManagerIntentFilter.addAction("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listManagerIntentFilter.addAction("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.ERROR");
			listManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, listManagerIntentFilter);
		}
        // On a first start the service has not connected yet, so this shows the idle controls.
        // onServiceConnected calls it again with the service in place.
        updateSeekBar();
	}

    /**
     * True only when the service is bound and plays a list that isSameAs this screen's; broadcasts
     * and the prev and next buttons are routed by it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Broadcasts are ignored while the service plays some other list, so another screen's
            // playback leaves these controls alone.
            if(!isPlayingCurrentPlaylist())
                return;
			if ("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED".equals(action)) {
				String playState = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an exact PlaybackState name; valueOf throws on any
				// other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playState);
				switch (state) {
					// A new track is loading: the title is taken from the service, the pause
					// button shows, blinking stops, and progress is reset to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
                        // After onStop nulls seekBar, it is looked up again here. The title is
                        // cleared unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
					// updateSeekBar sets max and position and restarts the one-second
					// progressUpdater loop.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					// Pausing starts the blinker so the current time flashes. startBlinking, used
					// by the other states, stops the blinker and leaves the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
                // Every state change repaints the rows, so per-row playing or paused marks follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev614087.app989995.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
			} else if ("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While the service is stopped, a real
                // text is blanked unless the title already reads no_track, which keeps the title
                // empty after a stop.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev614087.app989995.broadcast.ERROR".equals(action)) {
				// Errors replace the title; a null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE");
                if(errorMessage != null)
				    setTrackTitle(errorMessage);
			}
		}
	}

    /**
     * Re-finds the seek bar on every call. If this list is not playing, everything is reset to
     * idle. Otherwise the max, position, times and title come from the service, progressUpdater is
     * restarted while playing, and a drag listener is installed.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing or no_track is shown, so an error or
                    // now-playing text from a broadcast stays.
                    if(trackTitleView == null ||  statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    String time;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00, like an unknown position.
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags count. The service seeks only when it plays this
                                // list, while the time text follows the drag in either case.
                                if (fromUser && audioService != null) {
                                    if(isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the flag says playing and
     * the service plays this list, so playing elsewhere still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null gives false, and so does a value equal to lastBadHtml; any other string gives true.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Clears the fetch state first, so a later cancel of the progress dialog finds nothing to
	 * cancel. The dialog work is then posted to the main-thread handler. The title is the item
	 * title, plus the fetched song title after two line separators when one exists. The listener
	 * statistics become separate lines, and artist, album and year are emptied.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        infoTask = null;
        pendingTrack = null;
        if(handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcastInfo = "";
                // The == test compares references, so only the very instance from
                // TrackMetadata.empty() counts as empty here.
                if(result == null || result == TrackMetadata.empty()) {
                    trackInfoTitle = item.title;
                } else {
					String EOL = System.getProperty("line.separator");
					if (result.getSongTitle().length() > 0)
						trackInfoTitle = item.title + EOL + EOL + result.getSongTitle();
					else
						trackInfoTitle = item.title;
					// A non-zero status selects the online text; zero selects offline.
					int statusMessage = result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline;
					shoutcastInfo = getString(statusMessage)
							+ EOL
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ EOL
							+ getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ EOL
							+ getString(R.string.metadata_max_listeners, result.maxListeners)
							+ EOL
							+ getString(R.string.metadata_bitrate, result.bitrate)
					;
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = shoutcastInfo;
                trackInfoDescription = item.description;
                // A fresh result starts at the top of the scroll view. showDialog then runs
                // onPrepareDialog, which calls bindTrackInfo.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /**
     * Drops the running track-info request and its pending track, as showTrackInfo does first, so
     * a later cancel of the progress dialog finds nothing to cancel.
     */
    void clearLoadingState() {
        infoTask = null;
        pendingTrack = null;
    }

    /** A fresh result starts scrolled to the top, as in showTrackInfo. */
    void resetTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // brings the given playlist in line with the one the service is playing and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With a null list or no service, nothing happens; with no service list, the new list is
        // handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service plays a list other than the screen's, it gets the new list only
                // if that list is the same as its own. The current item's index is then carried
                // over from the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the playing
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by uri. For example, index 3 holding a different item, with the playing
                    // item found at 5, gives current index 5.
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1)
                                playlistIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The service's playback state is copied onto the list before the service receives
                // it, and retryCount restarts at zero.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// shouldPlay is computed against the old playlist before it is replaced. It is false
			// without a service, and false when the service holds a different list.
			if ("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    shouldPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static holder, not from the intent.
                // The saved shuffle and repeat modes are applied before syncing, showing and
                // saving it again.
                Playlist loadedPlaylist = Audio547615_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A paused playback of this list resumes the flashing time that a rebind would
                    // otherwise lose.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the list is rebuilt from the resource arrays; the
				// result arrives as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding. The spinner is hidden
                // whether or not a list arrived.
                boolean shouldPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    shouldPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio547615_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
                }
				hideRefreshButton();
            } else if ("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold an exact PlaylistStatus name. Only ERROR_EXPANDING
				// hides the spinner; other statuses change nothing.
				String statusStr = intent.getStringExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is taken from the binder's serviceRef. The shared cache file is selected
			// before the screen-specific file is merged into it and deleted, so the merge lands in
			// the shared file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio547615_cache.dat");
			// The list's cache records are brought in line with the files once the service is
			// here; onStop cancels the scan.
			if (cacheTask != null)
				cacheTask.cancel(true);
			// A running scan from an earlier connection is cancelled first, so only one
			// CacheSyncTask writes the records at a time.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio547615.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flags are cleared; audioCacheService keeps its last value.
			cacheBound = false;
			cacheSession = null;
		}
	};

    /**
     * True from each bindService call until onStop unbinds. Connecting does not clear it, so
     * onStop unbinds even when the connection never arrived.
     */
    private boolean serviceBinding = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Once connected, the controls are refreshed, and a paused playback of this list
			// resumes its flashing time.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
            updateSeekBar();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
			    Playlist serviceList = audioService.getPlaylist();
			    // A service without a list, or with an empty one, gets this screen's list without
			    // autoplay. If its list is the same as this screen's, the screen adopts the
			    // service's instance, so the current index and playback state are shared and the
			    // adapter shows that instance.
			    if (serviceList == null || serviceList.size() == 0) {
				    audioService.setPlaylist(playlist);
				    audioService.retryCount = 0;
				    audioService.setAutoPlay(false);
			    } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A pending autoplay request from the launch intent is carried out once, with a
                // specific track taking priority over the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    /**
     * With a white accent, the icon tint comes from the toolbar theme's text color when that theme
     * attribute resolves; otherwise the accent itself is used. activeIconTint is the theme's
     * inactive variant of that tint. Transport icons, title and times get the full tint, while
     * shuffle and repeat start inactive until their indicators are updated.
     */
    private void applyThemeColors(int accentColor) {
        if(accentColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
                iconTint = ThemeUtils.getTextColor(themedContext);
            }
        } else
            iconTint = accentColor;
        activeIconTint = iconTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            activeIconTint = ThemeUtils.getInactiveColor(themedContext, iconTint);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView)findViewById(R.id.pause);
        if(playView != null) {
            playView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(iconTint);
        }
        TextView timeView =  (TextView) findViewById(R.id.time_current);
        if(timeView != null)
            timeView.setTextColor(iconTint);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
        }
        timeView =  (TextView) findViewById(R.id.time_total);
        if(timeView != null)
            timeView.setTextColor(iconTint);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the mode to both the screen list and the service list. The screen list is reshuffled
     * on SHUFFLE. The service list is reshuffled only when its order differs from the screen list,
     * or when there is no screen list. The mode is committed synchronously under PLAYLIST_MODE.
     * Menu callers pass a null message and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony when a ringtone is asked for. Each failed check shows its own long toast and
	 * stops. On success SetRingtoneService gets the item, folder and type, and its outcome comes
	 * back as a broadcast.
	 */
	private void setSystemSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeLabel = getRingtoneTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// start ringtone setup service
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		String typeLabel = getRingtoneTypeLabel(ringtoneType);
		String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types map to labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int typeStringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeStringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeStringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeStringId);
	}

	private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a device reporting
     * PHONE_TYPE_NONE is treated as having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    /**
     * The screen list's current index moves first, even if nothing is played. The track plays only
     * when the adapter has the item and the service is bound. The list is handed over, and the
     * play action is sent through startService, so playback outlives unbinding. The title view is
     * dropped so it is looked up again.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
                    this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", index);
			startService(intent);
            trackTitleView = null;
            // When the service is not bound, the play intent is also used to bind;
            // onServiceConnected then refreshes the controls.
            if(! serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }

    }

	/**
	 * The mode goes to the service, the screen list and the indicator, then is committed under
	 * REPEAT_MODE; as with shuffle, a null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * statusText is recorded even when the view cannot be found, so later comparisons and
     * onSaveInstanceState still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

	private void setTotalTime(String time)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * SHUFFLE tints the current icon with the full tint. Any other mode resets the shuffle icon
	 * with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}

	/**
	 * OFF and unknown modes show the repeat icon inactive, and ONE_TRACK shows the repeat-one icon
	 * fully tinted. For ALL_TRACKS the later setColorFilter call replaces the first, so the icon
	 * ends up with iconTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
        }
	}

	/**
	 * The list is published through the manager's static holder before startService sends the SAVE
	 * request for the JSON file.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.action.SAVE", null, this, Audio547615_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547615_playlist.json");
		Audio547615_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Builds an empty list carrying the name, modes and owner class, and puts it in the manager's
	 * static holder. The manager is then asked to fill it from the four resource arrays and save
	 * it. The application context keeps the request independent of this screen. The spinner runs
	 * until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547615_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio547615/playlist_2";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio547615_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547615_track_files);
		expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547615_track_titles);
		expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547615_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547615_track_types);
		expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547615_playlist.json");
		expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
        showRefreshButton();
	}

    /**
     * The adapter is created once, with this screen as context, click listener and context-menu
     * listener; later calls only swap its list. Scroll position is then restored and any pending
     * autoplay is handled.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547615));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if(playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another list, so a
            // track already playing is not interrupted. autoPlayTrack is cleared either way.
            // Without a service, both requests stay pending for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(autoPlayFirst) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            } else
                return;
            autoPlayFirst = false;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void restoreScrollPosition() {
        // The row index comes from the activity's own preferences, and it defaults to the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);

            if(this.layoutManager != null)
                this.layoutManager.scrollToPosition(firstItem);
        }
    }

    private void saveScrollPosition() {
        // save list index and player state
        if(layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible, is stored as 0. The playback
            // state and current index are saved along with it.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded to show progress. Otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh item if it exists and always drops any remembered request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stops the blinker and makes the time visible again. This happens only once the time view has
     * been found, since setCurrentTime looks it up.
     */
    private void startBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, and used to post dialog
     * work from showTrackInfo and onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time view between visible and invisible; the tick interval belongs to
     * BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Before API 23 writing system settings needs no grant, so it always reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
                : true;
    }

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, handler)
				.setNegativeButton(android.R.string.no, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Remembers the request, then asks the user. Yes opens the system write-settings screen for
	 * this package, and its result comes back to onActivityResult under request code 50. No or
	 * cancel clears the pending request.
	 */
	private void handleWriteSettingsPermission(int dialog, int trackIndex) {
		pendingRequestCode = dialog;
		pendingRequestTrack = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev614087.app989995"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saving the scroll position here means it is kept whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, and cancels
     * the cache scan. It then unbinds both services, unregisters and nulls the receivers so
     * onStart registers fresh ones, and drops cached views. A null seekBar also stops
     * progressUpdater from rescheduling itself.
     */
    @Override
	public void onStop() {
		super.onStop();
        if(playlistExpandable) {
            if(!Audio547615_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
            serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        startBlinking();
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled and the service reference dropped, so no late result
		// touches this destroyed screen through them.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
        pendingTrack = null;
        audioService = null;
		super.onDestroy();
	}

	/**
	 * Holds the saved shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev614087.app989995.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode yields a mode whenever getPrefs gives preferences, using OFF when none
	 * was saved. The playlist and service fallbacks apply only when getPrefs returns null.
	 * getShuffleMode below follows the same order with SEQUENTIAL.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.getSavedRepeatMode();
		if(mode == null) {
			if(playlist != null)
				mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
			    mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.getSavedShuffleMode();
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
            } else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react. The ads are refreshed and the manager's last status is
        // read: EXPANDED expands the list again, and SAVED reloads the saved file with a one-day
        // maximum age.
        if(playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio547615_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, which fits in int arithmetic before being
     * widened to long.
     */
    final private long ONE_DAY = 24 * 60 * 60 * 1000;
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The pending track is a Parcelable, stored only when a fetch is under way; onCreate
        // treats its presence as a request to refetch.
        if(pendingTrack != null) outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is kept.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(INFO_TITLE, trackInfoTitle);
        outState.putString(INFO_ALBUM, trackInfoAlbum);
        outState.putString(INFO_ARTIST, trackInfoArtist);
        outState.putString(INFO_YEAR, trackInfoYear);
        outState.putString(INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547615_activity_title);

        // Replaces the stub with the control-bar layout. NO_ID lets the inflated root keep its own
        // id, and a failed inflate hides the stub.
        ViewStub frame = (ViewStub) findViewById(R.id.music_controls);
        if(frame != null) {
            frame.setLayoutResource(R.layout.music_controls);
            frame.setInflatedId(View.NO_ID);
            View inflatedView = frame.inflate();
            if(inflatedView == null)
                frame.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == Color.WHITE) {
            accentColor = AppStrings.getAppNameResId(this);
        }

        boolean gotExtras = false;
        // Restores the info dialog fields, the title, and the refresh and expandable flags.
        // gotExtras notes an unfinished info fetch.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gotExtras = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString(INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The launch intent is read only on a fresh start, so a recreated screen does not replay
        // its autoplay request.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		autoPlayFirst = false;
        // While the manager is busy, no new request is made: the flags are set and the spinner
        // shown, and the result arrives by broadcast.
        if (!Audio547615_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio547615_track_types, R.array.Audio547615_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // Restoring an open info dialog or a pending fetch passes 0 as the maximum age
                // instead of ONE_DAY.
                long maxAge = showingTrackInfo || gotExtras ? 0 : ONE_DAY;
                loadPlaylist(maxAge);
            } else {
				// A list that needs no expansion is built directly from the four resource arrays
				// and shown at once, with the saved modes applied.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio547615/playlist_2";
				Playlist.PlaylistExpander resourceExpander = expander.loadTracks(
						this,
						R.array.Audio547615_track_files,
						R.array.Audio547615_track_titles,
						R.array.Audio547615_track_descriptions,
						R.array.Audio547615_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio547615_track_types, R.array.Audio547615_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio547615_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White makes applyThemeColors take its tint from the toolbar theme until
        // onToolbarSwatchReady supplies real colors.
        applyThemeColors(Color.WHITE);
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the screen list to the service and starts the current row, or row 0
            // without a list, through startService so playback outlives unbinding.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                startIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves tracks itself. Otherwise only the screen
            // list's cursor moves and the rows are repainted.
            if(isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes with a toast. The repeat button
			// cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
    }

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group, while each entry's
     * item id carries the row index.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_HIGH_QUALITY = 14;
	private static final int MENU_GROUP_PLAY_LOW_QUALITY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // ok marks the item as handled here. The shuffle entries, and repeat entries without a
        // playlist, leave it false so the superclass also sees them.
        boolean ok = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				ok = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ok = false;
                break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    ok = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    ok = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    ok = false;
				break;
			case R.id.share: {
                String trackText = "";
                // A prepared service supplies its now-playing text, skipped when it reads
                // no_track, plus the uri of a remote item. Otherwise the screen list's current row
                // is described. An empty result becomes "listening to" with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        trackText = getString(R.string.listening_to, trackTitle);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackText.length() > 0)
							trackText += " ";
						trackText += audioItem.uri;
					}
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = describeTrack(playlist.getCurrentItem());
                }
                String shareText = trackText.length() == 0
                        ? getString(R.string.listening_to, AppStrings.getAppName(this, accentColor))
                        : trackText;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
				break;
			}
			case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
				break;
            case R.id.goto_current_track:
				// Scrolls to the service's current index only when it plays this list; otherwise a
				// toast says there is no current track.
				if (isPlayingCurrentPlaylist())
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so
				// refreshPlaylistAdapter can restore it afterwards.
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
                break;
			default:
                ok = false;
                break;
		}

        return ok || super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int i) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if(i < 0)
			return;

		playTrack(i);

		getAnalyticsEvent();
        getActivityTitleForAnalytics();
	}

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        // Every entry is added with the row index as its item id, which onContextItemSelected
        // reads back. The info entry needs an existing item, and the ringtone entry also needs
        // telephony.
        if(playlist == null || ! playlist.isValidIndex(i))
            return;
        AudioItem item = playlist.getItem(i);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_GET_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(MENU_GROUP_SET_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
		}
		if (soundMenuEnabled) {
			menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, i, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(MENU_GROUP_SET_ALARM_SOUND, i, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(MENU_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
		}
		// A remote file can be kept for offline play; a kept one offers its removal and one on
		// its way down offers a cancel instead. Live streams are never kept.
		if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : null;
			if (cacheItem != null && cacheItem.cached) {
				menu.add(MENU_GROUP_REMOVE_FROM_CACHE, i, 0, R.string.Audio547615_context_menu_remove_from_cache);
			} else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
					|| cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, i, 0, R.string.Audio547615_context_menu_cancel_download);
			} else {
				menu.add(MENU_GROUP_DOWNLOAD, i, 0, R.string.Audio547615_context_menu_download);
			}
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The item id is the playlist index that onCreateItemContextMenu put there. An id of -1
		// goes to the superclass untouched.
		if (id != -1) {
			Intent intent = null;
			int groupId = item.getGroupId();
			switch (groupId) {
				// Each sound entry first needs the write-settings grant, then the storage
				// permission, before setSystemSound runs; the request code chosen here fixes the
				// sound type.
				case MENU_GROUP_SET_RINGTONE:
					if(ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(REQUEST_EXTERNAL_STORAGE_PERMISSION, id);
						} else {
							handleWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_PERMISSION, id);
						}
					}
					break;
				case MENU_GROUP_SET_NOTIFICATION_SOUND:
					if(soundMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, id);
						} else {
							handleWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, id);
						}
					}
					break;
				case MENU_GROUP_SET_ALARM_SOUND:
					if(alarmMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(REQUEST_ALARM_SOUND_PERMISSION, id);
						} else {
							handleWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, id);
						}
					}
					break;
                case MENU_GROUP_GET_TRACK_INFO:
                    // The item becomes pendingTrack before showDialog, because onPrepareDialog
                    // starts the fetch from it.
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
				case MENU_GROUP_SHARE:
					if(shareMenuEnabled) {
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(id);
							if (item1 != null) {
								String trackText = describeTrack(item1);
								String shareText = trackText.length() == 0
										? getString(R.string.listening_to, AppStrings.getAppName(this, accentColor))
										: trackText;
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					// Only cacheable, non-live items are downloaded. Without a bound cache
					// service, the DOWNLOAD intent starts the service instead, with autoplay off.
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if(item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item1.uri);
							} else {
								intent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_PLAY_HIGH_QUALITY:
				case MENU_GROUP_PLAY_LOW_QUALITY:
					playTrack(id);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PLAY: {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
							// Builds a play intent for after the download, plus a pending load
							// intent for the saved list. Each PendingIntent gets a fresh request
							// code from IdGenerator, because extras alone do not distinguish
							// PendingIntents and an earlier one would be reused.
							int requestId = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String title = item1.title;
							Intent playIntent = new Intent("com.mivorio.dev614087.app989995.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_MANAGER_PREFIX",
									Audio547615_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev614087.app989995.extra.TITLE", title);
							}
							Intent loadIntent = Audio547615_PlaylistManager.createLoadIntent(this, "Audio547615_playlist.json");
							playIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (pendingIntent != null) {
                                // The cache service, or a DOWNLOAD intent when it is not bound,
                                // downloads with autoplay and fires the play PendingIntent.
                                if(audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false,  true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the current row of the list the service is
                    // playing; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                    startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(intent);
                    }
                    break;
				case MENU_GROUP_REWIND:
					if(audioService != null && playlist != null){
						boolean changed = false;
						// For the playing row the service seeks to zero and the cached progress is
						// reset. For another row only the stored progress is reset, which needs
						// the cache service. Rows are repainted only if something changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(id), 0);
							changed = true;
						} else if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
						if(changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
                case MENU_GROUP_REMOVE_FROM_CACHE:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null) {
							// Deletes through the bound service, or through a DELETE intent that
							// starts the cache service.
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
                    }
                    break;

				default:
                    return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis. The
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent managerIntent = new Intent("com.mivorio.dev614087.app989995.Audio547615.PlaylistManager.action.LOAD", null, this, Audio547615_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547615_playlist.json");
        managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onUserLeaveHint() {
    }

	private void handleStoragePermission(int dialog, int trackIndex) {

		// The request is recorded first. When storage permission is missing, a rationale dialog or
		// a direct request follows, and the result comes back to onRequestPermissionsResult under
		// pendingRequestCode. When it is already granted, the code picks the sound type at once
		// and the request is cleared.
		pendingRequestCode = dialog;
		pendingRequestTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio547615.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						pendingRequestCode);
			}
			return;
		}

		switch (pendingRequestCode) {
			case REQUEST_EXTERNAL_STORAGE_PERMISSION:
				setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND_PERMISSION:
				setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND_PERMISSION:
				setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant and a complete pending request, the
        // storage step runs; otherwise the request is dropped.
        if(requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRequestTrack != -1)
                    handleStoragePermission(pendingRequestCode, pendingRequestTrack);
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each granted code sets the matching sound for pendingRequestTrack before the pending
		// values are reset below. A denial only resets them, and unknown codes go to the
		// superclass.
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A white toolbar color leaves the control bar as it is; any other color paints it. The
        // accent then sets the icon tints.
        if(toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if(controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    // does not initialize dialog views - that must be done in onPrepareDialog
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				// The cancel handler cancels a running fetch and removes the dialog, so the next
				// showDialog builds it afresh and onPrepareDialog runs a new fetch. With no
				// running fetch, cancel only closes it.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if(infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				break;
			}
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView for bindTrackInfo and for saving its
                // scroll position. OK and cancel both clear showingTrackInfo.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }

                                })
					    .setOnCancelListener(
							    new DialogInterface.OnCancelListener() {
								    @Override
								    public void onCancel(DialogInterface dialog) {
									    showingTrackInfo = false;
								    }

							    })
						.create();
                break;
            }
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	// initialize dialog views here
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingTrack;
                // With no pending track the dialog is closed by a posted runnable, which runs
                // after showDialog has finished and reports that no track info could be got.
                if(item == null) {
                    if(handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                // A live stream is downloaded only when its uri differs from lastBadHtml;
                // otherwise empty metadata is shown at once.
                if(item.type.isLiveStream()) {
                    boolean isDifferent = isDifferentFromLastBad(item.uri);
                    if(isDifferent) {
                        pendingTrack = item;
                        TrackInfoDownloadListener h = new TrackInfoDownloadListener(this, item);
                        Downloader task = new Downloader(h);
                        infoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else
                        showTrackInfo(item, TrackMetadata.empty());
                } else {
                    pendingTrack = item;
                    TrackInfoLoadedCallback h = new TrackInfoLoadedCallback(this, item);
                    // An asset's tags are read from its file descriptor at "folder/uri" when the
                    // playlist has a folder. For example, folder "music" and uri "a.mp3" open
                    // "music/a.mp3". If opening fails, the fetch state is cleared and
                    // ShowTrackInfoRunnable is posted instead.
                    if (item.isAsset()) {
                        AlbumArtTask task = new AlbumArtTask(h);
                        infoTask = task;
                        try {
                            String trackUrl = item.uri;
                            String subPath = playlist.folder;
                            String filename = subPath != null && !"".equals(subPath)
                                    ? subPath + "/" + trackUrl : trackUrl;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if(handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }

                        }
                    } else {
                        // Any other item has its uri fetched by HtmlInfoTask, which reports to the
                        // same callback.
                        HtmlInfoTask task = new HtmlInfoTask(h);
                        infoTask = task;
						task.execute(new String[]{ item.uri });
					}
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The dialog is rebound each time it is shown, so a reused dialog shows the latest
                // fields.
                bindTrackInfo();
                break;
            }
            default:
                break;
		}
	}

	/**
	 * Fills the track-info dialog's view from the trackInfo fields while the dialog is showing;
	 * onPrepareDialog calls it for DIALOG_TRACK_INFO.
	 */
	void bindTrackInfo() {
            if (this.showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    view.setText(title);
                }
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text only for a non-empty value and
				// hides all three otherwise. Artist, album and year stay hidden after
				// showTrackInfo, which empties them.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scroller = scrollView;
							// Scrolling is posted so it runs after layout, when the scroll range
							// is known; only a shown description restores the saved position.
							scroller.post(
									new Runnable() {
										@Override
										public void run() {
											scroller.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
            }
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
