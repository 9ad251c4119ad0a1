/*
 * Shows a list of audio tracks and controls their playback, offline caching, sharing, their use as
 * ringtone, notification or alarm sound, and an info dialog for each. The playlist comes straight
 * from resource arrays, or, when Playlist.isExpandable says so, from a playlist manager service
 * that loads, expands and saves it as Audio547745_playlist.json and answers through local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers the receivers, and
 * onStop undoes both, so the service fields are only usable between those calls and their uses
 * check for null. The playlist field is the shared state: the adapter shows it, the service is
 * given it when a track plays, and service or manager results replace it. Play, pause, stop, next
 * and previous reach the service as startService intents, and state comes back as broadcasts that
 * update the seek bar, the times and the title.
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

/*
 * List audio files and optionally download and cache them.
 */
public class Audio547745 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    //
    // INTERNALS
    //

    int themeColor = -1;
    /**
     * Set only by onToolbarSwatchReady when it gets a real color, and used as the background of
     * the music_controls bar.
     */
    private int swatchColor;
    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so onCreate must run before either.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, or -1 for
     * none. The same number is the request code for storage permission, so
     * onRequestPermissionsResult can match it, and it survives the round trip to the system
     * settings screen.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position for the pending request, or -1. onActivityResult only repeats the request
     * when both this and pendingRequestType are set.
     */
    private int pendingTrackIndex = -1;

    /** Ids for showDialog and removeDialog. */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the two dialogs. DIALOG_GET_TRACK_INFO is the wait spinner, and preparing it starts
     * the lookup. DIALOG_TRACK_INFO shows the result from the trackInfo fields.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * True while the info dialog is open. It is saved across recreation, cleared by OK or cancel,
     * and when true onCreate loads the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are written by showTrackInfo and read by bindTrackInfo. All are saved
     * in onSaveInstanceState and restored in onCreate, so a recreated activity can refill the
     * dialog without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the info dialog. It is captured on save only while the dialog is showing,
     * reapplied by bindTrackInfo and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; non-null means a lookup is in progress. It is kept as
     * a parcelable on save, and when restored onCreate treats the saved playlist as always fresh
     * enough. It is cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata loader. The wait dialog's cancel listener and onDestroy cancel it.
     */
    LoaderTask pendingTask;
    /**
     * A uri that hasNewHtml rejects: a live stream whose uri equals it gets no fetch and shows
     * empty metadata. It is volatile, so a write from another thread is seen here, and it is saved
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Set when showRefreshItem runs before the refresh menu item exists, so that
     * onCreateOptionsMenu can expand the item once it does. It is saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track types and files arrays. It picks the load, save
     * and expand paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList plays from track 0 and clears the
     * flag. onCreate resets it.
     */
    private boolean autoPlayPending;
    /**
     * The list shown and given to the service. It is replaced by manager broadcasts, or by the
     * service's own copy when the two are the same list.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none. It takes priority over
     * autoPlayPending and is used once, by the service connection or by refreshList, then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed.
     * showRefreshItem and hideRefreshItem check it before expanding or collapsing the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Inflated once by onCreateDialog. bindTrackInfo fills it, and onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;

    /**
     * One Toast reused by showToast, so each mode message updates the same toast instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * The views below are looked up lazily on first use. onStop clears seekBar and titleView so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether the title needs
     * refreshing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blinker tick, so the current time alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * isServiceBinding is set before bindService, so onStart does not bind twice while a
     * connection is pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean isBound = false;
    private boolean isServiceBinding = false;

    /**
     * These switches gate both adding a context menu entry and acting on it. All start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The receivers are created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each tick toggles the current time view's visibility when the view exists. It starts when
     * the service is paused on this playlist, and stopBlinking stops it and leaves the view
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private CacheController cacheState;

    /**
     * Created afresh each time the cache service connects and cancelled in onStop. A new instance
     * is needed because an AsyncTask can only be executed once.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created with the activity on the main thread, so runnables posted to it (dialog changes,
     * error reports) run on the main thread even when a loader calls back from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation, recorded once in onCreate.
     */
    private int displayRotation = -1;
    private static boolean sharedFlag = true;
    /**
     * Static, so every instance shares one checker. isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Taken from the binder on connection and nulled in onDestroy, so it is null before the first
     * connection and its uses check it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and nulled in onStop after unbinding.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and onStop does not
     * try to unbind.
     */
    private boolean cacheBound;

    /**
     * Lowercases the literal, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads REPEAT_MODE, which defaults to the OFF name, so a missing key yields OFF and null
     * comes only without prefs. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for PLAYLIST_MODE with a SEQUENTIAL default. setShuffleMode writes
     * the key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * A private preferences file named by the literal, holding the repeat and shuffle modes. It is
     * separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.mivorio.dev614087.app989995.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Priority: the stored preference, then the playlist's mode, then the service's, then OFF.
     * Because loadRepeatMode only returns null without prefs, the stored value or its default
     * normally decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * The same priority as getRepeatMode for shuffle: preference, playlist, service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode  = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Runs when AudioService connects. It updates the controls, reconciles this screen's playlist
     * with the service's, runs any pending autoplay, then refreshes the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, IBinder service) {
            // The binder carries a reference to the service. get may yield null, so the steps
            // below check audioService again.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            isBound = true;
            // Refresh first so the seek bar, times and buttons show the service's state before any
            // autoplay starts a new track.
            refreshPlaybackUi();
            // A service already paused on this list resumes the blinking time display.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Do we need to pass our playlist to the service?
                final Playlist currentPlaylist = audioService.getPlaylist();
                // If the service holds an empty or missing list, ours becomes its list and its
                // retry count and autoplay are reset. A different non-empty list in the service is
                // left alone, and the service keeps playing it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Audio service has no playlist. Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Same playlist as the service's, so use the service's copy in case it
                        // is more up to date.
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // recyclerView is set in onCreate, which runs before the bind in onStart,
                        // so it exists here.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A specific track from the launching intent wins over autoPlayPending. Either
                // request is used once and then cleared, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    // A request to play from a specific track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        // Play from the first track.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons are updated even with no playlist, using the preference or service modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            isBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio547745_cache.dat");
            // The task reaches the activity through its field, not through the outer instance, so
            // the field is set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio547745.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Called only when the connection is lost unexpectedly. Normal teardown happens in
            // onStop.
            cacheBound = false;
            cacheState = null;
        }
    };

    //------------------------------------------
    // MIVORIO METADATA / LAYOUT OVERRIDES
    //------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547745_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the "material" parent is reachable from this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the controls keep their background. The text color is
        // applied either way, and -1 there means use the theme's color.
        if (color != -1) {
            swatchColor = color;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(swatchColor);
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // Derives two tints. activeTint is the given text color or, for -1, the text color of the
        // themed context from the toolbar_theme attribute. inactiveTint starts equal to activeTint
        // and is replaced by ThemeUtils.getInactiveColor when that attribute resolves. Shuffle and
        // repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon later tint
        // them by mode.
        if (textColor == -1) {
            // No text color was given so use standard contrasting colors.
            final int contrast = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (contrast != 0) {
                final Context boundaryColor = ThemeUtils.getThemedContext(this, contrast);
                activeTint = ThemeUtils.getTextColor(boundaryColor);
            }
        } else {
            // Use the given text color.
            activeTint = textColor;
        }
        // Without a toolbar theme both tints stay equal, so the indicators look the same on or
        // off.
        inactiveTint = activeTint;
        final int contrast = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (contrast != 0) {
            final Context baseColor = ThemeUtils.getThemedContext(this, contrast);
            inactiveTint = ThemeUtils.getInactiveColor(baseColor, activeTint);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeTint);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeTint);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeTint);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain recycler, contentAdLayout and the music_controls
        // stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order: views and buttons first, then saved state, then the launch intent, then one of
        // three playlist paths, then theme colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547745_activity_title);

        // Inflates music_controls in place of the stub. NO_ID makes the inflated root keep its own
        // id rather than take the stub's.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Each control is wired only if the layout has it, so a layout without some buttons still
        // works.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Not null-checked: the layout must provide R.id.recycler, because refreshList, playTrack
        // and the receivers use it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks themeColor as unset, so the lookup runs only once per instance.
        if (themeColor == -1) themeColor = AppStrings.getAppNameResId(this);

        // Becomes true when a lookup was in progress at save time, which makes the saved playlist
        // count as fresh regardless of age.
        boolean needPlaylistLoad = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) needPlaylistLoad = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen without waiting for a broadcast.
            if (statusText != null) setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent triggeringIntent = getIntent();
        // Only on first creation, so a rotation does not replay the autoplay request from the
        // original intent.
        if (triggeringIntent != null && savedInstanceState == null) {
            autoPlayTrack = triggeringIntent.getIntExtra("AutoPlayTrack", -1);
            triggeringIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Three cases: the manager is busy loading or expanding (wait for its broadcast), the
        // playlist is expandable (ask for the saved copy), or it is fixed (build it from resources
        // now).
        if (Audio547745_PlaylistManager.isLoadingOrExpanding(this)) {
            // We've been interrupted in the middle of loading or expanding a playlist. Update the
            // UI to reflect the current status.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags came from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio547745_track_types, R.array.Audio547745_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio547745_PlaylistManager.isExpanding(this)) {
                // We've been interrupted while expanding a playlist but have not yet saved it.
                // Show the refresh action.
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio547745_track_types, R.array.Audio547745_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age of the saved playlist, in milliseconds. For example, with no
                // dialog and no pending lookup it is 86400000 ms, 24 hours. With the info dialog
                // showing or a lookup pending it is 0.
                final long maxSaveAge = showingTrackInfo || needPlaylistLoad ? 0L : 86400000L;
                // Try loading the saved playlist.
                loadPlaylist(maxSaveAge);
            } else {
                // Not expandable or loading. Get the selected playlist.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built directly from the four resource arrays, with the
                // current repeat and shuffle modes and this class as owner, then shown by
                // refreshList.
                expander.name = "Audio547745/playlist_10";
                final Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this,
                        R.array.Audio547745_track_files,
                        R.array.Audio547745_track_titles,
                        R.array.Audio547745_track_descriptions,
                        R.array.Audio547745_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 takes the text color from the theme. onToolbarSwatchReady may call applyThemeColors
        // again with a swatch color.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        // Binds the services and registers the receivers. refreshPlaybackUi then shows the
        // no-track state until audioConnection reports the service.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!isBound && !isServiceBinding) {
            isServiceBinding = true;
            final Intent bindIntent = new Intent(
                    "com.mivorio.dev614087.app989995.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent always asks for player type 0.
            bindIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started; cacheConnection makes the audio
        // screens' cache file current, whose records give each row its offline state.
        // START first, so that a download it runs outlives this screen.
        if (!cacheBound) {
            startService(new Intent("com.mivorio.dev614087.app989995.AudioCache.action.START", null, this, AudioCacheService.class));
            // Binding without START would tie the service's life to this screen; starting it first
            // keeps it alive after unbinding, as the comment above says.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback events from the service: state, now-playing text, position, track change
            // and error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrackItem is written only when set, so a restore reads null for no lookup.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the dialog is showing; otherwise the last stored value
        // is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause; refreshList restores it.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Teardown order: save the playlist, cancel the cache task, unbind both services,
        // unregister receivers, then reset the views.
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion started by expandPlaylist
        // saves on its own through SAVE_AFTER_EXPANDING.
        if (playlistExpandable && ! Audio547745_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        // Cancelled before the cache service is unbound and nulled below, since the task reads
        // activity.cacheService on each row.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection is still pending, so the bind request made in onStart
        // or playTrack is released.
        if (isBound || isServiceBinding) {
            unbindService(audioConnection);
            isBound = false;
            isServiceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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

        // The blinking stops and the title and seek bar references are cleared, so the next start
        // looks them up again. Collapsing the refresh item also clears refreshPending.
        stopBlinking();
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup and drops the references to the item and the service
        // before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // After a stop, an expandable playlist is read again from the manager's status: EXPANDED
        // starts a new expansion, and SAVED loads the saved file with the one-day limit. Other
        // statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio547745_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    final long maxSaveAge = 86400000L;
                    loadPlaylist(maxSaveAge);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance. onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //------------------------------------------
    // OPTIONS MENU
    //------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu. Share is pinned to the action bar or removed. Refresh is kept
        // only when needRefreshAction is set, and a refresh that started before the menu existed
        // is shown now.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a showRefreshItem call that happened before refreshMenuItem was known.
            if (refreshPending) showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class sees the item too. The shuffle cases leave it
        // false, so they also reach super.onOptionsItemSelected.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // Scrolls to the service playlist's current index, which matches this list when
                // isPlayingThisPlaylist is true.
                if (isPlayingThisPlaylist())
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The position is saved first so the list can return to it when the expanded
                // playlist is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they are left to the base class.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.share: {
                    handled = true;
                    // Builds the share text. When the service is not prepared it describes the
                    // playlist's current item. Otherwise it uses the now-playing text, skipping
                    // the no_track text, and appends the uri of a remote item. For example, now
                    // playing "Song" with a remote item gives the listening_to text for Song, a
                    // space and the item's uri.
                    String message = "";
                    if (audioService == null || !audioService.isPrepared()) {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            final AudioItem currentItem = playlist.getCurrentItem();
                            message = describeTrack(currentItem);
                        }
                    } else {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (message.length() > 0) message += " ";
                            message += currentItem.uri;
                        }
                    }
                    // Nothing to describe falls back to listening_to with the app name.
                    if (message.length() == 0) message = getString(R.string.listening_to,
                            AppStrings.getAppName(this, themeColor));
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(sendIntent);
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // Stop goes to the service through its own stop action, addressed to the
                    // service's class.
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu shows, checks the submenu entries that match the current modes. Any
        // repeat mode besides ONE_TRACK and ALL_TRACKS checks Off.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int checkItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkMenu = shuffleMenu.findItem(checkItem);
                if (checkMenu != null) checkMenu.setChecked(true);
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkMenu = repeatMenu.findItem(checkItem);
                if (checkMenu != null) checkMenu.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //------------------------------------------
    // CONTEXT MENU
    //------------------------------------------

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry's group id selects the action and its item id carries the row position, which
        // onContextItemSelected reads back. Groups used here: 6 info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share, and 12, 13 or 19 for caching.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                // A row with an item gets its title as header and an info entry; a missing item
                // gets the generic title and no info entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on a device with telephony, or where the telephony manager
            // cannot be found.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be kept for offline play; a kept one offers its removal and one on
            // its way down offers a cancel instead. Live streams are never kept.
            if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
                // Without a bound cache service the lookup is skipped, so the entry offered is
                // Download.
                final CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : null;
                if (cacheItem != null && cacheItem.cached) {
                    menu.add(19, position, 0, R.string.Audio547745_context_menu_remove_from_cache);
                } else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.Audio547745_context_menu_cancel_download);
                } else {
                    menu.add(12, position, 0, R.string.Audio547745_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position from onCreateItemContextMenu. -1 marks a menu this
        // screen did not build, which goes to the base class.
        boolean result = true;
        final int position = item.getItemId();
        if (position == -1) {
            // No menu so system should handle option.
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Groups 1 to 3 pass two checks. First the write-settings check, which sends the
                // user to system settings when missing; then applyWithPermission, which checks
                // storage permission before applying.
                case 1:
                    if (ringtoneEnabled) {
                        // Set selected track as ringtone.
                        if (canWriteSettings()) {
                            applyWithPermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        // Set selected track as notification sound.
                        if (canWriteSettings()) {
                            applyWithPermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        // Set selected track as alarm sound.
                        if (canWriteSettings()) {
                            applyWithPermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares the row's description as plain text, falling back to listening_to
                        // with the app name, or shows a toast when there is no playlist or item.
                        Intent sendIntent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                String message = describeTrack(selectedItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to,
                                            AppStrings.getAppName(this, themeColor));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                        }
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    break;
                case 6:
                    // Show track info.
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // The item is kept in pendingTrackItem; showing the dialog starts the
                            // lookup. The loader itself is started in onPrepareDialog.
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download to cache and play when done.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (! selectedItem.type.isLiveStream()) {
                                // A fresh request code per intent: PendingIntent.getService with
                                // the same code and an equal intent would reuse the earlier one,
                                // so tracks would share extras.
                                final int requestCode = IdGenerator.nextId();
                                final Playlist currentPlaylist = playlist;
                                final String trackTitle = selectedItem.title;
                                final Intent cacheAndPlayIntent = new Intent(
                                        "com.mivorio.dev614087.app989995.audio.action.PLAY",
                                        null, this, AudioService.class);
                                cacheAndPlayIntent.putExtra(
                                        "com.mivorio.dev614087.app989995.extra.TRACK_INDEX", position);
                                cacheAndPlayIntent.putExtra(
                                        "com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                    cacheAndPlayIntent.putExtra(
                                            "com.mivorio.dev614087.app989995.extra.PLAYLIST_ID", currentPlaylist.id);
                                cacheAndPlayIntent.putExtra("com.mivorio.dev614087.app989995.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio547745_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && ! trackTitle.isEmpty())
                                    cacheAndPlayIntent.putExtra("com.mivorio.dev614087.app989995.extra.TITLE", trackTitle);

                                final Intent loadIntent =
                                        Audio547745_PlaylistManager.createLoadIntent(this, "Audio547745_playlist.json");
                                final PendingIntent pendingLoad = PendingIntent.getService(this,
                                        IdGenerator.nextId(), loadIntent, 0);
                                cacheAndPlayIntent.putExtra(
                                        "com.mivorio.dev614087.app989995.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                                final PendingIntent pendingIntent = PendingIntent.getService( this
                                        , requestCode
                                        , cacheAndPlayIntent
                                        , 0
                                );
                                if (pendingIntent != null) {

                                    // Calls the bound cache service directly. Without a binding, a
                                    // DOWNLOAD intent with the uri, the autoplay flag and the
                                    // pending intent starts the service instead.
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                    } else {
                                        final Intent cacheServiceIntent = new Intent(
                                                "com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheServiceIntent.putExtra(
                                                "com.mivorio.dev614087.app989995.extra.FROM_URI", selectedItem.uri);
                                        cacheServiceIntent.putExtra(
                                                "com.mivorio.dev614087.app989995.extra.AUTOPLAY", true);
                                        cacheServiceIntent.putExtra(
                                                "com.mivorio.dev614087.app989995.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheServiceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download to cache without playing.
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri);
                            } else {
                                final Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev614087.app989995.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev614087.app989995.extra.FROM_URI", selectedItem.uri);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev614087.app989995.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop download.
                    if (playlist != null && cacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    // Play it.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause it.
                    if (audioService != null && playlist != null) {
                        final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop it.
                    if (audioService != null && playlist != null) {
                        final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Rewind it and reset its cached position.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Remove cached file
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                final Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev614087.app989995.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev614087.app989995.extra.FROM_URI", selectedItem.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Not one of our menus.
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * Builds the share text for a track, wrapped in listening_to unless empty. For example,
     * title Song, artist Band, no album and year 1999 give Song (Band, 1999), and a remote
     * item then gets a space and its uri. With no title only the uri is used; a null item or an
     * empty uri leaves the message empty.
     */
    private String describeTrack(final AudioItem item) {
        String message = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            message = item.title;
            // Track name. Does it have any other attributes to show?
            final String duration = item.artist;
            final String bitrate = item.album;
            final String size = item.year;
            final boolean hasDuration = (duration != null && duration.length() > 0);
            final boolean hasBitrate = (bitrate != null && bitrate.length() > 0);
            final boolean hasSize = (size != null && size.length() > 0);
            if (hasDuration || hasBitrate || hasSize) {
                message += " (";
                if (hasDuration) {
                    // Show duration and bitrate and size
                    message += duration;
                    if (hasBitrate) message += ", " + bitrate;
                    if (hasSize) message += ", " + size;
                } else {
                    if (hasBitrate) {
                        // Show bitrate and size
                        message += bitrate;
                        if (hasSize) message += ", " + size;
                    } else {
                        if (hasSize) {
                            // Show size only
                            message += size;
                        }
                    }
                }
                message += ")";
            }
            if (item.isRemote()) {
                // Add the track's address.
                if (message.length() > 0) message += " ";
                message += item.uri;
            }
        } else {
            if (item != null) {
                // No track name. Use the address if there is one.
                String content = item.uri;
                if (content != null && content.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // An empty message stays empty rather than becoming listening_to with nothing, so callers
        // can detect it and use their own fallback.
        return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
    }

    private void applyWithPermission(int requestType, int trackIndex) {
        // Records the request before checking, because the answer comes back later in
        // onRequestPermissionsResult. Without storage permission it shows a rationale dialog when
        // the platform asks for one, or requests directly with requestType as the request code.
        // With permission it applies the sound now and clears the record.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain need and ask for it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRequestType, read when the
                                        // button is pressed, so it must still hold 1, 2 or 3 at
                                        // that point.
                                        ActivityCompat.requestPermissions(Audio547745.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User did not agree to permission change so forget it.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // User didn't want to change settings so forget it.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // Make the request
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Have permission so apply the setting.
            switch (requestType) {
                case 1:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Done. Clear the pending request.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // without a button goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void requestSettingsPermission(int requestType, int trackIndex) {
        // Records the request, then offers the system screen for changing system settings. Request
        // code 50 returns the user to onActivityResult, which checks again.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed to change so take them to
                                // the permission editor.
                                final Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The uri names this app's package so the settings screen opens on
                                // this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app989995"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User did not agree to permission change so forget it.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User didn't want to change settings so forget it.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types from applyWithPermission. A granted first
        // result applies the recorded track; a denied or empty result does nothing. The pending
        // request is cleared in every case, the base class's codes included.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 comes back from the write-settings screen. If writing is now allowed and a
        // request is recorded, applyWithPermission runs it, which may still ask for storage
        // permission; otherwise the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Permission was granted so do the pending action.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        applyWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    // Permission was denied.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no row, so the click is ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needed no runtime grant, so it
        // counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    private boolean hasTelephony() {
        // Counts the device as having telephony unless a telephony manager reports
        // PHONE_TYPE_NONE; a missing manager counts as telephony.
        final TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        // True only when external storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //------------------------------------------
    // TRACK INFO DIALOG
    //------------------------------------------

    // Called the first time showDialog is called.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per id until removeDialog. DIALOG_GET_TRACK_INFO is removed after every
        // lookup, so each lookup gets a fresh wait dialog; the info dialog and its view are kept
        // and refilled.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not restore an open dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancels only if a loader is running. The item is dropped and the dialog
                        // removed, so the next request builds it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            } break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the trackInfo fields. Each of artist, album, year, shoutcast
     * status and description shows its heading, divider and text only when the value is non-empty.
     * showTrackInfo always sets artist, album and year to empty. Nothing is filled unless the dialog
     * is showing.
     */
    void bindTrackInfo() {
        // Does nothing until the dialog is shown and its view inflated, so it is safe to call from
        // onPrepareDialog every time.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (labelView != null) labelView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) labelView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (labelView != null) labelView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) labelView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (labelView != null) labelView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) labelView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (labelView != null) labelView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) labelView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                if (labelView != null) labelView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {

                        final ScrollView finalScrollView = scrollView;
                        // Posted so the scroll runs after the new text is laid out; ScrollView
                        // clamps scrollTo to the content height, so scrolling before layout could
                        // stop short.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                finalScrollView.scrollTo(0,trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelView != null) labelView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    // Called each time before showing an existing dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each showDialog. For the info dialog it rebinds the fields; for the wait dialog
        // it starts the loader for pendingTrackItem.
        switch (id) {
            case DIALOG_TRACK_INFO:
                bindTrackInfo();
                break;
            case DIALOG_GET_TRACK_INFO:
                // This dialog is prepared each time it is shown, and that is what starts the lookup
                // for pendingTrackItem.
                if (pendingTrackItem != null) {
                    // Refresh the track's metadata.
                    if (pendingTrackItem.type.isLiveStream()) {
                        // For a live stream, a uri that differs from lastBadHtml is fetched with
                        // Downloader; one that equals it skips the fetch and shows the dialog with
                        // TrackMetadata.empty(), which showTrackInfo treats as no result.
                        if (hasNewHtml(pendingTrackItem.uri)) {
                            final AudioItem forTrack = pendingTrackItem;
                            pendingTrackItem = forTrack;
                            // Metadata read from the stream goes to showTrackInfo; none goes to
                            // onError, which posts the error runnable and forgets the lookup.
                            LoaderTask.Callback listener = new LoaderTask.Callback() {

                                @Override
                                public void onRequestCompleted(LoaderTask<?, ?> task) {
                                    TrackMetadata metadata = (TrackMetadata) task.getMetadata();
                                    // A status page that could not be read ends in onError.
                                    if (metadata == null) {
                                        onError();
                                        return;
                                    }
                                    showTrackInfo(forTrack, metadata);
                                }

                                private void onError() {
                                    if (handler != null) {
                                        handler.post(new Audio547745_TrackInfoErrorRunnable(Audio547745.this));
                                    }
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                }
                            };
                            final Downloader fetchListener = new Downloader(listener);
                            pendingTask = fetchListener;
                            // pendingTask is set before execute so that cancelling the dialog can
                            // stop the task.
                            fetchListener.execute(new String[]{forTrack.uri});
                        } else {
                            showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                        }
                    } else {
                        final AudioItem forTrack = pendingTrackItem;
                        pendingTrackItem = forTrack;
                        LoaderTask.Callback listener = new LoaderTask.Callback() {
                            @Override
                            public void onRequestCompleted(LoaderTask<?, ?> task) {
                                // Only asset or downloadable tracks open the info dialog, with the
                                // tags the task read (none when it read nothing).
                                if (forTrack.isAsset() || forTrack.isCacheable())
                                    new Audio547745_TrackInfoLoadedCallback(Audio547745.this, forTrack).onTrackInfo((TrackInfo) task.getMetadata());
                            }
                        };
                        // Asset tracks are read from the app's assets by AlbumArtTask; other
                        // tracks are fetched by HtmlInfoTask. Both report to the same callback.
                        if (forTrack.isAsset()) {
                            AlbumArtTask task = new AlbumArtTask(listener);
                            pendingTask = task;
                            try {
                                // The asset path is the playlist folder joined with the uri. For
                                // example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; an
                                // empty folder leaves "a.mp3". This reads playlist.folder, so a
                                // playlist must be set.
                                String fileName = forTrack.uri;
                                String folderPath = playlist.folder;
                                if (folderPath != null && !"".equals(folderPath))
                                    fileName = folderPath + '/' + fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is forgotten and the
                                // error runnable is posted, which ends the wait without a dialog.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio547745_TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            HtmlInfoTask loader = new HtmlInfoTask(listener);
                            pendingTask = loader;
                            loader.execute(new String[]{forTrack.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted rather than done inline because this runs inside showDialog, so
                        // the dialog is removed after it has been shown.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio547745.this, R.string.no_track_selected,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends a track info lookup. The request is cleared at once; then, on the main handler, the
     * wait dialog is closed, the trackInfo fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        // Cleared before posting, so a cancel of the wait dialog in the meantime finds no task.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String serverStatus = "";
                    // TrackMetadata.empty() is compared by identity, so only that shared instance
                    // counts as no result.
                    if (result != null && result != TrackMetadata.empty()) {
                        // Format tracking information.
                        final String lineSeparator = System.getProperty("line.separator");
                        // A song title from the metadata is added below the item title after a
                        // blank line. For example, item "Radio" and song "Tune" give Radio, two
                        // line separators, then Tune. An empty song title leaves just the item
                        // title.
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + result.getSongTitle() :
                                item.title;
                        // A nonzero status shows online, zero offline. The listener counts and
                        // bitrate follow on separate lines in trackInfoShoutcast.
                        serverStatus = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        serverStatus += lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = serverStatus;
                    // Artist, album and year are always emptied, so bindTrackInfo hides those
                    // rows; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top, and showingTrackInfo lets bindTrackInfo fill
                    // the view when showDialog prepares it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup and the item it was for, so cancelling the wait dialog later
     * finds nothing to cancel.
     */
    void clearLoadingState() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoView() {
        // Makes the next bind of the info dialog start at the top.
        trackInfoScrollY = 0;
    }

    //-------------------------------------------------------------
    // BROADCAST RECEIVERS
    //-------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev614087.app989995.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Events about a different playlist are ignored, so another screen's playback does not
            // change these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and name a PlaybackState constant: valueOf
                // throws on null or on an unknown name.
                final String state = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        refreshPlaybackUi();
                        // Playing refreshes the whole UI, which also restarts the progress poll,
                        // shows pause and stops blinking.
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    case Stopped:
                        // Stopped resets the seek bar and time, and clears the title unless it
                        // already shows no_track.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets the position.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing mark follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                if ("com.mivorio.dev614087.app989995.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped until refreshPlaybackUi has found the seek bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev614087.app989995.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.mivorio.dev614087.app989995.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.NOW_PLAYING_TEXT");
                        // An empty text shows no_track. A real text arriving while the service is
                        // stopped and the title is not no_track is replaced with an empty title.
                        if (nowPlaying != null && nowPlaying.length() != 0) {
                            if (audioService != null &&
                                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                                nowPlaying = "";
                        } else {
                            nowPlaying = getString(R.string.no_track);
                        }
                        setTrackTitle(nowPlaying);
                    } else {
                        if ("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED".equals(action)) {
                            // Nothing to do.
                        } else {
                            if ("com.mivorio.dev614087.app989995.broadcast.ERROR".equals(action)) {
                                // A service error message takes the place of the title.
                                final String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE");
                                if (errorMessage != null) setTrackTitle(errorMessage);
                            }
                        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Keep the current repeat and shuffle modes when taking the manager's playlist.
            if ("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before playlist is replaced: the service adopts the new list only if it
                // has none or holds the same list as the old one.
                boolean playlistPlaying = audioService != null && (
                        audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Read before the swap, because getRepeatMode and getShuffleMode can fall back on
                // the current playlist's modes.
                final Playlist.RepeatMode savedRepeat = getRepeatMode();
                final Playlist.ShuffleMode savedShuffle = getShuffleMode();

                final Playlist loadedPlaylist = Audio547745_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager, with the carried-over
                    // modes.
                    savePlaylistToFile();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Refreshing after the swap may resume the blinking time display when the
                    // service is paused on the new list.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No usable saved playlist, so one is built by expansion, which saves
                    // afterwards.
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean playlistPlaying = audioService != null && (
                                audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist));

                        final Playlist.RepeatMode savedRepeat = getRepeatMode();
                        final Playlist.ShuffleMode savedShuffle = getShuffleMode();

                        final Playlist expandedPlaylist = Audio547745_PlaylistManager.getCurrentPlaylist();
                        if (expandedPlaylist != null) {
                            playlist = expandedPlaylist;
                            playlist.repeatMode = savedRepeat;
                            playlist.shuffleMode = savedShuffle;
                            syncServicePlaylist(playlist);
                            refreshList();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());
                            if (playlistPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                        }
                        // Hides the refresh progress whether or not the expanded playlist was
                        // available.
                        hideRefreshItem();
                    } else {
                        if ("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // Only ERROR_EXPANDING changes the screen, by hiding the refresh
                                // progress. A STATUS extra that is not a PlaylistStatus name makes
                                // valueOf throw.
                                final String stringStatus = intent.getStringExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.STATUS");
                                if (stringStatus != null) {
                                    final PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                                    switch (status) {
                                        case ERROR_EXPANDING:
                                            hideRefreshItem();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    // when both lists hold the same tracks.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison runs before matches is called.
                Playlist.prepareComparison();
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A different set of tracks leaves the service's list in place: the method
                    // returns without handing over the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    // The service list's current index is used when its item is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. -1 leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list also takes the service's playback state, so rows show the same play
                // or pause mark.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    //-------------------------------------------------------------
    // PLAYLIST MANAGER REQUESTS
    //-------------------------------------------------------------

    private void loadPlaylist(final long savedPlaylistMaxAgeMs) {
        // Asks the manager to load Audio547745_playlist.json if it is no older than the given age.
        // PlaylistManagerReceiver handles the loaded and not-loaded answers.
        final Intent loadIntent =
                new Intent("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.action.LOAD", null,
                        this, Audio547745_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547745_playlist.json");
        loadIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.MAX_AGE_MILLISECS", savedPlaylistMaxAgeMs);
        startService(loadIntent);
    }

    private void savePlaylistToFile() {
        final Intent saveIntent =
                new Intent("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.action.SAVE", null,
                        this, Audio547745_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547745_playlist.json");
        // The intent carries only the file name, so the playlist goes to the manager through its
        // static current playlist, which must be set before startService.
        Audio547745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        // Builds an empty playlist with the current modes and this class as owner, sets it as the
        // manager's current playlist, and sends the four resource array ids so the manager can
        // fill it, then save it. The refresh progress is shown until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING arrives.
        final Intent expandIntent =
                new Intent("com.mivorio.dev614087.app989995.Audio547745.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio547745_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio547745/playlist_10";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio547745_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547745_track_files);
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547745_track_titles);
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547745_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547745_track_types);
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.FILENAME", "Audio547745_playlist.json");
        expandIntent.putExtra("com.mivorio.dev614087.app989995.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshItem();
    }

    private void saveListPosition() {
        // Stores the first completely visible row, with 0 when none is fully visible, plus the
        // playback state and current track. commit writes synchronously, so the values are on disk
        // before onPause returns.
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // A missing value scrolls to the top.
            final int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    //-------------------------------------------------------------
    // LIST/CONTROLS BINDING
    //-------------------------------------------------------------

    private boolean hasNewHtml(String testHtml) {
        // True for any non-null uri other than lastBadHtml. For example, with lastBadHtml null
        // every non-null uri counts as new; a null uri never does.
        return (testHtml != null && ! testHtml.equals(lastBadHtml));
    }

    private void refreshList() {
        // The adapter is created once with this activity as context and as click and context menu
        // listener; later calls only swap its playlist. Then the saved position is restored and
        // any pending autoplay runs.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio547745));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on another list;
            // otherwise the current playback is kept. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                final boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) return;
                final boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! matchesPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service and playlist exist and the service's list is the same list as
        // this one.
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void playTrack(int trackIndex) {
        // The index is set on the playlist before the service gets it, so the service starts at
        // the chosen row. Nothing plays without an adapter item at that index or a connected
        // service.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes refreshPlaybackUi take the now-playing text as the title.
            titleView = null;
            // If the service is not bound yet, the play intent is reused to bind, and
            // audioConnection refreshes the UI when it connects.
            if (!isBound) {
                isServiceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    //------------------------------------------
    // CACHE SYNC
    //------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles each row's cache record with the files and playback state, in the background,
         * and returns true when any record changed so onPostExecute can redraw the list. The loops
         * stop early when the task is cancelled.
         */
        Audio547745 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing to compare without a playlist or a bound cache service; false means no
            // redraw.
            if (activity.playlist == null || activity.cacheService == null) return false;
            boolean changed = false;
            final boolean onWiFi = NetworkState.isOfflineAllowed();
            final boolean online = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
                final boolean isAudioPlaylist = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                // When the service plays another list, an empty item stands in for the current
                // track, so no row counts as this track.
                final AudioItem audioItem = isAudioPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                for (int trackIndex = 0, trackCount = activity.playlist.size();
                     trackIndex < trackCount && (! isCancelled()); trackIndex++) {
                    final AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item != null) {
                        String itemUri = item.uri;
                        boolean isThisTrack = item.isSameAs(audioItem);
                        if (activity.cacheService.isInCache(itemUri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            // A pinned item stays pinned only if onWiFi is true and its named file
                            // exists under the cache service's path; otherwise it is unpinned. A
                            // DOWNLOADED item that is not pinned is pinned by the same test, or
                            // reset to NONE.
                            if (cacheItem.cached) {
                                // Unpin the item if its file is no longer usable.
                                boolean needToPin = onWiFi
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if (!needToPin) {
                                    activity.cacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = onWiFi
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(
                                            cacheItem.fileName)).exists();
                                    if (fileCached) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued download is started only when downloading is allowed, and
                            // only for cacheable items that are not live streams.
                            if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && ! item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else {
                                // Rows marked playing or streaming that are not the service's
                                // current track of this list are marked STOPPED.
                                if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isAudioPlaylist || !isThisTrack) {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // Update the status of the track the service is on.
                        if (isAudioPlaylist && isThisTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                                continue;
                            }
                            if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemUri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run; playback marks are left as
                // they are.
                for (int trackIndex = 0, trackCount = activity.playlist.size();
                     trackIndex < trackCount && (! isCancelled()); trackIndex++) {
                    final AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item != null) {
                        String itemUri = item.uri;
                        if (activity.cacheService.isInCache(itemUri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                // Unpin the item if its file is no longer usable.
                                final boolean isCached = onWiFi
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if (!isCached) {
                                    activity.cacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean isCached = onWiFi
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(
                                            cacheItem.fileName)).exists();
                                    if (isCached) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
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
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground. A cancelled task or no change skips the
            // redraw.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    //------------------------------------------
    // PLAYBACK CONTROLS
    //------------------------------------------

    @Override
    public void onClick(final View v) {
        // Button clicks. Play hands the playlist to the service and starts at its current index,
        // or 0 without a playlist. Prev and next go to the service only when it holds this list;
        // otherwise they move the local selection and redraw the rows.
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra(
                        "com.mivorio.dev614087.app989995.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                playIntent.putExtra(
                        "com.mivorio.dev614087.app989995.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    private void stopBlinking() {
        // Does nothing until the current time view has been found, and then leaves it visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        // Applies the mode to the service and the playlist, updates the icon, and stores it in
        // REPEAT_MODE so getRepeatMode reads it first later. An empty or null toast text shows
        // nothing.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
        // Sets the mode on both lists. When turning shuffle on, our list is reshuffled, and the
        // service's list is reshuffled too unless it has the same order as ours. The mode is
        // stored in PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // Only shuffle the service's list if its order differs from ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || ! serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle drawable with the inactive tint. SHUFFLE keeps the current
        // drawable and uses the active tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveTint;
                    break;
                case SHUFFLE:
                    colorFilter = activeTint;
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS show the repeat drawable, ONE_TRACK the repeat-one drawable.
        // ONE_TRACK and ALL_TRACKS end with the active tint, OFF with the inactive tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeTint;
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown and play hidden only when playing is reported and the service holds this
        // list; every other case shows play.
        boolean requestedAndIsThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(requestedAndIsThisPlaylist ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(requestedAndIsThisPlaylist ? View.VISIBLE : View.GONE);
    }

    private void refreshPlaybackUi() {
        // Looked up again on each call. Without a seek bar in the layout nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is replaced with the now-playing text when no view is cached, nothing
                // was shown yet, or no_track is showing.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentLocation = audioService.getPosition();
                // -1 from getPosition means no position, shown as 0 and "0:00"; a -1 duration also
                // shows as "0:00".
                if (currentLocation != -1) {
                    seekBar.setProgress(currentLocation);
                    setCurrentTime(TimeFormatter.format(currentLocation));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress poll, which reschedules itself while the
                    // service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Replaced on each refresh. Only user drags seek the service, and only while it holds
            // this list; changes made by code just move the bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());

        } else {
            // No service or another list: the controls are reset to the no-track state and the
            // rows are redrawn to drop the playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private void showToast(String message) {
        // An empty or null message is ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service's position every 1000 ms while it plays. A -1 position moves the
            // bar to -1 and shows "0:00". The poll ends once the seek bar is cleared or playback
            // stops.
            if (audioService == null) return;
            if (seekBar != null) {
                final int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so statusText stays current even when the title view is
        // missing.
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    //-------------------------------------------------
    // RINGTONES
    //-------------------------------------------------

    private void applyRingtone(int position, int ringType) {
        // Checks in order: mounted storage, a playlist, a valid row, not a live stream, and for
        // ringtones a telephony device. Each failure shows its own toast. SetRingtoneService then
        // gets the item, the playlist folder and the sound type.
        if (isStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            final AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (selectedItem.type.isLiveStream()) {
                final Toast msg = Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringType)),
                        Toast.LENGTH_LONG);
                msg.show();
                return;
            }
            if (!hasTelephony() && ringType == RingtoneManager.TYPE_RINGTONE) {
                final Toast msg = Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG);
                msg.show();
                return;
            }
            final Intent applyIntent = new Intent(this, SetRingtoneService.class);
            applyIntent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_ITEM", selectedItem);
            applyIntent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            applyIntent.putExtra("com.mivorio.dev614087.app989995.SetRingtoneService.RINGTONE_TYPE", ringType);
            startService(applyIntent);
        } else {
            final Toast msg = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringType)),
                    Toast.LENGTH_LONG);
            msg.show();
        }
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view, or, with no item yet, records the request in
        // refreshPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the action view if present and always drops any recorded request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;
        // Maps the three RingtoneManager types to their display names. Any other value throws
        // IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ String.valueOf(ringtoneType));
        }
        return getString(resId);
    }
}
