package pl.belrolor.rgbcross;

import android.view.View;

/**
 * Callback for a view at a list position; longClick is an int, not a boolean.
 */
public interface CustomItemClickListener {
	public abstract void onItemClick(View v,int position, int longClick);
}
