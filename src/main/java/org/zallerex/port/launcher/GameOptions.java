package org.zallerex.port.launcher;

import android.content.Context;

final class GameOptions {
    private GameOptions() {}

    /** The game language stored in the launcher's settings, else "system", as PortText.get takes it. */
    static String language(Context context) {
        return Launch.setting(context, "option.game_language", "system");
    }
}
