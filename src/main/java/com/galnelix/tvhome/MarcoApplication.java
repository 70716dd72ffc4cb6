package com.galnelix.tvhome;

import android.app.Application;

/** Application entry point that initializes diagnostics. */
public final class MarcoApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Diagnostics is ready before any activity or service of the process is created.
        Diagnostics.init(this);
    }
}
