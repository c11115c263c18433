/*
 * Drives the spot screens end to end: each test seeds the CrossStandIn state (spots, refuseFrames)
 * before addStandIn, then acts through the main card list, the ActivitySpotDetails options screen
 * and the ActivityCustomSpot editor. It checks both what the user sees (toasts, dialogs, titles,
 * highlight colour) and what the display state received. openOptions, generate and back chain the
 * screens: each takes the activity that opened the next one, so calls must follow the order in
 * which screens were opened. The list-row test and the out-of-range test call RecyclerSimpleList,
 * SimpleListAdapter and Configuration directly.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cards, their options and the custom text spot, end to end against the stand-in. */
public class SpotsTest extends JobHarness {
    /**
     * Matches index 5 of the six spots that CrossStandIn's constructor seeds, where custom_1_Hello
     * is the only spot with a custom record.
     */
    static final int CUSTOM_CARD = 5; // OFF, open, close, duty, 24h, custom

    /**
     * A card counts as highlighted only when its title colour equals textColorPrimaryLight, so
     * changing the highlight colour or the view that carries it breaks every highlight check.
     */
    boolean highlighted(int card) {
        TextView title = row(R.id.rclv, card).findViewById(R.id.title);
        return title.getCurrentTextColor() == activity.getResources().getColor(R.color.textColorPrimaryLight);
    }

    /** Closes the screen with the back key and hands its result to the one that started it. */
    static void back(Activity screen, Activity to) {
        // The key event is null, so this works only while the activity's back handling does not
        // read the event; isFinishing proves finish ran before the result is handed back.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(screen.isFinishing());
        handBack(to, screen);
    }

    /** Long-presses a card: its options screen. */
    ActivitySpotDetails openOptions(int card) throws InterruptedException {
        // The long press must start ActivitySpotDetails from the main activity, or next fails.
        row(R.id.rclv, card).findViewById(R.id.main).performLongClick();
        return next(activity, ActivitySpotDetails.class);
    }

    /** Types the text and generates the spot. */
    static void generate(ActivityCustomSpot editor, String text) throws InterruptedException {
        ((EditText) editor.findViewById(R.id.editSpotText)).setText(text);
        editor.findViewById(R.id.buttonGenerate).performClick();
        // Generation finishes asynchronously, and the insert button turning enabled is the signal
        // used that it is done, so callers may press insert right after this returns.
        waitFor("the spot generated", () -> editor.findViewById(R.id.buttonInsertSpot).isEnabled());
    }

    @Test
    public void tapCardSwitchesTheDisplayAndHighlightsItButNotACardWithoutOptions() throws Exception {
        // CUSTOM_CARD is an int, so ArrayList.remove(int) drops index 5 (custom_1_Hello) and
        // leaves five spots, none of them custom.
        standIn.spots.remove(CUSTOM_CARD); // no custom spot: the custom card has no options
        addStandIn();
        // Cards 0 to 4 line up with spots 0 to 4 here, so tapping card 2 should make the display's
        // SwitchSpotFrame set current to 2.
        row(R.id.rclv, 2).findViewById(R.id.main).performClick();
        waitFor("the display on spot 2", () -> standIn.current == 2);
        waitFor("the card highlighted", () -> highlighted(2));
        assertFalse(highlighted(0));

        row(R.id.rclv, CUSTOM_CARD).findViewById(R.id.main).performClick();
        waitForDialog(Localization.GetErrorText(Localization.Error.NoCustomSpotsToSet));
        // Tapping the custom card with no custom spots only shows the error: current stays at 2
        // from the first tap.
        assertEquals(2, standIn.current);
    }

    @Test
    public void longPressShowsOptionsAndPickingOneSwitchesTheDisplay() throws Exception {
        // A complete fourth-frame spot appended at index 6; the test expects it as option row 1 of
        // the open card, so picking that row must switch the display to spot 6.
        CrossStandIn.Spot dated = new CrossStandIn.Spot("open_D", 4);
        dated.complete = true;
        standIn.spots.add(dated);
        addStandIn();
        ActivitySpotDetails details = openOptions(1);
        assertEquals(Localization.GetSpotTitle("open"), details.getSupportActionBar().getTitle());
        item(details, R.id.rclv, 1).findViewById(R.id.main).performClick();
        waitFor("the display on spot 6", () -> standIn.current == 6);
        waitFor("the success toast", () -> label(Localization.Label.SpotChangedOnDisplay).equals(ShadowToast.getTextOfLatestToast()));
        back(details, activity);
        // The stored position and the highlight are checked after returning, so the pick must
        // survive leaving the options screen.
        assertEquals(1, Globals.com.modules.get(0).CComp.cards.get(1).position);
        assertTrue(highlighted(1));
    }

