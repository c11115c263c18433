/*
 * An in-memory composition: a list of spots, each holding timed frames of raw pixel bytes, plus
 * file details, board size and whether the display is mono or colour. Language and version are not
 * stored as fields; they are parsed from the first spot named like OFF_version_language. getImage
 * turns one frame of one spot into a Bitmap, picking the colour or mono decoder by colorType.
 * setQuickSend replaces everything with a single colour frame taken from a Bitmap.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

public class Composition {
    /**
     * Unit names for getFileSize, one step per factor of 1000.
     */
    String[] range = {"B", "KB", "MB", "GB", "TB"};
    public Localization.DisplayType colorType = Localization.DisplayType.None;
    public String FileName = "";
    public long FileSize;
    public int FileVersion = 0;
    public byte Mode = 0;
    /**
     * Built with DisplayType.None, because field initialisers run in declaration order and
     * colorType is still None here.
     */
    public BoardSize Size = new BoardSize(colorType);
    public ArrayList<CompositionSpot> Spots = new ArrayList<>();
    public boolean isLoad = false;

    public Composition() {

    }


    public String GetLangString() {
        // Picks a Label by offset from Label.Unknown, as GetSpotLangString does. Dutch is not in
        // that run of names, so NL is looked up directly.
        if (GetLang() == Localization.language.NL)
            return Localization.GetLabelText(Localization.Label.Dutch, Localization.Capitalize.LowerCase);
        return Localization.GetLabelText(Localization.Label.values()[Localization.Label.Unknown.ordinal() + GetLang().ordinal()], Localization.Capitalize.LowerCase);
    }
    /**
     * Returns the language of the first spot whose name starts with OFF_ and has a non-empty part
     * after a second underscore; for example, OFF_3_EN passes EN to GetSpotLang. Everything after
     * the second underscore is used, so OFF_3_EN_X passes EN_X.
     */
    public Localization.language GetLang() {
        CompositionSpot spot;
        String name;
        for (int i = 0; i < Spots.size(); i++) {
            spot = Spots.get(i);
            name = spot.Name;
            if (name.contains("_") && name.substring(0, name.indexOf("_")).equals("OFF")) {
                name = name.substring(name.indexOf("_") + 1, name.length());
                if (name.contains("_")) {
                    name = name.substring(name.indexOf("_") + 1, name.length());
                    if (name.length() > 0) {
                        return Localization.GetSpotLang(name);
                    }
                }

            }
        }
        return Localization.language.Unknown;
    }


    public int GetCompVersion() {
        CompositionSpot spot;
        String name;
        for (int i = 0; i < Spots.size(); i++) {
            spot = Spots.get(i);
            name = spot.Name;
            if (name.contains("_") && name.substring(0, name.indexOf("_")).equals("OFF")) {
                name = name.substring(name.indexOf("_") + 1, name.length());
                if (name.contains("_")) {
                    // Non-digit text between the underscores makes parseInt throw
                    // NumberFormatException.
                    return Integer.parseInt(name.substring(0, name.indexOf("_")));
                }

            }
        }
        return 0;
    }

    /**
     * Combines the parsed version and language; for example, OFF_3_EN gives the GetCompVersion(3)
     * text, a space and the language name. A spot like OFF_3_ with nothing after the second
     * underscore is skipped, and the search goes on.
     */
    public String GetCrossVersion() {
        CompositionSpot spot;
        String name;
        String versionText = "";
        int version = 0;
        for (int i = 0; i < Spots.size(); i++) {
            spot = Spots.get(i);
            name = spot.Name;
            if (name.contains("_") && name.substring(0, name.indexOf("_")).equals("OFF")) {
                name = name.substring(name.indexOf("_") + 1, name.length());
                if (name.contains("_")) {
                    version = Integer.parseInt(name.substring(0, name.indexOf("_")));
                    versionText = Localization.GetCompVersion(version);
                    name = name.substring(name.indexOf("_") + 1, name.length());
                    if (name.length() > 0) {
                        versionText += " " + Localization.GetSpotLangString(Localization.GetSpotLang(name));
                        return versionText;
                    }
                }

            }
        }
        // Reached when no spot carries the OFF_ naming, for example after setQuickSend.
        return Localization.GetLabelText(Localization.Label.Unknown, Localization.Capitalize.CapitalizeFirst);
    }

    public String GetModeLabel(Context context) {
        switch (colorType) {
            case Mono:
                return context.getString(R.string.displayMono);
            case Color:
                return context.getString(R.string.displayColor);
            default:
                // DisplayType.None ends up here.
                return "Error";
        }
    }

    /**
     * A composition with no spots counts as not correct.
     */
    boolean IsCorrect() {
        return Spots.size() != 0;
    }

    public String getFileName() {
        // FileName has to contain a dot; for example, QuickPic.rgbcs5 gives QuickPic.
        return FileName.substring(0, FileName.indexOf("."));
    }

    public Bitmap getImage(int spot, int frame) {
        // This blank bitmap is what is returned for DisplayType.None; Mono and Color replace it
        // with a decoded frame.
        Bitmap bitmap = Bitmap.createBitmap(Size.GetWidthInPixels(), Size.GetHeightInPixels(), Bitmap.Config.ARGB_8888);
        switch (colorType) {
            case Mono:
                bitmap = getImageMono( spot,  frame);
                break;

            case Color:
                bitmap = getImageColor( spot,  frame);
                break;
            default:
                break;
        }

        return bitmap;
    }

    public Bitmap getImageColor(int spot, int frame) {
        Bitmap bitmap = Bitmap.createBitmap(Size.GetWidthInPixels(), Size.GetHeightInPixels(), Bitmap.Config.ARGB_8888);
        byte[] bytes = Spots.get(spot).Frames.get(frame).Data;
        // Colour frames hold three bytes per pixel, R then G then B, in row order.
        for (int i = 0; i < bytes.length; i += 3) {
            int pix = i / 3;
            // Opaque pixel built from the RGB triple
            int val = ((bytes[i] & 0xff) << 16) - 16777216 + ((bytes[i + 1] & 0xff) << 8) + (bytes[i + 2] & 0xff);
            // Example: width 8 and pixel 10 give column 2, row 1.
            bitmap.setPixel(pix % Size.GetWidthInPixels(), pix / Size.GetWidthInPixels(), val);

        }
            return bitmap;
    }


    public Bitmap getImageMono(int spot, int frame) {
        Bitmap bitmap = Bitmap.createBitmap(Size.GetWidthInPixels(), Size.GetHeightInPixels(), Bitmap.Config.ARGB_8888);
        byte[] bytes = Spots.get(spot).Frames.get(frame).Data;
        // Mono frames hold one byte per pixel in row order.
        for (int i = 0; i < bytes.length; i++) {
            int x = i % Size.GetWidthInPixels();
            int y = i / Size.GetWidthInPixels();
            if (y >= bitmap.getHeight()) {
                y = i / Size.GetWidthInPixels();

            }
            // 4-bit intensity scaled to 0..255 in the red channel, fully opaque
            int val = (bytes[i]*ImageGenerator.MonoColorMultipler << 16) - 16777216;
            bitmap.setPixel(x, y, val);
        }
        return bitmap;
    }


    public String getFileSize() {
        // -1 marks an image not loaded from a file, as set by setQuickSend.
        if (FileSize == -1) {
            return Localization.GetLabelText(Localization.Label.CustomImage, Localization.Capitalize.CapitalizeAll);
        } else {
            double retVal = FileSize;
            int i = 0;
            while (true) {
                // Moves up a unit while the size is still above 0.99 of the next one. For example,
                // 1500 gives 1.5 at KB, then 0.0015 at MB stops the loop, so the result is
                // 1.50[KB].
                if (FileSize / (Math.pow(1000, (i + 1))) > 0.99) {
                    i++;
                    retVal = FileSize / (Math.pow(1000, i));
                } else
                    break;
            }
            // %.2f uses the default locale, so the decimal separator can be a comma.
            return String.format("%.2f", (retVal)) + "[" + range[i] + "]";
        }
    }


    public int GetTotalFrameNumber() {
        CompositionSpot spot;
        int sum = 0;
        for (int i = 0; i < Spots.size(); i++) {
            spot = Spots.get(i);
            // Counts frames across all spots and ignores Repeats.
            sum += spot.Frames.size();
        }
        return sum;
    }

    public String GetDisplayDimension() {
        return Integer.toString(Size.GetWidthInPixels()) + "x" + Integer.toString(Size.GetHeightInPixels()) + "[px]";
    }

    public void setQuickSend(Bitmap bitmap){
        colorType = Localization.DisplayType.Color;
        FileName = "QuickPic.rgbcs5";
        Mode = 4;
        FileSize = -1;
        isLoad = true;
        // The board size comes from ImageGenerator's current settings, not from the bitmap's own
        // dimensions.
        Size.boardDimension = ImageGenerator.boardDimension;
        Size.displayShapeType = ImageGenerator.shapeType;
        Size.width = ImageGenerator.Width/ImageGenerator.PixelWidth[Size.boardDimension];
        Size.height = ImageGenerator.Height/ImageGenerator.PixelHeight[Size.boardDimension];
        // Replaces all spots, so afterwards the language and version parsers find no OFF_ spot and
        // fall back to Unknown and 0.
        Spots = new ArrayList<>();
        CompositionSpot spot = new CompositionSpot();
        spot.Name = "QuickPic";
        spot.Number = 1;
        spot.Repeats = 1;
        CompositionFrame frame = new CompositionFrame();
        frame.Duration = 500;
        // Packed in the same three-bytes-per-pixel row order that getImageColor reads. Channel
        // values above 127 wrap negative in the byte cast and are restored by & 0xff there.
        frame.Data = new byte[bitmap.getWidth()*bitmap.getHeight()*3];
        for (int y = 0; y < bitmap.getHeight(); y ++){
            for (int x = 0; x < bitmap.getWidth(); x++){
                int xyPos = (bitmap.getWidth()*y + x)*3;
                frame.Data[xyPos] = (byte) Color.red(bitmap.getPixel(x, y));
                frame.Data[xyPos+1] = (byte) Color.green(bitmap.getPixel(x, y));
                frame.Data[xyPos+2] = (byte) Color.blue(bitmap.getPixel(x, y));
            }
        }
        spot.Frames.add(frame);
        Spots.add(spot);
    }
}
