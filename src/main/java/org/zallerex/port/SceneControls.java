/*
 * Draws an on-screen button bar, plus a virtual stick when the replay is in free-camera mode, and
 * turns touches into calls on the menu controller and the native GameActivity methods. setScene
 * and setSafeInsets store layout state, and rebuild turns that state into Button rectangles in
 * view pixels. handleMotion gives each new pointer a role, stores it as a Contact keyed by pointer
 * id, and then handles moves and releases according to that role. In the editor, world touches
 * become native clicks, drags painted with the native button held, or a two-finger pan and pinch.
 * sendCamera recomputes the stick and look axes from all contacts after each event, and
 * cancelGesture releases any held native input.
 */
package org.zallerex.port;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * There is no onTouchEvent override; touches arrive through handleMotion, whose return value tells
 * the caller whether this view took the event.
 */
final class SceneControls extends View {

    /**
     * Only these two scene values make the view visible and build buttons; any other scene gets
     * GONE and an empty button list.
     */
    private static final int EDITOR = 19;
    private static final int REPLAY = 20;

    /**
     * Roles are fixed on a Contact when its pointer goes down, and they decide what later moves
     * and the release do.
     */
    private static final int REPLAY_UI = 6;
    private static final int PALETTE = 2;
    private static final int WORLD = 1;
    private static final int MOVE = 3;
    private static final int TOOL = 0;
    private static final int LOOK = 4;
    private static final int CAMERA_SPEED = 5;

    private static final int CAMERA_INPUT = 1 << 16;

    private final GameActivity activity;
    private final TouchMenuController menu;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Contacts are keyed by MotionEvent pointer id rather than index, so a finger keeps its
     * Contact while other fingers go up and indices shift.
     */
    private final SparseArray<Contact> contacts = new SparseArray<>();

    private int scene;
    /**
     * replayState is read as bit fields: bits 0 to 8 enable replay buttons 0 to 8, bit 16 means
     * the list is open, and bits 24 to 27 hold a camera mode.
     */
    private int replayState;
    private int safeLeft;
    private int safeTop;
    private int safeRight;
    private int safeBottom;

    private boolean visibleControls = true;
    /**
     * This is true while nativeButton(true) has been sent for a world drag and not yet released;
     * every path that clears it sends nativeButton(false) first.
     */
    private boolean painting;
    /**
     * This is the last world point, converted through activity.pointerX/Y; activate multiplies it
     * by the view size before pointing there for an editor tool.
     */
    private float aimX = 0.6f;
    private float aimY = 0.5f;
    /**
     * Records whether the last nativeController frame had any direction bit set, so exactly one
     * all-zero frame follows when input stops.
     */
    private boolean padSent;
    /**
     * Holds pinch state: multiA and multiB are the pointer ids of two WORLD fingers, and midX,
     * midY and span are their previous midpoint and distance.
     */
    private boolean multi;
    private int multiA = -1;
    private int multiB = -1;
    private float midX;
    private float midY;
    private float span;
    /**
     * Pixels per layout dp: the display density, shrunk by rebuild so that a 760 by 360 dp layout
     * fits the view.
     */
    private float unit;

    SceneControls(GameActivity activity, TouchMenuController menu) {
        super(activity);
        this.activity = activity;
        this.menu = menu;
        setWillNotDraw(false);
        setFocusable(false);
        setContentDescription(activity.tr(
            "Track editor and replay controls. In the editor, tap or drag to build; " +
            "use two fingers to pan and pinch. In free replay cameras, use the left " +
            "stick to move and drag on the right to look.",
            "Управление редактором и повторами. В редакторе нажимайте или ведите " +
            "палец для строительства; двумя пальцами перемещайте и масштабируйте " +
            "карту. В свободной камере повтора левый круг перемещает камеру, " +
            "правая часть поворачивает."));
    }

