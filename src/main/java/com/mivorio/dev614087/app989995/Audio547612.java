/*
 * Runs one playlist screen end to end. onCreate asks Audio547612_PlaylistManager to load the saved
 * file; its broadcasts either show the loaded playlist or, on PLAYLIST_NOT_LOADED, trigger
 * expandPlaylist, whose PLAYLIST_EXPANDED broadcast then shows it. A tap hands the playlist and
 * index to the bound AudioService, whose broadcasts redraw the rows. For track info,
 * showDialog(DIALOG_GETTING_TRACK_INFO) starts a lookup in onPrepareDialog; its callback or
 * runnable fills the trackInfo fields and opens DIALOG_TRACK_INFO, whose onPrepareDialog binds
 * them to the view. These fields, showingTrackInfo and lastBadHtml survive recreation through the
 * saved instance state.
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
 * AudioService and shows a track's info from its long-press menu.
 */
public class Audio547612 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /** Ids for showDialog and removeDialog. */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The context menu group lets onContextItemSelected tell this screen's track info item apart
     * from other menu items.
     */
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;

    /**
     * The same file name goes to both the load request and the expand-and-save request, so they
     * read and write one file.
     */
    private static final String PLAYLIST_FILE = "Audio547612_playlist.json";
    /**
     * The receivers match full action strings built from this prefix, so it has to agree with the
     * names the manager broadcasts.
     */
    private static final String MANAGER_PREFIX = "com.mivorio.dev614087.app989995.Audio547612.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app989995.PlaylistManager.extra.";

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the contents of the track info dialog. They live in fields rather than in the view so
     * they can be saved and bound again after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be open; bindTrackInfo does nothing while it is
     * false.
     */
    boolean showingTrackInfo;
    /** The last live stream whose server gave no status page: it is not asked again. */
    volatile String lastBadHtml;

    /**
     * Holds the track chosen from the context menu until onPrepareDialog starts its lookup. It is
     * not saved across recreation.
     */
    private AudioItem pendingTrack;
    /**
     * Keeps the running lookup so that onDestroy, or cancelling the progress dialog, can cancel
     * it.
     */
    private LoaderTask<?, ?> infoTask;
    private View trackInfoView;
    /**
     * Immediate results (an error, or info from the item only) are posted through this handler so
     * they run after onPrepareDialog returns rather than inside it.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;
    private RecyclerView recyclerView;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    private final PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();
    private final AudioServiceReceiver audioServiceReceiver = new AudioServiceReceiver();

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Gets the running service object through the binder, so calls such as setPlaylist go
            // to it directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that onItemClick ignores taps until the service is bound again.
            audioService = null;
        }
    };

    /** Shows the playlist that the manager loaded or expanded; a failed load expands the arrays. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Both broadcasts leave their result in the manager's current playlist, which is
                // read here rather than from the intent.
                showPlaylist(Audio547612_PlaylistManager.getCurrentPlaylist());
            } else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved file could be read, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            }
        }
    }

    /** Redraws the rows when the service moves to another track or changes its state. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is null until a playlist has been shown, so service broadcasts that
            // arrive before then are ignored.
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547612_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (savedInstanceState != null) {
            // The keys, and the array order (title, artist, album, year, shoutcast, description),
            // must match onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastHtml");
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoYear = info[3];
            trackInfoShoutcast = info[4];
            trackInfoDescription = info[5];
        }
        // A saved playlist of any age is loaded; PLAYLIST_NOT_LOADED then expands the arrays.
        startService(Audio547612_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding follows the visible lifetime: it happens here and is undone in onStop. The
        // result is kept so that onStop unbinds only when binding succeeded.
        serviceBound = bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receivers are registered here and unregistered in onStop, so broadcasts sent while
        // the screen is stopped are not delivered to it.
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
            audioService = null;
        }
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled before the screen goes away, and its track is dropped.
        if (infoTask != null)
            infoTask.cancel(true);
        clearLoadingState();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LastHtml", lastBadHtml);
        // Saved in the same order that onCreate reads it back.
        outState.putStringArray("TrackInfo", new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription });
    }

    /** Asks the manager to build the playlist from the track arrays and to save it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio547612/playlist_0";
        expander.ownerClassName = getClass().getName();
        // The manager expands the playlist it holds, so it gets the expander's empty list first.
        Audio547612_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent expandIntent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Audio547612_PlaylistManager.class);
        // The manager receives the resource ids of the four track arrays, not their contents.
        expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio547612_track_files);
        expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio547612_track_titles);
        expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio547612_track_descriptions);
        expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio547612_track_types);
        expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // Saving right after expanding writes PLAYLIST_FILE, so a later start loads that file
        // instead of expanding again.
        expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    private void showPlaylist(Playlist loaded) {
        // A null playlist (nothing current in the manager) leaves the screen as it was.
        if (loaded == null)
            return;
        playlist = loaded;
        // Each playlist gets a new adapter. This screen is passed as the context and as both the
        // click and the context menu listener.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547612));
    }

    @Override
    public void onItemClick(int position) {
        // Taps are ignored until a playlist is shown and the service is bound, and also for
        // positions outside the playlist.
        if (playlist == null || !playlist.isValidIndex(position) || audioService == null)
            return;
        // The index is set on the playlist before the playlist goes to the service, and it is also
        // sent as TRACK_INDEX with the play action the service reports.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev614087.app989995.extra.TRACK_INDEX", position);
        startService(intent);
        // Redraws the rows at once instead of waiting for the service's broadcast.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The item id carries the row position, which onContextItemSelected uses to pick the
        // track; for example, a long press on the third row gives id 2.
        menu.add(MENU_GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MENU_GROUP_GET_TRACK_INFO || playlist == null)
            return super.onContextItemSelected(item);
        // The lookup itself starts in onPrepareDialog, which runs when showDialog is called.
        pendingTrack = playlist.getItem(item.getItemId());
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog abandons the lookup. removeDialog drops the
                    // cached dialog, so the next request builds a fresh one.
                    if (infoTask != null)
                        infoTask.cancel(true);
                    clearLoadingState();
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // A new view is inflated each time this dialog is created, and bindTrackInfo and
            // resetTrackInfoView act on it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing clear the flag, so a recreated screen does not
                            // bind or show old info.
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
     * Starts the lookup of the pending track's info: a live stream's status page
     * (TrackInfoDownloadListener), an asset's tags or a remote track's page (TrackInfoLoadedCallback).
     * A stream that gave no status page before shows the item's own info (ShowTrackInfoRunnable); an
     * asset that cannot be opened, or no pending track (the lookup went with an earlier instance of
     * the screen), ends in the failure toast (TrackInfoErrorRunnable).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // onPrepareDialog runs on every showDialog, after onCreateDialog has made
            // trackInfoView, so the info is bound each time the dialog opens.
            bindTrackInfo();
            return;
        }
        if (id != DIALOG_GETTING_TRACK_INFO)
            return;
        AudioItem item = pendingTrack;
        if (item == null) {
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (item.type.isLiveStream()) {
            // For a stream whose earlier lookup found no status page, the download is skipped and
            // the item's own info is shown.
            if (item.uri.equals(lastBadHtml)) {
                handler.post(new ShowTrackInfoRunnable(this, item));
            } else {
                Downloader task = new Downloader(new TrackInfoDownloadListener(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            try {
                AlbumArtTask task = new AlbumArtTask(new TrackInfoLoadedCallback(this, item));
                infoTask = task;
                // The asset path is the playlist folder plus the item's uri; for example, folder
                // "songs" and uri "one.mp3" open "songs/one.mp3". The task closes the descriptor
                // when it finishes.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                // Opening failed and no task runs, so the state is cleared and the failure is
                // reported.
                clearLoadingState();
                handler.post(new TrackInfoErrorRunnable(this));
            }
        } else {
            // Tracks that are neither live streams nor assets are looked up by their uri with
            // HtmlInfoTask.
            HtmlInfoTask task = new HtmlInfoTask(new TrackInfoLoadedCallback(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /** Shows a live stream's info: its song on air and its server's listener counts, if any. */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        clearLoadingState();
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // TrackMetadata.empty() is compared by identity, so only that shared instance counts as no
        // metadata. In that case only the title and description are shown.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            // Any nonzero status reads as online. These lines build one text for the shoutcast
            // section.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Live streams have no tags here, so the tag sections are emptied, which hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // The flag is set before showDialog so that the bind in onPrepareDialog fills the view.
        showingTrackInfo = true;
        resetTrackInfoView();
        showDialog(DIALOG_TRACK_INFO);
    }

    /** Drops the finished or abandoned lookup and its track. */
    void clearLoadingState() {
        // Called when a lookup ends, is cancelled or the screen is destroyed, so that the next
        // lookup starts clean.
        infoTask = null;
        pendingTrack = null;
    }

    /** Scrolls the track info back to its top, for the next track's info. */
    void resetTrackInfoView() {
        if (trackInfoView != null)
            trackInfoView.scrollTo(0, 0);
    }

    /** Fills the track info dialog from the trackInfo fields while it is to be shown. */
    void bindTrackInfo() {
        // Nothing is bound while no info is to be shown, or before the dialog view exists.
        if (!showingTrackInfo || trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        bindSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        bindSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        bindSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        bindSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        bindSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    /** A section's heading, line and text show only when its value is not empty. */
    private void bindSection(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when the section is hidden, so no value from an earlier track stays
        // in the view.
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached is left to the shared checker, given this screen and
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Uses the same parent array as Activity000.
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
        return getString(R.string.Audio547612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    static final class TrackInfoDownloadListener implements Downloader.Listener {
        private final Audio547612 activity;
        private final AudioItem item;

        TrackInfoDownloadListener(Audio547612 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDownloaded(TrackMetadata metadata) {
            // A downloaded status page goes to showTrackInfo, which closes the progress dialog and
            // shows the stream info.
            this.activity.showTrackInfo(this.item, metadata);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only these two errors mark the url, so later lookups for it skip the download. Other
            // errors leave lastBadHtml as it was.
            if (errorCode == Downloader.ERROR_NO_PAGE || errorCode == Downloader.ERROR_NOT_STATUS_PAGE)
                this.activity.lastBadHtml = url;
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        private final Audio547612 activity;
        private final AudioItem item;

        TrackInfoLoadedCallback(Audio547612 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Handles asset tags and remote pages. A null TrackInfo (an unreadable file) still
            // opens the dialog, with only the title and description.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.clearLoadingState();
            this.activity.trackInfoTitle = this.item.title;

            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }

            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;

            // This bind fills the view only if showingTrackInfo is still true from an earlier
            // show; the bind in onPrepareDialog during showDialog fills it in every case.
            this.activity.bindTrackInfo();

            this.activity.showingTrackInfo = true;
            this.activity.resetTrackInfoView();
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        private final Audio547612 activity;
        private final AudioItem item;

        ShowTrackInfoRunnable(Audio547612 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Posted from onPrepareDialog for a stream already recorded in lastBadHtml; it shows
            // only the item's title and description.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.clearLoadingState();
            this.activity.resetTrackInfoView();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.bindTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        private final Audio547612 activity;

        TrackInfoErrorRunnable(Audio547612 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes only the progress dialog; the track info fields are left as they were.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            Toast.makeText(
                this.activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
}
