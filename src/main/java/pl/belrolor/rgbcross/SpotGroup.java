/*
 * Holds a titled group of Spot options and a selected index, and syncs its options with another
 * group.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;

public class SpotGroup {
    String title;
    int iconID;

    boolean editable, rewritable;

    int position;

    ArrayList<Spot> options;

    SpotGroup() {
        position = 0;
        options = new ArrayList<>();
    }

    SpotGroup(String optionTitle, int icon, boolean edit, boolean write) {
        position = 0;

        title = optionTitle;
        iconID = icon;
        options = new ArrayList<>();
        editable = edit;
        rewritable = write;
    }

    public int GetOptionSpotNumber() {
        // Yields -1 when the selected index is past the end, as with an empty list.
        if(options.size() <= position) {
            return -1;
        }
        else {
            return options.get(position).spotNumber;
        }
    }

    public void SelectOption(int spot) {
        position = spot;
    }

    public boolean compare(SpotGroup spotGroup) {
        // Titles are compared only when this group is shorter; a mismatch returns false before any
        // append, otherwise the other group's extra options are appended, so 2 matching options
        // against 4 end as 4.
        if(options.size() < spotGroup.options.size()) {
            for(int i = 0; i < spotGroup.options.size(); i++) {
                if(i < options.size()) {
                    if(!options.get(i).title.equals(spotGroup.options.get(i).title)) {
                        return false;
                    }
                }
                else {
                    options.add(spotGroup.options.get(i));
                }
            }
        }
        return true;
    }

    public void updateSpotNumbers(SpotGroup spotGroup) {
        // Indexes the other group by this group's positions, so that group needs at least as many
        // options.
        for(int i = 0; i < options.size(); i++) {
            options.get(i).spotNumber = spotGroup.options.get(i).spotNumber;
        }
    }
}
