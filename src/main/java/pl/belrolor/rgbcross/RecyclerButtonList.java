/*
 * A list row holding a title and up to two icon buttons; it can inflate its own layout as a
 * standalone FrameLayout, or be repointed at a RecyclerView item's views through initFromRecycler.
 * Callers store the row's state with setContent, setStyle and setListener, and only
 * notifyDataChanged applies it: the title text, button visibility, colours, click handlers and an
 * optional delayed open animation. Clicks are reported with a type code: 0 for a tap, 1 for a long
 * press, 2 for the first button and 3 for the second.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecyclerButtonList extends FrameLayout {

    public FrameLayout top;
    public View main;
    public RelativeLayout layMain;
    public TextView title;
    public ImageButton button1;
    public ImageButton button2;

    int position;
    String titleText;
    boolean isSelected;
    boolean animate;
    /**
     * Colours are packed ARGB ints; the default of 0 is fully transparent until setStyle supplies
     * real values.
     */
    int highlightColor = 0;
    int backgroundColor = 0;
    int textColor = 0;
    int textColorSelected = 0;
    /**
     * These are boxed and only set by setContent, so notifyDataChanged before setContent would
     * unbox null in the icon checks and throw.
     */
    Integer iconRes1;
    Integer iconRes2;
    ClickListener listener;

    interface ClickListener {
        void onClick(View v, int position, int type);

        void animateEnd(int position);
    }

    public RecyclerButtonList(Context context) {
        super(context);
        init(context);
    }

    public RecyclerButtonList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecyclerButtonList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The attribute set is not read; both XML constructors end up with the same inflation as the
     * plain one.
     */
    void init(Context context, AttributeSet attrs) {
        init(context);
    }

    void init(Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout's views as children of this
        // FrameLayout, which is why findViewById can locate them right after.
        mInflater.inflate(R.layout.recycler_button_list, this);
        top = (FrameLayout) findViewById(R.id.top);
        main = findViewById(R.id.main);
        layMain = (RelativeLayout) findViewById(R.id.layMain);
        title = (TextView) findViewById(R.id.title);
        button1 = (ImageButton) findViewById(R.id.button1);
        button2 = (ImageButton) findViewById(R.id.button2);
    }

    /**
     * Repoints every view field at the children of v, replacing the ones init inflated, so later
     * calls style the row that v belongs to.
     */
    void initFromRecycler(View v) {
        top = (FrameLayout) v.findViewById(R.id.top);
        main = v.findViewById(R.id.main);
        layMain = (RelativeLayout) v.findViewById(R.id.layMain);
        title = (TextView) v.findViewById(R.id.title);
        button1 = (ImageButton) v.findViewById(R.id.button1);
        button2 = (ImageButton) v.findViewById(R.id.button2);
    }

    public void setContent(int position,
                           String title,
                           int iconRes1,
                           int iconRes2,
                           boolean isSelected,
                           boolean animate) {
        this.position = position;
        this.titleText = title;
        this.iconRes1 = iconRes1;
        this.iconRes2 = iconRes2;
        this.isSelected = isSelected;
        this.animate = animate;
    }

    public void setStyle(int highlightColor,
                         int backgroundColor,
                         int textColor,
                         int textColorSelected) {
        this.highlightColor = highlightColor;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textColorSelected = textColorSelected;
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public void notifyDataChanged(
            final Context context) {

        title.setText(Localization.GetSpotTitle(titleText));

        // A resource id of 0 or less counts as no icon and removes the button from layout.
        // Example: iconRes2 = 0 hides button2 with GONE, and only button1 stays visible.
        if (iconRes1 > 0) {
            button1.setVisibility(VISIBLE);
            button1.setImageResource(iconRes1);
            button1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The row view main is passed instead of the button, so the receiver gets
                        // the same view for all four click types.
                        listener.onClick(main, position, 2);
                    }
                }
            });
        } else {
            button1.setVisibility(GONE);
        }
        if (iconRes2 > 0) {
            button2.setVisibility(VISIBLE);
            button2.setImageResource(iconRes2);
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(main, position, 3);
                    }
                }
            });
        } else {
            button2.setVisibility(GONE);
        }

        if (isSelected) {
            title.setTextColor(textColorSelected);
            button1.setColorFilter(textColorSelected);
            button2.setColorFilter(textColorSelected);
            layMain.setBackgroundColor(highlightColor);
        } else {
            title.setTextColor(textColor);
            button1.setColorFilter(textColor);
            button2.setColorFilter(textColor);
            // From Lollipop on, an unselected row uses the ripple_border drawable, so
            // backgroundColor only takes effect on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layMain.setBackground(context.getResources().getDrawable(R.drawable.ripple_border));
            } else {
                layMain.setBackgroundColor(backgroundColor);
            }
        }

        // The row is hidden first and shown 75 ms later as the open animation starts. Clearing the
        // local flag stops a second notifyDataChanged on this object from replaying it, and
        // animateEnd lets the owner clear its stored flag too. new Handler() binds to the calling
        // thread's Looper, so this must run on a thread that has one.
        if (animate) {
            main.setVisibility(INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    main.setVisibility(VISIBLE);
                    animate = false;
                    main.setAnimation(
                            Animator.CreateAnimation(context, main, Animator.animation.recycler_open, new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (listener != null) {
                                        // position is read when the animation ends, so it reports
                                        // whatever position was most recently set through
                                        // setContent.
                                        listener.animateEnd(position);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            }));
                    main.getAnimation().start();
                }
            }, 75);
        }

        // Handlers are set again on every call, which replaces any installed by an earlier bind of
        // a recycled row.
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(main, position, 0);
                }
            }
        });

        main.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onClick(main, position, 1);
                }
                // Returning true consumes the long press, so no row tap follows.
                return true;
            }
        });
    }
}
