/*
 * Hosts the engine's full-screen surface and stacks the touch overlays over it, then routes all
 * input between them and the native side. onCreate reads each port setting from the "port" prefs
 * and hands it to the engine through nativeOption under the same key; the settings rows later
 * change those values with the step helpers and save, which persist and forward them in one call.
 * A self-reposting tick on the main looper mirrors the engine's scene into the menu, scene
 * controls, driving controls and gamepad each frame, and passes rumble on. Touches go to the
 * settings page, the scene controls, the driving controls and the touch menu in that order, and
 * otherwise reach the engine as a mouse. Keys go to the settings page, the text editor, the
 * gamepad, back handling or the engine. Changes to render scale, upscaler or language set a flag
 * that relaunches the game when the settings page closes.
 */
package org.zallerex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Arrays;

/**
 * The game screen: the engine draws on a full-screen surface, and the port's touch menu, overlays,
 * settings page and input handling sit over it.
 */
public final class GameActivity extends Activity
    implements SurfaceHolder.Callback, InputManager.InputDeviceListener, SensorEventListener {
    static {
        // Runs when the class loads, so the native methods declared at the end are bound before
        // onCreate calls nativeStart.
        System.loadLibrary("zallerex");
    }

    /**
     * Tilt sensitivity percentages; step moves through them, and a stored value not in the list
     * counts as index 0, so one step right from it gives 75.
     */
    private static final int[] SENSITIVITIES = {50, 75, 100, 125, 150, 200};
    private static final int[] UI_SCALES = {75, 90, 100, 110, 125, 150};
    private static final int[] RENDER_SCALES = {50, 67, 75, 85, 100};
    /**
     * The stored upscaler is an index into these names, and changeUpscaler keeps it within 0 to 2.
     */
    private static final String[] UPSCALERS = {"Off", "FXAA", "FSR"};
    /** The touch menu's screen for the original controls, where the controller page shows. */
    private static final int CONTROLS = 11;

    /**
     * Runs the tick and the input device callbacks on the main thread, the same thread as the
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in onResume and onPause finds the tick that
     * was posted.
     */
    private final Runnable tick = this::tick;
    private final GamepadInput gamepad = new GamepadInput();
    private SharedPreferences prefs;
    private SurfaceView game;
    private TouchMenuController menu;
    private SceneControls scenes;
    private PortSettingsView settings;
    private GameVibration vibration;
    /** Takes the soft keyboard's text for the engine while it wants text. */
    private View keyboard;
    /**
     * Gates the text branches of dispatchKeyEvent and makes closeTextEditor do nothing when no
     * text is wanted.
     */
    private boolean textEditing;
    DrivingControls drivingControls;

    /** 0 Buttons, 1 Tilt. */
    int steering;
    /**
     * Tilt sensitivity as a percentage; onSensorChanged scales the tilt by it.
     */
    private int sensitivity;
    /**
     * Render scale and upscaler only change by setting restartNeeded, since they need a relaunch.
     */
    private int renderScale;
    private int upscaler;
    int uiScale;
    /**
     * Controller turn sensitivity, kept from 1 to 20 by changeTurnSensitivity; it defaults to 10.
     */
    int turnSensitivity;
    boolean minigunCruise;
    boolean instantSteering;
    boolean aspectCorrection;
    boolean controllerVibration;
    boolean deviceVibration;
    /** A row marked * changed while the settings page was open. */
    private boolean restartNeeded;
    /** The accelerometer's sideways tilt in g, and the tilt that calibration took as straight. */
    private float tilt;
    /**
     * Kept in prefs only and never sent to the engine; onSensorChanged subtracts it from the tilt.
     */
    private float tiltZero;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must come first, since every load call below reads from it.
        prefs = getSharedPreferences("port", MODE_PRIVATE);
        try {
            // Runs before the engine starts; a failure is only logged and startup goes on.
            ProfileStorage.migrate(this);
        } catch (IOException error) {
            Log.w("Zallerex", "Profile migration failed", error);
        }
        Intent intent = getIntent();
        String renderer = intent.getStringExtra("option.renderer");
        // Extras the intent lacks reach the engine as null, and decodeTextures as false.
        nativeStart(intent.getStringExtra("part.zallerex.game"), renderer,
            intent.getStringExtra("logFile"), intent.getBooleanExtra("decodeTextures", false));
        // This tablet's Vulkan driver stalls at full 3D resolution (see LauncherHooks).
        boolean slowVulkan = "vulkan".equals(renderer) && Build.VERSION.SDK_INT == 30 &&
            "ONYX".equalsIgnoreCase(Build.MANUFACTURER) && "GALILEO3".equals(Build.MODEL);
        // Each load reads the pref, sends it to the engine as an option string and keeps it in a
        // field; steering 0 is Buttons.
        steering = load("steering", 0);
        minigunCruise = load("minigun_cruise", false);
        sensitivity = load("tilt_sensitivity", 100);
        instantSteering = load("instant_steering", false);
        uiScale = load("ui_scale", 100);
        // The half-size default applies only to the one device matched above, and only while no
        // render scale has been saved.
        renderScale = load("render_scale", slowVulkan ? 50 : 100);
        upscaler = load("upscaler", 0);
        aspectCorrection = load("aspect_correction", true);
        // The engine gets the validated language, not the raw pref string.
        nativeOption("language", language());
        turnSensitivity = load("turn_sensitivity", 10);
        controllerVibration = load("controller_vibration", true);
        deviceVibration = load("device_vibration", true);
        // Read directly rather than through load, so the engine never gets it.
        tiltZero = prefs.getFloat("tilt_zero", 0f);

        vibration = new GameVibration(this);
        // Built before DrivingControls and SceneControls, which both take it.
        menu = new TouchMenuController(this);
        game = new SurfaceView(this);
        game.getHolder().addCallback(this);
        drivingControls = new DrivingControls(this, menu);
        // The default is on only when no external input is attached; once toggled, the saved
        // choice wins.
        drivingControls.setEnabled(load("driving_controls", !GamepadInput.externalInputAttached()));
        scenes = new SceneControls(this, menu);
        settings = new PortSettingsView(this);
        // An invisible view that claims to be a text editor, so the soft keyboard attaches to it
        // and its input reaches the engine.
        keyboard = new View(this) {
            @Override public boolean onCheckIsTextEditor() {
                return true;
            }

            @Override public InputConnection onCreateInputConnection(EditorInfo info) {
                info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                // No full-screen editor, so the game stays in view while typing.
                info.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN;
                // With fullEditor false, no editable buffer is kept; each call is forwarded
                // straight to the engine.
                return new BaseInputConnection(this, false) {
                    @Override public boolean commitText(CharSequence text, int position) {
                        nativeText(text.toString());
                        return true;
                    }

                    @Override public boolean deleteSurroundingText(int before, int after) {
                        // Sends at least one backspace: before 3 gives three presses, and before 0
                        // still gives one.
                        for (int i = 0; i < Math.max(1, before); i++) pressKey(8);
                        return true;
                    }

                    @Override public boolean performEditorAction(int action) {
                        // Every editor action, whatever its code, reaches the engine as Enter.
                        pressKey(13);
                        return true;
                    }
                };
            }
        };
        // Lets openTextEditor's requestFocus succeed while the user is touching the screen.
        keyboard.setFocusableInTouchMode(true);
        FrameLayout root = new FrameLayout(this);
        // Views added later draw on top, so the game is at the bottom and the settings page above
        // everything; all fill the window.
        for (View view : new View[] {game, keyboard, drivingControls, scenes, settings})
            root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the settings page and the scene controls get the insets; the driving controls place
        // by fractions of the game view.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = insets.getSystemWindowInsetLeft(), top = insets.getSystemWindowInsetTop();
            int right = insets.getSystemWindowInsetRight(), bottom = insets.getSystemWindowInsetBottom();
            settings.setSafeInsets(left, top, right, bottom);
            scenes.setSafeInsets(left, top, right, bottom);
            return insets;
        });
        setContentView(root);
        // Sets the overlays' visibility before the first tick runs.
        syncMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSystemService(InputManager.class).registerInputDeviceListener(this, handler);
        SensorManager sensors = getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer no listener is registered, so tilt steering never gets a value
        // from steer.
        if (accelerometer != null) sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        // Removing first keeps a second onResume from starting a second tick loop.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        // Stops the loop and listeners, then lets go of rumble, pad state and any half-done
        // gestures, so nothing stays held while paused.
        handler.removeCallbacks(tick);
        getSystemService(InputManager.class).unregisterInputDeviceListener(this);
        getSystemService(SensorManager.class).unregisterListener(this);
        vibration.stop();
        gamepad.release();
        menu.cancelGesture();
        settings.cancelGesture();
        scenes.cancelGesture();
        super.onPause();
    }

    /** One UI frame: mirror the engine's scene into the overlays and pass its rumble on. */
    private void tick() {
        // Runs first so scene() and isCustom() below read this frame's scene.
        menu.syncNativeScene();
        scenes.setScene(menu.scene(), nativeReplayState(), !menu.isCustom());
        syncMenu();
        vibration.update(nativeRumble(), gamepad.deviceId(), controllerVibration, deviceVibration);
        // Reposts itself about sixty times a second until onPause removes it.
        handler.postDelayed(tick, 16);
    }

    String tr(String english, String russian) {
        // Reads the language pref on every call, so a change shows in the port's text at once.
        return PortText.get(prefs.getString("language", null), english, russian);
    }

    private String language() {
        return GameLanguage.validate(prefs.getString("language", null));
    }

    private int languageIndex() {
        return Arrays.asList(GameLanguage.VALUES).indexOf(language());
    }

    private int load(String key, int fallback) {
        int value = prefs.getInt(key, fallback);
        // load only reads the pref, while save also writes it; both forward the value to the
        // engine.
        nativeOption(key, String.valueOf(value));
        return value;
    }

    private boolean load(String key, boolean fallback) {
        boolean value = prefs.getBoolean(key, fallback);
        nativeOption(key, value ? "1" : "0");
        return value;
    }

    private int save(String key, int value) {
        // apply writes in the background, while the engine gets the value at once.
        prefs.edit().putInt(key, value).apply();
        nativeOption(key, String.valueOf(value));
        return value;
    }

    private boolean save(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        nativeOption(key, value ? "1" : "0");
        return value;
    }

    /** The neighbour of index in a list of count values, held at both ends. */
    private static int step(int count, int index, int direction) {
        // Moves one place whatever the size of direction and stops at the ends: step(2, 1, 1) is
        // 1, and step(5, 0, -3) is 0.
        return Math.max(0, Math.min(count - 1, index + Integer.signum(direction)));
    }

    /** The neighbour of current in a short list of values. */
    private static int step(int[] values, int current, int direction) {
        int index = 0;
        // The last match wins, and a value not found leaves index at 0.
        for (int i = 0; i < values.length; i++) if (values[i] == current) index = i;
        return values[step(values.length, index, direction)];
    }

    String steeringName() {
        return steering == 0 ? tr("Buttons", "Кнопки") : tr("Tilt", "Наклон");
    }

    void changeSteeringMode(int direction) {
        // With a count of 2, right from Buttons gives Tilt, and right again stays on Tilt.
        steering = save("steering", step(2, steering, direction));
    }

    void toggleMinigunCruise() {
        minigunCruise = save("minigun_cruise", !minigunCruise);
    }

    String sensitivityName() {
        return sensitivity + "%";
    }

    void changeSensitivity(int direction) {
        sensitivity = save("tilt_sensitivity", step(SENSITIVITIES, sensitivity, direction));
    }

    /** The current tilt becomes straight ahead. */
    void calibrateTilt() {
        // Takes the raw tilt of the last sensor reading, so calibration needs the sensor to have
        // reported at least once.
        tiltZero = tilt;
        prefs.edit().putFloat("tilt_zero", tiltZero).apply();
    }

    /** Closes the settings page and lets the driving controls be moved. */
    void openTouchEditor() {
        // The settings page closes first, so a pending relaunch still starts before the editor
        // opens.
        closePortSettings();
        drivingControls.edit();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // In landscape the device's y axis runs along the screen's width: turning the device like
        // a wheel moves gravity along it. Upside-down landscape turns the other way.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // The y reading in m/s² becomes g: 3.92 in ROTATION_90 gives a tilt of about 0.4, and in
        // ROTATION_270 about -0.4.
        tilt = (rotation == Surface.ROTATION_270 ? -1 : 1) * event.values[1] / SensorManager.GRAVITY_EARTH;
        // At 100% sensitivity, a tilt of 0.4 g (about 24 degrees) from the calibrated zero is full lock.
        if (steering == 1)
            drivingControls.steer(Math.max(-1f, Math.min(1f, (tilt - tiltZero) * 2.5f * sensitivity / 100f)));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    void toggleInstantSteering() {
        instantSteering = save("instant_steering", !instantSteering);
    }

    void toggleDriving() {
        // Shows or hides the controls at once instead of waiting for the next tick.
        drivingControls.setEnabled(save("driving_controls", !drivingControls.isEnabled()));
        syncMenu();
    }

    String uiScaleLabel() {
        return uiScale + "%";
    }

    void changeUiScale(int direction) {
        uiScale = save("ui_scale", step(UI_SCALES, uiScale, direction));
    }

    String renderScaleLabel() {
        return renderScale + "%";
    }

    void changeRenderScale(int direction) {
        int next = step(RENDER_SCALES, renderScale, direction);
        // OR'd in, so going from 100 to 85 and back to 100 still asks for a relaunch.
        restartNeeded |= next != renderScale;
        renderScale = save("render_scale", next);
    }

    String upscalerName() {
        return UPSCALERS[upscaler];
    }

    void changeUpscaler(int direction) {
        // Steps the index, not a value, so upscaler stays within the names array.
        int next = step(UPSCALERS.length, upscaler, direction);
        restartNeeded |= next != upscaler;
        upscaler = save("upscaler", next);
    }

    void toggleAspectCorrection() {
        aspectCorrection = save("aspect_correction", !aspectCorrection);
    }

    String languageName() {
        return GameLanguage.NAMES[languageIndex()];
    }

    void changeLanguage(int direction) {
        int index = languageIndex();
        int next = step(GameLanguage.VALUES.length, index, direction);
        restartNeeded |= next != index;
        // Written as a string directly, not through save, which takes only ints and booleans.
        prefs.edit().putString("language", GameLanguage.VALUES[next]).apply();
        nativeOption("language", GameLanguage.VALUES[next]);
    }

    void changeTurnSensitivity(int direction) {
        // Clamped to 1 to 20: one step right from 20 stays at 20.
        turnSensitivity = save("turn_sensitivity",
            Math.max(1, Math.min(20, turnSensitivity + Integer.signum(direction))));
        // Applies the new value to a controller right away, in a race only.
        gamepad.setSteering(turnSensitivity, menu.inGame());
    }

    void toggleControllerVibration() {
        controllerVibration = save("controller_vibration", !controllerVibration);
    }

    void toggleDeviceVibration() {
        deviceVibration = save("device_vibration", !deviceVibration);
    }

    void openPortSettings() {
        menu.onPortSettings();
        // Cleared on open, so only changes made during this visit trigger a relaunch.
        restartNeeded = false;
        settings.open();
    }

    /** After a change to a row marked *, the game restarts with the new value. */
    void closePortSettings() {
        settings.close();
        menu.onSettingsClosed();
        if (restartNeeded)
            startActivity(new Intent(getIntent()).setClass(this, RestartActivity.class)
                .putExtra("restartPid", Process.myPid()));
        restartNeeded = false;
    }

    void openGestureHelp() {
        settings.openHelp();
    }

    /** View pixels to the engine's 0..1 pointer space. */
    float pointerX(float x) {
        // Math.max(1, ...) avoids dividing by zero before layout; x 540 on a 1080-wide view gives
        // 0.5, and points past the edge clamp to 0 or 1.
        return Math.max(0f, Math.min(1f, x / Math.max(1, getWidth())));
    }

    float pointerY(float y) {
        return Math.max(0f, Math.min(1f, y / Math.max(1, getHeight())));
    }

    /** The game view's size. */
    int getWidth() {
        // The game surface's size, not the window's; every overlay using these shares its
        // coordinates.
        return game.getWidth();
    }

    int getHeight() {
        return game.getHeight();
    }

    /** Mirrors the touch menu into the overlays. */
    void syncMenu() {
        settings.setControllerPage(menu.scene() == CONTROLS);
        // The second flag is true only on the options screen with entry 5 selected.
        settings.setEntry(menu.isOptions(), menu.isOptions() && menu.selection() == 5);
        // In a race, not over the pause menu.
        drivingControls.setVisibility(drivingControls.editing()
            || drivingControls.isEnabled() && menu.inGame() && !menu.isPaused() ? View.VISIBLE : View.GONE);
        // In a race, however it was reached, a controller steers with the turn sensitivity.
        gamepad.setSteering(turnSensitivity, menu.inGame());
    }

    void markIntroSeen() {
        // Through save, the engine also gets intro_seen as "1".
        save("intro_seen", true);
    }

    /** A controller's steering takes the turn sensitivity in a race. */
    void prepareControllerForRace() {
        gamepad.setSteering(turnSensitivity, true);
    }

    /** A dialog on the profile's player name; an invalid name keeps it open with the error. */
    void editPlayerName() {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        try {
            // If the read fails, the field starts empty and the dialog still opens.
            field.setText(ProfileStorage.playerName(this));
        } catch (IOException error) {
            Log.w("Zallerex", "Cannot read the player name", error);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(tr("Player name", "Имя игрока"))
            .setView(field)
            .setPositiveButton("OK", null)
            .setNegativeButton(tr("Cancel", "Отмена"), null)
            .show();
        // getButton returns the button only once the dialog is shown, which is why this follows
        // show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = ProfileStorage.validPlayerName(field.getText().toString());
            if (name == null) {
                field.setError(tr("Use 1 to 32 characters, without control characters",
                    "Используйте от 1 до 32 символов без управляющих"));
                return;
            }
            try {
                // The engine gets the new name only after it is saved; a save error stays in the
                // dialog.
                ProfileStorage.savePlayerName(this, name);
            } catch (IOException error) {
                field.setError(error.getMessage());
                return;
            }
            nativeOption("player_name", name);
            dialog.dismiss();
        });
    }

    /** The engine wants text: the soft keyboard opens and its text goes to the engine. */
    void openTextEditor() {
        textEditing = true;
        keyboard.requestFocus();
        // The view must have focus before the keyboard can attach to it.
        getSystemService(InputMethodManager.class).showSoftInput(keyboard, InputMethodManager.SHOW_IMPLICIT);
    }

    void closeTextEditor() {
        // Repeated calls do nothing until openTextEditor runs again.
        if (!textEditing) return;
        textEditing = false;
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(keyboard.getWindowToken(), 0);
        keyboard.clearFocus();
    }

    private static void pressKey(int key) {
        // A press and release back to back, as one keystroke for the engine.
        nativeKey(key, true);
        nativeKey(key, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // An open settings page gets first claim on every touch.
        if (settings.getVisibility() == View.VISIBLE && settings.onTouch(event)) return true;
        // Scene controls get touches only in the editor or a replay; the first handler that takes
        // a touch ends dispatch.
        if ((menu.isEditor() || menu.isReplay()) && scenes.handleMotion(event)
            || drivingControls.handleMotion(event) || menu.handleMotion(event)) return true;
        // In a race, a touch on no control reaches the engine as the mouse.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
            || action == MotionEvent.ACTION_UP) {
            // Only the first pointer's down, move and up reach the engine; other pointers are
            // ignored. The false flag sends an absolute position.
            nativePointer(pointerX(event.getX()), pointerY(event.getY()), false);
            // Down presses the engine's button and up releases it; moves only update the position.
            if (action != MotionEvent.ACTION_MOVE) nativeButton(action == MotionEvent.ACTION_DOWN);
        }
        // Touches are always consumed, even ones no branch above used.
        return true;
    }

    /** The engine's key code for an Android key, or 0. */
    private static int engineKey(int code) {
        // 0 means the key has no engine code and is left to the system.
        switch (code) {
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B: return 27;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A: return 13;
            case KeyEvent.KEYCODE_SPACE: return 32;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 37;
            case KeyEvent.KEYCODE_DPAD_UP: return 38;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 39;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 40;
            default: return 0;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = engineKey(event.getKeyCode());
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // While the full settings page is open, it takes every mapped key; unmapped ones, such as
        // volume, go to the system.
        if (settings.isFull()) {
            if (key == 0) return super.dispatchKeyEvent(event);
            settings.onKey(key, down);
            return true;
        }
        int code = event.getKeyCode();
        // While typing, the delete key sends the engine a backspace (key 8), the same as the soft
        // keyboard's delete.
        if (textEditing && down && code == KeyEvent.KEYCODE_DEL) {
            pressKey(8);
            return true;
        }
        // getUnicodeChar is 0 for keys without a character, and the ≥ 32 test also leaves out
        // control characters.
        if (textEditing && down && event.getUnicodeChar() >= 32) {
            nativeText(new String(Character.toChars(event.getUnicodeChar())));
            return true;
        }
        // On the controls screen, a controller's L1 and R1 toggle the two rumble settings; repeats
        // and releases are consumed but toggle nothing.
        if (menu.scene() == CONTROLS && GamepadInput.isController(event)
            && (code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_R1)) {
            if (down && event.getRepeatCount() == 0) {
                if (code == KeyEvent.KEYCODE_BUTTON_L1) toggleControllerVibration();
                else toggleDeviceVibration();
                settings.invalidate();
            }
            return true;
        }
        // Keys the gamepad takes stop here, but moves and accepts are also shown to the menu
        // mirror.
        if (gamepad.key(event)) {
            // The engine reads the pad itself; the menu mirror follows its moves and accepts.
            // Back is left out, since the mirror's back sends the engine its own escape.
            if (key != 0 && key != 27) menu.onNativeKey(key, down);
            return true;
        }
        if (key == 0) return super.dispatchKeyEvent(event);
        // The mirror's back sends the engine its escape itself.
        if (key == 27) {
            // Back acts on key down; the release is consumed too.
            if (down) menu.onBack();
            return true;
        }
        // Other mapped keys go both to the engine and to the menu mirror.
        nativeKey(key, down);
        menu.onNativeKey(key, down);
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Sticks and triggers go to the gamepad first; what it leaves goes to the default
        // handling.
        return gamepad.motion(event) || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onInputDeviceAdded(int id) {
        vibration.refreshController(id);
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        // Removed first, so deviceId() then names a remaining controller for vibration.
        gamepad.removed(id);
        vibration.refreshController(gamepad.deviceId());
    }

    @Override
    public void onInputDeviceChanged(int id) {
        vibration.refreshController(id);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        nativeSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The engine gets the surface again on every size or format change.
        nativeSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // null tells the engine the surface is gone and must not be drawn to.
        nativeSurface(null);
    }

    /**
     * Bindings into the library loaded in the static initializer above.
     */
    static native void nativeStart(String gameFolder, String renderer, String logFile, boolean decodeTextures);
    static native void nativeSurface(Surface surface);
    static native void nativeOption(String key, String value);
    static native int nativeReplayState();
    static native int nativeRumble();
    static native void nativeText(String text);
    static native void nativeSteeringDigital(boolean digital);
    static native void nativeController(int buttons, float leftX, float leftY, float rightX, float rightY,
        float leftTrigger, float rightTrigger);
    static native void nativeDriving(boolean active);
    static native void nativeSettingsCaption(String caption);
    static native float[] nativeSettingsEntry();
    static native void nativePointer(float x, float y, boolean relative);
    static native void nativeButton(boolean down);
    static native void nativeRightButton(boolean down);
    static native int nativeMenuControl(float x, float y);
    static native void nativeEditorTransform(float panX, float panY, float scale, float anchorX, float anchorY);
    static native void nativeWheel(int delta);
    static native boolean nativeReplaySelect(int key);
    static native void nativeKey(int key, boolean down);
    static native void nativeGamepad(int button, boolean down);
    static native long nativeUiFrame();
    static native void nativeMenuOption(int direction);
    static native void nativeMenuScroll(int notches);
    static native boolean nativeProfileHit(float x, float y);
    static native int nativeUiScene();
    static native boolean nativeRaceMenuSelect(float x, float y);
    static native boolean nativeTextEditorWanted();
    static native void nativeCancelInput();
    static native int nativeReplayPoint(float x, float y);
}
