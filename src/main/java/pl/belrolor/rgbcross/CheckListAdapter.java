/*
 * Holds the data for a checkbox list as three index-aligned lists of title, checked flag and
 * inactive flag. Colours and a cached count sit alongside, and add and remove keep the count equal
 * to titles.size().
 */
package pl.belrolor.rgbcross;

import android.graphics.Color;

import java.util.ArrayList;

class CheckListAdapter {
    int highlightColor = 0;
    int backgroundColor = 0;
    int textColor = 0;
    int textColorInactive = 0;
    int size = 0;

    ArrayList<String> titles;
    ArrayList<Boolean> inactives;
    ArrayList<Boolean> checked;


    /**
     * Constructor of CheckListAdapter for nice checkbox lists
     */
    public CheckListAdapter(){
        this.titles = new ArrayList<String>();
        this.inactives = new ArrayList<Boolean>();
        this.checked = new ArrayList<Boolean>();
        highlightColor = Color.TRANSPARENT;
        this.backgroundColor = Color.TRANSPARENT;
        this.textColor = 0;
        this.textColorInactive = 0;
    }

    /**
     * Appends to all three lists at once, so index i always describes one row.
     */
    public void addItem(String title, boolean _checked, boolean _inactive){
   this.titles.add(title);
        this.inactives.add(_inactive);
        this.checked.add(_checked);
        this.size = titles.size();
    }

    /**
     * position has to be valid in all three lists; remove(int) removes by index and shifts later
     * rows down by one.
     */
    public void removeItem(int position){
        this.titles.remove(position);
        this.inactives.remove(position);
        this.checked.remove(position);
        size = titles.size();
    }
    }
