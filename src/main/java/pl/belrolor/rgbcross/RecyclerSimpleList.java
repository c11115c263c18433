/*
 * A simple list row with a title and an optional icon. It can tint itself to show selection and
 * can play a delayed open animation. setContent and setStyle only store values. notifyDataChanged
 * applies them to child views cached by init or initFromRecycler and installs the click handler.
 * When animate is set, the row is hidden, shown and animated after a 75 ms delay, and the listener
 * hears when that animation ends.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecyclerSimpleList extends FrameLayout
{
    public FrameLayout top;
    public View main;
    public RelativeLayout layMain;
    public TextView title;
    public ImageView icon;

    String titleText;
    /**
     * Boxed, but set from an int in setContent. notifyDataChanged unboxes it, so setContent must
     * run first.
     */
    Integer iconRes;
    /**
     * animate is cleared inside the delayed runnable, so one request plays the open animation
     * once.
     */
    boolean isSelected, animate;
    int highlightColor = 0, backgroundColor = 0, textColor = 0, textColorSelected = 0;

    int position;

    ClickListener listener;

    public RecyclerSimpleList(Context context)
    {
        super(context);
        init(context);
    }

    public RecyclerSimpleList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public RecyclerSimpleList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs)
    {
        init(context);
    }

    void init(Context context)
    {
        // Inflates into this view, so the lookups below search its own children.
        LayoutInflater.from(context).inflate(R.layout.recycler_list, this);

        top = (FrameLayout)findViewById(R.id.top);
        main = findViewById(R.id.main);
        layMain = (RelativeLayout)findViewById(R.id.layMain);
        title = (TextView)findViewById(R.id.title);
        icon = (ImageView)findViewById(R.id.icon);
    }

    /**
     * Looks the same ids up in v instead of this view, for a layout that was inflated outside this
     * class.
     */
    void initFromRecycler(View v)
    {
        top = (FrameLayout)v.findViewById(R.id.top);
        main = v.findViewById(R.id.main);
        layMain = (RelativeLayout)v.findViewById(R.id.layMain);
        title = (TextView)v.findViewById(R.id.title);
        icon = (ImageView)v.findViewById(R.id.icon);
    }

    /**
     * Only stores values. An iconResource of 0 or below makes notifyDataChanged hide the icon.
     */
    public void setContent(int position, String title, int iconResource, boolean isSelected, boolean animate)
    {
        this.position = position;
        titleText = title;
        iconRes = iconResource;

        this.isSelected = isSelected;
        this.animate = animate;
    }

    public void setStyle(int highlightColor, int backgroundColor, int textColor, int textColorSelected)
    {
        this.highlightColor = highlightColor;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textColorSelected = textColorSelected;
    }

    public void setListener(ClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Call after setContent and setStyle. The context loads the ripple drawable and builds the
     * open animation.
     */
    public void notifyDataChanged(final Context context)
    {
        title.setText(Localization.GetSpotTitle(titleText));
        title.setTextColor(textColor);

        // Only positive ids show the icon; 0 or a negative id hides it with GONE, so it takes no
        // space.
        if (iconRes > 0)
        {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconRes);
        }
        else
            icon.setVisibility(View.GONE);

        // A selected row uses highlightColor and tints both icon and title with textColorSelected,
        // replacing the textColor set above.
        if (isSelected)
        {
            layMain.setBackgroundColor(highlightColor);
            icon.setColorFilter(textColorSelected);
            title.setTextColor(textColorSelected);
        }
        else
        {
            layMain.setBackgroundColor(backgroundColor);
            icon.setColorFilter(textColor);

            // On API 21 and newer, the ripple drawable replaces the solid backgroundColor set just
            // above. Older versions keep the colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                layMain.setBackground(context.getResources().getDrawable(R.drawable.ripple_border));
            } else {
                layMain.setBackgroundColor(backgroundColor);
            }
        }

        if (animate)
        {
            // The row is hidden at once, so it stays invisible until the delayed runnable shows it
            // and starts the animation.
            main.setVisibility(View.INVISIBLE);
            // new Handler() binds to the calling thread's Looper, so this method must be called on
            // a thread that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    main.setVisibility(View.VISIBLE);
                    // Clearing the flag means a later notifyDataChanged without a new setContent
                    // does not replay the animation.
                    animate = false;

                    main.setAnimation(Animator.CreateAnimation(context, main, Animator.animation.recycler_open, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Reports the stored position once the open animation has finished.
                            if (listener != null)
                                listener.animateEnd(position);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    }));
                    main.getAnimation().start();
                }
            }, 75);
        }

        // Row clicks report main with type 0. The handler is reinstalled on every call and reads
        // position when the click happens.
        main.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onClick(main, position, 0);
            }
        });
    }

    /**
     * onClick receives main, the stored position and type 0. animateEnd receives the position
     * whose open animation ended.
     */
    interface ClickListener
    {
        void onClick(View v, int position, int type);
        void animateEnd(int position);
    }
}
