/*
 * Background download service built on IntentService. onHandleIntent runs one queued download at a
 * time on a worker thread, while onStartCommand runs on the main thread and can act on a cancel
 * intent at once. The two threads share the volatile fields: the worker writes sourceUri and
 * timestamp, and onStartCommand reads them to decide whether a cancel applies. Each step is
 * reported through a local broadcast that carries the request's extras. These are DOWNLOADING,
 * then PROGRESS from ProgressTracker, then DOWNLOADED, ERROR or CANCELLED.
 */
package com.mivorio.dev614087.app989995;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	volatile ProgressTracker progressListener;
	LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a matching cancel or by onDestroy. The worker reads it once the
	 * download call returns.
	 */
	private volatile boolean cancelled;
	private volatile String sourceUri;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev614087.app989995.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.mivorio.dev614087.app989995.extra.TIMESTAMP", 0);
				boolean validTimestamp = true;
				// A zero timestamp on either side skips this check. Otherwise an older cancel is
				// ignored: if the current download has 200, a cancel with 150 does nothing, while
				// one with 200 or 250 stops it.
				if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
					validTimestamp = false;
				// A null URI cancels whatever is running. An empty URI matches nothing. Any other
				// URI must equal the download in progress.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && validTimestamp)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(sourceUri, intent);
					stopSelf();
				}
			}
		}

		// The cancel intent is still passed on, so it also goes into the worker queue, where
		// onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand has handled a cancel already; it reaches this queue only to be counted
		// as done, not to be run as a download.
		if ("com.mivorio.dev614087.app989995.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		sourceUri = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev614087.app989995.extra.TIMESTAMP", 0);
		String destPath = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev614087.app989995.extra.UNACCEPTABLE_MIME_TYPES");
		// If the extra is missing, the target file is overwritten by default.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app989995.extra.OVERWRITE", true);

		if (sourceUri == null || destPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Runs on the worker thread and blocks until the transfer ends, fails or is cancelled.
		File file = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Finish
		if (cancelled)
			broadcastCancelled(sourceUri, intent);
		else if (file != null)
			broadcastFileDownloaded(sourceUri, file.getAbsolutePath(), intent);
	}

	private File downloadFile(String sourceUri, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File file = null;
		if (sourceUri != null && destPath != null) {
			File destFile = new File(destPath);
			// When the destination is a directory, the file name is guessed from the URL. A null
			// guess throws instead of reporting an error broadcast.
			if (destFile.isDirectory()) {
				String destFileName = URLUtil.guessFileName(sourceUri, null, null);
				if (destFileName == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				destFile = new File(destFile, destFileName);
			}
			// When overwrite is false and the file exists, nothing is fetched. The existing file
			// is returned and reported as downloaded.
			if (overwrite || !destFile.exists()) {
				WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
						WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// A non-counted lock is freed by one release, whatever the number of
						// acquires. A failed acquire is only logged, and the download goes on
						// without the lock.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					broadcastDownloadingFile(sourceUri, destFile.getAbsolutePath(), originalIntent);
					// A fresh tracker is made for each download and holds its own copy of the
					// request intent. onStartCommand and onDestroy reach it through
					// progressListener to flag a cancel.
					progressListener = new ProgressTracker(sourceUri, new Intent(originalIntent));
					HttpDownloader.download(sourceUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
					file = destFile;
				} catch (IOException e) {
					e.printStackTrace();
					// On failure, file stays null, so onHandleIntent sends no DOWNLOADED broadcast
					// afterwards.
					broadcastError(sourceUri, e.getMessage(), originalIntent);
				} finally {
					if (wifiLock != null) {
						if (wifiLock.isHeld())
							wifiLock.release();
					}
				}
			} else
				file = destFile;
		}
		return file;
	}

	private void broadcastDownloadingFile(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app989995.FileDownloader.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied first, so the FROM_URI and TO_PATH set below take
		// precedence over any values with the same keys.
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev614087.app989995.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app989995.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev614087.app989995.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.mivorio.dev614087.app989995.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastFileDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app989995.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev614087.app989995.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app989995.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent);
		broadcastIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev614087.app989995.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app989995.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent);
		broadcastIntent.putExtra("com.mivorio.dev614087.app989995.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final class ProgressTracker implements HttpDownloader.ProgressListener {

		private String fromUri;
		/**
		 * Set through setTotalBytes and stays 0 until that is called. It is sent unchanged with
		 * every progress broadcast.
		 */
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressTracker(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		// 5% of the total size, but never less than 2 MiB
		@Override
		public final int computeChunkSize() {
			// For 100 MiB the chunk is 5 MiB. For 10 MiB, 5% is 0.5 MiB, so 2 MiB is used. A total
			// of 0 also gives 2 MiB. A product above the int range is clamped to Integer.MAX_VALUE
			// by the cast.
			return Math.max((int) ((double) this.totalBytes * 0.05), 2 * 1048576);
		}

		@Override
		public final boolean reportProgress(long progressBytes) {
			// No PROGRESS broadcast goes out once cancelled is set. The method then returns true,
			// so the caller can tell that a cancel was requested.
			if (!cancelled)
				broadcastProgress(this.fromUri, progressBytes, this.totalBytes, originalIntent);
			return cancelled;
		}
	}
}