    /**
     * Button and stick positions move with the insets, so an active gesture is dropped before
     * relayout rather than left pointing at old bounds.
     */
    void setSafeInsets(int left, int top, int right, int bottom) {
        safeLeft = left;
        safeTop = top;
        safeRight = right;
        safeBottom = bottom;
        cancelGesture();
        rebuild();
    }

    void setScene(int scene, int replayState, boolean visibleControls) {
        // Only a change in the bits that affect the layout forces a rebuild.
        boolean compatible = this.scene == scene &&
            this.visibleControls == visibleControls &&
            ((this.replayState ^ replayState) & 0xf0101ff) == 0;
        // For example, a change only in bits 9 to 15 keeps the layout and just stores the state,
        // while flipping bit 16 (list open) rebuilds.
        if (compatible) {
            this.replayState = replayState;
        } else {
            cancelGesture();
            this.scene = scene;
            this.replayState = replayState;
            this.visibleControls = visibleControls;
            rebuild();
        }
        // Visibility is reapplied on every call, including the compatible path.
        setVisibility(scene == EDITOR || scene == REPLAY ?
            VISIBLE : GONE);
    }

    private boolean freeCamera() {
        // The scene must be REPLAY and the four-bit field at bits 24 to 27 must equal 14.
        return scene == REPLAY && ((replayState >>> 24) & 0xf) == 14;
    }

    private boolean listOpen() {
        return (replayState & (1 << 16)) != 0;
    }

