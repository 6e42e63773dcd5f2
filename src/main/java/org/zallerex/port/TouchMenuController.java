/*
 * Keeps a Java-side model of the menu screen the native game shows and its highlighted row, and
 * turns touches, HUD taps and keys into key, mouse and gamepad events sent to native code. Events
 * go into the pending queue as signed codes, positive for press and negative for release, and pump
 * sends them one at a time with a delay after each. handleMotion follows a single touch and sorts
 * it into a tap, a long hold, a vertical swipe that scrolls, or a horizontal drag that either
 * drags the pointer or steps an option. syncNativeScene must be polled so the model takes on the
 * native scene number and can run the text-editor query deferred by a tap or by entering game
 * options. The generation counter lets cancelPending discard timers that were already posted.
 */
package org.zallerex.port;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import java.util.ArrayDeque;

final class TouchMenuController {
    /**
     * syncNativeScene copies nativeUiScene straight into screen, so these ids share the native
     * scene numbering.
     */
    private static final int MAIN = 0, EVENT = 1, SETUP = 2, TRACK = 3, CAR = 4;
    private static final int OPTIONS = 5, BROWSER = 6, PAUSE = 7, OTHER = 8, GAME = 9;
    private static final int ORIGINAL_CONTROLS = 11, GAME_OPTIONS = 12, CUSTOM = 10;
    private static final int LOADING = 13, READY = 14, INTRO_CONTROLLER = 15, CINEMATIC = 16, WRECKED = 17, FINISHED = 18;
    private static final int EDITOR = 19, REPLAY = 20, CREDITS = 21;
    /**
     * pump and cancelPending handle these special codes before anything else; any other code at or
     * above 0x00010000 goes out as a gamepad button using its low 16 bits, and smaller codes go to
     * nativeKey.
     */
    private static final int MOUSE_CLICK = 0x00020000;
    private static final int RIGHT_CLICK = 0x00040000;
    private static final int RACE_CONTINUE = 0x00030000;
    private static final int PAD_ACCEPT = 0x00011000;
    private static final int PAD_BACK = 0x00012000;
    private static final int PAD_START = 0x00010010;
    private static final int REPLAY_CLOSE = 0x00050000;

    private final GameActivity activity;
    /**
     * selection is the highlighted row; move keeps it within 0..count()-1.
     */
    private int screen = MAIN;
    private int selection;
    private boolean intro = true;
    /**
     * Starting at 1 means the first pad() sends MOUSE_CLICK rather than PAD_START, and it ends the
     * intro on that first call.
     */
    private int introSteps = 1;
    /**
     * True once in GAME but before the race is confirmed; in this state touches still go to this
     * controller. raceConfirmations counts the activations made while waiting.
     */
    private boolean awaitingRaceStart;
    private int raceConfirmations;
    /**
     * emitting stays true from a send until its delay runs out. active holds the signed code last
     * sent, so cancelPending can release a press that is still held.
     */
    private boolean emitting;
    private int active;
    private int generation;
    private final ArrayDeque<Integer> pending = new ArrayDeque<>();

    /**
     * Id of the one tracked touch, or -1 when none; other fingers are swallowed.
     */
    private int pointer = -1;
    private boolean holding;
    private boolean swiping;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    /**
     * Reference points for accumulating scroll and option deltas; each is reset to the current
     * position when consumed.
     */
    private float lastWheelY;
    private float lastOptionX;
    /**
     * Sampled once per touch at touch-down; forced to 0 on PAUSE.
     */
    private int gestureControl;
    /**
     * Carry movement that did not make a full step into the next move, so slow drags still add up
     * to steps.
     */
    private float wheelRemainder;
    private float optionRemainder;
    /**
     * Created once and reused, so removeCallbacks can find and cancel the posted instance.
     */
    private Runnable holdRunnable;
    /**
     * The deferred query is resolved in syncNativeScene once the native UI frame counter reaches
     * editorQueryFrame + 2.
     */
    private boolean editorQueryPending;
    private long editorQueryFrame;

    TouchMenuController(GameActivity activity) {
        this.activity = activity;
    }

    /**
     * Number of navigable rows per screen; 0 for screens with no row list, which turns move into a
     * no-op.
     */
    private int count() {
        return switch (screen) {
            case MAIN, EVENT, OTHER -> 7;
            case SETUP -> 9;
            case TRACK -> 11;
            case CAR -> 16;
            case OPTIONS -> 6;
            case BROWSER -> 5;
            case PAUSE -> 4;
            case ORIGINAL_CONTROLS -> 3;
            case GAME_OPTIONS -> 16;
            default -> 0;
        };
    }

