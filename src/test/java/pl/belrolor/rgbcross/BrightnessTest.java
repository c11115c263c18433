/*
 * Checks the brightness screen of a display. It covers the 24-hour table, editing it, sending it
 * to and downloading it from standIn, the weekly mode with copies between days, the sensor curve,
 * keeping edits on leaving, which display a send reaches after a failure, and the refusal of a
 * display that was never synchronised. openBrightness goes through the main screen's row popup,
 * then builds ActivityBrightness from the intent the main activity recorded, and keeps both in
 * fields for the tests. Results are read back from the bytes standIn.config received and from
 * Globals.com.modules.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import pl.belrolor.multiseekbar.MultiSeek;
import pl.belrolor.multiseekbar.MultiSeekbar;
import pl.belrolor.rgbcross.Localization.Capitalize;
import pl.belrolor.rgbcross.Localization.Label;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The brightness screen of a synchronised display, end to end against the stand-in. */
public class BrightnessTest extends JobHarness {
    /**
     * Set by openBrightness; started is kept so a result can be handed back to the main activity
     * under the same intent.
     */
    ActivityBrightness screen;
    Intent started;

    /** The row popup's Brightness button, then the screen ActivityMain starts with its extra. */
    void openBrightness() throws InterruptedException {
        openRowPopup(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonBrightness).performClick();
        idle();
        // getNextStartedActivityForResult removes the recorded start, so calling it again without
        // a new start returns null.
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(ActivityBrightness.class, started).setup().get();
        idle();
    }

    BrightnessSeekbar bar(int hour) {
        // The list index is the hour, 0 to 23.
        return screen.brightnessView.seekbarArray.get(hour);
    }

    String shown(int hour) {
        return bar(hour).textValue.getText().toString();
    }

    void menu(int id) {
        // clickMenuItem calls the activity's menu handler directly; idle then runs any work the
        // handler posts.
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    /** Picks a spinner item as the user's tap does, then lets its listener run. */
    static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    void waitForToast(Label label) throws InterruptedException {
        // Only the most recent toast is compared, polled until its text equals the label.
        waitFor("the toast " + label, () -> label(label).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A press, move and release on the sensor curve, at fractions of its curve area. */
    void drag(MultiSeek seek, float x0, float y0, float x1, float y1) {
        // area is read from MultiSeek by reflection; each point is its corner plus a fraction of
        // its size, so 0.5 is the middle and 1.05 lies just below it.
        RectF area = ReflectionHelpers.getField(seek, "area");
        long t = SystemClock.uptimeMillis();
        // The release repeats the move point, so the drag ends where it moved to.
        float[][] points = {{x0, y0}, {x1, y1}, {x1, y1}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // All three events share the same down time, and their event times step by 1 ms.
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i],
                    area.left + points[i][0] * area.width(), area.top + points[i][1] * area.height(), 0));
        }
        idle();
    }

