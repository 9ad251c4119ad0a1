/*
 * Runs one playlist screen. onCreate asks its playlist manager service to load the saved playlist;
 * a PLAYLIST_NOT_LOADED broadcast makes it ask the manager to expand the track arrays and save
 * them, and the manager's current playlist then fills the list. A tap hands the playlist and index
 * to the bound AudioService, whose state broadcasts redraw the rows. A long press stores the track
 * in pendingTrack and shows a progress dialog whose prepare step starts a lookup task; that task's
 * callback, or a posted runnable, fills the package-visible track fields and swaps the progress
 * dialog for the info dialog.
 */
package com.mivorio.dev614087.app989995;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio playlist screen: lists its playlist (expanded from its track arrays by its playlist
 * manager on the first start, saved, and loaded back later), plays a tapped track through
 * AudioService and shows a track's info from the row's long-press menu.
 */
public class Audio547623 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /** Ids for showDialog and removeDialog. */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The same name goes into the load intent and into the expand intent's FILENAME extra, so a
     * playlist saved after expanding is the one a later start loads.
     */
    private static final String PLAYLIST_FILE = "Audio547623_playlist.json";
    /**
     * Builds the manager's broadcast actions in the filter set up in onStart, the action test in
     * playlistManagerReceiver and the EXPAND action; all of them must share this prefix or the
     * broadcasts go unheard.
     */
    private static final String MANAGER_PREFIX = "com.mivorio.dev614087.app989995.Audio547623.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app989995.PlaylistManager.extra.";

    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /** The track info shown in DIALOG_TRACK_INFO, set by the lookup's helpers. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDescription;
    String trackFile;
    String trackImageUrl;
    /** True while DIALOG_TRACK_INFO shows the track info. */
    boolean showingTrackInfo;
    /** The last live stream whose server gave no status page: its info is not asked again. */
    String lastBadHtml;

    /**
     * Null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast finds a current playlist at the
     * manager; the tap and menu handlers check it before use.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Set when the bind connects, cleared on disconnect and in onStop; while it is null, taps on
     * rows do nothing.
     */
    private AudioService audioService;
    /**
     * The result of bindService, so onStop unbinds only a connection that was really bound;
     * unbinding one that is not throws IllegalArgumentException.
     */
    private boolean serviceBound;
    /**
     * The track picked from the long-press menu, read once by onPrepareDialog to start its lookup
     * and dropped again by clearLoadingState.
     */
    private AudioItem pendingTrack;
    /**
     * The lookup now running, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    private LoaderTask<?, ?> infoTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and null until then, which is why
     * bindTrackInfo and resetTrackInfoView check it.
     */
    private View trackInfoView;
    /**
     * Runnables posted here run on the main thread after the current onPrepareDialog call returns,
     * so after showDialog has shown the progress dialog; their removeDialog then closes a dialog
     * that is really up.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so the screen calls
            // AudioService methods directly instead of only sending intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection leaves taps ignored until the bind connects again.
            audioService = null;
        }
    };

    /** Shows the playlist that the manager loaded or expanded; a playlist not loaded is expanded. */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the second branch; it reads the
            // manager's static current playlist, not anything in the intent, and does nothing when
            // that is null.
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio547623_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio547623_PlaylistManager.getCurrentPlaylist();
                // A new adapter is set on every such broadcast, so the list always shows the
                // playlist object the screen now holds.
                recyclerView.setAdapter(new PlaylistAdapter(Audio547623.this, Audio547623.this, Audio547623.this,
                        playlist, R.layout.audio_list_row_audio547623));
            }
        }
    };

    /** Redraws the rows when the service changes its state or track. */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State or track broadcasts can arrive before any playlist has been set, when the list
            // has no adapter yet.
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547623_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The saved playlist is loaded; PLAYLIST_NOT_LOADED (first start) expands the track arrays.
        startService(Audio547623_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound in onStart and unbound in onStop, so the service is held only while the screen is
        // visible.
        serviceBound = bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        // An intent matches only if every category it names is in the filter, so broadcasts may
        // carry DEFAULT or no category at all.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onStop; broadcasts sent while the screen is stopped
        // never reach it.
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        filter = new IntentFilter("com.mivorio.dev614087.app989995.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev614087.app989995.broadcast.TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // onServiceDisconnected is not called on an unbind, so the reference is dropped here;
            // otherwise a tap after a restart could reach a service the screen no longer holds.
            audioService = null;
        }
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled and its track dropped before the screen goes away.
        if (infoTask != null)
            infoTask.cancel(true);
        clearLoadingState();
        super.onDestroy();
    }

    /** Asks the manager to build the playlist from the track arrays and to save it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio547623/playlist_4";
        expander.ownerClassName = getClass().getName();
        // The manager expands the playlist it holds, so it gets the expander's empty list first.
        Audio547623_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent expandIntent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Audio547623_PlaylistManager.class);
        // Only the resource ids of the arrays travel in the intent; the manager reads the arrays
        // itself.
        expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio547623_track_files);
        expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio547623_track_titles);
        expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio547623_track_descriptions);
        expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio547623_track_types);
        expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // Asks the manager to save the expanded playlist under PLAYLIST_FILE, the same name
        // onCreate loads from.
        expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    @Override
    public void onItemClick(int position) {
        // A tap before the playlist arrives, on a row that is no longer valid, or before the
        // service connects is dropped, not queued.
        if (playlist == null || !playlist.isValidIndex(position) || audioService == null)
            return;
        // The current index is set before the playlist goes to the service, and the same position
        // also travels in the TRACK_INDEX extra.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        // Clears the service's retry counter, so a new tap starts with no earlier retries counted.
        audioService.retryCount = 0;
        // The action string is taken from the service itself, not fixed here.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", position);
        startService(intent);
        // Redraws the rows at once, so the tapped row reflects the new current index without
        // waiting for a service broadcast.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The menu item's id is the row position, and onContextItemSelected reads it back as the
        // index: a long press on row 3 gives id 3 and so playlist.getItem(3).
        menu.add(0, position, 0, R.string.audio_context_menu_track_info);
    }

    /** The menu's one entry: the track's info, looked up while DIALOG_GET_TRACK_INFO shows. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids that are not a valid index, or any item while no playlist is held, go to the default
        // handling and return its answer.
        if (playlist == null || !playlist.isValidIndex(item.getItemId()))
            return super.onContextItemSelected(item);
        // pendingTrack must be set before showDialog, which calls onPrepareDialog at once, and
        // that reads it.
        pendingTrack = playlist.getItem(item.getItemId());
        showDialog(DIALOG_GET_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GET_TRACK_INFO) {
            // removeDialog throws this dialog away, so after each removal the next showDialog
            // builds a new one here.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back cancels the running lookup and drops its track; removeDialog then
                    // discards the dialog so the next lookup gets a fresh one.
                    if (infoTask != null)
                        infoTask.cancel(true);
                    clearLoadingState();
                    removeDialog(DIALOG_GET_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // DIALOG_TRACK_INFO is never removed in this class, so this view is inflated once per
            // screen instance and reused; onPrepareDialog rebinds it each time it shows.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or back stops bindTrackInfo from writing
                            // into the view until the next track is shown.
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
        }
        return super.onCreateDialog(id);
    }

    /**
     * DIALOG_GET_TRACK_INFO starts the lookup of the pending track's info: a live stream's status
     * page (TrackInfoDownloadListener), an asset's tags or a remote track's page
     * (TrackInfoLoadedCallback). A stream whose server gave no status page before shows the track
     * without info (ShowTrackInfoRunnable); an asset that cannot be opened, or no pending track
     * (the lookup went with an earlier instance of the screen), ends in a message
     * (TrackInfoErrorRunnable).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every showDialog of the info dialog passes through here, so binding here refreshes a
        // reused dialog with the current fields.
        if (id == DIALOG_TRACK_INFO) {
            bindTrackInfo();
            return;
        }
        if (id != DIALOG_GET_TRACK_INFO)
            return;
        AudioItem item = pendingTrack;
        if (item == null) {
            // Posted rather than run, so the progress dialog is already showing when the error
            // helper removes it.
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (item.type.isLiveStream()) {
            // lastBadHtml may be null, and equals then gives false, so the status page is
            // downloaded. A stream whose earlier download failed with ERROR_NO_PAGE or
            // ERROR_NOT_STATUS_PAGE has its uri stored there and skips the download.
            if (item.uri.equals(lastBadHtml)) {
                handler.post(new ShowTrackInfoRunnable(this, item));
            } else {
                Downloader task = new Downloader(new TrackInfoDownloadListener(this, item));
                // infoTask is set before execute, so a cancel that comes while the task runs can
                // find it.
                infoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            try {
                AlbumArtTask task = new AlbumArtTask(new TrackInfoLoadedCallback(this, item));
                infoTask = task;
                // The asset path joins the playlist folder and the item uri: folder music and uri
                // a.mp3 give music/a.mp3. openFd runs before execute, so when it throws, the task
                // is stored but never started.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                // Drops the unstarted task and the track before the posted message closes the
                // progress dialog.
                clearLoadingState();
                handler.post(new TrackInfoErrorRunnable(this));
            }
        } else {
            // Tracks that are neither live streams nor assets are looked up by their uri, with the
            // same callback that assets use.
            HtmlInfoTask task = new HtmlInfoTask(new TrackInfoLoadedCallback(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Shows a live stream's info: the song on air with its title, its server's status and
     * listener counts as its description. A status page that could not be read ends in a message.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        clearLoadingState();
        // The empty case is tested by identity against what TrackMetadata.empty() returns, not by
        // contents.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            // Runs the error helper in place: it removes the progress dialog and shows the
            // message, and the track fields keep their earlier values.
            new TrackInfoErrorRunnable(this).run();
            return;
        }
        removeDialog(DIALOG_GET_TRACK_INFO);
        String eol = System.getProperty("line.separator");
        trackFile = item.uri;
        // With item title Radio and song title Song, the title becomes Radio, two line breaks,
        // then Song; an empty song title leaves just Radio.
        trackTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;
        trackArtist = "";
        trackAlbum = "";
        trackImageUrl = "";
        // A status of 0 reads as offline and any other value as online. Five lines (status,
        // current and unique listeners, peak, maximum, bitrate) are joined with line breaks into
        // the description, which takes the place of the item's own description.
        trackDescription = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
        // showingTrackInfo may still be false here, and then this bind does nothing; the
        // showDialog below binds through onPrepareDialog.
        bindTrackInfo();
        showingTrackInfo = true;
        // On a reused view, scrolls back to the top; the first time, the view does not exist yet
        // and nothing happens.
        resetTrackInfoView();
        showDialog(DIALOG_TRACK_INFO);
    }

    /** Drops the finished or abandoned lookup and its track. */
    void clearLoadingState() {
        // Runs when a lookup ends or is abandoned; it does not cancel the task, so callers that
        // need that cancel it first.
        infoTask = null;
        pendingTrack = null;
    }

    /** Brings the track info back to its top for the track now shown. */
    void resetTrackInfoView() {
        if (trackInfoView != null)
            trackInfoView.scrollTo(0, 0);
    }

    /** Fills DIALOG_TRACK_INFO from the track fields while it shows a track. */
    void bindTrackInfo() {
        if (!showingTrackInfo || trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackTitle != null && trackTitle.length() > 0
                ? trackTitle : getString(R.string.track_has_no_title));
        bindSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        bindSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        // Year and shoutcast always get an empty value here, so those two sections never show on
        // this screen.
        bindSection(R.id.year_heading, R.id.year_line, R.id.year_text, "");
        bindSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, "");
        bindSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
    }

    /** A section's heading, line and text show only when its value is not empty. */
    private void bindSection(int headingId, int lineId, int textId, String value) {
        // A value of null or "" hides the heading, the line and the text; "Band" shows all three.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547623_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // listener for the track info download of an audio item
    static final class TrackInfoDownloadListener implements Downloader.Listener {
        final Audio547623 audio;
        final AudioItem item;

        TrackInfoDownloadListener(Audio547623 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Only the two codes that mean no usable status page record the url, so the next lookup of
         * that stream skips the download; other errors record nothing.
         */
        @Override
        public final void onError(String url, int errorCode) {
            if (errorCode == Downloader.ERROR_NO_PAGE
                    || errorCode == Downloader.ERROR_NOT_STATUS_PAGE) {
                audio.lastBadHtml = url;
            }
        }

        @Override
        public final void onDownloaded(TrackMetadata result) {
            // Passes the result on as it came, null or empty included; showTrackInfo chooses
            // between the info dialog and the error message.
            audio.showTrackInfo(item, result);
        }
    }

    /**
     * Ends an asset or remote lookup with the item's title, and with artist, album and image URL
     * from the result.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio547623 audio;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio547623 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog goes first, so it and the info dialog are never up together.
            audio.removeDialog(DIALOG_GET_TRACK_INFO);
            audio.clearLoadingState();

            // set up the properties of the track
            audio.trackFile = item.uri;

            if(trackInfo != null) {
                audio.trackArtist = trackInfo.artist;
                audio.trackAlbum = trackInfo.album;
                audio.trackImageUrl = trackInfo.imageUrl;
            }
            else {
                // Without track info, artist, album and image URL become empty strings rather than
                // null.
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackImageUrl = "";
            }

            // The description is always cleared, even when track info is present.
            audio.trackDescription = "";
            audio.trackTitle = item.title;

            // Writes only if an info dialog is already flagged as showing; otherwise the
            // showDialog below binds through onPrepareDialog.
            audio.bindTrackInfo();

            audio.showingTrackInfo = true;

            audio.resetTrackInfoView();

            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows a stream already known to have no status page: only its title, with every other field
     * blank.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio547623 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio547623 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GET_TRACK_INFO);
            audio.clearLoadingState();

            // set up the properties of the track without any track info
            audio.trackFile = item.uri;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackImageUrl = "";
            audio.trackDescription = "";
            audio.trackTitle = item.title;
            audio.bindTrackInfo();

            audio.showingTrackInfo = true;

            audio.resetTrackInfoView();

            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Ends a lookup with a long message instead of the info dialog.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio547623 audio;

        TrackInfoErrorRunnable(Audio547623 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // the track info could not be retrieved:
            // close the dialog and show a message
            audio.removeDialog(DIALOG_GET_TRACK_INFO);

            // Only the dialog is removed. The track fields and showingTrackInfo stay unchanged.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
