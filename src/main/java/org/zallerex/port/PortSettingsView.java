/*
 * Draws and handles input for a settings overlay with three modes: a closed state showing only a
 * tappable entry area and optional controller-vibration rows, a full scrolling list of sixteen
 * option rows, and a gesture help page. The activity drives it through setEntry,
 * setControllerPage, setSafeInsets, open, close, onTouch and onKey. In full mode, touches are
 * mapped from the inset-reduced area back to whole-view coordinates, matching the canvas transform
 * in onDraw, so hit tests and drawing share one coordinate space. Taps, horizontal drags and arrow
 * keys all end in change or activate, which hand the real work to the activity and redraw.
 */
package org.zallerex.port;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

final class PortSettingsView extends View {
    private final GameActivity activity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True while the full list is open; it routes touches to onEntryTouch or the transformed path,
     * and it stops setEntry from changing visibility.
     */
    private boolean full;
    private boolean help;
    private boolean controllerPage;
    private int safeLeft;
    private int safeTop;
    private int safeRight;
    private int safeBottom;
    /**
     * Id of the pointer that started the current gesture, or -1 for none; later events look it up
     * by id, so index shifts under multi-touch do not matter.
     */
    private int pointer = -1;
    private boolean swiping;
    private float downX;
    private float downY;
    private float lastY;
    private int selected;
    /**
     * Pixels the list is scrolled, kept between zero and content height minus viewport by
     * scrollRows.
     */
    private float scroll;
    /**
     * Row under the finger at ACTION_DOWN, or -1; in closed mode it holds the controller row
     * instead.
     */
    private int gestureRow;
    private float lastOptionX;
    /**
     * Horizontal drag not yet turned into whole option steps, carried between move events.
     */
    private float optionRemainder;
    /**
     * 0 while undecided, 1 for a horizontal drag, 2 for a vertical scroll.
     */
    private int gestureAxis;

    PortSettingsView(GameActivity activity) {
        super(activity);
        this.activity = activity;
        setVisibility(GONE);
    }

    void setSafeInsets(int left, int top, int right, int bottom) {
        safeLeft = left;
        safeTop = top;
        safeRight = right;
        safeBottom = bottom;
        // Stored down positions belong to the old screen-to-list mapping, so any gesture in
        // progress is dropped.
        cancelGesture();
        invalidate();
    }

    void cancelGesture() {
        pointer = -1;
        swiping = false;
        gestureAxis = 0;
    }

    void setControllerPage(boolean enabled) {
        controllerPage = enabled;
    }

    /**
     * Left, top, width and height as fractions of the view size; replaced only when native code
     * returns exactly four values.
     */
    private float[] entryBounds = {0.04f, 0.610f, 0.56f, 0.055f};
    private String entryCaption = "";

    private boolean entry;
    private boolean entrySelected;

    void setEntry(boolean visible, boolean selectedState) {
        entry = visible;
        entrySelected = selectedState;
        if (entry && !full) {
            // The caption goes to native code only when it differs, e.g. after a language switch,
            // and the bounds are fetched afterwards.
            String caption = activity.tr("ADDITIONAL SETTINGS", "ДОПОЛНИТЕЛЬНЫЕ НАСТРОЙКИ");
            if (!caption.equals(entryCaption)) {
                GameActivity.nativeSettingsCaption(caption);
                entryCaption = caption;
            }
            float[] bounds = GameActivity.nativeSettingsEntry();
            if (bounds != null && bounds.length == 4) entryBounds = bounds;
        }
        // While the full list is open, visibility belongs to open and close, so an entry update
        // cannot hide it.
        if (!full) setVisibility(entry || controllerPage ? VISIBLE : GONE);
        invalidate();
    }

    void open() {
        full = true;
        help = false;
        selected = 0;
        scroll = 0f;
        cancelGesture();
        setVisibility(VISIBLE);
        invalidate();
    }

    void openHelp() {
        help = true;
        cancelGesture();
        invalidate();
    }

    void close() {
        full = false;
        help = false;
        cancelGesture();
        setVisibility(GONE);
        invalidate();
    }

