package io.avm.r7;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the outside update-check library: it checks nothing and only logs that no update
 * service is reachable.
 */
public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("AV-PORT-135708", "No update service is reachable; the update check is skipped");
    }
}
