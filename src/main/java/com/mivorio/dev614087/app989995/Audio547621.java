/*
 * Runs an audio playlist screen: it lists a Playlist in a RecyclerView, mirrors a bound
 * AudioService in a seek bar, time labels and play/pause buttons, and offers per-track actions
 * such as setting a ringtone, sharing, showing track info and keeping a copy offline through
 * AudioCacheService. onCreate either asks Audio547621_PlaylistManager to load or expand the
 * playlist, whose outcome comes back as a local broadcast to PlaylistManagerReceiver, or builds
 * the playlist at once from resource arrays. onStart binds both services and registers three local
 * receivers, and onStop unbinds and unregisters them. The playlist field is shared with the
 * service: when both hold the same playlist, the service's object replaces the screen's so one
 * copy is advanced. Shuffle and repeat choices are persisted in shared preferences and applied to
 * the screen's and the service's playlists together.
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
 * Acts as its own click listener for the control buttons, and as the row click and context menu
 * listener that refreshList hands to PlaylistAdapter, so row taps and menu picks both arrive back
 * here as track positions.
 */
public class Audio547621 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
   // player type, read from the podcast preferences in onStart
   private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent on each call.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   // id used to look up the app name
   int appId = -1;

   /**
    * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
    * then starts the animation. It is saved and restored with the instance state, so a refresh
    * still under way survives recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item is kept; onCreate sets it only when
    * the playlist is expandable, and it is carried through the saved instance state.
    */
   private boolean needRefreshAction;
   /**
    * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
    */
   private boolean retainingInstance;
   /**
    * These five flags gate the matching context menu entries, the share item in the action bar and
    * the handling in onContextItemSelected; all of them start true.
    */
   private boolean showRingtoneMenu = true;
   private boolean showNotificationMenu = true;
   private boolean showAlarmMenu = true;
   private boolean showShareMenu = true;
   private boolean showShareAction = true;

   // playlistManager
   private Playlist playlist;
   /**
    * True when the resource track list must be expanded by Audio547621_PlaylistManager; it governs
    * saving in onStop and reloading in onRestart, and is kept in the saved instance state.
    */
   private boolean playlistExpandable;

   // static data to support playlists
   private static boolean firstRun = true;
   /**
    * Cleared in onCreate; when true, refreshList or onServiceConnected starts track 0 once both
    * the playlist and the service are present, then clears it so it happens once.
    */
   private boolean playFirstTrack;

   // to support cache operations
   private AudioCacheService cacheService;
   /**
    * Taken from bindService's return value in onStart, so it turns true once binding is accepted,
    * before cacheServiceConnection has delivered cacheService; code using the service still has to
    * check cacheService for null.
    */
   private boolean cacheBound;
   private StatusListener cacheObserver;
   /**
    * The three receivers are registered with the local broadcast manager in onStart only while
    * null, and are unregistered and nulled in onStop, so each registration is paired with one
    * removal.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   /**
    * Created each time the cache service connects and cancelled in onStop; its background pass
    * reads playlist, audioService and cacheService straight from this activity.
    */
   private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * when it is false, and onStop unbinds when it or bindRequested is set.
     */
    private boolean serviceBound = false;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it, so they only receive
     * broadcasts sent through the local manager.
     */
    private LocalBroadcastManager broadcastManager;

   /**
    * The one file name handed to the playlist manager for load, expand and save, and placed inside
    * the reload intent that a download's auto-play carries, so all of them refer to the same
    * cached playlist.
    */
   private static final String playlistFileName = "Audio547621_playlist.json";

    // To support track Info
    /** Ids for showDialog and removeDialog. */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * onPrepareDialog starts the lookup when this progress dialog is shown, and the result removes
     * it and shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; bindTrackInfo fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; saved across recreation, reapplied
     * by bindTrackInfo, and set to 0 whenever a new result is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are written by fillTrackInfo, saved and restored with the instance state
     * and shown by bindTrackInfo, where a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while a lookup is pending. It is saved as a
     * parcelable, and finding it on restore counts as restoring the track info in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    LoaderTask infoTask;
    /**
     * Raised just before a result is shown and lowered by the dialog's OK or cancel; bindTrackInfo
     * does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The uri of the last live stream whose metadata lookup gave nothing; isNewUrl compares
     * against it so that stream is not queried again. It is written from the lookup callback and
     * persisted in the saved instance state.
     */
    volatile String lastBadHtml;

   // To support playlist UI
   protected RecyclerView recyclerView;
   /**
    * Created in onCreate; saveScrollPosition and restoreScrollPosition read and move its first
    * visible row, and the go-to-current-track item scrolls with it.
    */
   protected LinearLayoutManager layoutManager;

   // text currently shown as the track title
   private String statusText;

   /**
    * Set before each bindService call for the audio service and cleared in onStop; it stops
    * onStart from binding a second time while a connection is still pending.
    */
   private boolean bindRequested = false;
   /**
    * Phase of the blink: each blinkTimer tick shows the time label when true and hides it when
    * false, then flips.
    */
   private boolean blinkOn = false;
   /**
    * These view references are looked up lazily and can be reset to null, as onStop does for
    * titleView and seekBar and playTrack does for titleView, so the next setter finds the view
    * again.
    */
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;

   // Special colors for media controls
   private int activeColor = 0xdfffffff;
   /**
    * Both colors are replaced by applyColors; activeColor tints the playback buttons and texts and
    * an indicator whose mode is on, inactiveColor tints an indicator whose mode is off.
    */
   private int inactiveColor = 0xdfffffff;

   // refresh button
   private MenuItem refreshMenuItem;

   /**
    * One toast is reused by showToast, so quick repeated messages replace the shown text instead
    * of queueing new toasts.
    */
   private Toast toast = null;
   /**
    * Created with the activity, so it posts to the main thread's looper; dialog work coming from
    * lookup callbacks goes through it.
    */
   private final Handler handler = new Handler();

	// support for toolbar color extraction
	private int toolbarSwatchColor;
	
	// support saving last known rotation
	private int lastRotation = -1;

   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is read
    * only on a fresh start and consumed once by onServiceConnected or refreshList.
    */
   private int autoPlayTrack = -1;

   /**
    * Remember the sound type (1 ringtone, 2 notification, 3 alarm) and the track position across
    * the permission dialogs and system screens; -1 means nothing is pending, and the flow resets
    * both to -1 when it finishes or is declined.
    */
   private int pendingRequestType = -1;
   private int pendingTrackIndex = -1;

   /**
    * Connection for AudioService: on connect it reconciles the screen's playlist with the
    * service's, starts any pending auto-play and refreshes the controls and indicators.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service; its get() result can be null, which
         // every later step here checks before using audioService.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         // Runs first so the controls reflect the service's state even when none of the playlist
         // steps below apply.
         updateSeekBar();

         // A service already paused on this playlist restarts the blinking time label that marks a
         // pause.
         if (audioService != null && isPlayingPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused)
            startBlinking();

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // Three cases: the service has a non-empty playlist that is the same as ours, and its
            // object replaces ours so both advance one copy; it has a non-empty different
            // playlist, and nothing is changed; or it has none or an empty one, and ours is handed
            // over with retries reset and auto-play off.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // use the service's copy if it holds the same playlist
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);
            }

            // A pending auto-play track wins over playFirstTrack; each is cleared after use so a
            // later reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstTrack = false;
            }
            else if (playFirstTrack) {
               playTrack(0);
               playFirstTrack = false;
            }
         }

         updateIndicators();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // Makes audio_cache.dat the current cache file, passes this screen's own cache file name
         // to mergeAndDelete, then starts CacheSyncTask, which needs cacheService set before it
         // can do any work.
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio547621_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio547621.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheObserver = null;
      }
   };

   /**
    * Runs while playback is paused: each tick flips currentTimeView between visible and invisible,
    * and stopBlinking leaves it visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

    /**
     * Refreshes the seek bar and time label from the service once per second, rescheduling itself
     * only while playing; once playback pauses or stops the chain ends, and updateSeekBar starts
     * it again. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    @Override
    protected boolean isDetailActivity() {
      return false;
   }

    @Override
    protected boolean isToolbarEnabled() {
      return true;
   }

    @Override
    protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

    @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

    // name of the analytics event for this activity type
    private static String getAnalyticsEventName() {
        // Builds the event name from the activity type: "Audio" lower-cased plus "_event" gives
        // "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions cannot index the playlist, so they are ignored.
        if (position < 0) return;

        playTrack(position);

        // analytics hook; the results are currently unused
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;

        // Both guards leave the menu empty, without a header, for a missing playlist or an
        // out-of-range position.
        if (!playlist.isValidIndex(position)) return;

        AudioItem itemData = playlist.getItem(position);

        // With no item data the header falls back to a generic title and no track info entry is
        // added, but the sound and share entries are still offered.
        if (itemData != null) {
            menu.setHeaderTitle(itemData.title);
            // The group id says which action was chosen and the item id carries the track
            // position. onContextItemSelected relies on this pairing: groups 6, 1, 2, 3 and 4 are
            // track info, ringtone, notification, alarm and share; 12, 13 and 19 are keep offline,
            // cancel download and remove offline copy.
            menu.add(6, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs a phone radio; hasCellular also counts a device with no
        // telephony service as having one.
        if (showRingtoneMenu && hasCellular())
            menu.add(1, position,
                    Menu.NONE, R.string.audio_context_menu_ringtone);
        if (showNotificationMenu)
            menu.add(2, position,
                    Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (showAlarmMenu)
            menu.add(3, position,
                    Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (showShareMenu)
            menu.add(4, position,
                    Menu.NONE, R.string.audio_context_menu_share);

        // A remote file can be kept for offline play; a kept one offers its removal and one on its
        // way down offers a cancel instead. Live streams are never kept.
        if (itemData != null && itemData.isCacheable() && !itemData.type.isLiveStream()) {
            // Without a bound cache service no record is found, so the entry falls through to the
            // keep-offline choice in group 12.
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(itemData.uri) : null;
            if (cacheItem != null && cacheItem.cached)
                menu.add(19, position,
                        Menu.NONE, R.string.Audio547621_context_menu_remove_from_cache);
            else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING))
                menu.add(13, position,
                        Menu.NONE, R.string.Audio547621_context_menu_cancel_download);
            else
                menu.add(12, position,
                        Menu.NONE, R.string.Audio547621_context_menu_download);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
      return false;
   }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch color was found, leaving the controls' background unchanged; the text
        // color is applied either way.
        if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;

			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null)
				mediaControls.setBackgroundColor(toolbarSwatchColor);
		}

		// apply the text color
        applyColors(textColor);
    }

    @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Enable the option menu entry for the current repeat mode
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null) {
         SubMenu subMenu = repeatMenuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  repeatId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem menuItem = subMenu.findItem(repeatId);
            if (menuItem != null)
               menuItem.setChecked(true);
         }
      }

      // Enable the option menu entry for the current shuffle mode
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null) {
         SubMenu subMenu = shuffleMenuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem menuItem = subMenu.findItem(shuffleId);
            if (menuItem != null)
               menuItem.setChecked(true);
         }
      }

      // Let the parent have a crack at modifying the menu
      return super.onPrepareOptionsMenu(menu);
   }

    @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share item is forced into the action bar with its icon when showShareAction is set,
      // and removed from the menu otherwise.
      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // A refresh asked for before this item existed is started now; without the refresh action
      // the item is removed and its reference cleared, so startRefreshAnimation only sets the
      // deferral flag.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) startRefreshAnimation();
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

    @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean retVal = false;

      // Handled items set retVal; the two shuffle cases leave it false, so
      // super.onOptionsItemSelected also sees them after the mode has been set.
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            // Scrolls to the service's current index, which lines up with this list because
            // isPlayingPlaylist confirmed the service holds the same playlist.
            if (isPlayingPlaylist())
               layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            else
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retVal = true;
            break;

         case R.id.refresh:
            // The scroll position is stored before expansion so the refreshList that follows
            // PLAYLIST_EXPANDED can put the list back where it was.
            saveScrollPosition();
            expandPlaylist();

            // analytics hook; the results are currently unused
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            retVal = true;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               retVal = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               retVal = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               retVal = true;
            }
            break;

         case R.id.stop:
            if (audioService != null) {
               // Stopping goes through an intent carrying the service's own stop action, and does
               // nothing when the service is not connected.
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            retVal = true;
            break;

         case R.id.share:
            // The message is chosen in order: the service's now-playing text, unless it equals the
            // no_track string, plus the uri of a remote current item; else the screen playlist's
            // current item through getListeningText; else the app name. A prepared service with no
            // title and a remote item gives just the uri.
            String message = "";

            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  message = getString(R.string.listening_to, title);
               AudioItem item1 = audioService.getCurrentItem();
               if (item1 != null && item1.isRemote()) {
                  if (message.length() > 0)
                     message += " ";
                  message += item1.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem item1 = playlist.getCurrentItem();
               message = getListeningText(item1);
            }

            if (message.length() == 0) {
               String appName = AppStrings.getAppName(this, appId);
               message = getString(R.string.listening_to, appName);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);

            retVal = true;
            break;
      }

      if (retVal || super.onOptionsItemSelected(item)) {
         return true;
      }

      return false;
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int viewId = v.getId();

         // Play first pushes this screen's playlist to the service, which may hold another, then
         // starts it at the playlist's current index, or 0 with no playlist, with player type 0.
         if (viewId == R.id.play) {
            if (audioService != null) {
               // update the playlist in the service if needed
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
               startService(intent);

               // analytics hook; the results are currently unused
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (viewId == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.prev) {
            // When the service is on this playlist it moves the track itself; otherwise only the
            // screen's current index moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, confirming the new state with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted and
            // announced by setRepeatMode.
            switch (repeatMode) {
               case OFF:
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  repeatMode = Playlist.RepeatMode.OFF;
                  setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

    @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();

      // Item ids are track positions, so -1 cannot be one of these entries and goes to super.
      if (itemId == -1)
         return super.onContextItemSelected(item);

      int groupId = item.getGroupId();

      // Every case below treats the item id as a track index into playlist. Of groups 11 to 19,
      // onCreateItemContextMenu adds 12, 13 and 19; the others follow the same convention.
      switch (groupId) {
         case 6:
            // track info
            if (playlist != null) {
               // trackInfoItem has to be set before showDialog, because onPrepareDialog reads it
               // to choose and start the lookup.
               AudioItem itemData = playlist.getItem(itemId);

               if (itemData != null) {
                  trackInfoItem = itemData;
                  showDialog(DIALOG_GET_TRACK_INFO);
               }
            }
            break;

         // The sound cases first need permission to write system settings; without it the settings
         // dialog records the request and onActivityResult resumes it.
         case 1:
            if (showRingtoneMenu) {
               if (canWriteSettings())
                  setAsSound(1, itemId);
               else
                  showWriteSettingsDialog(1, itemId);
            }
            break;

         case 2:
            if (showNotificationMenu) {
               if (canWriteSettings())
                  setAsSound(2, itemId);
               else
                  showWriteSettingsDialog(2, itemId);
            }
            break;

         case 3:
            if (showAlarmMenu) {
               if (canWriteSettings())
                  setAsSound(3, itemId);
               else
                  showWriteSettingsDialog(3, itemId);
            }
            break;

         case 4:
            if (showShareMenu) {
               Intent shareIntent = null;

               if (playlist != null) {
                  AudioItem itemData = playlist.getItem(itemId);

                  if (itemData != null) {
                     String shareText = getListeningText(itemData);

                     if (shareText.length() == 0) {
                        String appName = AppStrings.getAppName(this, appId);
                        shareText = getString(R.string.listening_to, appName);
                     }

                     shareIntent = new Intent(Intent.ACTION_SEND);

                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  } else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               } else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if (shareIntent != null)
                  startActivity(shareIntent);
            }
            break;

         // The PLAY intent carries the track index, playlist id, the manager's action prefix, the
         // title and a PendingIntent that reloads the playlist file. A request code from
         // IdGenerator keeps this PendingIntent distinct; PendingIntents whose intents differ only
         // in extras and share a request code are treated by Android as one, which would give each
         // download the same extras.
         case 11:
            // download the item and play it once it is available
            if (playlist != null) {
               AudioItem itemData = playlist.getItem(itemId);
               if (itemData != null && itemData.isCacheable() && !itemData.type.isLiveStream()) {
                  // create the auto play intent first
                  int requestCode = IdGenerator.nextId();
                  Playlist pl = this.playlist;
                  String title = itemData.title;
                  Intent autoPlay = new Intent("com.mivorio.dev614087.app989995.audio.action.PLAY", null, this, AudioService.class);
                  autoPlay.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", itemId);
                  autoPlay.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
                  if (pl != null)
                     autoPlay.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_ID", pl.id);
                  autoPlay.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_MANAGER_PREFIX", Audio547621_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty())
                     autoPlay.putExtra("com.mivorio.dev614087.app989995.extra.TITLE", title);
                  Intent loadIntent = Audio547621_PlaylistManager.createLoadIntent(this, playlistFileName);
                  autoPlay.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                  PendingIntent autoPlayIntent = PendingIntent.getService(
                              this, requestCode, autoPlay, 0);

                  if (autoPlayIntent != null) {
                     // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                     // the same uri, auto-play flag and PendingIntent starts AudioCacheService.
                     if (cacheService != null) {
                        // start the download in the service
                        cacheService.download(itemData.uri, false, true, autoPlayIntent);
                     }
                     else {
                        // start the download via intent
                        Intent intent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", itemData.uri);
                        intent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                     }

                     // analytics hook; the results are currently unused
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case 12:
            // download the item without playing it
            if (playlist != null) {
               AudioItem itemData = playlist.getItem(itemId);
               if (itemData != null && itemData.isCacheable() && !itemData.type.isLiveStream()) {
                  // Same pattern without auto-play: an intent when the cache service is not bound,
                  // a direct call when it is.
                  if (cacheService == null) {
                     Intent intent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", itemData.uri);
                     intent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  else
                     cacheService.downloadFile(itemData.uri);
               }
            }
            break;

         case 13:
            // cancel a download
            if (playlist != null && cacheService != null) {
               AudioItem itemData = playlist.getItem(itemId);
               if (itemData != null) {
                  cacheService.cancelDownload(itemData.uri);
               }
            }
            break;

         case 14:
         case 15:
            playTrack(itemId);

            // analytics hook; the results are currently unused
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

         case 16:
            if (audioService != null && playlist != null) {
               // Only pause playback if the specified item is the current playing item
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);

                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;

         case 17:
            if (audioService != null && playlist != null) {
               // Only stop playback if the specified item is the current playing item
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);

                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;

         // For the current item the service seeks to 0 and, if the cache is bound, the stored
         // progress is zeroed; for another item only the stored progress is zeroed, which needs
         // the cache service. Rows are redrawn only when something changed.
         case 18:
            // reset the playback progress
            boolean requiresUpdate = false;

            if (audioService != null && playlist != null) {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  // tell the service to reset progress on the current item
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);

                  if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getUri(itemId), 0);
                  }
                  requiresUpdate = true;
               }
               else if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUri(itemId), 0);
                  requiresUpdate = true;
               }

               if (requiresUpdate) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;

         case 19:
            // delete the downloaded file
            if (playlist != null) {
               AudioItem itemData = playlist.getItem(itemId);
               if (itemData != null) {
                  if (cacheService == null) {
                     Intent intent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", itemData.uri);
                     startService(intent);
                  }
                  else
                     cacheService.deleteCachedFile(itemData.uri);
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   private void restoreScrollPosition() {
      // retrieve preferences
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      // Reads the activity's private preferences, not getPrefs; with no saved value the list goes
      // to row 0.
      if (preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }
   }

   private void saveScrollPosition() {
      // get the first visible item
      int listIndex = 0;

      if (layoutManager != null) {
         // -1 means no row is fully visible, which is stored as 0. The playlist's playback state
         // name and current index are saved alongside; commit writes synchronously before
         // returning.
         listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1)
            listIndex = 0;

         // get preferences for writing
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               // commit the edits!
               editor.commit();
            }
         }
      }
   }

   private Playlist.ShuffleMode getSavedShuffleMode() {
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         // With SEQUENTIAL as the default this returns a mode whenever the preferences exist;
         // valueOf throws IllegalArgumentException if the stored text is not a constant name.
         String shuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         return Playlist.ShuffleMode.valueOf(shuffleMode);
      }

      return null;
   }

   private Playlist.RepeatMode getSavedRepeatMode() {
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         // Same rule as the shuffle mode, with OFF as the default.
         String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         return Playlist.RepeatMode.valueOf(repeatMode);
      }

      return null;
   }

   /**
    * Sources in order: the saved preference, then the screen's playlist, then the service, then
    * SEQUENTIAL; the later ones are reached only when the saved lookup returns null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      if (shuffleMode == null) {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      if (repeatMode == null) {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   /**
    * A named preferences file shared by anything that opens it under this name, holding
    * PLAYLIST_MODE and REPEAT_MODE; the scroll position lives in getPreferences instead.
    */
   private SharedPreferences getPrefs() {
      // Get the preferences file
      return getSharedPreferences("com.mivorio.dev614087.app989995.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Attaches or updates the adapter, restores the scroll position, then starts a pending
    * auto-play or first track once both the playlist and the service exist.
    */
   private void refreshList() {
	   if (recyclerView == null)
		   return;
	   
	   // The first call creates the adapter with this activity as context and as both listeners;
	   // later calls only swap in the current playlist.
	   if (recyclerView.getAdapter() == null)
	         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547621));
	   else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }

      // restore the last scroll position
      restoreScrollPosition();

      // start a pending auto play track once the playlist is known
      if (playlist != null && audioService != null) {
         // Playback starts only if the service is stopped, or paused on another playlist; a pause
         // on this same playlist is left alone, and the pending index is consumed either way.
         // Example: autoPlayTrack 3 with the service paused on this playlist plays nothing and
         // resets autoPlayTrack to -1.
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else if (!playFirstTrack)
            return;
         else {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrack(0);
         }
         playFirstTrack = false;
      }
   }

   /**
    * The index is set before the adapter is asked for the item, so the playlist points at the
    * track even when no service is connected and nothing starts.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null)
         playlist.setCurrentIndex(trackIndex);

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem itemData = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

      if (itemData != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // Dropping titleView makes the next setTrackTitle look the view up again.
         titleView = null;
         // If the service is not yet bound, the same PLAY intent is used to bind;
         // onServiceConnected then refreshes the seek bar, so updateSeekBar is skipped here.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updateSeekBar();
      }
   }

   /**
    * Asks the playlist manager to load the cached playlist file, passing maxAgeMillis as the
    * cached copy's maximum age; the answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
    * PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent(
            "com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.action.LOAD", null, this,
            Audio547621_PlaylistManager.class);

      // Specify the filename where the playlist is cached
      intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", playlistFileName);
      intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Builds a playlist description from the current modes and this class name, registers it as the
    * manager's current playlist, then sends the four resource arrays to expand with
    * SAVE_AFTER_EXPANDING set. The refresh animation runs until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
            "com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio547621_PlaylistManager.class);

      Playlist.PlaylistExpander plExp = new Playlist.PlaylistExpander(this);

      plExp.name = "Audio547621/playlist_3";

      plExp.expandMode = Playlist.ExpandMode.AUTOMATIC;
      plExp.shuffleMode = getShuffleMode();
      plExp.repeatMode = getRepeatMode();
      plExp.ownerClassName = getClass().getName();

      // Set the specified playlist info as the current playlist
      Audio547621_PlaylistManager.setCurrentPlaylist(plExp.build());

      intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio547621_track_files);
      intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio547621_track_titles);
      intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio547621_track_descriptions);
      intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio547621_track_types);
      intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", playlistFileName);
      intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // Start the service
      startService(intent);

      startRefreshAnimation();
   }

   /**
    * The playlist is placed in the manager's static current-playlist slot before the SAVE intent
    * starts the service, the same order expandPlaylist uses.
    */
   private void savePlaylist() {
      Intent intent = new Intent(
            "com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.action.SAVE", null,
            this, Audio547621_PlaylistManager.class);

      // Specify the filename to cache the playlist
      intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", playlistFileName);

      // Set the specified playlist info as the current playlist
      Audio547621_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   /**
    * Stopping may catch the label in its hidden phase, so it is made visible explicitly.
    */
   private void stopBlinking() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Applies the mode to the screen's playlist, shuffling it, then to the service's playlist,
    * which is shuffled only if its order now differs from the screen's; when both are one object,
    * as after onServiceConnected adopts the service copy, that means a single shuffle. The mode is
    * persisted as PLAYLIST_MODE. Switching to SEQUENTIAL only changes the mode field here.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
      Playlist playlistToUse = null;

      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      if (audioService != null)
         playlistToUse = audioService.getPlaylist();

      if (playlistToUse != null) {
         playlistToUse.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlistToUse.hasSameOrder(playlist) : true))
            playlistToUse.shuffle();
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

	  if (msg != null && msg.length() > 0)
	     showToast(msg);
   }

   /**
    * Applies the mode to the service and to the screen's playlist, recolors the indicator and
    * persists it as REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   private void setCurrentTime(String time) {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   /**
    * A textColor of -1 means use the toolbar theme's text color, leaving the current one when no
    * theme resolves. The inactive color comes from the theme through getInactiveColor, or equals
    * the active one without a theme. Shuffle and repeat start in the inactive color until
    * updateIndicators recolors them by mode.
    */
   private void applyColors(int textColor) {
      if (textColor == -1) {
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (theme != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
         }
      }
      else {
         activeColor = textColor;
      }
      
      // the inactive color is derived from the toolbar theme when there is one
      inactiveColor = activeColor;
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
      }
	     
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
          textView.setTextColor(activeColor);
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
          textView.setTextColor(activeColor);

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null)
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null)
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
          textView.setTextColor(activeColor);
   }
   
   /**
    * In onCreate the options menu does not exist yet, so the request is deferred through
    * startProgressWhenReady and honored in onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
	   if (refreshMenuItem != null) {
	   		// Start animation
	   		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		   
	   		startProgressWhenReady = false;
	   }
	   else
		   startProgressWhenReady = true;
   }

   /**
    * Clearing the flag also drops a deferred start that has not run yet.
    */
   private void stopRefreshAnimation() {
	   if (refreshMenuItem != null) {
	   		// Stop animation
	   		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	   }
	   startProgressWhenReady = false;
   }

   private void setCurrentTotal(String time) {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);

      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   /**
    * statusText is stored even when the view is missing, so the saved state and the no_track
    * checks see the latest title.
    */
   private void setTrackTitle(String title) {
	  statusText = title;

	  if (titleView == null)
	     titleView = (TextView) findViewById(R.id.track_title);

	  if (titleView != null) {
	     titleView.setText(title);
	  }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Pause is shown only while playing and the service holds this playlist; otherwise play is
      // shown.
      boolean showPause = isPlaying && isPlayingPlaylist();

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null) {
         int color;
         // SHUFFLE keeps whatever icon is set and only recolors it; other modes restore the plain
         // shuffle icon in the inactive color.
         switch (mode) {
            case SEQUENTIAL:
               shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;

            case SHUFFLE:
               color = activeColor;
               break;

            default:
               shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
         }
         shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         int color;
         // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end in the active
         // color, OFF and anything else in the inactive color.
         switch (mode) {
            case OFF:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;

            case ONE_TRACK:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;

            case ALL_TRACKS:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
               break;

            default:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
         }
         repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   private void startBlinking() {
      if (blinkTimer != null)
         blinkTimer.start();
   }

   /**
    * Unlike updateSeekBar, leaves the enabled state, range and total time alone.
    */
   private void resetSeekBar() {
      if (seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTime("0:00");
   }

   /**
    * True when the connected service holds a playlist isSameAs this screen's; most play controls
    * and all service broadcast handling depend on it.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Always looks the seek bar up again, since onStop clears it. With this playlist playing and
    * prepared it sets the range to the duration, fills position and total time, and fills the
    * title only if none is shown yet; the one-second updater restarts while playing. Otherwise the
    * controls reset to 0:00, no_track and the play button, and rows are redrawn.
    */
   private void updateSeekBar() {
      // initialize the seek bar
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
			   if (titleView == null || statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
			      setTrackTitle(audioService.getNowPlayingText());
			   }

               int currentPosition = audioService.getPosition();
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  String position = TimeFormatter.format(currentPosition);
                  setCurrentTime(position);
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               currentPosition = audioService.getDuration();
               setCurrentTotal(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress,
                                             boolean fromUser) {
                  // Only user drags seek, and only while the service still plays this playlist;
                  // the label follows the thumb either way.
                  if (fromUser && audioService != null) {
                     if (isPlayingPlaylist())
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
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setCurrentTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   @SuppressWarnings("deprecation")
   private static boolean hasExternalStorage() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * A missing TelephonyManager counts as cellular, so only a phone type of NONE rules it out.
    */
   private boolean hasCellular() {
      TelephonyManager nsManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (nsManager == null || nsManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private String getSoundTypeName(int soundType) {
      int stringId;

      // Maps the three RingtoneManager types to display names; any other value throws
      // IllegalArgumentException, and the callers here pass only those three.
      switch(soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

     return getString(stringId);
   }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * a phone radio for ringtones; each failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type; its result actions
     * are the ones SetRingtoneReceiver listens for.
     */
    private void setRingtoneOrSound(int trackIndex, int soundType) {
      if (!hasExternalStorage()) {
         String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
         Toast.makeText(this, text, Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null) {
         AudioItem itemData = null;

         if (playlist.isValidIndex(trackIndex))
            itemData = playlist.getItem(trackIndex);

         if (itemData != null) {
            if (itemData.type.isLiveStream()) {
               String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
               Toast.makeText(this, text, Toast.LENGTH_LONG).show();
               return;
            }

            if (!hasCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            // Start a service to download the audio file and set the ring tone
            Intent setRingtone = new Intent(this, SetRingtoneService.class);

            setRingtone.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_ITEM", itemData);
            setRingtone.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtone.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_TYPE", soundType);

            startService(setRingtone);
         }
         else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

    /**
     * The request type doubles as the permission request code, so onRequestPermissionsResult can
     * map 1, 2 and 3 back to a sound type. The pending fields are stored first because the dialog
     * and result callbacks read them. With storage permission missing the method asks, after a
     * rationale dialog when Android wants one, and returns.
     */
    private void setAsSound(int requestType, int itemIndex) {
      pendingRequestType = requestType;
      pendingTrackIndex = itemIndex;

      // Ask for permission to write to external storage first
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // pendingRequestType is the request code here, matching the codes
                           // onRequestPermissionsResult handles.
                           ActivityCompat.requestPermissions(Audio547621.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingRequestType = -1;
                           pendingTrackIndex = -1;
                           break;
                        default:
                           pendingRequestType = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                     pendingRequestType = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else {
            // No rationale needed, so permission is asked at once with requestType as the code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
         }
         // the pending request is reset once the user has answered
         return;
      }

      // Reached only with storage permission held, so the sound is set right away and the pending
      // request cleared.
      switch (requestType) {
         case 1:
            setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }

      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Before Android M writing system settings needs no runtime grant.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
         return true;

      return Settings.System.canWrite(this);
   }

   /**
    * Records the request, then offers the system screen that grants settings-write access to this
    * app; 50 is the request code onActivityResult checks on return.
    */
   private void showWriteSettingsDialog(int requestType, int itemIndex) {
      pendingRequestType = requestType;
      pendingTrackIndex = itemIndex;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app989995"));
                        startActivityForResult(intent, 50);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                     default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Grants go straight to setRingtoneOrSound, since settings access was confirmed before
      // setAsSound asked; a denial does nothing. Other codes go to super, and the pending request
      // is cleared afterwards in every case.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
      // Back from the settings screen: with access granted, setAsSound is re-entered and may now
      // ask for storage permission; without it the request is dropped. Every result also reaches
      // super.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestType != -1 && pendingTrackIndex != -1)
               setAsSound(pendingRequestType, pendingTrackIndex);
         }
         else {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   private void showPermissionDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share one click listener, which tells them apart by its which argument;
      // dismissing without a button goes to the separate cancel listener.
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // neither result is reported to the user
         if ("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Receives the playlist manager's outcomes: a loaded or expanded playlist replaces the
    * screen's, a missing cached copy triggers expansion, and an expansion error stops the refresh
    * animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the playlist is replaced: true when the service has no playlist or
            // holds the same one as the old screen playlist, which decides below whether the
            // service gets the new one.
            boolean audioServiceHasPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );
            // Modes are read before the swap and reapplied to the loaded playlist, so the saved
            // choices win over what the file holds.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio547621_PlaylistManager.getCurrentPlaylist();
         
             if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // The service is reconciled first, so the playlist that refreshList and
                // savePlaylist see already carries the service's current index.
                syncServicePlaylist(playlist);

                // notify the adapter of data changes
                refreshList();

                updateIndicators();
                // A loaded playlist is saved back; an expanded one is not saved here, since the
                // expand request set SAVE_AFTER_EXPANDING.
                savePlaylist();

                // update the playlist in the audio service
                if (audioServiceHasPlaylist) {
                   audioService.setPlaylist(playlist);
                   audioService.retryCount = 0;
                }
                updateSeekBar();
                if (audioService != null && isPlayingPlaylist()
                      && audioService.getState() == AudioService.PlaybackState.Paused)
                   startBlinking();
             }
         }
         else if ("com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable cached copy, so the playlist is built again from the resource arrays.
            expandPlaylist();
         }
         else if ("com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean audioServiceHasPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio547621_PlaylistManager.getCurrentPlaylist();
         
             if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);

                // notify the adapter of data changes
                refreshList();

                updateIndicators();

				// update the playlist in the audio service
			    if (audioServiceHasPlaylist) {
    			   audioService.setPlaylist(playlist);
        		   audioService.retryCount = 0;
    			}
             }
            stopRefreshAnimation();
         }
         else if ("com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // The playlist has been saved; nothing to do.
         }
         else if ("com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS");
            if (status != null) {
               // The status extra is a PlaylistStatus name and valueOf throws if it is not one;
               // only ERROR_EXPANDING has a reaction.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               switch (playlistStatus) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   // Hands a newly loaded playlist to the audio service, keeping the position of the
   // currently playing track when the service holds the same playlist.
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      // If the service plays a different playlist it is left untouched. Otherwise the loaded
      // list's index is moved to the playing track: the service's index when its entry is the
      // current item, else a search by item and then by uri. With index -1 and a current item
      // found by neither search, -1 fails isValidIndex and the loaded index stays. The service's
      // state is then copied over and the loaded list handed to the service.
      if (audioService != null && loadedPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null) {
            Playlist.prepareComparison();

            // Don't update if the service has the same object as the UI
            if (!servicePlaylist.matches((Object) playlist)) {
               // Leave the service alone if it is playing a different playlist
               if (!servicePlaylist.isSameAs(loadedPlaylist))
                  return;

               // Try to find the currently playing track in the loaded playlist
               int trackIndex = servicePlaylist.getCurrentIndex();
               if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     trackIndex = loadedPlaylist.indexOf(currentTrack);
                     if (trackIndex == -1) {
                        trackIndex = loadedPlaylist.indexOf(currentTrack.uri);
                     }
                  } else
                     trackIndex = -1;
               }

               if (loadedPlaylist.isValidIndex(trackIndex))
                  loadedPlaylist.setCurrentIndex(trackIndex);
            }

            loadedPlaylist.playbackState = audioService.getState();
         }

         // Update the playlist in the service
         audioService.setPlaylist(loadedPlaylist);
         audioService.retryCount = 0;
      }
   }

   /**
    * True only with a bound cache service and a non-empty name whose path, as the service resolves
    * it, exists on disk.
    */
   private boolean isCachedFileStored(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Real metadata is told apart by reference: the instance TrackMetadata.empty() returns counts
    * as none. With a song title, item "Radio" and song "Tune" give "Radio", two line breaks, then
    * "Tune". The stream text lists status, current and unique listeners, peak, maximum and
    * bitrate, one per line. Artist, album and year are always cleared, so their sections hide.
    */
   private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
      String desc;

      if (metadata != null && metadata != TrackMetadata.empty()) {
         String newLine = System.getProperty("line.separator");

         if (metadata.getSongTitle().length() > 0)
            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
         else
            trackInfoTitle = item.title;

         desc = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
               + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
               + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
               + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
               + getString(R.string.metadata_bitrate, metadata.bitrate);
      }
      else {
         trackInfoTitle = item.title;
         desc = "";
      }

      trackInfoShoutcast = desc;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * The pending lookup is cleared at once. The dialog work is posted to the main-thread handler
    * because the callback may not run there. The progress dialog is removed before the info is
    * shown.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      infoTask = null;
      trackInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GET_TRACK_INFO);

               fillTrackInfo(item, metadata);
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               // showingTrackInfo is raised before showDialog because bindTrackInfo, run from
               // onPrepareDialog, returns early while it is false.
               showDialog(DIALOG_TRACK_INFO);
               isNewUrl(item.uri);
            }
         });
      }
   }

   /**
    * Forgets the finished lookup and the item it was for, so cancelling the progress dialog later
    * finds nothing to cancel.
    */
   void clearLoadingState() {
      infoTask = null;
      trackInfoItem = null;
   }

   /**
    * A fresh result opens scrolled to the top.
    */
   void resetTrackInfoView() {
      trackInfoScrollY = 0;
   }

    /**
     * Background pass over the playlist after the cache service connects: it reconciles each
     * track's offline flag with the settings and the file on disk, marks stale play states as
     * stopped and sets the current track's state from the service. It returns whether anything
     * changed, and onPostExecute redraws the rows only then, and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio547621 activity;

        @Override
        protected final void onPostExecute(Object o) {
           // The background result is a Boolean boxed into Object, cast back here.
           Boolean update = (Boolean) o;
           if (!isCancelled() && update && activity.recyclerView != null) {
              RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
              if (adapter != null)
                 adapter.notifyDataSetChanged();
           }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
           boolean update = false;

           if (activity.playlist == null || activity.cacheService == null) {
              return update;
           }

           // Read once per run, so a change to these settings mid-pass is seen only on the next
           // connect.
           boolean enableNetworkKeep = NetworkState.isOfflineAllowed();
           boolean enableNetworkDownload = NetworkState.isDownloadAllowed();

           if (activity.audioService != null) {
              boolean itemIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
              // With the service on another playlist the comparison item is AudioItem.empty(), so
              // no row matches as current.
              AudioItem itemData = itemIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

              // The size is read once and items are fetched by index; a null item is skipped.
              int itemCount = activity.playlist.size();
              int idx = 0;
              while (idx < itemCount && !isCancelled()) {
                 AudioItem item = activity.playlist.getItem(idx);
                 if (item != null) {
                    String itemURL = item.uri;
                    boolean currentItem = item.isSameAs(itemData);

                    if (activity.cacheService.isInCache(itemURL)) {
                       CacheItem cacheItem = activity.cacheService.getCacheItem(itemURL);

                       // A kept file loses its flag when keeping offline is not allowed or the
                       // file is gone. A DOWNLOADED record without the flag is promoted when
                       // allowed and present, else reset to NONE; that branch always counts as a
                       // change.
                       if (cacheItem.cached) {
                          if (!enableNetworkKeep || !activity.isCachedFileStored(cacheItem.fileName)) {
                             activity.cacheService.setItemFlag(itemURL, false);
                             update = true;
                          }
                       }
                       else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                          if (enableNetworkKeep && activity.isCachedFileStored(cacheItem.fileName))
                             activity.cacheService.setItemFlag(itemURL, true);
                          else
                             activity.cacheService.setItemStatus(itemURL, CacheItem.CacheState.NONE);
                          update = true;
                       }

                       CacheItem.CacheState cacheState = cacheItem.state;

                       // Queued items start downloading only when downloads are allowed and the
                       // item can be kept; PLAYING or STREAMING records on any row other than the
                       // service's current one become STOPPED.
                       if (enableNetworkDownload && cacheState == CacheItem.CacheState.QUEUED) {
                          if (item.isCacheable() && !item.type.isLiveStream())
                             activity.cacheService.downloadFile(item.uri);
                       }
                       else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                          if (!itemIsCurrent || !currentItem) {
                             activity.cacheService.setItemStatus(itemURL, CacheItem.CacheState.STOPPED);
                             update = true;
                          }
                       }
                    }

                    // The service's current row gets STREAMING or PLAYING while playing and PAUSED
                    // while paused; a stopped service leaves its record as it is.
                    if (itemIsCurrent && currentItem) {
                          if (activity.audioService.isPlaying()) {
                             if (activity.audioService.isStreaming())
                                activity.cacheService.setItemStatus(itemURL, CacheItem.CacheState.STREAMING);
                             else
                                activity.cacheService.setItemStatus(itemURL, CacheItem.CacheState.PLAYING);
                             update = true;
                          }
                          else if (activity.audioService.isPaused()) {
                             activity.cacheService.setItemStatus(itemURL, CacheItem.CacheState.PAUSED);
                             update = true;
                          }
                    }
                 }
                 idx++;
              }
           }
           else {
              // Without the audio service only the offline flags are reconciled; play states are
              // left as they are.
              int itemCount = activity.playlist.size();
              int idx = 0;
              while (idx < itemCount && !isCancelled()) {
                 AudioItem item = activity.playlist.getItem(idx);
                 if (item != null) {
                    String itemURL = item.uri;
                    if (activity.cacheService.isInCache(itemURL)) {
                       CacheItem cacheItem = activity.cacheService.getCacheItem(itemURL);

                       if (cacheItem.cached) {
                          if (!enableNetworkKeep || !activity.isCachedFileStored(cacheItem.fileName)) {
                             activity.cacheService.setItemFlag(itemURL, false);
                             update = true;
                          }
                       }
                       else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                          if (enableNetworkKeep && activity.isCachedFileStored(cacheItem.fileName))
                             activity.cacheService.setItemFlag(itemURL, true);
                          else
                             activity.cacheService.setItemStatus(itemURL, CacheItem.CacheState.NONE);
                          update = true;
                       }
                    }
                 }
                 idx++;
              }
           }

           return update;
        }
    }

   /**
    * False for a null url or one equal to lastBadHtml. After a stream's lookup fails, lastBadHtml
    * holds its uri, so asking about that uri again gives false.
    */
   private boolean isNewUrl(String url) {
      boolean result = false;
      
      if (url != null)
         result = !url.equals(lastBadHtml);

      return result;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
	   return getString(R.string.Audio547621_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
		return "Audio";
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Null or empty messages are dropped; the reused toast keeps LENGTH_SHORT.
    */
   private void showToast(String msg) {
	   if (msg != null && msg.length() > 0) {
		   if (toast == null)
		      toast = Toast.makeText(Audio547621.this, "", Toast.LENGTH_SHORT);
		   if (toast != null) {
			   toast.setText(msg);
			   toast.show();
		   }
	   }
   }

    @Override
    public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Builds the share line: the title with artist, album and year in brackets, comma-separated and
    * skipping empty ones, then a space and the uri for remote items. Title "Song", artist "A" and
    * year "Y" give "Song (A, Y)"; only album "B" gives "Song (B)". Without a title the uri alone
    * is used; with neither the result is empty, otherwise it is wrapped in the listening_to
    * string.
    */
   private String getListeningText(AudioItem item) {
      String text = "";

      if (item != null) {
         String title = item.title;

         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean seenTag = false;

            if (artist != null && artist.length() > 0) {
               seenTag = true;
            }
            if (album != null && album.length() > 0) {
               seenTag = true;
            }
            if (year != null && year.length() > 0) {
               seenTag = true;
            }

            if (seenTag) {
                title += " (";
                if (artist != null && artist.length() > 0) {
                    title += artist;

                    if (album != null && album.length() > 0)
                        title += ", " + album;

                    if (year != null && year.length() > 0)
                        title += ", " + year;
                } else if (album != null && album.length() > 0) {
                    title += album;

                    if (year != null && year.length() > 0)
                        title += ", " + year;
                } else {
                    if (year != null && year.length() > 0)
                        title += year;
                }

                title += ")";
            }

            if (!item.isRemote()) {
                text = title;
            } else {
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
        } else {
            String url = item.uri;
            if (url != null && url.length() > 0)
               text = item.uri;
        }
      }

      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

    /**
     * Sets up the controls and list, restores the track info and refresh state, then gets the
     * playlist either from the playlist manager or directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance for local intents
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547621_activity_title);

      // The controls layout is inflated from a ViewStub; NO_ID leaves the inflated root with the
      // id it has in its own layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);

         View inflated = stub.inflate();

         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // setup the playlist
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Rows never change the list's own size, so RecyclerView can skip re-measuring itself on
      // adapter changes.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The app name resource id is looked up once; the share fallbacks use it.
      if ( this.appId == -1 )
        this.appId = AppStrings.getAppNameResId( this );

      // restore info popup
      boolean restoringTrackInfo;
      // Recreated: a saved trackInfoItem means a lookup was still pending, which also counts as
      // restoring the track info; the strings, scroll offset, title and refresh flags come back as
      // they were.
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

         if (trackInfoItem != null) {
            restoringTrackInfo = true;
         }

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

         // If progress is in process, keep it going, otherwise kill it
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         restoringTrackInfo = false;
      }

      // See if we need to auto play a track
      Intent intent = this.getIntent();
      // Auto-play is read only on a fresh launch, so recreation such as a rotation does not replay
      // the track.
      if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
      }

      playFirstTrack = false;
      // If the manager is already loading or expanding, this screen waits for its broadcast.
      // Otherwise an expandable list is loaded from the cached file, and a plain one is built at
      // once from the four resource arrays and shown.
      if (!Audio547621_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio547621_track_types, R.array.Audio547621_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // load playlist here; a restored track info needs a fresh copy
            long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
            loadPlaylist(maxAgeMillis);
         }
         else {
             Playlist.PlaylistExpander plExp = new Playlist.PlaylistExpander(this);

             plExp.name = "Audio547621/playlist_3";
             Playlist.PlaylistExpander tracks = plExp.loadTracks(this, R.array.Audio547621_track_files, R.array.Audio547621_track_titles, R.array.Audio547621_track_descriptions, R.array.Audio547621_track_types);
             tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
             tracks.shuffleMode = getShuffleMode();
             tracks.repeatMode = getRepeatMode();
             tracks.ownerClassName = getClass().getName();
             playlist = tracks.build();

             refreshList();
           }
      }
      else {
         // On a fresh start the flags are worked out from the resources; a recreated screen keeps
         // its restored ones. An expansion still running restarts the animation.
         if (savedInstanceState == null) {
    		   playlistExpandable = Playlist.isExpandable(this, R.array.Audio547621_track_types, R.array.Audio547621_track_files);
    		   needRefreshAction = playlistExpandable;
    	   }
         if (Audio547621_PlaylistManager.isExpanding(this))
        	startRefreshAnimation();
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	
		// save the current display rotation
		Display rotationDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (rotationDisplay != null) {
			lastRotation = rotationDisplay.getRotation();
		}

       // Theme colors apply until onToolbarSwatchReady supplies a swatch text color.
       applyColors(-1);
   }

    @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

     AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

    @Override
   public void onPause() {
   	super.onPause();

      // Scroll position and playback state are saved on every pause, so the next
      // restoreScrollPosition puts the list back.
      saveScrollPosition();

      retainingInstance = false;
   }

    @Override
   public void onResume() {
    	super.onResume();
   }

    @Override
   public void onStart() {
      // Binds the audio service unless it is bound or binding, starts and binds the cache service,
      // registers the three receivers and refreshes the controls; onStop releases the bindings and
      // registrations.
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev614087.app989995.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is bound while the screen is started; cacheServiceConnection makes the
      // audio screens' cache file current, whose records give each row its offline state.
      // START first, so that a download it runs outlives this screen.
      if (!cacheBound) {
         startService(new Intent("com.mivorio.dev614087.app989995.AudioCache.action.START", null, this, AudioCacheService.class));
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev614087.app989995.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev614087.app989995.Audio547621.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      updateSeekBar();
   }

    @Override
   public void onStop() {
      super.onStop();

      // The playlist is saved only when it came through the manager and the manager is not already
      // saving or expanding.
      if (playlistExpandable && !Audio547621_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // bindRequested is included so a bind whose connection never arrived is still unbound.
      if (serviceBound || bindRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // cacheService is cleared together with the binding, so code running after onStop finds no
      // cache service.
      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
         cacheService = null;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      stopBlinking();
      // View references are dropped so they are found again after the next start.
      titleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

    @Override
   protected void onRestart() 
   {
   	super.onRestart();
   	
      // On return to the screen an expandable list is refreshed by status: EXPANDED expands again,
      // SAVED reloads the file with the one-day limit, other states do nothing.
      if (playlistExpandable) {
    		AdHelper.refresh();
	      PlaylistStatus status = Audio547621_PlaylistManager.getStatus(this);
	      if (status == PlaylistStatus.EXPANDED) {
	    	   expandPlaylist();
	    	   return;
	      }
	      if (status == PlaylistStatus.SAVED) {
	    	   loadPlaylist(86400000L);
	      }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

    @Override
   public void onDestroy() {
      // A lookup still running is cancelled and the pending item cleared before the activity goes.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;
      audioService = null;

   	super.onDestroy();
   }

    /**
     * The scroll offset is read from the live dialog view only while it is showing; otherwise no
     * offset is saved and a restore starts at 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save info about the progress
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

          outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Flag retention, then let base class do whatever it does
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

    /**
     * Fills the track info dialog from the trackInfo fields, hiding each heading, line and text
     * whose value is null or empty. Nothing is filled unless the dialog is showing.
     */
    void bindTrackInfo() {
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                String value;

                // A null or empty title shows the track_has_no_title text instead of hiding the
                // section.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    value = getString(R.string.track_has_no_title);
                else
                    value = trackInfoTitle;

                text.setText(value);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null)
                    descHeading.setVisibility(View.VISIBLE);
                if (descLine != null)
                    descLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The scroll offset is reapplied only when there is a description, and it is
                    // posted so it runs after the dialog has laid out its text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descHeading != null)
                    descHeading.setVisibility(View.GONE);
                if (descLine != null)
                    descLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog: the info dialog is refilled from the fields, and the progress
        // dialog starts the lookup for trackInfoItem.
        if (id == DIALOG_TRACK_INFO) {
            bindTrackInfo();
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = trackInfoItem;

            // No pending item: the progress dialog is removed through a post, after this
            // showDialog call has finished.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Live streams: a uri whose lookup failed before is shown with empty metadata at once.
            // Otherwise a Downloader fetches it; a result without TrackMetadata records the uri in
            // lastBadHtml and shows empty info.
            if (item.type.isLiveStream()) {
                if (!isNewUrl(item.uri)) {
                    // this address failed before, so show what is known without asking again
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                LoaderTask.Callback info = new LoaderTask.Callback() {
                    @Override
                    public void onRequestCompleted(LoaderTask<?, ?> result) {
                        Object resultData = result != null ? result.getMetadata() : null;
                        TrackMetadata metadata = resultData instanceof TrackMetadata
                                ? (TrackMetadata) resultData : null;

                        if (metadata == null) {
                            lastBadHtml = item.uri;
                            metadata = TrackMetadata.empty();
                        }

                        showTrackInfo(item, metadata);
                    }
                };

                Downloader dl = new Downloader(info);
                infoTask = dl;
                dl.execute(new String[]{item.uri});
                return;
            }

            trackInfoItem = item;

            // The lookup's result fills the dialog from the track's tags or page.
            TrackInfoCallback info = new Audio547621_TrackInfoLoadedCallback(this, item);

            // Bundled tracks are read by AlbumArtTask from the asset path: folder "audio" and uri
            // "a.mp3" give "audio/a.mp3", and an empty or null folder leaves the uri as it is. If
            // the asset cannot be opened, the pending state is cleared and
            // Audio547621_ShowTrackInfoRunnable is posted.
            if (item.isAsset()) {
                AlbumArtTask task = new AlbumArtTask(info);
                this.infoTask = task;

                try {
                    String title = item.uri;
                    String folderName = playlist.folder;
                    String path = folderName != null && !"".equals(folderName) ? folderName + "/" + title : title;

                    task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                } catch (IOException ex) {
                    ex.printStackTrace();
                    infoTask = null;
                    trackInfoItem = null;

                    if (handler != null) {
                        handler.post(new Audio547621_ShowTrackInfoRunnable(this, item));
                    }
                }
                return;
            }

            // Any other item is looked up by HtmlInfoTask on its uri.
            HtmlInfoTask task = new HtmlInfoTask(info);
            infoTask = task;
            task.execute(new String[]{item.uri});
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // removeDialog discards a managed dialog, so the next showDialog for that id runs this
        // method again.
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int n) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no lookup running the dialog is left as is; otherwise the task is
                        // cancelled, the pending item cleared and the dialog discarded.
                        if (infoTask == null)
                            return;

                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Mirrors the service's broadcasts into the controls, ignoring all of them while the service
     * is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state. Preparing shows the pause button
                // and resets progress, Stopped resets and blanks a real title, Playing refreshes
                // the whole seek bar and restarts the updater, Paused starts the blink; rows are
                // redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                           setTrackTitle("");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app989995.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, a new text blanks a
                // real title instead of showing it.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					      text = "";
					}
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
			}
            else if ("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update here
            }
            else if ("com.mivorio.dev614087.app989995.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
      }
   }
}
