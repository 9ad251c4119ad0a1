/*
 * Shows a playlist of audio tracks with a play, pause and seek control strip and per-track context
 * actions. The playlist is either built directly from resource arrays or loaded and expanded by
 * Audio547678_PlaylistManager, whose replies arrive as local broadcasts. The result lives in the
 * playlist field, which may become one shared object with the bound AudioService's playlist.
 * onStart binds AudioService and AudioCacheService and registers the receivers, and onStop undoes
 * this, so live updates happen between those two calls: playback state flows from the service
 * through AudioServiceReceiver into the seek bar, buttons and title, while CacheSyncTask
 * reconciles cache records with files on disk. Setting a track as a system sound needs a
 * settings-write grant and then a storage grant, and pendingRequestType and pendingRequestTrack
 * carry the request across both.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity itself is the click listener for the control strip and the item-click and
 * context-menu listener for PlaylistAdapter rows, so every user action enters through onClick,
 * onItemClick or onContextItemSelected.
 */
public class Audio547678 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static final String TOAST_EVENT_NAME = "_event";
    /**
     * Builds the event name from a lowercased type word and TOAST_EVENT_NAME:
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + TOAST_EVENT_NAME;
    }
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Sound type waiting on a permission: REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION or
     * REQUEST_SET_ALARM, or -1 for none. The same value is passed as the storage-permission
     * request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting on that permission, -1 for none; every shown site sets
     * or clears it together with pendingRequestType.
     */
    private int pendingRequestTrack = -1;
    /**
     * Context-menu group ids. Each menu item's group id names the action and its item id carries
     * the track index, and onContextItemSelected reads both back.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Group ids for caching and playback actions, numbered from 11 so they stay apart from the
     * sound, share and info groups below 10.
     */
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CLEAR_OUT_CACHE_FILE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY2 = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;
    /**
     * Track-info group; choosing it opens the progress dialog whose preparation starts the
     * metadata fetch.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Request codes; the same numbers are stored in pendingRequestType, passed to
     * requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, read back in onActivityResult; 50 stays
     * clear of the sound request codes 1 to 3.
     */
    private static final int REQUEST_SET_SOUND_SYSTEM_WRITE_PERMISSION = 50;
    /**
     * Starts at -1; onCreate fills it from AppStrings.getAppNameResId, and both share paths pass
     * it to AppStrings.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Last toolbar color from onToolbarSwatchReady, also painted as the control strip's
     * background.
     */
    private int toolbarColor;
    /**
     * The playlist this screen shows. After a load or expand it comes from the manager's shared
     * slot, and onServiceConnected may swap it for the service's own object when both hold the
     * same tracks, after which index and mode changes are shared.
     */
    private Playlist playlist;
    /**
     * Bound playback service; null until onServiceConnected and again after onDestroy, so most
     * methods test it before use.
     */
    private AudioService audioService;
    /**
     * Local broadcast manager through which the three receivers are registered in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Bound cache service; null until its connection arrives and set back to null when onStop
     * unbinds.
     */
    private AudioCacheService audioCacheService;
    private CacheController pendingDownload;
    /**
     * Cache reconciliation started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the legacy managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_PROGRESS = 3;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; bindTrackInfo fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text; it is saved with the instance state and reapplied
     * after the description is bound.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts shown by bindTrackInfo. showTrackInfo and the info callbacks fill them, and
     * they survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a request is in flight. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as a reason to reload the playlist
     * with no age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    LoaderTask metadataTask;
    /**
     * Address of a stream whose metadata fetch failed; isNewHtml compares against it so that
     * address is not fetched again. Being volatile, a write on any thread is seen by later reads
     * on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is up; bindTrackInfo does nothing while it is false, and
     * the dialog's OK and cancel both clear it.
     */
    boolean showingTrackInfo;
    // For automatic playlist expander
    private boolean playlistExpandable;
    // For delayed start
    private boolean autoPlayPending;
    // action bar menu
    private boolean returningFromConfig;
    /**
     * Track list; refreshAdapter gives it a PlaylistAdapter on first use and updates that adapter
     * afterwards.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, non-null only when onCreateOptionsMenu kept it because needRefreshAction
     * was set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the menu existed, so onCreateOptionsMenu can replay
     * the progress display.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for playlists that are expanded from
     * their resources.
     */
    private boolean needRefreshAction;
    // UI
    private SeekBar seekBar;
    /**
     * Views are looked up lazily by their setters; titleView and seekBar are dropped in onStop and
     * playTrack drops titleView, so the next access finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text put in the title; it is kept even when no view exists so it can be saved, restored
     * and compared against the no-track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting colors, used until applyToolbarColors replaces them from the toolbar theme or the
     * swatch.
     */
    private int defaultIconColor = -536870913;
    private int selectedIconColor = -536870913;
    /**
     * serviceBound is set on connection, while serviceStartRequested marks a bindService call
     * whose connection may not have arrived yet. Either one stops onStart and playTrack from
     * binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Switches for the context-menu sound and share actions; both the menu builder and the
     * selection handler check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar share action is kept by onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;
    // misc
    private Toast toast = null;
    /**
     * Holds bindService's return value from onStart, so a bind that failed is never unbound.
     */
    private boolean cacheServiceBound;
    /**
     * Phase of the paused-time blink; each tick shows the time view when true, hides it when
     * false, then flips the phase.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Handler tied to the thread that creates the activity; track-info results and errors are
     * posted through it so dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent;
     * refreshAdapter or onServiceConnected consumes it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. An empty expander
     * carrying the current shuffle and repeat modes is published through the manager's static
     * shared slot before the EXPAND intent goes out; PlaylistManagerReceiver handles the
     * PLAYLIST_EXPANDED or ERROR reply, and SAVE_AFTER_EXPANDING asks the manager to write the
     * result to the JSON file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, unlike loadPlaylist and savePlaylist,
        // which pass the activity.
        Intent saveIntent = new Intent("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.action.EXPAND", null, Audio547678.this.getApplicationContext(), Audio547678_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio547678.this);
        expander.name = "Audio547678/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio547678.this.getClass().getName();
        Audio547678_PlaylistManager.setSharedPlaylist(expander.build());
        // Resource ids, not array contents, go into the intent; the service resolves the arrays
        // itself.
        saveIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547678_track_files);
        saveIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547678_track_titles);
        saveIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547678_track_descriptions);
        saveIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547678_track_types);
        saveIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547678_playlist.json");
        saveIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(saveIntent);
        // Refresh progress stays up until hideRefreshAction runs on the expanded or error
        // broadcast.
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved JSON playlist, accepting it only if it is younger than
     * maxAgeMilliseconds. onCreate passes 0 when track info was on screen and
     * TimeUnit.DAYS.toMillis(1), that is 86,400,000, otherwise. The reply is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.action.LOAD", null, this, Audio547678_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547678_playlist.json");
        loadIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Shows the current playlist in the list and runs any pending autoplay. The adapter is created
     * once with this activity as click and context-menu listener; later calls only swap its
     * playlist.
     */
    private void refreshAdapter() {
        // Returns quietly when called before onCreate has found the list.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // Create first
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547678));
        } else {
            // update
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position is restored on every refresh from the index saveListPosition wrote.
        restoreListPosition();
        // Autoplay needs both a playlist and a bound service; when either is missing the request
        // stays set for onServiceConnected.
        if (playlist != null && audioService != null) {
            // An explicit intent track wins over autoPlayPending. Playback starts only if the
            // service is stopped, or paused on a different playlist; for example with
            // autoPlayTrack 3 and the service paused on this same playlist nothing plays, yet the
            // request is still cleared.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Fixed-name preferences file holding the shuffle and repeat modes; the list position uses
     * getPreferences instead, which Android keys to this activity class.
     */
    private SharedPreferences getPrefs() {
        return Audio547678.this.getSharedPreferences("com.mivorio.dev614087.app989995.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: saved preference, then the playlist, then the service, then SEQUENTIAL.
     * loadSavedShuffleMode yields SEQUENTIAL for a missing key and returns null only when getPrefs
     * returns null, so the later fallbacks apply only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode p = loadSavedShuffleMode();
        if ( p == null ) {
            if ( playlist != null) {
                p = playlist.shuffleMode;
            } else if ( audioService != null ) {
                p = audioService.getShuffleMode();
            } else {
                p = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return p;
    }

    /**
     * Same order as getShuffleMode ending in OFF; the saved value defaults to OFF, so the
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode p = loadSavedRepeatMode();
        if ( p == null ) {
            if ( playlist != null) {
                p = playlist.repeatMode;
            } else if ( audioService != null ) {
                p = audioService.getRepeatMode();
            } else {
                p = Playlist.RepeatMode.OFF;
            }
        }
        return p;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode p = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final String m = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            p = Playlist.RepeatMode.valueOf(m);
        }
        return p;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode p = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final String m = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as the repeat mode: the stored text must be a ShuffleMode constant name or
            // valueOf throws.
            p = Playlist.ShuffleMode.valueOf(m);
        }
        return p;
    }

    /**
     * Scrolls to the "listIndex" saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(i);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Records the first fully visible row; NO_POSITION, as with an empty list or a row
            // taller than the screen, is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", i);
                    if (playlist != null) {
                        // The playback state name and current index are stored beside the position
                        // under "playerState" and "currentTrack".
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this screen's, whatever the playback state; a
     * paused or stopped service on the same playlist still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean ret = false;
        if (audioService != null && playlist != null) {
            ret = playlist.matches(audioService.getPlaylist());
        }
        return ret;
    }

    /**
     * Before API 23 there is no runtime settings-write grant, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Reports a phone unless TelephonyManager says PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean noPhone = false;
        TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tmgr != null) {
            noPhone = (tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        }
        return !noPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False unless the cache service is bound, the name is non-empty and a file exists at the path
     * the service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. With no item yet,
     * progressWhenReady is set instead and onCreateOptionsMenu calls back here once the item
     * exists.
     */
    private void showRefreshAction() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Collapses the action view and cancels any replay that was waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the control strip from the service. The seek bar is looked up again on each call
     * because onStop drops it. Controls are live only while the service plays this screen's
     * playlist; otherwise everything returns to the no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enable = false;
            if (audioService != null && isCurrentPlaylistPlaying()) {
                enable = true;
            }
            if (enable) {
                seekBar.setEnabled(true);
                // Until the player is prepared the bar stays at 0; position and duration are read
                // only after that.
                if (audioService.isPrepared()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The title is replaced only when nothing meaningful is shown, which keeps an
                    // error message or a title already set by a broadcast.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means none yet and is shown as 0:00; the same rule applies
                    // to a duration of -1 below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater begins a once-per-second refresh that
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags act: they seek only while
                // this playlist is still the service's, though the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Play or pause button chosen from the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // The adapter redraws so no row keeps a playing highlight.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself travels through the
     * manager's shared slot, which is set just before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.action.SAVE", null, this, Audio547678_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547678_playlist.json");
        Audio547678_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blink and forces the time visible, since stopping mid-cycle could leave the text
     * hidden.
     */
    private void resetTitleBlink() {
        if (titleBlinkHelper == null || currentTimeView == null) return;
        titleBlinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    // Makes the given playlist take over the service's current track and state when both hold the same tracks
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a playlist. When the service holds no
        // playlist, newPlaylist is handed over directly with no index or state sync.
        if (audioService != null && newPlaylist != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                // prepareComparison is called before matches and isSameAs so that the comparisons
                // start from a prepared state.
                Playlist.prepareComparison();
                // ap is compared with the playlist field; both callers assign newPlaylist to that
                // field first, so this asks whether the service already holds the same playlist.
                if (!ap.matches(playlist)) {
                    // A different playlist is never given to the service.
                    if (!ap.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Index sync: the service's own index is kept if its item is the one the
                    // service reports as current. Otherwise the current item is looked up in
                    // newPlaylist by item, then by uri; for example, if the service reports item X
                    // while its playlist index is -1 and X sits at 2 in newPlaylist, newPlaylist's
                    // index becomes 2.
                    int ti = ap.getCurrentIndex();
                    if (ti == -1 || !AudioItem.areSame(ap.getItem(ti), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            ti = newPlaylist.indexOf(item);
                            if (ti == -1) {
                                ti = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            // With no current item the index stays -1, isValidIndex rejects it,
                            // and newPlaylist keeps its own index.
                            ti = -1;
                        }
                    }
                    // Set track index to match service
                    if (newPlaylist.isValidIndex(ti)) {
                        newPlaylist.setCurrentIndex(ti);
                    }
                }
                // The playback state is copied from the service both when the playlists match and
                // when they hold the same tracks.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // retryCount is reset on every hand-over to the service, as at the other hand-over
            // sites in this class.
            audioService.retryCount = 0;
        }
    }

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef supplies the instance; the null checks that follow cover a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is drawn before the playlists are reconciled, so the controls reflect the
            // service at once.
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Paused playback of this playlist resumes the blinking time display.
                if (titleBlinkHelper != null) titleBlinkHelper.start();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service playlist with the same tracks replaces this screen's object,
                // so later index and mode changes are shared; a different non-empty playlist is
                // left alone.
                if (p != null && p.size() != 0) {
                    // If the service holds a similar playlist, share the same object
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // Service needs playlist too
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Autoplay is switched off on the service with every hand-over here.
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshAdapter, autoplay here starts without checking whether the service
                // is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is pointed at the shared "audio_cache.dat" file,
            // "Audio547678_cache.dat" is merged into it and deleted, and then a CacheSyncTask
            // reconciles cache records with the files on disk.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio547678_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity is attached before execute because doInBackground dereferences it at
            // once.
            cacheSyncTask.activity = Audio547678.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A pending download reference does not outlive the connection.
            pendingDownload = null;
        }

    };
    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinkHelper = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick shows or hides the time view and flips the phase, so stopping can
                    // leave it hidden; resetTitleBlink makes it visible again.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends once the service reference is gone.
            if (audioService == null) {
                return;
            }
            // onStop drops seekBar, which also ends the chain because nothing is rescheduled
            // without it.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Rescheduling stops as soon as the service is not playing; updatePlaybackUi or
                // the Playing broadcast starts it again.
                if (audioService.isPlaying()) {
                    // Re-run after 1000 milliseconds
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Delivers track info from a finished request. The pending request is cleared at once, and the
     * dialog work is posted to the handler so it runs on the handler's thread whichever thread
     * calls this: the progress dialog is removed and the info dialog is shown.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        clearLoadingState();
        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackMetadata finalInfo = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String s = "";
                    // != compares references with the TrackMetadata.empty() object; real metadata
                    // turns into status, listener, peak, maximum and bitrate lines.
                    if (finalInfo != null && finalInfo != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Morning" and song title "Tune" give "Morning", a
                        // blank line, then "Tune"; an empty song title leaves just "Morning".
                        trackInfoTitle = (finalInfo.getSongTitle().length() > 0) ? finalItem.title + separator + separator + finalInfo.getSongTitle() : finalItem.title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status picks the online string, 0 the offline one.
                        sb.append(getString(finalInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
                        sb.append(getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners)).append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, finalInfo.peakListeners)).append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, finalInfo.maxListeners)).append(separator);
                        sb.append(getString(R.string.metadata_bitrate, finalInfo.bitrate));
                        s = sb.toString();
                    } else {
                        trackInfoTitle = finalItem.title;
                    }
                    trackInfoShoutcast = s;
                    // Artist, album and year are blanked so fields left from an earlier track do
                    // not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    resetTrackInfoView();
                    // Do this last since it triggers dialog which uses above variables
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /** Drops the pending track-info request once its result is in. */
    void clearLoadingState() {
        // Called before the result is posted, so a later cancel of the progress dialog finds no
        // task to cancel.
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** A fresh result opens scrolled to the top. */
    void resetTrackInfoView() {
        // Only the field is reset; bindTrackInfo applies it when it scrolls the description.
        trackInfoScrollY = 0;
    }

    /**
     * Builds share text for a track. Example: title "Song", album "A", artist "B", year "1999"
     * gives "Song (A, B, 1999)"; without the album it is "Song (B, 1999)", and with only a year
     * "Song (1999)". A remote item then gets a space and its uri appended.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title, album = item.album, artist = item.artist, year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    title = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                s = title;
            } else {
                // With no title the uri alone is used, and nothing at all if the uri is empty too.
                if (item.uri != null && item.uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in R.string.listening_to; an empty one stays empty.
        s = (s.length() > 0) ? getString(R.string.listening_to, s) : "";
        return s;
    }

    /**
     * Follows playback broadcasts from the service while this screen is started; onStart registers
     * it and onStop removes it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so playback
            // started elsewhere does not touch these controls.
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing: the pause button shows and the time resets before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: the bar is looked up again if onStop dropped it, and a title other
                    // than the no-track text is blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updatePlaybackUi sets the duration and restarts the per-second
                    // updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused: the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinkHelper != null) titleBlinkHelper.start();
                        break;
                    default:
                        break;
                }
                // After any state change the list redraws so the playing-row highlight follows.
                RecyclerView.Adapter playingHighlightAdapter = recyclerView.getAdapter();
                if ( playingHighlightAdapter != null ) {
                    playingHighlightAdapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and time only while a bar is held.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app989995.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String info = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track string; non-empty text is blanked when the
                // service is stopped and a real title was showing.
                if (info == null || info.length() == 0) {
                    info = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        info = "";
                    }
                }
                setTrackTitle(info);
            } else if (!"com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614087.app989995.broadcast.ERROR".equals(action)) {
                // The ERROR branch shows the message as the title when present; TRACK_CHANGED is
                // registered but takes no branch here.
                String msg = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies to load, expand and error reports.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service holds no
                // playlist or one matching the old object, false when no service is bound.
                final boolean samePlaylist = (audioService != null) ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false ;
                // Modes are read before the swap and then applied, so the stored preferences
                // overrule whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio547678_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refresh, whose autoplay check
                    // compares against the service's playlist, and the playlist is written back
                    // with the applied modes afterwards.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When the service was on the old playlist it is moved to the new object even
                    // if syncServicePlaylist returned early; samePlaylist can only be true with a
                    // bound service.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkHelper != null) titleBlinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand it
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except there is no save, because the expand
                // request asked the manager to save, and no playback UI refresh or blink.
                final boolean samePlaylist = (audioService != null) ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio547678_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Refresh progress ends whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, ending the refresh progress. A status that
                // is not a PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app989995.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Second step of setting a sound, after settings-write access. Without the storage permission
     * it shows a rationale dialog first or requests at once, using the sound type as request code
     * so onRequestPermissionsResult finishes the job. With the permission already held the sound
     * is set immediately and the pending fields are cleared.
     */
    private void setSoundWithPermission(int soundType, int i) {
        pendingRequestType = soundType;
        pendingRequestTrack = i;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission; Cancel, back or touch outside clears the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType here still equals soundType, as set at the
                                // top of the method.
                                ActivityCompat.requestPermissions(
                                        Audio547678.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // REQUEST_SET_* codes map to RingtoneManager types; any other code sets nothing.
            switch (soundType) {
                case REQUEST_SET_RINGTONE:
                    setSoundFromItem(i, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setSoundFromItem(i, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setSoundFromItem(i, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset for next use of method
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }

    }

    /**
     * First step when settings cannot be written. After confirmation the system write-settings
     * screen for this package opens, and onActivityResult resumes the request; the pending fields
     * are kept until then.
     */
    private void requestWriteSettingsPermission(int soundType, int i) {
        pendingRequestType = soundType;
        pendingRequestTrack = i;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app989995"));
                        startActivityForResult(intent, Audio547678.REQUEST_SET_SOUND_SYSTEM_WRITE_PERMISSION);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Builds an OK/Cancel dialog with one click listener for both buttons, which tells them apart
     * by its which argument; back or touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClick);
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel);
        builder.create().show();
    }

    private void showToast(String message) {
        // Reuses a single toast so repeated messages don't stack up
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and later reused through setText, so a new
            // message replaces the one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes draw the shuffle icon in selectedIconColor, which
     * applyToolbarColors sets to the theme's inactive variant; SHUFFLE keeps the current drawable
     * and tints it with the full default color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode state) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (state) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist, the service's playlist and the saved
     * preference. SHUFFLE reorders this playlist, and the service's copy is shuffled only when its
     * order then differs. SEQUENTIAL only changes the mode field here; no reordering happens.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String updateText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ( playlist != null ) {
                    // Example: when both fields hold one shared object, shuffling playlist above
                    // already reordered p, hasSameOrder is true and p is not shuffled again.
                    if ( !p.hasSameOrder(playlist) ) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                // Stored under "PLAYLIST_MODE", the key loadSavedShuffleMode reads.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        // Menu-driven calls pass null and show no toast.
        if (updateText != null && updateText.length() > 0) {
            showToast(updateText);
        }
    }

    /**
     * OFF draws the plain repeat icon in the inactive color; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both ending in the full default color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode state) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (state) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, this playlist, the icon and the "REPEAT_MODE"
     * preference; unlike shuffle it goes through the service's own setter rather than its
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String updateText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (updateText != null && updateText.length() > 0) {
            showToast(updateText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playback is on and the service holds this playlist; in every other
        // case play shows, so once both views are found exactly one is visible.
        boolean playingCurrent = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null address other than the one that failed last; a null path gives false.
     */
    private boolean isNewHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    private void setTrackTitle(String s) {
        // statusText changes before the view check, so the text is saved even when no title view
        // exists yet.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setCurrentTime(String duration) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }

    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. Checks run
     * in order: external storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a phone radio; each failure shows its own toast.
     */
    private void setSoundFromItem(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(Audio547678.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs telephony; notification and alarm sounds do not.
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio547678.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist's folder and the
                            // RingtoneManager type.
                            Intent intent = new Intent(Audio547678.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio547678.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio547678.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio547678.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the only caller, setSoundFromItem, is passed one of the three
     * types at every call site.
     */
    private String getSoundTypeName(int soundType) {
        int sysId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                sysId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sysId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                sysId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(sysId);
    }

    /**
     * Plays a list row. The index is set on this playlist and the row's item is taken from the
     * adapter; without an item or a bound service nothing is sent. Otherwise the service receives
     * the playlist and then a play intent carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null ) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        // The adapter holds this playlist, so the adapter position and the playlist index name the
        // same track.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ( adapter != null ) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // titleView is dropped so setTrackTitle looks the view up again.
            titleView = null;
            // Bind to the service if not yet bound so the UI can follow playback
            if (!serviceBound) {
                // The play intent itself is used for the bind, and serviceStartRequested keeps
                // onStart from binding again before the connection arrives.
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets up controls and list, restores saved track-info and menu state, and chooses how the
     * playlist appears: loaded from the saved JSON for expandable resources, built straight from
     * the resource arrays otherwise, or left to a load or expand the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547678_activity_title);

        // The control strip is inflated into the stub from R.layout.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own XML instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View musicControlsLayout = stub.inflate();
            if ( musicControlsLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Click listeners go on each control that is found; a missing control is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio547678.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio547678.this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio547678.this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio547678.this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio547678.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list view's
        // own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            // Filled only on the first pass, while the field still holds its -1 start value.
            themeColor = AppStrings.getAppNameResId(this);
        }

        // This local shadows the field: it takes the saved flag and also becomes true when a
        // metadata request was pending, and either case reloads the playlist with a max age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent's autoplay track is read only on a fresh start, so recreation after rotation
        // does not replay it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false here, so only an explicit autoPlayTrack triggers
        // autoplay from this path.
        autoPlayPending = false;

        // If the manager is not already loading or expanding, this screen starts the work itself;
        // otherwise it waits for the manager's broadcast.
        if (!Audio547678_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded from the saved file; others are built synchronously
            // from the resource arrays.
            boolean expandedResId = Playlist.isExpandable(this, R.array.Audio547678_track_types, R.array.Audio547678_track_files);
            playlistExpandable = expandedResId;
            if (expandedResId) {
                needRefreshAction = true;
                // Max age is 0 when track info was showing, otherwise one day, that is 86,400,000
                // milliseconds.
                loadPlaylist((showingTrackInfo || this.showingTrackInfo) ? 0 : TimeUnit.DAYS.toMillis(1));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio547678.this);
                expander.name = "Audio547678/playlist_9";
                expander = expander.loadTracks(this, R.array.Audio547678_track_files,
                        R.array.Audio547678_track_titles, R.array.Audio547678_track_descriptions,
                        R.array.Audio547678_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio547678.this.getClass().getName();
                // The built playlist shows at once; autoplay waits for the service if it is not
                // yet bound.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                boolean expandedResId = Playlist.isExpandable(this, R.array.Audio547678_track_types, R.array.Audio547678_track_files);
                playlistExpandable = expandedResId;
                needRefreshAction = expandedResId;
            }
            // Progress shows only for an expand; a load in progress shows none.
            if (Audio547678_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // An ad is loaded into the content ad layout.
        AdHelper.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers. Each step is
     * guarded by a flag or null check so it runs once per start, and onStop undoes each one.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The START action is used only to bind with BIND_AUTO_CREATE; this step does not call
            // startService.
            Intent intent = new Intent("com.mivorio.dev614087.app989995.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service tells the track menu which tracks are kept offline.
        // START first, so that a download it runs outlives this screen.
        if (!cacheServiceBound) {
            startService(new Intent("com.mivorio.dev614087.app989995.AudioCache.action.START", null, this, AudioCacheService.class));
            // cacheServiceBound takes bindService's result, so onStop unbinds only after a
            // successful bind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The filter covers STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
            // TRACK_CHANGED and ERROR, which AudioServiceReceiver matches by action string.
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev614087.app989995.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // PLAYLIST_SAVED is registered as well, though PlaylistManagerReceiver takes no branch
            // for it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app989995.Audio547678.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Drawn now in the no-track state if the service has not connected; onServiceConnected
        // redraws.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshAdapter can restore it.
        saveListPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        returningFromConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
        // SAVED one reloads the file if under a day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio547678_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio547678_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // Cancelling ends the sync loop at its next isCancelled check and suppresses its
            // redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStartRequested) {
            // Unbinds even if the connection never arrived, because bindService registered the
            // connection when it was called.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // The reference is dropped with the binding, so cachedFileExists and the menu builder
            // see no service.
            audioCacheService = null;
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
        // Blink stopped and views dropped so the next start finds fresh views; refresh progress is
        // hidden as well.
        resetTitleBlink();
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Synchronizes the cache state of the playlist items with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; it must be set before execute, since doInBackground reads its playlist
         * and services on the worker thread.
         */
        Audio547678 activity;

        @Override
        protected final Object doInBackground(Object aobj[]) {
            // Runs on AsyncTask's worker thread. With a bound playback service each cached
            // playlist item is reconciled and the playing item's status recorded; without one only
            // cache flags are reconciled with the files.
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // These two flags gate keeping cached copies and starting queued downloads.
                boolean wifiAvailable = NetworkState.isOfflineAllowed();
                boolean meteredAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() is compared against, instead of null, when another
                    // playlist is playing.
                    AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    // A cached item loses its flag when offline use is not allowed
                                    // or its file is gone.
                                    if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item without the flag is flagged if its file
                                    // exists and offline use is allowed; otherwise it is reset to
                                    // NONE.
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // state comes from the CacheItem fetched above, so it is the
                                // status from before this pass's updates.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is cacheable and not a live stream.
                                if (meteredAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrent || !isCurrentItem)) {
                                    // An item marked PLAYING or STREAMING that is not the current
                                    // item of this playlist's playback becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while sound plays, PAUSED when paused; in any other state the item
                            // is skipped.
                            if (isPlayingCurrent && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(path, playState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, cached items with a usable file are skipped, other cached
                    // items lose the flag, and DOWNLOADED items are flagged or reset to NONE as
                    // above; items in any other state are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result is boxed into Object for onPostExecute.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // On the UI thread the list redraws only when something changed and the task was not
            // cancelled.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's code is handled. The pending request resumes through
        // setSoundWithPermission, which may still ask for storage access, and is dropped if
        // settings access was not given.
        switch (requestCode) {
            case REQUEST_SET_SOUND_SYSTEM_WRITE_PERMISSION:
                if (canWriteSettings()) {
                    // If we get the permission, resume set operation
                    if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                        setSoundWithPermission(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    // Permission not granted, clear any pending request
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }
        // Every result also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type passed to requestPermissions; an empty grantResults
        // array, as on a cancelled request, sets nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending fields are cleared after the switch, so the calls above still read
        // pendingRequestTrack; other request codes clear them too.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is keeping state across a configuration change.
        returningFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror the reads in onCreate.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        Audio547678.super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the control strip; each button is told apart by its view id.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and plays its current index, or index 0
            // without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev asks it to move; otherwise only this
            // playlist's index moves and the list redraws, with no sound started.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split for next; the local move passes AdvanceReason.MANUAL.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any other mode goes to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            switch (mode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast at each step.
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

    @Override
    protected void setContentView() {
        // Supplies R.layout.audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker about the "material" parent.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource used for the toolbar in onCreate.
        return getString(R.string.Audio547678_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Legacy managed dialogs: showDialog creates each id once and keeps it until removeDialog,
        // while onPrepareDialog runs on every show.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so bindTrackInfo and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the showing flag, so bindTrackInfo
                                // stops filling the view.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts a running fetch and removes the dialog; with no task
                        // running the dialog just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For DIALOG_PROGRESS each show starts the fetch for pendingTrackItem; results return
        // through showTrackInfo or the callbacks, which close this dialog and open the info one.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each show of the info dialog rebinds its fields.
                bindTrackInfo();
                break;
            case DIALOG_PROGRESS: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams use a Downloader on the stream address unless that address
                    // failed before, in which case the info dialog shows with empty metadata.
                    if (trackItem.type.isLiveStream()) {
                        // Live streams: fetch the station metadata unless this address failed before
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            Downloader t = new Downloader(new Audio547678_TrackInfoDownloadListener(this, trackItem));
                            metadataTask = t;
                            t.execute(trackItem.uri);
                            return;
                        }
                        showTrackInfo(trackItem, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackItem = trackItem;
                    // For files, the callback fills the dialog from the task's track info and the
                    // item's title and description.
                    TrackInfoCallback callback = new Audio547678_TrackInfoLoadedCallback(this, trackItem);
                    // Bundled assets are read by AlbumArtTask through an AssetFileDescriptor; any
                    // other file goes to HtmlInfoTask by uri.
                    if (trackItem.isAsset()) {
                        AlbumArtTask t = new AlbumArtTask(callback);
                        metadataTask = t;
                        try {
                            String audioPath = trackItem.uri;
                            // Need path relative to assets, build it here
                            String audioFilesFolder = playlist.folder;
                            if (audioFilesFolder != null && !"".equals(audioFilesFolder) ) {
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
                                // empty or null folder leaves the uri as is.
                                audioPath = audioFilesFolder + "/" + audioPath;
                            }
                            // openFd throws an IOException, among others for an asset stored
                            // compressed; the catch then clears the request and posts
                            // Audio547678_ShowTrackInfoRunnable for the item.
                            AssetFileDescriptor afd = getAssets().openFd(audioPath);
                            t.execute(afd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio547678_ShowTrackInfoRunnable(this, trackItem));
                            }
                            return;
                        }
                    }
                    HtmlInfoTask t = new HtmlInfoTask(callback);
                    metadataTask = t;
                    t.execute(trackItem.uri);
                    return;
                }
                // Nothing pending, so the progress dialog has nothing to wait for
                if (handler != null) {
                    // With nothing pending, the progress dialog is removed right away so it cannot
                    // stay open, and the user is told no track info could be got.
                    handler.post(new Audio547678_TrackInfoErrorRunnable(this));
                }
                // Leaves the switch after posting the error runnable.
                break;
            }
            default:
                break;
        }
    }

    /** Fills the track-info dialog's view from the trackInfo fields. */
    void bindTrackInfo() {
        // Runs only while the dialog is flagged as showing and its view exists.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            // An empty or null title falls back to the no-title string.
            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Artist, album, year, status text and description each have a heading, divider and text;
        // a section shows when its field is non-empty and is removed with GONE otherwise.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // The saved scroll offset is reapplied only here, so it is restored only when a
                // description is shown.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so scrollTo runs after the new text has been laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall through to the base class.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the service's current index, which is valid for this list because
                // isCurrentPlaylistPlaying confirmed the service holds this playlist.
                if (isCurrentPlaylistPlaying())
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then re-expands from resources.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String trackText = "";
                // Share text: the service's now-playing text plus, for a remote item, its uri when
                // the player is prepared; otherwise text built from this playlist's current item;
                // otherwise the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track text is never shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppStrings.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only with a playlist present.
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                // Stop is consumed even without a bound service.
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu is shown.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF is the default so any mode still checks an entry.
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is on it is always shown in the toolbar with the share icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // showRefreshAction now finds the item, expands it and clears progressWhenReady.
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a base overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids carry the track index and group ids the action, as set in
        // onCreateItemContextMenu; -1 goes to the base class.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // The track is parked in pendingTrackItem and the progress dialog's
                            // onPrepareDialog starts the fetch.
                            pendingTrackItem = track;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_RINGTONE:
                    // Setting a sound needs two grants from API 23: settings writing first, then
                    // storage access in setSoundWithPermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // Text built by buildNowPlayingText, with the app name when it
                                // comes back empty.
                                String text = buildNowPlayingText(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppStrings.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                case CONTEXT_MENU_CACHE_AND_PLAY:
                {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Cache-and-play wraps a PLAY intent for AudioService in a
                            // PendingIntent that the cache service fires after the download. Fresh
                            // request codes from IdGenerator keep each PendingIntent separate,
                            // since Android treats intents that differ only in extras as the same
                            // when the request code also matches.
                            final int pendingIntentId = IdGenerator.nextId();
                            Playlist playlist2 = playlist;
                            String title = track.title;
                            // Intent that starts playback once the download is done
                            Intent intent = new Intent("com.mivorio.dev614087.app989995.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
                            if (playlist2 != null) {
                                intent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_ID", playlist2.id);
                            }
                            // The manager prefix and a nested PendingIntent that reloads
                            // Audio547678_playlist.json travel with the play intent.
                            intent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_MANAGER_PREFIX", Audio547678_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev614087.app989995.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio547678_PlaylistManager.createLoadIntent(this,
                                    "Audio547678_playlist.json");
                            intent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                            if ( pendingIntent != null ) {
                                if (audioCacheService != null) {
                                    // With the cache service bound the download is queued
                                    // directly; otherwise a DOWNLOAD intent with AUTOPLAY and the
                                    // PendingIntent starts it.
                                    audioCacheService.download(track.uri, false, true, pendingIntent);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", track.uri);
                                    startIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null PendingIntent only produces an error toast.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CACHE:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Downloads without autoplay, through a DOWNLOAD intent when unbound
                            // or the bound service otherwise.
                            if (audioCacheService == null) {
                                Intent startIntent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", track.uri);
                                startIntent.putExtra("com.mivorio.dev614087.app989995.extra.AUTOPLAY", false);
                                startService(startIntent);
                            } else {
                                audioCacheService.downloadFile(track.uri);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CLEAR_OUT_CACHE_FILE:
                    // Needs the bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_REMOVE_FROM_CACHE:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // Without a bound cache service a DELETE intent carries out the
                            // removal.
                            if ( audioCacheService == null ) {
                                Intent startIntent = new Intent("com.mivorio.dev614087.app989995.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", track.uri);
                                startService(startIntent);
                            } else {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_PLAY2:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause acts only on the track the service is currently playing from this
                        // playlist.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        // Stop follows the same rule as pause.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        // The playing track seeks to 0; for any track, with a bound cache service,
                        // the stored progress resets to 0; the list redraws when either happened.
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // True marks each handled group as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if ( itemIndex < 0 ) return;
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Builds the per-track menu; an invalid index adds nothing. Each entry uses the track
        // index as its item id.
        if ( playlist == null ) return;
        if (playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // A remote file can be kept for offline play, and a kept one removed; live streams
            // are never kept.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service there is no cache record, so the download entry is
                // offered.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : null;
                if (cacheItem != null && cacheItem.cached) {
                    menu.add(CONTEXT_MENU_REMOVE_FROM_CACHE, itemIndex, 0, R.string.Audio547678_context_menu_remove_from_cache);
                } else {
                    menu.add(CONTEXT_MENU_CACHE, itemIndex, 0, R.string.Audio547678_context_menu_download);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 leaves the control strip background as it was.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    // A text color of -1 means the color is taken from the toolbar theme
    private void applyToolbarColors(int textColor) {
        // With -1 the text color comes from the toolbar theme; if that attribute is missing,
        // defaultIconColor keeps its previous value.
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                defaultIconColor = textColor;
            }
        } else {
            defaultIconColor = textColor;
        }
        // selectedIconColor starts equal to the default and becomes the theme's inactive variant
        // of it when a toolbar theme exists.
        selectedIconColor = defaultIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            selectedIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultIconColor);
        }
        // Transport buttons, title and time labels use the full color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(defaultIconColor);
        }
        ImageView rewind = (ImageView) findViewById(R.id.prev);
        if (rewind != null) {
            rewind.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView forward = (ImageView) findViewById(R.id.next);
        if (forward != null) {
            forward.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle and repeat start in the inactive color; updateShuffleIcon and
            // updateRepeatIcon recolor them by mode.
            shuffle.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(defaultIconColor);
        }
    }
}
