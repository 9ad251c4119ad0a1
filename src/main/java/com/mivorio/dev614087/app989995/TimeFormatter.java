/*
 * Turns a millisecond count into control-bar clock text through one stateless static method.
 */
package com.mivorio.dev614087.app989995;

import java.util.Locale;

/** Formats a playback time for the control bar. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on; a negative time (unknown) reads 0:00.
     * For example 65000 gives "1:05" and 3725000 gives "1:02:05".
     */
    static String format(int millis) {
        // Truncates to whole seconds, so 1999 gives 0:01, and zero or negative input becomes 0.
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
