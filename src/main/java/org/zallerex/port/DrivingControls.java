package org.zallerex.port;

import android.view.MotionEvent;
import android.view.View;

/** The on-screen driving controls, shown only in a race while enabled. */
final class DrivingControls extends View {
    DrivingControls(GameActivity activity, TouchMenuController menu) {
        super(activity);
        setVisibility(GONE);
    }

    /** True when the touch is the controls'; others go on to the menu or the engine. */
    boolean handleMotion(MotionEvent event) {
        return false;
    }
}
