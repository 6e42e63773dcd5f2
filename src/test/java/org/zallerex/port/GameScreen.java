/*
 * Builds a GameActivity through Robolectric's activity controller and feeds it synthetic input:
 * touch events, key down/up pairs and gamepad-sourced key events. Time moves only when the test
 * advances the main looper, in fixed 16 ms steps by frames() or in any span by idle(), so tests
 * interleave input with those calls to let posted work and frame callbacks run. The constructor
 * finishes setup and two frames before returning, so every screen starts laid out and resumed.
 */
package org.zallerex.port;

import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Drives a GameActivity under the engine stand-in as a player would: taps, keys and frames. */
final class GameScreen {
    final ActivityController<GameActivity> controller;
    final GameActivity activity;

    GameScreen() {
        this(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class));
    }

    GameScreen(Intent intent) {
        // setup() takes the activity through create, start and resume and makes its window
        // visible; the two frames after it let first-frame work run before any input.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        frames(2);
    }

    /** Lets the given number of 16 ms frames pass. */
    void frames(int count) {
        // Each step advances the looper clock by 16 ms and runs what fell due, so frames(3) moves
        // 48 ms.
        for (int i = 0; i < count; i++) ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and metaState is 0; with one pointer, each call is
        // a single finger, and the event is recycled after the synchronous dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at a fraction of the game view's width and height. */
    void tap(float fx, float fy) {
        // For example, (.5, .9) on a 1280 by 720 view gives (640, 648).
        float x = fx * activity.getWidth(), y = fy * activity.getHeight();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void key(int code) {
        // Down and up go out back to back with no looper time between them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    void pad(int code, int action) {
        long now = SystemClock.uptimeMillis();
        // Unlike key(), only the given action is sent, so a test chooses when press and release
        // happen; the source is marked as a gamepad and the device id is fixed at 7.
        activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }
}
