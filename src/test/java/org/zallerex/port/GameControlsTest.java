package org.zallerex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.zallerex.stubs.EngineShadow;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameControlsTest {
    /** Default button centres at 1280x720. */
    private static final float[] GAS = {1126.4f, 547.2f}, NITRO = {1126.4f, 338.4f}, PAUSE = {1216f, 64.8f};
    private final File playerName = new File("/sdcard/Zallerex/userdata/player-name");

    @Before
    public void reset() {
        EngineShadow.reset();
    }

    @After
    public void removePlayerName() {
        playerName.delete();
    }

    /** A game screen past the intro (one tap on the main menu) in the given engine scene. */
    private static GameScreen inScene(int scene) {
        GameScreen screen = new GameScreen();
        screen.tap(.3f, .3f);
        screen.idle(400);
        EngineShadow.scene = scene;
        screen.frames(1);
        EngineShadow.calls.clear();
        return screen;
    }

    private static String lastController() {
        List<String> frames = EngineShadow.received("controller ");
        return frames.get(frames.size() - 1);
    }

    @Test
    public void gasHeldWhileSlidingOntoNitro() {
        GameScreen screen = inScene(9);
        screen.touch(MotionEvent.ACTION_DOWN, GAS[0], GAS[1]);
        assertEquals("controller 0x10000 0.0 0.0 0.0 0.0 0.0 1.0", lastController());
        assertTrue(EngineShadow.calls.contains("steeringDigital true"));
        assertTrue(EngineShadow.calls.contains("driving true"));
        screen.touch(MotionEvent.ACTION_MOVE, NITRO[0], NITRO[1]);
        assertEquals("controller 0x11000 0.0 0.0 0.0 0.0 0.0 1.0", lastController());
        screen.touch(MotionEvent.ACTION_UP, NITRO[0], NITRO[1]);
        assertEquals("controller 0x10000 0.0 0.0 0.0 0.0 0.0 0.0", lastController());
        // Steering buttons are digital: left is full lock to the left.
        screen.touch(MotionEvent.ACTION_DOWN, 102.4f, 561.6f);
        assertEquals("controller 0x10000 -1.0 0.0 0.0 0.0 0.0 0.0", lastController());
        screen.touch(MotionEvent.ACTION_UP, 102.4f, 561.6f);
    }

    @Test
    public void pauseHudAndCinematicTaps() {
        GameScreen screen = inScene(9);
        screen.touch(MotionEvent.ACTION_DOWN, PAUSE[0], PAUSE[1]);
        screen.touch(MotionEvent.ACTION_UP, PAUSE[0], PAUSE[1]);
        assertEquals(List.of("key 27 true", "key 27 false"), EngineShadow.received("key 27"));
        assertTrue(EngineShadow.received("button").isEmpty());
        screen.tap(.5f, .9f);
        screen.idle(400);
        screen.tap(.08f, .1f);
        screen.idle(400);
        assertEquals(List.of("gamepad 0x4000 true", "gamepad 0x4000 false", "gamepad 0x8000 true", "gamepad 0x8000 false"),
            EngineShadow.received("gamepad"));
        // A finger held on the radar looks back until it lifts.
        EngineShadow.calls.clear();
        screen.touch(MotionEvent.ACTION_DOWN, 102.4f, 72f);
        screen.idle(1000);
        assertEquals(List.of("gamepad 0x8000 true"), EngineShadow.received("gamepad"));
        screen.touch(MotionEvent.ACTION_UP, 102.4f, 72f);
        screen.idle(400);
        assertEquals(List.of("gamepad 0x8000 true", "gamepad 0x8000 false"), EngineShadow.received("gamepad"));

        EngineShadow.scene = 16;
        screen.frames(1);
        EngineShadow.calls.clear();
        screen.tap(.5f, .5f);
        screen.idle(400);
        assertEquals(List.of("key 13 true", "key 13 false"), EngineShadow.received("key"));
    }

    @Test
    public void firstTouchWhileWaitingForTheStartConfirmsIt() {
        GameScreen screen = inScene(14);
        screen.touch(MotionEvent.ACTION_DOWN, GAS[0], GAS[1]);
        assertTrue(EngineShadow.calls.contains("button true"));
        assertEquals("controller 0x10000 0.0 0.0 0.0 0.0 0.0 1.0", lastController());
        screen.touch(MotionEvent.ACTION_UP, GAS[0], GAS[1]);
        EngineShadow.calls.clear();
        // Later touches drive without confirming again.
        screen.touch(MotionEvent.ACTION_DOWN, GAS[0], GAS[1]);
        assertFalse(EngineShadow.calls.contains("button true"));
        assertEquals("controller 0x10000 0.0 0.0 0.0 0.0 0.0 1.0", lastController());
    }

    @Test
    public void controlsShowOnlyInARaceAndRowSixTurnsThemOff() {
        GameScreen screen = inScene(9);
        assertTrue(screen.activity.drivingControls.isShown());
        EngineShadow.scene = 7;
        screen.frames(1);
        assertFalse(screen.activity.drivingControls.isShown());
        EngineShadow.scene = 0;
        screen.frames(1);
        assertFalse(screen.activity.drivingControls.isShown());
        screen.activity.toggleDriving();
        EngineShadow.scene = 9;
        screen.frames(1);
        assertFalse(screen.activity.drivingControls.isShown());
        screen.touch(MotionEvent.ACTION_DOWN, GAS[0], GAS[1]);
        assertTrue(EngineShadow.received("controller").isEmpty());
    }

    @Test
    public void tiltSteersFromTheCalibratedZero() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        GameScreen screen = inScene(9);
        screen.activity.changeSteeringMode(1);
        assertEquals("Tilt", screen.activity.steeringName());
        java.util.function.Consumer<Float> tilt = g -> shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(1)
                .setValues(new float[] {0f, g * SensorManager.GRAVITY_EARTH, 8f}).build());
        tilt.accept(.2f);
        assertEquals("controller 0x10000 0.5 0.0 0.0 0.0 0.0 0.0", lastController());
        assertTrue(EngineShadow.calls.contains("steeringDigital false"));
        screen.activity.calibrateTilt();
        tilt.accept(.1f);
        assertEquals("controller 0x10000 -0.25 0.0 0.0 0.0 0.0 0.0", lastController());
        // Sensitivity 150% steers harder for the same tilt.
        screen.activity.changeSensitivity(1);
        screen.activity.changeSensitivity(1);
        tilt.accept(.1f);
        assertEquals("controller 0x10000 -0.375 0.0 0.0 0.0 0.0 0.0", lastController());
    }

    @Test
    public void touchEditorMovesAButtonAndKeepsItsPlace() {
        GameScreen screen = inScene(5);
        screen.activity.openPortSettings();
        for (int i = 0; i < 4; i++) screen.key(KeyEvent.KEYCODE_DPAD_DOWN);
        screen.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(screen.activity.drivingControls.isShown());
        screen.touch(MotionEvent.ACTION_DOWN, GAS[0], GAS[1]);
        screen.touch(MotionEvent.ACTION_MOVE, 640, 360);
        screen.touch(MotionEvent.ACTION_UP, 640, 360);
        screen.tap(.5f, 34 / 720f);
        assertFalse(screen.activity.drivingControls.isShown());

        GameScreen next = inScene(9);
        next.touch(MotionEvent.ACTION_DOWN, 640, 360);
        assertEquals("controller 0x10000 0.0 0.0 0.0 0.0 0.0 1.0", lastController());
    }

    @Test
    public void typedTextReachesTheEngineWhileItWantsText() {
        GameScreen screen = inScene(12);
        InputMethodManager keyboard = screen.activity.getSystemService(InputMethodManager.class);
        EngineShadow.textWanted = true;
        screen.tap(.3f, .3f);
        screen.frames(3);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        InputConnection input = screen.activity.getWindow().getDecorView().findFocus().onCreateInputConnection(new EditorInfo());
        input.commitText("Ace", 1);
        input.deleteSurroundingText(1, 0);
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
        assertEquals(List.of("text Ace", "text z"), EngineShadow.received("text"));
        assertEquals(List.of("key 8 true", "key 8 false", "key 13 true", "key 13 false"), EngineShadow.received("key"));

        EngineShadow.textWanted = false;
        screen.tap(.3f, .3f);
        screen.frames(3);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void playerNameDialogKeepsAnInvalidNameOpen() throws Exception {
        GameScreen screen = inScene(0);
        EngineShadow.profileHit = true;
        screen.tap(.5f, .1f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        EditText field = (EditText) shadowOf(dialog).getView();
        for (String invalid : new String[] {"", "a\u0007b", "x".repeat(33)}) {
            field.setText(invalid);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(dialog.isShowing());
            assertNotNull(field.getError());
        }
        field.setText("  Ace ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Ace", Files.readString(playerName.toPath()));
        assertTrue(EngineShadow.calls.contains("option player_name Ace"));
    }

    @Test
    public void closingAfterAStarredChangeRestartsTheGame() {
        GameScreen screen = new GameScreen(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
            .putExtra("option.renderer", "vulkan"));
        screen.activity.openPortSettings();
        screen.activity.changeUiScale(1);
        screen.activity.closePortSettings();
        assertEquals(null, shadowOf(screen.activity).getNextStartedActivity());

        screen.activity.openPortSettings();
        screen.activity.changeRenderScale(-1);
        screen.activity.closePortSettings();
        Intent restart = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Process.myPid(), restart.getIntExtra("restartPid", 0));
        assertEquals("vulkan", restart.getStringExtra("option.renderer"));
    }
}
