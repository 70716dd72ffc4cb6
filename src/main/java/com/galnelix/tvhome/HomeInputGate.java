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
        // Screen off blocks through screenOff until a screen-on, which sets a 700 ms settle period
        // or keeps a longer one that a power event set first.
        if (interactive) settleUntil = Math.max(settleUntil, now + 700);
    }

    boolean allow(boolean foreground, long now) {
        return foreground && !screenOff && now >= settleUntil;
    }
}
