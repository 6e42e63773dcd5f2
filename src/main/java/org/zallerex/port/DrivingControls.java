package org.zallerex.port;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The on-screen driving controls, shown only in a race while enabled: gas, brake, left and right
 * (Buttons steering), nitro, weapon and pause. They reach the engine as the wheel source: digital
 * or tilt steering, gas and brake as triggers, nitro and weapon as pad buttons. The touch editor
 * lets each button be dragged to a new place, kept in prefs "port". Places are fractions of the
 * game view, which is laid out even while the controls are hidden.
 */
final class DrivingControls extends View {
    private static final int GAS = 0, BRAKE = 1, LEFT = 2, RIGHT = 3, NITRO = 4, WEAPON = 5, PAUSE = 6;
    private static final String[] NAMES = {"gas", "brake", "left", "right", "nitro", "weapon", "pause"};
    /** Default centres as fractions of the view. */
    private static final float[][] PLACES = {
        {.88f, .76f}, {.71f, .82f}, {.08f, .78f}, {.22f, .78f}, {.88f, .47f}, {.73f, .55f}, {.95f, .09f}};
    /** The pad bits the engine takes for nitro and weapon in a race. */
    private static final int NITRO_BIT = 0x1000, WEAPON_BIT = 0x0200;
    /** The HUD's tachometer (bottom centre) and radar (top left), as {left, top, right, bottom} fractions. */
    private static final float[][] HUD = {{.40f, .80f, .60f, 1f}, {0f, 0f, .16f, .26f}};
    /** The pad bit that onHudTap(1) pulses; held, it looks back. */
    private static final int LOOK_BACK_BIT = 0x8000;

    private final GameActivity activity;
    private final TouchMenuController menu;
    private final SharedPreferences prefs;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[][] places = new float[NAMES.length][2];
    /** Per pointer id: the button pressed first, and the one under the finger now (-1 for none). */
    private final SparseIntArray first = new SparseIntArray(), current = new SparseIntArray();
    private int held;
    private float tilt;
    private boolean sent;
    private boolean editing;
    private int dragged = -1;
    /** The pointer id of the finger on the radar, or -1. */
    private int radar = -1;
    private boolean lookingBack;
    private final Runnable lookBack = () -> {
        lookingBack = true;
        GameActivity.nativeGamepad(LOOK_BACK_BIT, true);
    };

    DrivingControls(GameActivity activity, TouchMenuController menu) {
        super(activity);
        this.activity = activity;
        this.menu = menu;
        prefs = activity.getSharedPreferences("port", GameActivity.MODE_PRIVATE);
        for (int i = 0; i < NAMES.length; i++) {
            places[i][0] = prefs.getFloat("place_" + NAMES[i] + "_x", PLACES[i][0]);
            places[i][1] = prefs.getFloat("place_" + NAMES[i] + "_y", PLACES[i][1]);
        }
        setVisibility(GONE);
    }

    private boolean tiltSteering() {
        return activity.steering == 1;
    }

    private boolean shown(int button) {
        return editing || !(tiltSteering() && (button == LEFT || button == RIGHT));
    }

    private float radius(int button) {
        return getResources().getDisplayMetrics().density * (button == PAUSE ? 26 : 42);
    }

    private int buttonAt(float x, float y) {
        for (int i = 0; i < NAMES.length; i++)
            if (shown(i) && Math.hypot(x - places[i][0] * activity.getWidth(), y - places[i][1] * activity.getHeight()) <= radius(i))
                return i;
        return -1;
    }

