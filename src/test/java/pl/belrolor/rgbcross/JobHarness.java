/*
 * Base class for the Robolectric job tests. Before every test it starts a CrossStandIn server,
 * resets static dialog and composition state, stores English as the chosen language and builds
 * ActivityMain; after every test it closes the server. The helpers drive the app through its own
 * views: taps, dialog buttons and list rows, each followed by idling the main looper. Waits poll
 * against the wall clock because the app talks to the server from its own thread, which the
 * looper's simulated clock does not move. Screens started for a result are built from the recorded
 * intent, and their results are handed back explicitly.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the device stand-in on free loopback ports, ActivityMain started as
 * Android starts it (language chosen, so no tutorial), and waits that run the main looper while
 * the app's network thread works.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobHarness {
    /**
     * A new one is created for each test; its bound port, read through server.getLocalPort(), is
     * what the helpers type into the app.
     */
    CrossStandIn standIn;
    ActivityController<ActivityMain> controller;
    ActivityMain activity;

    @Before
    public void startAppAndStandIn() throws Exception {
        standIn = new CrossStandIn(0, 0);
        standIn.start();
        // Static state can carry over between tests, so it is put back to no visible dialog, no
        // forcing, no composition and the send screen closed before ActivityMain is built.
        ReflectionHelpers.setStaticField(DialogMgr.class, "visibleDialog", DialogMgr.VisibleDialog.None);
        ReflectionHelpers.setStaticField(DialogMgr.class, "allowForcing", false);
        Globals.comp = null;
        Globals.isSendCompositionOpen = false;
        // commit() writes synchronously, so the language is stored before ActivityMain is created
        // below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("language", Localization.language.EN.ordinal()).commit();
        // setup() takes the activity through create, start and resume; the idle after it runs what
        // those callbacks posted.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.close();
    }

    /** Runs what is due on the main looper and lets 50 ms pass. */
    static void idle() {
        // idleFor moves the looper clock forward by 50 ms and runs every task due by then, delayed
        // posts in that window included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper until the condition holds, at most 30 s of real time. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock because the work being waited for runs on real threads,
        // not on the looper.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            // The sleep gives those threads real time between polls; idling alone advances only
            // the simulated clock.
            Thread.sleep(20);
        }
        // One more idle runs any main-thread work still queued after the condition turned true.
        idle();
    }

    /** The newest dialog on screen, once one is showing with this text in it. */
    static Dialog waitForDialog(String text) throws InterruptedException {
        // Only the latest dialog is inspected, so the text must be in the dialog opened last; its
        // title, message and buttons are all searched.
        waitFor("a dialog with \"" + text + "\"", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && contains(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search for a TextView whose text contains the string; Button extends TextView,
     * so button captions match too, and an empty string matches any TextView.
     */
    static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * button is a DialogInterface.BUTTON_ constant; the cast also accepts TimePickerDialog, which
     * extends AlertDialog.
     */
    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String label(Localization.Label label) {
        return Localization.GetLabelText(label, Localization.Capitalize.CapitalizeFirst);
    }

    /** The view of an item of the first RecyclerView inside the view with this id, on a screen. */
    static View item(Activity screen, int listId, int position) {
        // Descends through first children until a RecyclerView is reached; a non-ViewGroup on the
        // way throws ClassCastException.
        View list = screen.findViewById(listId);
        while (!(list instanceof RecyclerView)) {
            list = ((ViewGroup) list).getChildAt(0);
        }
        // findViewHolderForAdapterPosition returns null for a row not laid out, so an off-screen
        // position fails with a NullPointerException.
        return ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The same on the main screen. */
    View row(int listId, int position) {
        return item(activity, listId, position);
    }

    /** Runs the screen that this one started for a result, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
        // Waits for the start request, then takes it off the queue, so a later call sees the
        // following request.
        ShadowActivity shadow = shadowOf(from);
        waitFor(screen.getSimpleName(), () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // Built from the recorded intent, so the new screen gets the extras its starter put in.
        T opened = Robolectric.buildActivity(screen, started.intent).setup().get();
        idle();
        return opened;
    }

    /** Hands a closed screen's result to the screen that started it, as Android does. */
    static void handBack(Activity parent, Activity screen) {
        // receiveResult matches the child's intent to the parent's request and passes the child's
        // result code and data to the parent's onActivityResult.
        shadowOf(parent).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Taps the settings button of a display's drawer row: the popup with the display's actions. */
    void openRowPopup(int position) throws InterruptedException {
        // The popup is recognised by its rename button, so another dialog still showing does not
        // end the wait.
        row(R.id.listDisplays, position).findViewById(R.id.button).performClick();
        waitFor("the display's popup", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.buttonRename) != null);
    }

    /** Opens the drawer as a swipe does. */
    DrawerLayout openDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.main);
        // false skips the animation, so the drawer is open as soon as the call returns.
        drawer.openDrawer(Gravity.LEFT, false);
        idle();
        return drawer;
    }

    /** Whether the view draws over the drawer: a later child of the DrawerLayout's own parent. */
    boolean drawsOverTheDrawer(View view) {
        View drawer = activity.findViewById(R.id.main);
        ViewGroup parent = (ViewGroup) drawer.getParent();
        // A ViewGroup draws later children over earlier ones, so a sibling after the DrawerLayout
        // covers it; a view with another parent gives false.
        return view.getParent() == parent && parent.indexOfChild(view) > parent.indexOfChild(drawer);
    }

    /** Closes ActivityMain and starts it again, as when the app is opened anew. */
    void restart() {
        // The old instance goes through pause, stop and destroy first; the new one is built as in
        // startAppAndStandIn, with the language still stored.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        idle();
    }

    /** Saves a display checked on this port but never synchronised, then opens the app again. */
    void restartWithUnsynchronisedDisplay(int port) throws Exception {
        Module saved = new Module("127.0.0.1", port);
        saved.dev.productID = "Mn5G";
        saved.dev.firmware = new byte[]{1, 30};
        saved.dev.hardware = new byte[]{'H', 'W', '0', '1'}; // the stand-in's
        // Appended after the displays already listed and written out, so it is stored before
        // ActivityMain is rebuilt.
        Globals.com.modules.add(saved);
        Globals.SaveModules(activity);
        restart();
    }

    /**
     * A second stand-in saved as a display never synchronised, and selected after the first row's
     * settings were opened and closed again. The caller closes it.
     */
    CrossStandIn selectUnsynchronisedSecondAfterTheFirstsSettings() throws Exception {
        // Port 0 lets the second server take any free port; start() returns the server, so it
        // chains.
        CrossStandIn second = new CrossStandIn(0, 0).start();
        restartWithUnsynchronisedDisplay(second.server.getLocalPort());
        // Row 1 is the second display, after the one the test added first; choosing it shows the
        // no-composition dialog, closed with its negative button.
        row(R.id.listDisplays, 1).performClick();
        click(waitForDialog(label(Localization.Label.NoCompositionInformation)), DialogInterface.BUTTON_NEGATIVE);
        // The first row's popup is opened and cancelled after the second is selected, so the popup
        // last opened belongs to a row that is not the selected one.
        openRowPopup(0);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        return second;
    }

    /** Confirms the synchronisation that a send asks for, and checks it reached the selected second display. */
    void confirmSynchronisingTheSecond(CrossStandIn second) throws Exception {
        click(waitForDialog(label(Localization.Label.SynchronizeWithDisplay)), DialogInterface.BUTTON_POSITIVE);
        click(waitForDialog(label(Localization.Label.CompositionInformation)), DialogInterface.BUTTON_NEGATIVE);
        // Both asserts check display 1, the selected one, not display 0 whose popup was opened
        // last.
        assertEquals(1, Globals.com.currentDisplay);
        assertTrue(Globals.com.modules.get(1).isSynchronized());
        second.close();
    }

    void addStandIn() throws InterruptedException {
        addStandIn(standIn);
    }

    /**
     * Adds a stand-in by IP and port from the drawer, as the user does, and waits until it is
     * synchronised: the composition information dialog, closed with OK.
     */
    void addStandIn(CrossStandIn device) throws InterruptedException {
        click(R.id.buttonAddManual);
        Dialog dialog = waitForDialog(Localization.GetLabelText(Localization.Label.EnterTheIPNumber, Localization.Capitalize.CapitalizeFirst));
        // The custom view holds one container whose first two children are the IP and port fields,
        // in that order.
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("127.0.0.1");
        ((EditText) fields.getChildAt(1)).setText(Integer.toString(device.server.getLocalPort()));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // That dialog appears once the display is synchronised, so waiting for it waits for the
        // synchronisation.
        click(waitForDialog(Localization.GetLabelText(Localization.Label.CompositionInformation, Localization.Capitalize.CapitalizeFirst)), DialogInterface.BUTTON_NEGATIVE);
    }
}
