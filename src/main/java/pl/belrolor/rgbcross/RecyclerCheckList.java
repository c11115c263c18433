/*
 * A check-list row. It either inflates its own layout or, through initFromRecycler, points at the
 * views of an existing row. setContent and setStyle only store values, and nothing shows until
 * notifyDataChanged copies them onto the views. Tapping the row toggles the checkbox unless the
 * row is inactive, and the checkbox change reaches the ClickListener with the row's position.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecyclerCheckList extends FrameLayout {

    FrameLayout top;
    LinearLayout main;
    RelativeLayout layMain;
    CheckBox checkBox;
    TextView title;
    View separator;

    /**
     * These fields are held until notifyDataChanged; clicks also update checked.
     */
    boolean checked;
    boolean inactive;
    String titleText;
    int position = 0;

    int highlightColor = 0;
    int backgroundColor = 0;
    int textColor = 0;
    int textColorInactive = 0;

    RecyclerCheckList.ClickListener listener;

    public RecyclerCheckList(Context context) {
        super(context);
        init(context);
    }

    public RecyclerCheckList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecyclerCheckList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The attributes are not read.
     */
    void init(Context context, AttributeSet attrs)
    {
        init(context);
    }


    void init(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.recycler_header_list, this);

        top = (FrameLayout) findViewById(R.id.top);
        main = (LinearLayout) findViewById(R.id.main);
        layMain = (RelativeLayout) findViewById(R.id.layMain);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        title = (TextView) findViewById(R.id.title);
        separator = findViewById(R.id.separator);
    }

    /**
     * Binds the fields to a view that is already inflated instead of inflating a new one; the view
     * must contain the same ids.
     */
    void initFromRecycler(View view)
    {
        top = (FrameLayout) view.findViewById(R.id.top);
        main = (LinearLayout) view.findViewById(R.id.main);
        layMain = (RelativeLayout) view.findViewById(R.id.layMain);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        title = (TextView) view.findViewById(R.id.title);
        separator = view.findViewById(R.id.separator);
    }


    public void setContent(int position, String title, boolean inactive, boolean checked)
    {

        this.position = position;
        this.titleText = title;
        this.inactive = inactive;
        this.checked = checked;
    }

    public void setStyle(int highlightColor, int backgroundColor, int textColor, int textColorInactive)
    {

        this.highlightColor = highlightColor;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textColorInactive = textColorInactive;
    }

    public void setListener(ClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Must follow one of the init methods, because it uses the views they find, and should follow
     * setContent and setStyle.
     */
    public void notifyDataChanged()
    {
        title.setText(titleText);

        if (inactive) title.setTextColor(textColorInactive);
        else title.setTextColor(textColor);

        // The listener from an earlier call is detached first, so this setChecked reports nothing.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setEnabled(!inactive);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The stored checked state is updated only when a listener is set.
                if (listener != null)
                {
                    checked = isChecked;
                    listener.onCheck(checkBox, position, checked);
                }
            }
        });

        // Inactive rows get a flat background color. Active rows get a ripple drawable on Lollipop
        // and newer, and a plain drawable before that.
        if (inactive) main.setBackgroundColor(backgroundColor);
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            main.setBackground(getResources().getDrawable(R.drawable.ripple_border));
        else main.setBackground(getResources().getDrawable(R.drawable.buttons_drawer));

        main.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Toggling through setChecked fires the change listener above, so a tap on the row
                // reaches onCheck the same way as a tap on the box.
                if (!inactive)
                {
                    checked = !checked;
                    checkBox.setChecked(checked);
                }
            }
        });
    }

    interface ClickListener
    {
        void onClick(View v, int position, int iconPosition);
        void onCheck(View v, int position, boolean isChecked);
    }

}
