/*
 * Builds one list tile from the recycler_tile layout and paints it from state kept in fields.
 * setContent, setStyle and setListener only copy values into fields, and nothing on screen changes
 * until notifyDataChanged reads them. That method sets the title, icon, colors and background and
 * installs the click handlers, so the setters must run before it. The child views come either from
 * this tile's own inflated layout through init, or through initFromRecycler from another view that
 * holds the same ids.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecyclerTileList extends FrameLayout {
    public FrameLayout top;
    public View main;
    public RelativeLayout layMain;
    public TextView title;
    public ImageView icon;

    /**
     * Index reported back to the listener on click and on long click.
     */
    int position;

    String titleText;
    Integer iconRes;
    boolean animate;

    boolean isSelected;

    int highlightColor = 0;
    int backgroundColor = 0;
    int textColor = 0;
    int textColorSelected = 0;

    /**
     * Read when a click happens, not when the handlers are installed, so it may be set before or
     * after notifyDataChanged.
     */
    ClickListener listener;

    interface ClickListener {
        /**
         * state is 0 for a normal click and 1 for a long click.
         */
        void onClick(View view, int position, int state);
    }

    public RecyclerTileList(Context context) {
        super(context);
        init(context);
    }

    public RecyclerTileList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecyclerTileList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The attribute set is not read; this only routes to the plain inflating init.
     */
    void init(Context context, AttributeSet attrs) {
        init(context);
    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.recycler_tile, this);

        top = (FrameLayout) findViewById(R.id.top);
        main = findViewById(R.id.main);
        layMain = (RelativeLayout) findViewById(R.id.layMain);
        title = (TextView) findViewById(R.id.title);
        icon = (ImageView) findViewById(R.id.icon);
    }

    /**
     * Binds the fields to the children of the given view instead of inflating, so this tile can
     * drive a view created elsewhere as long as it holds the same ids.
     */
    void initFromRecycler(View view)
    {
        top = (FrameLayout) view.findViewById(R.id.top);
        main = view.findViewById(R.id.main);
        layMain = (RelativeLayout) view.findViewById(R.id.layMain);
        title = (TextView) view.findViewById(R.id.title);
        icon = (ImageView) view.findViewById(R.id.icon);
    }

    public void setContent(int position, String titleText, int iconRes, boolean isSelected, boolean animate) {
        this.position = position;
        this.titleText = titleText;
        this.iconRes = iconRes;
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

    public void notifyDataChanged(Context context)
    {
        title.setText(Localization.GetSpotTitle(titleText));
        // Any id that Globals.IsIconValid rejects falls back to the unknown mipmap, and the icon
        // is then hidden only if the resulting id is not positive.
        if (!Globals.IsIconValid(iconRes)) iconRes = R.mipmap.unknown;
        if (iconRes > 0)
        {
            icon.setImageResource(iconRes);
        }
        else icon.setVisibility(View.GONE);
        if (isSelected)
        {
            layMain.setBackgroundColor(highlightColor);
            icon.setColorFilter(textColorSelected);
            title.setTextColor(textColorSelected);
        } else {
            icon.setColorFilter(textColor);
            title.setTextColor(textColor);
            // backgroundColor is used only below Lollipop; from Lollipop on, unselected tiles get
            // the ripple_border drawable instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                layMain.setBackground( context.getResources().getDrawable( R.drawable.ripple_border ) );
            } else {
                layMain.setBackgroundColor(backgroundColor);
            }
        }

        // A view holds one click listener, so each call replaces the previous handlers rather than
        // adding more.
        main.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (listener != null) listener.onClick(main, position, 0);
            }
        });
        main.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long clicks report the top view with state 1, and returning true consumes the
                // event so no normal click follows.
                if (listener != null) listener.onClick(top, position, 1);
                return true;
            }
        });
    }
}
