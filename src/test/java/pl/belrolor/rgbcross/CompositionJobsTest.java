/*
 * Tests the composition jobs end to end. It covers loading a built-in composition from the assets
 * and sending it frame by frame to standIn, then closing it. It also covers importing .rgbcrs
 * files from the file picker or from other apps' file and content links, numbering repeated
 * imports, deleting them, and refusing displays and files that do not fit. The frame encoders of
 * Command are checked directly: compressed frames must expand back to the plain pixel data, and
 * spot headers must cut long names. Helpers build the inputs: zip archives, content links with a
 * cursor that names them, and frames set up through the static fields of Globals.comp and
 * ImageGenerator. They drive each started screen by building it from the recorded intent and
 * handing its result back. Globals.comp is shared static state that a load sets and a close clears
 * to null.
 */
package pl.belrolor.rgbcross;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.belrolor.filepicker.FilePicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Compositions, end to end: load a built-in one, send it, close it, import, delete. */
public class CompositionJobsTest extends JobHarness {
    static final int CUSTOM = 6; // the spinner position of the imported compositions

    @Before
    public void freeStorage() {
        // the load checks free external storage; a phone has some
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
    }

    /** The built-in English composition file. */
    static byte[] builtIn() throws Exception {
        // Read from the app's own assets, these are the bytes the import tests also feed in from
        // outside.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("compositions/EN/100.rgbcrs")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static File write(File file, byte[] data) throws Exception {
        // Missing folders are created first, so callers can write into fresh paths such as
        // Download.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** A zip with one stored entry of the given name and content (sizes in its header, as the app reads them). */
    static byte[] zip(String name, byte[] content) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(content);
        // A STORED entry must have its size and CRC set before putNextEntry or ZipOutputStream
        // throws; set here, they are written into the entry's local header.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(entry);
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    /** Drawer → Compositions: the composition screen, started as Android starts it, on a spinner entry. */
    ActivityComposition openCompositions(int language) {
        click(R.id.buttonCompositions);
        // peek leaves the recorded start in place instead of removing it.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        ActivityComposition screen = Robolectric.buildActivity(ActivityComposition.class, intent).setup().get();
        ((Spinner) screen.findViewById(R.id.spinnerLanguage)).setSelection(language);
        idle();
        return screen;
    }

    /** Waits for the composition screen to close and hands its result to the main screen. */
    void returnResult(ActivityComposition screen) throws InterruptedException {
        // The screen finishes itself once a file is chosen, and only then is its result handed
        // back.
        waitFor("the composition screen to close", screen::isFinishing);
        handBack(activity, screen);
    }

    /** Drawer → Compositions → a language → its first file, loaded onto the main screen. */
    void loadBuiltIn(int language) throws InterruptedException {
        ActivityComposition screen = openCompositions(language);
        // Tapping the row's top view loads the file; the row's own button deletes it instead, as
        // the delete test shows.
        item(screen, R.id.listCompositions, 0).findViewById(R.id.top).performClick();
        returnResult(screen);
    }

    boolean compositionOpen() {
        // Open means Globals.comp is set and both the send button and the composition bar are
        // visible, and a close must undo all three.
        return Globals.comp != null && activity.findViewById(R.id.fabSend).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.layCompSend).getVisibility() == View.VISIBLE;
    }

