/*
 * A compound view that inflates a layout holding a MultiSeek and three TextViews, reads the
 * MultiSeek styled attributes into fields, and then pushes them to the children. init runs from
 * the constructor and onFinishInflate runs after it, because setMultiSeek and setTextViews read
 * fields that init has already filled. The text setters change a field and rerun the label logic.
 * setValues checks array lengths before handing values to MultiSeek, and the getters and listener
 * setter go straight through to multiSeek.
 */
package pl.belrolor.multiseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MultiSeekbar extends LinearLayout {

    /**
     * These child views are found in onFinishInflate and stay null until then, so the text
     * setters, setValues and the getters must not run before it.
     */
    private MultiSeek multiSeek;
    private TextView textVLeft;
    private TextView textVBottom;
    private TextView textVRight;

    /**
     * These are label texts, and a null text hides its label under the rules in setTextViews.
     */
    private String textLeft;
    private String textBottom;
    private String textRight;

    /**
     * These are read from the attributes in init and copied into multiSeek by setMultiSeek;
     * setValues later updates sections.
     */
    private boolean allowLower;
    private boolean round;
    private int minDistance;
    private int min;
    private int max;
    private int maxHor;
    private int sections;
    private int valueMin;
    private int valueMax;
    private int valueHorMin;
    private int valueHorMax;
    private int colorText;
    private int colorBackground;
    private int colorBackgroundSeeker;
    private int colorThumb;
    private int colorLine;
    private int colorProgress;

    /**
     * With no attributes the fields take the defaults of init(Context, AttributeSet). Nothing
     * inflates this view, so onFinishInflate is called here.
     */
    public MultiSeekbar(Context context) {
        super(context);
        init(context, null);
        onFinishInflate();
    }

    /**
     * When the view is inflated from XML, the framework calls onFinishInflate after construction,
     * so this constructor does not call it.
     */
    public MultiSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MultiSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflates the children first and then loads every styled attribute into fields; nothing
     * reaches the children until onFinishInflate.
     */
    void init(Context context, AttributeSet attrs) {
        init(context);

        // All reads have to happen before recycle returns the TypedArray at the end.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultiSeek, 0, 0);
        this.textLeft = typedArray.getString(R.styleable.MultiSeek_textLeft);
        this.textBottom = typedArray.getString(R.styleable.MultiSeek_textBottom);
        this.textRight = typedArray.getString(R.styleable.MultiSeek_textRight);
        this.allowLower = typedArray.getBoolean(R.styleable.MultiSeek_allowLower, false);
        this.round = typedArray.getBoolean(R.styleable.MultiSeek_round, true);
        // Numeric attributes that are not set come through as -1 and are passed to multiSeek as
        // is.
        this.minDistance = typedArray.getInt(R.styleable.MultiSeek_minDistance, -1);
        this.min = typedArray.getInt(R.styleable.MultiSeek_min, -1);
        this.max = typedArray.getInt(R.styleable.MultiSeek_max, -1);
        this.maxHor = typedArray.getInt(R.styleable.MultiSeek_maxHor, -1);
        this.valueMin = typedArray.getInt(R.styleable.MultiSeek_valueMin, -1);
        this.valueMax = typedArray.getInt(R.styleable.MultiSeek_valueMax, -1);
        this.valueHorMin = typedArray.getInt(R.styleable.MultiSeek_valueHorMin, -1);
        this.valueHorMax = typedArray.getInt(R.styleable.MultiSeek_valueHorMax, -1);
        this.sections = typedArray.getInt(R.styleable.MultiSeek_sections, -1);
        // Colors are read as plain ints with fixed default values.
        this.colorText = typedArray.getInt(R.styleable.MultiSeek_colorText, 0xFF222222);
        this.colorBackground = typedArray.getInt(R.styleable.MultiSeek_colorBackground, 0xFFFAFAFA);
        this.colorBackgroundSeeker = typedArray.getInt(R.styleable.MultiSeek_colorBackgroundSeeker, 0xFFC2C2C2);
        this.colorThumb = typedArray.getInt(R.styleable.MultiSeek_colorThumb, 0xFF0063CE);
        this.colorLine = typedArray.getInt(R.styleable.MultiSeek_colorLine, 0xFF888888);
        this.colorProgress = typedArray.getInt(R.styleable.MultiSeek_colorProgress, 0xFF0043AE);
        typedArray.recycle();
    }

    void init(Context context) {
        // Passing this as the root attaches the layout's views directly to this LinearLayout, so
        // findViewById on this view can reach them.
        LayoutInflater.from(context).inflate(R.layout.multiseek_view, this);
    }

    /**
     * The children only exist after inflation, and this runs after init, so the attribute fields
     * are already loaded when they are pushed to the children.
     */
    @Override
    protected void onFinishInflate() {
        this.multiSeek = (MultiSeek) findViewById(R.id.multiSeek);
        this.textVLeft = (TextView) findViewById(R.id.textVLeft);
        this.textVBottom = (TextView) findViewById(R.id.textVBottom);
        this.textVRight = (TextView) findViewById(R.id.textVRight);
        setMultiSeek();
        setTextViews();
        super.onFinishInflate();
    }

    /**
     * Only copies fields into multiSeek, and its setters decide what each value means. It is
     * called only from onFinishInflate.
     */
    private void setMultiSeek() {
        multiSeek.setAllowLower(allowLower);
        multiSeek.setRound(round);
        multiSeek.setMinDistance(minDistance);
        multiSeek.setMin(min);
        multiSeek.setMax(max);
        multiSeek.setMaxHor(maxHor);
        multiSeek.setValueMin(valueMin);
        multiSeek.setValueMax(valueMax);
        multiSeek.setValueHorMin(valueHorMin);
        multiSeek.setValueHorMax(valueHorMax);
        multiSeek.setSections(sections);
        multiSeek.setColorText(colorText);
        multiSeek.setColorBackground(colorBackground);
        multiSeek.setColorBackgroundSeeker(colorBackgroundSeeker);
        multiSeek.setColorThumb(colorThumb);
        multiSeek.setColorLine(colorLine);
        multiSeek.setColorProgress(colorProgress);
    }

    /**
     * The two side labels share one rule. If both are null, both are GONE and take no space; if
     * only one is set, the missing one is INVISIBLE and still keeps its space. For example, with
     * textLeft "0" and textRight null, the left label shows and a blank right label holds its
     * place. The bottom label is decided on its own.
     */
    private void setTextViews() {
        if (this.textLeft == null && this.textRight == null) {
            this.textVLeft.setVisibility(GONE);
            this.textVRight.setVisibility(GONE);
        } else {
            if (this.textLeft != null) {
                this.textVLeft.setVisibility(VISIBLE);
                this.textVLeft.setText(this.textLeft);
            } else this.textVLeft.setVisibility(INVISIBLE);
            if (this.textRight != null) {
                this.textVRight.setVisibility(VISIBLE);
                this.textVRight.setText(this.textRight);
            } else this.textVRight.setVisibility(INVISIBLE);
        }
        if (this.textBottom == null) this.textVBottom.setVisibility(GONE);
        else {
            this.textVBottom.setVisibility(VISIBLE);
            this.textVBottom.setText(this.textBottom);
        }
    }

    /**
     * Each text setter stores its value and redoes all label visibility, so passing null hides
     * that label.
     */
    public void setTextLeft(String text) {
        this.textLeft = text;
        setTextViews();
    }

    public void setTextBottom(String text) {
        this.textBottom = text;
        setTextViews();
    }

    public void setTextRight(String text) {
        this.textRight = text;
        setTextViews();
    }

    /**
     * Values are applied only when the lengths match: sections main values and one fewer
     * horizontal values, so sections 3 needs arrays of length 3 and 2. Any other call is dropped
     * without notice, and a null array throws NullPointerException.
     */
    public void setValues(int[] values, int[] valuesHor, int sections) {
        if ((values.length == sections) && (valuesHor.length == sections - 1)) {
            this.sections = sections;
            multiSeek.setValues(sections, values, valuesHor);
        }
    }

    public void setMultiSeekListener(MultiSeek.MultiSeekListener listener) {
        // Assigns the listener field of multiSeek directly.
        multiSeek.listener = listener;
    }

    /**
     * This getter and the three after it return whatever multiSeek returns.
     */
    public int[] getValuesRaw() {
        return multiSeek.getValuesRaw();
    }

    public int[] getValues() {
        return multiSeek.getValues();
    }

    public int[] getValuesHorRaw() {
        return multiSeek.getValuesHorRaw();
    }

    public int[] getValuesHor() {
        return multiSeek.getValuesHor();
    }
}
