/*
 * Collects button, d-pad, stick and trigger state from one controller at a time and pushes the
 * whole state to the native layer after every handled event. The key and motion handlers first
 * select the sending device, which releases everything held by a previous device. They then update
 * their part of the state and call send. Sticks and triggers are scaled to -1..1 and 0..1 against
 * the device's calibration ranges, with a deadzone. A trigger becomes analog once an analog
 * trigger axis is seen and until then falls back to the digital L2/R2 buttons.
 */
package org.zallerex.port;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Locale;

/** Gamepad state forwarded directly to the game's native controller layer. */
final class GamepadInput {
    /**
     * Integer.MIN_VALUE marks that no controller owns the input; release resets it to this value.
     */
    private int deviceId = Integer.MIN_VALUE;
    /**
     * Button bits from button(). The d-pad bits 1, 2, 4 and 8 share their layout with hat, so send
     * merges d-pad keys and hat axes with a plain OR.
     */
    private int keys;
    private int hat;
    /**
     * Sticky once set: an analog trigger axis seen on the device keeps that trigger analog until
     * release, even when later L2/R2 key events arrive.
     */
    private boolean rightAnalog;
    private boolean leftAnalog;
    /**
     * Digital L2/R2 state, used for a trigger only while that trigger's analog flag is still
     * false.
     */
    private boolean rightButton;
    private boolean leftButton;
    private int turnSensitivity = 10;
    private boolean driving;
    private float lx, ly, rx, ry, lt, rt;

    /** Applies the CURRENT settings to the controller in hand. */
    void setSteering(int sensitivity, boolean wheel) {
        // Unchanged settings send nothing. Changed ones are sent at once only while a controller
        // is selected; otherwise the next handled event carries them.
        if (turnSensitivity == sensitivity && driving == wheel) return;
        turnSensitivity = sensitivity;
        driving = wheel;
        if (deviceId != Integer.MIN_VALUE) send();
    }

    /** The controller currently owning the input, or Integer.MIN_VALUE when none. */
    int deviceId() { return deviceId; }

