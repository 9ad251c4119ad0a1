/*
 * Streams one HTTP response body into a sibling .part file and moves it over the target only after
 * the whole body has arrived and the listener has not stopped it. download checks the status code
 * and the MIME type before reading anything. It asks the optional ProgressListener for the total
 * size and a chunk size, then calls reportProgress each time that many bytes have been written,
 * plus once more for any remainder. The finally block disconnects and deletes the .part file
 * whenever the download did not complete, whether through an exception or a cancel.
 */
package com.mivorio.dev614087.app989995;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads one URL to a file over HTTP, reporting progress in the listener's chunks. */
public final class HttpDownloader {

    /** Told the size, asked for the chunk size, and told the progress after each chunk. */
    public interface ProgressListener {
        /** The response's length in bytes, or -1 when the server gives none. */
        void setTotalBytes(long totalBytes);

        /** Bytes to read between two progress reports. */
        int computeChunkSize();

        /** Returns true when the download is to stop. */
        boolean reportProgress(long progressBytes);
    }

    private static final int TIMEOUT_MS = 30000;

    private HttpDownloader() {
    }

    /**
     * Fetches uri into file. The body goes to a ".part" file that replaces file only when the
     * whole body arrived; a cancelled or failed download leaves file as it was. A response whose
     * MIME type is in unacceptableMimeTypes, or one that is not 2xx, throws an IOException.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // The .part file sits beside the target, so the rename below stays within one directory.
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String mimeType = mimeTypeOf(connection.getContentType());
            // An answer without a Content-Type gives an empty type and skips this check. Each
            // entry is lower-cased before comparing, so an entry image/JPEG rejects image/jpeg.
            if (unacceptableMimeTypes != null && mimeType.length() > 0) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
                    }
                }
            }
            long totalBytes = connection.getContentLength();
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }
            // Without a listener the chunk size is Integer.MAX_VALUE. With one, a value below 1
            // becomes 1, so a report follows every read.
            int chunkSize = listener != null ? Math.max(1, listener.computeChunkSize()) : Integer.MAX_VALUE;

            boolean cancelled = false;
            long progressBytes = 0;
            long sinceReport = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    sinceReport += read;
                    // Example: a chunk size of 65536 with full 8192-byte reads gives a report
                    // after every eighth read. sinceReport restarts at zero after each report, so
                    // reports follow bytes written, not reads.
                    if (sinceReport >= chunkSize) {
                        sinceReport = 0;
                        if (listener.reportProgress(progressBytes)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            }
            // The bytes read since the last report are reported once more, so the listener sees
            // the final count unless it already stopped the download.
            if (!cancelled && listener != null && sinceReport > 0) {
                cancelled = listener.reportProgress(progressBytes);
            }
            if (!cancelled) {
                // A known length that was not reached means the body ended early, for example
                // after 4000 of 10000 bytes. The exception lets the finally block remove the
                // partial file.
                if (totalBytes >= 0 && progressBytes < totalBytes) {
                    throw new IOException("Download of " + uri + " ended after " + progressBytes + " of " + totalBytes + " bytes");
                }
                // Only a complete, uncancelled body gets here. The old file is removed first, then
                // the .part file takes its name.
                if (file.exists() && !file.delete()) {
                    throw new IOException("Unable to replace " + file);
                }
                if (!partFile.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                complete = true;
            }
        } finally {
            connection.disconnect();
            // Runs after cancels, HTTP or MIME errors, short bodies and failed renames alike, so
            // in each of these cases the .part file is deleted.
            if (!complete) {
                partFile.delete();
            }
        }
    }

    /** The type/subtype part of a Content-Type header, lower case; "" when there is none. */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }
        // Parameters after the semicolon are cut off, so " Text/HTML; charset=UTF-8" gives
        // text/html.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }
}