    boolean isFull() {
        return full;
    }

    private static final int ROWS = 16;

    /**
     * Example: density 2, height 1080, uiScale 100 gives a minimum of 88 and a scaled height of
     * 70.2, so rows are 88 px.
     */
    private float rowHeight() {
        float minimum = 44f * getResources().getDisplayMetrics().density;
        return Math.max(minimum, 0.065f * getHeight() * activity.uiScale / 100f);
    }

    private float top() {
        return getHeight() * 0.230f;
    }

    private float bottom() {
        return getHeight() * 0.850f;
    }

    private void scrollRows(float delta) {
        // Example: 16 rows of 88 px make 1408 px against a viewport of 0.62 × 1080 = 669.6, so
        // scroll is capped at 738.4.
        float max = Math.max(0f, rowHeight() * ROWS - (bottom() - top()));
        scroll = Math.max(0f, Math.min(max, scroll + delta));
        invalidate();
    }

    private int rowAt(float x, float y) {
        // Touches in the outer 3% of the width or outside the list band hit no row. Example: y =
        // top + 100, scroll 0, row height 88 gives index 1.
        if (x < getWidth() * 0.03f || x > getWidth() * 0.97f || y < top() || y >= bottom()) return -1;
        int index = (int) ((y - top() + scroll) / rowHeight());
        return index < ROWS ? index : -1;
    }

    private void select(int row) {
        // Clamps the row, then scrolls the minimum amount that brings it fully into view;
        // scrollRows(0) re-clamps and redraws.
        selected = Math.max(0, Math.min(ROWS - 1, row));
        if (selected * rowHeight() < scroll) scroll = selected * rowHeight();
        if ((selected + 1) * rowHeight() > scroll + bottom() - top()) {
            scroll = (selected + 1) * rowHeight() - bottom() + top();
        }
        scrollRows(0f);
    }

    private void change(int direction) {
        // Rows 3, 4 and 12 are actions handled only by activate. Toggle rows ignore the direction.
        switch (selected) {
            case 0: activity.changeSteeringMode(direction); break;
            case 1: activity.toggleMinigunCruise(); break;
            case 2: activity.changeSensitivity(direction); break;
            case 5: activity.toggleInstantSteering(); break;
            case 6: activity.toggleDriving(); break;
            // Changing UI scale changes row height, so the selected row is brought back into view.
            case 7: activity.changeUiScale(direction); select(selected); break;
            case 8: activity.changeRenderScale(direction); break;
            case 9: activity.changeUpscaler(direction); break;
            case 10: activity.toggleAspectCorrection(); break;
            case 11: activity.changeLanguage(direction); break;
            case 13: activity.changeTurnSensitivity(direction); break;
            case 14: activity.toggleControllerVibration(); break;
            case 15: activity.toggleDeviceVibration(); break;
            default: break;
        }
        invalidate();
    }

    private void activate(float x) {
        // A tap on the left 60% of the width steps back and the rest steps forward; the Enter key
        // passes getWidth(), so it always steps forward.
        if (selected == 3) activity.calibrateTilt();
        else if (selected == 4) activity.openTouchEditor();
        else if (selected == 12) activity.openGestureHelp();
        else change(x < getWidth() * 0.6f ? -1 : 1);
        invalidate();
    }

    private boolean entryArea(float x, float y) {
        // The entry is hit-testable only while its vertical band lies inside these fractions;
        // otherwise it never reacts, even when drawn.
        return entry &&
                entryBounds[1] >= 0.20833333f && entryBounds[1] + entryBounds[3] <= 0.875f &&
                x >= entryBounds[0] * getWidth() &&
                x < (entryBounds[0] + entryBounds[2]) * getWidth() &&
                y >= entryBounds[1] * getHeight() &&
                y < (entryBounds[1] + entryBounds[3]) * getHeight();
    }