    @Test
    public void customSpotGeneratedPreviewedSentAndSynchronisedBack() throws Exception {
        addStandIn();
        ActivitySpotDetails details = openOptions(CUSTOM_CARD);
        details.findViewById(R.id.buttonAddSpot).performClick();
        ActivityCustomSpot editor = next(details, ActivityCustomSpot.class);
        // The new spot is numbered 2 because custom spot 1 (Hello) already exists.
        assertEquals(label(Localization.Label.AddSpot) + " 2", editor.getSupportActionBar().getTitle());

        // With empty text the error toast appears at once, with no waiting, so validation runs
        // before any generation starts.
        editor.findViewById(R.id.buttonGenerate).performClick(); // no text yet
        assertEquals(label(Localization.Label.Error) + ": " + label(Localization.Label.SpotTextCannotBeEmpty), ShadowToast.getTextOfLatestToast());

        ((EditText) editor.findViewById(R.id.editSpotName)).setText("Hi");
        generate(editor, "Hi");
        editor.findViewById(R.id.buttonPreview).performClick();
        Dialog preview = waitForDialog(label(Localization.Label.Preview));
        ImageView image = preview.findViewById(R.id.imagePreview);
        // The preview must be an AnimationDrawable with more than one frame for the text Hi.
        assertTrue(((AnimationDrawable) image.getDrawable()).getNumberOfFrames() > 1);
        click(preview, DialogInterface.BUTTON_POSITIVE);

        editor.findViewById(R.id.buttonInsertSpot).performClick();
        // InsertSpot with position equal to the spot count appends at index 6, but complete turns
        // true only after the frame stream arrives, so this waits for both the record and the
        // frames.
        waitFor("the spot on the display", () -> standIn.spots.size() == 7 && standIn.spots.get(6).complete);
        assertEquals("custom_2_Hi", standIn.spots.get(6).name);
        // customText decodes the record's UTF-16LE text from offset 6, so this proves the typed
        // text reached the display's custom record.
        assertEquals("Hi", standIn.spots.get(6).customText());
        // After a successful insert the editor switches asynchronously from adding to modifying
        // spot 2.
        waitFor("the modify title", () -> (label(Localization.Label.ModifySpot) + " 2").equals(editor.getSupportActionBar().getTitle()));

        back(editor, details);
        back(details, activity);
        // as on another phone: the text is known only to the display
        Globals.com.modules.get(0).configuration.customSpotData.get(1).text = "";
        // Clearing the local text means the Hi checked after synchronising can only come from the
        // display's ReturnSpotData, which lists custom spots in spot order: Hello at 0, Hi at 1.
        openRowPopup(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSynchronize).performClick();
        // Synchronising first asks to confirm that current composition settings will be lost
        // (accepted), then shows composition information (dismissed with the negative button).
        click(waitForDialog(Localization.GetLabelText(Localization.Label.CurrentCompositionSettingsWillBeLost, Localization.Capitalize.LowerCase)), DialogInterface.BUTTON_POSITIVE);
        click(waitForDialog(label(Localization.Label.CompositionInformation)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Hi", Globals.com.modules.get(0).configuration.customSpotData.get(1).text);
    }

    @Test
    public void customSpotModifiedThenTheOptionsReportTheirOwnErrors() throws Exception {
        addStandIn();
        ActivitySpotDetails details = openOptions(CUSTOM_CARD);
        // Option row 0 of the custom card is spot 5; the edit icon opens the editor preloaded with
        // its record's text, Hello.
        item(details, R.id.rclv, 0).findViewById(R.id.button1).performClick(); // the edit icon
        ActivityCustomSpot editor = next(details, ActivityCustomSpot.class);
        assertEquals(label(Localization.Label.ModifySpot) + " 1", editor.getSupportActionBar().getTitle());
        assertEquals("Hello", ((EditText) editor.findViewById(R.id.editSpotText)).getText().toString());

        generate(editor, "Yo");
        editor.findViewById(R.id.buttonInsertSpot).performClick();
        // InsertSpot at an existing index replaces that spot, so the count stays 6 and the name
        // keeps its first text, custom_1_Hello, while the record now holds Yo.
        waitFor("the spot changed on the display", () -> "Yo".equals(standIn.spots.get(5).customText()) && standIn.spots.get(5).complete);
        assertEquals(6, standIn.spots.size());
        assertEquals("custom_1_Hello", standIn.spots.get(5).name);

        // Waiting for RESULT_OK before going back makes back hand a success result to the options
        // screen.
        waitFor("the editor's success", () -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        back(editor, details);
        // close joins the accepting thread, so later connections are refused and the tap fails
        // with NoRespone.
        standIn.close(); // the display off: the options screen, not the main one, tells of the error
        item(details, R.id.rclv, 0).findViewById(R.id.main).performClick();
        String error = label(Localization.Label.Error) + ": " + Localization.GetErrorText(Localization.Error.NoRespone);
        waitFor("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Holds a finger on the view for a second, then lifts it. */
    static void longPress(View view) {
        // Down and up share one down time, with the main looper advanced one second in between, so
        // Android's long-press timeout fires while the finger is held.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void longPressOnACustomSpotOpensItsEditorOnly() throws Exception {
        addStandIn();
        ActivitySpotDetails details = openOptions(CUSTOM_CARD);
        // Real touch events are used instead of performLongClick, so the tap on release could also
        // fire; cardChanged staying false shows it did not.
        longPress(item(details, R.id.rclv, 0).findViewById(R.id.main));
        ActivityCustomSpot editor = next(details, ActivityCustomSpot.class);
        assertEquals(label(Localization.Label.ModifySpot) + " 1", editor.getSupportActionBar().getTitle());
        assertFalse(details.cardChanged); // the option was not also picked as by a tap
    }

    @Test
    public void simpleListRowShowsAnIconAgainAndRemovingKeepsTheFlagsInStep() {
        // One row is reused, first with icon 0 and then with a real icon, to check that the icon
        // becomes visible again after the first content.
        RecyclerSimpleList row = new RecyclerSimpleList(activity);
        row.setContent(0, "open", 0, false, false);
        row.notifyDataChanged(activity);
        row.setContent(1, "close", R.mipmap.closed, false, false); // the same row reused
        row.notifyDataChanged(activity);
        assertEquals(View.VISIBLE, row.icon.getVisibility());

        SimpleListAdapter options = new SimpleListAdapter();
        options.addItem("open", 0, true);
        options.addItem("close", 0, false);
        // animates must lose the removed item's flag (true), leaving only close's false, so flags
        // stay aligned with items.
        options.removeItem(0);
        assertEquals(Arrays.asList(false), options.animates);
    }

    @Test
    public void aCustomSpotWhoseFramesTheDisplayRefusesIsReportedAndNotKept() throws Exception {
        addStandIn();
        // With refuseFrames set, InsertSpot still appends to the display's list, but the frame
        // stream gets a memory error; the test checks that the app's own spot count stays at 6 and
        // the editor result is cancelled.
        standIn.refuseFrames = true;
        ActivitySpotDetails details = openOptions(CUSTOM_CARD);
        details.findViewById(R.id.buttonAddSpot).performClick();
        ActivityCustomSpot editor = next(details, ActivityCustomSpot.class);
        generate(editor, "Hi");
        editor.findViewById(R.id.buttonInsertSpot).performClick();
        waitForDialog(Localization.GetErrorText(Localization.Error.MemoryError));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(6, Globals.com.modules.get(0).configuration.spotCount);
    }

    @Test
    public void aSpotPastTheLastIsOutOfRange() throws Exception {
        addStandIn();
        Configuration configuration = Globals.com.modules.get(0).configuration;
        // spotCount is one past the last index (6 here); the call must still return true and leave
        // currentSpot at 1.
        assertTrue(configuration.setCurrents(configuration.spotCount, 0));
        assertEquals(1, configuration.currentSpot);
    }
}
