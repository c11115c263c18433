/*
 * Drives ActivityScheduler, its add-spot and spot-details screens and the main screen's day view
 * against a CrossStandIn, with JobHarness adding the display and handing results between screens.
 * The tests check what the screens show, what the server received after a send, and what survives
 * a reload of the saved displays or a synchronisation. The last two tests work on SegmentedGroup
 * and Module directly, without the screens.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scheduler and today's schedule on the main screen, end to end against the stand-in. The
 * stand-in has firmware 1.30, so the scheduler shows the four periods (Morning, Break, Afternoon,
 * Night); on Monday "open" starts the Morning at 8:00 and "close" the Break at 20:00.
 */
public class SchedulerTest extends JobHarness {
    /**
     * The title text of a row in the list with id rclv, on any screen.
     */
    static String title(Activity screen, int position) {
        return ((TextView) item(screen, R.id.rclv, position).findViewById(R.id.title)).getText().toString();
    }

    /** A period header's start time button. */
    static TextView startTime(Activity screen, int position) {
        return item(screen, R.id.rclv, position).findViewById(R.id.buttonAction);
    }

    /**
     * Uses peek rather than next(), so the request stays queued and the scheduler is built at once
     * without waiting.
     */
    ActivityScheduler openScheduler() {
        click(R.id.buttonScheduler);
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        ActivityScheduler screen = Robolectric.buildActivity(ActivityScheduler.class, intent).setup().get();
        idle();
        return screen;
    }

    /** Taps a period header and sets its start time in the time picker. */
    static void setStartTime(Activity screen, int position, int hour, int minute) {
        // The tap opens a TimePickerDialog; updateTime and its positive button set the time as a
        // user would.
        startTime(screen, position).performClick();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(hour, minute);
        click(clock, DialogInterface.BUTTON_POSITIVE);
    }

