/*
 * A horizontally scrolling row of BrightnessSeekbar widgets, configured from the CustomSeekBar XML
 * attributes. Constructors that receive attributes read them first, which sets count and sizes
 * values, and then inflate the container layout. onFinishInflate finds the container and creates
 * count seekbars with ids 0..count-1. Each seekbar's listener writes its value into values at its
 * id, so values and seekbarArray share indices, and the setters push values the other way into the
 * widgets. The labels under the seekers are spread evenly over valueHorMin..valueHorMax.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class BrightnessView extends RelativeLayout {

    ArrayList<BrightnessSeekbar> seekbarArray;
    LinearLayout seekerContainer;
    HorizontalScrollView seekerScroll;

    /**
     * One byte per seekbar, indexed by seekbar id; -1 means auto.
     */
    byte[] values;

    private boolean showValue = true;
    private boolean showCheckbox = true;
    private boolean showBasicInfo = true;
    private int max = 0;
    private int valueMax = 0;
    private int valueMin = 0;
    private int valueHorMax = 23;
    private int valueHorMin = 0;
    private String valueSuffix;
    private String textAuto;
    private int count = 0;

    /**
     * No attributes are read here, so count stays 0, values stays null and fillContainer creates
     * no seekbars.
     */
    public BrightnessView(Context context) {
        super(context);
        initializeViews(context);
    }

    public BrightnessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomSeekBar, 0, 0);
        getAttrs(styledAttrs);

        initializeViews(context);
    }

    public BrightnessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomSeekBar, defStyleAttr, 0);
        getAttrs(styledAttrs);
        initializeViews(context);
    }

    /**
     * Like the single-argument constructor, this reads no styled attributes, so count stays 0 and
     * values stays null.
     */
    public BrightnessView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initializeViews(context);
    }

    /**
     * values is sized to count here.
     */
    private void getAttrs(TypedArray styledAttrs) {
        showValue = styledAttrs.getBoolean(R.styleable.CustomSeekBar_showValue, true);
        showCheckbox = styledAttrs.getBoolean(R.styleable.CustomSeekBar_showCheckbox, true);
        showBasicInfo = styledAttrs.getBoolean(R.styleable.CustomSeekBar_showBasicInfo, true);
        max = styledAttrs.getInt(R.styleable.CustomSeekBar_max, 4);
        valueMax = styledAttrs.getInt(R.styleable.CustomSeekBar_valueMax, 100);
        valueMin = styledAttrs.getInt(R.styleable.CustomSeekBar_valueMin, 0);
        valueHorMax = styledAttrs.getInt(R.styleable.CustomSeekBar_valueHorMax, 23);
        valueHorMin = styledAttrs.getInt(R.styleable.CustomSeekBar_valueHorMin, 0);
        valueSuffix = styledAttrs.getString(R.styleable.CustomSeekBar_valueSuffix);
        textAuto = styledAttrs.getString(R.styleable.CustomSeekBar_textAuto);
        count = styledAttrs.getInt(R.styleable.CustomSeekBar_count, 1);
        values = new byte[count];
        // Recycling comes after the last read, because the TypedArray may not be used afterwards.
        styledAttrs.recycle();
    }

    private void initializeViews(Context context) {
        this.seekbarArray = new ArrayList<BrightnessSeekbar>();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.brightness_layout, this);
    }

    @Override
    protected void onFinishInflate() {
        this.seekerContainer = (LinearLayout) findViewById(R.id.seekerContainer);
        this.seekerScroll = (HorizontalScrollView) findViewById(R.id.seekerScroll);
        this.seekerScroll.setVisibility(View.VISIBLE);
        // The container has to be found before fillContainer, since addSeekbar adds each seekbar
        // to it.
        fillContainer();
        super.onFinishInflate();
    }

    /**
     * Returns the live array that the seekbar listeners keep writing into, not a copy.
     */
    public byte[] getValues(){
        return this.values;
    }

    /**
     * Replaces the array without touching the widgets; later slider changes write into the new
     * array by id.
     */
    public void setValues(byte[] values){
        this.values = values;
    }

    public void setTextAuto(String text){
        textAuto = text;
        for (int i = 0; i < seekbarArray.size(); i++){
            seekbarArray.get(i).setTextAuto(textAuto);
        }
    }

    public void reverseAutos(){
        for (int i = 0; i < seekbarArray.size(); i++){
            seekbarArray.get(i).reverseAuto();
        }
    }

    /**
     * Loops over values.length, so values must not be longer than seekbarArray.
     */
    public void setValues(final Activity activity, final byte val) {
        for (int i = 0; i < values.length; i++){
            values[i] = val;
            seekbarArray.get(i).setValue(activity, val);
        }
    }

    /**
     * Adopts vals as the live array, so listener callbacks triggered by setValue write back into
     * the caller's array.
     */
    public void setSeekersValues(final Activity activity, byte[] vals) {
        this.values = vals;
        for (int i = 0; i < values.length; i++){
            seekbarArray.get(i).setValue(activity, values[i]);
        }
    }

    private void addSeekbar(int ID) {
        BrightnessSeekbar brightnessSeekbar = new BrightnessSeekbar(getContext());
        // max is set before setTextAuto, because the text refresh in setTextAuto divides by it in
        // getValue.
        brightnessSeekbar.setMax(max);
        brightnessSeekbar.setValueMin(valueMin);
        brightnessSeekbar.setValueMax(valueMax);
        brightnessSeekbar.setValueSuffix(valueSuffix);
        brightnessSeekbar.setTextAuto(textAuto);
        brightnessSeekbar.setSeekerBotbar(showBasicInfo, showValue, showCheckbox);
        brightnessSeekbar.setID(ID);
        brightnessSeekbar.setSeekbarListener(new BrightnessSeekbar.SeekbarListener() {
            @Override
            public void ValueChanged(int id, byte value) {
                // Guards the constructors that leave values null.
                if (values != null)
                    values[id] = value;
            }
        });
        seekerContainer.addView(brightnessSeekbar);
        // Label spreads the seekers evenly over valueHorMin..valueHorMax
        int time = valueHorMin + Math.round(((float)((valueHorMax-valueHorMin)*ID)/(count-1)));
        // Example: valueHorMin 0, valueHorMax 23, count 5 and id 2 give 0 + round(46 / 4.0) = 12.
        // With count 1 the float division is 0/0, which is NaN, and Math.round(NaN) is 0, so the
        // single label is valueHorMin.
        brightnessSeekbar.setText(Integer.toString(time));
        seekbarArray.add(brightnessSeekbar);
    }

    public void fillContainer(Activity activity, byte[] vals) {
    }



    public void fillContainer() {
        // Ids run 0..count-1, matching the indices of values and seekbarArray.
        for (int i = 0; i < count; i++) {
            addSeekbar(i);
        }
    }

}