    @Test
    public void editSetAllInvertSendAndDownloadTheDailyTable() throws Exception {
        addStandIn();
        openBrightness();
        assertEquals(label(Label.BrightnessSettings), ((TextView) screen.findViewById(R.id.textHeader)).getText().toString());
        // Mode 0 is the daily table, so the day spinner stays hidden.
        assertEquals(0, screen.spinnerMode.getSelectedItemPosition());
        assertEquals(View.INVISIBLE, screen.spinnerDay.getVisibility());
        assertEquals(24, screen.brightnessView.seekbarArray.size());
        assertEquals("75%", shown(0));

        // After this first reverse, hour 10 shows the Auto label instead of a percentage.
        menu(R.id.action_reverse);
        assertEquals(Localization.GetLabelText(Label.Auto, Capitalize.CapitalizeFirst), shown(10));

        menu(R.id.action_set);
        Dialog dialog = waitForDialog("50%");
        ListView list = ((AlertDialog) dialog).getListView();
        // Picking list item 3 and confirming sets every hour to 50%, as hour 23 then shows.
        list.performItemClick(list.getChildAt(3), 3, 3);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("50%", shown(23));

        // The stored byte is the progress step: 25% is 1, 50% is 2 and 75% is 3, and an hour left
        // on auto is -1; here progress 1 gives hour 5 25%, and the tapped check puts hour 6 on
        // auto.
        bar(5).seeker.setProgress(1);
        bar(6).check.performClick();
        idle();
        assertEquals("25%", shown(5));

        menu(R.id.action_send);
        waitForToast(Label.BrightnessSettingsHasBeenSent);
        // Hours 0 to 7 of all seven days: 50% is 2, hour 5 at 25% is 1, and hour 6 on auto is -1,
        // because daily mode sends the same table to every day.
        byte[] hours = {2, 2, 2, 2, 2, 1, -1, 2};
        for (int day = 0; day < 7; day++) {
            for (int hour = 0; hour < hours.length; hour++) {
                assertEquals(hours[hour], standIn.config[CrossStandIn.BRIGHTNESS + 24 * day + hour]);
            }
        }
        // The byte after the 7 x 24 hour table holds the mode: 1 here for the daily table, 0 in
        // the weekly test.
        assertEquals(1, standIn.config[CrossStandIn.BRIGHTNESS + 168]);

        // Reversing hour 6 back to 50% only on screen and then downloading must restore what the
        // display holds.
        menu(R.id.action_reverse);
        assertEquals("50%", shown(6));
        menu(R.id.action_download);
        waitForToast(Label.BrightnessSettingsDownloaded);
        assertEquals("25%", shown(5));
        assertEquals(Localization.GetLabelText(Label.Auto, Capitalize.CapitalizeFirst), shown(6));
        // Indexed [day][hour]; day 3 stands for any day, since daily mode fills all seven.
        assertEquals(-1, Globals.com.modules.get(0).brightnessSettings.brightness[3][6]);
    }

