package org.zallerex.port.launcher;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/** What a game port adds to the launcher: its settings, actions, warnings and paths. */
public interface PortHooks {
    boolean decodesOriginalTextures(String absolutePath);

    void addLauncherActions(Activity activity, LinearLayout panel);

    /** A warning for the chosen renderer on this device, or null when there is none. */
    String rendererWarning(Context context, String renderer, String openGlRenderer,
        String vulkanDevice);

    String logFile(Context context, String renderer);

    void migrate(Context context);
}
