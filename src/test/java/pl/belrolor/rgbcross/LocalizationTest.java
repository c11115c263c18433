/*
 * Checks Localization's text lookups: one label in English and Polish with both capitalization
 * modes, the last Error and DevName constants in both languages, and that each language's label,
 * error and devName arrays hold exactly one entry per enum constant, since the lookups index them
 * by ordinal.
 */
package pl.belrolor.rgbcross;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The label, error and device-name arrays that Localization reads by enum ordinal.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {
    @Before
    public void setUp() {
        // Localization reads its resource arrays through this static context, so it is set before
        // every test.
        Localization.context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Lang is static and seen by later tests, so it goes back to English whatever a test
        // switched it to.
        Localization.Lang = Localization.language.EN;
    }

    @Test
    public void labelInTwoLanguagesAndItsCapitalizeModes() {
        Localization.Lang = Localization.language.EN;
        // CapitalizeAll upper-cases the whole label and CapitalizeFirst only its first letter:
        // CANCEL against Cancel.
        assertEquals("CANCEL", Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll));
        assertEquals("Cancel", Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeFirst));

        Localization.Lang = Localization.language.PL;
        assertEquals("ANULUJ", Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll));
        assertEquals("Anuluj", Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeFirst));
    }

    @Test
    public void lastErrorBeforeNoneAndLastDevNameBeforeUnknown() {
        Localization.Lang = Localization.language.EN;
        // The last constants before None and Unknown are checked, so an array with an entry
        // missing earlier on returns a different text here.
        assertEquals("The display has a different composition mode", Localization.GetErrorText(Localization.Error.DisplayHaveDifferentCompositionMode));
        assertEquals("Mono display 5G", Localization.GetDevName(Localization.DevName.Mn5G));

        Localization.Lang = Localization.language.PL;
        assertEquals("Wyświetlacz ma inny tryb kompozycji", Localization.GetErrorText(Localization.Error.DisplayHaveDifferentCompositionMode));
        assertEquals("Wyświetlacz mono 5G", Localization.GetDevName(Localization.DevName.Mn5G));
    }

    /** A shorter label array shows "ERROR"; a shorter error or devName array throws. */
    @Test
    public void everyLanguageHasOneEntryPerConstant() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] langs = {"EN", "PL", "IT", "ES", "FR", "NL"};
        int[] labels = {R.array.labelEN, R.array.labelPL, R.array.labelIT, R.array.labelES, R.array.labelFR, R.array.labelNL};
        int[] errors = {R.array.errorEN, R.array.errorPL, R.array.errorIT, R.array.errorES, R.array.errorFR, R.array.errorNL};
        int[] devNames = {R.array.devNameEN, R.array.devNamePL, R.array.devNameIT, R.array.devNameES, R.array.devNameFR, R.array.devNameNL};
        for (int i = 0; i < langs.length; i++) {
            // The message names the array and language, such as labelPL, so a failure shows which
            // one is off.
            assertEquals("label" + langs[i], Localization.Label.values().length, res.getStringArray(labels[i]).length);
            assertEquals("error" + langs[i], Localization.Error.values().length, res.getStringArray(errors[i]).length);
            assertEquals("devName" + langs[i], Localization.DevName.values().length, res.getStringArray(devNames[i]).length);
        }
    }
}
