/*
 * Holds one named group of string rows as a plain mutable bean; the getters hand back the very
 * list passed to setItems, so the caller and this group share it.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;

/**
 * One group of the details list: a header name and its rows. Both may stay null.
 */
public class ExpandListGroup {
    private String name;
    private ArrayList<String> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }
}
