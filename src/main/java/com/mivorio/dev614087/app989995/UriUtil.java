/*
 * Holds the stateless checks and rewrites the web screen applies to a link: whether it is the
 * app's own or a web link, dialer cleanup and readable text.
 */
package com.mivorio.dev614087.app989995;

import android.net.Uri;

/** What the web screen asks of a link. */
final class UriUtil {
    /** The scheme of the app's own links, which open one of its screens. */
    static final String APP_SCHEME = "mivorio";

    private UriUtil() {
    }

    static boolean isAppLink(Uri uri) {
        // String.equalsIgnoreCase returns false for a null scheme, as a relative link has, instead
        // of throwing.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** A tel: link with only the characters a dialer takes (digits, +, *, #, comma, semicolon). */
    static Uri normalizeTel(Uri uri) {
        // Spaces, dashes and brackets are dropped, so "tel:12 34-5" becomes "tel:12345".
        String number = uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", "");
        return Uri.parse("tel:" + number);
    }

    /** The link as a person reads it, with escapes decoded. */
    static String displayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A link shortened for a toast: no scheme for web links, no trailing slash. */
    static String formatForDisplay(String url) {
        String text = url.replaceFirst("^(?i)https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }
}
