/*
 * A single labelled vertical slider with an auto checkbox, inflated from a layout into this
 * LinearLayout. The byte field value holds its state: -1 while the checkbox is ticked (auto),
 * otherwise the raw seeker progress. Slider moves and checkbox toggles both update value, refresh
 * the value text and report the id and value to the one registered listener. setValue drives the
 * same widgets from outside, and can post to the UI thread through an Activity. The value text
 * shows textAuto in auto mode; otherwise it shows the progress scaled into valueMin..valueMax,
 * plus an optional suffix.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class BrightnessSeekbar extends LinearLayout {

    /**
     * Callback that receives this seekbar's id and its new value, where -1 means auto.
     */
    public interface SeekbarListener {
        void ValueChanged(int id, byte value);
    }

    TextView textBasic;
    TextView textValue;
    VerticalSeekBar seeker;
    CheckBox check;
    private String valueSuffix;
    private int valueMax = 100;
    private int valueMin = 0;
    /**
     * Reported back through the listener; BrightnessView uses it as an index into its values
     * array.
     */
    private int id;
    private String textAuto = "";
    /**
     * -1 marks auto mode; any other value is the seeker progress cast to a byte.
     */
    byte value = 0;
    SeekbarListener listener = null;

    public BrightnessSeekbar(Context context) {
        super(context);
        initializeViews(context);
    }

    public BrightnessSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public BrightnessSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    public BrightnessSeekbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setSeekbarListener(SeekbarListener _listener){
        listener = _listener;
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.seek_bar, this);
        this.textValue = (TextView)findViewById(R.id.textValue);
        this.textBasic = (TextView)findViewById(R.id.textBasic);
        this.seeker = (VerticalSeekBar)findViewById(R.id.seeker);
        this.setValueText(seeker.getValuePercent());
        seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While auto is ticked, progress changes are ignored, so value stays -1 and the
                // listener is not called.
                if (!check.isChecked()){
                   value = (byte) seeker.getProgress();
                   setTextValue();
                    if (listener != null)
                        listener.ValueChanged(id, value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        this.check = (CheckBox)findViewById(R.id.check);
        this.check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onAutoClicked(isChecked);
            }
        });
    }

    /**
     * Sets value at once but posts the widget updates to the UI thread, so the widgets change
     * later than the field.
     */
    public void setValue(final Activity activity, final byte val) {
        value = val;
        setTextValue(activity);
        if (val == -1){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The checkbox is ticked before the progress moves, so the resulting
                    // onProgressChanged sees auto and does not overwrite value.
                    check.setChecked(true);
                    seeker.setProgress(seeker.getMax());
                    seeker.setEnable(false);
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unticking runs onAutoClicked(false) if the box was ticked, and setProgress
                    // can then make onProgressChanged store val and notify again, so the listener
                    // may be called more than once.
                    check.setChecked(false);
                    seeker.setEnable(true);
                    seeker.setProgress(val);
                }
            });
        }
    }

    /**
     * Same as the Activity overload but touches the widgets directly, so it has to run on the UI
     * thread.
     */
    public void setValue(byte val) {
        value = val;
        if (val == -1){
            check.setChecked(true);
            seeker.setProgress(seeker.getMax());
            seeker.setEnable(false);
        } else {
            check.setChecked(false);
            seeker.setEnable(true);
            seeker.setProgress(val);
        }
    }

    public void setID(int id) {
        this.id = id;
    }

    /**
     * Chooses the auto label for value -1; otherwise it shows the scaled seeker position from
     * getValue rather than the stored byte.
     */
    private void setTextValue(Activity activity) {
        if (value == -1)
            setValueText(activity, textAuto);
        else
            setValueText(activity,  getValue());
    }

    private void setTextValue() {
        if (value == -1)
            setValueText(textAuto);
        else
            setValueText(getValue());
    }

    public void setValueText(final Activity activity, final int val){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setValueText(val);
            }
        });
    }

    public void setValueText(final Activity activity, final String text){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textValue.setText(text);
            }
        });
    }

    /**
     * Appends valueSuffix only when one was set; for example, 75 with suffix "%" shows 75%.
     */
    public void setValueText(int val){
        if (valueSuffix != null)
            textValue.setText(Integer.toString(val) + valueSuffix);
        else
            textValue.setText(Integer.toString(val));
    }

    public void setValueText(String text){
        textValue.setText(text);
    }

    public void setText(String text){
        textBasic.setText(text);
    }

    /**
     * Changes the number of seeker steps, which is also the divisor in getValue.
     */
    public void setMax(int max){
        seeker.setMax(max);
    }

    public void setValueSuffix(String val){
        valueSuffix = val;
    }

    /**
     * GONE, unlike INVISIBLE, also frees the hidden view's space in the layout.
     */
    public void setSeekerBotbar(boolean isBasic, boolean isVairable, boolean isAuto){
        if (isBasic)
            textBasic.setVisibility(View.VISIBLE);
        else
            textBasic.setVisibility(View.GONE);
        if (isVairable)
            textValue.setVisibility(View.VISIBLE);
        else
            textValue.setVisibility(View.GONE);
        if (isAuto)
            check.setVisibility(View.VISIBLE);
        else
            check.setVisibility(View.GONE);
    }

    /**
     * Refreshes the text at once, so a seekbar already in auto mode shows the new label.
     */
    public void setTextAuto(String text){
        textAuto = text;
        setTextValue();
    }

    /**
     * Only affects the displayed number, and the text is not refreshed until the next update.
     */
    public void setValueMin(int min){
        this.valueMin = min;
    }
    public void setValueMax(int max){
        this.valueMax = max;
    }
    private int getValueRaw(){
        return seeker.getProgress();
    }
    // Maps the seeker progress onto the range valueMin..valueMax
    private int getValue(){
        // Example: valueMin 0, valueMax 100, seeker max 4 and progress 3 give round(0 + 25 * 3) =
        // 75.
        return Math.round(valueMin + ((float)(valueMax-valueMin)/seeker.getMax()) * (seeker.getProgress()));
    }

    /**
     * Shared by the checkbox listener and reverseAuto. It disables the seeker in auto mode, then
     * sets value, refreshes the text and notifies the listener in that order, so the listener sees
     * the final value.
     */
    public void onAutoClicked(boolean isChecked){
        seeker.setEnable(!isChecked);
        if (isChecked) {
            value = -1;
        } else {
            value = (byte) seeker.getProgress();
        }
        setTextValue();
        if (listener != null)
            listener.ValueChanged(id, value);
    }

    /**
     * setChecked also fires the checkbox listener when the state changes, so onAutoClicked can run
     * through that listener and again through the direct call.
     */
    public void reverseAuto(){
        if (value == -1){
            check.setChecked(false);
            onAutoClicked(false);
        } else {
            check.setChecked(true);
            onAutoClicked(true);
        }
    }

}