    /**
     * Returns false on a down outside the entry and controller rows so the event is not claimed;
     * after a claimed down, every event is consumed.
     */
    private boolean onEntryTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelGesture();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            gestureRow = controllerPage ? controllerRowAt(event.getX(), event.getY()) : -1;
            if (gestureRow < 0 && !entryArea(event.getX(), event.getY())) return false;
            pointer = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            swiping = false;
            return true;
        }
        int found = event.findPointerIndex(pointer);
        // No claimed gesture or a lifted pointer leaves the event unclaimed.
        if (found < 0) return false;
        double moved = Math.hypot(event.getX(found) - downX, event.getY(found) - downY);
        if (moved > 12f * getResources().getDisplayMetrics().density) swiping = true;
        if (action == MotionEvent.ACTION_UP) {
            // A toggle needs no swipe and the same controller row at both down and up.
            if (!swiping && controllerPage && gestureRow >= 0 &&
                    gestureRow == controllerRowAt(event.getX(found), event.getY(found))) {
                if (gestureRow == 0) activity.toggleControllerVibration();
                else if (gestureRow == 1) activity.toggleDeviceVibration();
                invalidate();
            } else if (!swiping && entryArea(event.getX(found), event.getY(found))) {
                activity.openPortSettings();
            }
            cancelGesture();
        }
        return true;
    }

    private int controllerRowAt(float x, float y) {
        if (x < getWidth() * 0.04f || x > getWidth() * 0.96f) return -1;
        // Maps y into a 480-unit height where the rows are drawn at 130 and 159. Example: 130
        // gives (130 − 118) / 29 ≈ 0.41, row 0; 150 gives about 1.10, row 1.
        float row = (y / getHeight() * 480f - 118f) / 29f;
        return row >= 0f && row < 2f ? (int) row : -1;
    }

    boolean onTouch(MotionEvent original) {
        if (!full) return onEntryTouch(original);
        // A copy is shifted and scaled so the caller's event stays unchanged; it is recycled after
        // use.
        MotionEvent event = MotionEvent.obtain(original);
        event.offsetLocation(-safeLeft, -safeTop);
        Matrix matrix = new Matrix();
        // Inverse of onDraw's translate and scale. Example: width 1000 with insets 50 and 50
        // scales by 1000/900, so raw x 500 becomes 450 × 1.111 = 500. The max(1, …) avoids
        // dividing by zero.
        matrix.setScale(
                (float) getWidth() / Math.max(1, getWidth() - safeLeft - safeRight),
                (float) getHeight() / Math.max(1, getHeight() - safeTop - safeBottom));
        event.transform(matrix);
        boolean result = onTransformedTouch(event);
        event.recycle();
        return result;
    }

    private boolean onTransformedTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelGesture();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            pointer = event.getPointerId(0);
            downX = event.getX();
            downY = lastY = event.getY();
            swiping = false;
            gestureRow = rowAt(downX, downY);
            lastOptionX = downX;
            optionRemainder = 0f;
            gestureAxis = 0;
            invalidate();
            return true;
        }
        int found = event.findPointerIndex(pointer);
        // A lost pointer ends the gesture but still consumes the event.
        if (found < 0) {
            cancelGesture();
            return true;
        }
        float x = event.getX(found);
        float y = event.getY(found);
        if (action == MotionEvent.ACTION_MOVE) {
            // Past 12 dp the gesture becomes a swipe, and its axis is fixed once by the larger
            // displacement; ties count as vertical.
            if (!swiping && Math.hypot(x - downX, y - downY) > 12f * getResources().getDisplayMetrics().density) {
                swiping = true;
                gestureAxis = Math.abs(y - downY) >= Math.abs(x - downX) ? 2 : 1;
            }
            if (swiping && !help) {
                // lastY − y means moving the finger up raises scroll and shows later rows.
                if (gestureAxis == 2) scrollRows(lastY - y);
                else stepOption(x);
            }
            lastY = y;
        } else if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointer) {
            // A release is ACTION_UP or the tracked pointer lifting while others stay down. On the
            // help page, only a tap in the footer leaves it.
            if (help) {
                if (!swiping && y > bottom()) {
                    help = false;
                    invalidate();
                }
            } else if (!swiping) {
                // Back needs both the down and the up in the footer below bottom(), so a drag into
                // it does not close.
                if (downY > bottom() && y > bottom()) activity.closePortSettings();
                else if (gestureRow >= 0 && rowAt(x, y) == gestureRow) {
                    selected = gestureRow;
                    activate(x);
                }
            } else if (gestureAxis == 1 && !help) {
                // One more step on release catches movement made after the last move event.
                stepOption(x);
            }
            cancelGesture();
        }
        return true;
    }

    private void stepOption(float x) {
        // Drags that began outside a row change nothing.
        if (gestureRow < 0) return;
        float step = 32f * getResources().getDisplayMetrics().density;
        optionRemainder += x - lastOptionX;
        lastOptionX = x;
        // Example: density 2 gives 64 px per step; a 150 px drag gives 2 steps and keeps 22 px.
        // Casting truncates toward zero, and at most 16 steps are applied per call.
        int steps = Math.max(-16, Math.min(16, (int) (optionRemainder / step)));
        // change acts on selected, so a drag selects its row before stepping.
        if (steps != 0) selected = gestureRow;
        for (int i = 0; i < Math.abs(steps); i++) change(steps > 0 ? 1 : -1);
        optionRemainder -= steps * step;
    }

    // Key codes: 27 escape, 13 enter, 37/38/39/40 left/up/right/down.
    void onKey(int keyCode, boolean down) {
        // Only key presses while the full list is open are handled.
        if (!full || !down) return;
        if (help) {
            if (keyCode == 27 || keyCode == 13) {
                help = false;
                invalidate();
            }
            return;
        }
        if (keyCode == 27) activity.closePortSettings();
        else if (keyCode == 13) activate(getWidth());
        else if (keyCode == 38) select(selected - 1);
        else if (keyCode == 40) select(selected + 1);
        else if (keyCode == 37) change(-1);
        else if (keyCode == 39) change(1);
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD_ITALIC : Typeface.NORMAL));
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // The dark colour is the selected row's value text on a light button, which gets no
        // shadow.
        if (color != 0xFF161616) paint.setShadowLayer(2f, 1f, 2f, 0xFF000000);
        canvas.drawText(value, x, y, paint);
        paint.clearShadowLayer();
    }

    private String fit(String value, float size, float width) {
        // Measures with the normal typeface at the draw size. row relies on this size and typeface
        // still being set when it calls measureText.
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(size);
        return TextUtils.ellipsize(value, new TextPaint(paint), width, TextUtils.TruncateAt.END).toString();
    }

    private void row(Canvas canvas, int index, String label, String value) {
        float rowHeight = rowHeight();
        // Rows are placed from top() minus scroll, and rows wholly outside the band are skipped.
        float y = top() + index * rowHeight - scroll;
        float width = getWidth();
        float textSize = rowHeight * 0.4f;
        float rowBottom = y + rowHeight;
        if (rowBottom < top() || y > bottom()) return;
        if (selected == index) {
            paint.setColor(0x35FFFFFF);
            canvas.drawRect(0, y, width, rowBottom, paint);
        }
        float baseline = y + rowHeight * 0.64f;
        text(canvas, fit(label, textSize, width * 0.42f), width * 0.045f, baseline, textSize, 0xFFFFFFFF, false);
        float left = width * 0.50f;
        float right = width * 0.97f;
        float lower = y + rowHeight * 0.81f;
        float upper = y + rowHeight * 0.12f;
        float curve = rowHeight * 0.25f;
        // Button outline: a straight top edge, curved slanted ends inset by one row height, and
        // the lower edge running back to the start.
        Path button = new Path();
        button.moveTo(left, lower);
        button.quadTo(left + curve, upper, left + rowHeight, upper);
        button.lineTo(right, upper);
        button.quadTo(right - curve, lower, right - rowHeight, lower);
        button.close();
        paint.setColor(selected == index ? 0xFFE8E8E8 : 0xC0101010);
        canvas.drawPath(button, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(selected == index ? 0xFFFF4030 : 0xFFB0B0B0);
        canvas.drawPath(button, paint);
        paint.setStyle(Paint.Style.FILL);
        int color = selected == index ? 0xFF161616 : 0xFFD0D0D0;
        String fitted = fit(value, textSize, right - left - rowHeight * 2f);
        // Centres the value between the button edges, using the paint size that fit just set.
        text(canvas, fitted, (left + right - paint.measureText(fitted)) / 2f, baseline, textSize, color, false);
        // Action rows (calibrate, touch editor, gesture help) have no arrows.
        if (index != 3 && index != 4 && index != 12) {
            text(canvas, "‹", left + rowHeight * 0.45f, baseline, textSize, color, false);
            text(canvas, "›", right - rowHeight * 0.65f, baseline, textSize, color, false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In closed mode with the controller page, two rows are drawn at the same 480-unit
        // positions that controllerRowAt hit-tests.
        if (!full && controllerPage) {
            int width = getWidth();
            int height = getHeight();
            String[] names = {
                "[LB] " + activity.tr("Controller vibration", "Вибрация геймпада"),
                "[RB] " + activity.tr("Device vibration", "Вибрация устройства")
            };
            boolean[] states = {activity.controllerVibration, activity.deviceVibration};
            for (int line = 0; line < 2; line++) {
                float y = (130 + line * 29) * height / 480f;
                paint.setColor(0x30FFFFFF);
                canvas.drawRect(width * 0.04f, y - height * 0.025f,
                    width * 0.96f, y + height * 0.025f, paint);
                text(canvas, names[line], width * 0.07f, y + height * 0.01f,
                    height * 0.03f, 0xFFFFFFFF, false);
                text(canvas, states[line] ? "On" : "Off", width * 0.83f,
                    y + height * 0.01f, height * 0.03f, 0xFFFFFFFF, false);
            }
        }
        if (!full) return;
        canvas.drawColor(0xA0080808);
        paint.setColor(0xFF080808);
        // Header and footer bars are drawn in raw coordinates, extended by the insets, before the
        // transform.
        canvas.drawRect(0, 0, getWidth(), getHeight() * 0.215f + safeTop, paint);
        canvas.drawRect(0, getHeight() * 0.860f - safeBottom, getWidth(), getHeight(), paint);
        // Shrinks drawing into the inset-reduced area, matching the mapping in onTouch.
        int saved = canvas.save();
        canvas.translate(safeLeft, safeTop);
        canvas.scale(
                (float) Math.max(1, getWidth() - safeLeft - safeRight) / getWidth(),
                (float) Math.max(1, getHeight() - safeTop - safeBottom) / getHeight());
        float width = getWidth();
        float height = getHeight();
        text(canvas, activity.tr("OPTIONS", "НАСТРОЙКИ"), width * 0.025f,
            height * 0.110f, height * 0.070f, 0xFFFFFFFF, true);
        paint.setColor(0xFFE82020);
        canvas.drawRect(0, height * 0.135f, width, height * 0.139f, paint);
        text(canvas, help ? activity.tr("GESTURES", "ЖЕСТЫ") :
            activity.tr("ADDITIONAL SETTINGS", "ДОПОЛНИТЕЛЬНЫЕ НАСТРОЙКИ"),
            width * 0.025f, height * 0.185f, height * 0.031f, 0xFFFF3840, true);
        if (help) {
            String[] text = {
                activity.tr("Tap a menu item to select it", "Нажмите пункт меню для выбора"),
                activity.tr("Swipe vertically to scroll a list or page", "Свайп вверх или вниз прокручивает список или страницу"),
                activity.tr("Drag horizontally to adjust a slider", "Свайп влево или вправо изменяет ползунок"),
                activity.tr("Hold to read a tooltip without clicking", "Удерживайте для подсказки без нажатия"),
                activity.tr("Tap the race objective screen to continue", "Коснитесь экрана перед гонкой, чтобы продолжить"),
                activity.tr("Slide from gas to nitro or a weapon to keep accelerating", "Ведите палец с газа на нитро или оружие, чтобы сохранить газ"),
                activity.tr("Tap the tachometer to recover; radar: tap for camera, hold to look back", "Тахометр: сброс позиции; радар: смена камеры, удержание — вид назад"),
                activity.tr("Editor: drag to build; two fingers pan and pinch the map", "Редактор: ведите палец для строительства, два пальца перемещают и масштабируют карту"),
                activity.tr("Free replay cameras: left stick moves, right drag turns", "Свободная камера повтора: левый круг перемещает, правая часть поворачивает"),
                activity.tr("Back closes the keyboard, then returns", "Назад закрывает клавиатуру и возвращает в меню")
            };
            for (int line = 0; line < 10; line++) {
                text(canvas, fit(text[line], height * 0.029f, width * 0.90f),
                    width * 0.045f, height * (0.280f + line * 0.057f),
                    height * 0.029f, 0xFFFFFFFF, false);
            }
        } else {
            int optionsClip = canvas.save();
            // Clipping stops partly scrolled rows from drawing over the header and footer.
            canvas.clipRect(0, top(), width, bottom());
            row(canvas, 0, activity.tr("Steering", "Руление"), activity.steeringName());
            row(canvas, 1, activity.tr("Minigun cruise control", "Круиз-контроль минигана"), activity.minigunCruise ? "On" : "Off");
            row(canvas, 2, activity.tr("Tilt sensitivity", "Чувствительность наклона"), activity.sensitivityName());
            row(canvas, 3, activity.tr("Calibrate tilt", "Калибровка наклона"), activity.tr("Apply", "Применить"));
            row(canvas, 4, activity.tr("Edit touch controls", "Изменить сенсорные кнопки"), activity.tr("Open", "Открыть"));
            row(canvas, 5, activity.tr("Instant digital steering", "Мгновенное руление стрелками"), activity.instantSteering ? "On" : "Off");
            row(canvas, 6, activity.tr("On-screen controls", "Наэкранное управление"), activity.drivingControls.isEnabled() ? "On" : "Off");
            row(canvas, 7, activity.tr("UI scale", "Масштаб интерфейса"), activity.uiScaleLabel());
            row(canvas, 8, activity.tr("3D scale *", "Масштаб 3D *"), activity.renderScaleLabel());
            row(canvas, 9, activity.tr("Upscaling / AA *", "Апскейлинг / сглаживание *"), activity.upscalerName());
            row(canvas, 10, activity.tr("World aspect ratio", "Пропорции мира"),
                activity.aspectCorrection ? activity.tr("Corrected", "Исправленные") : activity.tr("Original", "Оригинальные"));
            row(canvas, 11, activity.tr("Language *", "Язык *"), activity.languageName());
            row(canvas, 12, activity.tr("Gesture help", "Справка по жестам"), activity.tr("Open", "Открыть"));
            row(canvas, 13, activity.tr("Steering sensitivity", "Чувствительность поворота"), activity.turnSensitivity * 10 + "%");
            row(canvas, 14, activity.tr("Controller vibration", "Вибрация геймпада"), activity.controllerVibration ? "On" : "Off");
            row(canvas, 15, activity.tr("Device vibration", "Вибрация устройства"), activity.deviceVibration ? "On" : "Off");
            canvas.restoreToCount(optionsClip);
            float viewport = bottom() - top();
            float content = rowHeight() * ROWS;
            if (content > viewport) {
                // Example: viewport 669.6 and content 1408 give a 318.4 px thumb; at maximum
                // scroll thumbY is top + 351.2, the bottom of the track.
                float thumb = viewport * viewport / content;
                float thumbY = top() + (viewport - thumb) * scroll / (content - viewport);
                paint.setColor(0x99FFFFFF);
                canvas.drawRoundRect(width * 0.986f, thumbY, width * 0.993f, thumbY + thumb, 4f, 4f, paint);
            }
        }
        paint.setColor(0xFFE82020);
        canvas.drawRect(0, height * 0.900f, width, height * 0.904f, paint);
        text(canvas, activity.tr("‹ Back", "‹ Назад"), width * 0.035f,
            height * 0.965f, height * 0.030f, 0xFFFFFFFF, false);
        text(canvas, activity.tr("* Requires restart", "* Требуется перезапуск"),
            width * 0.62f, height * 0.965f, height * 0.025f, 0xFFB0B0B0, false);
        // Restores the canvas to its state before the inset transform.
        canvas.restoreToCount(saved);
    }
}
