/*
 * Drives ActivityMain through the JobHarness helpers against the display object standIn, then
 * checks Globals.com, dialogs, toasts and the tile grid. Most tests first call addStandIn to get
 * one selected display. Discovery tests first call restartFindingOnWifi so the restarted app reads
 * the discovery setting. first and tiles find views in the built layout. Fields of standIn are
 * changed under its lock, the same lock the waits use to read them.
 */
package pl.belrolor.rgbcross;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Displays and spots, end to end against the stand-in. */
public class DisplaysTest extends JobHarness {
    /** The first view of this class in the tree under view. */
    static <T extends View> T first(View view, Class<T> type) {
        // Depth-first search that checks a view before its children and returns null when nothing
        // matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // A view that is not a ViewGroup ends the loop at once, so leaves are never searched for
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tile grid of the composition fragment. */
    RecyclerView tiles() {
        // The view with id rclv may itself be the RecyclerView or contain it, and first handles
        // both cases.
        return first(activity.findViewById(R.id.rclv), RecyclerView.class);
    }

    void clickInPopup(int id) {
        // The latest dialog is the row popup opened just before. idle runs the work the click
        // posts.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    @Test
    public void addByIpChecksAddsAndSynchronises() throws Exception {
        // After adding, there is one module, it is selected at index 0, and its first card is OFF.
        addStandIn();
        assertEquals(1, Globals.com.modules.size());
        assertEquals(0, Globals.com.currentDisplay);
        assertEquals("OFF", Globals.com.modules.get(0).CComp.cards.get(0).title);
    }

    /** The discovery setting pointed at the stand-in, read when the app starts; Wi-Fi on. */
    void restartFindingOnWifi() {
        // commit writes synchronously, so the values are stored before restart reads them.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("discoveryIP", "127.0.0.1")
                .putInt("discoveryPort", standIn.udp.getLocalPort()).commit();
        restart();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set after the restart, on the new activity's ConnectivityManager, so the search sees a
        // connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void findListsTheDisplaysAddsTheCheckedThenSelectShowsCards() throws Exception {
        restartFindingOnWifi();
        // The display added here still appears in the found list, and adding it again creates a
        // second module at index 1.
        addStandIn();

        click(R.id.buttonFind);
        Dialog found = waitForDialog(label(Localization.Label.DisplaysFound));
        ListView list = first(found.getWindow().getDecorView(), ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(contains(list.getChildAt(0), Localization.GetDevName(Localization.DevName.Mn5G)));
        assertTrue(contains(list.getChildAt(0), "127.0.0.1"));
        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        click(found, DialogInterface.BUTTON_POSITIVE);

        // added to the drawer and selected; it has no cards yet, so the app offers to synchronise
        assertEquals(2, Globals.com.modules.size());
        assertEquals(1, Globals.com.currentDisplay);
        assertTrue(contains(row(R.id.listDisplays, 1), "127.0.0.1"));
        // Declining the offer to synchronise leaves the empty background shown.
        click(waitForDialog(label(Localization.Label.NoCompositionInformation)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.findViewById(R.id.textBackground).isShown());

        // select the first display: its cards in the tile grid
        row(R.id.listDisplays, 0).performClick();
        // Waits until the tile grid holds the first display's six cards.
        waitFor("the cards", () -> tiles().getAdapter().getItemCount() == 6);
        assertEquals(0, Globals.com.currentDisplay);
        assertTrue(contains(tiles().findViewHolderForAdapterPosition(1).itemView, Localization.GetSpotTitle("open")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Localization.GetLabelText(Localization.Label.Set2, Localization.Capitalize.AsIs)));
    }

    @Test
    public void displaysFoundAfterTheScreenClosedLeaveLaterDialogsShown() throws Exception {
        restartFindingOnWifi();
        // Clicked directly, without idle, so the activity finishes before the search answers.
        activity.findViewById(R.id.buttonFind).performClick();
        activity.finish(); // Back before the answer
        // Reads the private static visibleDialog by reflection until the progress dialog is no
        // longer marked visible.
        waitFor("the search to end", () -> ReflectionHelpers.getStaticField(DialogMgr.class, "visibleDialog") != DialogMgr.VisibleDialog.Progress);
        idle();

        // A new activity must still be able to add a display, and the list must hold only the one
        // added here.
        controller = Robolectric.buildActivity(ActivityMain.class).setup(); // the app opened again
        activity = controller.get();
        idle();
        addStandIn();
        assertEquals(1, Globals.com.modules.size());
    }

    @Test
    public void aProtocol5DisplaySynchronises() throws Exception {
        // The existing comments pair byte 5 of the identity with firmware: 25 gives protocol 5,
        // and 15 below gives protocol 3.
        standIn.identity[5] = 25; // firmware 1.25
        addStandIn();
        assertEquals(5, Globals.com.modules.get(0).protocolVersion);
        assertEquals(6, tiles().getAdapter().getItemCount());
        assertTrue(contains(tiles().findViewHolderForAdapterPosition(1).itemView, Localization.GetSpotTitle("open")));
    }

    @Test
    public void aProtocol3DisplaySynchronises() throws Exception {
        standIn.identity[5] = 15; // firmware 1.15
        addStandIn();
        assertEquals(3, Globals.com.modules.get(0).protocolVersion);
        assertEquals(6, tiles().getAdapter().getItemCount());
        assertTrue(contains(tiles().findViewHolderForAdapterPosition(1).itemView, Localization.GetSpotTitle("open")));
    }

    @Test
    public void aSelectionPastTheReloadedDisplaysHasNoComposition() throws Exception {
        addStandIn();
        // Only one module exists, so index 1 points past the list and the mode must be NoComp.
        Globals.com.currentDisplay = 1; // the second of two displays, then the list read again with one
        assertEquals(Localization.displayMode.NoComp, Globals.GetCurrentModuleMode());
    }

    @Test
    public void renameFromTheRowPopup() throws Exception {
        addStandIn();
        openRowPopup(0);
        clickInPopup(R.id.buttonRename);
        Dialog dialog = waitForDialog(label(Localization.Label.DisplayLabel));
        first(dialog.getWindow().getDecorView(), EditText.class).setText("Hall");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hall", Globals.com.modules.get(0).GetStringName());
        assertTrue(contains(row(R.id.listDisplays, 0), "Hall"));
    }

    @Test
    public void synchroniseBringsTheDisplaysCards() throws Exception {
        addStandIn();
        synchronized (standIn) {
            // Spot 3 is renamed on the display before synchronising, and after the download card 3
            // carries the new title.
            standIn.spots.get(3).name = "apteka";
        }
        openRowPopup(0);
        clickInPopup(R.id.buttonSynchronize);
        click(waitForDialog(label(Localization.Label.DownloadCompositionForDisplay)), DialogInterface.BUTTON_POSITIVE);
        Dialog info = waitForDialog(label(Localization.Label.CompositionInformation));
        // "1.30" is the firmware standIn reports by default.
        assertTrue(contains(info.getWindow().getDecorView(), label(Localization.Label.Firmware) + ": 1.30"));
        click(info, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("apteka", Globals.com.modules.get(0).CComp.cards.get(3).title);
        assertTrue(contains(tiles().findViewHolderForAdapterPosition(3).itemView, Localization.GetSpotTitle("apteka")));
    }

    @Test
    public void deleteFromTheRowPopup() throws Exception {
        addStandIn();
        openRowPopup(0);
        clickInPopup(R.id.buttonDelete);
        click(waitForDialog(label(Localization.Label.DeleteDisplayFromList)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Globals.com.modules.size());
        // -1 means no display is selected.
        assertEquals(-1, Globals.com.currentDisplay);
        assertEquals(0, first(activity.findViewById(R.id.listDisplays), RecyclerView.class).getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.textBackgroundDis).isShown());
    }

    @Test
    public void detailsOpenTheExpandablePanelOverTheDrawer() throws Exception {
        addStandIn();
        DrawerLayout drawer = openDrawer();
        openRowPopup(0);
        clickInPopup(R.id.buttonDispDetails);
        View details = activity.findViewById(R.id.layDetails);
        assertTrue(details.isShown());
        // The details panel must be drawn over the open drawer, and Back must close only the
        // panel.
        assertTrue(drawsOverTheDrawer(details));
        ExpandableListView list = activity.findViewById(R.id.expandableList);
        assertTrue(contains(list, label(Localization.Label.CompositionVersion) + ": 1.30"));
        assertTrue(contains(list, label(Localization.Label.Firmware) + ": 1.30"));
        // A ListView creates child views only for visible rows, so the last rows are selected
        // first so that contains can find them.
        list.setSelection(list.getCount() - 1); // scrolled to the module's lines
        idle();
        assertTrue(contains(list, Localization.GetLabelText(Localization.Label.IP, Localization.Capitalize.CapitalizeAll) + ": 127.0.0.1"));
        activity.onBackPressed();
        idle();
        assertFalse(details.isShown());
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void dateAndTimeReachTheDisplay() throws Exception {
        addStandIn();
        openRowPopup(0);
        clickInPopup(R.id.buttonDateTime);
        // Waits until the dialog is both the right type and showing, because its button can only
        // be clicked once it is shown.
        waitFor("the date and time dialog", () -> ShadowDialog.getLatestDialog() instanceof DateTimeDialog
                && ShadowDialog.getLatestDialog().isShowing());
        DateTimeDialog dialog = (DateTimeDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonPositive).performClick();
        waitFor("the date and time on the display", () -> {
            synchronized (standIn) {
                return standIn.dateTime != null;
            }
        });
        String set = label(Localization.Label.DateAndTimeSet);
        waitFor("the toast", () -> set.equals(ShadowToast.getTextOfLatestToast()));
        Calendar now = Calendar.getInstance();
        // The display receives the year as two digits and the month counted from 1. Calendar
        // counts months from 0, so March (2) must arrive as 3.
        assertEquals(now.get(Calendar.YEAR) % 100, standIn.dateTime[3]);
        assertEquals(now.get(Calendar.MONTH) + 1, standIn.dateTime[4]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), standIn.dateTime[5]);
        // closed: no send target left, and its clock no longer ticks
        assertFalse(dialog.isShowing());
        assertEquals(-1, Globals.com.currentDisplaySend);
        // Reads the dialog's private handler and runnable by reflection to check that no clock
        // update is still queued.
        Handler clock = ReflectionHelpers.getField(dialog, "mHandler");
        assertFalse(clock.hasCallbacks(ReflectionHelpers.getField(dialog, "mUpdate")));
    }

    @Test
    public void aSecondWaitOverTheDateAndTimeDialogClosesWithTheFirst() throws Exception {
        addStandIn();
        openRowPopup(0);
        clickInPopup(R.id.buttonDateTime);
        waitFor("the date and time dialog", () -> ShadowDialog.getLatestDialog() instanceof DateTimeDialog);
        // Two shows followed by one hide must leave no SimpleProgressDialog showing.
        DialogMgr.ShowSimpleProgressDialog(activity);
        DialogMgr.ShowSimpleProgressDialog(activity);
        DialogMgr.HideSimpleProgressDialog();
        idle();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof SimpleProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void refreshReadsTheDisplayAgain() throws Exception {
        addStandIn();
        synchronized (standIn) {
            // Making spot 2 current on the display should, after the refresh, highlight the close
            // tile with colorAccent.
            standIn.current = 2;
        }
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        String refreshed = label(Localization.Label.ConnectionWithDeviceRefreshed);
        waitFor("the toast", () -> refreshed.equals(ShadowToast.getTextOfLatestToast()));
        // the display's current spot, read again, is the highlighted card
        View close = tiles().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layMain);
        assertEquals(activity.getResources().getColor(R.color.colorAccent), ((ColorDrawable) close.getBackground()).getColor());
    }

    @Test
    public void refreshWithNoDisplaySelected() throws Exception {
        // No display has been added, so the refresh reports DisplayNotSelected.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idle();
        assertEquals(Localization.GetErrorText(Localization.Error.DisplayNotSelected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDisplayThatDoesNotAnswerIsNotAdded() throws Exception {
        int port;
        // Binding to port 0 obtains a free port, and closing the socket leaves nothing listening
        // there, so the display never answers.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        click(R.id.buttonAddManual);
        Dialog dialog = waitForDialog(label(Localization.Label.EnterTheIPNumber));
        // The first child of the custom view holds the IP field followed by the port field.
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("127.0.0.1");
        ((EditText) fields.getChildAt(1)).setText(Integer.toString(port));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitForDialog(Localization.GetErrorText(Localization.Error.NoRespone));
        assertEquals(0, Globals.com.modules.size());
    }

    @Test
    public void aCardListBuiltInCodeTakesAFooter() {
        RecyclerCardListView list = new RecyclerCardListView(activity);
        // The footer value is applied unchanged as the bottom padding of the inner RecyclerView.
        list.setFooter(12);
        assertEquals(12, first(list, RecyclerView.class).getPaddingBottom());
    }
}
