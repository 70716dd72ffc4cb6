/*
 * Points the system screensaver at this app's own dream service while the ambient switch is on,
 * and puts back the previous screensaver once the switch is off. enabled reads the switch from the
 * "home" preferences and defaults to on. configure applies it, keeping a one-time snapshot of the
 * two secure settings in the preferences from SystemIntegration.prefs between the enabling call
 * and the disabling call.
 */
package com.galnelix.tvhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

final class AmbientIntegration {
    static boolean enabled(Context context) {
        return context.getSharedPreferences("home", Context.MODE_PRIVATE).getBoolean("ambient_enabled", true);
    }

    static void configure(Context context) {
        // Unless SystemIntegration.authorized returns true, no snapshot is taken and no setting is
        // changed.
        if (!SystemIntegration.authorized(context)) return;
        SharedPreferences preferences = SystemIntegration.prefs(context);
        try {
            if (enabled(context)) {
                // Remember the previous screensaver once so it can be restored when disabled.
                if (!preferences.contains("saved_dream")) {
                    // commit is synchronous, so the snapshot is stored before the settings below
                    // are overwritten; read saves a setting that was absent as "".
                    preferences.edit()
                            .putString("saved_dream", read(context, "screensaver_components"))
                            .putString("saved_dream_enabled", read(context, "screensaver_enabled"))
                            .commit();
                }
                Settings.Secure.putString(context.getContentResolver(), "screensaver_components",
                        context.getPackageName() + "/.MarcoDreamService");
                Settings.Secure.putInt(context.getContentResolver(), "screensaver_enabled", 1);
            } else if (preferences.contains("saved_dream")) {
                // nullable turns a saved "" back into null, so a setting that was absent before
                // enabling is written back as null rather than as an empty string.
                Settings.Secure.putString(context.getContentResolver(), "screensaver_components",
                        nullable(preferences.getString("saved_dream", "")));
                Settings.Secure.putString(context.getContentResolver(), "screensaver_enabled",
                        nullable(preferences.getString("saved_dream_enabled", "")));
                // Restored once, then forgotten: a screensaver chosen later in system settings
                // stays, and enabling again takes a fresh snapshot.
                preferences.edit().remove("saved_dream").remove("saved_dream_enabled").commit();
            }
        } catch (RuntimeException error) {
            // Any RuntimeException from the settings or preference calls, such as a refused
            // secure-settings write, is only logged, and whatever was already written stays in
            // place.
            Log.w("MarcoTVSystem", "Dream configuration unavailable", error);
        }
    }

    private static String read(Context context, String name) {
        String value = Settings.Secure.getString(context.getContentResolver(), name);
        return value == null ? "" : value;
    }

    private static String nullable(String value) {
        return value.isEmpty() ? null : value;
    }
}
