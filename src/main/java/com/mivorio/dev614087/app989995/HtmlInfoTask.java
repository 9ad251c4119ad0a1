/*
 * Fetches a remote page on a background thread and turns its title and a few meta tags into a
 * TrackInfo. doInBackground opens the connection and gives up with null on any answer other than
 * 200, on a type that is not HTML, or on an IOException. Otherwise it reads the text through
 * LoaderTask.readText and hands it to parse, which scans the meta tags with regular expressions
 * and resolves the og:image address against the page URL. The result reaches a LoaderTask.Callback
 * through the base onPostExecute, or a TrackInfoCallback, depending on which constructor built the
 * task.
 */
package com.mivorio.dev614087.app989995;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what the web page of a remote track tells about it: the page title, the meta tags named
 * artist, album and year, and the og:image picture.
 */
final class HtmlInfoTask extends LoaderTask<String, TrackInfo> {
    /**
     * DOTALL lets a title that spans several lines match. The lazy group stops at the first
     * closing tag, and parse uses only the first match.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches one name=value pair. The value sits in group 2 when double-quoted, in group 3 when
     * single-quoted and in group 4 when bare, so exactly one of them takes part in each match.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final TrackInfoCallback trackInfoCallback;

    HtmlInfoTask(LoaderTask.Callback callback) {
        super(callback);
        this.trackInfoCallback = null;
    }

    HtmlInfoTask(TrackInfoCallback trackInfoCallback) {
        super(null);
        this.trackInfoCallback = trackInfoCallback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String type = connection.getContentType();
            // The type test accepts any Content-Type that contains html, such as text/html;
            // charset=utf-8 or application/xhtml+xml.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null
                    || !type.toLowerCase(Locale.US).contains("html"))
                return null;
            String html = readText(connection);
            // A task cancelled while reading yields null instead of parsing the page.
            return isCancelled() ? null : parse(url, html);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** The info of a page at the given address; a relative picture address is made absolute. */
    private static TrackInfo parse(URL page, String html) {
        Map<String, String> meta = new HashMap<>();
        Matcher tag = META.matcher(html);
        while (tag.find()) {
            String name = null;
            String content = null;
            Matcher attribute = ATTRIBUTE.matcher(tag.group());
            while (attribute.find()) {
                // Both name and property attributes supply the key, so a meta tag with property
                // og:image is stored under og:image. Keys are lower-cased, so NAME=Artist is found
                // as artist.
                String key = attribute.group(1).toLowerCase(Locale.US);
                String value = attribute.group(2) != null ? attribute.group(2)
                        : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                if (key.equals("name") || key.equals("property"))
                    name = value.toLowerCase(Locale.US);
                else if (key.equals("content"))
                    content = value;
            }
            // The first tag with a given key wins and a later duplicate is ignored. Content is
            // decoded from HTML entities and trimmed before it is stored.
            if (name != null && content != null && !meta.containsKey(name))
                meta.put(name, text(content));
        }
        Matcher title = TITLE.matcher(html);
        String imageUrl = value(meta, "og:image");
        if (imageUrl.length() > 0) {
            try {
                imageUrl = new URL(page, imageUrl).toString();
            } catch (IOException e) {
                imageUrl = "";
            }
        }
        return new TrackInfo(title.find() ? text(title.group(1)) : "", value(meta, "artist"),
                value(meta, "album"), value(meta, "year"), imageUrl);
    }

    private static String value(Map<String, String> meta, String name) {
        String value = meta.get(name);
        return (value != null) ? value : "";
    }

    private static String text(String html) {
        return Html.fromHtml(html).toString().trim();
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        super.onPostExecute(result);
        if (trackInfoCallback != null)
            trackInfoCallback.onTrackInfo(result);
    }
}
