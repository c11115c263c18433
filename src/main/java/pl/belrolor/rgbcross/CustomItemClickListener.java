package pl.belrolor.rgbcross;

import android.view.View;

/**
 * Callback for a view at a list position and the type of click on it.
 */
public interface CustomItemClickListener {
	public abstract void onItemClick(View v,int position, int type);
}
