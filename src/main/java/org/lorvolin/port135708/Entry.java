package org.lorvolin.port135708;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    /**
     * AV-PORT hook: runs the update check; a failing check is only logged.
     */
    public static void show(Activity activity) {
        // Only RuntimeException is caught, so an Error thrown by the check still reaches the
        // caller.
        try {
            s.g(activity);
        } catch (RuntimeException ex) {
            // An update prompt must never block the game from starting.
            Log.w("AV-PORT-135708", "Update check unavailable", ex);
        }
    }
}