    /** True when a physical keyboard or controller is attached. */
    static boolean externalInputAttached() {
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            // Virtual devices are skipped, as are devices without a name that match nothing below.
            if (device == null || device.isVirtual()) continue;
            String name = device.getName();
            String normalized = name == null ? "" : name.toLowerCase(Locale.ROOT);
            // Fingerprint sensors can show up as input devices; they never count.
            if (normalized.contains("fingerprint")
                || normalized.startsWith("uinput-fpc")
                || normalized.startsWith("uinput-goodix")) continue;
            // A physical device counts when it is a gamepad, a joystick or an alphabetic keyboard;
            // a device whose keyboard type is non-alphabetic does not.
            if (device.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                    device.supportsSource(InputDevice.SOURCE_JOYSTICK) ||
                    device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) return true;
        }
        return false;
    }

    static boolean isController(KeyEvent key) {
        InputDevice device = key.getDevice();
        // A key counts when the event source, the key code or the sending device marks it as
        // gamepad or joystick input, so d-pad keys from a gamepad qualify while the same keys from
        // a plain keyboard do not.
        return key.isFromSource(InputDevice.SOURCE_GAMEPAD) ||
            key.isFromSource(InputDevice.SOURCE_JOYSTICK) ||
            KeyEvent.isGamepadButton(key.getKeyCode()) ||
            (device != null && (device.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                device.supportsSource(InputDevice.SOURCE_JOYSTICK)));
    }

    /**
     * Returns the native bit for a key code, or 0 when there is none. L2 and R2 also return 0,
     * because key treats them as digital triggers rather than button bits.
     */
    static int button(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER: return 0x1000;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK: return 0x2000;
            case KeyEvent.KEYCODE_BUTTON_X: return 0x4000;
            case KeyEvent.KEYCODE_BUTTON_Y: return 0x8000;
            case KeyEvent.KEYCODE_BUTTON_L1: return 0x0100;
            case KeyEvent.KEYCODE_BUTTON_R1: return 0x0200;
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_MENU: return 0x0010;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 0x0020;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 0x0040;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 0x0080;
            case KeyEvent.KEYCODE_DPAD_UP: return 0x0001;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0x0002;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0x0004;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x0008;
            default: return 0;
        }
    }

    boolean key(KeyEvent key) {
        if (!isController(key)) return false;
        int code = key.getKeyCode();
        int bit = button(code);
        // Keys without a bit are not consumed, except L2 and R2, which feed the digital trigger
        // fallback.
        if (bit == 0 && code != KeyEvent.KEYCODE_BUTTON_L2 && code != KeyEvent.KEYCODE_BUTTON_R2) return false;
        // Other actions, such as ACTION_MULTIPLE, are left unconsumed for the caller.
        if (key.getAction() != KeyEvent.ACTION_DOWN && key.getAction() != KeyEvent.ACTION_UP) return false;
        select(key.getDeviceId());
        InputDevice device = key.getDevice();
        if (device != null) {
            // A device that exposes an analog trigger axis keeps that trigger analog, so the L2/R2
            // key events it also sends do not override the axis value.
            leftAnalog |= device.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null ||
                device.getMotionRange(MotionEvent.AXIS_BRAKE) != null;
            rightAnalog |= device.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null ||
                device.getMotionRange(MotionEvent.AXIS_GAS) != null;
        }
        // A canceled key counts as released.
        boolean down = key.getAction() == KeyEvent.ACTION_DOWN && !key.isCanceled();
        if (code == KeyEvent.KEYCODE_BUTTON_L2) leftButton = down;
        else if (code == KeyEvent.KEYCODE_BUTTON_R2) rightButton = down;
        else if (down) keys |= bit;
        else keys &= ~bit;
        send();
        return true;
    }

    /** The device's calibration range for an axis, or null when unknown. */
    private static InputDevice.MotionRange range(MotionEvent event, int axis) {
        InputDevice device = event.getDevice();
        if (device == null) return null;
        // Prefer the range for the event's source, then any range for the axis.
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        return range == null ? device.getMotionRange(axis) : range;
    }

    private static float axis(MotionEvent event, int axis, boolean trigger) {
        float raw = event.getAxisValue(axis);
        if (!Float.isFinite(raw)) return 0f;
        InputDevice.MotionRange range = range(event, axis);
        float deadzone = trigger ? 0.02f : 0.05f;
        if (range != null) {
            // Triggers span min..max. Sticks divide negative values by -min and positive ones by
            // max, so each half reaches exactly -1 or 1 even on an asymmetric range: with min
            // -128, max 127 and raw -64, the result is -64 / 128 = -0.5.
            float span = trigger ? range.getRange() : raw < 0 ? -range.getMin() : range.getMax();
            // Written as !(span > 0f) so that a NaN span also gives 0.
            if (!(span > 0f)) return 0f;
            // For a trigger with min 0 and range 255, raw 51 becomes 0.2.
            raw = (raw - (trigger ? range.getMin() : 0f)) / span;
            // The device's flat band can raise the deadzone: flat 10 over span 255 gives about
            // 0.039, above the 0.02 trigger default.
            deadzone = Math.max(deadzone, range.getFlat() / span);
        }
        // Some drivers carry one-off samples slightly outside a stick's calibrated
        // span; never advertise those as an impossible held direction.
        raw = Math.max(trigger ? 0f : -1f, Math.min(1f, raw));
        return Math.abs(raw) <= deadzone ? 0f : raw;
    }

    boolean motion(MotionEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return false;
        // Cancel drops all held state and is consumed.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            release();
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        select(event.getDeviceId());
        lx = axis(event, MotionEvent.AXIS_X, false);
        ly = axis(event, MotionEvent.AXIS_Y, false);
        // Android has two stick mappings. When the device reports RX/RY, those are
        // the right stick and Z/RZ may carry the triggers; otherwise the right
        // stick is on Z/RZ.
        boolean rxRyRightStick = range(event, MotionEvent.AXIS_RX) != null &&
            range(event, MotionEvent.AXIS_RY) != null;
        rx = axis(event, rxRyRightStick ? MotionEvent.AXIS_RX : MotionEvent.AXIS_Z, false);
        ry = axis(event, rxRyRightStick ? MotionEvent.AXIS_RY : MotionEvent.AXIS_RZ, false);
        lt = Math.max(axis(event, MotionEvent.AXIS_LTRIGGER, true),
            axis(event, MotionEvent.AXIS_BRAKE, true));
        rt = Math.max(axis(event, MotionEvent.AXIS_RTRIGGER, true),
            axis(event, MotionEvent.AXIS_GAS, true));
        // In the RX/RY mapping without dedicated trigger axes, Z and RZ replace the trigger values
        // read above.
        if (rxRyRightStick && range(event, MotionEvent.AXIS_LTRIGGER) == null &&
            range(event, MotionEvent.AXIS_BRAKE) == null) {
            lt = axis(event, MotionEvent.AXIS_Z, true);
        }
        if (rxRyRightStick && range(event, MotionEvent.AXIS_RTRIGGER) == null &&
            range(event, MotionEvent.AXIS_GAS) == null) {
            rt = axis(event, MotionEvent.AXIS_RZ, true);
        }
        // Any nonzero trigger value or any trigger axis range makes the trigger analog until
        // release.
        leftAnalog |= lt > 0f || range(event, MotionEvent.AXIS_LTRIGGER) != null ||
            range(event, MotionEvent.AXIS_BRAKE) != null;
        rightAnalog |= rt > 0f || range(event, MotionEvent.AXIS_RTRIGGER) != null ||
            range(event, MotionEvent.AXIS_GAS) != null;
        float dx = axis(event, MotionEvent.AXIS_HAT_X, false);
        float dy = axis(event, MotionEvent.AXIS_HAT_Y, false);
        // Hat axes beyond half travel set the same bits as the d-pad keys: left 4, right 8, up 1,
        // down 2.
        hat = (dx < -.5f ? 4 : dx > .5f ? 8 : 0) | (dy < -.5f ? 1 : dy > .5f ? 2 : 0);
        send();
        return true;
    }

    private void select(int id) {
        if (deviceId == id) return;
        // Releasing first clears the buttons and axes held by the previous device, so they are not
        // carried over to the new one.
        release();
        deviceId = id;
    }

    /** Scales a stick value by the turn sensitivity (clamped to 1..20, 10 leaves it
     *  unchanged) and clamps the result to [-1, 1]. */
    static float steering(float raw, int sensitivity) {
        // Raw 0.5 at sensitivity 15 gives 0.75. Raw 0.8 at 20 gives 1.6, clamped to 1. A
        // sensitivity of 0 is treated as 1.
        sensitivity = Math.max(1, Math.min(20, sensitivity));
        return Math.max(-1f, Math.min(1f, raw * sensitivity / 10f));
    }

    private void send() {
        // Controller input is analog; turn digital steering off.
        GameActivity.nativeSteeringDigital(false);
        // Bit 0x10000 is set on every send, together with the button and hat bits.
        int buttons = 0x10000 | keys | hat;
        float steer = driving ? steering(lx, turnSensitivity) : lx;
        // Each trigger sends its analog value once it is analog, otherwise 1 or 0 from the digital
        // L2/R2 key.
        GameActivity.nativeController(buttons, steer, ly, rx, ry,
            leftAnalog ? lt : leftButton ? 1f : 0f,
            rightAnalog ? rt : rightButton ? 1f : 0f);
    }

    /**
     * Removing a device other than the selected one leaves the state as it is.
     */
    void removed(int id) { if (deviceId == id) release(); }

    void release() {
        deviceId = Integer.MIN_VALUE;
        keys = hat = 0;
        leftAnalog = rightAnalog = leftButton = rightButton = false;
        lt = rt = 0f;
        lx = ly = rx = ry = 0f;
        // No stick, button or trigger remains held, so release the wheel source too.
        GameActivity.nativeDriving(false);
        // Sends zero axes and triggers with only bit 0x10000 set, after deviceId has been cleared.
        send();
    }
}
