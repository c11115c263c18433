/*
 * Plays a Movie decoded from a stream, scaled to fit the view and centred, with playback time
 * advanced by the uptime elapsed between frames while running. Each onDraw ends with invalidate,
 * so the view redraws continuously; before LoadGif nothing is drawn. repeat picks whether passing
 * the end jumps back to time 0 or holds the last frame.
 */
package pl.belrolor.tutorialview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class AnimatedGifView extends View {
    private long movieRunDuration;
    private long lastTick;
    private long nowTick;
    private Movie gifMovie;
    private long movieDuration;
    private int movieWidth;
    private int movieHeight;
    private float density;
    private int maxWidth = 167;
    private int maxHeight = 300;

    private boolean repeat = true;
    private boolean running = false;

    private boolean gifLoaded = false;

    public AnimatedGifView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AnimatedGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnimatedGifView(Context context) {
        super(context);
        init(context);
    }

    public void setRepeat(boolean val) {
        repeat = val;
    }

    public void setRunning(boolean val) {
        running = val;
    }

    private void init(Context context) {
        // Movie drawing is done on a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
        density = getResources().getDisplayMetrics().density;

        // Default size from the dp limits, replaced by the spec sizes at the first onMeasure.
        movieWidth = (int)(maxWidth * density);
        movieHeight = (int)(maxHeight * density);

        movieDuration = 0;
    }

    public void LoadGif(InputStream inputStream) {
        gifMovie = Movie.decodeStream(inputStream);
        // Closes the caller's stream itself and ignores close errors.
        try { inputStream.close(); } catch (IOException e) { }
        movieDuration = gifMovie.duration();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Takes both spec sizes as they are, whatever the mode.
        movieWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        movieHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(movieWidth, movieHeight);
    }

    public int getMovieWidth() {
        return movieWidth;
    }

    public int getMovieHeight() {
        return movieHeight;
    }

    public long getMovieDuration() {
        return movieDuration;
    }

    public void restartMovieDuration() {
        movieRunDuration = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gifMovie == null) {
            return;
        }


        float scaleWidth = (float)movieWidth / (float)gifMovie.width();
        float scaleHeight = (float)movieHeight / (float)gifMovie.height();
        int x = 0, y = 0;
        // Uses the smaller scale so the whole movie fits; the leftover space, in movie units, is
        // halved when drawing to centre it: a 300x600 view and a 100x100 gif give scale 3 and y
        // 100, drawn at 50, which is 150 px on screen.
        if(scaleWidth < scaleHeight) {
            canvas.scale(scaleWidth, scaleWidth);
            y = (int)(movieHeight / scaleWidth - gifMovie.height());
        }
        else {
            canvas.scale(scaleHeight, scaleHeight);
            x = (int)(movieWidth / scaleHeight - gifMovie.width());
        }

        nowTick = SystemClock.uptimeMillis();
        // The first frame shows time 0; lastTick is updated on every frame even while paused, so
        // resuming does not jump ahead.
        if (lastTick == 0) {
            movieRunDuration = 0;
        }
        else {
            if(running) {
                movieRunDuration += (nowTick - lastTick);

                // Overshoot is dropped, not wrapped: with duration 1000 and a run time of 1030
                // playback restarts at 0. A duration of 0 keeps it at time 0.
                if (movieRunDuration > movieDuration) {
                    if(repeat)
                        movieRunDuration =0;
                    else
                        movieRunDuration = movieDuration;
                }
            }
        }
        gifMovie.setTime((int)movieRunDuration);
        gifMovie.draw(canvas, x / 2, y / 2);

        lastTick = nowTick;
        invalidate();
    }
}
