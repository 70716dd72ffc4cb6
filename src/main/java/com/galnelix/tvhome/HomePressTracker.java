/*
 * Detects double presses within a window; a matched pair resets, so a third press starts anew.
 */
package com.galnelix.tvhome;

final class HomePressTracker {
    private long previous = -1;

    boolean press(long now, int windowMillis) {
        boolean second = previous >= 0 && now >= previous && now - previous <= windowMillis;
        previous = second ? -1 : now;
        return second;
    }

    void reset() { previous = -1; }
}
