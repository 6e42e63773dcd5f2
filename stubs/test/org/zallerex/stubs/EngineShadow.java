/*
 * Replaces GameActivity's native engine calls under Robolectric with no engine behind them: every
 * void call only appends a line to calls, and every query returns the value a test last stored in
 * the matching static field, ignoring any coordinates it is given; nativeReplaySelect alone both
 * records and answers. Only reading the replay state advances frame, and reset restores the
 * defaults and clears calls.
 */
package org.zallerex.stubs;

import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.zallerex.port.GameActivity;

/**
 * Stand-in for the native Zallerex engine behind GameActivity, for Robolectric. It keeps the state
 * that a run may set (scene id, replay state, UI frame counter, rumble, hit-test answers, whether
 * text is wanted) and records every call it receives, in order, as a line of text that a run can
 * print. Each frame's read of the replay state counts one UI frame. It has no game logic.
 */
@Implements(GameActivity.class)
public class EngineShadow extends ShadowActivity {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static volatile int scene;
    public static volatile int replayState;
    public static volatile int rumble;
    public static volatile long frame;
    public static volatile int menuControl;
    public static volatile int replayKey;
    public static volatile boolean profileHit;
    public static volatile boolean raceMenuHit;
    public static volatile boolean replaySelected;
    public static volatile boolean textWanted;
    /** The settings entry's bounds {x, y, width, height} as fractions of the view. */
    public static volatile float[] settingsEntry;

    public static void reset() {
        calls.clear();
        scene = -1;
        replayState = rumble = menuControl = replayKey = 0;
        frame = 0;
        profileHit = raceMenuHit = replaySelected = textWanted = false;
        settingsEntry = new float[] {0.04f, 0.61f, 0.56f, 0.055f};
    }

    /** The recorded calls whose line starts with prefix. */
    public static List<String> received(String prefix) {
        List<String> result = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) if (call.startsWith(prefix)) result.add(call);
        }
        return result;
    }

    private static void record(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            if (line.length() > 0) line.append(' ');
            line.append(part instanceof float[] ? Arrays.toString((float[]) part) : part);
        }
        calls.add(line.toString());
    }

    @Implementation protected static void nativeStart(String game, String renderer, String log, boolean textures) { record("start", game, renderer, log, textures); }
    @Implementation protected static void nativeSurface(Surface surface) { record("surface", surface != null); }
    @Implementation protected static void nativeOption(String key, String value) { record("option", key, value); }
    @Implementation protected static int nativeReplayState() { frame++; return replayState; }
    @Implementation protected static int nativeRumble() { return rumble; }
    @Implementation protected static void nativeText(String text) { record("text", text); }
    @Implementation protected static void nativeSteeringDigital(boolean digital) { record("steeringDigital", digital); }
    @Implementation protected static void nativeController(int buttons, float lx, float ly, float rx, float ry, float lt, float rt) {
        record("controller", "0x" + Integer.toHexString(buttons), lx, ly, rx, ry, lt, rt);
    }
    @Implementation protected static void nativeDriving(boolean active) { record("driving", active); }
    @Implementation protected static void nativeSettingsCaption(String caption) { record("caption", caption); }
    @Implementation protected static float[] nativeSettingsEntry() { return settingsEntry; }
    @Implementation protected static void nativePointer(float x, float y, boolean relative) { record("pointer", x, y, relative); }
    @Implementation protected static void nativeButton(boolean down) { record("button", down); }
    @Implementation protected static void nativeRightButton(boolean down) { record("rightButton", down); }
    @Implementation protected static int nativeMenuControl(float x, float y) { return menuControl; }
    @Implementation protected static void nativeEditorTransform(float px, float py, float scale, float ax, float ay) { record("editorTransform", px, py, scale, ax, ay); }
    @Implementation protected static void nativeWheel(int delta) { record("wheel", delta); }
    @Implementation protected static boolean nativeReplaySelect(int key) { record("replaySelect", key); return replaySelected; }
    @Implementation protected static void nativeKey(int key, boolean down) { record("key", key, down); }
    @Implementation protected static void nativeGamepad(int button, boolean down) { record("gamepad", "0x" + Integer.toHexString(button), down); }
    @Implementation protected static long nativeUiFrame() { return frame; }
    @Implementation protected static void nativeMenuOption(int direction) { record("menuOption", direction); }
    @Implementation protected static void nativeMenuScroll(int notches) { record("menuScroll", notches); }
    @Implementation protected static boolean nativeProfileHit(float x, float y) { return profileHit; }
    @Implementation protected static int nativeUiScene() { return scene; }
    @Implementation protected static boolean nativeRaceMenuSelect(float x, float y) { return raceMenuHit; }
    @Implementation protected static boolean nativeTextEditorWanted() { return textWanted; }
    @Implementation protected static void nativeCancelInput() { record("cancelInput"); }
    @Implementation protected static int nativeReplayPoint(float x, float y) { return replayKey; }
}