    /**
     * The release is the negated code, so key must be positive for the sign to mean press.
     */
    private void pulse(int key) {
        pending.add(key);
        pending.add(-key);
        pump();
    }

    void onHudTap(int side) {
        // Side 1 maps to gamepad bit 0x8000 and any other value to 0x4000.
        pulse(0x00010000 | (side == 1 ? 0x8000 : 0x4000));
    }

    /**
     * During the intro this queues the press and release itself instead of calling pulse, so it
     * can also record the intro as seen before pumping.
     */
    private void pad() {
        if (intro) {
            int key = introSteps++ == 0 ? PAD_START : MOUSE_CLICK;
            pending.add(key);
            pending.add(-key);
            if (introSteps >= 2) {
                intro = false;
                activity.markIntroSeen();
            }
            pump();
        } else {
            pulse(MOUSE_CLICK);
        }
    }

    /**
     * Example: pulse(MOUSE_CLICK) sends the press now, the release 140 ms later, and the next
     * queued event 50 ms after that release. Returns at once while a send is in its delay.
     */
    private void pump() {
        if (emitting || pending.isEmpty()) return;
        int code = pending.remove();
        int key = Math.abs(code);
        boolean down = code > 0;
        active = code;
        emitting = true;
        // Every special code is at or above 0x00010000, so these checks must come before the
        // generic gamepad branch.
        if (key == REPLAY_CLOSE) GameActivity.nativeReplaySelect(9); else
        if (key == RIGHT_CLICK) GameActivity.nativeRightButton(down); else
        if (key == RACE_CONTINUE) {
            GameActivity.nativeKey(32, down);
            GameActivity.nativeGamepad(0x00002000, down);
        } else
        if (key == MOUSE_CLICK) { GameActivity.nativePointer(lastX / activity.getWidth(), lastY / activity.getHeight(), false); GameActivity.nativeButton(down); }
        else if (key >= 0x00010000) GameActivity.nativeGamepad(key & 0xffff, down);
        else GameActivity.nativeKey(key, down);
        // Hold presses a little longer than releases, then emit the next queued event.
        int then = generation;
        // If cancelPending bumped generation in the meantime the callback does nothing, so an old
        // timer can neither clear emitting for a newer send nor pump a queue that was cleared.
        activity.getWindow().getDecorView().postDelayed(() -> {
            if (then != generation) return;
            emitting = false;
            active = 0;
            pump();
        }, down ? 140 : 50);
    }

    private void cancelPending() {
        generation++;
        pending.clear();
        // Only a positive active is a held press. REPLAY_CLOSE never gets a release, and the
        // release path mirrors pump's dispatch.
        if (active > 0 && active != REPLAY_CLOSE) {
            if (active == RIGHT_CLICK) GameActivity.nativeRightButton(false); else
            if (active == RACE_CONTINUE) { GameActivity.nativeKey(32, false); GameActivity.nativeGamepad(0x00002000, false); }
            else if (active == MOUSE_CLICK) GameActivity.nativeButton(false);
            else if (active >= 0x00010000) GameActivity.nativeGamepad(active & 0xffff, false);
            else GameActivity.nativeKey(active, false);
        }
        active = 0;
        emitting = false;
    }

    /**
     * Moves the highlight and, when emit is set, sends one up or down pulse per row moved; CAR
     * uses its own pair of codes. Example: on MAIN (7 rows) with selection 2, move(9, true) clamps
     * to 6 and queues four down pulses.
     */
    private void move(int next, boolean emit) {
        int n = count();
        if (intro || screen == CUSTOM || screen == GAME) return;
        if (n == 0) return;
        int target = Math.max(0, Math.min(n - 1, next));
        if (target == selection) return;
        int key = screen == CAR
            ? (target < selection ? 0x00010004 : 0x00010008)
            : (target < selection ? 0x00010001 : 0x00010002);
        int delta = Math.abs(target - selection);
        if (emit) { for (int i = 0; i < delta; i++) pulse(key); }
        selection = target;
        activity.syncMenu();
    }

    private void selectRow(int row, boolean emit) { move(row, emit); }

