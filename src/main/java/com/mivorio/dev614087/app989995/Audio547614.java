/*
 * Shows a list of audio tracks, plays them through a bound AudioService and shows each row's
 * offline state from a bound AudioCacheService. onStart binds both services and registers three
 * local broadcast receivers, and onStop undoes all of it. Between those two calls, the service
 * connections and the receivers push playlist, state, position and title changes into the seek
 * bar, the buttons and the RecyclerView. The playlist is either built straight from four resource
 * arrays, or requested from Audio547614_PlaylistManager and taken back through its static
 * getLastPlaylist when the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives. Shuffle and
 * repeat modes persist in shared preferences, and a per-row context menu offers track info, sound
 * setting behind permission prompts, sharing and cache downloads.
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
 * Implements the transport button click listener and the adapter's row click and row context menu
 * callbacks, which is why refreshList passes this one object to PlaylistAdapter three times.
 */
public class Audio547614 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * A value of -1 means not yet resolved. onCreate fills it once through AppStrings, and both
     * share paths pass it to AppStrings.getAppName to build the fallback text.
     */
    int appNameResId = -1;

    /**
     * Created in onCreate before anything else touches them. The layout manager is also used to
     * save and restore the first fully visible row and to jump to the current track.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track info dialog & task
    AudioItem trackInfoItem;
    /**
     * The background fetch that sits behind the progress dialog. It is held so that the dialog's
     * cancel listener and onDestroy can cancel it, and it is reset to null once a result or an
     * error arrives.
     */
    LoaderTask trackInfoTask;
    /**
     * True while the info dialog is open. The dialog's OK and cancel listeners clear it,
     * bindTrackInfo only fills the view while it is set, and it is carried across recreation in
     * the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a stream URI by isNewHtml and saved in the bundle. Declaring it volatile makes
     * a write from any thread visible to the next read.
     */
    volatile String lastHtml;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState, restored
     * in onCreate, reapplied by bindTrackInfo and reset to 0 whenever freshly fetched info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The inflated content of the info dialog, created once in onCreateDialog. bindTrackInfo and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Text shown by the info dialog. A null or empty field hides its heading, its divider and its
     * text in bindTrackInfo, and every field survives recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Taken from the binder when the player connection comes up. It is null before that and after
     * onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * bindRequested stops onStart and playTrack from binding a second time while a connection is
     * still pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean playerServiceBound = false;
    private boolean bindRequested = false;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag; a pending autoPlayTrack is served first.
     */
    private boolean pendingRefresh;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;

    /**
     * cacheServiceBound comes from bindService's return value in onStart, before the connection
     * exists, so audioCacheService can still be null while the flag is true. Cache-dependent paths
     * therefore test the reference and not the flag.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Created in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist behind the list. If the service already holds a playlist that passes isSameAs,
     * the connection callback adopts the service's instance, so index and state changes made by
     * the service show up here directly.
     */
    private Playlist playlist;

    private CacheController connectionHolder;

    /**
     * Row index from the AutoPlayTrack extra, read on a fresh start only, where -1 means none. It
     * is played once both the service and the playlist are available, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the key material.
     */
    private static MivorioActivity.ParentChecker sharedActivityState = new MivorioActivity.ParentChecker();

    /**
     * These keys live in the fixed file returned by getPrefs, except listIndex, currentTrack and
     * playerState, which saveListPosition writes to the activity's own getPreferences file.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_CURRENT_PLAYLIST_INDEX = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_POSITION = "listIndex";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys for onSaveInstanceState and onCreate. GettingTrackInfo holds the parcelable
     * trackInfoItem, and finding it on restore marks an info fetch as having been under way.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_LAST_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Ids of the two managed dialogs: the info dialog, and the indeterminate progress dialog shown
     * while info is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups; the first three also serve as permission request codes
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    /**
     * Each context menu entry carries its action in the group id and its row position in the item
     * id, and onContextItemSelected switches on the group.
     */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PREPARE_AND_PLAY = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_PROGRESS = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Sound type codes given to SetRingtoneService and getSoundTypeName. They differ from the menu
     * groups (alarm is 4 here but 3 as a group), so requestStoragePermissionAndSet and
     * onRequestPermissionsResult translate one into the other.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;

    /**
     * Gates that are checked when the context menu is built and again when an entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Hold the chosen menu group and row across a permission dialog or the write-settings screen,
     * with -1 meaning nothing pending. Going by the code, pendingPermissionCode stores a track
     * index.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * Matched in onActivityResult. It lies outside the menu groups 1 to 3 that double as runtime
     * permission request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a refresh that began before the menu existed, and playlistExpandable selects the
     * manager-driven load path.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    /**
     * One Toast is reused by showToast, so a new message replaces the shown text instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both colors are replaced by applyThemeColors. tintColor marks an inactive shuffle or repeat
     * indicator and accentColor an active one.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The last text given to setTrackTitle. It is compared with no_track to decide whether a title
     * may be overwritten, and it is saved in the bundle.
     */
    private String statusText;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over the service through serviceRef. The result may be null, which
            // the steps below allow for.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            playerServiceBound = true;

            // Brings the seek bar, times, title and buttons in line with the service before the
            // playlist is reconciled.
            updateControls();

            // A paused service that plays this playlist makes the elapsed time blink, the same cue
            // the Paused broadcast gives.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startProgressBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks takes this screen's playlist without autoplay. A
                // service already holding the same playlist keeps its own instance, which this
                // screen and the adapter then adopt. A different, non-empty service playlist is
                // left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();

                    if (pa != null) {
                        pa.setPlaylist(servicePlaylist);
                    }
                }

                // Both requests need the playlist, so a connection that arrives before the
                // playlist is ready leaves them for refreshList. A requested row wins over a
                // pending refresh, and both are one-shot.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators show the saved modes. The playlist's or the service's modes are used
            // only when no saved value can be read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheServiceBound = true;
            // The cache file is made current first, then mergeAndDelete is given this screen's own
            // cache file name, and only after that does the sync task start against the service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio547614_cache.dat");
            // Kept in sharedTask so onStop can cancel it. The task reads and writes the activity's
            // fields from its worker thread through the activity reference set here.
            sharedTask = new PlaylistCacheSyncTask();
            sharedTask.activity = Audio547614.this;
            sharedTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The disconnect clears the flag, but the service reference is only dropped in onStop.
            connectionHolder = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. startProgressBlink runs
     * the ticks while playback is paused, and resetProgressBlink stops them and leaves the view
     * visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((progressVisible) ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * The visibility to apply on the next blink tick; it is inverted after each tick.
     */
    private boolean progressVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread. The info dialog code uses it to switch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Views looked up lazily on first use. onStop nulls titleView and seekBar so that they are
     * looked up again after the screen restarts.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Polls the service while it plays. Each run writes the position into the seek bar and the
     * elapsed text, and reschedules itself one second later only if the service still plays, so
     * pausing or stopping ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            // The poll can outlive the binding, so a missing service simply ends it.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();

                // A position of -1 means none is known. The bar still gets -1, which the platform
                // clamps to its minimum, and the text shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posting through the seek bar runs the next poll on the UI thread.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }

    };

    /**
     * Rebuilds the whole control bar from the service. Used on start, on connect, on a Playing
     * broadcast, after playTrack and after a loaded playlist.
     */
    private void updateControls() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service, or while the service plays some other playlist, the controls
            // return to an idle look and the list is redrawn so that no row shows as playing.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetProgressBlink();

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // Duration, position and title are read only once the service reports it is prepared;
            // until then the bar stays at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text is used only when no title is showing yet or the
                // title still reads no_track. An empty title set by a Stopped broadcast, or an
                // error text, is therefore kept.
                if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String currentTime;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    currentTime = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int dur = audioService.getDuration();
                String totalTime;
                if (dur != -1) {
                    totalTime = TimeFormatter.format(dur);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);

                // Starts the one-second polling of progressRunnable for a track that is already
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every call. Only drags by the user seek, and only within
            // this screen's playlist, while the elapsed text follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress,
                                              boolean fromUser) {
                    if (!fromUser || (audioService == null)) {
                        return;
                    }

                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                }

            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is asked for and the
     * service plays this playlist, so playback of another screen's playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean doPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (doPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (doPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so later no_track checks and the saved
     * bundle still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Zeroes the bar and the elapsed text, leaving the total time as it was.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Gate used by the controls, the receivers and the buttons. It is false without a bound
     * service or a playlist, and otherwise gives isSameAs for this playlist against the service's.
     */
    private boolean isPlayingThisPlaylist() {

        if (audioService == null) {
            return false;
        }

        if (playlist == null) {
            return false;
        }

        return playlist.isSameAs(audioService.getPlaylist());
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void resetProgressBlink() {
        // Does nothing before the elapsed-time view has been looked up, since there is no view to
        // make visible again.
        if ((progressBlinker == null) || (currentTimeView == null)) {
            return;
        }

        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors the player service's local broadcasts into the controls. Every action is ignored
     * while the service plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name outside PlaybackState,
                // and NullPointerException if the state extra is missing.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing shows pause at once and zeroes the progress, because the new
                    // track's position is not known yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetProgressBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears a real title to an empty string but keeps no_track, so a
                    // screen with nothing chosen still says so.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetProgressBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing runs a full updateControls, which also reads the duration and starts
                    // the polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so that the row icons follow the playback
                // state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

                return;
            }

            // A position pushed by the service. A missing extra reads as 0, and nothing happens
            // before the seek bar has been looked up.
            if ("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev614087.app989995.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

                return;
            }

            // Empty text becomes no_track. While the service is stopped, a screen that already
            // shows a real title gets an empty title instead, the same rule as the Stopped case.
            if ("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.NOW_PLAYING_TEXT");
                String trackText = "";

                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    trackText = getString(R.string.no_track);
                } else {
                    trackText = nowPlaying;

                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }

                setTrackTitle(trackText);

                return;
            }

            if ("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A service error message replaces the title; a null message changes nothing.
            if ("com.mivorio.dev614087.app989995.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist is taken over, a
     * missing saved copy triggers an expansion, and an expansion error only collapses the refresh
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. The service counts as
                // following this screen when it has no playlist or holds one that isSameAs the old
                // one, and only then is the new playlist pushed into it.
                boolean playerServicePlayingThisPlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist savedPlaylist;
                // The saved shuffle and repeat modes override whatever modes the loaded playlist
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                savedPlaylist = Audio547614_PlaylistManager.getLastPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // rebuildPlaylist carries the service's current track and state into the new
                    // instance, then refreshList rebinds the adapter to it.
                    rebuildPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded path saves here; the expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();

                    if (playerServicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startProgressBlink();
                    }
                }

                return;
            }

            // No usable saved copy, so a fresh expansion is requested from the resource arrays.
            if ("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerServicePlayingThisPlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist savedPlaylist;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                savedPlaylist = Audio547614_PlaylistManager.getLastPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    rebuildPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerServicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh action is collapsed even when getLastPlaylist returned null.
                hideRefreshAction();
                return;
            }

            if ("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // valueOf throws IllegalArgumentException for a status name outside PlaylistStatus.
            // Only ERROR_EXPANDING has an effect.
            if ("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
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

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Takes over the current track and playback state from the service's playlist
    private void rebuildPlaylist(Playlist newPlaylist) {

        // Without a bound service, or with a null playlist, nothing happens and the service is not
        // given the new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();

                // When the service playlist matches the screen's current one, only the playback
                // state is copied. Otherwise the carry-over happens only for a service playlist
                // that isSameAs the new one, and any other case returns before the service is
                // touched.
                if (!servicePlaylist.matches((Object) playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is used only while its item agrees with the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by uri: a service index of 3 pointing elsewhere,
                    // with the current uri at 5 in the new list, gives 5. A result of -1 fails
                    // isValidIndex, so the new playlist keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a playlist, including the
                // case where matches succeeded.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, so the new playlist always becomes
            // the service's playlist here.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll row, and with a bound service serves autoPlayTrack or pendingRefresh.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio547614);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // A requested row starts only when the service is stopped, or paused on a
                // different playlist; a playing service, or one paused on this playlist, is left
                // alone. The request is dropped either way.
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no request pending, the method returns and pendingRefresh stays false.
                if (!pendingRefresh) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * A fixed file name, so the modes stored here do not depend on the activity class, unlike the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev614087.app989995.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * The saved value comes first. readSavedRepeatMode returns OFF when nothing was saved and null
     * only without a preference object, in which case the playlist, then the service, then OFF are
     * tried in turn.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant;
     * the same holds for the repeat mode below.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                                                    Playlist.RepeatMode.OFF.name()));
        }

        return null;
    }

    /**
     * Shuffle on is shown by giving the current drawable the accent tint. Sequential, and any
     * other mode, reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                break;
            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                break;
        }
    }

    /**
     * Applies the mode to the screen's playlist and separately to the service's playlist, then
     * updates the indicator, persists the mode and shows a non-empty message. hasSameOrder keeps a
     * service playlist already in the screen playlist's order from being shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously and returns once the value is stored, so the next
                // readSavedShuffleMode sees it.
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon with the inactive tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, and both end with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(Audio547614.this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                break;
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its setter rather than by
     * writing into the service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the row stored by saveListPosition, defaulting to the top. It runs after every adapter
     * bind so the list reopens where it was.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt(PREF_LIST_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * answers -1, together with the playlist's playback state and current index. Runs in onPause
     * and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position == -1) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putInt(PREF_LIST_POSITION, position);

                if (playlist != null) {
                    ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    ed.putInt(PREF_CURRENT_PLAYLIST_INDEX, playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    /**
     * Moves the playlist's current index first. The service is told only when the adapter yields
     * an item for that index and a service is bound.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((selected != null) && (audioService != null)) {
            // The service takes this screen's playlist before the play intent goes out, so
            // TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // updateControls then runs from the connection callback instead of here.
            if (!playerServiceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * Seeds the manager through setLastPlaylist with a playlist built here without loading tracks,
     * carrying the name, the modes and the owner class. It then sends EXPAND with the four
     * resource arrays and the JSON file name and asks for a save afterwards. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh action spins meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio547614_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio547614/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio547614_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio547614_track_files);
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio547614_track_titles);
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio547614_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio547614_track_types);
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME",
                "Audio547614_playlist.json");
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent carrying the file
     * name is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.action.SAVE", null,
                this, Audio547614_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME",
                "Audio547614_playlist.json");
        Audio547614_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, a phone radio exists. Each failure shows a
     * toast and stops; otherwise SetRingtoneService gets the item, the playlist folder and the
     * type code.
     */
    private void setAsSound(int index, int type) {

        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws IllegalArgumentException for any type other than 1, 2 or 4,
            // on this error path as well.
            Toast.makeText(Audio547614.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem currentItem = null;

        if (playlist != null) {

            if (playlist.isValidIndex(index)) {
                currentItem = playlist.getItem(index);
            }

            if (currentItem != null) {

                if (currentItem.type.isLiveStream()) {
                    Toast.makeText(Audio547614.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneRadio() && (type == RINGTONE_TYPE)) {
                    Toast.makeText(Audio547614.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                ringtoneIntent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_ITEM", currentItem);
                ringtoneIntent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_TYPE", type);

                startService(ringtoneIntent);
            } else {
                Toast.makeText(Audio547614.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio547614.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Fills the track info fields for a stream from its server metadata
    private void setStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
        String trackStatus;

        // A null metadata object, or the very object TrackMetadata.empty() returns (compared by
        // reference), leaves only the item's own title and an empty status block.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String eol = System.getProperty("line.separator");

            // A song title is placed under the item title after a blank line; an item titled Radio
            // playing Tune gives Radio, an empty line, then Tune.
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + eol + eol + metadata.getSongTitle() : item.title;

            // Status lines, in order: online or offline (online is any non-zero value), current
            // listeners with unique listeners, peak listeners, maximum listeners, and bitrate.
            trackStatus = getString((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))
                    + eol
                    + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))
                    + eol
                    + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))
                    + eol
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackStatus = "";
        }

        // Artist, album and year are cleared so that values from an earlier file's info do not
        // show in a stream's dialog.
        trackInfoShoutcast = trackStatus;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Switches from the progress dialog to the info dialog for a stream item with its metadata.
     * The loading state is cleared at once, and the dialog work is posted to the handler so it
     * runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }

            });
        }

    }

    /**
     * Forgets the finished info fetch and the item it was for.
     */
    void clearLoadingState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The next info dialog opens scrolled to the top.
     */
    void resetTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null URL other than lastHtml. onPrepareDialog fetches stream metadata only
     * when this holds.
     */
    private boolean isNewHtml(String url) {

        if (url == null) {
            return false;
        }

        return !url.equals(lastHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name. The service maps the name to a path, and
     * the file must exist on disk.
     */
    private boolean isCachedFilePresent(String file) {
        return (audioCacheService != null) && (file != null) && (file.length() > 0) &&
                (new File(audioCacheService.getFilePath(file))).exists();
    }

    /**
     * Before the options menu exists, the request is only recorded in startProgressWhenReady, and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        startProgressWhenReady = (refreshMenuItem == null);

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also clears the recorded request, so a later menu creation does not start the spinner.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private int lastRotation = -1;

    // Reconciles the cache states of the playlist items with the files on disk and the player state
    final class PlaylistCacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute. The worker thread reads the playlist and
         * both services through it.
         */
        Audio547614 activity;

        /**
         * Walks the playlist rows until cancelled and brings each cache record in line with the
         * disk and the player. It returns whether any record changed, so onPostExecute redraws
         * only then.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            final Playlist currentPlaylist = activity.playlist;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Read once per run, so a setting change during the walk applies from the next
                // run.
                final boolean offlineMode = NetworkState.isOfflineAllowed();
                final boolean downloadMode = NetworkState.isDownloadAllowed();

                // With the player bound, row states also follow playback; without it, only the
                // cached flags are reconciled.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, currentItem is AudioItem.empty(), and the
                    // current-track branch below is skipped anyway because samePlaylist is false.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem pi = activity.playlist.getItem(i);

                        if (pi == null) {
                            continue;
                        }

                        String uri = pi.uri;
                        boolean isCurrentTrack = pi.isSameAs(currentItem);

                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);

                            // A cached flag survives only in offline mode with its file present. A
                            // DOWNLOADED record without the flag becomes cached when that holds
                            // and NONE otherwise; for example, offline mode off with the file
                            // present still gives NONE.
                            if (item.cached) {
                                if (!(offlineMode && activity.isCachedFilePresent(item.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (offlineMode && activity.isCachedFilePresent(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // Queued remote, non-live rows start downloading when downloads are
                            // allowed. A row left PLAYING or STREAMING that is not the service's
                            // current track in this playlist is marked STOPPED.
                            CacheItem.CacheState currentState = item.state;

                            if (downloadMode && (currentState == CacheItem.CacheState.QUEUED)) {
                                if (pi.isRemote() && !pi.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(pi.uri);
                                }
                            } else if (((currentState == CacheItem.CacheState.PLAYING) ||
                                    (currentState == CacheItem.CacheState.STREAMING)) &&
                                    (!samePlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record follows the live player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and untouched in any other state.
                        if (samePlaylist && isCurrentTrack) {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {

                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player, only the cached flag and the DOWNLOADED state are
                    // reconciled, by the same offline-and-present rule as above.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem pi = activity.playlist.getItem(i);

                        if (pi == null) {
                            continue;
                        }

                        String uri = pi.uri;

                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);

                            if (item.cached) {

                                if (offlineMode && activity.isCachedFilePresent(item.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {

                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (offlineMode && activity.isCachedFilePresent(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task skips the redraw, and the adapter is notified only when a record
            // changed.
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    private PlaylistCacheSyncTask sharedTask;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547614_activity_title);
    }

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private int toolbarColor;

    /**
     * A swatch color of -1 means there is none. The control bar then keeps its background, and a
     * title color of -1 makes applyThemeColors use the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The accent comes from the swatch title color or, when that is -1, from the toolbar theme's
     * text color. The tint is the theme's inactive variant of the accent, or the accent itself
     * when the theme attribute is missing. Transport buttons, title and times get the accent, and
     * the shuffle and repeat indicators get the tint until their update methods mark an active
     * mode.
     */
    private void applyThemeColors(int swatchTitleColor) {

        if (swatchTitleColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // 0 means the attribute resolved to no resource, and accentColor then keeps its
            // previous value.
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = swatchTitleColor;
        }

        tintColor = accentColor;
        int defaultThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (defaultThemeResId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, defaultThemeResId), accentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547614_activity_title);

        // With the inflated id set to NO_ID, the inflated root keeps the id from its own layout,
        // and the stub leaves the hierarchy once inflated.
        ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);

        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            mediaControls.setInflatedId(View.NO_ID);
            View v = mediaControls.inflate();

            if (v == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached here, while prev, next and the two indicators only
        // get this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize lets the RecyclerView skip a relayout of itself when the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppStrings.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        // Restores the info dialog's fields and flags. A saved trackInfoItem means a fetch was
        // under way, which counts as getting info even if the dialog flag was false.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString(BUNDLE_LAST_HTML);
            trackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent startIntent = getIntent();

        // The AutoPlayTrack extra counts only on a fresh start, so recreating the screen after a
        // rotation does not replay a track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingRefresh = false;

        // If the manager is not loading already, an expandable playlist is requested with a
        // maximum age of 86400000 ms (24 hours), or 0 while an info dialog is being restored. A
        // non-expandable playlist is built at once from the four resource arrays. During a running
        // load only the flags are set, and a running expansion brings back the spinner.
        if (!Audio547614_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio547614_track_types,
                    R.array.Audio547614_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio547614/playlist_1";

                Playlist.PlaylistExpander expander =
                        builder.loadTracks(this, R.array.Audio547614_track_files,
                                R.array.Audio547614_track_titles,
                                R.array.Audio547614_track_descriptions,
                                R.array.Audio547614_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio547614_track_types,
                        R.array.Audio547614_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio547614_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio547614.this, contentAdLayout);

        // The display rotation at creation is recorded in lastRotation.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 selects the toolbar theme colors until a swatch arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio547614.this, contentAdLayout);
    }

    /**
     * Cancels a running info fetch and drops the info item and the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE rules ringtones
     * out.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getSoundTypeName(int type) {
        String typeName = "";

        switch (type) {
            case RINGTONE_TYPE:
                typeName = getString(R.string.ringtone);
                break;
            case NOTIFICATION_TYPE:
                typeName = getString(R.string.notification_sound);
                break;
            case ALARM_TYPE:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If storage write is already granted, the sound is set right away. Otherwise the rationale
     * dialog comes first when the platform asks for one, and the request is made directly when it
     * does not. The result returns to onRequestPermissionsResult under the menu group as request
     * code.
     */
    private void requestStoragePermissionAndSet(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingPermissionCode = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionMessage = getString(R.string.file_save_permission_request);

                showPermissionDialog(permissionMessage,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener, so the which check
                                // separates them. OK requests the permission and keeps the pending
                                // values, while the other button clears them.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio547614.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        return;
                                }

                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }

                        }
                );

                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                return;
            }
        }

        // Maps the menu group to a sound type: 1 to 1, 2 to 2 and 3 to 4.
        switch (type) {
            case MENU_RINGTONE:
                setAsSound(trackIndex, RINGTONE_TYPE);
                break;
            case MENU_NOTIFICATION_SOUND:
                setAsSound(trackIndex, NOTIFICATION_TYPE);
                break;
            case MENU_ALARM_SOUND:
                setAsSound(trackIndex, ALARM_TYPE);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Opens the system write-settings screen for this package. onActivityResult resumes with the
     * storage step if access was granted there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingPermissionCode = trackIndex;
        String permissionMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionMessage,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app989995"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

                                return;
                        }

                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }

                }
        );
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Asks the manager to load the saved JSON, with maxAge in milliseconds. The outcome comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.action.LOAD", null,
                this, Audio547614_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME",
                "Audio547614_playlist.json");
        loadIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group is the action, which
     * onContextItemSelected decodes. All entries share order 0, so they appear in the order they
     * are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem currentItem;

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        currentItem = playlist.getItem(position);
        int order = 0;

        if (currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
            menu.add(MENU_TRACK_INFO, position, order, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneRadio()) {
            menu.add(MENU_RINGTONE, position, order, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(MENU_NOTIFICATION_SOUND, position, order, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(MENU_ALARM_SOUND, position, order, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_SHARE, position, order, R.string.audio_context_menu_share);
        }

        // A remote file can be kept for offline play; a kept one offers its removal and one on its
        // way down offers a cancel instead. Live streams are never kept.
        if ((currentItem != null) && currentItem.isCacheable()) {
            CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(currentItem.uri) : null;

            if ((cacheItem != null) && cacheItem.cached) {
                menu.add(MENU_DELETE_DOWNLOAD, position, order, R.string.Audio547614_context_menu_remove_from_cache);
            } else if ((cacheItem != null) && ((cacheItem.state == CacheItem.CacheState.QUEUED)
                    || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))) {
                menu.add(MENU_CANCEL_DOWNLOAD, position, order, R.string.Audio547614_context_menu_cancel_download);
            } else {
                menu.add(MENU_DOWNLOAD, position, order, R.string.Audio547614_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means the item did not come from this screen's context menu, so it goes
        // to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // trackInfoItem is set before showDialog because onPrepareDialog reads it to choose the
        // fetch.
        if (groupId == MENU_TRACK_INFO) {

            if (playlist != null) {
                AudioItem selected = playlist.getItem(trackIndex);

                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }

            return true;
        }

        switch (groupId) {
            // The three sound actions first pass write-settings access where the platform requires
            // it, then the storage permission.
            case MENU_RINGTONE:

                if (ringtoneAllowed) {

                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(MENU_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
                    }
                }

                break;
            case MENU_NOTIFICATION_SOUND:

                if (notificationAllowed) {

                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(MENU_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                    }
                }

                break;
            case MENU_ALARM_SOUND:

                if (alarmAllowed) {

                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(MENU_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_ALARM_SOUND, trackIndex);
                    }
                }

                break;
            case MENU_SHARE:

                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);

                        if (selected != null) {
                            // buildNowPlayingText already wraps its text in listening_to. An empty
                            // result falls back to listening_to with the app name.
                            String nowPlaying = buildNowPlayingText(selected);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppStrings.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            // Builds a play intent for the chosen row with the playlist id, manager prefix, title
            // and a pending load intent for the playlist JSON, and hands it to the cache service
            // as the download's autoplay intent. Without a bound cache service, the same request
            // goes out as a DOWNLOAD intent.
            case MENU_DOWNLOAD_AND_PLAY:

                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);

                    if ((selected != null) && selected.isRemote() && !selected.type.isLiveStream()) {
                        // The play and load PendingIntents get separate request codes from
                        // IdGenerator; PendingIntent identity includes the request code.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev614087.app989995.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio547614_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app989995.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio547614_PlaylistManager.createLoadIntent(this,
                                "Audio547614_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {

                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // A bound cache service downloads the file directly; otherwise a DOWNLOAD intent
            // without autoplay is sent.
            case MENU_DOWNLOAD:

                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);

                    if ((selected != null) && selected.isRemote() && !selected.type.isLiveStream()) {

                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(selected.uri);
                        }
                    }
                }

                break;
            // Cancelling needs a bound cache service, and nothing happens without one.
            case MENU_CANCEL_DOWNLOAD:

                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selected = playlist.getItem(trackIndex);

                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }

                break;
            case MENU_PREPARE_AND_PLAY:
            case MENU_PLAY:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            // Pause and stop act only when the row is the service's current track in this same
            // playlist.
            case MENU_PAUSE:

                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(pauseIntent);
                }

                break;
            case MENU_STOP:

                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(stopIntent);
                }

                break;
            // For the current track the player also seeks to 0. Any row's stored progress is
            // zeroed when the cache service is bound, and the list is redrawn when something
            // changed.
            case MENU_RESET_PROGRESS:

                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // A bound cache service deletes the file directly; otherwise a DELETE intent is sent
            // to the service.
            case MENU_DELETE_DOWNLOAD:

                if (playlist != null) {
                    AudioItem pi = playlist.getItem(trackIndex);

                    if (pi != null) {

                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", pi.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(pi.uri);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {

            if (toast == null) {
                toast = Toast.makeText(Audio547614.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads the player type preference, then binds the player with a START intent unless it is
     * bound already or a bind is pending.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio547614.this);

        if (!playerServiceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev614087.app989995.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound while the screen is started; cacheConnection makes the audio
        // screens' cache file current, whose records give each row its offline state.
        // START first, so that a download it runs outlives this screen.
        if (!cacheServiceBound) {
            startService(new Intent("com.mivorio.dev614087.app989995.AudioCache.action.START", null, this, AudioCacheService.class));
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter pf;

        // Each receiver is registered once per start and cleared in onStop, and the null checks
        // keep a second onStart from registering it twice.
        if (audioServiceReceiver == null) {
            pf = new IntentFilter("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED");
            pf.addAction("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED");
            pf.addAction("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED");
            pf.addAction("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED");
            pf.addAction("com.mivorio.dev614087.app989995.broadcast.ERROR");
            pf.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, pf);
            }
        }

        if (ringtoneReceiver == null) {
            pf = new IntentFilter("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET");
            pf.addAction("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR");
            pf.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, pf);
            }
        }

        if (playlistManagerReceiver == null) {
            pf = new IntentFilter("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pf.addAction("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pf.addAction("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pf.addAction("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pf.addAction("com.mivorio.dev614087.app989995.Audio547614.PlaylistManager.broadcast.ERROR");
            pf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, pf);
            }
        }

        // Refreshes the controls at once, even before the player connection arrives.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding already. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views, all of which onStart sets up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio547614_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (sharedTask != null) {
            sharedTask.cancel(true);
            sharedTask = null;
        }

        if (playerServiceBound || bindRequested) {
            // Also covers a bind that is still pending, since bindRequested is set before any
            // connection exists.
            unbindService(playerConnection);
            playerServiceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // The cache reference is dropped together with the binding, so cache-dependent paths
            // fall back to intents until the next onStart.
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

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        resetProgressBlink();
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the write-settings screen, the storage step continues only if access is
        // now granted and a request is still pending; otherwise the pending request is forgotten.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {

                if ((pendingRequestCode != -1) && (pendingPermissionCode != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes are the menu groups. A grant runs setAsSound for the remembered row, and
        // the pending state is cleared whatever the outcome.
        switch (requestCode) {
            case MENU_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionCode, RINGTONE_TYPE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionCode, NOTIFICATION_TYPE);
                }
                break;
            case MENU_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionCode, ALARM_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * For an expandable playlist, the manager's last status picks the reload. EXPANDED expands
     * again, SAVED reloads the JSON with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        boolean doExpand = false;
        boolean fromSaved = false;

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio547614_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                doExpand = true;
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                fromSaved = true;
            }
        }

        if (doExpand) {
            expandPlaylist();
        } else if (fromSaved) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon, or removed entirely.
        if (shareMenuVisible) {
            MenuItem miShare = menu.findItem(R.id.share);

            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps a handle on the refresh item for showRefreshAction, and replays a spinner that was
        // requested before the menu existed.
        if (needRefreshAction) {
            MenuItem mi = menu.findItem(R.id.refresh);
            refreshMenuItem = mi;

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //  Determine which shuffle mode item to check
        MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);

        if (miShuffle != null) {
            SubMenu submenu = miShuffle.getSubMenu();

            if (submenu != null) {
                MenuItem mi = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        //  Determine which repeat mode item to check
        MenuItem miRepeat = menu.findItem(R.id.repeat_mode);

        if (miRepeat != null) {
            SubMenu repeatSubmenu = miRepeat.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedRepeatMode = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedRepeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem mi = repeatSubmenu.findItem(selectedRepeatMode);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            // The list position is saved first, so restoreListPosition returns to it once the
            // expanded playlist is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Scrolls to the service's current index, which refers to this screen's playlist
            // whenever isPlayingThisPlaylist holds.
            case R.id.goto_current_track:
                if (isPlayingThisPlaylist())
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            // A prepared player supplies its now-playing text plus the uri of a remote track.
            // Otherwise the playlist's current item is described by buildNowPlayingText, and the
            // app name is the last fallback.
            case R.id.share:
                {
                    String nowPlaying = "";

                    if ((audioService != null) && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();

                        if ((title != null) && (title.length() > 0) &&
                                !title.equals(getString(R.string.no_track))) {

                            nowPlaying = getString(R.string.listening_to, title);
                        }

                        AudioItem currentTrack = audioService.getCurrentItem();

                        if ((currentTrack != null) && currentTrack.isRemote()) {
                            nowPlaying += ((nowPlaying.length() > 0) ? " " : "") + currentTrack.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(shareIntent);
                }

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices apply only once a playlist exists; without one they go on to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            default:
                break;
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Title and album
     * only give "Song (Album)". An empty title falls back to the URI. Link items get the URI
     * appended after a space, and a non-empty result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";

                    if (hasArtist) {
                        nowPlaying += artist;
                        nowPlaying += hasAlbum ? ", " + album : "";
                        nowPlaying += hasYear ? ", " + year : "";
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        nowPlaying += hasYear ? ", " + year : "";
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isRemote()) {
                    nowPlaying += ((nowPlaying.length() > 0) ? " " : "") + item.uri;
                }
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";

        return nowPlaying;
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        // The scroll offset is read from the live dialog view only while it shows. Otherwise no
        // scroll key is written and onCreate restores 0.
        super.onSaveInstanceState(b);

        if (trackInfoItem != null) {
            b.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }

        b.putString(BUNDLE_LAST_HTML, lastHtml);

        b.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                b.putInt(BUNDLE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }

        b.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        b.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        b.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        b.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        b.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        b.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained during a configuration change; onPause clears the mark
        // again.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is stored on every pause, so it survives even if the screen is stopped
        // and then destroyed.
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Fills the track-info view from the trackInfo fields while the info dialog is showing.
     */
    void bindTrackInfo() {
            // Each optional section (artist, album, year, status, description) shows its heading,
            // divider and text together, or hides all three. The title always shows, with
            // track_has_no_title when it is empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);

                    tv.setText(title);
                }

                View tvLabel = trackInfoView.findViewById(R.id.artist_heading);
                View tvLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }

                    if (tvLine != null) {
                        tvLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.GONE);
                    }

                    if (tvLine != null) {
                        tvLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tvLabel = trackInfoView.findViewById(R.id.album_heading);
                tvLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }

                    if (tvLine != null) {
                        tvLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.GONE);
                    }

                    if (tvLine != null) {
                        tvLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tvLabel = trackInfoView.findViewById(R.id.year_heading);
                tvLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }

                    if (tvLine != null) {
                        tvLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.GONE);
                    }

                    if (tvLine != null) {
                        tvLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tvLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }

                    if (tvLine != null) {
                        tvLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.GONE);
                    }

                    if (tvLine != null) {
                        tvLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tvLabel = trackInfoView.findViewById(R.id.description_heading);
                tvLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }

                    if (tvLine != null) {
                        tvLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a post so that it runs after the new text
                        // is laid out, since ScrollView clamps scrollTo to its current content
                        // height.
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
                } else {

                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.GONE);
                    }

                    if (tvLine != null) {
                        tvLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Runs on every showDialog, so it refills the info dialog from the fields and starts the fetch
     * behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        if (id == DIALOG_TRACK_INFO) {
            bindTrackInfo();
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem infoItem = trackInfoItem;

            // With no item to fetch for, the progress dialog is removed again on a later pass of
            // the message loop.
            if (infoItem == null) {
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

            // Live streams fetch server metadata through Downloader only for a URL that differs
            // from lastHtml; otherwise the item is handed to Audio547614_ShowTrackInfoRunnable on
            // the handler.
            if (infoItem.type.isLiveStream()) {
                if (isNewHtml(infoItem.uri)) {
                    trackInfoItem = infoItem;
                    Downloader.Listener streamListener = new Audio547614_TrackInfoDownloadListener(this, infoItem);
                    Downloader streamTask = new Downloader(streamListener);

                    trackInfoTask = streamTask;
                    streamTask.execute(new String[] { infoItem.uri });
                    return;
                }

                handler.post(new Audio547614_ShowTrackInfoRunnable(this, infoItem));
                return;
            }

            trackInfoItem = infoItem;
            // Runs when an asset or HTML task finishes. It clears the loading state and posts the
            // switch from progress dialog to info dialog, using the item's own title when the info
            // has none.
            TrackInfoCallback infoListener = new TrackInfoCallback() {

                @Override
                public void onTrackInfo(final TrackInfo info) {
                    final String title = (info != null) ? info.title : null;
                    final String album = (info != null) ? info.album : null;
                    final String artist = (info != null) ? info.artist : null;
                    final String year = (info != null) ? info.year : null;
                    trackInfoTask = null;
                    trackInfoItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : infoItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = infoItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }

                        });
                    }
                }

            };

            // Asset items open a descriptor relative to the playlist folder: folder audio with
            // file a.mp3 gives audio/a.mp3, and an empty folder uses the file name alone. If
            // openFd fails, the error runnable is posted instead.
            if (infoItem.isAsset()) {
                AlbumArtTask albumArtTask = new AlbumArtTask(infoListener);
                trackInfoTask = albumArtTask;

                try {
                    String fileName = infoItem.uri;
                    String folder = playlist.folder;
                    String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                    albumArtTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    trackInfoTask = null;
                    trackInfoItem = null;

                    if (handler != null) {
                        handler.post(new Audio547614_TrackInfoErrorRunnable(this));
                    }
                }

                return;
            }

            // Any other item has its info read by HtmlInfoTask from the item's URI.
            HtmlInfoTask htmlInfoTask = new HtmlInfoTask(infoListener);
            trackInfoTask = htmlInfoTask;
            htmlInfoTask.execute(new String[] { infoItem.uri });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each managed dialog is created once and then reused. The info dialog's view is kept in
        // trackInfoView for bindTrackInfo, and both OK and cancel mark the dialog as closed.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

                return dialog;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling cancels the task and removes the dialog, so the next request
                        // builds a fresh one. With no task running, the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                });
                return pd;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {

                if (audioService == null) {
                    return;
                }

                // The service takes this screen's playlist and plays its current index, with index
                // 0 sent when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                startIntent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {

                // While the service plays this playlist, it moves the track. Otherwise only the
                // playlist's current index moves and the list is redrawn, without starting
                // playback; next below works the same way.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());

                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // Flips between sequential and shuffle, with a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                   setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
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

}