    /** The last frames progress dialog shown. */
    static ProgressDialog progressDialog() {
        ProgressDialog progress = null;
        // The exact class test leaves out subclasses of ProgressDialog; the last one in show order
        // is kept, or null if none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getClass() == ProgressDialog.class) {
                progress = (ProgressDialog) dialog;
            }
        }
        return progress;
    }

    static boolean showing(String text) {
        // Only the newest dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void loadBuiltInAndSendIt() throws Exception {
        addStandIn();
        loadBuiltIn(0);
        assertTrue(compositionOpen());
        // The composition bar shows the loaded version and language.
        assertTrue(contains(activity.findViewById(R.id.layCompSend), Globals.GetLoadedCompVersion()));
        assertTrue(contains(activity.findViewById(R.id.layCompSend), Globals.comp.GetLangString()));
        Composition comp = Globals.comp;

        click(R.id.fabSend);
        click(waitForDialog(label(Localization.Label.CompositionToSend)), DialogInterface.BUTTON_POSITIVE);
        TreeSet<Integer> progress = new TreeSet<>();
        // Progress values are sampled while waiting; the TreeSet drops repeats and keeps them
        // sorted, so last() is the highest value seen.
        waitFor("the composition information", () -> {
            if (progressDialog() != null)
                progress.add(progressDialog().getProgress());
            return showing(label(Localization.Label.CompositionInformation));
        });
        // The closing information dialog is dismissed with its negative button.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(comp.GetTotalFrameNumber(), progressDialog().getMax());
        // More than two distinct values show the bar moved in steps, not straight from 0 to the
        // end.
        assertTrue(progress.size() > 2);
        assertEquals(comp.GetTotalFrameNumber(), (int) progress.last());
        assertFalse(progressDialog().isShowing());

        // Every spot must reach standIn with its name, its frame count and a completed upload.
        assertEquals(comp.Spots.size(), standIn.spots.size());
        for (int i = 0; i < comp.Spots.size(); i++) {
            assertEquals(comp.Spots.get(i).Name, standIn.spots.get(i).name);
            assertEquals(comp.Spots.get(i).Frames.size(), standIn.spots.get(i).frames);
            assertTrue(standIn.spots.get(i).complete);
        }
        // The display's record of its composition cards is updated by the send: it holds the same
        // version and one option per spot across all cards.
        CrossComposition cards = Globals.com.modules.get(0).CComp;
        assertEquals(comp.GetCompVersion(), cards.version);
        assertEquals(comp.Spots.size(), cards.cards.stream().mapToInt(card -> card.options.size()).sum());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fabSend).getVisibility());
    }

    @Test
    public void sendWithoutDisplayThenCloseByCancelAndBack() throws Exception {
        // Language 1 is loaded here, with no display added.
        loadBuiltIn(1);
        assertTrue(compositionOpen());
        click(R.id.fabSend);
        // With no display, the send asks first, and the negative answer leaves the composition
        // open.
        click(waitForDialog(label(Localization.Label.NoDisplay)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(compositionOpen());

        // Cancel closes it: Globals.comp goes back to null and both views are hidden.
        click(R.id.buttonCancel);
        assertNull(Globals.comp);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fabSend).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layCompSend).getVisibility());

        loadBuiltIn(0);
        assertTrue(compositionOpen());
        // Back closes an open composition instead of leaving the app.
        activity.onBackPressed();
        idle();
        assertNull(Globals.comp);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fabSend).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** Taps the entry with this name in the file picker's list. */
    static void pick(FilePicker picker, String name) {
        ListView list = picker.findViewById(R.id.listFiles);
        // The picker's adapter is an ArrayAdapter of names, so the position is found by name; a
        // name that is not listed gives -1.
        int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(name);
        // Even with a null view, performItemClick still calls the list's item listener.
        list.performItemClick(null, position, position);
        idle();
    }

    /** Custom → import button → the file picker → these entries → Open. */
    void importWithPicker(ActivityComposition screen, String... entries) throws InterruptedException {
        // The wait covers the import button appearing after the switch to CUSTOM.
        waitFor("the import button", () -> screen.findViewById(R.id.fabImport).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.fabImport).performClick();
        idle();
        FilePicker picker = (FilePicker) ShadowDialog.getLatestDialog();
        for (String entry : entries) {
            pick(picker, entry);
        }
        // buttonPositive opens the last entry picked.
        picker.findViewById(R.id.buttonPositive).performClick();
        idle();
    }

    @Test
    public void importWithFilePickerCopiesListsAndLoads() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        // Broken.rgbcrs is a valid zip whose one entry holds no composition, so loading it must
        // end in the CompositionErrors dialog.
        write(new File(folder, "Broken.rgbcrs"), zip("comp.rgbms5", "RGBXX5 no composition".getBytes()));
        write(new File(folder, "Mine.rgbcrs"), builtIn());
        // Storage permissions are granted so the picker can list external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityComposition screen = openCompositions(CUSTOM);
        // The entries are picked in order: the storage root, then Download, then the file.
        importWithPicker(screen, Localization.GetLabelText(Localization.Label.ExternalStorage, Localization.Capitalize.CapitalizeFirst), "Download", "Broken.rgbcrs");
        waitForDialog(label(Localization.Label.CompositionErrors));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // A refused file leaves nothing loaded.
        assertNull(Globals.comp);

        importWithPicker(screen, "Mine.rgbcrs"); // the picker opens on the folder it was last in
        returnResult(screen);
        // A good import is copied into files/compositions, listed without its extension, and
        // loaded at once.
        assertTrue(new File(screen.getFilesDir(), "compositions/Mine.rgbcrs").exists());
        assertTrue(screen.files.contains("Mine"));
        assertTrue(compositionOpen());
    }

    /** ActivityMain started by another app with a VIEW intent on a composition file. */
    void openFromOtherApp(Uri uri) {
        // Replaces the shared activity and controller with ones started by the VIEW intent, so
        // later clicks and dialogs belong to the new activity.
        controller = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        activity = controller.get();
        idle();
    }

    /** A content link to the file, as another app shares it; its provider names it, unless name is null. */
    Uri content(int document, byte[] file, String name) {
        // The document number only keeps the links of one test apart.
        Uri uri = Uri.parse("content://downloads/document/" + document);
        // Each open of the link gets a new stream over the same bytes, so the file can be read
        // more than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file));
        if (name != null)
            shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
                public boolean moveToFirst() { return true; }
                public int getColumnIndex(String column) { return column.equals(OpenableColumns.DISPLAY_NAME) ? 0 : -1; }
                public String getString(int column) { return name; }
                public void close() { }
            });
        return uri;
    }

    @Test
    public void importFromOtherAppsThenDelete() throws Exception {
        byte[] file = builtIn();
        // A file link to a copy written into the cache folder.
        openFromOtherApp(Uri.fromFile(write(new File(activity.getCacheDir(), "Shared.rgbcrs"), file)));
        click(waitForDialog(label(Localization.Label.ImportComposition)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(label(Localization.Label.CompositionImportedSuccesfully), ShadowToast.getTextOfLatestToast());

        // A content link named Sent.zip, which is listed as Sent, so the import does not keep the
        // .zip name.
        Uri content = content(7, file, "Sent.zip");
        openFromOtherApp(content);
        click(waitForDialog(label(Localization.Label.ImportComposition)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(label(Localization.Label.CompositionImportedSuccesfully), ShadowToast.getTextOfLatestToast());

        ActivityComposition screen = openCompositions(CUSTOM);
        // files holds names without their extension; they are sorted because File.list gives no
        // fixed order.
        assertEquals(Arrays.asList("Sent", "Shared"), screen.files.stream().sorted().toList());

        // The first row is deleted twice, once by its button and once by a long press on its top
        // view, each confirmed, so both imports go.
        item(screen, R.id.listCompositions, 0).findViewById(R.id.button).performClick();
        idle();
        click(waitForDialog(label(Localization.Label.DeleteComposition)), DialogInterface.BUTTON_POSITIVE);
        item(screen, R.id.listCompositions, 0).findViewById(R.id.top).performLongClick();
        idle();
        click(waitForDialog(label(Localization.Label.DeleteComposition)), DialogInterface.BUTTON_POSITIVE);
        // The toast carries the lower-case HasBeenDeleted text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Localization.GetLabelText(Localization.Label.HasBeenDeleted, Localization.Capitalize.LowerCase)));
        assertEquals(0, screen.files.size());
        // The files themselves must be gone, not only the list rows.
        assertEquals(0, new File(screen.getFilesDir(), "compositions").list().length);
    }

    @Test
    public void contentNamedWithoutADotOrUnnamedIsImported() throws Exception {
        byte[] file = builtIn();
        Uri named = content(8, file, "Sent");
        openFromOtherApp(named);
        // A name without a dot is kept as it is, and the dialog shows it after the FileName label.
        click(waitForDialog(label(Localization.Label.FileName) + ": Sent"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(label(Localization.Label.CompositionImportedSuccesfully), ShadowToast.getTextOfLatestToast());

        Uri unnamed = content(9, file, null); // the provider gives no name
        openFromOtherApp(unnamed);
        click(waitForDialog(label(Localization.Label.ImportComposition)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(label(Localization.Label.CompositionImportedSuccesfully), ShadowToast.getTextOfLatestToast());
        // Sent gains the .rgbcrs extension, and the unnamed link is saved under the Composition
        // label.
        assertEquals(new TreeSet<>(Arrays.asList("Sent.rgbcrs", label(Localization.Label.Composition) + ".rgbcrs")),
                new TreeSet<>(Arrays.asList(new File(activity.getFilesDir(), "compositions").list())));
    }

    @Test
    public void sendSynchronisesTheSelectedDisplayNotTheRowLastOpened() throws Exception {
        addStandIn();
        // The helper leaves a second, unsynchronised display selected after the first display's
        // settings were opened; the send must ask to synchronise that second display.
        CrossStandIn second = selectUnsynchronisedSecondAfterTheFirstsSettings();
        loadBuiltIn(0);

        click(R.id.fabSend);
        confirmSynchronisingTheSecond(second);
    }

    @Test
    public void openedFileWithoutCompositionIsRefused() throws Exception {
        // A zip holding only a text entry, opened from a file link.
        openFromOtherApp(Uri.fromFile(write(new File(activity.getCacheDir(), "Notes.rgbcrs"), zip("notes.txt", new byte[10]))));
        waitForDialog(Localization.GetErrorText(Localization.Error.ArchiveDoesntContainComp));
        // The refusal copies nothing into compositions.
        assertFalse(new File(activity.getFilesDir(), "compositions/Notes.rgbcrs").exists());
    }

    @Test
    public void importingAHyphenatedNameAgainNumbersTheCopies() throws Exception {
        byte[] file = builtIn();
        Uri shared = Uri.fromFile(write(new File(activity.getCacheDir(), "My-show.rgbcrs"), file));
        Uri content = content(8, file, "My-show.zip");
        // Two file imports of My-show.rgbcrs and one content import named My-show.zip: the second
        // and third are saved as My-show-1 and My-show-2, so the hyphen already in the name does
        // not stop the numbering.
        for (Uri uri : new Uri[]{shared, shared, content}) {
            openFromOtherApp(uri);
            click(waitForDialog(label(Localization.Label.ImportComposition)), DialogInterface.BUTTON_POSITIVE);
        }
        // Sorted because File.list gives no fixed order.
        assertEquals(Arrays.asList("My-show-1.rgbcrs", "My-show-2.rgbcrs", "My-show.rgbcrs"),
                Arrays.stream(new File(activity.getFilesDir(), "compositions").list()).sorted().toList());
    }

    @Test
    public void aDisplayOfAnotherHeightIsNotSentAComposition() throws Exception {
        // Set before the display is added, so its first answer already reports this height.
        standIn.config[3] = 96; // 48 x 96 pixels
        click(R.id.buttonAddManual);
        Dialog dialog = waitForDialog(label(Localization.Label.EnterTheIPNumber));
        // The IP and port fields sit in the first child of the dialog's custom frame: field 0
        // holds the IP and field 1 the port.
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("127.0.0.1");
        ((EditText) fields.getChildAt(1)).setText(Integer.toString(standIn.server.getLocalPort()));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        String notSupported = Localization.GetErrorText(Localization.Error.DisplayNotSupportedSize);
        // Adding the display warns with DisplayNotSupportedSize, and the negative button keeps it
        // in the list anyway.
        click(waitForDialog(notSupported), DialogInterface.BUTTON_NEGATIVE);
        row(R.id.listDisplays, 0).performClick(); // selected, though without composition
        // A display without composition information asks about it; the question is dismissed.
        click(waitForDialog(label(Localization.Label.NoCompositionInformation)), DialogInterface.BUTTON_NEGATIVE);
        loadBuiltIn(0);
        click(R.id.fabSend);
        // The send is refused with the same size error.
        waitForDialog(notSupported);
    }

    /** A frame of boards x 1 boards of this type and dimension, all black but its last pixel. */
    static CompositionFrame blackFrame(Localization.DisplayType type, int dimension, int boards) {
        // Sets Globals.comp and the static fields of ImageGenerator that the Command encoders
        // read; the caller gets only the frame, and these static fields stay changed afterwards.
        Globals.comp = new Composition();
        Globals.comp.colorType = ImageGenerator.colorType = type;
        Globals.comp.Size.boardDimension = ImageGenerator.boardDimension = dimension;
        Globals.comp.Size.width = boards;
        Globals.comp.Size.height = 1;
        // The width is the number of boards times one board's width, and the height is one board.
        ImageGenerator.Width = boards * ImageGenerator.getWidth(type, dimension);
        ImageGenerator.Height = ImageGenerator.getHeight(type, dimension);
        ImageGenerator.shapeType = Localization.DisplayShapeType.Rectangle;
        ImageGenerator.BoardListSimple = new ArrayList<>(Arrays.asList(0, 1));
        CompositionFrame frame = new CompositionFrame();
        // Mono stores one byte per pixel and colour three.
        int bytes = type == Localization.DisplayType.Mono ? 1 : 3;
        frame.Data = new byte[ImageGenerator.Width * ImageGenerator.Height * bytes];
        // The last pixel's bytes become 3, 2, 1 in order, so it differs from the black run before
        // it; mono gets a single 1 at the end.
        for (int i = 1; i <= bytes; i++)
            frame.Data[frame.Data.length - i] = (byte) i;
        return frame;
    }

    /** The pixel data of a compressed frame as the display expands it: [n] v is n + 1 times v; FF [n] and n + 1 values as they are. */
    static byte[] expand(byte[] frame, int valueSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Pixel data starts at byte 8; both forms carry an 8-byte header there, which is why the
        // tests also compare the plain frame from byte 8.
        for (int p = 8; p < frame.length; ) {
            // A count byte below FF repeats the next value n + 1 times; for example, 7E 00 gives
            // 127 zero bytes when valueSize is 1. A run byte can only be 0 to 254, so one run
            // covers at most 255 values.
            int n = frame[p] & 0xFF;
            if (n == 0xFF) {
                // After the FF marker, the next byte counts the literal values, and the reader
                // then moves past the marker, the count and the values.
                n = frame[p + 1] & 0xFF;
                out.write(frame, p + 2, (n + 1) * valueSize);
                p += 2 + (n + 1) * valueSize;
            } else {
                for (int k = 0; k <= n; k++)
                    out.write(frame, p + 1, valueSize);
                p += 1 + valueSize;
            }
        }
        // A frame cut short makes the array read or write throw an IndexOutOfBoundsException,
        // which fails the test.
        return out.toByteArray();
    }

    @Test
    public void framesEndingInARunAndAnotherPixelAreSentWhole() {
        for (int boards = 1; boards <= 2; boards++) { // mono: a run of 127 or 255 black bytes, then one other
            CompositionFrame frame = blackFrame(Localization.DisplayType.Mono, 0, boards);
            // The first argument chooses the plain or the compressed form; all other arguments are
            // the same.
            byte[] plain = Command.AddFrameMono(false, 1, 0, frame, false);
            byte[] packed = Command.AddFrameMono(true, 1, 0, frame, false);
            assertEquals(1, packed[2]);
            // The pixel data from byte 8 must expand to exactly the plain data, so a run ending
            // just before the last pixel is neither lost nor carried over into it.
            assertArrayEquals(Arrays.copyOfRange(plain, 8, plain.length), expand(packed, 1));
        }
        for (int dimension : new int[]{0, 2}) { // colour boards of 16 x 8 and 16 x 16 pixels: 127 or 255 black pixels, then one other
            CompositionFrame frame = blackFrame(Localization.DisplayType.Color, dimension, 1);
            byte[] plain = Command.AddFrame(false, 1, 0, frame);
            // The plain colour command is the 8-byte header followed by the raw data, nothing
            // more.
            assertEquals(8 + frame.Data.length, plain.length);
            byte[] packed = Command.AddFrame(true, 1, 0, frame);
            assertEquals(1, packed[2]);
            assertArrayEquals(Arrays.copyOfRange(plain, 8, plain.length), expand(packed, 3));
        }
    }

    @Test
    public void aLongSpotNameEndsBeforeTheSpotNumber() {
        String name = "open_with_a_name_longer_than_the_field";
        byte[] header = Command.SpotHeader(Localization.DisplayType.Mono, name, 2);
        // The name field is read from offset 5 over 68 bytes and holds only the first 34
        // characters; the spot number 2 follows right after it, as a 16-bit value at 5 + 68 = 73.
        assertEquals(name.substring(0, 34), CrossStandIn.text(header, 5, 68));
        assertEquals(2, CrossStandIn.u16(header, 73));
    }
}