    private int rowAt(float x, float y) {
        if (screen == BROWSER) {
            if (y < activity.getHeight() * 0.72f) return -1;
            return Math.max(0, Math.min(4, (int) (x / activity.getWidth() * 5.0f)));
        }
        if (screen == CAR || screen == GAME || screen == CUSTOM) return -1;
        if (screen == ORIGINAL_CONTROLS) {
            if (y < activity.getHeight() * 0.45f) return 0;
            if (y > activity.getHeight() * 0.62f && y < activity.getHeight() * 0.70f) return 1;
            if (y > activity.getHeight() * 0.70f && y < activity.getHeight() * 0.78f) return 2;
            return -1;
        }
        if (screen == PAUSE) {
            if (x < activity.getWidth() * 0.30f || x > activity.getWidth() * 0.70f) return -1;
            int row = (int) ((y / activity.getHeight() - 0.34f) / 0.055f);
            return row >= 0 && row < count() ? row : -1;
        }
        if (x > activity.getWidth() * 0.70f) return -1;
        float top = screen == TRACK ? 0.285f : screen == SETUP ? 0.31f : 0.275f;
        float step = screen == TRACK ? 0.048f : 0.064f;
        int row = (int) ((y / activity.getHeight() - top) / step);
        return row >= 0 && row < count() ? row : -1;
    }

    /**
     * Confirms the current row and moves the model to the screen expected to follow. A differing
     * native scene reported to syncNativeScene replaces it.
     */
    private void activate(int row, boolean emit) {
        if (screen == CUSTOM) return;
        if (intro) { selection = 0; if (emit) pad(); return; }
        // A tapped row is selected silently first, so the following switch acts on it.
        if (row >= 0) selectRow(row, false);
        // On SETUP a tapped row sends a single gamepad pulse and leaves the screen unchanged.
        if (screen == SETUP && row >= 0 && emit) { pulse(0x00010008); return; }
        if (screen == OPTIONS && selection == 5) {
            screen = CUSTOM;
            activity.openPortSettings();
            return;
        }
        switch (screen) {
            case MAIN -> {
                if (selection == 0) screen = BROWSER;
                else if (selection == 1) screen = EVENT;
                else if (selection == 6) screen = OPTIONS;
                else screen = OTHER;
                selection = 0;
            }
            case EVENT -> { screen = selection == 3 ? SETUP : OTHER; selection = 0; }
            case SETUP -> { screen = TRACK; selection = 0; }
            case TRACK -> { screen = CAR; selection = 0; }
            case CAR -> {
                // Entering GAME starts the wait for race start with no confirmations counted.
                activity.prepareControllerForRace();
                screen = GAME; selection = 0; raceConfirmations = 0; awaitingRaceStart = true;
            }
            case OPTIONS -> { screen = selection == 3 ? ORIGINAL_CONTROLS : selection == 0 ? GAME_OPTIONS : OTHER; selection = 0; }
            case PAUSE -> {
                if (selection == 0) { screen = GAME; awaitingRaceStart = false; }
                else screen = OTHER;
            }
            // Once racing, confirm does nothing here: it returns before syncMenu and before any
            // pulse.
            case GAME -> { if (!awaitingRaceStart) return; raceConfirmations++; }
            default -> {}
        }
        activity.syncMenu();
        // With emit false only the model changes and nothing is sent.
        if (emit) pad();
        if (emit && screen == GAME_OPTIONS) {
            // A couple of UI frames later, ask the native side whether a text editor is wanted.
            editorQueryPending = true;
            editorQueryFrame = GameActivity.nativeUiFrame();
            activity.syncMenu();
        }
    }

