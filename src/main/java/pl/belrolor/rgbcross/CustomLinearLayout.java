/*
 * A LinearLayout that passes one layout pass per configuration to an attached OnLayoutListener;
 * onConfigurationChanged clears the flag so the next pass is passed on again.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {

	OnLayoutListener listener=null;
	/**
	 * Set only when the listener is actually called, so layouts that happen before a listener is
	 * attached don't use up the single report.
	 */
	boolean triggered=false;

	public CustomLinearLayout(Context context) {
	    super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
	    super.onLayout(changed, l, t, r, b);
	    // the listener is notified only once until the configuration changes
	    if(this.listener!=null){
	    	if(!triggered){
	    		triggered=true;
	    		this.listener.OnLayout(changed, l, t, r, b);
	    	}
	    }
	}
	public void setOnLayoutListener(OnLayoutListener listener){this.listener=listener;};
	public interface OnLayoutListener{
		public void OnLayout(boolean changed, int l, int t, int r, int b);
	}
	@Override
	public void onConfigurationChanged (Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
	    triggered=false;
	}
}
