/*
 * Checks that composition files load and that a display's spot list becomes cards. compositionFile
 * writes small marker-format files into a temporary folder for FileMgr.LoadComp, and the built-in
 * test unzips each language's asset the same way. config turns a list of spot names into a
 * Configuration for CrossComposition.SetCards, and refresh replays the keep-or-replace choice made
 * through compare. The last tests set static ImageGenerator fields and FileMgr's cancel flag, so
 * each test sets this shared state itself before using it.
 */
package pl.belrolor.rgbcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Loading a composition file (FileMgr) and the cards a display's Configuration gives
 * (CrossComposition.SetCards, compare).
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionTest {
    /**
     * Each test gets a fresh folder that is deleted afterwards, so files with the same name never
     * collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The low bytes of value, little-endian. */
    private static byte[] le(int bytes, int value) {
        // Writes all four bytes little-endian, then keeps only the first `bytes` of them, which
        // are the lowest. For example, le(2, 300) turns 0x012C into 2C 01 00 00 and keeps {0x2C,
        // 0x01}. Higher bytes are dropped without any check.
        return Arrays.copyOf(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), bytes);
    }

    private static void block(ByteArrayOutputStream out, int type, byte[]... payload) throws Exception {
        // The payload is gathered first so that its total length is known before the length field
        // is written. With no payload the block gets length 0.
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        for (byte[] b : payload) p.write(b);
        out.write("MRK".getBytes(StandardCharsets.US_ASCII));
        // write(int) stores only the low 8 bits, so the block type takes a single byte.
        out.write(type);
        out.write(le(4, p.size()));
        out.write(p.toByteArray());
    }

    /** A marker-format file with one 48x48 spot of one frame, under the given 6-byte tag. */
    private File compositionFile(String tag, String spotName) throws Exception {
        // The layout is the 6-byte tag, then 9 fixed header bytes, then the blocks in this order.
        // The tag must be exactly 6 ASCII characters so that the blocks start where the loader
        // expects them.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{0, 1, 0, 0, 0, 0, 0, 0, 0});
        block(out, 2, new byte[]{1, 2}, le(4, 3), le(4, 3));
        // Two bytes per character, so "OFF_105_EN" (10 characters) gives 20 bytes, written after a
        // 4-byte length of 20.
        byte[] name = spotName.getBytes(StandardCharsets.UTF_16LE);
        block(out, 17, le(4, name.length), name);
        block(out, 18, le(2, 1), le(2, 0), le(2, 0));
        // The second field is 48 * 48 = 2304, followed by that many zero bytes. This is the frame
        // Data length checked in the test.
        block(out, 33, le(4, 500), le(4, 48 * 48), new byte[48 * 48]);
        block(out, 63);
        block(out, 31);
        // The tag is part of the file name, so the good file and the wrong file in one test do not
        // clash. newFile fails if the file already exists.
        File file = folder.newFile(tag + ".rgbms5");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(out.toByteArray());
        }
        return file;
    }

    @Test
    public void loadCompRejectsWrongHeaderAndReadsMarkerFormat() throws Exception {
        // The expected version 105 is the number written in the spot name.
        Composition good = FileMgr.LoadComp(compositionFile("RGBMS5", "OFF_105_EN").getPath());
        assertTrue(good.isLoad);
        assertEquals(1, good.Spots.size());
        assertEquals("OFF_105_EN", good.Spots.get(0).Name);
        assertEquals(105, good.GetCompVersion());
        assertEquals(48 * 48, good.Spots.get(0).Frames.get(0).Data.length);

        // Only the tag differs from the good file. The loader still returns a Composition, with
        // isLoad false and no spots.
        Composition wrong = FileMgr.LoadComp(compositionFile("RGBXX5", "OFF_105_EN").getPath());
        assertFalse(wrong.isLoad);
        assertEquals(0, wrong.Spots.size());
    }

    @Test
    public void builtInCompositionsLoadWithTheirVersionAndLanguage() throws Exception {
        // Every language listed must have exactly one asset file under compositions/<name>.
        for (Localization.language lang : new Localization.language[]{Localization.language.EN, Localization.language.PL,
                Localization.language.IT, Localization.language.ES, Localization.language.FR, Localization.language.NL}) {
            String dir = "compositions/" + lang.name();
            String[] files = RuntimeEnvironment.getApplication().getAssets().list(dir);
            assertEquals(dir, 1, files.length);
            File file = new File(folder.getRoot(), lang.name() + ".rgbms5");
            // The asset is a zip archive. Its first entry must be an .rgbms5 file with a known
            // size, and it is copied to a temporary file because LoadComp takes a path.
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(dir + "/" + files[0]);
                 ZipInputStream zip = new ZipInputStream(in); FileOutputStream fos = new FileOutputStream(file)) {
                ZipEntry entry = zip.getNextEntry();
                assertTrue(entry.getName().endsWith(".rgbms5"));
                assertNotEquals(-1, entry.getSize());
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the entry, which ends the loop.
                for (int n; (n = zip.read(buffer)) > 0; ) fos.write(buffer, 0, n);
            }
            Composition comp = FileMgr.LoadComp(file.getPath());
            assertTrue(comp.isLoad);
            assertEquals(lang, comp.GetLang());
            // The part of the asset name before its first dot is the expected version, so a name
            // such as 130.zip expects 130.
            assertEquals(Integer.parseInt(files[0].substring(0, files[0].indexOf("."))), comp.GetCompVersion());
        }
    }

    /**
     * Spot i gets index i through SpotData(i), keeping the order of the names. Both counts are set
     * to the number of names.
     */
    private static Configuration config(String... names) {
        Configuration config = new Configuration();
        for (int i = 0; i < names.length; i++) {
            SpotData spot = new SpotData(i);
            spot.spotName = names[i];
            config.spotData.add(spot);
        }
        config.spotNumber = config.spotCount = names.length;
        return config;
    }

    /**
     * Collects card titles in card order so that the whole layout can be compared in one
     * assertion.
     */
    private static ArrayList<String> titles(CrossComposition cComp) {
        ArrayList<String> titles = new ArrayList<>();
        for (SpotGroup card : cComp.cards) titles.add(card.title);
        return titles;
    }

    @Test
    public void setCardsGroupsSpotsByNameInOrderOfFirstAppearance() {
        CrossComposition cComp = new CrossComposition();
        // Names are grouped by the part before the first underscore, in order of first appearance.
        // open_N and open_F therefore share card 1, open_F is its second option with spot number
        // 3, and the custom card is added at the end.
        cComp.SetCards(config("OFF_105_EN", "open_N", "close", "open_F", "duty_N"));

        assertEquals(Arrays.asList("OFF", "open", "close", "duty", "custom"), titles(cComp));
        SpotGroup open = cComp.GetCard(1);
        assertEquals(2, open.options.size());
        assertEquals("open_F", open.options.get(1).title);
        assertEquals(3, open.options.get(1).spotNumber);
        assertEquals(Globals.GetIcon("open"), open.iconID);
        // The open card, with two options, is editable. The close card, with one option, is not.
        assertTrue(cComp.isButtonEditable(1));
        assertFalse(cComp.isButtonEditable(2));
        assertFalse(cComp.GetCard(1).rewritable);
    }

    @Test
    public void setCardsAlwaysHasAnEditableCustomCardOrderedBySlot() {
        CrossComposition none = new CrossComposition();
        // With no custom_ spots a custom card is still added last. It is editable and rewritable,
        // and the custom count is 0.
        none.SetCards(config("OFF_105_EN", "open_N"));
        SpotGroup empty = none.cards.get(none.cards.size() - 1);
        assertEquals("custom", empty.title);
        assertTrue(empty.editable && empty.rewritable);
        assertEquals(0, none.getCustomCount());

        CrossComposition two = new CrossComposition();
        // The names have the form custom_<slot>_<text>. custom_2_Sale comes at index 1 and
        // custom_1_Hello at index 3, so the custom card takes position 1 (its first appearance)
        // and lists Hello before Sale by slot, with Hello keeping spot number 3.
        two.SetCards(config("OFF_105_EN", "custom_2_Sale", "open_N", "custom_1_Hello"));
        assertEquals(2, two.getCustomCount());
        SpotGroup custom = two.GetCard(1);
        assertEquals("custom", custom.title);
        assertEquals("custom_1_Hello", custom.options.get(0).title);
        assertEquals(3, custom.options.get(0).spotNumber);
        assertEquals("custom_2_Sale", custom.options.get(1).title);
    }

    @Test
    public void setCardsTakesVersionAndLanguageFromTheOffSpot() {
        CrossComposition cComp = new CrossComposition();
        // The OFF spot need not come first: "OFF_130_NL" gives version 130 and language NL.
        cComp.SetCards(config("open_N", "OFF_130_NL"));
        assertEquals(130, cComp.version);
        assertEquals(Localization.language.NL, cComp.lang);

        // The same object is reused, so each SetCards call overwrites the previous values. A
        // version part that is not a number gives 0, while the language is still read.
        cComp.SetCards(config("OFF_x_PL"));
        assertEquals(0, cComp.version);
        assertEquals(Localization.language.PL, cComp.lang);

        // Without an OFF spot the version is 0 and the language is Unknown.
        cComp.SetCards(config("open_N"));
        assertEquals(0, cComp.version);
        assertEquals(Localization.language.Unknown, cComp.lang);
    }

    /** As Module.setCompositionParameters keeps or replaces a display's cards. */
    private static CrossComposition refresh(CrossComposition cComp, Configuration config) {
        CrossComposition temp = new CrossComposition();
        temp.SetCards(config);
        // The old object is returned only when compare says the compositions match, so assertSame
        // tells which path was taken.
        return cComp.compare(temp) ? cComp : temp;
    }

    @Test
    public void compareKeepsTheUsersChoicesOnlyForTheSameComposition() {
        CrossComposition cComp = new CrossComposition();
        cComp.SetCards(config("OFF_105_EN", "open_N", "open_F", "close"));
        // This selects option 1 of card 1 (open_F) and moves to card 1, the choices that compare
        // should keep.
        cComp.ChangeSelectedOption(1, 1);
        cComp.position = 1;

        // Same names, moved spot numbers and one option more: kept, renumbered, extended.
        Configuration moved = config("OFF_105_EN", "open_N", "open_F", "close", "open_S");
        // open_F moves from spot number 2 to 3, and open_S is added as a third option of the open
        // card.
        int[] numbers = {0, 2, 3, 5, 6};
        for (int i = 0; i < numbers.length; i++) moved.spotData.get(i).spotNumber = numbers[i];
        CrossComposition kept = refresh(cComp, moved);
        // The same object is kept, with card 1's selection still at option 1. That option now
        // reports the new number 3, and the card has three options.
        assertSame(cComp, kept);
        assertEquals(1, kept.position);
        assertEquals(1, kept.GetCard(1).position);
        assertEquals(3, kept.GetCard(1).GetOptionSpotNumber());
        assertEquals(3, kept.GetCard(1).options.size());

        // Another card title, or fewer options in a card: replaced.
        assertNotSame(cComp, refresh(cComp, config("OFF_105_EN", "open_N", "open_F", "duty")));
        // The open card has one option instead of two, so a new object is returned and its card
        // selection starts at 0.
        CrossComposition fewer = refresh(cComp, config("OFF_105_EN", "open_N", "close"));
        assertNotSame(cComp, fewer);
        assertEquals(0, fewer.GetCard(1).position);
    }

    @Test
    public void quickSendPictureKeepsItsColours() {
        // These static fields are read when the picture is stored, so they must be set first. The
        // picture below is Width by Height.
        ImageGenerator.boardDimension = 4;
        ImageGenerator.Width = 32;
        ImageGenerator.Height = 16;
        Bitmap picture = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF102030);
        picture.setPixel(3, 2, 0xFFC08040);
        Composition comp = new Composition();
        comp.setQuickSend(picture);
        // One odd pixel at (3,2) and its neighbour at (4,2) must both come back with their exact
        // ARGB values.
        Bitmap image = comp.getImage(0, 0);
        assertEquals(0xFFC08040, image.getPixel(3, 2));
        assertEquals(0xFF102030, image.getPixel(4, 2));
    }

    @Test
    public void cancelledStreamLoadGivesNull() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RGBT-CS5-K".getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{0, 4, 2});
        out.write(le(4, 1));
        out.write(le(4, 1));
        out.write(le(4, 1));
        out.write(le(2, 2));
        out.write(new byte[]{0, 0, 'Q', 0, 0, 0});
        out.write(le(4, 1));
        out.write(0);
        out.write(le(4, 500));
        out.write(le(4, 3));
        out.write(new byte[]{1, 2, 3});
        // Cancelling before the load starts makes LoadComp return null for this stream. StopLoad
        // must read false once it returns.
        FileMgr.CancelLoading();
        assertNull(FileMgr.LoadComp(new ByteArrayInputStream(out.toByteArray()), "Quick.rgbcs5"));
        assertFalse(FileMgr.StopLoad);
    }

    @Test
    public void imageIsMergedAndPreviewedWholeAndBlendedOverTheBackground() {
        // ResetImages runs before original is set, so earlier images do not leak into this one.
        // The 2x2 original is red with alpha 0x80.
        ImageGenerator.Width = ImageGenerator.Height = 4;
        ImageGenerator.ResetImages();
        ImageGenerator.original = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ImageGenerator.original.eraseColor(0x80FF0000);
        ImageGenerator.SetOriginalImageParams(1, 1, 1, 1, 2, 2);
        ImageGenerator.GenerateOutput(2, 2);
        assertHalfRedSquare(ImageGenerator.output);

        // Merging must not change the result: the output is the same half-red square.
        ImageGenerator.MergeImages(2, 2);
        ImageGenerator.GenerateOutput(2, 2);
        assertHalfRedSquare(ImageGenerator.output);
    }

    /** Half-transparent red over black at (1,1) to (2,2), black around it. */
    private static void assertHalfRedSquare(Bitmap output) {
        // All 16 pixels are checked. Red 0xFF at alpha 128 over black gives 255 * 128 / 255 = 128
        // inside the square. The delta of 1 allows for rounding, and the alpha must be 0xFF
        // because the colour is blended over an opaque background.
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                int pixel = output.getPixel(x, y);
                boolean inside = x >= 1 && x <= 2 && y >= 1 && y <= 2;
                assertEquals(x + "," + y, 0xFF, Color.alpha(pixel));
                assertEquals(x + "," + y, inside ? 128 : 0, Color.red(pixel), 1);
            }
        }
    }
}
