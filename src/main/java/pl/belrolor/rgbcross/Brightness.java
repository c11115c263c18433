package pl.belrolor.rgbcross;

class Brightness
{
    /**
     * Holds 7 rows of 24 bytes.
     */
    byte[][] brightness_2;
    int[] brightnessValues;
    int[] brightnessLimits;
    Localization.brightness brightnessMode;
    public Brightness()
    {
        brightness_2 = new byte[7][24];
        brightnessValues = new int[4];
        brightnessLimits = new int[3];
        brightnessMode = Localization.brightness.None;
    }

    /**
     * Each getter returns a copy, so callers can change the result without touching the stored
     * table.
     */
    public byte[][] getBrightness()
    {
        if (brightness_2 != null)
        {
            byte[][] brightness = new byte[brightness_2.length][brightness_2[0].length];
            for (int i = 0; i < brightness_2.length; i++)
            {
                for (int j = 0; j < brightness_2[i].length; j++)
                {
                    brightness[i][j] = brightness_2[i][j];
                }
            }
            return brightness;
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
        int[] tmp_array = new int[brightness_2.length * brightness_2[0].length + brightnessValues.length + brightnessLimits.length + 1];
        for (int i = 0; i < brightness_2.length; i++)
        {
            for (int j = 0; j < brightness_2[i].length; j++)
            {
                if (brightnessMode == Localization.brightness.Daily)
                {
                    // Daily mode repeats the first day for every day
                    tmp_array[i * brightness_2[0].length + j] = (int) brightness_2[0][j];
                }
                else
                {
                    tmp_array[i * brightness_2[i].length + j] = (int) brightness_2[i][j];
                }
            }
        }

        // 1 means Daily mode and 0 means any other mode.
        tmp_array[brightness_2.length * brightness_2[0].length] = brightnessMode == Localization.brightness.Daily ? 1 : 0;

        for (int i = 0; i < brightnessValues.length; i++)
        {
            tmp_array[brightness_2.length * brightness_2[0].length + i+1] = brightnessValues[i];
        }

        for (int i = 0; i < brightnessLimits.length; i++)
        {
            tmp_array[brightness_2.length * brightness_2[0].length + brightnessValues.length + i + 1] = brightnessLimits[i];
        }
        return tmp_array;
    }

    /**
     * dest gets its own new array, so later edits to src don't show up in dest.
     */
    public void copyDay(int src, int dest)
    {
        byte[] new_day = new byte[brightness_2[src].length];
        for (int i = 0; i < brightness_2[src].length; i++)
        {
            new_day[i] = brightness_2[src][i];
        }
        brightness_2[dest] = new_day;
    }
}
