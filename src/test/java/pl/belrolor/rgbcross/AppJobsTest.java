/*
 * Drives the main screen through Robolectric to check the app-wide jobs. It covers switching the
 * language, which relabels widgets and saves the choice, and the tutorial, both on a first start
 * and from the drawer. It also covers the About screen, the connection dialog with Wi-Fi and with
 * no network, and the slow-sending setting. Each test acts through the JobHarness helpers on the
 * shared activity and reads the static Localization and Globals, so a language or setting changed
 * in one step is seen by the later steps of that test. Screens the main activity starts are built
 * by hand from the intent it recorded, since Robolectric only records a start.
 */
package pl.belrolor.rgbcross;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Movie;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;

import pl.belrolor.rgbcross.Localization.Capitalize;
import pl.belrolor.rgbcross.Localization.Label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app-wide jobs: language, tutorial, About, connection info and settings. */
@Config(shadows = AppJobsTest.ShadowGifMovie.class)
public class AppJobsTest extends JobHarness {
    /** Robolectric decodes no GIF; the tutorial's animated pages get a Movie whose natives return 0. */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        /**
         * Any stream yields a Movie built by reflection on its constructor that takes a long
         * handle, so no GIF bytes are read and every animated page gets an object that is not
         * null.
         */
        @Implementation
        protected static Movie decodeStream(InputStream is) {
            return ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }
    }

    /**
     * Expected texts come from Localization.GetLabelText itself, so the assertions hold for
     * whichever language it answers in at the moment of the call.
     */
    static String label(Label label, Capitalize capitalize) {
        return Localization.GetLabelText(label, capitalize);
    }

    /**
     * Reads the text of a main-activity TextView by id; a view of another type throws
     * ClassCastException, and a missing id ends in a NullPointerException on getText.
     */
    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void languageButtonChangesLabelsAndFlag() throws Exception {
        // Kept from before the tap to prove the label really changed, not only that it matches the
        // Polish text.
        String english = text(R.id.buttonSettings);
        click(R.id.action_lang);
        // The test starts in English, so one tap on the flag must switch to PL.
        assertEquals(Localization.language.PL, Localization.Lang);
        assertFalse(english.equals(text(R.id.buttonSettings)));
        assertEquals(label(Label.Settings, Capitalize.CapitalizeFirst), text(R.id.buttonSettings));
        assertEquals(label(Label.Displays, Capitalize.CapitalizeFirst), text(R.id.textCross));
        assertEquals(label(Label.ShowTutorial, Capitalize.CapitalizeFirst), text(R.id.buttonTutorial));
        assertEquals(label(Label.Skip, Capitalize.CapitalizeAll), text(R.id.buttonSkip));
        assertEquals(label(Label.NoDisplay, Capitalize.CapitalizeFirst), text(R.id.textBackgroundDis));
        MenuItem flag = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_lang);
        assertEquals(label(Label.Language, Capitalize.CapitalizeFirst), flag.getTitle().toString());
        // The flag icon is compared by the resource it was created from, not by its pixels.
        assertEquals(R.mipmap.flag_pl, shadowOf(flag.getIcon()).getCreatedFromResId());
        // The choice is stored as the enum ordinal under the key language; the default of -1 makes
        // a missing key fail the check.
        assertEquals(Localization.language.PL.ordinal(), PreferenceManager.getDefaultSharedPreferences(activity).getInt("language", -1));
    }

    @Test
    public void tutorialOnFirstStartNextDoneAndFromDrawerOverItBackAndSkip() throws Exception {
        // With the stored language removed, the next start counts as a first start, which is
        // expected to open the tutorial.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("language").commit();
        // The shared activity was created before the key was removed, so a new one is built and
        // started without it.
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        View tutorial = activity.findViewById(R.id.tutView);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertTrue(contains(tutorial, label(Label.Welcome, Capitalize.CapitalizeFirst) + "!"));
        // Six taps of Next from page 0 reach pages 1 to 6, so the pager has seven pages and the
        // last tap lands on the page that shows Done.
        for (int page = 1; page < 7; page++) {
            click(R.id.buttonNext);
            // The lambda below needs an effectively final copy of the loop counter.
            final int expected = page;
            // Robolectric draws no frames, so the test runs the pager's scroll step a draw would run.
            waitFor("tutorial page " + page, () -> {
                pager.computeScroll();
                // A page counts as reached when the scroll offset equals the page times the pager
                // width; for example, page 3 of a 480 px pager sits at 1440 px.
                return pager.getScrollX() == expected * pager.getWidth();
            });
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonDone).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonNext).getVisibility());
        click(R.id.buttonDone);
        // Done hides the tutorial with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, tutorial.getVisibility());
        // Finishing the tutorial saves the language key again, and that key is what the
        // first-start check reads.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("language"));

        // Opened from the drawer, the tutorial must draw over the open drawer and start again at
        // page 0.
        DrawerLayout drawer = openDrawer();
        click(R.id.buttonTutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertTrue(drawsOverTheDrawer(tutorial));
        assertEquals(0, pager.getCurrentItem());
        // Back closes only the tutorial; the drawer stays open beneath it.
        activity.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, tutorial.getVisibility());
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        click(R.id.buttonTutorial);
        // Skip hides the tutorial just as Back does.
        click(R.id.buttonSkip);
        assertEquals(View.INVISIBLE, tutorial.getVisibility());
    }

    @Test
    public void aboutShowsMakerVersionAndRights() {
        click(R.id.buttonAbout);
        // The main activity only records the start of About; the screen is then built from that
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity about = Robolectric.buildActivity(ActivityAbout.class, intent).setup().get();
        assertEquals(label(Label.PolishManufacturer, Capitalize.AsIs), ((TextView) about.findViewById(R.id.textTop)).getText().toString());
        // The version text is compared literally, so this line must change whenever the shown
        // version changes.
        assertEquals("1.13", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
        assertEquals(label(Label.AllRightsReserved, Capitalize.AsIs), ((TextView) about.findViewById(R.id.textRights)).getText().toString());
    }

    @Test
    public void connectionInfoShowsNetworkIpAndSignal() throws Exception {
        // Granted before the tap because Android ties reading the Wi-Fi name to the location
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as the active, connected network; with no active network the dialog shows
        // WifiOffOrNoSignal instead, as the next test checks.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CrossNet");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        click(R.id.buttonConnectionInfo);
        Dialog dialog = waitForDialog(label(Label.ConnectionInformation, Capitalize.CapitalizeFirst));
        assertTrue(contains(dialog.getWindow().getDecorView(), "CrossNet"));
        assertTrue(contains(dialog.getWindow().getDecorView(), label(Label.YourIP, Capitalize.AsIs) + ": 192.168.1.23"));
        // The expected signal label is found by its offset from VeryWeak:
        // calculateSignalLevel(-50, 4) gives level 3 of 0 to 3, because -50 dBm is above the
        // strongest threshold, so the labels after VeryWeak must follow in rising order.
        assertTrue(contains(dialog.getWindow().getDecorView(), label(Label.SignalStrenght, Capitalize.AsIs) + ": "
                + label(Label.values()[Label.VeryWeak.ordinal() + WifiManager.calculateSignalLevel(-50, 4)], Capitalize.CapitalizeFirst)));
    }

    @Test
    public void connectionInfoWithoutWifi() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection of any kind.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.buttonConnectionInfo);
        Dialog dialog = waitForDialog(label(Label.ConnectionInformation, Capitalize.CapitalizeFirst));
        assertTrue(contains(dialog.getWindow().getDecorView(), label(Label.WifiOffOrNoSignal, Capitalize.AsIs)));
    }

    @Test
    public void settingsSlowSendingAndFirmwareInDrawerRow() throws Exception {
        addStandIn();
        String ip = label(Label.IP, Capitalize.CapitalizeAll) + ": 127.0.0.1";
        String firmware = label(Label.Firmware, Capitalize.CapitalizeFirst) + ": 1.30";
        // The first display row shows its IP from the start, but the firmware only once slow
        // sending is on.
        assertTrue(contains(row(R.id.listDisplays, 0), ip));
        assertFalse(contains(row(R.id.listDisplays, 0), firmware));
        click(R.id.buttonSettings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PreferenceActivity settings = Robolectric.buildActivity(ActivityUserSettings.class, intent).setup().get();
        ListView list = settings.getListView();
        // Position 3 of the settings list is the slow-sending switch, and tapping it toggles the
        // switch; position 4 opens a list of choices in a dialog.
        assertEquals(label(Label.SlowSending, Capitalize.CapitalizeFirst), ((Preference) list.getItemAtPosition(3)).getTitle());
        shadowOf(list).performItemClick(3);
        shadowOf(list).performItemClick(4);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second choice is picked and then confirmed with the positive button.
        shadowOf(choices.getListView()).performItemClick(1);
        click(choices, DialogInterface.BUTTON_POSITIVE);
        // The settings screen is finished by hand and its result handed back, since Robolectric
        // returns no result by itself; the main screen must refresh the rows even on
        // RESULT_CANCELED.
        settings.finish();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(Globals.SlowSending);
        assertTrue(contains(row(R.id.listDisplays, 0), ip));
        assertTrue(contains(row(R.id.listDisplays, 0), firmware));
    }
}
