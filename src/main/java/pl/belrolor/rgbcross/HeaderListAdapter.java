/*
 * Holds the rows of a sectioned list as eight parallel lists, one entry per row, along with colors
 * and a clickable flag. addItem, addItemAt and removeItem touch every list at the same index so
 * the lists stay aligned, and each call refreshes size to the row count. Header rows are marked in
 * headers, and findSectionForItem turns a row position into the index of the section it falls
 * under.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;

class HeaderListAdapter {
    
    int highlightColor = 0;
    
    int backgroundColor = 0;
    
    int headerColor = 0;
    
    int normalTextColor = 0;
    
    int headerTextColor = 0;
    
    int size = 0;

    enum ContentOrientation{
        TextLeft,
        TextCentered,
        TextRight,
        ButtonFill,
    }

    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<String> buttons = new ArrayList<String>();
    ArrayList<Integer> buttonIcons = new ArrayList<Integer>();
    ArrayList<Integer> clickType = new ArrayList<Integer>();
    /**
     * True marks a row as a section header; findSectionForItem counts these.
     */
    ArrayList<Boolean> headers = new ArrayList<Boolean>();
    ArrayList<Integer> icons = new ArrayList<Integer>();
    ArrayList<ContentOrientation> contentOrientation = new ArrayList<ContentOrientation>();
    ArrayList<Integer> spotIndex = new ArrayList<Integer>();
    
    boolean clickable = true;

    public HeaderListAdapter()
    {
        highlightColor = 0;
        backgroundColor = 0;
        headerColor = 0;
        normalTextColor = 0;
        headerTextColor = 0;
    }

    public void addItem(String title, String button, int buttonIcon, int clickType, int icon, ContentOrientation orientation,
                        boolean header, int spotIndex)
    {
        this.titles.add(title);
        this.buttons.add(button);
        this.buttonIcons.add(buttonIcon);
        this.clickType.add(clickType);
        this.icons.add(icon);
        this.contentOrientation.add(orientation);
        this.headers.add(header);
        this.spotIndex.add(spotIndex);
        // size is set to titles.size() after every change, so it always equals the row count.
        this.size = this.titles.size();
    }

    public void addItemAt(int index, String title, String button, int buttonIcon, int clickType, int icon, ContentOrientation orientation, boolean header, int spotIndex)
    {
        // An index above the current size throws from the first add, before any list has changed.
        this.titles.add(index, title);
        this.buttons.add(index, button);
        this.buttonIcons.add(index, buttonIcon);
        this.clickType.add(index, clickType);
        this.icons.add(index, icon);
        this.contentOrientation.add(index, orientation);
        this.headers.add(index, header);
        this.spotIndex.add(index, spotIndex);
        this.size = this.titles.size();
    }

    public void removeItem(int position)
    {
        // position must be valid. An out-of-range position throws on titles before the other lists
        // are touched.
        this.titles.remove(position);
        this.buttons.remove(position);
        this.buttonIcons.remove(position);
        this.clickType.remove(position);
        this.icons.remove(position);
        this.contentOrientation.remove(position);
        this.headers.remove(position);
        this.spotIndex.remove(position);
        this.size = this.titles.size();
    }

    public void removeAllItems()
    {
        // New lists replace the old ones, so any reference taken earlier still holds the previous
        // rows.
        this.titles = new ArrayList<>();
        this.headers = new ArrayList<>();
        this.clickType = new ArrayList<>();
        this.icons = new ArrayList<>();
        this.contentOrientation = new ArrayList<>();
        this.buttons = new ArrayList<>();
        this.buttonIcons = new ArrayList<>();
        this.spotIndex = new ArrayList<>();
        this.size = this.titles.size();
    }

    public int findSectionForItem(int position)
    {
        // Starts at -1 so the first header counted gives section 0. With headers true, false,
        // true, false, position 3 counts two headers and returns 1. A row before any header
        // returns -1.
        int sections = -1;
        for(int i=0;i<=position;i++)
        {
            if(headers.get(i)) sections++;
        }
        return sections;
    }

}
