/*
 * Draws a vertical slider by hand over the AppCompatSeekBar progress value and maps vertical drags
 * to progress steps. onMeasure derives the track bounds top, bottom and heightSeeker from the
 * measured height and the thumb size, and onDraw, isWithinThumb and onTouchEvent all read them, so
 * they hold real values only after a measure pass. Progress grows upward: step 0 sits at bottom
 * and step max at bottom minus heightSeeker. density is static, so the most recently constructed
 * bar sets it for every instance.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalSeekBar extends AppCompatSeekBar {
    private static float THUMB_SIZE = 10.0f;
    private static float density = 1.0f;

    int Height = 0;
    int Width = 0;
    int top = 0;
    int bottom = 0;
    int heightSeeker = 0;

    private int  colorBackground = 0xfffafafa;
    private int  colorInactive = 0xffc2c2c2;
    private int  colorActive = 0xff0063ce;

    Drawable thumb = getResources().getDrawable(R.drawable.thumb);
    Drawable discreteDot = getResources().getDrawable(R.drawable.discrete_dot);

    float dotThick = 0;
    boolean dragging = false;
    Rect rect = new Rect();

    Paint paint = new Paint();

    public VerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    private void init() {
        colorBackground = getContext().getResources().getColor(R.color.background);
        colorInactive = getContext().getResources().getColor(R.color.InactiveSlider);
        colorActive = getContext().getResources().getColor(R.color.colorAccent);
        thumb = getResources().getDrawable(R.drawable.thumb);
        discreteDot = getResources().getDrawable(R.drawable.discrete_dot);

        density = getResources().getDisplayMetrics().density;
        // Truncates density/2 before tripling, with a floor of 2: density 3.0 gives (int)1.5 = 1,
        // so 3; density 1.5 gives 0, which is raised to 2.
        dotThick = (int)(density / 2);
        dotThick *= 3;

        if(dotThick < 2)
            dotThick = 2;
    }

    public void setEnable(boolean val) {
        setEnabled(val);

        // Picks the thumb from the state after setEnabled, so a disabled bar draws the disabled
        // thumb.
        if(isEnabled())
            thumb = getResources().getDrawable(R.drawable.thumb);
        if(!isEnabled())
            thumb = getResources().getDrawable(R.drawable.thumb_disabled);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());

        Width = getMeasuredWidth();
        Height = getMeasuredHeight();

        // Insets the track by half the thumb size at each end; with density 2 and Height 200, top
        // is 10, bottom 190 and heightSeeker 180, so step max lands at y 10, equal to top.
        top = (int)(THUMB_SIZE / 2.0f * density);
        bottom  = (int)(Height - THUMB_SIZE / 2.0f * density);
        heightSeeker = (int)(bottom - THUMB_SIZE / 2.0f * density);
    }

    /**
     * One Paint is shared, so each call recolours the Paint handed out earlier.
     */
    private Paint getPaint(int color) {
        paint.setColor(color);
        return paint;
    }

    @Override
    protected void onDraw(Canvas c) {
        rect.set(0, 0, Width, Height);
        c.drawRect(rect, getPaint(colorBackground));

        int centerX = Width / 2;
        // Draws max+1 dots, one per step, from bottom upward, spaced heightSeeker/max apart.
        for (int i = 0; i < getMax()+1; i++) {
            float pos = (float)i / (float)getMax() * heightSeeker;
            discreteDot.setBounds(centerX - (int) (1.5f * dotThick), (int) (bottom - pos - (int) (1.5f * dotThick)), centerX + (int) (1.5f * dotThick), (int) (bottom - pos + (int) (1.5f * dotThick)));
            discreteDot.draw(c);
        }

        float pos = (float)this.getProgress() / (float)getMax() * heightSeeker;
        // The active part runs from 5 dp below the thumb centre down to bottom, and the inactive
        // part above stops 5 dp above the centre, leaving a gap that the 10 dp square thumb
        // covers.
        rect.set(centerX - (int)dotThick/2, (int)(bottom - pos + (int)(5*density)), centerX + (int)dotThick/2, bottom);
        if (isEnabled()) {
            c.drawRect(rect, getPaint(colorActive));
        }
        else {
            c.drawRect(rect, getPaint(colorInactive));
        }

        rect.set(centerX - (int)dotThick/2, top, centerX + (int)dotThick/2, (int)(bottom - pos - (int)(5*density)));
        c.drawRect(rect, getPaint(colorInactive));

        thumb.setBounds(centerX - (int)(5 * density), (int)(bottom - pos) - (int)(5 * density), centerX + (int)(5*density), (int)(bottom - pos) + (int)(5 * density));
        thumb.draw(c);

        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Redraws on every progress change, including those from dragging.
        invalidate();
    }

    private boolean isWithinThumb(MotionEvent e) {
        // Checks only Y, within 1.5 thumb sizes of the thumb centre, about 30 px either way at
        // density 2; X is ignored.
        float pos = bottom - ((float)getProgress() / (float)getMax()) * ((float)heightSeeker );

        return (e.getY() > pos - THUMB_SIZE * density * 1.5f && e.getY() < pos + THUMB_SIZE * density * 1.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar declines the event; otherwise every event is consumed so the rest of the
        // gesture keeps arriving here.
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the thumb starts no drag, so tapping the track does not move the
                // bar.
                if (isWithinThumb(event)) {
                    // Disallow parent to intercept touch events.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Set dragging to true.
                    dragging = true;

                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Touches below bottom or above the track end give values outside 0..max,
                    // which are passed to setProgress as they are.
                    float height = bottom - event.getY();

                    // Maps the touch height on the track to the nearest step, with exact halves
                    // rounding down. bottom 190, heightSeeker 180, max 10, y 45: 145 * 10 / 180 =
                    // 8.06, which gives 8.
                    int val = (int) (height * getMax() / (float) heightSeeker);
                    float dif = (height * getMax() / (float) heightSeeker) % 1.0f;
                    if (dif > 0.5f)
                        val++;
                    setProgress(val);

                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                }
                break;


            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Set dragging to false.
                    dragging = false;
                    // Re-allow parent to intercept touch events.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return true;
    }

    public int getValuePercent() {
        // Truncates toward zero: progress 3 of max 7 is 42.857, giving 42; max 0 gives 0.
        return (int) (getMax() > 0 ? getProgress() / (float)getMax() * 100 : 0);
    }
}
