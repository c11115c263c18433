/*
 * Keeps titles, icons and animate flags as parallel lists, where one index names one item in all
 * three, and refreshes size to the list length after each add or remove.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;

class SimpleListAdapter {
    int highlightColor = 0;
    int backgroundColor = 0;
    int textColor = 0;
    int textColorSelected = 0;

    int size = 0;
    ArrayList<String> titles;
    ArrayList<Integer> icons;
    ArrayList<Boolean> animates;

    public SimpleListAdapter()
    {
        titles = new ArrayList<>();
        icons = new ArrayList<>();
        animates = new ArrayList<>();

        highlightColor = 0;
        backgroundColor = 0;
        textColor = 0;
    }

    public void addItem(String title, int icon, boolean animate)
    {
        titles.add(title);
        icons.add(icon);
        animates.add(animate);
        size = titles.size();
    }

    public void removeItem(int position)
    {
        titles.remove(position);
        // On an ArrayList<Integer>, remove with an int argument removes by index, which keeps
        // icons aligned with titles.
        icons.remove(position);
        animates.remove(position);
        size = titles.size();
    }
}