    /**
     * unit is 0 until the first rebuild, so every dp value is 0 before then.
     */
    private float dp(float value) { return value * unit; }
    /**
     * The stick centre is 76 dp in from the safe left and 118 dp above the safe bottom; the hit
     * test in handleMotion and the drawing in onDraw share it.
     */
    private float stickX() { return safeLeft + dp(76f); }
    private float stickY() { return getHeight() - safeBottom - dp(118f); }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        cancelGesture();
        rebuild();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelGesture();
        super.onDetachedFromWindow();
    }

    private void add(int action, String english, String russian) {
        buttons.add(new Button(action, activity.tr(english, russian)));
    }

    private void rebuild() {
        // For example, density 2 on a 1280 by 720 view gives fit = min(1, 1280/1520, 720/720) =
        // 0.842, so unit becomes 1.684.
        unit = getResources().getDisplayMetrics().density;
        float fit = Math.min(1f, Math.min(
            getWidth() / (unit * 760f),
            getHeight() / (unit * 360f)));
        unit *= fit;

        // Replay actions 0 to 8 match the enable bits in replayState, and editor actions 100 to
        // 106 index the key table in activate.
        buttons.clear();
        if (scene == EDITOR) {
            add(100, "Rotate", "Повернуть");
            add(101, "Mirror", "Отразить");
            add(102, "Pick", "Взять");
            add(103, "Set ‹", "Набор ‹");
            add(104, "Set ›", "Набор ›");
            add(105, "Item ‹", "Элемент ‹");
            add(106, "Item ›", "Элемент ›");
        } else if (scene == REPLAY) {
            String[] en = {
                "Menu", "To start", "Play/pause", "Forward",
                "Camera", "Speed", "Car", "HUD", "Mark moment"
            };
            String[] ru = {
                "Меню", "В начало", "Пуск/пауза", "Вперёд", "Камера",
                "Скорость", "Авто", "Приборы", "Момент"
            };
            for (int i = 0; i < en.length; ++i) {
                add(i, en[i], ru[i]);
            }
        }

        // The top row runs from 25% (editor) or 6% (replay) of the usable width to 104 or 12 dp
        // before the safe right edge, split equally: with 7 buttons, left 100, right 800 and gap
        // 10, each is (700 - 60) / 7 = 91.4 px wide.
        float left = safeLeft + (getWidth() - safeLeft - safeRight) *
            (scene == EDITOR ? 0.25f : 0.06f);
        float right = getWidth() - safeRight - dp(scene == EDITOR ? 104f : 12f);
        float gap = dp(5f);
        float top = safeTop + dp(7f);
        float height = dp(40f);
        // count is taken before the extra buttons are added, so this loop lays out only the top
        // row, and the list buttons are found at indices count onward.
        int count = buttons.size();
        float width = (right - left - gap * Math.max(0, count - 1)) /
            Math.max(1, count);
        for (int i = 0; i < count; ++i) {
            RectF rectangle = buttons.get(i).bounds;
            float x = left + i * (width + gap);
            rectangle.set(x, top, x + width, top + height);
        }

        // When the list is open, three 84 dp buttons are centred on the view one row below the top
        // row.
        if (scene == REPLAY && listOpen()) {
            add(200, "↑", "↑");
            add(201, "↓", "↓");
            add(202, "Done", "Готово");
            float itemWidth = dp(84f);
            float firstX = getWidth() * 0.5f -
                (itemWidth * 3f + gap * 2f) * 0.5f;
            for (int i = 0; i < 3; ++i) {
                RectF rectangle = buttons.get(count + i).bounds;
                float x = firstX + i * (itemWidth + gap);
                rectangle.set(x, top + height + gap, x + itemWidth,
                    top + height * 2f + gap);
            }
        }
        // Faster spans 206 to 162 dp above the safe bottom; Slower, with i = 1, spans 157 to 113
        // dp, both ending 10 dp from the safe right edge.
        if (freeCamera() && !listOpen()) {
            add(210, "Faster", "Быстрее");
            add(211, "Slower", "Медленнее");
            for (int i = 0; i < 2; ++i) {
                RectF rectangle = buttons.get(buttons.size() - 2 + i).bounds;
                float x = getWidth() - safeRight - dp(86f);
                float y = getHeight() - safeBottom - dp(206f - i * 49f);
                rectangle.set(x, y, getWidth() - safeRight - dp(10f),
                    getHeight() - safeBottom - dp(162f - i * 49f));
            }
        }
        invalidate();
    }

    private Button buttonAt(float x, float y) {
        // Hidden controls take no hits, so those touches fall through to the editor world or the
        // replay roles instead.
        if (!visibleControls) {
            return null;
        }
        for (Button button : buttons) {
            if (button.bounds.contains(x, y)) {
                return button;
            }
        }
        return null;
    }

    /**
     * Moves the native pointer to the converted position without pressing.
     */
    private void point(float x, float y) {
        GameActivity.nativePointer(activity.pointerX(x),
            activity.pointerY(y), false);
    }

    /**
     * Presses and releases at once, making a tap.
     */
    private void click(float x, float y) {
        point(x, y);
        GameActivity.nativeButton(true);
        GameActivity.nativeButton(false);
    }

    /**
     * Only TOOL contacts reach this method, so speed buttons 210 and 211 never arrive here; they
     * act through sendCamera.
     */
    private void activate(int action) {
        // A replay button whose bit is clear does nothing; onDraw dims it by the same test.
        if (scene == REPLAY && action < 9 &&
                (replayState & (1 << action)) == 0) {
            return;
        }
        if (action >= 100 && action < 200) {
            point(aimX * getWidth(), aimY * getHeight());
            if (action == 100) {
                menu.editorRotate();
            } else {
                // Index 0 is never read because action 100 rotates; for example, 103 sends
                // keys[3], 'Q'. The aim is pointed at first so the key acts at the last world
                // position.
                int[] keys = {0, 17, 'S', 'Q', 'E', 'A', 'D'};
                menu.sceneKey(keys[action - 100]);
            }
        } else if (action == 202) {
            menu.replayAction(9);
        } else if (action >= 200) {
            menu.sceneKey(action == 200 ? 38 : 40);
        } else {
            menu.replayAction(action);
        }
    }

    /**
     * Pairs the first two WORLD contacts in ascending pointer id and does nothing until two exist.
     * It resets the midpoint and span baseline so the next move produces no jump. Any paint stroke
     * is released so that a pinch does not draw.
     */
    private void startMulti() {
        multiA = multiB = -1;
        for (int i = 0; i < contacts.size(); ++i) {
            int role = contacts.valueAt(i).role;
            if (role != WORLD) continue;
            if (multiA < 0) {
                multiA = contacts.keyAt(i);
            } else {
                multiB = contacts.keyAt(i);
                break;
            }
        }
        if (multiB < 0) {
            return;
        }
        Contact a = contacts.get(multiA);
        Contact b = contacts.get(multiB);
        multi = true;
        midX = (a.x + b.x) * 0.5f;
        midY = (a.y + b.y) * 0.5f;
        span = (float)Math.hypot(a.x - b.x, a.y - b.y);
        if (painting) {
            GameActivity.nativeButton(false);
            painting = false;
        }
    }

    /**
     * Returns false when the view is hidden or a down lands on nothing this view claims, letting
     * the caller route the event elsewhere.
     */
    boolean handleMotion(MotionEvent event) {
        if (getVisibility() != VISIBLE ||
                (scene != EDITOR && scene != REPLAY)) {
            return false;
        }
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int pointer = event.getPointerId(index);
        if (action == MotionEvent.ACTION_CANCEL) {
            // A cancel counts as consumed only if this view was tracking pointers.
            boolean inside = contacts.size() > 0;
            cancelGesture();
            return inside;
        }
        if (action == MotionEvent.ACTION_DOWN ||
                action == MotionEvent.ACTION_POINTER_DOWN) {
            // A new first finger starts from a clean state, dropping contacts left behind by an up
            // that never arrived.
            if (action == MotionEvent.ACTION_DOWN) {
                cancelGesture();
            }
            float x = event.getX(index);
            float y = event.getY(index);
            Contact contact = null;
            Button button = buttonAt(x, y);
            // Buttons take priority over anything under them; speed buttons get CAMERA_SPEED so
            // that holding them counts in sendCamera.
            if (button != null) {
                contact = new Contact(
                    button.action >= 210 ? CAMERA_SPEED : TOOL,
                    button.action, x, y);
            } else if (scene == EDITOR) {
                // Native code reports what lies under the point; only 4 and 5 are claimed, as
                // WORLD or PALETTE, and anything else returns false.
                int control = GameActivity.nativeMenuControl(
                    activity.pointerX(x), activity.pointerY(y));
                if (control == 4 || control == 5) {
                    contact = new Contact(
                        control == 4 ? WORLD : PALETTE, 0, x, y);
                }
            } else if (scene == REPLAY) {
                int role;
                if (freeCamera() && !listOpen()) {
                    // Traced: x under 30% of the width with y between 35% and 80% of the height is
                    // MOVE, as is the bottom band within 56 dp of the stick. Any other point above
                    // 80% of the height is LOOK. The remaining bottom band, for example far left
                    // outside the circle, is REPLAY_UI.
                    boolean move = x < getWidth() * 0.30f &&
                        y > getHeight() * 0.35f;
                    role = move && (y < getHeight() * 0.80f ||
                        Math.hypot(x - stickX(), y - stickY()) <=
                            dp(56f)) ? MOVE :
                        y < getHeight() * 0.80f ? LOOK :
                        REPLAY_UI;
                } else {
                    role = REPLAY_UI;
                }
                // Only one finger may hold MOVE and one LOOK; an extra one is consumed but not
                // tracked, so its moves and release are ignored.
                boolean reserved = false;
                for (int i = 0; i < contacts.size(); ++i) {
                    reserved |= ((role == MOVE || role == LOOK) &&
                        contacts.valueAt(i).role == role);
                }
                if (reserved) {
                    return true;
                }
                contact = new Contact(role, 0, x, y);
            }
            if (contact == null) {
                return false;
            }
            contacts.put(pointer, contact);
            if (scene == EDITOR && contact.role == WORLD) {
                startMulti();
            }
            // Sending right after a down makes a speed button act before any move.
            sendCamera();
            invalidate();
            return true;
        }
        if (contacts.size() == 0) {
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // If a tracked pointer is missing from the event, the stream has lost it, and the
            // whole gesture is dropped rather than left stale.
            for (int i = contacts.size() - 1; i >= 0; --i) {
                Contact contact = contacts.valueAt(i);
                int movingIndex = event.findPointerIndex(
                    contacts.keyAt(i));
                if (movingIndex < 0) {
                    cancelGesture();
                    return true;
                }
                contact.x = event.getX(movingIndex);
                contact.y = event.getY(movingIndex);
                // moved latches once the finger travels more than 8 dp from its down point and is
                // never cleared, so a later return does not make it a tap again.
                contact.moved |=
                    Math.hypot(contact.x - contact.downX,
                               contact.y - contact.downY) > dp(8f);
            }
            if (multi) {
                Contact a = contacts.get(multiA);
                Contact b = contacts.get(multiB);
                if (a != null && b != null) {
                    float nx = (a.x + b.x) * 0.5f;
                    float ny = (a.y + b.y) * 0.5f;
                    float nextSpan = (float)Math.hypot(a.x - b.x,
                                                        a.y - b.y);
                    // The scale is the ratio between consecutive moves, for example span 100 to
                    // 120 gives 1.2. It is 1 when either span is under 12 dp and is clamped to
                    // 0.25 to 4. Pan is the midpoint shift as a fraction of the view, about the
                    // previous midpoint.
                    float scale = span > dp(12f) &&
                        nextSpan > dp(12f) ? nextSpan / span : 1f;
                    GameActivity.nativeEditorTransform(
                        (nx - midX) / getWidth(),
                        (ny - midY) / getHeight(),
                        Math.max(0.25f, Math.min(4f, scale)),
                        activity.pointerX(midX), activity.pointerY(midY));
                    midX = nx;
                    midY = ny;
                    span = nextSpan;
                }
            } else {
                for (int i = 0; i < contacts.size(); ++i) {
                    Contact contact = contacts.valueAt(i);
                    if (contact.role == WORLD && contact.moved) {
                        // The press is placed at the down point, not the current one, so the
                        // stroke includes the first 8 dp travelled before moved latched.
                        if (!painting) {
                            point(contact.downX, contact.downY);
                            GameActivity.nativeButton(true);
                            painting = true;
                        }
                        point(contact.x, contact.y);
                        aimX = activity.pointerX(contact.x);
                        aimY = activity.pointerY(contact.y);
                    } else if (contact.role == PALETTE &&
                            contact.moved) {
                        point(contact.x, contact.y);
                        // The dominant axis is measured from the down point. Vertical travel
                        // becomes wheel steps of 26 dp: at 52 px per step, 120 px gives 2 steps, a
                        // wheel of 240, and stepY advances 104, keeping the 16 px remainder.
                        if (Math.abs(contact.y - contact.downY) >=
                                Math.abs(contact.x - contact.downX)) {
                            int steps = (int)((contact.y - contact.stepY) /
                                dp(26f));
                            if (steps != 0) {
                                GameActivity.nativeWheel(steps * 120);
                                contact.stepY += steps * dp(26f);
                            }
                        } else {
                            // Horizontal travel sends one key per crossing of 48 dp whatever the
                            // step count, and resets stepX to the current x, dropping any
                            // remainder.
                            int steps = (int)((contact.x - contact.stepX) /
                                dp(48f));
                            if (steps != 0) {
                                menu.sceneKey(steps > 0 ? 'Q' : 'E');
                                contact.stepX = contact.x;
                            }
                        }
                    }
                }
            }
            sendCamera();
            invalidate();
            return true;
        }
        // Other masked actions are consumed without effect.
        if (action != MotionEvent.ACTION_UP &&
                action != MotionEvent.ACTION_POINTER_UP) {
            return true;
        }
        // Pointers that were reserved-out or never claimed end here silently.
        Contact contact = contacts.get(pointer);
        if (contact == null) {
            return true;
        }
        // A button fires only on an unmoved release over the same button it went down on.
        if (contact.role == TOOL && !contact.moved) {
            Button button = buttonAt(event.getX(index),
                                     event.getY(index));
            if (button != null && button.action == contact.action) {
                activate(contact.action);
            }
        } else if (contact.role == WORLD && !multi) {
            aimX = activity.pointerX(event.getX(index));
            aimY = activity.pointerY(event.getY(index));
            if (painting) {
                point(event.getX(index), event.getY(index));
                GameActivity.nativeButton(false);
                painting = false;
            } else if (!contact.moved) {
                click(event.getX(index), event.getY(index));
            }
        } else if (contact.role == PALETTE && !contact.moved) {
            click(event.getX(index), event.getY(index));
        } else if (contact.role == REPLAY_UI && !contact.moved) {
            menu.replayPoint(activity.pointerX(event.getX(index)),
                activity.pointerY(event.getY(index)));
        }
        contacts.remove(pointer);
        // The pinch ends only when every finger is up; with one of the pair left, the null check
        // skips transforms and no painting starts.
        if (contacts.size() == 0) {
            multi = false;
            multiA = multiB = -1;
        }
        sendCamera();
        invalidate();
        return true;
    }

    /**
     * Axes are each finger's offset from its down point: MOVE reaches full scale at 55 dp and LOOK
     * at 65 dp, and y is negated so that upward is positive. Outside free camera, every value
     * stays 0.
     */
    private void sendCamera() {
        float moveX = 0f;
        float moveY = 0f;
        float lookX = 0f;
        float lookY = 0f;
        float speedDown = 0f;
        float speedUp = 0f;
        if (freeCamera() && !listOpen()) {
            for (int i = 0; i < contacts.size(); ++i) {
                Contact contact = contacts.valueAt(i);
                if (contact.role == MOVE) {
                    moveX = clamp((contact.x - contact.downX) /
                        dp(55f));
                    moveY = clamp((contact.downY - contact.y) /
                        dp(55f));
                } else if (contact.role == LOOK) {
                    lookX = clamp((contact.x - contact.downX) /
                        dp(65f));
                    lookY = clamp((contact.downY - contact.y) /
                        dp(65f));
                } else if (contact.role == CAMERA_SPEED) {
                    if (contact.action == 210) {
                        speedUp = 1f;
                    } else {
                        speedDown = 1f;
                    }
                }
            }
        }

        // Each axis is also turned into direction bits with a 0.2 dead zone. These bits only
        // decide whether a frame is sent; the raw axis values are what get passed, except in the
        // closing frame after all clear, which is all zero.
        int buttons =
            (moveX < -0.2f ? 1 : 0) |
            (moveX > 0.2f ? 2 : 0) |
            (moveY > 0.2f ? 4 : 0) |
            (moveY < -0.2f ? 8 : 0) |
            (lookX < -0.2f ? 16 : 0) |
            (lookX > 0.2f ? 32 : 0) |
            (lookY > 0.2f ? 64 : 0) |
            (lookY < -0.2f ? 128 : 0) |
            (speedUp > 0f ? 256 : 0) |
            (speedDown > 0f ? 512 : 0);
        // Traced: while moveX is 0.5 each call sends a frame; after release buttons is 0 and
        // padSent is true, so one zero frame goes out and padSent turns false, after which nothing
        // is sent.
        if (buttons != 0 || padSent) {
            if (buttons == 0) moveX = moveY = lookX = lookY = 0f;
            GameActivity.nativeController(CAMERA_INPUT, moveX, moveY,
                lookX, lookY, speedDown, speedUp);
            padSent = buttons != 0;
        }
    }

    /**
     * Also called from setScene, size changes and detach; sendCamera on the emptied contacts
     * issues the closing zero frame if one is due.
     */
    void cancelGesture() {
        if (painting) {
            GameActivity.nativeButton(false);
        }
        multi = painting = false;
        multiA = multiB = -1;
        contacts.clear();
        sendCamera();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!visibleControls) {
            return;
        }
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Button button : buttons) {
            // Replay buttons 0 to 8 are dimmed when their enable bit is clear; list and speed
            // buttons, 9 and above, are always lit.
            boolean enabled = scene != REPLAY ||
                button.action >= 9 ||
                (replayState & (1 << button.action)) != 0;
            // A button is highlighted while any TOOL or CAMERA_SPEED contact holds its action,
            // even if the finger has slid off it.
            boolean pressed = false;
            for (int i = 0; i < contacts.size(); ++i) {
                pressed |= (contacts.valueAt(i).role == TOOL ||
                            contacts.valueAt(i).role == CAMERA_SPEED) &&
                    contacts.valueAt(i).action == button.action;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressed ? 0xd0d82b25 : 0xb0101217);
            canvas.drawRoundRect(button.bounds, dp(6f), dp(6f), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1f));
            paint.setColor(0xa0ffffff);
            canvas.drawRoundRect(button.bounds, dp(6f), dp(6f), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(enabled ? 0xffffffff : 0x60ffffff);
            paint.setTextSize(dp(12f));
            float width = paint.measureText(button.text);
            // Text shrinks to fit the width less 8 dp: a 60 dp button with 80 dp of text gets 12 *
            // 52 / 80 = 7.8 dp.
            if (width > button.bounds.width() - dp(8f)) {
                paint.setTextSize(dp(12f) * (button.bounds.width() -
                    dp(8f)) / width);
            }
            // Lowering the baseline by 0.35 of the text size roughly centres the glyphs
            // vertically.
            canvas.drawText(button.text, button.bounds.centerX(),
                button.bounds.centerY() + paint.getTextSize() * 0.35f, paint);
        }
        if (freeCamera() && !listOpen()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x60101217);
            canvas.drawCircle(stickX(), stickY(), dp(56f), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2f));
            paint.setColor(0xa0ffffff);
            canvas.drawCircle(stickX(), stickY(), dp(56f), paint);
            // The knob uses the same 55 dp normalisation as sendCamera, drawn up to 32 dp from the
            // centre; y is not negated here because it is in screen coordinates.
            float knobX = stickX();
            float knobY = stickY();
            for (int i = 0; i < contacts.size(); ++i) {
                if (contacts.valueAt(i).role == MOVE) {
                    Contact contact = contacts.valueAt(i);
                    knobX += clamp((contact.x - contact.downX) /
                        dp(55f)) * dp(32f);
                    knobY += clamp((contact.y - contact.downY) /
                        dp(55f)) * dp(32f);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xa0ffffff);
            canvas.drawCircle(knobX, knobY, dp(18f), paint);
        }
    }

    /**
     * bounds is filled in by rebuild after the button is added.
     */
    private static final class Button {
        final RectF bounds = new RectF();
        final int action;
        final String text;

        Button(int action, String text) {
            this.action = action;
            this.text = text;
        }
    }

    /**
     * action is the button's action for button contacts and 0 otherwise; stepX and stepY are the
     * palette anchors that step counting measures from.
     */
    private static final class Contact {
        final int action;
        int role;
        float downX, downY, x, y, stepX, stepY;
        boolean moved;

        Contact(int role, int action, float x, float y) {
            this.role = role;
            this.action = action;
            downX = x;
            downY = y;
            this.x = x;
            this.y = y;
            stepX = x;
            stepY = y;
        }
    }
}
