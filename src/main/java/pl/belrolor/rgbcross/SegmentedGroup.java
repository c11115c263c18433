/*
 * Shows a row of equal-width radio buttons, one per string passed to addContent, with thin spacers
 * between them, and recolors the text of the checked one. Each button's id is its index in the
 * list, so the RadioGroup's checked id is used directly as the position for recoloring and for the
 * listener. onFinishInflate must have found radioGroup before addContent, fillContainer or select
 * run; the inflating constructors rely on the framework calling it after inflation.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class SegmentedGroup extends LinearLayout {
    private RadioGroup radioGroup;
    private int colorPrimary;
    private int colorTextSelected;

    public interface SegmentedGroupListener {
        void CheckedChanged(int position);
    }
    /**
     * Notified after the text recolor, with the index of the newly checked button.
     */
    SegmentedGroupListener listener;

    /**
     * Index of the button currently shown in the selected text color, or -1 when there is none.
     */
    int selected = -1;

    ArrayList<String> buttonText = new ArrayList<>();
    ArrayList<RadioButton> buttons;

    public SegmentedGroup(Context context) {
        super(context);
        init(context, null);
        // Nothing inflates this view, so onFinishInflate is called here.
        onFinishInflate();
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SegmentedGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.segmented_group_view, this);
    }

    /**
     * The defaults apply when an attribute is absent; the selected text color defaults to white.
     */
    void init(Context context, AttributeSet set) {
        init(context);
        // Both values are read with getInt, so the attributes are taken as integer color values.
        TypedArray attr = context.obtainStyledAttributes(set, R.styleable.SegmentedGroup, 0, 0);
        colorTextSelected = attr.getInt(R.styleable.SegmentedGroup_colorTextSelected, 0xffffffff);
        colorPrimary = attr.getInt(R.styleable.SegmentedGroup_colorMain, 0xff0063ce);
        attr.recycle();
    }

    @Override
    protected void onFinishInflate() {
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the button index, because addRadioButton sets each id to its
                // position.
                selectText(checkedId);
                if (listener != null) listener.CheckedChanged(checkedId);
            }
        });
        super.onFinishInflate();
    }

    /**
     * Checking the button fires the change listener, which recolors the text and notifies the
     * listener just as a tap would.
     */
    public void select(int position) {
        buttons.get(position).setChecked(true);
    }

    private void selectText(int position) {
        // The previous button goes back to the main color only when one was recorded.
        if (selected >= 0) buttons.get(selected).setTextColor(colorPrimary);
        selected = position;
        buttons.get(selected).setTextColor(colorTextSelected);
    }

    public void addContent(ArrayList<String> items) {
        this.buttonText = items;

        fillContainer();
    }

    /**
     * Rebuilds every button from buttonText and clears the selection index. For three items the
     * group holds button, spacer, button, spacer, button, so the spacers sit between the numbered
     * buttons.
     */
    public void fillContainer() {
        buttons = new ArrayList<>();
        selected = -1;

        radioGroup.removeAllViews();

        for (int i = 0; i < buttonText.size(); i++) {
            if (i > 0) {
                addSpacer();
            }
            addRadioButton(i);
        }
    }

    private void addRadioButton(int i) {
        RadioButton radioButton = new RadioButton(getContext());
        radioButton.setId(i);
        radioButton.setText(buttonText.get(i));
        // An empty StateListDrawable removes the radio circle, leaving only text over the segment
        // background.
        radioButton.setButtonDrawable(new StateListDrawable());
        radioButton.setTextColor(colorPrimary);
        radioButton.setBackground(getResources().getDrawable(R.drawable.segmented_selected));
        // Zero width with weight 1 shares the row equally among the buttons.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0,
                RadioGroup.LayoutParams.MATCH_PARENT,
                1.0f);
        radioButton.setLayoutParams(params);
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setPadding(5, 0, 5, 0);
        buttons.add(radioButton);
        radioGroup.addView(radioButton);
    }

    private void addSpacer() {
        View spacer = new View(getContext());
        // 2 dp converted to pixels for this screen; weight 0 keeps the spacer at that width.
        int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, getResources().getDisplayMetrics());
        spacer.setLayoutParams(new RadioGroup.LayoutParams(widthInPixels,
                RadioGroup.LayoutParams.MATCH_PARENT, 0.0f));
        spacer.setBackgroundColor(colorPrimary);
        radioGroup.addView(spacer);
    }

    /**
     * Same effect as setSegmentedGroupListener.
     */
    public void SegmentedGroupListener(SegmentedGroupListener listener)
    {
        this.listener = listener;
    }

    public void setSegmentedGroupListener(SegmentedGroupListener listener)
    {
        this.listener = listener;
    }
}
