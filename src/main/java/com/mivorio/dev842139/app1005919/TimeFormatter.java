/*
 * Formats a play position given in milliseconds as minutes and seconds, adding hours from one hour
 * on.
 */
package com.mivorio.dev842139.app1005919;

import java.util.Locale;

/**
 * Play times as a person reads them.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @return {@code m:ss}, or {@code h:mm:ss} from an hour on
     */
    static String format(int millis) {
        // Negative input counts as zero and partial seconds are dropped; Locale.US keeps the
        // digits ASCII. For example, 3725000 gives 1:02:05 and 65000 gives 1:05.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
