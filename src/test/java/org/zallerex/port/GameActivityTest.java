/*
 * Robolectric tests that drive GameActivity through GameScreen and check the text lines
 * EngineShadow records in calls. Each test sets engine state such as scene, replayState or rumble
 * in EngineShadow's static fields. It steps frames so the activity picks that state up, then sends
 * taps, keys, pad buttons or touches. Finally it compares the recorded lines or the activity's
 * fields. Helpers give shared starting points: past the intro on OPTIONS, or on the settings page.
 * Some tests build a second GameScreen to show that a setting carries over.
 */
package org.zallerex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zallerex.stubs.EngineShadow;

/**
 * mdpi makes one dp one pixel, so the pixel coordinates passed to touch match the dp layout
 * arithmetic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameActivityTest {
    /**
     * EngineShadow's fields are static and outlive a test, so they are reset before each one to
     * keep tests independent.
     */
    @Before
    public void reset() {
        EngineShadow.reset();
    }

    /** A first tap ends the intro; the engine then reports the OPTIONS scene. */
    private static GameScreen onOptions() {
        GameScreen screen = new GameScreen();
        screen.tap(.3f, .3f);
        // The scene is set only after the intro tap, and a frame is stepped so the activity sees
        // it before returning.
        EngineShadow.scene = 5;
        screen.frames(1);
        return screen;
    }

    private static GameScreen onSettingsPage() {
        GameScreen screen = onOptions();
        for (int i = 0; i < 5; i++) screen.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Five DPAD_DOWN presses reach row five, where the settings entry shows; this tap lands on
        // it and opens the full page.
        screen.tap(.3f, .635f);
        return screen;
    }

    private static PortSettingsView settings(GameScreen screen) {
        // The content view's first child is scanned for a PortSettingsView among its direct
        // children; the test fails if none is attached.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) screen.activity
            .findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof PortSettingsView) return (PortSettingsView) root.getChildAt(i);
        throw new AssertionError("no settings page");
    }

    @Test
    public void startHandsTheEngineTheLaunchSettings() {
        new GameScreen(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), GameActivity.class)
            .putExtra("part.zallerex.game", "/g").putExtra("option.renderer", "vulkan")
            .putExtra("logFile", "/l").putExtra("decodeTextures", true));
        // The first engine call carries the extras in a fixed order: game path, renderer, log
        // file, then the decode flag.
        assertEquals("start /g vulkan /l true", EngineShadow.calls.get(0));
        assertTrue(EngineShadow.calls.contains("option ui_scale 100"));
        assertTrue(EngineShadow.calls.contains("option render_scale 100"));
    }

    @Test
    public void tapOnAMenuRowIsAPointerMoveAndAClick() {
        GameScreen screen = new GameScreen();
        // Calls from building the screen are cleared, so subList(0, 4) holds only the tap: the
        // pointer sent twice, then a button press and release.
        EngineShadow.calls.clear();
        screen.tap(.3f, .4f);
        List<String> calls = EngineShadow.calls;
        assertEquals(List.of("pointer 0.3 0.4 false", "pointer 0.3 0.4 false", "button true", "button false"),
            calls.subList(0, 4));
    }

    @Test
    public void optionsRowFiveShowsTheEntryAndATapOpensTheSettingsPage() {
        GameScreen screen = onOptions();
        for (int i = 0; i < 5; i++) screen.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Each DPAD_DOWN reaches the engine as key 40 pressed, five in all.
        assertEquals(5, EngineShadow.received("key 40 true").size());
        assertTrue(EngineShadow.calls.contains("caption ADDITIONAL SETTINGS"));
        PortSettingsView page = settings(screen);
        assertFalse(page.isFull());
        screen.tap(.3f, .635f);
        assertTrue(page.isFull());
    }

    @Test
    public void aChangedRowIsKeptForTheNextGameScreen() {
        GameScreen screen = onSettingsPage();
        // One row down from the top is minigun cruise; RIGHT sets the field and sends the option
        // to the engine.
        screen.key(KeyEvent.KEYCODE_DPAD_DOWN);
        screen.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(screen.activity.minigunCruise);
        assertTrue(EngineShadow.calls.contains("option minigun_cruise 1"));
        // Rows 13 (steering sensitivity) and 7 (UI scale) change by key too.
        for (int i = 0; i < 12; i++) screen.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Twelve more rows down is row 13; one LEFT step leaves turn sensitivity at 9.
        screen.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(9, screen.activity.turnSensitivity);
        screen.key(KeyEvent.KEYCODE_ESCAPE);
        assertFalse(settings(screen).isFull());

        GameScreen next = new GameScreen();
        assertTrue(next.activity.minigunCruise);
        assertEquals(9, next.activity.turnSensitivity);
    }

    @Test
    public void keysMoveAndEscapeClosesTheSettingsPage() {
        GameScreen screen = onSettingsPage();
        PortSettingsView page = settings(screen);
        screen.key(KeyEvent.KEYCODE_DPAD_DOWN);
        screen.key(KeyEvent.KEYCODE_DPAD_DOWN);
        screen.key(KeyEvent.KEYCODE_DPAD_UP);
        screen.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(screen.activity.minigunCruise);
        screen.key(KeyEvent.KEYCODE_ESCAPE);
        assertFalse(page.isFull());
        // Back on OPTIONS with row 5 selected, the entry shows again.
        screen.frames(1);
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void gamepadAReachesTheEngineAsControllerBit() {
        GameScreen screen = new GameScreen();
        // Pressing A changes the first word of the latest controller frame from 0x10000 to
        // 0x11000, and releasing restores it.
        screen.pad(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN);
        List<String> frames = EngineShadow.received("controller ");
        assertTrue(frames.get(frames.size() - 1).startsWith("controller 0x11000 "));
        screen.pad(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP);
        frames = EngineShadow.received("controller ");
        assertTrue(frames.get(frames.size() - 1).startsWith("controller 0x10000 "));
    }

    @Test
    public void aRaceReachedThroughLoadingSteersThePadWithTheTurnSensitivity() {
        // Stored before the screen is built, so the new activity starts with 15.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("port", Context.MODE_PRIVATE).edit()
            .putInt("turn_sensitivity", 15).commit();
        GameScreen screen = new GameScreen();
        screen.tap(.3f, .3f);
        // After these scenes, ending in 9, a half-right stick reaches the engine as 0.75, not the
        // plain 0.5 seen at scene 0.
        for (int scene : new int[] {13, 14, 9}) {
            EngineShadow.scene = scene;
            screen.frames(1);
        }
        assertEquals("0.75", stick(screen));
        // Outside a race the stick is plain.
        EngineShadow.scene = 0;
        screen.frames(1);
        assertEquals("0.5", stick(screen));
    }

    /** The steering value the engine gets for the left stick pushed halfway right. */
    private static String stick(GameScreen screen) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, .5f);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
            0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        screen.activity.dispatchGenericMotionEvent(event);
        List<String> frames = EngineShadow.received("controller ");
        // A frame reads "controller", the word, then the axes, so index 2 is the steering value.
        return frames.get(frames.size() - 1).split(" ")[2];
    }

    @Test
    public void editorSceneShowsItsButtonsAndRotateIsARightClick() {
        GameScreen screen = new GameScreen();
        EngineShadow.scene = 19;
        screen.frames(1);
        // Rotate is the first of seven buttons between a quarter of the width and 104 dp from the right.
        float width = (1280 - 104 - 320 - 6 * 5) / 7f;
        screen.touch(android.view.MotionEvent.ACTION_DOWN, 320 + width / 2, 27);
        screen.touch(android.view.MotionEvent.ACTION_UP, 320 + width / 2, 27);
        screen.idle(300);
        assertEquals(List.of("rightButton true", "rightButton false"), EngineShadow.received("rightButton"));
    }

    @Test
    public void freeReplayCameraStopsWhenTheStickLiftsInsideTheDeadZone() {
        GameScreen screen = new GameScreen();
        EngineShadow.scene = 20;
        EngineShadow.replayState = 14 << 24;
        screen.frames(1);
        screen.touch(MotionEvent.ACTION_DOWN, 200, 400);
        // Moving 27.5 px right sends 0.5. Moving back to 5.5 px from the start and lifting there
        // must send a zero stick.
        screen.touch(MotionEvent.ACTION_MOVE, 227.5f, 400);
        screen.touch(MotionEvent.ACTION_MOVE, 205.5f, 400);
        screen.touch(MotionEvent.ACTION_UP, 205.5f, 400);
        List<String> frames = EngineShadow.received("controller ");
        assertEquals("controller 0x10000 0.5 0.0 0.0 0.0 0.0 0.0", frames.get(0));
        assertEquals("controller 0x10000 0.0 0.0 0.0 0.0 0.0 0.0", frames.get(frames.size() - 1));
    }

    @Test
    public void engineRumbleVibratesTheDeviceOnlyWhileDeviceVibrationIsOn() {
        GameScreen screen = new GameScreen();
        Vibrator vibrator = (Vibrator) screen.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A nonzero rumble reaches the vibrator on the next frame; after the toggle, the same
        // rumble leaves it idle.
        EngineShadow.rumble = 0xFFFF;
        screen.frames(1);
        assertTrue(shadowOf(vibrator).isVibrating());
        screen.activity.toggleDeviceVibration();
        screen.frames(1);
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