    private RectF doneBounds() {
        float unit = getResources().getDisplayMetrics().density;
        return new RectF(activity.getWidth() / 2f - 60 * unit, 12 * unit, activity.getWidth() / 2f + 60 * unit, 56 * unit);
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility != VISIBLE && getVisibility() == VISIBLE) release();
        super.setVisibility(visibility);
    }

    boolean editing() {
        return editing;
    }

    /** Starts the touch editor: every button shows and can be dragged; Done keeps the places. */
    void edit() {
        release();
        editing = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    /** The tilt steering value, -1 to 1, from the accelerometer; it steers while a race runs. */
    void steer(float value) {
        tilt = value;
        if (getVisibility() == VISIBLE && !editing && tiltSteering()) send();
    }

    /** True when the touch is the controls'; others go on to the menu or the engine. */
    boolean handleMotion(MotionEvent event) {
        int action = event.getActionMasked();
        if (menu.isCinematic() && !editing) {
            if (action == MotionEvent.ACTION_UP) menu.skipCinematic();
            return true;
        }
        if (getVisibility() != VISIBLE) return false;
        if (editing) return editTouch(event);
        int index = event.getActionIndex(), id = event.getPointerId(index);
        float x = event.getX(index), y = event.getY(index);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int button = buttonAt(x, y);
            if (button < 0 && !hudTap(x, y, action == MotionEvent.ACTION_DOWN, id)) return false;
            // The finger stays the controls' until it lifts; a pause or HUD finger holds nothing.
            first.put(id, button);
            current.put(id, button == PAUSE ? -1 : button);
            if (button < 0) return true;
            // The first touch while the race waits for its start confirms it; later ones drive.
            if (menu.awaitingRaceStart() && menu.raceConfirmations() == 0) menu.onDrivingEnabled();
            else menu.onDrivingInput();
            if (button == PAUSE) {
                GameActivity.nativeKey(27, true);
                GameActivity.nativeKey(27, false);
                menu.onPauseButton();
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                int start = first.get(event.getPointerId(i), -1);
                if (start >= 0 && start != PAUSE)
                    current.put(event.getPointerId(i), buttonAt(event.getX(i), event.getY(i)));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
            || action == MotionEvent.ACTION_CANCEL) {
            boolean ours = first.indexOfKey(id) >= 0 || action == MotionEvent.ACTION_CANCEL;
            if (radar >= 0 && (id == radar || action == MotionEvent.ACTION_CANCEL))
                radarUp(action != MotionEvent.ACTION_CANCEL);
            if (action == MotionEvent.ACTION_POINTER_UP) {
                first.delete(id);
                current.delete(id);
            } else {
                first.clear();
                current.clear();
            }
            update();
            return ours;
        }
        if (first.size() == 0) return false;
        update();
        return true;
    }

    /** A touch on the tachometer or radar: recover, or change the camera (radar held: look back). */
    private boolean hudTap(float x, float y, boolean primary, int id) {
        for (int side = 0; side < HUD.length && primary; side++)
            if (x >= HUD[side][0] * activity.getWidth() && x < HUD[side][2] * activity.getWidth()
                && y >= HUD[side][1] * activity.getHeight() && y < HUD[side][3] * activity.getHeight()) {
                if (side == 1) {
                    radar = id;
                    postDelayed(lookBack, ViewConfiguration.getLongPressTimeout());
                } else menu.onHudTap(side);
                return true;
            }
        return false;
    }

    /** The radar finger lifts: a tap changes the camera, a hold stops looking back. */
    private void radarUp(boolean tap) {
        removeCallbacks(lookBack);
        if (lookingBack) GameActivity.nativeGamepad(LOOK_BACK_BIT, false);
        else if (tap) menu.onHudTap(1);
        lookingBack = false;
        radar = -1;
    }

    /** Works out the held buttons from the fingers; sliding from gas onto nitro or a weapon keeps gas held. */
    private void update() {
        int next = 0;
        for (int i = 0; i < current.size(); i++) {
            int under = current.valueAt(i);
            if (under >= 0) next |= 1 << under;
            if (first.get(current.keyAt(i)) == GAS && (under == NITRO || under == WEAPON)) next |= 1 << GAS;
        }
        if (next != held) {
            held = next;
            send();
            invalidate();
        }
    }

    private boolean held(int button) {
        return (held & 1 << button) != 0;
    }

    private void send() {
        boolean tilt = tiltSteering();
        GameActivity.nativeSteeringDigital(!tilt);
        GameActivity.nativeDriving(held != 0 || tilt);
        GameActivity.nativeController(0x10000 | (held(NITRO) ? NITRO_BIT : 0) | (held(WEAPON) ? WEAPON_BIT : 0),
            tilt ? this.tilt : (held(RIGHT) ? 1f : 0f) - (held(LEFT) ? 1f : 0f), 0f, 0f, 0f,
            held(BRAKE) ? 1f : 0f, held(GAS) ? 1f : 0f);
        sent = true;
    }

    /** Lets go of everything the controls hold in the engine. */
    private void release() {
        if (radar >= 0) radarUp(false);
        first.clear();
        current.clear();
        held = 0;
        if (!sent) return;
        sent = false;
        GameActivity.nativeDriving(false);
        GameActivity.nativeController(0x10000, 0f, 0f, 0f, 0f, 0f, 0f);
    }

    private boolean editTouch(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = buttonAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) {
                    places[dragged][0] = activity.pointerX(x);
                    places[dragged][1] = activity.pointerY(y);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragged < 0 && doneBounds().contains(x, y)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    for (int i = 0; i < NAMES.length; i++)
                        editor.putFloat("place_" + NAMES[i] + "_x", places[i][0]).putFloat("place_" + NAMES[i] + "_y", places[i][1]);
                    editor.apply();
                    editing = false;
                    activity.syncMenu();
                }
                dragged = -1;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String[] labels = {activity.tr("GAS", "ГАЗ"), activity.tr("BRAKE", "ТОРМОЗ"), "◀", "▶",
            activity.tr("NITRO", "НИТРО"), activity.tr("WEAPON", "ОРУЖИЕ"), "II"};
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < NAMES.length; i++) {
            if (!shown(i)) continue;
            float x = places[i][0] * activity.getWidth(), y = places[i][1] * activity.getHeight(), r = radius(i);
            paint.setStyle(Paint.Style.FILL);
            // Held buttons light up in the game's red; a button being moved shows in amber.
            paint.setColor(i == dragged ? 0xC0FFB020 : held(i) ? 0xC0E82020 : 0x70101217);
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 16);
            paint.setColor(0xB0FFFFFF);
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(r * (labels[i].length() > 2 ? .34f : .6f));
            canvas.drawText(labels[i], x, y + paint.getTextSize() * .35f, paint);
        }
        if (editing) {
            RectF done = doneBounds();
            paint.setColor(0xFFE8E8E8);
            canvas.drawRoundRect(done, done.height() / 4, done.height() / 4, paint);
            paint.setColor(0xFF161616);
            paint.setTextSize(done.height() * .45f);
            canvas.drawText(activity.tr("Done", "Готово"), done.centerX(), done.centerY() + paint.getTextSize() * .35f, paint);
        }
    }
}
