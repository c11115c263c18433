/*
 * Holds the drawer's entries, each a title, subtitle and enabled flag, in a public list, plus
 * color and icon settings used elsewhere.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;

class DrawerListAdapter {

	class drawerListItem {
		String title;
		String subtitle;
		boolean enabled;

		drawerListItem(String title, String subtitle, boolean enabled) {
			this.title = title;
			this.subtitle = subtitle;
			this.enabled = enabled;
		}
	}

	int highlightColor = 0xff000000, backgroundColor = 0xff000000, textColor = 0xff000000, textColorInactive = 0, selectionColor = 0, buttonIcon = 0, buttonIconColor = 0xff000000;
	boolean diviner = false;
	public ArrayList<drawerListItem> items = new ArrayList<drawerListItem>();	
	
	/**
	 * Field initializers run before this body, so these three colors end up 0, not 0xff000000.
	 */
	public DrawerListAdapter() {
		highlightColor = 0;
		backgroundColor = 0;
		textColor = 0;
	}
	
	public void addItem(String title, String subtitle, boolean enabled) {
		items.add(new drawerListItem(title, subtitle, enabled));
	}
	
	/**
	 * A position outside the list throws IndexOutOfBoundsException.
	 */
	public void removeItem(int position) {
		items.remove(position);
	}
}