    /**
     * Steps the model back one level, then pulses 0x1b, which is the same value, 27, that
     * onNativeKey treats as back. CUSTOM closes the settings with no pulse, and EDITOR and REPLAY
     * pulse without changing screen.
     */
    private void back() {
        if (screen == CUSTOM) { activity.closePortSettings(); return; }
        switch (screen) {
            case EVENT -> { screen = MAIN; selection = 0; }
            // Returns to row 3, the EVENT row whose activation leads to SETUP; ORIGINAL_CONTROLS
            // likewise returns to OPTIONS row 3.
            case SETUP -> { screen = EVENT; selection = 3; }
            case TRACK -> { screen = SETUP; selection = 0; }
            case CAR -> { screen = TRACK; selection = 0; }
            case OPTIONS -> { screen = MAIN; selection = 0; }
            case BROWSER -> { screen = MAIN; selection = 0; }
            case PAUSE -> { screen = GAME; selection = 0; }
            case GAME -> {
                // Before any confirmation, back leaves the pending race for CAR; otherwise it
                // opens PAUSE.
                screen = awaitingRaceStart && raceConfirmations == 0 ? CAR : PAUSE;
                selection = 0; raceConfirmations = 0; awaitingRaceStart = false;
            }
            case ORIGINAL_CONTROLS -> { screen = OPTIONS; selection = 3; }
            case GAME_OPTIONS -> { screen = OPTIONS; selection = 0; }
            case EDITOR, REPLAY -> { pulse(0x0000001b); return; }
            default -> { screen = MAIN; selection = 0; }
        }
        activity.syncMenu();
        pulse(0x0000001b);
    }

    private void sendPointer() {
        // PAUSE uses nativeRaceMenuSelect on release instead of pointer tracking.
        if (screen == PAUSE) return;
        GameActivity.nativePointer(activity.pointerX(lastX), activity.pointerY(lastY), false);
    }

    private void cancelHold() { if (holdRunnable != null) activity.getWindow().getDecorView().removeCallbacks(holdRunnable); }
    /**
     * Restarts a 500 ms long-press timer. If the touch is still down with no swipe or drag, the
     * timer sets holding and plays haptic feedback, and holding then keeps the release from
     * counting as a tap.
     */
    private void armHold() {
        cancelHold();
        if (holdRunnable == null) holdRunnable = () -> {
            if (pointer < 0 || swiping || dragging) return;
            holding = true;
            activity.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        };
        activity.getWindow().getDecorView().postDelayed(holdRunnable, 500);
    }

    /**
     * Turns horizontal travel since the last call into option steps. Example: density 2,
     * gestureControl 2 gives stepPx 64, so +150 px makes two nativeMenuOption(1) calls and leaves
     * 22 px. On CAR with control 0 the step doubles and the direction flips. Steps past the clamp
     * of 16 stay in the remainder for later calls.
     */
    private void stepOption(float x) {
        // gestureControl: 0 = none, 1 = pointer drag, 2 = option stepping
        boolean invertOptionGesture = screen == CAR && gestureControl == 0;
        float stepPx = activity.getResources().getDisplayMetrics().density * (invertOptionGesture ? 64 : 32);
        optionRemainder += x - lastOptionX;
        lastOptionX = x;
        int steps = Math.max(-16, Math.min(16, (int) (optionRemainder / stepPx)));
        for (int i = 0; i < Math.abs(steps); i++) {
            int direction = (steps > 0 ? 1 : -1) * (invertOptionGesture ? -1 : 1);
            GameActivity.nativeMenuOption(direction);
        }
        optionRemainder -= steps * stepPx;
    }