    @Test
    public void weeklyTableAndCopyOneDayToAnother() throws Exception {
        addStandIn();
        openBrightness();
        // The copy item is hidden in daily mode and appears once mode 1, the weekly table, is
        // picked.
        assertFalse(screen.toolbar.getMenu().findItem(R.id.action_copy).isVisible());
        pick(screen.spinnerMode, 1);
        assertEquals(View.VISIBLE, screen.spinnerDay.getVisibility());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.action_copy).isVisible());
        pick(screen.spinnerDay, 1);
        // Progress 0 gives hour 8 of day 1 0%; day 2 still shows the 75% that every day starts
        // with.
        bar(8).seeker.setProgress(0);
        pick(screen.spinnerDay, 2);
        assertEquals("75%", shown(8));

        menu(R.id.action_copy);
        Dialog dialog = waitForDialog(label(Label.CopyFrom));
        // Copies day 1 onto day 4, so in the sent table only days 1 and 4 hold 0 at hour 8 and
        // every other day holds 3, which is 75%.
        pick((Spinner) dialog.findViewById(R.id.spinnerFrom), 1);
        pick((Spinner) dialog.findViewById(R.id.spinnerTo), 4);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        pick(screen.spinnerDay, 4);
        assertEquals("0%", shown(8));

        menu(R.id.action_send);
        waitForToast(Label.BrightnessSettingsHasBeenSent);
        assertEquals(0, standIn.config[CrossStandIn.BRIGHTNESS + 168]);
        for (int day = 0; day < 7; day++) {
            assertEquals(day == 1 || day == 4 ? 0 : 3, standIn.config[CrossStandIn.BRIGHTNESS + 24 * day + 8]);
        }
    }

    @Test
    public void sensorCurveSentAndItsDefaults() throws Exception {
        addStandIn();
        openBrightness();
        menu(R.id.action_sensor);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutSensor).getVisibility());
        assertEquals(label(Label.SensorSettings), ((TextView) screen.findViewById(R.id.textHeader)).getText().toString());
        MultiSeek seek = (MultiSeek) screen.findViewById(R.id.multiSeek);
        drag(seek, 0.1f, 0.5f, 0.1f, 1f);     // the first step down to the bottom
        drag(seek, 0.25f, 1.05f, 0.1f, 1.05f); // the first limit, in the strip below, to 10
        // getValuesRaw gives the four step levels; the first drag moved the first level from its
        // default 1 down to 0.
        assertArrayEquals(new int[]{0, 2, 3, 4}, seek.getValuesRaw());

        menu(R.id.action_send);
        waitForToast(Label.BrightnessSettingsHasBeenSent);
        byte[] sensor = new byte[7];
        System.arraycopy(standIn.config, CrossStandIn.BRIGHTNESS + 169, sensor, 0, 7);
        // Seven sensor bytes follow the mode byte: the four step levels, then the three limits,
        // the first now 10 and the other two at their defaults of 50 and 75.
        assertArrayEquals(new byte[]{0, 2, 3, 4, 10, 50, 75}, sensor);

        // action_default restores levels 1 to 4 and limits 25, 50 and 75 on screen.
        menu(R.id.action_default);
        assertArrayEquals(new int[]{1, 2, 3, 4}, seek.getValuesRaw());
        assertArrayEquals(new int[]{25, 50, 75}, seek.getValuesHorRaw());
        // Back on the sensor view returns to the brightness table instead of closing the screen.
        screen.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutBrightness).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void leavingKeepsTheEdits() throws Exception {
        addStandIn();
        openBrightness();
        // Progress 4 at hour 12 is 100% in the 25% steps.
        bar(12).seeker.setProgress(4);
        screen.onBackPressed();
        idle();
        assertTrue(screen.isFinishing());
        // The screen closes by Back without sending, and its result is handed back by hand.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
        // Nothing was sent, so the display still holds 3 at hour 12.
        assertEquals(3, standIn.config[CrossStandIn.BRIGHTNESS + 12]);
        assertEquals(4, Globals.com.modules.get(0).brightnessSettings.brightness[0][12]);
        // Clearing the list in memory and reading the modules XML again proves the edit was saved
        // to file, not only kept in Globals.
        Globals.com.modules = new ArrayList<>();
        assertTrue(FileMgr.readModulesXML(activity));
        assertEquals(4, Globals.com.modules.get(0).brightnessSettings.brightness[0][12]);
    }

    @Test
    public void afterAFailedSendTheNextGoesToTheEditedDisplay() throws Exception {
        addStandIn();
        // Port 0 lets the system choose a free port for a second display, which is started before
        // it is added.
        CrossStandIn selected = new CrossStandIn(0, 0).start();
        addStandIn(selected);
        // Adding it makes the second display, index 1, the current one, while the popup below
        // opens row 0.
        assertEquals(1, Globals.com.currentDisplay);
        openBrightness(); // of the first display
        bar(12).seeker.setProgress(4);
        // The port is kept so the first display can come back on the address its row already
        // holds.
        int port = standIn.server.getLocalPort();
        standIn.close(); // the edited display off
        menu(R.id.action_send);
        // The first send fails with NoRespone; the retry must still reach the display being
        // edited, not Globals.com.currentDisplay.
        waitForDialog(Localization.GetErrorText(Localization.Error.NoRespone));
        standIn = new CrossStandIn(port, 0).start(); // and on again
        menu(R.id.action_send);
        waitForToast(Label.BrightnessSettingsHasBeenSent);
        assertEquals(4, standIn.config[CrossStandIn.BRIGHTNESS + 12]);
        assertEquals(3, selected.config[CrossStandIn.BRIGHTNESS + 12]);
        selected.close();
    }

    @Test
    public void aDisplayNeverSynchronisedAsksForASynchronise() throws Exception {
        // A display saved after its device check, before any synchronise: its brightness mode is None.
        restartWithUnsynchronisedDisplay(standIn.server.getLocalPort());
        openRowPopup(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonBrightness).performClick();
        waitForDialog(label(Label.SynchronizeWithCross));
        // No brightness screen is started; null means no start was recorded.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aSensorCurveBuiltInCodeTakesItsLabels() {
        // A MultiSeekbar made in code, without XML attributes, must still hold its four values and
        // show the text set on it.
        MultiSeekbar curve = new MultiSeekbar(activity);
        curve.setTextLeft("%");
        assertEquals(4, curve.getValues().length);
        assertTrue(contains(curve, "%"));
    }
}
