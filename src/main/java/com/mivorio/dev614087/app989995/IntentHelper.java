/*
 * Builds and starts the intents through which links leave the web screen. Scheme links become
 * SENDTO or VIEW intents, app links are resolved by class name to one of the app's screens, and
 * plain URLs are viewed in another app.
 */
package com.mivorio.dev614087.app989995;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** The intents through which the web screen leaves for other apps, or for the app's screens. */
final class IntentHelper {
    private IntentHelper() {
    }

    /** An intent for a scheme link: sms and smsto links go to a messaging app. */
    static Intent createIntent(Uri uri, String scheme) {
        // SENDTO with an sms or smsto uri starts a message to the number the uri holds.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen that an app link (mivorio://ClassName) names. False when the app has no
     * such screen.
     */
    static boolean handleUri(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null) {
            return false;
        }
        try {
            // The host is taken as a class name under the package name: for host SettingsActivity,
            // the class loaded is the package name plus .SettingsActivity. A class that is not an
            // Activity is refused.
            Class<?> screen = Class.forName(activity.getPackageName() + "." + name);
            if (!Activity.class.isAssignableFrom(screen)) {
                return false;
            }
            activity.startActivity(new Intent(activity, screen));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Views the URL in another app; throws ActivityNotFoundException when none takes it. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, since there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
