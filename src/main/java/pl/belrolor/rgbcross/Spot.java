/*
 * Turns a stored title of underscore-separated parts into display text: the first part is
 * localized by GetSpotTitle, the rest by special-text lookups, all joined with spaces.
 */
package pl.belrolor.rgbcross;

class Spot {
    String title;
    int spotNumber;

    Spot() {}

    Spot(String title, int spotNumber) {
        this.title = title;
        this.spotNumber = spotNumber;
    }

    /**
     * Handles at most two extra parts, because everything after the second underscore stays one
     * part: "a_b_c_d" becomes the spot title for a, then b, then "c_d" looked up whole.
     */
    public String GetTitleOld() {
        if (title.indexOf("_") >= 0)
        {
            String t = Localization.GetSpotTitle(title.substring(0, title.indexOf("_")));
            String rest = title.substring(title.indexOf("_") + 1, title.length());
            if (rest.indexOf("_") >= 0)
            {
                String first = rest.substring(0, rest.indexOf("_"));
                t += " " + Localization.GetSpecialTextOld(first);
                String second = rest.substring(rest.indexOf("_") + 1, rest.length());
                t += " " + Localization.GetSpecialTextOld(second);
            }
            else
            {
                t += " " + Localization.GetSpecialTextOld(rest.substring(0, rest.length()));
            }
            return t;
        }
        else
        {
            return Localization.GetSpotTitle(title);
        }
    }

    public String GetTitle() {
        if (title.indexOf("_") >= 0) {
            String t = Localization.GetSpotTitle(title.substring(0, title.indexOf("_")));
            String rest = title.substring(title.indexOf("_") + 1, title.length());
            // Custom titles are detected by comparing localized text. The result is the text after
            // the second underscore, such as "Kitchen" from "custom_x_Kitchen", or the whole rest
            // when there is only one underscore.
            if (t.equals(Localization.GetSpotTitle("custom"))) {
                t = rest.substring(rest.indexOf("_") + 1, rest.length());
            }
            else {
                // Each remaining part is looked up in turn; a trailing underscore leaves an empty
                // rest and adds nothing.
                while (rest.length() > 0) {
                    if (rest.indexOf("_") >= 0) {
                        String text = rest.substring(0, rest.indexOf("_"));
                        t += " " + Localization.GetSpecialText(text);
                        rest = rest.substring(rest.indexOf("_") + 1, rest.length());
                    }
                    else {
                        t += " " + Localization.GetSpecialText(rest);
                        rest = "";
                    }
                }
            }
            return t;
        }
        else {
            return Localization.GetSpotTitle(title);
        }
    }
}
