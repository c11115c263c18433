/*
 * Round-trips one fully filled display through the storage the app uses. @Before builds a Module
 * with identity, brightness, four spots with a scheduled window, a card selection and a weekly
 * scheduler, saves it with Globals.SaveModules, empties the list and reads it back with
 * FileMgr.readModulesXML; each test compares one part of the loaded copy with the saved one. The
 * last two tests save again on top of that file, once successfully and once with a save that
 * throws.
 */
package pl.belrolor.rgbcross;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A display saved to Modules.xml by Globals.SaveModules and read back by FileMgr.readModulesXML,
 * as the app does between runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesStoreTest {
    /**
     * saved is the object written; loaded is the one readModulesXML rebuilt, the only element of
     * the list after reading.
     */
    private Module saved;
    private Module loaded;

    @Before
    public void saveAndLoad() {
        saved = new Module("127.0.0.1", 2101);
        saved.setName("Front door");
        saved.producer = "RGB";
        saved.productID = "Mn";
        saved.firmware = new byte[]{1, 30};
        saved.productCode = new byte[]{0x12, 0x34, (byte) 0xAB};
        saved.MAC = new byte[]{0, 0x11, 0x22, 0x33, 0x44, 0x55};
        saved.standalone = true;

        saved.brightnessSettings.brightnessMode = Localization.brightness.Weekly;
        // One non-zero cell in the weekly grid, day 3 slot 17, so a copy that drops or moves cells
        // differs.
        saved.brightnessSettings.brightness[3][17] = 9;
        saved.brightnessSettings.brightnessValues = new int[]{1, 5, 9, 15};
        saved.brightnessSettings.brightnessLimits = new int[]{20, 50, 80};

        // The asserts below expect version 105, language EN and one custom spot from these four
        // names.
        String[] names = {"OFF_105_EN", "open_N", "open_F", "custom_1_Hello"};
        for (int i = 0; i < names.length; i++) {
            SpotData spot = new SpotData(i);
            spot.spotName = names[i];
            saved.configuration.spotData.add(spot);
        }
        saved.configuration.spotNumber = saved.configuration.spotCount = names.length;
        SchedulerData window = new SchedulerData();
        // Times are in seconds: 86400 + 8 * 3600 is read back as day 1, 8:00, and 86400 + 18 *
        // 3600 + 30 * 60 as day 1, 18:30.
        window.SetStartTime(86400 + 8 * 3600);
        window.SetEndTime(86400 + 18 * 3600 + 30 * 60);
        window.spotIndexes.add(1);
        saved.configuration.spotData.get(1).scheduleData.add(window);
        saved.CComp.SetCards(saved.configuration);
        // A selection the loaded copy must keep: GetOptionSpotNumber(1) then gives 2 on both.
        saved.CComp.ChangeSelectedOption(1, 1);
        saved.setCurrentSpot(1);

        saved.scheduler = new Scheduler(names.length);
        saved.scheduler.mode = Scheduler.SchedulerMode.schedule;
        // Only days 2 and 4 are changed, and keepsTheScheduler checks each changed field.
        saved.scheduler.days.get(2).hourDay = 7;
        saved.scheduler.days.get(2).minuteDay = 15;
        saved.scheduler.days.get(2).day.add(1);
        saved.scheduler.days.get(2).night.add(0);
        saved.scheduler.days.get(4).periods.get(3).hour = 21;
        saved.scheduler.days.get(4).periods.get(3).spots.add(2);

        // A bare Activity supplies the Context for writing and reading the file.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Globals.com = new Communication();
        Globals.com.modules.add(saved);
        Globals.SaveModules(activity);
        // Emptying the list leaves readModulesXML as the only source of what is checked; its true
        // result and the size of 1 are asserted.
        Globals.com.modules = new ArrayList<>();
        assertTrue(FileMgr.readModulesXML(activity));
        assertEquals(1, Globals.com.modules.size());
        loaded = Globals.com.modules.get(0);
    }

    @Test
    public void keepsTheModulesIdentity() {
        assertEquals("Front door", loaded.Name);
        assertEquals("RGB", loaded.producer);
        assertEquals("Mn", loaded.productID);
        assertArrayEquals(saved.firmware, loaded.firmware);
        assertArrayEquals(saved.productCode, loaded.productCode);
        assertArrayEquals(saved.MAC, loaded.MAC);
        assertEquals("127.0.0.1", loaded.ip);
        assertEquals(2101, loaded.port);
        assertTrue(loaded.standalone);
    }

    @Test
    public void keepsTheBrightness() {
        assertEquals(Localization.brightness.Weekly, loaded.brightnessSettings.brightnessMode);
        // All seven day rows are compared, not only day 3 where the 9 was set.
        for (int day = 0; day < 7; day++) {
            assertArrayEquals(saved.brightnessSettings.brightness[day], loaded.brightnessSettings.brightness[day]);
        }
        assertArrayEquals(new int[]{1, 5, 9, 15}, loaded.brightnessSettings.brightnessValues);
        assertArrayEquals(new int[]{20, 50, 80}, loaded.brightnessSettings.brightnessLimits);
    }

    @Test
    public void keepsTheCardsAndTheSelections() {
        assertEquals(105, loaded.CComp.version);
        assertEquals(Localization.language.EN, loaded.CComp.lang);
        assertEquals(1, loaded.getCurrentSpot());
        assertEquals(saved.CComp.cards.size(), loaded.CComp.cards.size());
        for (int i = 0; i < saved.CComp.cards.size(); i++) {
            SpotGroup expected = saved.CComp.GetCard(i);
            SpotGroup actual = loaded.CComp.GetCard(i);
            assertEquals(expected.title, actual.title);
            assertEquals(expected.editable, actual.editable);
            assertEquals(expected.rewritable, actual.rewritable);
            assertEquals(expected.position, actual.position);
            assertEquals(expected.options.size(), actual.options.size());
            for (int j = 0; j < expected.options.size(); j++) {
                assertEquals(expected.options.get(j).title, actual.options.get(j).title);
                assertEquals(expected.options.get(j).spotNumber, actual.options.get(j).spotNumber);
            }
        }
        assertEquals(2, loaded.GetOptionSpotNumber(1));
        assertEquals(1, loaded.CComp.getCustomCount());
    }

    @Test
    public void keepsTheScheduler() {
        assertEquals(Scheduler.SchedulerMode.schedule, loaded.scheduler.mode);
        assertEquals(7, loaded.scheduler.days.get(2).hourDay);
        assertEquals(15, loaded.scheduler.days.get(2).minuteDay);
        assertEquals(Arrays.asList(1), loaded.scheduler.days.get(2).day);
        assertEquals(Arrays.asList(0), loaded.scheduler.days.get(2).night);
        assertEquals(21, loaded.scheduler.days.get(4).periods.get(3).hour);
        assertEquals(Arrays.asList(2), loaded.scheduler.days.get(4).periods.get(3).spots);

        // The window added to spot 1, now as day, hour and minute, traced at SetStartTime above.
        SchedulerData window = loaded.configuration.spotData.get(1).scheduleData.get(0);
        assertEquals(Arrays.asList(1, 8, 0, 1, 18, 30), Arrays.asList(window.startDay, window.startHour,
                window.startMinute, window.endDay, window.endHour, window.endMinute));
        assertEquals(Arrays.asList(1), window.spotIndexes);
    }

    @Test
    public void keepsTheDevicesProtocolAndANegativeLimit() {
        Module display = new Module("127.0.0.1", 2102);
        display.dev.protocol = 16;
        display.brightnessSettings.brightnessMode = Localization.brightness.Daily;
        // a limit byte above 127, sign-extended as setBrightness(reply) stores it
        display.brightnessSettings.brightnessLimits = new int[]{20, 50, (byte) 200};
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Globals.com.modules.add(display);
        Globals.SaveModules(activity);
        assertTrue(FileMgr.readModulesXML(activity));
        // Index 1, because after @Before the list already holds the reloaded first display.
        Module loaded = Globals.com.modules.get(1);
        assertEquals(16, loaded.dev.protocol);
        // (byte) 200 is 200 - 256 = -56, and the stored limit comes back as -56.
        assertArrayEquals(new int[]{20, 50, -56}, loaded.brightnessSettings.brightnessLimits);
    }

    @Test
    public void aSaveThatFailsKeepsTheSavedFile() {
        Module unnamed = new Module("127.0.0.1", 2103);
        // A null name makes SaveModules throw; the catch lets the test go on to read the file.
        unnamed.setName(null);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Globals.com.modules.add(unnamed);
        try {
            Globals.SaveModules(activity);
        } catch (RuntimeException e) {
            // the serializer refuses the null name
        }
        Globals.com.modules = new ArrayList<>();
        // The file still holds only the display saved in @Before, so the failed save left it as it
        // was.
        assertTrue(FileMgr.readModulesXML(activity));
        assertEquals(1, Globals.com.modules.size());
        assertEquals("Front door", Globals.com.modules.get(0).Name);
    }
}
