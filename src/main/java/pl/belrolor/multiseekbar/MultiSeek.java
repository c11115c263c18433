/*
 * Draws a step curve and lets the user drag its levels and the limits between them. A touch sets
 * dragged in onTouchEvent, moveTo clamps the finger position into dragPos and the whole value in
 * values or valuesHor, and onDraw reads both through stepPos and limitPos. Drawing, touch handling
 * and the public setters and getters all lock the view, because setValues and setSections may run
 * on another thread. The range setters only change fields, so setSections or setValues must follow
 * them to rebuild the arrays inside the new range.
 */
package pl.belrolor.multiseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Step curve editor. The x axis runs 0..maxHor and is split by sections-1 limits; each of the
 * sections steps has a level in min..max on the y axis. A step is dragged by touching its column,
 * a limit by touching the strip below the curve next to its thumb. Values are stored and reported
 * raw; the labels show them mapped onto valueMin..valueMax and valueHorMin..valueHorMax.
 */
public class MultiSeek extends View {

    /**
     * Called from moveTo during touch handling, while the view's lock is held, and only when a
     * whole value changes.
     */
    public interface MultiSeekListener {
        /**
         * Limit position 0..sections-2 moved to the raw value.
         */
        void HorizontalValueChanged(int position, int value);

        /**
         * Step position 0..sections-1 moved to the raw level.
         */
        void VerticalValueChanged(int position, int value);
    }

    /**
     * Sizes are in dp and are multiplied by density where used, so the thumb is 16 dp across and r
     * is 8 dp.
     */
    private static float THUMB_SIZE = 16.0f;
    private static float TEXT_SIZE = 12.0f;

    /**
     * Package-visible and assigned directly; while it is null, moves happen without callbacks.
     */
    MultiSeekListener listener = null;

    private boolean allowLower = false;
    /**
     * When false, the dragged thumb follows the finger at fractional dragPos and snaps to its
     * whole value on release.
     */
    private boolean round = true;
    private int minDistance = 1;
    /**
     * max - min is a divisor in value, yOf and moveTo, so the two must differ.
     */
    private int min = 0;
    private int max = 4;
    /**
     * Divisor in xOf, valueHor and moveTo.
     */
    private int maxHor = 100;
    private int valueMin = 0;
    private int valueMax = 100;
    private int valueHorMin = 0;
    private int valueHorMax = 100;
    private int sections = 4;
    private int colorText = 0xFF222222;
    private int colorBackground = 0xFFFAFAFA;
    private int colorBackgroundSeeker = 0xFFC2C2C2;
    private int colorThumb = 0xFF0063CE;
    private int colorLine = 0xFF888888;
    private int colorProgress = 0xFF0043AE;

    /**
     * values always has sections entries and valuesHor one fewer, and the drawing and touch loops
     * index them on that basis.
     */
    private int[] values;
    private int[] valuesHor;

    /**
     * -1 when nothing is dragged, 0..sections-1 for a step, sections + j for limit j. While round
     * is off the dragged item is drawn at dragPos instead of its whole value.
     */
    private int dragged = -1;
    /**
     * Fractional raw position of the dragged item, already clamped by moveTo.
     */
    private float dragPos = 0;

    private float density;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Curve area in pixels; it stays empty until onSizeChanged first runs.
     */
    private RectF area = new RectF();