    /** Send in the scheduler's menu, up to the "Schedule has been set" toast. */
    static void send(ActivityScheduler screen) throws InterruptedException {
        shadowOf(screen).clickMenuItem(R.id.action_send);
        // Ends when the latest toast reads the ScheduleHasBeenSet label; a toast with other text
        // keeps the wait going.
        waitFor("the schedule set", () -> label(Localization.Label.ScheduleHasBeenSet).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addRetimeAndRemoveInADayAreKept() throws Exception {
        addStandIn();
        ActivityScheduler screen = openScheduler();
        // Monday's list: the Morning header at 0, open at 1, the Break header at 3.
        assertEquals(label(Localization.Label.Morning), title(screen, 0));
        assertEquals(Localization.GetSpotTitle("open"), title(screen, 1));
        assertEquals(label(Localization.Label.Break), title(screen, 3));

        screen.spinnerDays.setSelection(2); // Wednesday: four empty periods
        idle();
        item(screen, R.id.rclv, 1).findViewById(R.id.buttonImage).performClick(); // the Morning's "+"
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        // The add request names day 2, time 0 and new mode.
        assertEquals(2, request.getIntExtra("day", -1));
        assertEquals(0, request.getIntExtra("time", -1));
        assertTrue(request.getBooleanExtra("newMode", false));
        ActivityAddSchedulerSpot picker = Robolectric.buildActivity(ActivityAddSchedulerSpot.class, request).setup().get();
        idle();
        item(picker, R.id.rclv, 2).findViewById(R.id.checkBox).performClick(); // close
        item(picker, R.id.rclv, 3).findViewById(R.id.checkBox).performClick(); // duty
        picker.findViewById(R.id.fabAddSpot).performClick();
        // The two checked spots land under the Morning, close at row 1 and duty at row 2.
        handBack(screen, picker);
        assertEquals(Localization.GetSpotTitle("close"), title(screen, 1));
        assertEquals(Localization.GetSpotTitle("duty"), title(screen, 2));

        setStartTime(screen, 0, 7, 30);
        assertTrue(startTime(screen, 0).getText().toString().contains("7:30"));
        item(screen, R.id.rclv, 1).findViewById(R.id.buttonImage).performClick(); // close's remove icon
        idle();
        // With close removed, duty moves up to row 1.
        assertEquals(Localization.GetSpotTitle("duty"), title(screen, 1));
        screen.onBackPressed();
        // Going back hands the scheduler's result to ActivityMain; the reload below then finds the
        // edits.
        handBack(activity, screen);

        // Emptying the list and reading the file shows the edits were saved, not only kept in
        // memory.
        Globals.com.modules = new ArrayList<>();
        assertTrue(FileMgr.readModulesXML(activity)); // the displays as the app reads them when it starts again
        screen = openScheduler();
        screen.spinnerDays.setSelection(2);
        idle();
        assertTrue(startTime(screen, 0).getText().toString().contains("7:30"));
        assertEquals(Localization.GetSpotTitle("duty"), title(screen, 1));
        assertEquals(9, screen.rclv.getAdapter().getItemCount()); // four headers, four "+" rows and duty
    }

    @Test
    public void sendInScheduleModeAndSynchroniseBringsItBack() throws Exception {
        addStandIn();
        ActivityScheduler screen = openScheduler();
        assertEquals(View.VISIBLE, screen.layoutMask.getVisibility()); // the display is in manual mode
        // Segment 0 is schedule mode and removes the mask.
        screen.segmentedGroup.buttons.get(0).performClick();
        waitFor("the list uncovered", () -> screen.layoutMask.getVisibility() == View.GONE);
        setStartTime(screen, 0, 7, 30);

        send(screen);
        // After the send the server is in ScheduleWeek mode with two entries, the first holding
        // the 7:30 start set above.
        assertEquals(Localization.displayMode.ScheduleWeek.ordinal(), standIn.mode);
        assertEquals(2, standIn.schedule.size());
        assertArrayEquals(new byte[]{(byte) 0x80, 1, 0, 1, 7, 30, 0, 1, 20, 0}, standIn.schedule.get(0));
        setStartTime(screen, 0, 9, 0); // kept on the phone only
        screen.onBackPressed();
        handBack(activity, screen);

        // Synchronising from the row's popup downloads the composition, so the server's 7:30
        // replaces the 9:00 kept only on the phone.
        openRowPopup(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSynchronize).performClick();
        click(waitForDialog(label(Localization.Label.DownloadCompositionForDisplay)), DialogInterface.BUTTON_POSITIVE);
        click(waitForDialog(label(Localization.Label.CompositionInformation)), DialogInterface.BUTTON_NEGATIVE);
        ActivityScheduler again = openScheduler();
        // The display is now in schedule mode, so the list is not masked.
        assertEquals(View.GONE, again.layoutMask.getVisibility());
        assertTrue(startTime(again, 0).getText().toString().contains("7:30"));
        assertEquals(Localization.GetSpotTitle("open"), title(again, 1));
    }

    @Test
    public void todaysScheduleOnTheMainScreenThenCustomSpotsAndManualMode() throws Exception {
        // One entry per day, 1 to 7, all alike, set before the display is added so its first
        // synchronisation reads them.
        standIn.mode = Localization.displayMode.ScheduleWeek.ordinal(); // "duty" from 9:15 to 17:00 every day
        standIn.schedule.clear();
        for (byte day = 1; day <= 7; day++) {
            standIn.schedule.add(new byte[]{(byte) 0x80, 3, 0, day, 9, 15, 0, day, 17, 0});
        }
        addStandIn();
        // The main screen shows Scheduler mode and today's periods: the Morning from 9:15 with
        // duty, then the Break.
        assertEquals(label(Localization.Label.Scheduler), ((TextView) activity.findViewById(R.id.textMode)).getText().toString());
        assertEquals(label(Localization.Label.Morning), title(activity, 0));
        assertTrue(startTime(activity, 0).getText().toString().contains("9:15"));
        assertEquals(Localization.GetSpotTitle("duty"), title(activity, 1));
        assertEquals(label(Localization.Label.Break), title(activity, 2));

        ActivityScheduler screen = openScheduler();
        assertEquals(View.GONE, screen.layoutMask.getVisibility());
        screen.buttonCustomEdit.performClick();
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        // The custom edit button starts ActivitySpotDetails with position 5.
        assertEquals(5, request.getIntExtra("position", -1));
        ActivitySpotDetails details = Robolectric.buildActivity(ActivitySpotDetails.class, request).setup().get();
        idle();
        assertEquals("Hello", title(details, 0));
        // Home closes the details, whose result then goes back to the scheduler.
        shadowOf(details).clickMenuItem(android.R.id.home);
        handBack(screen, details);

        // Segment 1 is manual mode and covers the list again.
        screen.segmentedGroup.buttons.get(1).performClick();
        waitFor("the list covered", () -> screen.layoutMask.getVisibility() == View.VISIBLE);
        send(screen);
        // A send in manual mode also closes the scheduler.
        waitFor("the scheduler to close", screen::isFinishing);
        assertEquals(Localization.displayMode.ManualSpots.ordinal(), standIn.mode);
        handBack(activity, screen);
        assertEquals(label(Localization.Label.ManualMode), ((TextView) activity.findViewById(R.id.textMode)).getText().toString());
        // Back on the main screen, manual mode lists the spots with OFF first.
        assertEquals(Localization.GetSpotTitle("OFF"), title(activity, 0));
    }

    @Test
    public void schedulerSynchronisesTheSelectedDisplayNotTheRowLastOpened() throws Exception {
        addStandIn();
        // Display 1 is selected while display 0's popup was the last opened.
        CrossStandIn second = selectUnsynchronisedSecondAfterTheFirstsSettings();

        // Tapping the scheduler with that display selected brings the synchronise question,
        // answered in confirmSynchronisingTheSecond.
        click(R.id.buttonScheduler);
        confirmSynchronisingTheSecond(second);
    }

    @Test
    public void aPeriodEndingBeforeItStartsIsNotSentNorSwitchesTheMode() throws Exception {
        addStandIn();
        ActivityScheduler screen = openScheduler();
        screen.segmentedGroup.buttons.get(0).performClick();
        waitFor("the list uncovered", () -> screen.layoutMask.getVisibility() == View.GONE);
        // Row 3 is the Break header; 6:00 puts its start before the Morning's 8:00.
        setStartTime(screen, 3, 6, 0); // the Break before the Morning at 8:00
        shadowOf(screen).clickMenuItem(R.id.action_send);
        Dialog error = waitForDialog(Localization.GetErrorText(Localization.Error.IncorrectTimeInSchedule));
        assertTrue(contains(error.getWindow().getDecorView(), label(Localization.Label.Error)));
        // The server's second entry still holds its earlier bytes, so nothing was sent.
        assertArrayEquals(new byte[]{(byte) 0x80, 2, 0, 1, 20, 0, 0, 2, 8, 0}, standIn.schedule.get(1));
        // The phone's copy also stays in manual spots mode.
        assertEquals(Localization.displayMode.ManualSpots, Globals.com.modules.get(0).getCompositionMode());
    }

    @Test
    public void removingASpotTakesItsOwnRowAway() throws Exception {
        addStandIn();
        ActivityScheduler screen = openScheduler();
        ArrayList<String> removed = new ArrayList<>();
        // Each row removed while this animator is set records its title.
        DisplaysTest.first(screen.rclv, RecyclerView.class).setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateRemove(RecyclerView.ViewHolder row) {
                removed.add(((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
                return super.animateRemove(row);
            }
        });
        item(screen, R.id.rclv, 1).findViewById(R.id.buttonImage).performClick(); // open's remove icon
        idle();
        // Exactly one row is animated away, and it is open's.
        assertEquals(Arrays.asList(Localization.GetSpotTitle("open")), removed);
        // The Break header moves from row 3 to row 2.
        assertEquals(label(Localization.Label.Break), title(screen, 2));
    }

    @Test
    public void aModeSwitchBuiltInCodeFilledAgainWithFewerSegments() {
        SegmentedGroup group = new SegmentedGroup(activity);
        // Two segments with the second chosen, then refilled with one; selecting 0 must leave
        // segment 0 selected and checked.
        group.addContent(new ArrayList<>(Arrays.asList("A", "B")));
        group.select(1);
        group.addContent(new ArrayList<>(Arrays.asList("C")));
        group.select(0);
        assertEquals(0, group.selected);
        assertTrue(group.buttons.get(0).isChecked());
    }

    @Test
    public void dailyTimesReadFromAProtocol3DisplayAreSentBack() {
        Module module = new Module("127.0.0.1", 2101);
        module.protocolVersion = 3;
        byte[] reply = new byte[10806 + 60 * 2]; // ReturnComp: a whole composition of two spots in Daily mode
        reply[0] = 2;
        reply[2] = 2;
        reply[3] = (byte) Localization.displayMode.Daily.ordinal();
        System.arraycopy(new byte[]{7, 30, 19, 0}, 0, reply, 1028, 4); // spot 0 at 7:30, spot 1 at 19:00
        // Spot 1's hour of 19 shows the times placed at offset 1028 were read.
        module.setCompositionParameters(reply);
        assertEquals(19, module.configuration.getHour(1));
        // The array built for the mode change must carry 7, 30, 19, 0 back in elements 1 to 4.
        int[] changeCompMode = module.getCompositionAsArray();
        assertArrayEquals(new int[]{7, 30, 19, 0}, Arrays.copyOfRange(changeCompMode, 1, 5));
    }
}
