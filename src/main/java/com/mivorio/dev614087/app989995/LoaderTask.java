/*
 * Gives the track info loaders a shared AsyncTask base. On the main thread, onPostExecute stores
 * the background result in metadata, and the Callback then reads it back through getMetadata.
 * readText is the shared helper that the subclasses use to turn an HTTP answer into a string.
 */
package com.mivorio.dev614087.app989995;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Base of the track info loaders that the screens hold and cancel: runs in the background and, once
 * done, tells its Callback on the main thread. A cancelled task tells nobody.
 */
abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The screens' completion callback: the finished task is handed back to read its result. */
    interface Callback {
        void onRequestCompleted(LoaderTask<?, ?> task);
    }

    private static final int MAX_PAGE = 64 * 1024;

    private final Callback callback;
    private Result metadata;

    LoaderTask(Callback callback) {
        this.callback = callback;
    }

    /** The task's result once it has finished; null when it found nothing. */
    Result getMetadata() {
        return metadata;
    }

    /** Reads at most the first 64 KB of an answer as text, in the charset it names (else UTF-8). */
    static String readText(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            // The size is checked before each read, so the text can pass 64 KB by less than one
            // 4096-byte buffer. A shorter stream ends the loop at end of stream.
            while (out.size() < MAX_PAGE && (n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        String charset = "UTF-8";
        String type = connection.getContentType();
        int at = (type != null) ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
        if (at >= 0) {
            // For text/html; charset="ISO-8859-1" this takes the text after charset= up to the
            // next semicolon, drops the quotes and trims it, giving ISO-8859-1.
            String named = type.substring(at + 8).split(";")[0].replace("\"", "").trim();
            try {
                if (Charset.isSupported(named))
                    charset = named;
            } catch (IllegalArgumentException e) {
                // an unknown name: read as UTF-8
            }
        }
        // Bytes that do not decode in the chosen charset, such as a multi-byte character cut at
        // the size limit, become replacement characters.
        return new String(out.toByteArray(), charset);
    }

    @Override
    protected void onPostExecute(Result result) {
        // The result is stored before the callback runs, so getMetadata called inside
        // onRequestCompleted already sees it.
        metadata = result;
        if (callback != null)
            callback.onRequestCompleted(this);
    }
}
