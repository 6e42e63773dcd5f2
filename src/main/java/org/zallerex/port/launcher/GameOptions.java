package org.zallerex.port.launcher;

import android.content.Context;

import java.io.IOException;

final class GameOptions {
    private GameOptions() {}

    /** The game language stored in the launcher's settings, else "system", as PortText.get takes it. */
    static String language(Context context) {
        try {
            return State.read(context, Launch.SETTINGS).getProperty("option.game_language", "system");
        } catch (IOException error) {
            Work.warn("Cannot read the launcher settings", error);
            return "system";
        }
    }
}
