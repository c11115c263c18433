/*
 * A navigation-drawer row that inflates its own layout and caches its child views, or binds those
 * views from a layout inflated elsewhere through initFromRecycler. setContent and setStyle only
 * record fields. notifyDataChanged then pushes everything onto the views and attaches the click
 * handlers. Row clicks, long clicks and clicks on the optional icon button all go to one
 * ClickListener with the stored position and a type code: 0 for a row click, 1 for a long click or
 * a button click.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecyclerDrawerList extends FrameLayout
{
    /**
     * Child views cached by init or initFromRecycler. They stay null until one of those runs, and
     * notifyDataChanged dereferences them.
     */
    public FrameLayout laySelectable;
    public LinearLayout layText;
    public TextView title, subtitle;
    public ImageButton button;
    public View selection;
    public View divinerView;
    public RelativeLayout top;

    String titleText;
    String subtitleText;
    boolean isSelected;
    boolean enabled;
    /**
     * Defaults apply when setStyle is never called. A buttonIcon of 0 means the row has no icon
     * button.
     */
    int highlightColor = 0, backgroundColor = 0, textColor = Color.BLACK, textColorInactive = Color.DKGRAY, selectionColor = Color.BLUE, buttonIcon = 0, buttonIconColor = Color.BLACK;
    boolean diviner = false;

    /**
     * The click handlers read this field when the click happens, not when they are created. A
     * later setContent on the same instance therefore changes the position they report.
     */
    int position;

    ClickListener listener;

    public RecyclerDrawerList(Context context)
    {
        super(context);
        init(context);
    }

    public RecyclerDrawerList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public RecyclerDrawerList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The attribute set is ignored, so a row built from XML is set up exactly like one created in
     * code.
     */
    void init(Context context, AttributeSet attrs)
    {
        init(context);
    }

    void init(Context context)
    {
        // Inflates with this FrameLayout as the root, so the lookups below search this view's own
        // children.
        LayoutInflater.from(context).inflate(R.layout.recycler_drawer_list, this);

        laySelectable = (FrameLayout)findViewById(R.id.laySelectable);
        layText = (LinearLayout)findViewById(R.id.layText);
        title = (TextView)findViewById(R.id.title);
        subtitle = (TextView)findViewById(R.id.subtitle);
        button = (ImageButton)findViewById(R.id.button);
        divinerView = findViewById(R.id.separator);
        selection = findViewById(R.id.selection);
        top = (RelativeLayout)findViewById(R.id.top);
    }

    /**
     * Looks the same ids up in v instead of this view, for a row layout that was inflated outside
     * this class.
     */
    void initFromRecycler(View v)
    {
        laySelectable = (FrameLayout)v.findViewById(R.id.laySelectable);
        layText = (LinearLayout)v.findViewById(R.id.layText);
        title = (TextView)v.findViewById(R.id.title);
        subtitle = (TextView)v.findViewById(R.id.subtitle);
        button = (ImageButton)v.findViewById(R.id.button);
        divinerView = v.findViewById(R.id.separator);
        selection = v.findViewById(R.id.selection);
        top = (RelativeLayout)v.findViewById(R.id.top);
    }

    /**
     * Only stores values; nothing changes on screen until notifyDataChanged runs. A null subtitle
     * makes that method hide the subtitle view with GONE.
     */
    public void setContent(int position, String title, String subtitle, boolean enabled, boolean isSelected)
    {
        this.position = position;
        titleText = title;
        subtitleText = subtitle;
        this.isSelected = isSelected;
        this.enabled = enabled;
    }

    /**
     * Only stores the style for notifyDataChanged to apply. textColorInactive also becomes the
     * background colour of divinerView.
     */
    public void setStyle(int highlightColor, int backgroundColor, int textColor, int textColorInactive, boolean showDiviner, int selectionColor, int buttonIcon, int buttonIconColor)
    {
        this.highlightColor = highlightColor;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textColorInactive = textColorInactive;
        this.selectionColor = selectionColor;
        this.buttonIcon = buttonIcon;
        this.buttonIconColor = buttonIconColor;

        diviner = showDiviner;
    }

    /**
     * Null is allowed; every handler checks the listener before calling it.
     */
    public void setListener(ClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Must run after setContent and setStyle, and again after any change to them. Every visibility
     * is set on each call, so reusing the instance for another position leaves no stale state. The
     * handlers are recreated on each call. The context is needed only to load the row background
     * drawable.
     */
    public void notifyDataChanged(final Context context)
    {
        title.setText(titleText);

        if (enabled)
            title.setTextColor(textColor);
        else
            title.setTextColor(textColorInactive);

        // A zero icon id means no button, and GONE frees the button's space for the text.
        if (buttonIcon == 0)
            button.setVisibility(View.GONE);
        else {
            button.setVisibility(View.VISIBLE);
            button.setImageResource(buttonIcon);
            button.setColorFilter(buttonIconColor);
            // Icon button clicks report type 1, the same code as a long click on the row.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onClick(v, position, 1);
                }
            });
        }

        if (subtitleText != null)
        {
            if (enabled)
                subtitle.setTextColor(textColor);
            else
                subtitle.setTextColor(textColorInactive);
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(subtitleText);
        }
        else
            subtitle.setVisibility(View.GONE);

        // INVISIBLE keeps the marker's space, so selected and unselected rows lay out the same.
        if (isSelected)
            selection.setVisibility(View.VISIBLE);
        else
            selection.setVisibility(View.INVISIBLE);

        if (diviner)
        {
            divinerView.setVisibility(View.VISIBLE);
            divinerView.setBackgroundColor(textColorInactive);
        }
        else
            divinerView.setVisibility(View.INVISIBLE);

        // Only enabled rows get a pressable background: the ripple drawable on API 21 and newer,
        // the plain drawable before that. A disabled row leaves the background of top as it is.
        if (enabled)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                top.setBackground(context.getResources().getDrawable(R.drawable.ripple_border));
            } else {
                top.setBackground(context.getResources().getDrawable(R.drawable.buttons_drawer));
            }
        }

        // Row clicks fire whether or not the row is enabled, and they report top rather than the
        // view argument.
        top.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onClick(top, position, 0);
            }
        });

        top.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null)
                    listener.onClick(top, position, 1);
                // Returning true consumes the long press, so a normal click does not also fire
                // after it.
                return true;
            }
        });
    }

    /**
     * Receives the row or button view, the stored position and a type: 0 for a row click, 1 for a
     * long click or an icon-button click.
     */
    interface ClickListener
    {
        void onClick(View v, int position, int type);
    }
}
