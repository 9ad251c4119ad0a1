package com.mivorio.dev614087.app989995;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only records the screen
 * views that the screens report, in this process.
 */
public final class Analytics {
    private static final List<String> screenViews = new ArrayList<>();

    private Analytics() {
    }

    public static synchronized void logScreenView(String title, String type) {
        screenViews.add(type + ": " + title);
    }
}
