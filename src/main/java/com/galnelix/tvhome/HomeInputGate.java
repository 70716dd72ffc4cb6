package com.galnelix.tvhome;

// Blocks Home input while the screen is off and for a short settle period after power or screen changes.
final class HomeInputGate {
    private long settleUntil;
    private boolean screenOff;

    void power(long now) {
        // A power event blocks Home input for 1.8 s.
        settleUntil = now + 1800;
    }

    void screen(boolean interactive, long now) {
        screenOff = !interactive;
        // Screen off blocks indefinitely, until a screen-on sets a 700 ms settle period. A longer
        // settle that a power event set first is kept.
        settleUntil = interactive ? Math.max(settleUntil == Long.MAX_VALUE ? 0 : settleUntil, now + 700)
                : Long.MAX_VALUE;
    }

    boolean allow(boolean foreground, long now) {
        return foreground && !screenOff && now >= settleUntil;
    }
}
