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
     * A title is a key before the first underscore, then one or two special-text parts; anything
     * after a second underscore is taken as a single part. A title without an underscore is
     * localized whole.
     */
    public String GetTitleOld() {
        if (title.indexOf("_") >= 0)
        {
            String t = Localization.GetSpotTitle(title.substring(0, title.indexOf("_")));
            String date = title.substring(title.indexOf("_") + 1, title.length());
            if (date.indexOf("_") >= 0)
            {
                String dateFirst = date.substring(0, date.indexOf("_"));
                t += " " + Localization.GetSpecialTextOld(dateFirst);
                String dateSecond = date.substring(date.indexOf("_") + 1, date.length());
                t += " " + Localization.GetSpecialTextOld(dateSecond);
            }
            else
            {
                t += " " + Localization.GetSpecialTextOld(date.substring(0, date.length()));
            }
            return t;
        }
        else
        {
            return Localization.GetSpotTitle(title);
        }
    }

    /**
     * Localizes the key, then each underscore-separated part, joined by spaces: "a_b_c" gives
     * title(a) + " " + special(b) + " " + special(c).
     */
    public String GetTitle() {
        if (title.indexOf("_") >= 0) {
            String t = Localization.GetSpotTitle(title.substring(0, title.indexOf("_")));
            String date = title.substring(title.indexOf("_") + 1, title.length());
            // For the custom key, the text after the second underscore is shown verbatim; with
            // only one underscore, the whole remainder is shown.
            if (t.equals(Localization.GetSpotTitle("custom"))) {
                t = date.substring(date.indexOf("_") + 1, date.length());
            }
            else {
                while (date.length() > 0) {
                    if (date.indexOf("_") >= 0) {
                        String text = date.substring(0, date.indexOf("_"));
                        t += " " + Localization.GetSpecialText(text);
                        date = date.substring(date.indexOf("_") + 1, date.length());
                    }
                    else {
                        t += " " + Localization.GetSpecialText(date);
                        date = "";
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