    /**
     * Returns false only during a live race; every other event is consumed.
     */
    boolean handleMotion(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) { cancelGesture(); return true; }
        // During a race touches go to the game instead of the touch menu.
        if (screen == GAME && !awaitingRaceStart) return false;

        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger is swallowed while one is tracked.
            if (pointer >= 0) return true;
            pointer = id;
            // Adds the offset between the event's raw and local coordinates, taken from its
            // primary pointer, to put this pointer in screen coordinates.
            downX = lastX = event.getX(index) + event.getRawX() - event.getX();
            downY = lastY = lastWheelY = event.getY(index) + event.getRawY() - event.getY();
            optionRemainder = wheelRemainder = 0.0f;
            lastOptionX = downX;
            holding = dragging = swiping = false;
            gestureControl = screen == PAUSE ? 0
                : GameActivity.nativeMenuControl(activity.pointerX(lastX), activity.pointerY(lastY));
            sendPointer();
            armHold();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // The action index is not meaningful for MOVE, so the tracked pointer is looked up; if
            // it has gone, the gesture is aborted.
            index = event.findPointerIndex(pointer);
            if (index < 0) { cancelGesture(); return true; }
        } else if (id != pointer) return true;

        boolean invertOptionGesture = screen == CAR && gestureControl == 0;
        if (action == MotionEvent.ACTION_MOVE) {
            // Screen coordinates of the tracked pointer.
            float x = event.getX(index) + event.getRawX() - event.getX();
            float y = event.getY(index) + event.getRawY() - event.getY();
            float totalX = x - downX, totalY = y - downY;
            // Touch slop of 16 dp, for example 32 px at density 2.
            float slop = activity.getResources().getDisplayMetrics().density * 16.0f;
            lastX = x; lastY = y;
            // Once a drag starts, the swipe and tap tests are never reached again for this touch.
            if (dragging) {
                if (gestureControl == 2 || invertOptionGesture) stepOption(x);
                else if (gestureControl == 1) sendPointer();
                return true;
            }
            // Checked before the drag test, so a mainly vertical move past slop always becomes a
            // swipe, and it stays one for the rest of the touch.
            if (!swiping && Math.abs(totalY) >= slop && Math.abs(totalY) > Math.abs(totalX)) {
                swiping = true;
                cancelHold();
            }
            if (swiping) {
                wheelRemainder += y - lastWheelY;
                lastWheelY = y;
                // 24 dp per wheel notch. Example: density 3 gives 72 px, so 150 px of travel
                // scrolls 2 and keeps 6 px.
                float notchPx = activity.getResources().getDisplayMetrics().density * 24.0f;
                int wheel = (int)(wheelRemainder / notchPx);
                if (wheel != 0) {
                    wheel = Math.max(-16, Math.min(16, wheel));
                    GameActivity.nativeMenuScroll(wheel);
                    wheelRemainder -= wheel * notchPx;
                }
                return true;
            }
            // Pointer-drag mode presses the native button here and releases it on lift; option
            // modes step at once. With control 0 outside CAR, the drag sends nothing.
            if (!dragging && Math.abs(totalX) >= slop && Math.abs(totalX) > Math.abs(totalY)) {
                dragging = true;
                cancelHold();
                if (invertOptionGesture) stepOption(x);
                else if (gestureControl == 1) { sendPointer(); GameActivity.nativeButton(true); }
                else if (gestureControl == 2) stepOption(x);
                return true;
            }
            sendPointer();
            // Small moves keep the native pointer following the finger; leaving slop on either
            // axis also cancels the hold.
            if (Math.abs(totalX) >= slop || Math.abs(totalY) >= slop) cancelHold();
            return true;
        }
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) return true;

        lastX = event.getX(index) + event.getRawX() - event.getX();
        lastY = event.getY(index) + event.getRawY() - event.getY();
        // The lift position is sent unless the touch swiped or stepped options.
        if (!swiping && (!dragging || gestureControl == 1)) sendPointer();
        cancelHold();
        if (dragging && gestureControl == 1) GameActivity.nativeButton(false);
        if (dragging && (gestureControl == 2 || invertOptionGesture)) stepOption(lastX);
        // Only a plain tap gets here. A profile hit opens the name editor and returns early,
        // skipping the editor query and the intro clearing.
        if (!swiping && !holding && !dragging) {
            if (GameActivity.nativeProfileHit(activity.pointerX(lastX), activity.pointerY(lastY))) {
                pointer = -1;
                activity.editPlayerName();
                return true;
            } else if (screen == FINISHED || screen == WRECKED) pulse(RACE_CONTINUE);
            else if (screen == INTRO_CONTROLLER || GameActivity.nativeUiScene() == INTRO_CONTROLLER)
                pulse(PAD_START);
            else if (screen == READY || awaitingRaceStart) pulse(13);
            else if (screen == PAUSE) {
                if (GameActivity.nativeRaceMenuSelect(activity.pointerX(lastX), activity.pointerY(lastY))) pulse(13);
            }
            else if (screen == CREDITS && activity.pointerX(lastX) >= 0.80f && activity.pointerY(lastY) >= 0.80f)
                pulse(0x0000001b);
            else { GameActivity.nativeButton(true); GameActivity.nativeButton(false); }
            // A couple of UI frames later, ask the native side whether a text editor is wanted.
            editorQueryPending = true;
            editorQueryFrame = GameActivity.nativeUiFrame();
            activity.syncMenu();
            // A tap ends the intro without calling pad.
            if (intro) { intro = false; activity.markIntroSeen(); }
        }
        pointer = -1;
        holding = dragging = swiping = false;
        return true;
    }

    /**
     * A negative scene means unknown and leaves the model as it is. A change drops the current
     * gesture and resets selection to row 0.
     */
    void syncNativeScene() {
        if (isCustom()) return;
        int nativeScene = GameActivity.nativeUiScene();
        if (nativeScene >= 0 && nativeScene != screen) {
            // The native side switched screens; drop any gesture in progress.
            cancelGesture();
            screen = nativeScene;
            selection = 0;
            editorQueryPending = false;
        }
        // Recomputed on every known scene, so a flag set by activate lasts only until a poll
        // reports a scene other than READY.
        if (nativeScene >= 0) awaitingRaceStart = nativeScene == READY;
        if (editorQueryPending && GameActivity.nativeUiFrame() >= editorQueryFrame + 2) {
            editorQueryPending = false;
            if (GameActivity.nativeTextEditorWanted()) activity.openTextEditor(); else activity.closeTextEditor();
        }
    }

    /**
     * Clears the queue before releasing a touch-held button, then tells native code to cancel
     * input.
     */
    void cancelGesture() {
        cancelHold();
        editorQueryPending = false;
        editorQueryFrame = 0;
        cancelPending();
        // Release the native button if a touch was still down.
        if (pointer >= 0) GameActivity.nativeButton(false);
        pointer = -1;
        holding = dragging = swiping = false;
        GameActivity.nativeCancelInput();
    }

    /**
     * Clearing first keeps queued pulses from interleaving with the pulse back() sends.
     */
    void onBack() { cancelGesture(); back(); }

    /**
     * Handles presses only. 27 always goes back; other keys are ignored while a pulse is queued or
     * still in its delay, and they only move or confirm the model with emit off. 38 and 37 move
     * up, 40 and 39 move down.
     */
    void onNativeKey(int key, boolean down) {
        if (!down) return;
        if (key == 27) { onBack(); return; }
        if (emitting || !pending.isEmpty()) return;
        if (key == 13) { activate(selection, false); return; }
        if (screen == CUSTOM) return;
        if (key == 38) move(selection - 1, false); else if (key == 40) move(selection + 1, false);
        else if (key == 37) move(selection - 1, false); else if (key == 39) move(selection + 1, false);
    }

    /**
     * Leaves screen for syncNativeScene to update.
     */
    void onPauseButton() { cancelPending(); selection = 0; awaitingRaceStart = false; activity.syncMenu(); }
    /**
     * 13 is the code onNativeKey treats as confirm.
     */
    void skipCinematic() { if (screen == CINEMATIC) pulse(13); }
    void sceneKey(int key) { if (screen == EDITOR || screen == REPLAY) pulse(key); }
    void editorRotate() { if (screen == EDITOR) pulse(RIGHT_CLICK); }
    // A non-zero result from the native replay hit test is the key to send.
    void replayPoint(float x, float y) {
        if (screen == REPLAY) { int k = GameActivity.nativeReplayPoint(x, y); if (k != 0) pulse(k); }
    }
    void replayAction(int key) {
        if (screen != REPLAY) return;
        // Queues only the press, with no release. pump turns it into nativeReplaySelect(9).
        if (key == 9) { pending.add(REPLAY_CLOSE); pump(); }
        else if (GameActivity.nativeReplaySelect(key)) pulse(13);
    }
    /**
     * While waiting for race start, activate(-1, true) in GAME counts a confirmation and sends a
     * confirm click through pad.
     */
    void onDrivingEnabled() { cancelPending(); screen = GAME; selection = 0; if (awaitingRaceStart) activate(-1, true); else activity.syncMenu(); }
    void onDrivingInput() { cancelPending(); awaitingRaceStart = false; activity.syncMenu(); }
    /**
     * syncNativeScene returns early while CUSTOM, so the screen stays put until onSettingsClosed
     * moves it back to the OPTIONS settings row.
     */
    void onPortSettings() { cancelGesture(); screen = CUSTOM; selection = 0; }
    void onSettingsClosed() { screen = OPTIONS; selection = 5; activity.syncMenu(); }
    boolean isCustom() { return screen == CUSTOM; }
    boolean isCinematic() { return screen == CINEMATIC; }
    int scene() { return screen; }
    boolean isEditor() { return screen == EDITOR; }
    boolean isReplay() { return screen == REPLAY; }
    boolean isOptions() { return screen == OPTIONS; }
    /**
     * READY also counts as in-game.
     */
    boolean inGame() { return screen == GAME || screen == PAUSE || screen == READY; }
    boolean isPaused() { return screen == PAUSE; }
    boolean awaitingRaceStart() { return awaitingRaceStart; }
    int raceConfirmations() { return raceConfirmations; }
    int selection() { return selection; }
}
