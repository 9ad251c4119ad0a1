/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * mirrors a bound AudioService in play/pause buttons, a seek bar, time labels and a title.
 * Playback commands go out as intents started on the service. The service's state, position, title
 * and errors come back as local broadcasts handled by AudioServiceReceiver. An expandable playlist
 * is loaded, expanded and saved through Audio547650_PlaylistManager, which passes lists through a
 * static shared slot and reports with broadcasts caught by PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, onStop undoes both, and a bound AudioCacheService
 * plus CacheSyncTask keep each row's offline and play state current.
 */
package com.mivorio.dev614087.app989995;

import android.Manifest;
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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

/**
 * The activity is the click listener for its own control buttons and also the playlist adapter's
 * item-click and context-menu listener. Row taps arrive in onItemClick, and long presses arrive in
 * onCreateItemContextMenu with the row position.
 */
public class Audio547650 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the five audio-service actions and unregistered in onStop. It
	 * changes the screen only while the bound service is playing this screen's playlist, so
	 * playback started from another list leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// This guard covers every action below, errors included. With no bound service, or a
			// service on a different list, the broadcast is ignored entirely.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name an AudioService.PlaybackState constant. Enum.valueOf
				// throws on a missing extra or an unknown name, so the sender has to put a valid
				// one.
				AudioService.PlaybackState oldState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev614087.app989995.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
				switch (oldState)
				{
					// A track is starting. Show its title and the pause button, stop any blink,
					// and put the seek bar and clock back to zero before position broadcasts
					// arrive.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// updateControls reads the duration and position from the service and
					// schedules progressRunnable, so the seek bar catches up after a resume.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;

					// While paused, the blink timer toggles the current-time label. The other
					// cases call resetTitleBlink, which stops the timer and leaves the label
					// visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// seekBar is nulled in onStop, so it may have to be looked up again here. The
					// title is blanked unless it already shows the no-track string. After a stop
					// the label holds either that string or nothing.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}

						break;

				}
				// Rows show per-track play state, so the whole list is rebound after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is used both as seek bar progress, whose max updateControls
					// takes from getDuration, and as clock text through TimeFormatter. A missing
					// extra gives 0.
					int position = intent.getIntExtra("com.mivorio.dev614087.app989995.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string. A real text is
				// replaced by an empty one if the service is already stopped and the label shows
				// something other than the no-track string, matching what the Stopped case leaves
				// behind.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) &&
							((statusText != null) && (!statusText.equals(getString(R.string.no_track)))))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.mivorio.dev614087.app989995.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title. A missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both take the list the manager
	 * left in its shared slot, keep the user's shuffle and repeat choice, and hand the list to the
	 * service if the service was on this list. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This must be decided before playlist is replaced, because isSameAs compares the
				// service's playlist against the current field. A service with no playlist counts
				// as playing this one.
				boolean wasPlayingThis;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist)))
						wasPlayingThis = true;
					else
						wasPlayingThis = false;
				}
				else
					wasPlayingThis = false;

				// The modes are read before the field is replaced, because getShuffleMode and
				// getRepeatMode fall back to the current playlist's modes when the preference read
				// yields null.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				// A null shared playlist leaves the screen as it was, and nothing in this block
				// runs.
				Playlist p = Audio547650_PlaylistManager.getSharedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// When the service holds a matching list, copyStateToPlaybackPlaylist gives
					// the service this new instance. Before that, the new instance takes the
					// service's current index and playback state.
					copyStateToPlaybackPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// savePlaylist puts this list back into the manager's shared slot and starts a
					// SAVE to the same json file.
					savePlaylist();

					if (wasPlayingThis)
					{
						// wasPlayingThis can only be true when audioService was non-null at the
						// top of this method, so it is used without a check. Every place where
						// this screen hands the service a playlist also zeroes retryCount.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateControls();
					// After a reload, the blink is restarted if the service is paused on this
					// list, because no STATE_CHANGED broadcast arrives to restart it.
					if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file was usable. expandPlaylist asks the manager to build the list from
				// the track resource arrays and shows the refresh progress meanwhile.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// These are the same steps as PLAYLIST_LOADED, with two differences: nothing is
				// saved here, because the expand intent already asks the manager to save after
				// expanding, and the refresh progress is collapsed whether or not a playlist
				// arrived.
				boolean wasPlayingThis;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist)))
						wasPlayingThis = true;
					else
						wasPlayingThis = false;
				}
				else
					wasPlayingThis = false;

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist p = Audio547650_PlaylistManager.getSharedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					copyStateToPlaybackPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlayingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus, and valueOf throws on an unknown name.
				// Only an expansion error needs action: it collapses the refresh progress that
				// expandPlaylist started.
				String statusname = intent.getStringExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS");
				if (statusname != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusname);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Runs off the main thread each time the cache service connects. For every playlist item it
	 * reconciles the cache record with the file on disk and with what the audio service is doing.
	 * It returns whether any record changed, and onPostExecute rebinds the list only then. The
	 * activity field must be set before execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		/**
		 * Set by cacheConnection right after construction. Every playlist, service and file check
		 * goes through this reference.
		 */
		Audio547650 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Nothing can be checked without both a playlist and a cache service, so the task
			// returns false and the list is left as it is.
			if ((activity.playlist == null) || (activity.audioCacheService == null))
			{
				if (activity.playlist != null)
				{
					AudioCacheService tempCacheService = activity.audioCacheService;
				}
			}
			else
			{
				// Both permissions are read once per run. A network change during the loop only
				// takes effect on the next sync.
				boolean cacheAllowed = NetworkState.isOfflineAllowed();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// isPlayed means the service holds this list. When it does not,
					// currentAudioItem is AudioItem.empty() rather than the service's item, so the
					// other list's current track never marks a row here.
					boolean isPlayed = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = isPlayed ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int cc = activity.playlist.size();
					for (int i = 0; i < cc; i++)
					{
						// Checked before every item, so cancel(true) from onStop ends the loop at
						// the next item instead of finishing the whole list.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean isCurrent = item.isSameAs(currentAudioItem);

							// A record flagged cached is unflagged when offline use is not allowed
							// or its file is gone. A DOWNLOADED record without the flag gets
							// flagged if the file exists, or is reset to NONE otherwise. Example:
							// cached true and the file deleted means isCachedFileValid is false,
							// so setItemFlag(uri, false) runs and changed becomes true.
							if (activity.audioCacheService.isInCache(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached)
								{
									if (!(cacheAllowed && activity.isCachedFileValid(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAllowed && activity.isCachedFileValid(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(fromUri, true);
									else
									{
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// QUEUED items are started when downloads are allowed, except
								// non-cacheable items and live streams. A PLAYING or STREAMING
								// mark on any item that is not the service's current one on this
								// list is turned into STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable())
									{
										if (!item.type.isLiveStream())
										{
											activity.audioCacheService.downloadFile(item.uri);
										}
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!isPlayed) || (!isCurrent)))
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// This branch sits outside the isInCache check, so it also runs for
							// items with no record. The current item gets STREAMING, PLAYING or
							// PAUSED from the live service state. A stopped service sets nothing
							// here.
							if (isPlayed && (isCurrent))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run. Play marks are left
					// as they are.
					int cc = activity.playlist.size();
					for (int i = 0; i < cc; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (activity.audioCacheService.isInCache(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached)
								{
									if (!(cacheAllowed && activity.isCachedFileValid(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAllowed && activity.isCachedFileValid(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(fromUri, true);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread with the Boolean that doInBackground returned. The list is
			// rebound only when a record changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if ((!isCancelled()) && (changed))
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private static boolean defaultEnabled = true;

	/**
	 * Shared by all instances. isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentInfo = new MivorioActivity.ParentChecker();

	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Toolbar color from the palette callback. A callback value of -1 leaves both this field and
	 * the controls background unchanged.
	 */
	private int themeColor;
	/**
	 * Taken from bindService's return in onStart and set again in onServiceConnected. It prevents
	 * a second bind and decides whether onStop unbinds.
	 */
	private boolean cacheBound;
	/**
	 * The running CacheSyncTask. A new one starts on each cache connection, and onStop cancels it.
	 */
	private CacheSyncTask trackInfoTask;

	/**
	 * The palette callback. -1 for the toolbar color means none. applyThemeColors then runs with
	 * primaryColor, and -1 there makes it resolve the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
	{
		if (toolbarColor != -1)
		{
			themeColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(themeColor);
		}

		applyThemeColors(primaryColor);

	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentInfo.isReachable(this, "material");
	}

	/**
	 * The parent activity class names come from a string-array resource rather than from code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio547650_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Starts at -1 and is filled once in onCreate from AppStrings.getAppNameResId. Both share
	 * paths pass it back to AppStrings.getAppName for the fallback text.
	 */
	int accentColor = -1;

	/**
	 * 1, 2 and 3 (REQUEST_WRITE_EXTERNAL_STORAGE plus 0 to 2) select ringtone, notification and
	 * alarm. They serve both as checkType and as the permission request code. 50 marks the return
	 * from the write-settings page.
	 */
	private final static int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These two fields carry the sound type and the row position across the confirm dialogs, the
	 * permission request and the settings page. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One toast is reused by showToast, so repeated mode changes replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * serviceBound turns true when the player connection comes up. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind again while a connection is pending, and
	 * onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The visibility the blink runnable applies next to the current-time label. It flips on every
	 * tick.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Last text passed to setTrackTitle, saved across restarts. Several paths compare it with the
	 * no-track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Created with the activity on the main thread. Lookup callbacks post their dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Row index from the launching intent's AutoPlayTrack extra, with -1 for none. It is consumed
	 * once, by the service connection or by refreshPlaylistView, whichever first sees both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	private int lastRotation = -1;

	/** Ids for showDialog and removeDialog. */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Track-info dialog state. It is written to the bundle in onSaveInstanceState and read back in
	 * onCreate, so the dialog can be rebuilt after a restart.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Non-null means a lookup is running or about to start.
	 * It is saved, so onCreate can tell that one was interrupted.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task. It is cancelled from the progress dialog's cancel listener and in
	 * onDestroy, and cleared when a result is shown.
	 */
	LoaderTask pendingTask;
	/**
	 * URI of the last live stream whose metadata came back empty. isNewTrackHtml uses it to skip
	 * downloading the same stream again. It is written from the download callback.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources call for expansion through the playlist manager. The list is
	 * then loaded, saved and refreshed through the manager instead of being built in place.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the options menu existed. onCreateOptionsMenu
	 * expands the action view once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. Only expandable playlists have one.
	 */
	private boolean needRefreshAction;

	/**
	 * The list this screen shows. It may be replaced by the manager's shared instance or by the
	 * service's own instance when both describe the same list.
	 */
	private Playlist playlist;

	private CacheController pendingLoader;
	/**
	 * Defines callbacks for AudioService binding, passed to bindService()
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			// We've bound to the audio player, cast the IBinder and get our service object
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateControls();

			if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// An empty service adopts this list without starting playback. A service already on
			// the same list wins instead: its instance replaces this screen's, so both share the
			// current index and state. A service on an unrelated list is left untouched.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A launch request is consumed here when the playlist was ready before the
				// connection. refreshPlaylistView handles the opposite order.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// The indicators are redrawn because the modes may now fall back to the service's
			// values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here. The audioService reference itself is dropped in
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for AudioCacheService binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			// We've bound to the AudioCacheService, cast the IBinder and get our service object
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Both cache-file calls complete before the sync task is created, so the task reads
			// the records as they stand after them.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio547650_cache.dat");
			// A fresh task per connection. Its activity field is filled before execute because
			// doInBackground dereferences it immediately.
			trackInfoTask = new CacheSyncTask();
			trackInfoTask.activity = Audio547650.this;
			trackInfoTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Applies the stored visibility and then flips it, so successive ticks alternate
				// between hidden and shown.
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio547650_activity_title);

		// The music controls layout is inflated in place of the stub. If inflation yields nothing,
		// the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View infl = stub.inflate();
			if (infl == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and kept in fields. updatePlayPauseButtons repeats the
		// same lazy lookup, because the fields may still be null when it runs first.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// recyclerView is used without null checks in many methods, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentColor is filled only while still -1. The value passed to AppStrings.getAppName
		// comes from here.
		if (accentColor == -1)
			accentColor = AppStrings.getAppNameResId(this);

		boolean gettingInfo;
		// Restoring after a restart. A saved pendingTrackItem means a lookup was running when the
		// state was saved, and gettingInfo then changes the age limit used for the playlist load
		// below.
		if (savedInstanceState != null)
		{
			gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingInfo = false;
		}

		Intent launchingIntent = getIntent();
		// Auto-play comes only from a fresh launch. After a restart the saved bundle is used and
		// the extra is ignored.
		if (launchingIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
			launchingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is still loading or expanding, no new request is started. The result
		// then reaches this screen only through PlaylistManagerReceiver.
		if (!Audio547650_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio547650_track_types, R.array.Audio547650_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh launch with no info dialog asks for a playlist file no older
				// than 86400000 ms, which is 24 hours. A restart with the info dialog open or a
				// lookup pending passes 0 instead.
				loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays with
				// the saved shuffle and repeat modes, and it is shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio547650/playlist_8";
				playlistExpander = playlistExpander.loadTracks(this, R.array.Audio547650_track_files, R.array.Audio547650_track_titles, R.array.Audio547650_track_descriptions, R.array.Audio547650_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a restart these two flags already come from the saved bundle, so they are only
			// computed for a fresh launch.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio547650_track_types, R.array.Audio547650_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows refresh progress. A plain load does not.
			if (Audio547650_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors resolve the icon colors from the toolbar theme attribute.
		applyThemeColors(-1);

	}

	/**
	 * The saved preference comes first. loadShuffleMode yields null only if getPrefs returns null,
	 * and then the order is this playlist's mode, the service's, then SEQUENTIAL. With no stored
	 * value, the preference read gives SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the last default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * This file holds the shuffle and repeat choices. List scroll and track state go to
	 * getPreferences instead, which is the activity's own file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev614087.app989995.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant,
	 * and loadRepeatMode behaves the same way for RepeatMode.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return mode;
	}

	/**
	 * If the menu exists, the refresh item's action view is expanded. Otherwise
	 * startProgressWhenReady is set so onCreateOptionsMenu expands it later. When the item exists
	 * the flag is cleared, so the request is never applied twice.
	 */
	private void showRefreshAction()
	{
		boolean needListener = false;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		else
			needListener = true;
		startProgressWhenReady = needListener;

	}

	/**
	 * Collapses the action view and drops any pending request, so a menu built later will not show
	 * progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Returns "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String getEventName()
	{
		String eventAction = "Audio";
		return eventAction.toLowerCase() + "_event";
	}

	/**
	 * Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing was
	 * stored.
	 */
	private void restoreListScroll()
	{
		int listIndex = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Rebuilds the control strip from the service. With the service on this list it sets the seek
	 * range, position, both times and the title, and starts the once-a-second progress updates
	 * while playing. Otherwise it shows an idle strip with zero times and the no-track text. The
	 * seek bar is looked up on every call because onStop nulls it.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only while the label shows nothing
					// useful: no view yet, no text, or the no-track string. An error or blank set
					// by the receiver is kept.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					String timeText;
					// getPosition and getDuration return -1 for unknown, which is shown as 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						timeText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int maxPos = audioService.getDuration();
					if (maxPos != -1)
					{
						timeText = TimeFormatter.format(maxPos);
					}
					else
					{
						timeText = "0:00";
					}
					setTotalTime(timeText);

					// progressRunnable reposts itself every 1000 ms while the service is playing
					// and stops on the first tick after playback ends.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. Only user drags seek, and only when the
				// service is on this list. The time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The service is not on this list. Seeking is disabled, an idle strip is shown,
				// and the rows are rebound so none of them shows as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller says playing and the
	 * service is on this list, play otherwise. Example: a Playing broadcast for this list passes
	 * true, so play is GONE and pause is VISIBLE.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean canPlay = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (canPlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (canPlay)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops the blink and forces the time label visible, so a stop or resume never leaves it
	 * hidden mid-blink. Before the label has been looked up, nothing happens and the timer keeps
	 * running.
	 */
	private void resetTitleBlink()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the comparisons
	 * elsewhere follow the last requested title.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Puts a playlist built without loadTracks, carrying only name, modes and owner class, into
	 * the manager's shared slot. It then starts an EXPAND with the ids of the files, titles,
	 * descriptions and types arrays and asks for a save to the json file after expanding. The
	 * refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent managerIntent = new Intent("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547650_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio547650/playlist_8";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Playlist p = playlistExpander.build();
		Audio547650_PlaylistManager.setSharedPlaylist(p);
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547650_track_files);
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547650_track_titles);
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547650_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547650_track_types);
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547650_playlist.json");
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved json playlist if it is no older than maxAge milliseconds.
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent managerIntent = new Intent("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.action.LOAD", null, this, Audio547650_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547650_playlist.json");
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/**
	 * The list travels through the manager's static shared slot, so the slot must be set before
	 * the SAVE intent starts.
	 */
	private void savePlaylist()
	{
		Intent managerIntent = new Intent("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.action.SAVE", null, this, Audio547650_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547650_playlist.json");
		Audio547650_PlaylistManager.setSharedPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll. With a bound service it also consumes a pending auto-play. The track starts only
	 * when the service is stopped, or paused on another list, so it never interrupts a playing
	 * service or one paused on this list.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,  R.layout.audio_list_row_audio547650));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{

				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSameAs(servicePlaylist);

				if ((audioService.isStopped()) || ((audioService.isPaused()) && !isSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else
			{
				if (autoPlayPending)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isSame = playlist.isSameAs(servicePlaylist);

					if ((audioService.isStopped()) || ((audioService.isPaused()) && !isSame))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Sets the list's current index, then hands the whole list to the service with a play intent
	 * carrying the index. The adapter item is fetched only to confirm the row exists, and without
	 * it or a service nothing is sent. An unbound service is bound with the same intent; a bound
	 * one triggers an immediate controls refresh.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem)adapter.getItem(position);

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", position);
			startService(playIntent);

			// The cached title view is dropped, so the next setTrackTitle looks it up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	/**
	 * Polls the service position once a second while it plays. The chain ends on the first tick
	 * after playback stops, or when seekBar or audioService is gone.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				String timeText;
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					timeText = TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(currentPosition);
					timeText = "0:00";
				}
				setCurrentTime(timeText);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{

			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play re-sends this screen's list and resumes at its current index, or 0 with
					// no list. Pressing play here therefore moves the service off any other
					// screen's list.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					play.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					play.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
					startService(play);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on this list, prev and next go to the service. Otherwise they
				// only move this list's current index and rebind the rows, without starting
				// playback.
				if (isPlayingThisPlaylist())
				{
					Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previous);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The button toggles between the two modes. Any mode other than SEQUENTIAL counts
				// as on, so the next press turns shuffle off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
				// mode.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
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
	}

	/**
	 * The test most UI paths use: a bound service whose list isSameAs this one. It is false while
	 * either is null.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Cancels any running lookup and forgets its item. audioService is dropped here rather than in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * List scroll, playback state and current track are committed on every pause.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Binds the player service with a START action intent. BIND_AUTO_CREATE creates the
		// service if needed, and the result arrives in playerConnection.
		if ((!serviceBound) && (!bindRequested))
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev614087.app989995.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen is started; cacheConnection makes the audio
		// screens' cache file current, whose records give each row its offline state.
		// START first, so that a download it runs outlives this screen.
		if (!cacheBound)
		{
			startService(new Intent("com.mivorio.dev614087.app989995.AudioCache.action.START", null, this, AudioCacheService.class));
			// cacheBound takes bindService's return value, so a failed bind is tried again on the
			// next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when onStop has cleared it, so a repeated
		// onStart never registers one twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app989995.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);

		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app989995.Audio547650.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// The controls are drawn at once, before any connection. They show the idle state until
		// playerConnection calls updateControls again.
		updateControls();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable list is saved on every stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio547650_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// doInBackground checks isCancelled before each item, so the sync stops at the next item.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Unbinds even if the connection never arrived, since bindService was already called. Both
		// flags are reset so the next onStart binds again.
		if (serviceBound || bindRequested)
		{
			// Detach our existing connection.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;

		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next start looks them up afresh. The refresh progress
		// is collapsed and any pending request is forgotten.
		resetTitleBlink();
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The track info dialog: both dismiss paths clear showingTrackInfo, so it isn't
			// reopened after a restart.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflator = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView. bindTrackInfo fills it, and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create()
				;
				break;
			}

			case DIALOG_GET_TRACK_INFO:
			{
				// The progress shown while metadata is fetched. onPrepareDialog starts
				// the fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and removes the dialog, so the next
						// showDialog builds and prepares it from scratch.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// onPrepareDialog runs on every show, so the fields set just before showDialog
				// reach the views each time.
				bindTrackInfo();
				break;
			}

			case DIALOG_GET_TRACK_INFO:
			{
				// The fetch starts from pendingTrackItem, which the context menu or the restored
				// state sets. With a null item there is nothing to fetch, and the progress dialog
				// is removed on the next turn of the main loop.
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					// A live stream gets stream metadata from a Downloader, unless this URI last
					// came back empty. In that case the item's own title and description are shown
					// straight away.
					if (item.type.isLiveStream())
					{
						if (isNewTrackHtml(item.uri))
						{
							pendingTrackItem = item;
							Downloader.Listener listener = new Downloader.Listener()
							{
								@Override
								public void onDownloaded(TrackMetadata metadata)
								{
									// An empty result records the URI in lastBadHtml, so the next
									// request for this stream skips the download.
									if ((metadata == null) || (metadata == TrackMetadata.empty()))
										lastBadHtml = item.uri;
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String url, int code)
								{
									// The empty result that follows marks the URI.
								}
							};

							Downloader downloader = new Downloader(listener);
							pendingTask = downloader;
							downloader.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						// Other items are looked up by tags. Assets go through AlbumArtTask on an
						// asset file descriptor; everything else goes through HtmlInfoTask on the
						// URI. Both report to this one callback.
						final AudioItem trackItem = item;
						pendingTrackItem = item;
						LoaderTask.Callback listener = new LoaderTask.Callback()
						{
							@Override
							public void onRequestCompleted(LoaderTask task)
							{
								// A lookup that found nothing leaves every value null. The tags and
								// pages hold no description.
								final TrackInfo info = (TrackInfo) task.getMetadata();
								final String title = (info != null) ? info.title : null;
								final String artist = (info != null) ? info.artist : null;
								final String album = (info != null) ? info.album : null;
								final String year = (info != null) ? info.year : null;
								final String description = null;
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									// The dialog swap is posted through handler. The progress
									// dialog is removed, so the next request builds a fresh one.
									// Example: a lookup with an empty title falls back to
									// trackItem.title.
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);
											String titleText;
											String descriptionText;
											if ((title != null) && (title.length() > 0))
												titleText = title;
											else
												titleText = trackItem.title;
											if ((description != null) && (description.length() > 0))
												descriptionText = description;
											else
												descriptionText = trackItem.description;
											trackInfoTitle = titleText;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											// An empty stream text keeps the stream section hidden
											// in bindTrackInfo.
											trackInfoShoutcast = "";
											trackInfoDescription = descriptionText;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};

						if (trackItem.isAsset())
						{
							AlbumArtTask albumTask = new AlbumArtTask(listener);
							pendingTask = albumTask;
							try
							{
								String fileName = item.uri;
								// Assets live under the playlist's folder when it has one.
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
								// empty or null folder opens "a.mp3".
								String itemFolder = playlist.folder;
								if ((itemFolder == null) || ("".equals(itemFolder)))
								{
								}
								else
								{
									fileName = itemFolder + "/" + fileName;
								}
								AssetManager am = getAssets();
								AssetFileDescriptor afd = am.openFd(fileName);
								albumTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// Audio547650_ShowTrackInfoRunnable is posted with the item, so
								// the progress dialog does not wait for a task that never started.
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Audio547650_ShowTrackInfoRunnable(this, trackItem));
								}
							}
						}
						else
						{
							HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
							pendingTask = htmlTask;
							htmlTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
				}
				break;
			}
		}
	}

	/**
	 * Each optional field and its heading and line are shown only when the value is non-empty. The
	 * title falls back to the "no title" string. Nothing is filled unless the dialog is showing.
	 */
	void bindTrackInfo()
	{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the new text is laid out, which
						// restores the offset saved before a restart.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
	}

	/**
	 * Forgets the finished lookup and its item, so cancelling the progress dialog finds nothing to
	 * cancel.
	 */
	void clearLoadingState()
	{
		pendingTask = null;
		pendingTrackItem = null;
	}

	/**
	 * A fresh result opens scrolled to the top.
	 */
	void resetTrackInfoView()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the info fields from stream metadata, or from the item alone, then shows them. It
	 * clears the pending task and item first.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					String titleText = "";
					String shoutcastText = "";

					// Example: item title "Radio" with song title "Song" gives "Radio", two line
					// separators, then "Song". An empty song title leaves just "Radio". The stream
					// block lists status, listeners, peak, maximum and bitrate, one per line.
					if ((metadata != null) && (metadata != TrackMetadata.empty()))
					{
						String newLine = System.getProperty("line.separator");
						String artistText = (metadata.getSongTitle().length() > 0) ?
								item.title + newLine + newLine + metadata.getSongTitle() :
								item.title;
						titleText = artistText;

						// Any non-zero status counts as online.
						String streamStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);

						shoutcastText = streamStatus + newLine +
								listenersText + newLine +
								peakListenersText + newLine +
								maxListenersText + newLine +
								bitrateText;

					}
					else
					{
						titleText = item.title;
					}
					trackInfoTitle = titleText;
					// Stream info has no album, artist or year, so those sections are hidden.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastText;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URI other than the last one whose stream metadata came back empty. A
	 * null URI counts as not new.
	 */
	private boolean isNewTrackHtml(String newHtml)
	{
		if (newHtml != null)
			return (!newHtml.equals(lastBadHtml));
		else
			return false;
	}

	/**
	 * A record's file counts only if the cache service is bound, the name is non-empty, and a file
	 * exists at the path the service builds for that name.
	 */
	private boolean isCachedFileValid(String cacheFileName)
	{
		return (audioCacheService != null) && (cacheFileName != null) && (cacheFileName.length() > 0)
				&& new File(audioCacheService.getFilePath(cacheFileName)).exists();
	}

	// Hands the loaded playlist to the audio service, keeping the track the service is currently on.
	private void copyStateToPlaybackPlaylist(Playlist state)
	{
		if ((audioService != null) && (state != null))
		{
			Playlist playbackPlaylist = audioService.getPlaylist();
			if (playbackPlaylist != null)
			{
				// prepareComparison runs before matches. When the service's list matches the
				// current playlist field, no re-indexing is done, and only the playback state is
				// copied before the hand-over.
				Playlist.prepareComparison();
				if (!playbackPlaylist.matches((Object) playlist))
				{
					// A service on an unrelated list keeps its own list, and nothing is handed
					// over.
					if (!playbackPlaylist.isSameAs(state))
						return;
					// The service's index is kept only if the item there is the service's current
					// item. Otherwise the current item is searched for in the new list, first by
					// item and then by URI. Example: index -1 with current item X, and X sits at 5
					// in the loaded list, so the loaded list's current index becomes 5. An invalid
					// index is not applied.
					int index = playbackPlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(playbackPlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = state.indexOf(currentItem);
							if (index == -1)
								index = state.indexOf(currentItem.uri);
						}
						else
							index = -1;
					}
					if (state.isValidIndex(index))
						state.setCurrentIndex(index);
				}
				// The loaded list also takes the service's playback state before it replaces the
				// service's list.
				state.playbackState = audioService.getState();
			}
			audioService.setPlaylist(state);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Commits the first fully visible row, or 0 if none is, together with this list's playback
	 * state name and current index, to the activity's own preferences.
	 */
	private void saveListState()
	{
		int listIndex = 0;
		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * An expandable list is fetched again when the user returns to the screen. An EXPANDED status
	 * reruns the expansion, a SAVED status reloads the file with the 86400000 ms limit, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio547650_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylist(86400000L);
				}
			}

		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// pendingTrackItem is saved only while a lookup is running. Its presence on restore tells
		// onCreate that a lookup was interrupted.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view and saved only while the dialog is
		// showing. Otherwise onCreate reads the default 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);

	}

	/**
	 * Negative positions are ignored. Any other position starts that row through playTrack.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is kept only for expandable lists. A progress request made before the
		// menu existed is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the submenu entry matching the current mode is checked, so changes
	 * made with the control buttons show up here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubs = shuffleMenu.getSubMenu();
			if (shuffleSubs != null)
			{
				MenuItem subItem = shuffleSubs.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubs = repeatMenu.getSubMenu();
			if (repeatSubs != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatSubId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						repeatSubId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatSubId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem repeatItem = repeatSubs.findItem(repeatSubId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				// The shuffle entries leave handled false, so super.onOptionsItemSelected also
				// runs. The repeat entries count as handled only when a playlist exists.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first, so restoreListScroll can return to it when
				// the refreshed list is shown.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				// The service's current index is also this list's row, because
				// isPlayingThisPlaylist holds.
				if (isPlayingThisPlaylist())
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.share:
			{
				// Share text, in order of preference: the service's now-playing title unless it is
				// the no-track string, followed by the URI of a remote current item; then, without
				// a prepared service, a description of this list's current item; then a generic
				// line with the app name.
				String currentHashTag = "";
				if ((audioService != null) && (audioService.isPrepared()))
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
					{
						currentHashTag = getString(R.string.listening_to, trackTitle);
					}
					String customHashTag = "";
					AudioItem currentTrack = audioService.getCurrentItem();
					if ((currentTrack != null) && (currentTrack.isRemote()))
					{
						if (currentHashTag.length() > 0)
							customHashTag = currentHashTag + " ";
						customHashTag += currentTrack.uri;
						currentHashTag = customHashTag;
					}
				}
				else
				{
					int trackPosition = -1;
					if (playlist != null)
						trackPosition = playlist.getCurrentIndex();
					if (trackPosition != -1)
					{
						currentHashTag = describeTrack(playlist.getCurrentItem());
					}
				}
				if (currentHashTag.length() == 0)
				{
					currentHashTag = getString(R.string.listening_to, AppStrings.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentHashTag);
				startActivity(shareIntent);

				handled = true;
				break;
			}


		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the share line for one item. Example: title "Song", album "A", artist "B" gives "Song
	 * (A, B)", and a remote item then adds a space and its URI. Without a title the URI is used
	 * alone; with neither, the result is empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String itemTitle = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasAlbum) || (hasArtist) || (hasYear))
				{
					String metaData = title + " (";
					if (hasAlbum)
					{
						metaData += album;
						if (hasArtist)
							metaData += ", " + artist;
						if (hasYear)
							metaData += ", " + year;
					}
					else if (hasArtist)
					{
						metaData += artist;
						if (hasYear)
							metaData += ", " + year;
					}
					else
					{
						metaData += year;
					}
					metaData += ")";
					title = metaData;
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				itemTitle = title;
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
					itemTitle = item.uri;
			}
		}
		// The text is wrapped in the listening_to string. An empty result lets callers substitute
		// their own fallback.
		return (itemTitle.length() > 0) ? getString(R.string.listening_to, itemTitle) : "";
	}

	/**
	 * Before Android M there is no runtime grant for writing system settings, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			allowed = Settings.System.canWrite(this);
		else
			allowed = true;
		return allowed;
	}

	/**
	 * Remembers the sound type and row, asks for confirmation, then opens the system
	 * write-settings page for this package. onActivityResult continues with
	 * REQUEST_WRITE_SETTINGS, and declining or cancelling forgets the request.
	 */
	private void requestWriteSettings(final int checkType, final int position)
	{
		pendingRequestCode = checkType;
		pendingPermissionCode = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev614087.app989995"));
						startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
						// continue in onActivityResult
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;
					}

				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		});
	}

	/**
	 * Sets the sound directly when storage permission is already granted. Otherwise it requests
	 * the permission, first showing a rationale dialog when the system advises one, and leaves the
	 * pending codes for onRequestPermissionsResult. checkType 1, 2 and 3 map to ringtone,
	 * notification and alarm.
	 */
	private void requestStoragePermission(final int checkType, final int position)
	{
		pendingRequestCode = checkType;
		pendingPermissionCode = position;
		// PackageManager.PERMISSION_GRANTED is 0, so any other value means the permission is
		// missing.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
		{
			// need permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is the checkType, so the switch in
								// onRequestPermissionsResult knows which sound to set.
								ActivityCompat.requestPermissions(Audio547650.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								// continue in onRequestPermissionsResult
								return;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								return;
							}

						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, checkType);
			// continue in onRequestPermissionsResult
			return;
		}
		else
		{
			switch (checkType)
			{
				case REQUEST_WRITE_EXTERNAL_STORAGE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE + 1:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE + 2:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
		}
		// Only the already-granted path reaches this point. The request paths returned above with
		// the codes still set.
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * Applies the mode to both this list and the service's, reshuffling when shuffle is turned on.
	 * The service's list is shuffled only if its order differs from this list's, so a shared
	 * instance is not shuffled twice. The choice is then stored as PLAYLIST_MODE and toasted when
	 * text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist != null) ? (!p.hasSameOrder(playlist)) : true)
					p.shuffle();
			}

		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);

	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode set
	 * the shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int colorId;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = inactiveIconColor;
					break;

				case SHUFFLE:
					colorId = activeIconColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = inactiveIconColor;
					break;
			}
			shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ only
	 * in the final tint: active for ALL_TRACKS, inactive for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int colorId;
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = inactiveIconColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = activeIconColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorId = activeIconColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = inactiveIconColor;
					break;
			}
			repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told the mode directly as well as through this list. The icon is updated and
	 * the choice is stored as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * With -1, the active color comes from the toolbar theme's text color when the theme attribute
	 * resolves; otherwise the previous value stays. The inactive color starts equal to the active
	 * one and is then derived from it through the toolbar theme. The shuffle and repeat indicators
	 * take the inactive tint until their update methods retint them.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeIconColor = primaryColor;
			}
		}
		else
		{
			activeIconColor = primaryColor;
		}

		inactiveIconColor = activeIconColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeIconColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeIconColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeIconColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView playIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (playIndicator != null)
		{
			playIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeIconColor);
		}


	}

	/**
	 * The menu group carries the action and the item id carries the row position, and
	 * onContextItemSelected reads both back. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share, 12 download, 13 cancel download, 19 remove from cache.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs a phone radio. hasPhoneService also answers yes when the
			// telephony service is missing.
			if ((ringtoneEnabled) && (hasPhoneService()))
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);

			// A remote file can be kept for offline play; a kept one offers its removal and one on
			// its way down offers a cancel instead. Live streams are never kept.
			if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream()))
			{
				// With no bound cache service the record is null, so a cacheable row offers a
				// download.
				CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri) : null;
				if ((cacheItem != null) && (cacheItem.cached))
					menu.add(19, position, 0, R.string.Audio547650_context_menu_remove_from_cache);
				else if ((cacheItem != null) && ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)))
					menu.add(13, position, 0, R.string.Audio547650_context_menu_cancel_download);
				else
					menu.add(12, position, 0, R.string.Audio547650_context_menu_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 is passed to the superclass unhandled.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int type = item.getGroupId();
		if (type == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					pendingTrackItem = audioItem;
					// pendingTrackItem must be set before showDialog, because onPrepareDialog
					// reads it to start the fetch.
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}

		// Groups 1 to 3 first make sure the app may write system settings, then storage, before
		// setRingtone runs. Either step can pause for a dialog or a system page and resume later
		// in a result callback.
		boolean trackEvent = false;
		switch (type)
		{
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE, position);
					else
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE, position);
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE + 1, position);
					else
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE + 1, position);
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE + 2, position);
					else
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE + 2, position);
				}
				break;

			case 4:
			{
				if (shareEnabled)
				{
					Intent intent;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String title = describeTrack(audioItem);
							if (title.length() == 0)
								title = getString(R.string.listening_to, AppStrings.getAppName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
						{
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			// download, then play
			case 11:
			{
				// Builds a PendingIntent for a PLAY on AudioService at this row, with the playlist
				// id, manager prefix and title. A second PendingIntent carries a load intent for
				// the playlist file. The play intent goes to the cache service along with the
				// download request.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
					{
						int startCode = IdGenerator.nextId();
						Playlist playlist1 = playlist;
						String itemTitle = audioItem.title;
						Intent startIntent = new Intent("com.mivorio.dev614087.app989995.audio.action.PLAY", null, this, AudioService.class);
						startIntent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", position);
						startIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
						if (playlist1 != null)
						{
							String playlistID = playlist1.id;
							startIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_ID", playlistID);
						}
						startIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_MANAGER_PREFIX", Audio547650_PlaylistManager.getActionPrefix());
						if ((itemTitle != null) && (!itemTitle.isEmpty()))
							startIntent.putExtra("com.mivorio.dev614087.app989995.extra.TITLE", itemTitle);
						Intent loadIntent = Audio547650_PlaylistManager.createLoadIntent(this, "Audio547650_playlist.json");
						// Each PendingIntent gets a fresh request code from IdGenerator, so it is
						// not matched to an earlier PendingIntent built from an equal intent.
						startIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent playerIntent = PendingIntent.getService(this, startCode, startIntent, 0);
						if (playerIntent != null)
						{
							if (audioCacheService != null)
							{
								// With the cache service bound, the download is requested
								// directly. Otherwise a DOWNLOAD intent starts the service with
								// the same URI, autoplay flag and play intent.
								audioCacheService.download(audioItem.uri, false, true, playerIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT", playerIntent);
								startService(downloadIntent);
							}
							trackEvent = true;
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}

				}
				break;

			}

			// queue for download
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
					{
						// Same fallback as group 11: a bound service is called directly, and an
						// unbound one is started with a DOWNLOAD intent, here with autoplay off.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.downloadFile(audioItem.uri);
					}

				}
				break;

			}

			case 13:
			{
				// Cancelling needs a bound cache service, so it does nothing when the service is
				// unbound.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}

			case 14:
			case 15:
			{
				// Groups 14 and 15 both play the row.
				playTrack(position);
				trackEvent = true;
				break;

			}

			case 16:
			{
				// Pause and stop act only on the row the service is currently playing from this
				// list.
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}
				}
				break;

			}

			case 17:
			{
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;

			}

			case 18:
			{
				// Rewinds the row. If it is the current track on this list, the service seeks to
				// 0. In every case with a bound cache service, the stored progress for the row's
				// URI is zeroed, and the rows are rebound.
				if ((audioService != null) && (playlist != null))
				{
					boolean needsNotify = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						needsNotify = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						needsNotify = true;
					}
					if (needsNotify)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

				}
				break;

			}

			// delete from cache
			case 19:
			{
				// A bound cache service deletes the file directly. An unbound one is started with
				// a DELETE intent for the URI.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.deleteCachedFile(audioItem.uri);
					}
				}
				break;

			}

			default:
				return super.onContextItemSelected(item);
		}
		if (trackEvent)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	private void showToast(String toastMessage)
	{
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid item, not a live stream, and a
	 * phone radio when the type is TYPE_RINGTONE. Each failure toasts and stops. On success
	 * SetRingtoneService gets the item, the list's folder and the type; SetRingtoneReceiver
	 * listens for its two result actions.
	 */
	private void setRingtone(int position, final int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					startService(new Intent(this, SetRingtoneService.class)
					.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_ITEM", item)
							.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
							.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_TYPE", ringtoneType)
					);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * A missing telephony service counts as having one. Otherwise any phone type other than NONE
	 * does.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resourceId = ringtoneType;
		switch (resourceId)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
		}
		return getString(resourceId);
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * One listener receives both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String requestString, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(requestString)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// pendingPermissionCode holds the row position here. The codes are cleared at the end
		// whether or not the permission was granted.
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_WRITE_EXTERNAL_STORAGE + 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_WRITE_EXTERNAL_STORAGE + 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings page, a granted setting resumes the pending request
		// with the storage step. A refused one drops the request.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingPermissionCode != -1))
				{
					requestStoragePermission(pendingRequestCode, pendingPermissionCode);
					// continue in onRequestPermissionsResult
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
