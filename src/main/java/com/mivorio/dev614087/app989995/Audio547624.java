/*
 * Drives an audio playlist screen: a track list with play, pause, previous, next, shuffle and
 * repeat controls, kept in step with a bound AudioService and AudioCacheService. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes each of these, so
 * service broadcasts reach the screen only between the two calls. The playlist is either built
 * from resource arrays directly or, when expandable, requested from Audio547624_PlaylistManager,
 * whose results come back as broadcasts that replace the list and hand it to the service.
 * Long-press menu choices set tones through a write-settings then storage permission chain, share
 * tracks and manage offline copies. They also fetch track info, shown first in a progress dialog
 * and then in an info dialog whose state survives recreation through the instance bundle.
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

/**
 * Acts as its own click listener for the control buttons, and also as the PlaylistAdapter's
 * item-click and context-menu listener. updateTrackList passes this instance three times to the
 * adapter constructor, so row taps arrive in onItemClick and long-press menus in
 * onCreateItemContextMenu.
 */
public class Audio547624 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  /**
   * Turns AudioService broadcasts into control updates. STATE_CHANGED switches the buttons, seek
   * bar, time text and blinking; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and
   * ERROR rewrite the title. onStart registers it with the LocalBroadcastManager and onStop
   * unregisters it.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Checked on each broadcast instead of at registration, because the service's playlist can
      // change while this receiver stays registered. Broadcasts about another screen's list leave
      // these controls alone.
      if (!isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.STATE");
        intent.getIntExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
        // valueOf needs the STATE extra to be an exact PlaybackState constant name. A missing
        // extra or an unknown name throws here, and nothing below runs.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Stopped:
            // onStop nulls seekBar, so a broadcast arriving after a restart looks it up again
            // before resetting progress to zero.
            if (Audio547624.this.seekBar == null)
              Audio547624.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (Audio547624.this.seekBar != null)
              Audio547624.this.seekBar.setProgress(0);
            Audio547624.this.setCurrentTimeText("0:00");
            Audio547624.this.updatePlayPauseButtons(false);
            Audio547624.this.stopBlinking();
            // Keeps the no_track placeholder when it is already shown and blanks any other title,
            // so a stopped player shows no old track name.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              Audio547624.this.setTrackTitle("");
            break;
          case Playing:
            // refreshPlaybackUi sets the seek bar maximum from the duration and fills in the
            // current position and total time. It also posts progressUpdater while the service
            // reports playing.
            Audio547624.this.refreshPlaybackUi();
            Audio547624.this.updatePlayPauseButtons(true);
            Audio547624.this.stopBlinking();
            break;
          case Paused:
            Audio547624.this.updatePlayPauseButtons(false);
            // Paused makes the current-time text blink through BlinkTimer. Playing, Preparing and
            // Stopped call stopBlinking instead, which stops the timer and makes the text visible
            // again.
            if (blinker != null)
              blinker.start();
            break;
          case Preparing:
            // A track about to start shows the service's now-playing text at once, the pause
            // button, and a position of 0:00 until POSITION_CHANGED broadcasts arrive.
            if (audioService != null)
              Audio547624.this.setTrackTitle(audioService.getNowPlayingText());
            Audio547624.this.updatePlayPauseButtons(true);
            Audio547624.this.stopBlinking();
            if (Audio547624.this.seekBar != null)
              Audio547624.this.seekBar.setProgress(0);
            Audio547624.this.setCurrentTimeText("0:00");
            break;
        }
        // Every state change ends by redrawing all rows through notifyDataSetChanged.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio547624.this.seekBar != null) {
          // The position is in the same units as the seek bar maximum, which refreshPlaybackUi
          // takes from getDuration, so the thumb and the time text move together.
          int position = intent.getIntExtra("com.mivorio.dev614087.app989995.extra.SEEK_POSITION", 0);
          Audio547624.this.seekBar.setProgress(position);
          Audio547624.this.setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.NOW_PLAYING_TEXT");
        // Null or empty text becomes the no_track string. Non-empty text is dropped when the
        // service is Stopped and the title is not the placeholder. For example, with state Stopped
        // and title "Song", an arriving "Song 2" leaves an empty title.
        if (status == null || status.length() == 0)
          status = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          status = "";
        Audio547624.this.setTrackTitle(status);
      }
      else if ("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev614087.app989995.broadcast.ERROR".equals(action)) {
        // An ERROR broadcast without a message leaves the current title as it is.
        String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Audio547624.this.setTrackTitle(errorMessage);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives Audio547624_PlaylistManager results. LOADED and EXPANDED both adopt the manager's
   * current playlist with this screen's repeat and shuffle modes, share it with the service and
   * redraw; only LOADED saves it back. NOT_LOADED falls through to expandPlaylist, and an ERROR
   * whose status is ERROR_EXPANDING stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playingThis = false;
      if ("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist field is replaced, because isSameAs compares against the
        // list this screen had. A service holding no playlist at all counts as playing this one.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
          playingThis = true;
        // Read before the field is replaced, so the new list takes the modes the screen uses now
        // rather than those it was saved with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // When the manager has no current playlist, the broadcast is ignored: no UI or service
        // update and no save.
        Playlist p = Audio547624_PlaylistManager.getCurrentPlaylist();
        if (p == null)
          return;
        playlist = p;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        // The field already holds p here, so syncWithServicePlaylist compares the service's list
        // with the new one. It carries over the service's current track and playback state before
        // handing the list over.
        syncWithServicePlaylist(playlist);
        updateTrackList();
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
        // Saving after a load writes the adopted list with the current modes. The EXPANDED branch
        // skips this step because expandPlaylist asks the manager to save after expanding.
        savePlaylist();
        if (playingThis) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
        }
        refreshPlaybackUi();
        // A paused track of this list resumes the blinking time text that onStop stopped.
        if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null)
            blinker.start();
        }
      }
      else if ("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        expandPlaylist();
      else if ("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
          playingThis = true;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio547624_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          updateTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playingThis) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // Reached whether or not the manager had a playlist, so the refresh animation started by
        // expandPlaylist ends either way.
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        //NO-OP
      }
      else if ("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // statusName must be an exact PlaylistStatus name or valueOf throws. Statuses other than
          // ERROR_EXPANDING are ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  /**
   * Non-null exactly while registered. onStart creates and registers it only when null, and onStop
   * unregisters and nulls it, so one start does not register it twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when cacheServiceConnection connects and nulled in onStop. While it is null, cache actions
   * from the context menu go through startService intents to AudioCacheService instead of direct
   * calls.
   */
  private AudioCacheService audioCacheService;
  /**
   * Set by audioServiceConnection and cleared in onDestroy; onServiceDisconnected changes only
   * serviceBound.
   */
  private AudioService audioService;
  /**
   * Holds what bindService returned in onStart, so it is true from the bind request on, before the
   * connection callback runs. onStop unbinds whenever it is true.
   */
  private boolean cacheBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Started anew on each cache-service connection and cancelled in onStop; its owner field points
   * back at this activity.
   */
  private CacheSyncTask cacheTask;
  /**
   * -1 until onCreate fills it from AppStrings.getAppNameResId. The share actions use it to name
   * the app when there is no track text.
   */
  int launcherIcon = -1;
  /**
   * The tone request waiting on a permission step: group id 1, 2 or 3. It survives the trip to the
   * system settings screen and the permission dialog; -1 means no request is pending.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist position of the track for the pending tone request, or -1 when there is none. It is
   * reset together with permissionRequestCode after each outcome.
   */
  private int permissionTrackIndex = -1;
  private int toolbarColor;
  /**
   * The title text last passed to setTrackTitle, kept even when the view is missing. It is saved
   * in the instance bundle and compared with the no_track string to tell the placeholder from a
   * real title.
   */
  private String statusText;
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * True from onServiceConnected until onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService is called in onStart or playTrack, and cleared in onStop. Together with
   * serviceBound, it keeps onStart from binding twice and lets onStop unbind a connection that is
   * still in progress.
   */
  private boolean serviceBinding = false;
  /**
   * These four flags gate the tone and share entries, both when onCreateItemContextMenu builds
   * them and when onContextItemSelected acts on them.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
   */
  private boolean shareInMenu = true;

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getBroadcastEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Used by saveListPosition, restoreListPosition and the go-to-current-track item to read and set
   * the scroll position.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * The list this screen shows. It comes from resource arrays in onCreate or from the playlist
   * manager's broadcasts, and onServiceConnected may swap it for the service's equal instance.
   */
  private Playlist playlist;
  /**
   * Vertical scroll offset of the info dialog's scroll view. It is captured in
   * onSaveInstanceState, restored in onCreate, applied by bindTrackInfo and reset to 0 by
   * showTrackInfo.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the info dialog's content. showTrackInfo fills them, bindTrackInfo
   * displays them, and the instance bundle carries them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up. It is non-null from the context menu choice until the
   * lookup ends or is cancelled, and is saved as a parcelable so a recreated activity restarts the
   * lookup.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup; the progress dialog's cancel listener and onDestroy cancel it.
   */
  LoaderTask trackInfoTask;
  /**
   * A uri that isNewErrorPage compares against: a live stream whose uri equals it gets no download
   * and shows empty metadata. It is declared volatile so a write made on another thread is seen by
   * the main thread.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog should be on screen. showTrackInfo sets it before showDialog, and
   * the dialog's OK button and cancel clear it.
   */
  boolean showingTrackInfo;

  private CacheController pendingCacheConnection;
  /**
   * Whether the list comes through Audio547624_PlaylistManager rather than straight from resource
   * arrays. It decides loading in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true and no explicit autoplay index is set, the next service connection or track-list
   * update plays track 0.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  /**
   * Whether the options menu keeps its refresh item.
   */
  private boolean needRefreshAction;
  /**
   * Set when the refresh animation is requested before the menu item exists; onCreateOptionsMenu
   * then starts it.
   */
  private boolean refreshPending;
  /**
   * The refresh item whose action view stays expanded while the playlist is being expanded; null
   * when the menu has none.
   */
  private MenuItem refreshMenuItem;
  /**
   * Inflated when the info dialog is created. bindTrackInfo and onSaveInstanceState look up views
   * inside it.
   */
  private View trackInfoView;

  /**
   * These views are looked up lazily on first use. onStop nulls seekBar and trackTitleView so they
   * are fetched again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Flipped by each blinker tick; false means the next tick hides the time text.
   */
  private boolean blinkVisible = false;

  /**
   * Created on the main thread along with the activity, so runnables posted to it run on the UI
   * thread, where showTrackInfo can touch dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Managed dialogs: each id is created once here and reused until removeDialog, while
   * onPrepareDialog runs on every showDialog. Removing the progress dialog after each lookup
   * forces a fresh instance, and therefore a fresh lookup, next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case INFO_DIALOG_ID:
        // Kept in a field because bindTrackInfo fills its views later, when the dialog is
        // prepared.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case PROGRESS_DIALOG_ID:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              // Acts only while a lookup is running. Once showTrackInfo or clearLoadingState has
              // nulled the task, cancelling does nothing here.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(PROGRESS_DIALOG_ID);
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
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // bindTrackInfo hides each metadata section's heading, divider and text together when its
      // value is null or empty.
      case INFO_DIALOG_ID:
        bindTrackInfo();
        break;
      // Preparing this dialog is what starts the metadata lookup. When it is shown again after
      // recreation, with pendingTrackInfoItem restored from the bundle, the lookup restarts.
      case PROGRESS_DIALOG_ID:
        {
          // With no pending item, as after recreation once the lookup had finished, the progress
          // dialog is removed through a post, so the removal happens after this prepare call
          // returns.
          final AudioItem ai = pendingTrackInfoItem;
          if (ai == null) {
            if (handler != null)
              handler.post(dismissProgressDialogRunnable);
            return;
          }

          // Live streams are fetched through Downloader unless their uri matches lastBadHtml. In
          // that case the info dialog opens at once with empty metadata and shows only the title
          // and description.
          if (ai.type.isLiveStream()) {
            if (isNewErrorPage(ai.uri)) {
              pendingTrackInfoItem = ai;
              Downloader.Listener callback = new Audio547624_TrackInfoDownloadListener(this, ai);
              Downloader task = new Downloader(callback);
              trackInfoTask = task;
              task.execute(ai.uri);
            }
            else
              showTrackInfo(ai, TrackMetadata.empty());
          }
          else {
            pendingTrackInfoItem = ai;
            TrackInfoCallback callback = new Audio547624_TrackInfoLoadedCallback(this, ai);
            // Assets are opened from the playlist's folder when it has one: folder "music" and uri
            // "a.mp3" open "music/a.mp3", while an empty folder uses the uri alone. This branch
            // reads playlist.folder, so it expects a playlist to be present.
            if (ai.isAsset()) {
              AlbumArtTask task = new AlbumArtTask(callback);
              trackInfoTask = task;
              try {
                String fileName = ai.uri;
                String playlistFolder = playlist.folder;
                if (playlistFolder != null && !"".equals(playlistFolder))
                  fileName = playlistFolder + "/" + fileName;
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                task.execute(afd);
              } catch (IOException e) {
                // A missing asset ends the lookup. The state is cleared so the progress dialog's
                // cancel finds nothing, and the item is shown through
                // Audio547624_ShowTrackInfoRunnable on the handler.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Audio547624_ShowTrackInfoRunnable(this, ai));
                }
              }
            }
            else {
              // Other tracks are looked up from their uri by HtmlInfoTask. Both task types report
              // through the Audio547624_TrackInfoLoadedCallback built for this item.
              HtmlInfoTask task = new HtmlInfoTask(callback);
              trackInfoTask = task;
              task.execute(ai.uri);
            }
          }
          break;
        }
    }
  }

  /**
   * Fills the info dialog from the trackInfo fields; nothing is filled unless the dialog is
   * showing.
   */
  void bindTrackInfo() {
    if (showingTrackInfo && trackInfoView != null) {
      // Set title text

      TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        // A null or empty title shows the track_has_no_title string; the title row has no heading
        // or divider to hide.
        String newText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                                                                 getString(R.string.track_has_no_title);
        textView.setText(newText);
      }

      // Set Artist text

      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      // Set Album text

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      // Set Year text

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      // Set Shoutcast text

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      // Set Description text

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          // Posted to the scroll view rather than applied at once, so the scroll runs on a later
          // pass of the UI thread, after this fill returns.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, Audio547624.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
    }
  }

  private static boolean isExternalStorageMounted() {
    // Only MEDIA_MOUNTED counts. A read-only mount reports a different state string and gives
    // false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? true : false;
  }

  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private static boolean enabled = true;

  /**
   * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog;
   * other ids go to the superclass.
   */
  static final int PROGRESS_DIALOG_ID = 3;
  static final int INFO_DIALOG_ID = 2;

  private int lastRotation = -1;

  /**
   * Connection to AudioService. On connect it fetches the service from the binder's serviceRef,
   * redraws the controls, reconciles the two playlists and then runs any pending autoplay. The
   * icons are refreshed last because their modes can fall back to the playlist or the service.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null)
          blinker.start();
      }

      if (playlist != null && audioService != null) {
        Playlist ps = audioService.getPlaylist();
        // A service with no list, or an empty one, takes this screen's list with autoplay off, so
        // the handover alone starts nothing.
        if (ps == null || ps.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        }
        else {
          // An equal list in the service replaces this screen's instance, and the adapter is given
          // that instance, so both share one current index. A different list in the service is
          // left as it is.
          if (playlist.isSameAs(ps)) {
            playlist = ps;
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(ps);
          }
        }
        // An index from the AutoPlayTrack extra wins over autoPlayPending. Both are cleared after
        // use, so a later reconnect does not play the track again.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag changes; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Makes audio_cache.dat the current cache file and passes Audio547624_cache.dat to
      // mergeAndDelete before the sync task starts. The task therefore reads the records as they
      // stand after that call.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio547624_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.owner = Audio547624.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      pendingCacheConnection = null;
    }
  };

  /**
   * Ticks alternate the current-time view between hidden and shown: with blinkVisible false, the
   * first tick hides it and the second shows it. Nothing happens until that view has been looked
   * up.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                                                   : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second. The seek bar and time text follow getPosition, and the
   * runnable reposts itself on the seek bar only while the service reports playing. A position of
   * -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null)
        return;
      if (seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Used from onPrepareDialog when there is no item to look up.
   */
  private Runnable dismissProgressDialogRunnable = new Runnable() {
    @Override
    public void run() {
      removeDialog(PROGRESS_DIALOG_ID);
    }
  };

  /**
   * Builds share text for an item. With no title the path alone is used. Otherwise the title is
   * followed by album, artist and year in brackets, comma-separated, with missing ones skipped.
   * For example, title "Song", album "LP" and year "1999" give "Song (LP, 1999)", a year alone
   * gives "Song (1999)", and none gives "Song". Shareable items get a space and their path
   * appended. A non-empty result is wrapped in the listening_to string.
   */
  private String buildTrackDescription(AudioItem ai) {
    String descr = "";

    if (ai != null) {
      String title = ai.title;
      if (title == null || title.length() == 0) {
        String name = ai.uri;
        if (name != null && name.length() > 0)
          descr = ai.uri;
      }
      else {
        String album = ai.album;
        String artist = ai.artist;
        String year = ai.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveAlbum || haveArtist || haveYear) {
          String details = title;
          details += " (";
          if (haveAlbum) {
            details += album;
            if (haveArtist)
              details = details + ", " + artist;
            if (haveYear)
              details = details + ", " + year;
          }
          else {
            if (haveArtist) {
              details += artist;
              if (haveYear)
                details = details + ", " + year;
            }
            else if (haveYear)
              details = details + year;
          }
          details += ")";
          title = details;
        }
        if (ai.isRemote()) {
          if (title.length() > 0)
            title += " ";
          title += ai.uri;
        }
        descr = title;
      }
    }
    // An empty description stays empty, so the share callers can substitute the app name; anything
    // else is wrapped in the listening_to string.
    return descr.length() > 0 ? getString(R.string.listening_to, descr) : "";
  }

  /**
   * Asks the playlist manager service to load Audio547624_playlist.json if it is no older than age
   * milliseconds. The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long age) {
    Intent intent = new Intent("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.action.LOAD", null, this, Audio547624_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547624_playlist.json");
    intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
    startService(intent);
  }

  /**
   * Asks the manager to rebuild the playlist from the four resource arrays and save it afterwards.
   * The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh animation
   * started here runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547624_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.name = "Audio547624/playlist_5";
    playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    // Before the request, the manager's current playlist is replaced with one built from an
    // expander carrying only a name, the modes and the owner class. The expand request itself
    // carries only resource ids and the file name.
    Audio547624_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547624_track_files);
    intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547624_track_titles);
    intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547624_track_descriptions);
    intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547624_track_types);
    intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547624_playlist.json");
    intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private int autoPlayTrackIndex = -1;

  /**
   * Builds the controls and the list, restores the info-dialog and refresh state from the bundle,
   * then obtains the playlist. An expandable playlist comes through the manager, and any other is
   * built directly from resource arrays. Services are bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio547624_activity_title);

    // The controls are inflated from a ViewStub. NO_ID keeps the inflated layout's own id, which
    // onToolbarSwatchReady looks up as music_controls.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null)
        stub.setVisibility(View.GONE);
    }


    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton indicatorButton = (ImageButton)findViewById(R.id.prev);
    if (indicatorButton != null)
      indicatorButton.setOnClickListener(this);

    indicatorButton = (ImageButton)findViewById(R.id.next);
    if (indicatorButton != null)
      indicatorButton.setOnClickListener(this);

    indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicatorButton != null)
      indicatorButton.setOnClickListener(this);

    indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (indicatorButton != null)
      indicatorButton.setOnClickListener(this);

    // setHasFixedSize tells the RecyclerView that changes to the adapter's content do not change
    // its own size.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (launcherIcon == -1)
      launcherIcon = AppStrings.getAppNameResId(this);

    boolean completingDialogDisplay = false;

    // completingDialogDisplay is true when the info dialog was showing or a lookup was under way.
    // In that case the age passed to loadPlaylist below is 0 instead of one day.
    if (savedInstanceState != null) {
      completingDialogDisplay = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = completingDialogDisplay;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
        completingDialogDisplay = true;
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

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The autoplay index is read only on a fresh start, so recreation after a rotation does not
    // start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // When the manager is idle, an expandable list is loaded through it. The maximum age is 0 when
    // a dialog is being completed, and otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A
    // fixed list is built at once from the files, titles, descriptions and types arrays and shown.
    if (! Audio547624_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio547624_track_types, R.array.Audio547624_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || completingDialogDisplay ? 0 : 24 * 60 * 60 * 1000);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio547624/playlist_5";
        Playlist.PlaylistExpander tracksExpander = playlistExpander.loadTracks(this, R.array.Audio547624_track_files, R.array.Audio547624_track_titles, R.array.Audio547624_track_descriptions, R.array.Audio547624_track_types);
        tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = getRepeatMode();
        tracksExpander.ownerClassName = getClass().getName();
        playlist = tracksExpander.build();
        updateTrackList();
      }
    } else {
      // The manager is already busy, so no new request is sent. A fresh start recomputes the flags
      // that a restored instance took from the bundle, and a running expansion gets its animation
      // back.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio547624_track_types, R.array.Audio547624_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio547624_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 tells applyThemeColors to take the active color from the toolbar theme's text color.
    applyThemeColors(-1);
  }

  /**
   * The share item is pinned to the toolbar with its icon when shareInMenu is set, and removed
   * otherwise. The refresh item is kept only for expandable lists. An animation requested before
   * the menu existed starts now that the item is there.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareInMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending)
        startRefreshAnimation();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Runs each time the menu opens and checks the submenu entry matching the current modes. Any
   * shuffle mode other than SEQUENTIAL checks the "on" entry.
   */
  @Override
  @SuppressWarnings("deprecation")
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = null;
    SubMenu subMenu = null;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int menuItemToCheck = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem menuItem = subMenu.findItem(menuItemToCheck);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode rm = getRepeatMode();
        // Starts at the off entry, so a mode outside the three cases still checks off.
        int menuItemToCheck = R.id.repeat_mode_off;
        switch (rm) {
          case OFF:
            menuItemToCheck = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuItemToCheck = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemToCheck = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatModeItem = subMenu.findItem(menuItemToCheck);
        if (repeatModeItem != null)
          repeatModeItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Shuffle choices leave consumed false and so also reach super.onOptionsItemSelected. Repeat
   * choices count as consumed only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;

    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;

      // Scrolls to the service's current index when the service plays this list; otherwise a toast
      // appears instead.
      case R.id.goto_current_track:
        if (isPlayingThisPlaylist())
          layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;

      case R.id.share:
        {
          String details = "";
          // A prepared service supplies the share text: its now-playing text, skipping the
          // no_track placeholder, plus the uri of a remote item. Otherwise the playlist's current
          // item is described. Empty text falls back to the app's name inside listening_to.
          if (audioService != null && audioService.isPrepared()) {
            String status = audioService.getNowPlayingText();
            if (status != null && status.length() > 0 && ! status.equals(getString(R.string.no_track)))
              details = getString(R.string.listening_to, status);
            AudioItem ai = audioService.getCurrentItem();
            if (ai != null && ai.isRemote()) {
              if (details.length() > 0)
                details += " ";
              details += ai.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1)
            details = buildTrackDescription(playlist.getCurrentItem());
          if (details.length() == 0)
            details = getString(R.string.listening_to, AppStrings.getAppName(this, launcherIcon));
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, details);
          startActivity(intent);
          consumed = true;
        }
        break;

      // The scroll position is saved before expanding. When the expanded playlist arrives,
      // updateTrackList restores it.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getBroadcastEventName();
        getActivityTitleForAnalytics();
        consumed = true;
        break;

      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        consumed = true;
        break;

    }

    return consumed || super.onOptionsItemSelected(item);
  }

  /**
   * Handles the control buttons. Play and pause go through service intents. Previous and next do
   * too when the service plays this list; otherwise they only move this list's current index and
   * redraw the rows.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    int id = view.getId();
    // Play gives the service this screen's list and asks for its current index, or 0 without a
    // playlist. With no service reference, the tap does nothing.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
        startService(intent);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop) {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev) {
      // When the service is not playing this list, previous moves only the highlighted row and
      // starts no playback.
      if (isPlayingThisPlaylist())
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next) {
      if (isPlayingThisPlaylist())
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
      // mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat) {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
      // each.
      switch (getRepeatMode()) {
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
   * Context items carry the track position as their item id and the action as their group id. Tone
   * groups 1 to 3 first need write-settings access and then storage access; other groups act on
   * the item at that position. Handled groups return true even when a precondition fails and
   * nothing is done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    boolean changed = false;
    int groupId = item.getGroupId();
    switch (groupId) {
      case 1:		// Set as ringtone
        if (ringtoneAllowed) {
          if (canWriteSettings())
            requestStorageAndSet(1, position);
          else
            requestWriteSettingsPermission(1, position);
        }
        break;

      case 2:		// Set as notification sound
        if (notificationAllowed) {
          if (canWriteSettings())
            requestStorageAndSet(2, position);
          else
            requestWriteSettingsPermission(2, position);
        }
        break;

      case 3:		// Set as alarm sound
        if (alarmAllowed) {
          if (canWriteSettings())
            requestStorageAndSet(3, position);
          else
            requestWriteSettingsPermission(3, position);
        }
        break;

      case 4:		// Share track
        if (shareAllowed) {
          // Shares the text from buildTrackDescription, or the app's name when it is empty. A
          // missing playlist or item shows an error toast instead.
          Intent mShareIntent= null;
          String errorString = null;

          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
              String details = buildTrackDescription(ai);
              if (details.length() == 0)
                details = getString(R.string.listening_to, AppStrings.getAppName(this, launcherIcon));
              mShareIntent = new Intent(Intent.ACTION_SEND);
              mShareIntent.setType("text/plain");
              mShareIntent.putExtra(Intent.EXTRA_TEXT, details);
            }
            else
              errorString = getString(R.string.error_could_not_get_selected_item);
          }
          else
            errorString = getString(R.string.error_no_playlist);

          if (mShareIntent != null)
            startActivity(mShareIntent);
          else if (errorString != null)
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        }
        break;

      // The item must be stored before showDialog, because onPrepareDialog reads
      // pendingTrackInfoItem to start the lookup.
      case 6:		// Show track info

        if (playlist != null) {
          AudioItem ai = playlist.getItem(position);
          if (ai != null) {
            pendingTrackInfoItem = ai;
            showDialog(PROGRESS_DIALOG_ID);
          }
        }
        break;

      // For a cacheable, non-live track, queues a download with a PendingIntent that plays it
      // afterwards. The play intent names the track position, playlist id, manager prefix and
      // title. It also carries a second PendingIntent that reloads the playlist file.
      case 11:
        if (playlist != null) {
          AudioItem ai = playlist.getItem(position);
          if (ai != null && ai.isCacheable() && ! ai.type.isLiveStream()) {
            // PendingIntents compare equal when the request code and the intent match apart from
            // extras. Fresh request codes keep each track's extras from being served by an older
            // PendingIntent.
            int reqCode = IdGenerator.nextId();
            Playlist playlist0 = playlist;
            String trackTitle = ai.title;
            Intent i = new Intent("com.mivorio.dev614087.app989995.audio.action.PLAY", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", position);
            i.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
            if (playlist0 != null)
              i.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_ID", playlist0.id);
            i.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_MANAGER_PREFIX", Audio547624_PlaylistManager.getActionPrefix());
            if (trackTitle != null && ! trackTitle.isEmpty())
              i.putExtra("com.mivorio.dev614087.app989995.extra.TITLE", trackTitle);
            Intent loadPlaylistIntent = Audio547624_PlaylistManager.createLoadIntent(this, "Audio547624_playlist.json");
            i.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
            PendingIntent pi = PendingIntent.getService(this, reqCode, i, 0);
            if (pi != null) {
              // With the cache service bound, the download is requested directly. Otherwise a
              // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
              AudioCacheService service = audioCacheService;
              if (service != null) {
                service.download(ai.uri, false, true, pi);
              }
              else {
                Intent ii = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                ii.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", ai.uri);
                ii.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", true);
                ii.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT", pi);
                startService(ii);
              }
              getBroadcastEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // A plain download with no playback afterwards, again either by a direct call or by a
      // DOWNLOAD intent.
      case 12:
        if (playlist != null) {
          AudioItem ai = playlist.getItem(position);
          if (ai != null && ai.isCacheable() && ! ai.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent intent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", ai.uri);
              intent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", false);
              startService(intent);
            }
            else
              audioCacheService.downloadFile(ai.uri);
          }
        }
        break;

      // Cancelling needs the bound cache service; without it the choice does nothing.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem ai = playlist.getItem(position);
          if (ai != null)
            audioCacheService.cancelDownload(ai.uri);
        }
        break;

      // Both groups play the track at this position.
      case 14:	// Play track
      case 15:
        playTrack(position);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when the service plays this list and the chosen row is its current
      // track. Autoplay and the retry count are reset first.
      case 16:	// Pause track
        if (audioService != null && playlist != null) {
          boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;

      case 17:	// Stop track
        if (audioService != null && playlist != null) {
          boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;

      case 18:
        if (audioService != null && playlist != null) {
          boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // The track in play is also sought to 0. In either branch, the kept progress is set to 0 for
          // the track's uri, and the list is redrawn only when something changed.
          boolean trackBeingPlayed = playingThisPlaylist && playlist.isCurrentIndex(position);
          if (trackBeingPlayed) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      // Removes the kept copy, through the bound service or a DELETE intent.
      case 19:	// Delete cache file
        if (playlist != null) {
          AudioItem ai = playlist.getItem(position);
          if (ai != null) {
            if (audioCacheService == null) {
              Intent intent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", ai.uri);
              startService(intent);
            }
            else
              audioCacheService.deleteCachedFile(ai.uri);
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * A row tap plays that row; negative positions are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0)
      return;
    playTrack(position);
    getBroadcastEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * No menu items are added for a missing playlist or an invalid position. The info entry needs an
   * item, and the ringtone entry also needs hasPhoneService.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || ! playlist.isValidIndex(position))
      return;
    AudioItem ai = playlist.getItem(position);
    if (ai != null) {
      menu.setHeaderTitle(ai.title);
      // The group ids added here are the ones onContextItemSelected switches on: 6 info, 1
      // ringtone, 2 notification, 3 alarm, 4 share, 12 keep offline, 13 cancel download, 19
      // remove offline copy.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (ringtoneAllowed) {
      if (hasPhoneService())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmAllowed)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareAllowed)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    // A remote file can be kept for offline play; a kept one offers its removal and one on its way
    // down offers a cancel instead. Live streams are never kept.
    if (ai != null && ai.isCacheable() && ! ai.type.isLiveStream()) {
      CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(ai.uri) : null;
      if (cacheItem != null && cacheItem.cached)
        menu.add(19, position, 0, R.string.Audio547624_context_menu_remove_from_cache);
      else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
          || cacheItem.state == CacheItem.CacheState.DOWNLOADING))
        menu.add(13, position, 0, R.string.Audio547624_context_menu_cancel_download);
      else
        menu.add(12, position, 0, R.string.Audio547624_context_menu_download);
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, along with the playlist's
   * playback state and current index, in this activity's own preferences. restoreListPosition
   * reads back only listIndex.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * color -1 means the active color comes from the toolbar theme's text color; if that theme
   * attribute does not resolve, activeColor keeps its earlier value. The inactive color is derived
   * from the active one. The shuffle and repeat indicators start with it until their update
   * methods tint an enabled mode active.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        activeColor = color;
      }
    }
    else
      activeColor = color;
    inactiveColor = activeColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(activeColor);

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(activeColor);

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(activeColor);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Without a refresh item yet, only refreshPending is set, and onCreateOptionsMenu starts the
   * animation once the item exists. With an item, the action view is expanded and the request
   * cleared.
   */
  private void startRefreshAnimation() {
    refreshPending = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    }
  }

  /**
   * refreshPending is cleared even without a menu item, so a later menu creation does not restart
   * the animation.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  /**
   * Undoes onStart: saves an expandable list unless the manager is busy saving or expanding,
   * cancels the cache sync and unbinds both services. It also unregisters the three receivers and
   * drops cached views. Service broadcasts then no longer reach the screen until onStart runs
   * again.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Skipped while the manager saves or expands, so this request does not overlap the manager's
    // own save of the same file.
    if (playlistExpandable && ! Audio547624_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // With audioCacheService null, any cache action taken before the next start goes through
    // startService intents.
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Stops the blinking before seekBar and trackTitleView are dropped; refreshPlaybackUi in
    // onStart looks them up again.
    stopBlinking();
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * The scroll position is saved on every pause, so it survives the activity being stopped or
   * killed.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * When the screen returns from being stopped, an expandable list is refreshed from the manager's
   * last status. EXPANDED triggers a new expansion and SAVED a reload with a one-day maximum age;
   * other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio547624_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(24 * 60 * 60 * 1000);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Writes the info-dialog and refresh state that onCreate reads back. The scroll offset is
   * written only while the dialog is showing; otherwise onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service unless it is already bound or binding, starts and binds the cache
   * service, registers the three local receivers and redraws the controls. Each step is paired
   * with one in onStop.
   */
  @Override
  public void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerType(this);

    // BIND_AUTO_CREATE creates the service if it is not running. The connection callback then
    // completes the setup.
    if (! serviceBound && ! serviceBinding) {
      serviceBinding = true;
      Intent diIntent = new Intent("com.mivorio.dev614087.app989995.audio.action.START", null, this, AudioService.class);
      diIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
      bindService(diIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound while the screen is started; cacheServiceConnection makes the
    // audio screens' cache file current, whose records give each row its offline state.
    // START first, so that a download it runs outlives this screen.
    if (!cacheBound) {
      startService(new Intent("com.mivorio.dev614087.app989995.AudioCache.action.START", null, this, AudioCacheService.class));
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The receivers are created only when null, so an onStart after onStop registers each of them
    // once again.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev614087.app989995.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    refreshPlaybackUi();
  }

  /**
   * Cancels any running info lookup and drops the service reference; unbinding has already
   * happened in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * primaryColor -1 leaves the control bar's background as it is. titleColor is passed on, so -1
   * there means the theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(titleColor);
  }

  /**
   * Request codes 1, 2 and 3 are the tone groups passed by requestStorageAndSet. A grant sets the
   * track saved in permissionTrackIndex as the ringtone, notification sound or alarm sound; a
   * denial does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after every result, including codes handled by super.
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Records the pending tone request and asks the user whether to open the system write-settings
   * screen for this app. Yes starts that screen with request code 50, which onActivityResult
   * checks; no or cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE:	// Yes
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev614087.app989995"));
            startActivityForResult(intent, 50);
            break;
          case Dialog.BUTTON_NEGATIVE:	// No
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            break;
          default:
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }

  /**
   * Back from the write-settings screen: if access is now granted and a request is pending, the
   * storage step follows. Otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1)
          requestStorageAndSet(permissionRequestCode, permissionTrackIndex);
      }
      else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Second step of a tone request. Without WRITE_EXTERNAL_STORAGE it requests the permission,
   * showing an explanation first when the system suggests one. The tone group serves as the
   * request code, so onRequestPermissionsResult can map it back. With the permission already held,
   * it sets the tone at once and clears the pending request.
   */
  private void requestStorageAndSet(final int requestCode, final int trackIndex) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:	// Yes
                ActivityCompat.requestPermissions(Audio547624.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;
              case Dialog.BUTTON_NEGATIVE:	// No
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
      }
      else
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
    else {
      switch (requestCode) {
        case 1:	// Set as ringtone
          setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:	// Set as notification sound
          setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:	// Set as alarm sound
          setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument.
   */
  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
    final Context context = Audio547624.this;
    new android.support.v7.app.AlertDialog.Builder(context).setMessage(message)
        .setPositiveButton(android.R.string.yes, listener)
        .setNegativeButton(android.R.string.no, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Null or empty messages show nothing.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, a non-live track and,
   * for a ringtone, a phone radio. Each failure shows its own toast. When all checks pass,
   * SetRingtoneService receives the item, the playlist folder and the tone type.
   */
  private void setAsRingtoneOrSound(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem ai = null;
        if (playlist.isValidIndex(trackIndex))
          ai = playlist.getItem(trackIndex);
        if (ai != null) {
          if (ai.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else {
            // Ringtones need a phone; notification and alarm sounds do not.
            if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
              String message = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_ITEM", ai);
              intent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        }
        else {
          String message = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      }
      else {
        String message = getString(R.string.error_no_playlist);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any other
   * value.
   */
  private String getRingtoneTypeLabel(int type) {
    int stringId;
    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(stringId);
  }

  /**
   * Before Android M the platform has no such check, so the answer there is true.
   */
  private boolean canWriteSettings() {
    boolean available = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      available = Settings.System.canWrite(this);
    return available;
  }

  /**
   * A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives
   * false.
   */
  private boolean hasPhoneService() {
    boolean retValue = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
        retValue = false;
    }
    return retValue;
  }

  /**
   * False when there is no service or no playlist; otherwise whether the service's list is the
   * same as this screen's, by isSameAs.
   */
  private boolean isPlayingThisPlaylist() {
    boolean playingThisPlaylist = false;
    do {
      if (audioService == null)
        break;
      if (playlist == null)
        break;
      playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
    } while (false);
    return playingThisPlaylist;
  }

  // Hands the given playlist to the service, keeping the service's current track when it plays the same list.
  private void syncWithServicePlaylist(Playlist ps) {
    // With no service or a null list, nothing happens. If the service holds a list that neither
    // matches the screen's nor is the same as ps, the service keeps its own list.
    if (audioService != null && ps != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepareComparison();
        if (! current.matches(playlist)) {
          if (! current.isSameAs(ps))
            return;
          // The service's own index is kept if it still points at its current item; otherwise that
          // item is looked up in ps, first as an item and then by uri. For example, if the service
          // plays the item found at position 5 of ps, the index becomes 5. An item that is not
          // found leaves -1, and ps keeps its index.
          int index = current.getCurrentIndex();
          if (index == -1 || ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem ai = audioService.getCurrentItem();
            if (ai != null) {
              index = ps.indexOf(ai);
              if (index == -1)
                index = ps.indexOf(ai.uri);
            }
            else
              index = -1;
          }
          if (ps.isValidIndex(index))
            ps.setCurrentIndex(index);
        }
        // The new list takes the service's playback state even when the lists matched and no index
        // was copied.
        ps.playbackState = audioService.getState();
      }
      audioService.setPlaylist(ps);
      audioService.retryCount = 0;
    }
  }

  /**
   * Redraws the control bar from the service. When the service plays this list, the seek bar is
   * enabled and, once the track is prepared, its range, position, times and title come from the
   * service. Otherwise everything resets to 0:00 and the no_track title.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The title is replaced only when the title view has not been looked up yet, no title
          // was set, or the placeholder is shown. An error message or stream title already on
          // screen therefore stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
          int posn = audioService.getPosition();
          String posnText = "";
          if (posn != -1) {
            seekBar.setProgress(posn);
            posnText = TimeFormatter.format(posn);
          }
          else {
            posn = 0;
            seekBar.setProgress(0);
            posnText = "0:00";
          }
          setCurrentTimeText(posnText);
          duration = audioService.getDuration();
          String durationText = "";
          if (duration != -1)
            durationText = TimeFormatter.format(duration);
          else
            durationText = "0:00";
          setTotalTimeText(durationText);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
          seekBar.setProgress(0);

        // User drags seek the service only while it plays this list; the time text follows the
        // thumb either way. Moves made by setProgress arrive with fromUser false and are ignored.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist())
                  audioService.seekTo(position);
                String posnText = TimeFormatter.format(position);
                setCurrentTimeText(posnText);
              }
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        seekBar.setOnSeekBarChangeListener(listener);

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // When this list is not playing, the bar is disabled, the times and title reset, and the
        // rows are redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The SAVE intent names only the file. The list to save is handed over through the manager's
   * static current playlist, which is set before the service is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev614087.app989995.Audio547624.PlaylistManager.action.SAVE", null, this, Audio547624_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547624_playlist.json");
    Audio547624_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * statusText is updated even when the title view is not found, so later placeholder checks see
   * the latest text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Acts only once currentTimeView has been looked up. It both stops the timer and leaves the time
   * text visible.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The pause button is shown only when requested and the service plays this list; otherwise play
   * is shown. Of the two buttons, one is visible and the other gone.
   */
  private void updatePlayPauseButtons(boolean showPause) {
    if (showPause && isPlayingThisPlaylist())
      showPause = true;
    else
      showPause = false;
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * SHUFFLE tints the button with the active color. Other modes get the plain shuffle icon and the
   * inactive color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color = inactiveColor;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          break;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon. The final setColorFilter sets the tint: active for
   * ONE_TRACK and ALL_TRACKS, inactive for OFF and any other mode.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color = inactiveColor;
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's list and to the service's list, persists it under
   * PLAYLIST_MODE and shows msg when given. Choosing SHUFFLE reshuffles this list. The service's
   * list is reshuffled only when its order differs from this list's, so two lists already in the
   * same order stay equal.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist ps = audioService != null ? audioService.getPlaylist() : null;
    if (ps != null) {
      ps.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean generateNewMapping = true;
        if (playlist != null && ps.hasSameOrder(playlist))
          generateNewMapping = false;
        else
          generateNewMapping = true;
        if (generateNewMapping)
          ps.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * Sets the mode on the service and on this list, updates the icon, persists the mode under
   * REPEAT_MODE and shows msg when given.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * The saved preference wins. With no stored value the default name SEQUENTIAL is read, so the
   * playlist and service fallbacks apply only when no preferences object is available.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode, with OFF as the stored default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      // valueOf throws if the stored text is not a ShuffleMode constant name.
      String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      return Playlist.ShuffleMode.valueOf(s);
    }
    else
      return null;
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      return Playlist.RepeatMode.valueOf(s);
    }
    else
      return null;
  }

  /**
   * A named preferences file, separate from the getPreferences file that holds the list position.
   * Code elsewhere in the app that opens the same name reads the same modes.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("com.mivorio.dev614087.app989995.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Scrolls to the saved row, or to 0 when none was saved.
   */
  private void restoreListPosition() {
    int listIndex = -1;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
   * position and runs any pending autoplay. Autoplay starts only when the service is stopped, or
   * paused on another list, so a list already playing or paused here is left alone. The request is
   * used up either way.
   */
  private void updateTrackList() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547624));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreListPosition();

    if (playlist == null)
      return;
    if (audioService == null)
      return;

    if (autoPlayTrackIndex >= 0) {
      boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
        playTrack(autoPlayTrackIndex);
      }
      autoPlayTrackIndex = -1;
      autoPlayPending = false;
    }
    else {
      if (!autoPlayPending)
        return;
      boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
        playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Makes trackIndex current and then asks the service to play it. Nothing is sent if the adapter
   * has no item at that position or no service is connected. trackTitleView is dropped so the next
   * title update looks it up again. If the service is not bound yet, it is bound with the same
   * intent; otherwise the controls are redrawn.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    AudioItem ai = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null)
      ai = (AudioItem) adapter.getItem(trackIndex);
    Playlist ps = playlist;
    if (ai != null) {
      if (audioService != null) {
        audioService.setPlaylist(ps);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        Intent diIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        diIntent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", trackIndex);
        startService(diIntent);
        trackTitleView = null;
        if (! serviceBound) {
          serviceBinding = true;
          bindService(diIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Background pass over the playlist that checks each row's cache record against the files and
   * the player. It marks missing files uncached, turns DOWNLOADED records into cached or NONE, and
   * requeues QUEUED ones. PLAYING or STREAMING rows that are no longer current become STOPPED, and
   * the current track gets its live state. onPostExecute redraws the rows when any record changed.
   */
  class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    /**
     * Set before execute; doInBackground reads the playlist and both services through it.
     */
    Audio547624 owner;

    @Override
    protected Object doInBackground(Object... params) {
      boolean changed = false;
      Playlist ps = owner.playlist;
      if (ps != null && owner.audioCacheService != null) {
        boolean canDownloadOnMobile = NetworkState.isOfflineAllowed();
        boolean canDownloadOnWiFi = NetworkState.isDownloadAllowed();
        // Without the audio service, only the file checks run; play states and the download queue
        // are left alone.
        if (owner.audioService != null) {
          boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          AudioItem trackToPlay = null;
          // When the service plays another list, rows are matched against AudioItem.empty().
          if (playingThisPlaylist)
            trackToPlay = owner.audioService.getCurrentItem();
          else
            trackToPlay = AudioItem.empty();
          int count = owner.playlist.size();
          for (int i = 0; i < count; i++) {
            // onStop's cancellation is checked before each row, so the loop stops at the next row.
            if (isCancelled())
              break;
            AudioItem ai = owner.playlist.getItem(i);
            if (ai != null) {
              String url = ai.uri;
              boolean match = ai.isSameAs(trackToPlay);
              boolean found = owner.audioCacheService.isInCache(url);
              if (found) {
                boolean ok;
                CacheItem ci = owner.audioCacheService.getCacheItem(url);
                // A record marked cached stays cached only if NetworkState.isOfflineAllowed() is
                // true and its file exists under getFilePath; otherwise the flag is cleared.
                if (ci.cached) {
                  ok = false;
                  if (canDownloadOnMobile) {
                    if (owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                      String filename = owner.audioCacheService.getFilePath(ci.fileName);
                      if ((new File(filename)).exists())
                        ok = true;
                    }
                  }
                  if (! ok) {
                    owner.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  // A finished download becomes cached when the same conditions hold; otherwise
                  // its state drops to NONE. Either way the rows are redrawn.
                  ok = false;
                  if (canDownloadOnMobile) {
                    if (owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                      String filename = owner.audioCacheService.getFilePath(ci.fileName);
                      if ((new File(filename)).exists())
                        ok = true;
                    }
                  }
                  if (ok) {
                    owner.audioCacheService.setItemFlag(url, true);
                  } else {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = ci.state;
                // Queued entries are queued again only when NetworkState.isDownloadAllowed() is
                // true, and never for live streams.
                if (canDownloadOnWiFi && state == CacheItem.CacheState.QUEUED) {
                  if (ai.isCacheable()) {
                    if (! ai.type.isLiveStream()) {
                      owner.audioCacheService.downloadFile(ai.uri);
                    }
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A row left in PLAYING or STREAMING that is not the service's current track of
                  // this list is set to STOPPED.
                  if (! playingThisPlaylist || !match) {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track gets STREAMING or PLAYING while playing and PAUSED when paused.
              // Other service states leave its record unchanged.
              if (playingThisPlaylist && match) {
                CacheItem.CacheState newState = null;
                if (owner.audioService.isPlaying()) {
                  newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                                CacheItem.CacheState.PLAYING;
                }
                else if (owner.audioService.isPaused())
                  newState = CacheItem.CacheState.PAUSED;
                else
                  newState = null;
                if (newState != null) {
                  owner.audioCacheService.setItemStatus(url, newState);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          int count = owner.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled())
              break;
            AudioItem ai = owner.playlist.getItem(i);
            if (ai != null) {
              String url = ai.uri;
              boolean found = owner.audioCacheService.isInCache(url);
              if (found) {
                boolean ok;
                CacheItem ci = owner.audioCacheService.getCacheItem(url);
                if (ci.cached) {
                  ok = false;
                  if (canDownloadOnMobile) {
                    if (owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                      String filename = owner.audioCacheService.getFilePath(ci.fileName);
                      if ((new File(filename)).exists())
                        ok = true;
                    }
                  }
                  if (!ok) {
                    owner.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  ok = false;
                  if (canDownloadOnMobile) {
                    if (owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                      String filename = owner.audioCacheService.getFilePath(ci.fileName);
                      if ((new File(filename)).exists())
                        ok = true;
                    }
                  }
                  if (ok) {
                    owner.audioCacheService.setItemFlag(url, true);
                  } else {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }

            }
          }
        }
      }
      else if (owner.playlist != null) {
        AudioCacheService cs = owner.audioCacheService;
      }
      return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
      // Nothing is redrawn after cancellation or when no record changed.
      Boolean changed = (Boolean) result;
      if (! isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled() { }
  }

  /**
   * Forgets the finished lookup and its item, so cancelling the progress dialog later finds
   * nothing to cancel.
   */
  void clearLoadingState() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /**
   * Sends the info dialog back to the top on its next fill.
   */
  void resetTrackInfoView() {
    trackInfoScrollY = 0;
  }

  /**
   * A null url counts as not new, so a live stream with no uri skips the download.
   */
  private boolean isNewErrorPage(String url) {
    return url != null && ! url.equals(lastBadHtml);
  }

  /**
   * Ends a lookup. The task and pending item are cleared at once; then, on the handler, the
   * progress dialog is removed, the trackInfo fields are filled and the info dialog is shown.
   * Artist, album and year are set empty, so bindTrackInfo hides their sections.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(PROGRESS_DIALOG_ID);
          String infoString = "";
          String crLf = System.getProperty("line.separator");
          // Null, and the instance returned by TrackMetadata.empty() (compared by identity), give
          // a dialog with only the title and description.
          if (info != null && info != TrackMetadata.empty()) {
            // A non-empty song title follows a blank line: item title "Radio" and song "Tune" give
            // "Radio", an empty line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crLf + crLf + info.getSongTitle() :
                                                                item.title;
            int audioAvailable = 0;
            audioAvailable = info.status;
            int currentListeners = 0;
            currentListeners = info.currentListeners;
            int listenerLimit = 0;
            // The second figure in the current-listeners line comes from uniqueListeners.
            listenerLimit = info.uniqueListeners;
            int peakListeners = 0;
            peakListeners = info.peakListeners;
            int maxListeners = 0;
            maxListeners = info.maxListeners;
            int bitrate = 0;
            bitrate = info.bitrate;
            // Any non-zero status value counts as online.
            String status = getString(audioAvailable != 0 ? R.string.metadata_status_online :
                                                            R.string.metadata_status_offline);
            String strListeners =
                getString(R.string.metadata_current_listeners, currentListeners, listenerLimit);
            String strPeakListeners =
                getString(R.string.metadata_peak_listeners, peakListeners);
            String strMaxListeners =
                getString(R.string.metadata_max_listeners, maxListeners);
            String strBitrate =
                getString(R.string.metadata_bitrate, bitrate);
            // Five lines joined by the platform line separator: status, listeners, peak, maximum
            // and bitrate. Together they fill the shoutcast section.
            infoString =
                status + crLf +
                strListeners + crLf +
                strPeakListeners + crLf +
                strMaxListeners + crLf +
                strBitrate;
          }
          else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = infoString;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // Must be true before showDialog, since onPrepareDialog calls bindTrackInfo, which fills
          // nothing while this flag is false.
          showingTrackInfo = true;
          showDialog(INFO_DIALOG_ID);
          isNewErrorPage(item.uri);
        }
      });
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio547624_activity_title);
  }

  /**
   * Lookup callback bound to one item, so the result is shown under the title and description of
   * the item it was started for.
   */
  class TaskResultCallback implements LoaderTask.Callback {
    AudioItem item;

    TaskResultCallback(AudioItem ai) {
      item = ai;
    }

    @Override
    public void onRequestCompleted(LoaderTask task) {
      // Only a stream's TrackMetadata is shown here; a TrackInfo counts as no metadata.
      Object result = task.getMetadata();
      showTrackInfo(item, result instanceof TrackMetadata ? (TrackMetadata) result : null);
    }
  }
}
