/*
 * Reads a live stream's status page in the background and parses it into a TrackMetadata.
 * doInBackground builds the page address from the stream address, fetches the page and passes it
 * to parse. It records an error code whenever it returns null. onPostExecute then reports to the
 * listener, if there is one: onError with that code, then onDownloaded with the result or an empty
 * one.
 */
package com.mivorio.dev614087.app989995;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's metadata from its server's status page ("/7.html" on the stream's host and
 * port). The page's body is one line: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title, separated by commas.
 */
final class Downloader extends LoaderTask<String, TrackMetadata> {

    /** Told the outcome of a status page read. */
    interface Listener {
        /** Always called last: the metadata, or TrackMetadata.empty() when it could not be read. */
        void onDownloaded(TrackMetadata metadata);

        /** Called first when the read failed, with the stream's address and one of the ERROR_ codes. */
        void onError(String url, int code);
    }

    /** The server answered with a page that is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or the read broke off. */
    static final int ERROR_CONNECTION = -2;
    /** The address is no web address or the server answered with an HTTP error. */
    static final int ERROR_NO_PAGE = -3;

    private static final String STATUS_PAGE = "/7.html";
    /**
     * Captures everything after the opening body tag, up to the first closing tag or the end of
     * the text, across lines and in any case.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String address;
    private int errorCode;

    /**
     * No listener is set, so onPostExecute only does its parent's work.
     */
    Downloader(LoaderTask.Callback callback) {
        super(callback);
        this.listener = null;
    }

    Downloader(Listener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        address = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(address);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE);
            connection = (HttpURLConnection) page.openConnection();
            // the server sends the page, not the stream, only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading may each take up to 15 s before an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any answer other than 200 counts as a missing page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            String html = readText(connection);
            // A cancelled task returns null without setting an error code.
            if (isCancelled())
                return null;
            TrackMetadata metadata = parse(html);
            if (metadata == null)
                errorCode = ERROR_NOT_STATUS_PAGE;
            return metadata;
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_PAGE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** The metadata of a status page; null when the page is none. */
    private static TrackMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find())
            return null;
        // The limit of 7 leaves commas in the title: "12,1,40,100,9,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] fields = body.group(1).split(",", 7);
        // Fewer than seven fields, or a non-number among the first six, means the page is not a
        // status page.
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Turns HTML entities in the title into plain text.
        String songTitle = Html.fromHtml(fields[6]).toString().trim();
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                songTitle);
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        super.onPostExecute(result);
        if (listener != null) {
            // The error code is set only on the paths that return null.
            if (result == null)
                listener.onError(address, errorCode);
            listener.onDownloaded(result != null ? result : TrackMetadata.empty());
        }
    }
}
