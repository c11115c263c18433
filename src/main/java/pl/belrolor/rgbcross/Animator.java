/*
 * Maps each animation enum value to the anim resource of the same name, loads it through the
 * application context, and attaches a listener. If no listener is given, a default one clears the
 * view's animation after it ends, except for fab_open and rotate_forward, whose end state stays on
 * the view. A listener supplied by the caller replaces that behaviour entirely. The animation is
 * returned unstarted, and callers set it on the view and start it themselves.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class Animator
{
    /**
     * Each value matches an anim resource with the same name.
     */
    enum animation
    {
        details_open,
        recycler_open,
        fab_open,
        fab_close,
        fab_lay_close,
        rotate_forward,
        rotate_backward,
        window_open,
        window_close,
        toolbox_open,
        toolbox_close,
        shake,
        recycler_fadein
    }

    /**
     * The view is used only by the default listener, to clear its animation once the animation
     * finishes.
     */
    public static Animation CreateAnimation(final Context context, final View view, final animation type, Animation.AnimationListener listener)
    {
        Animation ani = null;

        switch (type)
        {
            case details_open:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.details_open);
                break;
            case recycler_open:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.recycler_open);
                break;
            case fab_open:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.fab_open);
                break;
            case fab_close:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.fab_close);
                break;
            case fab_lay_close:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.fab_lay_close);
                break;
            case rotate_forward:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.rotate_forward);
                break;
            case rotate_backward:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.rotate_backward);
                break;
            case window_open:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.window_open);
                break;
            case window_close:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.window_close);
                break;
            case toolbox_open:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.toolbox_open);
                break;
            case toolbox_close:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.toolbox_close);
                break;
            case shake:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.shake);
                break;
            case recycler_fadein:
                ani = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.recycler_fadein);
                break;
        }

        // With a caller's listener, nothing clears the view automatically; that listener decides
        // what happens at the end.
        if (listener== null)
        {
            ani.setAnimationListener(new Animation.AnimationListener()
            {
                @Override public void onAnimationStart(Animation animation) { }

                @Override public void onAnimationEnd(final Animation animation)
                {
                    // Opening animations keep their final state; others are cleared once finished
                    view.post(new Runnable()
                    {
                        // Runs from the view's message queue, so clearAnimation happens after the
                        // end callback has returned.
                        @Override public void run()
                        {
                            switch (type)
                            {
                                case fab_open:
                                case rotate_forward:
                                    break;
                                default:
                                    view.clearAnimation();
                                    break;
                            }
                        }
                    });
                }

                @Override public void onAnimationRepeat(Animation animation)
                {

                }
            });
        }
        else
        {
            ani.setAnimationListener(listener);
        }

        return ani;
    }
}
