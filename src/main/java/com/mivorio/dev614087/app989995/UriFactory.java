/*
 * Stateless helpers that prepare a page's link before an intent hands it to another app.
 */
package com.mivorio.dev614087.app989995;

import android.net.Uri;

/** Builds the links that the web screen hands to other apps. */
final class UriFactory {
    private UriFactory() {
    }

    /**
     * A fresh copy of the link for an intent. The key names the app's own encoding of a link,
     * which is not decoded here: the link goes out as the page gave it.
     */
    static Uri rebuild(Uri uri, int key) {
        return uri.buildUpon().build();
    }

    /** A link that another app can open: surrounding blanks and inner spaces removed. */
    static Uri fix(Uri uri) {
        // Only plain spaces are escaped, after trimming: " a b " becomes "a%20b", while tabs or
        // other characters inside stay as they are.
        return Uri.parse(uri.toString().trim().replace(" ", "%20"));
    }
}
