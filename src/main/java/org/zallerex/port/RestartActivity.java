/*
 * Relaunches GameActivity in a fresh task with the incoming intent's extras, first killing the
 * process named by "restartPid", then starts it after 250 ms and finishes.
 */
package org.zallerex.port;

public final class RestartActivity extends android.app.Activity {
    @Override public void onCreate(android.os.Bundle state) {
        super.onCreate(state);
        final android.content.Intent next = new android.content.Intent(getIntent())
                .setClass(this, GameActivity.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int owner = next.getIntExtra("restartPid", 0);
        next.removeExtra("restartPid");
        // Skips zero, negative or its own process id.
        if (owner > 0 && owner != android.os.Process.myPid()) android.os.Process.killProcess(owner);
        new android.os.Handler().postDelayed(() -> { startActivity(next); finish(); }, 250);
    }
}
