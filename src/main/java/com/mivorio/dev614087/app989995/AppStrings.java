/*
 * Finds the app's name in two steps: first the label's resource id from the application info, then
 * the string for that id.
 */
package com.mivorio.dev614087.app989995;

import android.content.Context;

/** The app's own name, for the texts that mention it. */
final class AppStrings {
    private AppStrings() {
    }

    /** The resource id of the app's name (its label in the manifest). */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
