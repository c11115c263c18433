/*
 * Describes a board's size in cells and converts it to pixels by multiplying by a per-dimension
 * pixel size. That size comes from ImageGenerator's mono tables or colour tables, depending on
 * colorType.
 */
package pl.belrolor.rgbcross;

class BoardSize
{
    /**
     * Index into ImageGenerator's pixel tables; it is -1 until set, so it must be assigned before
     * either pixel getter is called.
     */
    public int boardDimension = -1;
    public Localization.DisplayShapeType displayShapeType = Localization.DisplayShapeType.Unknown;
    public int width = 0;
    public int height = 0;
    public boolean halves = false;
    public Localization.DisplayType colorType;

    public BoardSize(Localization.DisplayType colorType)
    {
        this.colorType = colorType;
    }
    /**
     * For example, a width of 16 with a table pixel width of 3 gives 48 pixels.
     */
    public int GetWidthInPixels()
    {
        int pixel_size;
        if (colorType == Localization.DisplayType.Mono) { pixel_size = ImageGenerator.PixelWidthMono[boardDimension]; }
        else { pixel_size = ImageGenerator.PixelWidth[boardDimension]; }

        return width * pixel_size;
    }
    public int GetHeightInPixels()
    {
        int pixel_size;
        if (colorType == Localization.DisplayType.Mono) { pixel_size = ImageGenerator.PixelHeightMono[boardDimension]; }
        else { pixel_size = ImageGenerator.PixelHeight[boardDimension]; }

        return height * pixel_size;
    }
}
