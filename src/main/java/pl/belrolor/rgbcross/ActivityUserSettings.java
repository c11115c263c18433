/*
 * Builds the settings screen in code as one category holding three check boxes and a multi-select
 * list. The preference framework persists each item under its key. A default value applies only
 * until the user first saves a choice.
 */
package pl.belrolor.rgbcross;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.util.HashSet;
import java.util.Set;

import pl.belrolor.rgbcross.Localization.Capitalize;
import pl.belrolor.rgbcross.Localization.Label;

/**
 * Settings screen built in code. The preferences write the default SharedPreferences under the
 * keys and with the defaults that ActivityMain.GetPrefferences reads back when this screen
 * returns.
 */
public class ActivityUserSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localization.GetLabelText(Label.Settings, Capitalize.CapitalizeFirst));
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        // Preferences added to this screen belong to its manager, which lets them save their
        // values under their keys.
        setPreferenceScreen(screen);
        // The category's title stands in for the action bar the app theme leaves out.
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(Localization.GetLabelText(Label.Settings, Capitalize.CapitalizeFirst));
        screen.addPreference(category);

        // These keys must match the keys the values are read back under; renaming one leaves its
        // stored value behind.
        category.addPreference(checkBox("vibrations", Label.Vibrations, true));
        category.addPreference(checkBox("compression", Label.Compression, true));
        category.addPreference(checkBox("slowSend", Label.SlowSending, false));

        // The values are the strings GetPrefferences looks for; only IP is shown by default.
        MultiSelectListPreference info = new MultiSelectListPreference(this);
        info.setKey("displayShortInfo");
        info.setTitle(Localization.GetLabelText(Label.DisplayShortInfo, Capitalize.CapitalizeFirst));
        info.setDialogTitle(info.getTitle());
        info.setEntries(new CharSequence[]{
                Localization.GetLabelText(Label.IP, Capitalize.CapitalizeAll),
                Localization.GetLabelText(Label.Firmware, Capitalize.CapitalizeFirst),
                Localization.GetLabelText(Label.Spot, Capitalize.CapitalizeFirst)});
        // Entry values pair with the entries above by index, so both arrays must keep the same
        // order.
        info.setEntryValues(new CharSequence[]{"IP", "Firmware", "CurrentSpot"});
        Set<String> infoDefault = new HashSet<>();
        infoDefault.add("IP");
        info.setDefaultValue(infoDefault);
        category.addPreference(info);
    }

    /**
     * Creates a check box with a localised title, its key and its first-use default.
     */
    private CheckBoxPreference checkBox(String key, Label label, boolean defaultValue) {
        CheckBoxPreference check = new CheckBoxPreference(this);
        check.setKey(key);
        check.setTitle(Localization.GetLabelText(label, Capitalize.CapitalizeFirst));
        check.setDefaultValue(defaultValue);
        return check;
    }
}
