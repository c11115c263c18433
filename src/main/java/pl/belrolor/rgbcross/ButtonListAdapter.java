/*
 * Holds the data for a button list as four parallel lists (title, two resource ids and an animate
 * flag) that stay index-aligned, plus display colours and a cached item count.
 */
package pl.belrolor.rgbcross;

import android.graphics.Color;

import java.util.ArrayList;

class ButtonListAdapter {
    int highlightColor = 0;
    int backgroundColor = 0;
    int textColor = 0;
    int textColorSelected = 0;
    /**
     * Mirrors titles.size() after each add or remove.
     */
    int size = 0;

    ArrayList<String> titles;

    ArrayList<Integer> buttons1;
    ArrayList<Integer> buttons2;
    ArrayList<Boolean> animates;

    /**
     * Constructor of ButtonListAdapter for button lists
     */
    public ButtonListAdapter(){
        this.titles = new ArrayList<String>();
        this.buttons1 = new ArrayList<>();
        this.buttons2 = new ArrayList<>();
        this.animates = new ArrayList<>();
        highlightColor = Color.TRANSPARENT;
        this.backgroundColor = Color.TRANSPARENT;
        // 0 equals Color.TRANSPARENT, so the text colour also starts transparent.
        this.textColor = 0;
    }

    public void addItem(String title, int resID1, int resID2, boolean animate){
   this.titles.add(title);
        this.buttons1.add(resID1);
        this.buttons2.add(resID2);
        this.animates.add(animate);
        this.size = titles.size();
    }

    /**
     * Removes the same index from every list to keep them aligned. With an int argument,
     * ArrayList.remove removes by position, not by value, even on the Integer lists.
     */
    public void removeItem(int position){
        this.titles.remove(position);
        this.buttons1.remove(position);
        this.buttons2.remove(position);
        this.animates.remove(position);
        size = titles.size();
    }
    }