    public MultiSeek(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TEXT_SIZE * density);
        // Builds the default arrays so the view can draw before any setValues call.
        setSections(sections);
    }

    /**
     * The setters below take -1 as "keep the default", the value MultiSeekbar passes for an
     * attribute the layout leaves out.
     */
    public void setMinDistance(int minDistance) {
        if (minDistance != -1) this.minDistance = minDistance;
    }

    /**
     * The stored levels are not re-seated here; they are rebuilt only by setSections or setValues.
     */
    public void setMin(int min) {
        if (min != -1) this.min = min;
    }

    public void setMax(int max) {
        if (max != -1) this.max = max;
    }

    public void setMaxHor(int maxHor) {
        if (maxHor != -1) this.maxHor = maxHor;
    }

    public void setValueMin(int valueMin) {
        if (valueMin != -1) this.valueMin = valueMin;
    }

    public void setValueMax(int valueMax) {
        if (valueMax != -1) this.valueMax = valueMax;
    }

    public void setValueHorMin(int valueHorMin) {
        if (valueHorMin != -1) this.valueHorMin = valueHorMin;
    }

    public void setValueHorMax(int valueHorMax) {
        if (valueHorMax != -1) this.valueHorMax = valueHorMax;
    }

    /**
     * Resets the steps to an even staircase: with min 0, max 4, maxHor 100 and 4 sections the
     * levels are 1..4 and the limits 25, 50, 75.
     */
    public synchronized void setSections(int sections) {
        if (sections == -1) return;
        this.sections = sections;
        values = new int[sections];
        valuesHor = new int[sections - 1];
        // Integer division truncates, but the last step always lands on max: with max - min 4 and
        // 3 sections the levels are 1, 2 and 4.
        for (int i = 0; i < sections; i++) values[i] = min + (i + 1) * (max - min) / sections;
        // Truncated the same way, so 3 sections over maxHor 100 give limits 33 and 66; minDistance
        // is not applied here.
        for (int i = 0; i < sections - 1; i++) valuesHor[i] = (i + 1) * maxHor / sections;
        // postInvalidate rather than invalidate, since the caller may be off the UI thread.
        postInvalidate();
    }

    public void setAllowLower(boolean allowLower) {
        this.allowLower = allowLower;
    }

    public void setRound(boolean round) {
        this.round = round;
    }

    /**
     * The colour setters do not redraw; a new colour shows at the next draw.
     */
    public void setColorText(int color) {
        this.colorText = color;
    }

    public void setColorBackground(int color) {
        this.colorBackground = color;
    }

    public void setColorBackgroundSeeker(int color) {
        this.colorBackgroundSeeker = color;
    }

    public void setColorThumb(int color) {
        this.colorThumb = color;
    }

    public void setColorLine(int color) {
        this.colorLine = color;
    }

    public void setColorProgress(int color) {
        this.colorProgress = color;
    }

    /**
     * Takes copies of both arrays, values with sections entries and valuesHor with one fewer. It
     * may run off the UI thread, hence the lock and postInvalidate.
     */
    public synchronized void setValues(int sections, int[] values, int[] valuesHor) {
        this.sections = sections;
        this.values = values.clone();
        this.valuesHor = valuesHor.clone();
        // A drag in progress is dropped, because its index may not exist in the new arrays.
        dragged = -1;
        postInvalidate();
    }

    public synchronized int[] getValuesRaw() {
        return values.clone();
    }

    public synchronized int[] getValues() {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) result[i] = value(values[i]);
        return result;
    }

    public synchronized int[] getValuesHorRaw() {
        return valuesHor.clone();
    }

    public synchronized int[] getValuesHor() {
        int[] result = new int[valuesHor.length];
        for (int i = 0; i < valuesHor.length; i++) result[i] = valueHor(valuesHor[i]);
        return result;
    }

    // Example: min 0, max 4, valueMin 0, valueMax 100 map level 3 to 75.
    private int value(int raw) {
        // The float cast comes before the multiplication so integer division cannot truncate: (100
        // * 3) / 4 gives 75.
        return Math.round(valueMin + (float) (valueMax - valueMin) * (raw - min) / (max - min));
    }

    private int valueHor(int raw) {
        // With valueHorMax 60, raw 50 and maxHor 100 this gives 30.
        return Math.round(valueHorMin + (float) (valueHorMax - valueHorMin) * raw / maxHor);
    }

    private float stepPos(int i) {
        // Returns dragPos only while this step is dragged and round is off; otherwise it returns
        // the stored whole level.
        return (dragged == i && !round) ? dragPos : values[i];
    }

    private float limitPos(int j) {
        return (dragged == sections + j && !round) ? dragPos : valuesHor[j];
    }

    private float xOf(float raw) {
        // Raw 0 maps to area.left and maxHor to area.right; raw is a float, so the division keeps
        // fractions.
        return area.left + raw / maxHor * area.width();
    }

    private float yOf(float raw) {
        // Screen y grows downward, so min maps to area.bottom and max to area.top.
        return area.bottom - (raw - min) / (max - min) * area.height();
    }

    /**
     * Step labels sit above the step thumbs, limit thumbs and their labels in a strip below the
     * curve area, so the area leaves room for both.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float r = THUMB_SIZE / 2.0f * density;
        float label = paint.getTextSize() + 2 * density;
        // The side insets of one thumb diameter keep the edge thumbs inside the view. Limit labels
        // have their baseline at area.bottom + 2r + label, and area.bottom is h - 2r - label, so
        // that baseline falls exactly on the view's bottom edge.
        area.set(2 * r, label + r, w - 2 * r, h - 2 * r - label);
    }

    /**
     * One Paint instance is shared, so each call recolours it.
     */
    private Paint getPaint(int color, float width) {
        paint.setColor(color);
        // A width of 0 gives a hairline stroke, which does not matter for the filled rectangle and
        // circles.
        paint.setStrokeWidth(width * density);
        return paint;
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        float r = THUMB_SIZE / 2.0f * density;
        c.drawColor(colorBackground);
        c.drawRect(area, getPaint(colorBackgroundSeeker, 0));

        for (int j = 0; j < sections - 1; j++) {
            float x = xOf(limitPos(j));
            // Each limit line runs from the top of the area down to the centre of its thumb in the
            // strip below.
            c.drawLine(x, area.top, x, area.bottom + r, getPaint(colorLine, 1));
        }
        // The curve: each step's level across its column, joined by risers at the limits.
        for (int i = 0; i < sections; i++) {
            // The first column starts at the left edge of the area and the last ends at its right
            // edge; every other column is bounded by limits.
            float x0 = i == 0 ? area.left : xOf(limitPos(i - 1));
            float x1 = i == sections - 1 ? area.right : xOf(limitPos(i));
            float y = yOf(stepPos(i));
            c.drawLine(x0, y, x1, y, getPaint(colorProgress, 3));
            // The riser sits at the column's right limit and joins this level to the next one.
            if (i < sections - 1)
                c.drawLine(x1, y, x1, yOf(stepPos(i + 1)), getPaint(colorProgress, 3));
        }
        // This second pass draws thumbs and labels over every line of the curve.
        for (int i = 0; i < sections; i++) {
            float x0 = i == 0 ? area.left : xOf(limitPos(i - 1));
            float x1 = i == sections - 1 ? area.right : xOf(limitPos(i));
            float y = yOf(stepPos(i));
            c.drawCircle((x0 + x1) / 2, y, r, getPaint(colorThumb, 0));
            // The label shows the mapped whole value even while the thumb sits at a fractional
            // dragPos.
            c.drawText(Integer.toString(value(values[i])), (x0 + x1) / 2, y - r - 2 * density, getPaint(colorText, 0));
        }
        for (int j = 0; j < sections - 1; j++) {
            float x = xOf(limitPos(j));
            c.drawCircle(x, area.bottom + r, r, getPaint(colorThumb, 0));
            c.drawText(Integer.toString(valueHor(valuesHor[j])), x, area.bottom + 2 * r + 2 * density + paint.getTextSize(), getPaint(colorText, 0));
        }
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // Actions not listed below fall through to return true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Below the curve area the nearest limit within 1.5 thumbs is taken; inside it,
                // the step whose column holds the touch. A tap already moves the grabbed item.
                dragged = -1;
                if (event.getY() > area.bottom) {
                    // Limits are picked within 1.5 thumb diameters, 24 dp. The strict comparison
                    // means that on a tie the earlier limit wins.
                    float best = THUMB_SIZE * density * 1.5f;
                    for (int j = 0; j < sections - 1; j++) {
                        // Hit-testing uses stored whole values, not dragPos.
                        float dist = Math.abs(event.getX() - xOf(valuesHor[j]));
                        if (dist < best) {
                            best = dist;
                            dragged = sections + j;
                        }
                    }
                } else {
                    int i = 0;
                    while (i < sections - 1 && event.getX() > xOf(valuesHor[i])) i++;
                    dragged = i;
                }
                // Returning false on a down event means this view receives no further events of
                // that gesture.
                if (dragged == -1) return false;
                // This keeps scrolling parents from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragged != -1) moveTo(event);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragged != -1) {
                    // Clearing dragged makes stepPos and limitPos return whole values, so the
                    // thumb snaps into place on the next redraw.
                    dragged = -1;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * Steps stay within min..max and, unless allowLower, between their neighbours' levels. Limits
     * keep minDistance from their neighbours and from both ends. The listener hears each change
     * of the whole value.
     */
    private void moveTo(MotionEvent event) {
        float lo, hi;
        if (dragged < sections) {
            int i = dragged;
            // With levels 1, 2, 3 and 4, step 1 is held between 1 and 3.
            lo = allowLower || i == 0 ? min : values[i - 1];
            hi = allowLower || i == sections - 1 ? max : values[i + 1];
            // This inverts yOf. If lo exceeds hi, Math.max makes lo win.
            dragPos = Math.max(lo, Math.min(hi, min + (area.bottom - event.getY()) / area.height() * (max - min)));
            // Math.round rounds halves up, so 2.5 becomes level 3.
            int val = Math.round(dragPos);
            if (val != values[i]) {
                values[i] = val;
                if (listener != null)
                    listener.VerticalValueChanged(i, val);
            }
        } else {
            int j = dragged - sections;
            // With limits 25, 50 and 75 and minDistance 1, limit 1 is held in 26..74; the first
            // limit is kept off 0 and the last off maxHor.
            lo = (j == 0 ? 0 : valuesHor[j - 1]) + minDistance;
            hi = (j == sections - 2 ? maxHor : valuesHor[j + 1]) - minDistance;
            // This inverts xOf.
            dragPos = Math.max(lo, Math.min(hi, (event.getX() - area.left) / area.width() * maxHor));
            int val = Math.round(dragPos);
            if (val != valuesHor[j]) {
                valuesHor[j] = val;
                if (listener != null)
                    listener.HorizontalValueChanged(j, val);
            }
        }
        // A redraw is needed even when the whole value is unchanged, because dragPos has moved.
        invalidate();
    }
}
