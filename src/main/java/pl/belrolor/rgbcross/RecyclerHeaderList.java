/*
 * A list row, either a header or an item, that arranges a title, a text button, an image button
 * and an icon according to a HeaderListAdapter.ContentOrientation. setContent, setStyle and
 * setListener only record values. notifyDataChanged applies them to child views cached by init or
 * initFromRecycler, in four steps. First it sizes the title and button frames for the orientation.
 * Then it fills the title, then it chooses between the text button and the image button, and last
 * it applies header or item colours and text sizes. Later steps can override widths and
 * visibilities set by earlier ones, so their order matters. Clicks on either button go to one
 * listener with the stored position and the click type given to setListener.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecyclerHeaderList extends FrameLayout
{
    /**
     * Child views cached by init or initFromRecycler. notifyDataChanged dereferences all of them,
     * so one of those must run first.
     */
    FrameLayout top;
    LinearLayout main;
    RelativeLayout layMain;
    ImageView icon;
    RelativeLayout frameButton;
    RelativeLayout layoutContent;
    Button buttonAction;
    ImageButton buttonImage;
    FrameLayout frameTitle;
    TextView title;
    View separator;

    String titleText, buttonText;
    int buttonIcon;
    int iconRes;
    /**
     * clickable defaults to true. In notifyDataChanged it only affects the text button's
     * background.
     */
    boolean isHeader, isSelected, clickable = true;
    int highlightColor = 0, backgroundColor = 0, headerColor = 0, normalTextColor = 0, headerTextColor = 0;
    /**
     * Must be set through setContent before notifyDataChanged, because a switch on a null enum
     * throws NullPointerException.
     */
    HeaderListAdapter.ContentOrientation contentOrientation;
    /**
     * clickType is reported for clicks on both button kinds, so one row cannot give its text and
     * image buttons different types.
     */
    int position = 0, clickType = 0;

    ClickListener listener;

    public RecyclerHeaderList(Context context)
    {
        super(context);
        init(context);
    }

    public RecyclerHeaderList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public RecyclerHeaderList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The attribute set is ignored, so a row built from XML is set up like one created in code.
     */
    void init(Context context, AttributeSet attrs)
    {
        init(context);
    }

    void init(Context context)
    {
        // Inflates into this view, so the lookups below search its own children.
        LayoutInflater.from(context).inflate(R.layout.recycler_header_list, this);

        top = (FrameLayout)findViewById(R.id.top);
        main = (LinearLayout)findViewById(R.id.main);
        layMain = (RelativeLayout)findViewById(R.id.layMain);
        icon = (ImageView)findViewById(R.id.icon);
        layoutContent = (RelativeLayout)findViewById(R.id.layoutContent);
        frameButton = (RelativeLayout)findViewById(R.id.frameButton);
        buttonAction = (Button)findViewById(R.id.buttonAction);
        buttonImage = (ImageButton)findViewById(R.id.buttonImage);
        frameTitle = (FrameLayout)findViewById(R.id.frameTitle);
        title = (TextView)findViewById(R.id.title);
        separator = findViewById(R.id.separator);
    }

    /**
     * Looks the same ids up in v instead of this view, for a layout that was inflated outside this
     * class.
     */
    void initFromRecycler(View v)
    {
        top = (FrameLayout)v.findViewById(R.id.top);
        main = (LinearLayout)v.findViewById(R.id.main);
        layMain = (RelativeLayout)v.findViewById(R.id.layMain);
        icon = (ImageView)v.findViewById(R.id.icon);
        layoutContent = (RelativeLayout)v.findViewById(R.id.layoutContent);
        frameButton = (RelativeLayout)v.findViewById(R.id.frameButton);
        buttonAction = (Button)v.findViewById(R.id.buttonAction);
        buttonImage = (ImageButton)v.findViewById(R.id.buttonImage);
        frameTitle = (FrameLayout)v.findViewById(R.id.frameTitle);
        title = (TextView)v.findViewById(R.id.title);
        separator = v.findViewById(R.id.separator);
    }

    /**
     * Both values are kept until the next call. Each click handler created by notifyDataChanged
     * reads them when the click happens.
     */
    public void setListener(int cliclType, ClickListener listener)
    {
        this.clickType = cliclType;
        this.listener = listener;
    }

    /**
     * Only stores values. A null title hides the title. A null buttonText switches the row to the
     * image button. A 0 for buttonIcon or icon means no image.
     */
    public void setContent(int position,
                           HeaderListAdapter.ContentOrientation orientation,
                           String title,
                           String buttonText,
                           int buttonIcon,
                           int icon,
                           boolean isHeader,
                           boolean isSelected,
                           boolean clickable)
    {
        this.position = position;
        this.contentOrientation = orientation;
        this.clickable = clickable;
        this.titleText = title;
        this.buttonText = buttonText;
        this.iconRes = icon;
        this.buttonIcon = buttonIcon;
        this.isHeader = isHeader;
        this.isSelected = isSelected;
    }

    public void setStyle(int highlightColor, int backgroundColor, int headerColor, int normalTextColor, int headerTextColor)
    {
        this.highlightColor = highlightColor;
        this.backgroundColor = backgroundColor;
        this.headerColor = headerColor;
        this.normalTextColor = normalTextColor;
        this.headerTextColor = headerTextColor;
    }

    public void notifyDataChanged()
    {
        RelativeLayout.LayoutParams params;

        // Sets the frame widths and base visibilities for each orientation. The title, button and
        // header steps below may change them again.
        switch (contentOrientation)
        {
            // TextLeft lets the title wrap its text on the left and fixes the button frame at
            // 50dp; at density 2.0, applyDimension turns 50dp into 100 px.
            case TextLeft:
                params = (RelativeLayout.LayoutParams)frameTitle.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                frameTitle.setLayoutParams(params);
                title.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                title.setVisibility(View.VISIBLE);
                buttonAction.setVisibility(View.VISIBLE);
                params = (RelativeLayout.LayoutParams) frameButton.getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, getResources().getDisplayMetrics());
                frameButton.setLayoutParams(params);
                break;

            // TextRight and TextCentered differ only in gravity. The title frame fills the row and
            // the button frame collapses, since applyDimension of 0 gives 0 px at any density.
            case TextRight:
                params = (RelativeLayout.LayoutParams)frameTitle.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                frameTitle.setLayoutParams(params);
                title.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                title.setVisibility(View.VISIBLE);
                buttonAction.setVisibility(View.GONE);
                params = (RelativeLayout.LayoutParams) frameButton.getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
                frameButton.setLayoutParams(params);
                break;

            case TextCentered:
                params = (RelativeLayout.LayoutParams)frameTitle.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                frameTitle.setLayoutParams(params);
                title.setGravity(Gravity.CENTER|Gravity.CENTER_VERTICAL);
                title.setVisibility(View.VISIBLE);
                buttonAction.setVisibility(View.GONE);
                params = (RelativeLayout.LayoutParams) frameButton.getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
                frameButton.setLayoutParams(params);
                break;

            // ButtonFill hides the title and gives the button frame the full width. Its title
            // frame also fills the height, a setting the other cases never reset.
            case ButtonFill:
                params = (RelativeLayout.LayoutParams)frameTitle.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                frameTitle.setLayoutParams(params);
                title.setVisibility(View.GONE);
                buttonAction.setVisibility(View.VISIBLE);
                params = (RelativeLayout.LayoutParams) frameButton.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                frameButton.setLayoutParams(params);
                break;
        }

        // Re-shows the title after the switch and hides it with GONE when there is no text.
        // ButtonFill skips this block, so its title stays hidden.
        if (contentOrientation != HeaderListAdapter.ContentOrientation.ButtonFill)
        {
            title.setVisibility(View.VISIBLE);

            if (titleText != null)
                title.setText(Localization.GetSpotTitle(titleText));
            else
                title.setVisibility(View.GONE);
        }

        // Only the two orientations that keep a button frame choose a button here. For TextRight
        // and TextCentered this block is skipped, and buttonAction stays GONE from the switch.
        if (contentOrientation == HeaderListAdapter.ContentOrientation.ButtonFill || contentOrientation == HeaderListAdapter.ContentOrientation.TextLeft)
        {
            // Without button text, the image button is used when buttonIcon is non-zero. Otherwise
            // the button frame collapses to 0 width and the image button becomes INVISIBLE.
            if (buttonText == null)
            {
                buttonAction.setVisibility(View.GONE);
                if (buttonIcon != 0)
                {
                    buttonImage.setImageResource(buttonIcon);
                    buttonImage.setVisibility(VISIBLE);
                    // Image-button clicks report the stored position and the clickType from
                    // setListener.
                    buttonImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null)
                                listener.onClick(v, position, clickType);
                        }
                    });
                }
                else
                {
                    // Collapses the frame so the title gets its space. For a header, the 150dp
                    // width set further down replaces this.
                    params = (RelativeLayout.LayoutParams) frameButton.getLayoutParams();
                    params.width = 0;
                    frameButton.setLayoutParams(params);
                    buttonImage.setVisibility(INVISIBLE);
                }
            }
            else
            {
                buttonImage.setVisibility(GONE);
                buttonAction.setVisibility(View.VISIBLE);

                // A non-clickable row gets a transparent text-button background, so the button
                // does not look pressable. The click listener below is still attached.
                if (!clickable)
                {
                    int[] attrs = new int[]{
                            android.R.attr.selectableItemBackground
                    };
                    TypedArray ta = getContext().obtainStyledAttributes(attrs);
                    Drawable drawableFromTheme = ta.getDrawable(0);
                    ta.recycle();
                    buttonAction.setBackgroundColor(Color.TRANSPARENT);
                }

                if (buttonText != null)
                {
                    buttonAction.setText(Localization.GetSpotTitle(buttonText));
                    // Text-button clicks report the same clickType as the image button.
                    buttonAction.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null)
                                listener.onClick(v, position, clickType);
                        }
                    });
                }
                else
                    buttonAction.setVisibility(View.GONE);
            }
        }

        // Visibility is reset first, so a row that hid its icon earlier shows it again once
        // iconRes is non-zero.
        icon.setVisibility(View.VISIBLE);

        if (iconRes != 0)
        {
            icon.setImageResource(iconRes);
        }
        else
            icon.setVisibility(View.GONE);

        // Headers get headerColor and headerTextColor, an 18sp title and 16sp button text. They
        // also get a 150dp button frame, which replaces whatever width the orientation and button
        // steps set above.
        if (isHeader)
        {
            // Only headers tint the icon; an item row clears the tint a header may have left.
            icon.setColorFilter(headerTextColor);
            layMain.setBackgroundColor(headerColor);
            title.setTextColor(headerTextColor);
            buttonAction.setTextColor(headerTextColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            buttonAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            params = (RelativeLayout.LayoutParams)frameButton.getLayoutParams();
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
            frameButton.setLayoutParams(params);
        }
        else
        {
            icon.clearColorFilter();
            layMain.setBackgroundColor(backgroundColor);
            title.setTextColor(normalTextColor);
            buttonAction.setTextColor(normalTextColor);
            // Items use a 15sp title and 20sp button text, and keep the button frame width that
            // the earlier steps chose.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            buttonAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // The background set a few lines above is replaced here: highlightColor for a selected
            // item, backgroundColor otherwise.
            if (isSelected)
                layMain.setBackgroundColor(highlightColor);
            else
                layMain.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Receives the clicked button view, the stored position and the clickType given to
     * setListener.
     */
    interface ClickListener
    {
        void onClick(View v, int position, int type);
    }
}
