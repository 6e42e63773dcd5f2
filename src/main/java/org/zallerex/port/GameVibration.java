/*
 * Drives rumble on the phone's own vibrator and on one game controller from a single packed rumble
 * value. Each update call splits the value into low and high motor strengths. It then starts a 150
 * ms one-shot on each enabled output and stops an output once it is disabled or the strength drops
 * to zero. Running flags record which outputs were started, so cancel is only sent after a vibrate
 * call succeeded. The controller is looked up again whenever the requested id changes, falling
 * back to the first physical gamepad or joystick.
 */
package org.zallerex.port;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.InputDevice;

/** Thin owner for the port-owned Android vibration APIs used by the game loop. */
final class GameVibration {
    /**
     * Shared by device vibration and by controller vibration below API 31; the API 31+ controller
     * path builds its own VibrationAttributes.
     */
    private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    private final Vibrator device;
    private InputDevice controller;
    /**
     * Set only after a vibrate call returns; the stop methods check these flags so cancel is not
     * sent to an idle vibrator.
     */
    private boolean deviceRunning;
    private boolean controllerRunning;

    GameVibration(Context ctx) {
        device = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    void refreshController(int id) {
        // Stop before replacing the field, because stopController cancels through the controller
        // it currently holds.
        stopController();
        controller = InputDevice.getDevice(id);
        if (controller == null || controller.isVirtual() ||
            !(controller.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                controller.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
            // Fall back to the first physical gamepad or joystick.
            controller = null;
            for (int deviceId : InputDevice.getDeviceIds()) {
                InputDevice candidate = InputDevice.getDevice(deviceId);
                if (candidate != null && !candidate.isVirtual() &&
                    (candidate.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                        candidate.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
                    controller = candidate;
                    break;
                }
            }
        }
    }

    private static VibrationEffect effect(int rumble) {
        // Maps 0..65535 to amplitude 1..255 with rounding: 65535 gives 255, 32768 gives (8355840 +
        // 32767) / 65535 = 128, and 1 gives 0, which is raised to 1 because createOneShot rejects
        // an amplitude of 0.
        return VibrationEffect.createOneShot(150, Math.max(1, (rumble * 255 + 32767) / 65535));
    }

    void update(int rumble, int controllerId, boolean controllerVibration,
        boolean deviceVibration) {
        // Integer.MIN_VALUE leaves the current controller as it is; any other id causes a lookup
        // only when it differs from the held device's id.
        if (controllerId != Integer.MIN_VALUE &&
            (controller == null || controller.getId() != controllerId)) refreshController(controllerId);
        // The low and high 16 bits are separate motor strengths, and the unsigned shift keeps high
        // in 0..65535. For 0x8000FFFF, low is 65535, high is 32768 and sdkRumble is 65535.
        int low = rumble & 0xFFFF;
        int high = rumble >>> 16;
        int sdkRumble = Math.max(low, high);
        if (!deviceVibration || sdkRumble == 0 || device == null || !device.hasVibrator()) stopDevice();
        else {
            try {
                device.vibrate(effect(sdkRumble), ATTRIBUTES);
                deviceRunning = true;
            } catch (RuntimeException ex) {
                Log.w("Zallerex", "Device vibration unavailable", ex);
            }
        }

        if (!controllerVibration || sdkRumble == 0 || controller == null) stopController();
        else {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    VibratorManager manager = controller.getVibratorManager();
                    int[] ids = manager.getVibratorIds();
                    // With no actuators, update returns here without marking the controller as
                    // running.
                    if (ids.length == 0) return;
                    CombinedVibration.ParallelCombination combination = CombinedVibration.startParallel();
                    for (int index = 0; index < ids.length; index++) {
                        // The first two actuators get the low/high motor values; a single
                        // actuator or any further ones get the stronger of the two.
                        int value = ids.length == 1 || index > 1 ? sdkRumble : index == 0 ? low : high;
                        // A zero motor is left out of the combination, so low 0 with high 40000 on
                        // two actuators drives only the second one.
                        if (value != 0) combination.addVibrator(ids[index], effect(value));
                    }
                    manager.vibrate(combination.combine(),
                        new VibrationAttributes.Builder()
                            .setUsage(Build.VERSION.SDK_INT >= 33 ?
                                VibrationAttributes.USAGE_MEDIA : VibrationAttributes.USAGE_PHYSICAL_EMULATION)
                            .build());
                } else {
                    Vibrator vibrator = controller.getVibrator();
                    if (!vibrator.hasVibrator()) return;
                    vibrator.vibrate(effect(sdkRumble), ATTRIBUTES);
                }
                controllerRunning = true;
            } catch (RuntimeException ex) {
                Log.w("Zallerex", "Controller vibration unavailable", ex);
            }
        }
    }

    private void stopDevice() {
        if (!deviceRunning) return;
        deviceRunning = false;
        try { device.cancel(); }
        catch (RuntimeException ex) { Log.w("Zallerex", "Cannot stop device vibration", ex); }
    }

    private void stopController() {
        // The flag is cleared before cancel, so a failing cancel is logged once and not retried on
        // every later update.
        if (!controllerRunning || controller == null) return;
        controllerRunning = false;
        try {
            if (Build.VERSION.SDK_INT >= 31) controller.getVibratorManager().cancel();
            else controller.getVibrator().cancel();
        } catch (RuntimeException ex) {
            Log.w("Zallerex", "Cannot stop controller vibration", ex);
        }
    }

    void stop() {
        stopDevice();
        stopController();
    }
}
