package com.mivorio.dev614087.app989995;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The ad container is
 * hidden so that the screen's content takes its room.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdConfig.AdType.BANNER);
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdType type) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Reloads the ad after the screen comes back; no ad is shown, so nothing is reloaded. */
    public static void refresh() {
    }
}
