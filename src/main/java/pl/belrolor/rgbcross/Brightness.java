/*
 * Holds a display's brightness settings: a 7 by 24 byte table, four values, three limits, and a
 * mode. The getters return element-by-element copies, so callers cannot change the stored arrays
 * through them. getAsArray flattens everything into a single int array, and copyDay duplicates one
 * row of the table into another.
 */
package pl.belrolor.rgbcross;

class Brightness
{
    /**
     * Rows are days and columns are hours, 7 by 24 by default.
     */
    byte[][] brightness;
    int[] brightnessValues;
    int[] brightnessLimits;
    /**
     * Daily makes getAsArray repeat row 0 for every day and set the mode flag to 1.
     */
    Localization.brightness brightnessMode;
    public Brightness()
    {
        brightness = new byte[7][24];
        brightnessValues = new int[4];
        brightnessLimits = new int[3];
        brightnessMode = Localization.brightness.None;
    }

    public byte[][] getBrightness()
    {
        if (brightness != null)
        {
            // The copy is sized from row 0's length, so all rows are expected to have that length.
            byte[][] copy = new byte[brightness.length][brightness[0].length];
            for (int i = 0; i < brightness.length; i++)
            {
                for (int j = 0; j < brightness[i].length; j++)
                {
                    copy[i][j] = brightness[i][j];
                }
            }
            return copy;
        }
        else
        {
            return null;
        }
    }

    public int[] getBrightnessValues()
    {
        if (brightnessValues != null)
        {
            int[] brightness = new int[brightnessValues.length];
            for (int j = 0; j < brightnessValues.length; j++)
            {
                brightness[j] = brightnessValues[j];
            }
            return brightness;
        }
        else
        {
            return null;
        }
    }

    public int[] getBrightnessLimits()
    {
        if (brightnessValues != null)
        {
            int[] brightness = new int[brightnessLimits.length];
            for (int j = 0; j < brightnessLimits.length; j++)
            {
                brightness[j] = brightnessLimits[j];
            }
            return brightness;
        }
        else
        {
            return null;
        }
    }

    // Layout: hourly table (day by day), mode flag, values, limits
    public int[] getAsArray()
    {
        // With the default arrays the size is 7*24 + 4 + 3 + 1 = 176.
        int[] array = new int[brightness.length * brightness[0].length + brightnessValues.length + brightnessLimits.length + 1];
        for (int i = 0; i < brightness.length; i++)
        {
            for (int j = 0; j < brightness[i].length; j++)
            {
                if (brightnessMode == Localization.brightness.Daily)
                {
                    // Daily mode repeats the first day for every day
                    array[i * brightness[0].length + j] = brightness[0][j];
                }
                else
                {
                    array[i * brightness[i].length + j] = brightness[i][j];
                }
            }
        }

        // The mode flag sits right after the table, at index 168 by default.
        array[brightness.length * brightness[0].length] = brightnessMode == Localization.brightness.Daily ? 1 : 0;

        for (int i = 0; i < brightnessValues.length; i++)
        {
            // Values start one past the flag, at indices 169 to 172 by default.
            array[brightness.length * brightness[0].length + i+1] = brightnessValues[i];
        }

        for (int i = 0; i < brightnessLimits.length; i++)
        {
            // Limits follow the values, at indices 173 to 175 by default.
            array[brightness.length * brightness[0].length + brightnessValues.length + i + 1] = brightnessLimits[i];
        }
        return array;
    }

    /**
     * Replaces row dest with a new array holding src's bytes, so later edits to either row do not
     * affect the other.
     */
    public void copyDay(int src, int dest)
    {
        byte[] new_day = new byte[brightness[src].length];
        for (int i = 0; i < brightness[src].length; i++)
        {
            new_day[i] = brightness[src][i];
        }
        brightness[dest] = new_day;
    }
}
