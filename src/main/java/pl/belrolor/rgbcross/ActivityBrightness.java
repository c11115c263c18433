/*
 * Runs the Android screen for editing one module's display brightness: a schedule edited in
 * BrightnessView, kept either once for all days (daily) or once per weekday (weekly), and an
 * ambient-sensor curve edited in MultiSeekbar as display levels separated by ambient limits. The
 * module index comes from the launching intent. The working Brightness object is loaded from
 * Globals.com.modules at that index, then changed in place by the spinners, sliders and menu
 * actions. isBrightnessMenu switches between the two layouts and picks which options menu is
 * inflated. Download and send requests go through Globals.com, whose listener callbacks refill
 * both editors from the module or store the edited settings and persist them.
 */
package pl.belrolor.rgbcross;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.belrolor.multiseekbar.MultiSeek.MultiSeekListener;
import pl.belrolor.multiseekbar.MultiSeekbar;
import pl.belrolor.rgbcross.Communication.CommunicationMiniListener;
import pl.belrolor.rgbcross.Localization.Capitalize;
import pl.belrolor.rgbcross.Localization.CommandSubtype;
import pl.belrolor.rgbcross.Localization.CommandType;
import pl.belrolor.rgbcross.Localization.Label;
import pl.belrolor.rgbcross.Localization.Module;
import pl.belrolor.rgbcross.Localization.SendMode;
import pl.belrolor.rgbcross.Localization.brightness;

import static pl.belrolor.rgbcross.Localization.brightness.Daily;
import static pl.belrolor.rgbcross.Localization.brightness.Weekly;

public class ActivityBrightness extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * Working settings that every edit changes. setupBrightnessView replaces it with the object
     * returned by the module's getBrightness, so anything set on it before that call is lost.
     */
    Brightness bright;
    MultiSeekbar sensorView;
    BrightnessView brightnessView;
    RelativeLayout layoutBrightness;
    RelativeLayout layoutSensor;
    Spinner spinnerMode;
    Spinner spinnerDay;
    TextView textHeader;
    /**
     * True shows layoutBrightness and inflates brightness_bar; false shows layoutSensor and
     * inflates sensor_bar. action_sensor, action_brightness and back flip it.
     */
    boolean isBrightnessMenu = true;
    String headerBrightness;
    String headerSensor;
    /**
     * module stays -1 until loadIntent reads the extra. currentDay indexes bright.brightness,
     * from 0 = Monday to 6 = Sunday, in the order of spinnerDay.
     */
    int module = -1, currentDay = 0;
    /**
     * Set in onCreateOptionsMenu and null until the menu is first created, which setActionCopy
     * checks before touching it.
     */
    private Menu menu;

    private boolean isDaily() {
        return bright.brightnessMode == Daily;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brightness);
        bright = new Brightness();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // loadIntent must run first, because every later step indexes Globals.com.modules by
        // module.
        loadIntent();
        // The spinners must exist before setupBrightnessView, which sets their selection and
        // visibility.
        setupSpinners();
        setHeader();
        this.sensorView = (MultiSeekbar) findViewById(R.id.sensorView);
        // Slider edits write straight into bright's limit and value arrays by position, so those
        // arrays must be the ones installed by setupMultiSeeker or action_default.
        this.sensorView.setMultiSeekListener(new MultiSeekListener() {
            @Override
            public void HorizontalValueChanged(int position, int value) {
                bright.brightnessLimits[position] = value;
            }

            @Override
            public void VerticalValueChanged(int position, int value) {
                bright.brightnessValues[position] = value;
            }
        });
        textHeader = (TextView) findViewById(R.id.textHeader);
        this.brightnessView = (BrightnessView) findViewById(R.id.brightnessView);
        // setupBrightnessView replaces bright, so setupMultiSeeker has to follow it to put the
        // sensor arrays on the new object rather than on the discarded one.
        setupBrightnessView();
        setupMultiSeeker();
        // Replies to requests from this screen arrive through these callbacks; dialog and toast
        // work is posted with runOnUiThread.
        Globals.com.setCommunicationMiniListener(new CommunicationMiniListener() {
            @Override
            public void ShowErrorRequest(final Localization.Error err) {
                ActivityBrightness.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogMgr.ShowErrorDialog(ActivityBrightness.this, Label.Error, err);
                    }
                });
            }

            @Override
            public void ShowSuccessRequest() {
                // Closes the progress dialog opened by the menu request, then refills the schedule
                // and sensor editors from the module's stored settings.
                DialogMgr.HideSimpleProgressDialog();
                reloadBrightnessView();
                setupMultiSeeker();
                ActivityBrightness.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogMgr.ShowToast(ActivityBrightness.this, Localization.GetLabelText(Label.BrightnessSettingsDownloaded, Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void SaveBrightnessRequest() {
                // Stores the edited settings on the module and persists all modules before
                // confirming with a toast.
                Globals.com.modules.get(module).setBrightness(bright);
                Globals.SaveModules(ActivityBrightness.this);
                ActivityBrightness.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogMgr.ShowToast(ActivityBrightness.this, Localization.GetLabelText(Label.BrightnessSettingsHasBeenSent, Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
                    }
                });
            }
        });
        this.layoutBrightness = (RelativeLayout) findViewById(R.id.layoutBrightness);
        this.layoutSensor = (RelativeLayout) findViewById(R.id.layoutSensor);
        // setLang needs brightnessView and sensorView already found, and it fills the header
        // strings that SetHeaderText shows next.
        setLang();
        SetHeaderText();
        // ChangeView needs both layouts found just above.
        ChangeView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so setActionCopy and updateMenuTitles can reach the items; invalidateOptionsMenu
        // brings the code back here after each view switch.
        this.menu = menu;
        if (this.isBrightnessMenu) {
            getMenuInflater().inflate(R.menu.brightness_bar, menu);
            // Copy is visible only in weekly mode.
            setActionCopy();
        } else {
            getMenuInflater().inflate(R.menu.sensor_bar, menu);
        }
        // updateMenuTitles looks items up by id without null checks, so each inflated menu must
        // contain every item it titles.
        updateMenuTitles();

        return true;
    }

    @Override
    public void onBackPressed() {
        // From the sensor view, back returns to the brightness view instead of leaving; only from
        // the brightness view does it exit, through ExitActivity, which stores and saves the
        // settings.
        if (this.isBrightnessMenu) {
            ExitActivity();
        } else {
            this.isBrightnessMenu = !this.isBrightnessMenu;
            SetHeaderText();
            ChangeView();
            // Rebuilds the options menu for the new view through onCreateOptionsMenu.
            invalidateOptionsMenu();
        }
    }

    /**
     * Builds and shows the day-copy dialog on the UI thread. Both spinners list the seven
     * weekdays. On Copy, bright.copyDay copies the from day into the to day, and the editor is
     * redrawn only when the target is the day on screen, e.g. copying Monday (0) onto Wednesday
     * (2) while Wednesday is shown.
     */
    public void ShowButtonDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.popup_copy,
                        (ViewGroup) findViewById(R.id.root));

                TextView textSubtitle = (TextView) layout.findViewById(R.id.textSubtitle);
                textSubtitle.setText(Localization.GetLabelText(Label.CopyBrightness, Capitalize.CapitalizeFirst));

                TextView textFrom = (TextView) layout.findViewById(R.id.textFrom);
                textFrom.setText(Localization.GetLabelText(Label.CopyFrom, Capitalize.CapitalizeFirst) + ":");
                TextView textTo = (TextView) layout.findViewById(R.id.textTo);
                textTo.setText(Localization.GetLabelText(Label.To, Capitalize.CapitalizeFirst) + ":");
                final Spinner spinnerFrom = (Spinner) layout.findViewById(R.id.spinnerFrom);
                spinnerFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Records the chosen index in the adapter's selectedItem field.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        ((CustomAdapter) spinnerFrom.getAdapter()).selectedItem = i;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                final Spinner spinnerTo = (Spinner) layout.findViewById(R.id.spinnerTo);
                spinnerTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        ((CustomAdapter) spinnerTo.getAdapter()).selectedItem = i;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                // This order must match spinnerDay's list, because the positions are used as day
                // indexes.
                ArrayList<String> source = new ArrayList<String>();
                source.add(Localization.GetLabelText(Label.Monday, Capitalize.LowerCase));
                source.add(Localization.GetLabelText(Label.Tuesday, Capitalize.LowerCase));
                source.add(Localization.GetLabelText(Label.Wednesday, Capitalize.LowerCase));
                source.add(Localization.GetLabelText(Label.Thursday, Capitalize.LowerCase));
                source.add(Localization.GetLabelText(Label.Friday, Capitalize.LowerCase));
                source.add(Localization.GetLabelText(Label.Saturday, Capitalize.LowerCase));
                source.add(Localization.GetLabelText(Label.Sunday, Capitalize.LowerCase));

                // Each spinner gets its own adapter, so each keeps its own selectedItem.
                CustomAdapter adapterFrom = new CustomAdapter(ActivityBrightness.this, source, null, null, ActivityBrightness.this.getResources().getDisplayMetrics().density, false, false);
                adapterFrom.setColorStyles(ActivityBrightness.this.getResources().getColor(R.color.background),
                        ActivityBrightness.this.getResources().getColor(R.color.textColorPrimary),
                        ActivityBrightness.this.getResources().getColor(R.color.textColorInactive),
                        ActivityBrightness.this.getResources().getColor(R.color.colorRipple));
                adapterFrom.setTextSize(CustomAdapter.TextSize.NORMAL);
                adapterFrom.setTitlePadding(3);
                spinnerFrom.setAdapter(adapterFrom);

                CustomAdapter adapterTo = new CustomAdapter(ActivityBrightness.this, source, null, null, ActivityBrightness.this.getResources().getDisplayMetrics().density, false, false);
                adapterTo.setColorStyles(ActivityBrightness.this.getResources().getColor(R.color.background),
                        ActivityBrightness.this.getResources().getColor(R.color.textColorPrimary),
                        ActivityBrightness.this.getResources().getColor(R.color.textColorInactive),
                        ActivityBrightness.this.getResources().getColor(R.color.colorRipple));
                adapterTo.setTextSize(CustomAdapter.TextSize.NORMAL);
                adapterTo.setTitlePadding(3);
                spinnerTo.setAdapter(adapterTo);

                DialogMgr.ShowCustomDialog(ActivityBrightness.this, Localization.GetLabelText(Label.Copy, Capitalize.CapitalizeFirst), null,
                        layout, Localization.GetLabelText(Label.Copy, Capitalize.CapitalizeAll), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both spinners list Monday..Sunday, so their positions are day
                                // indexes into brightness.
                                bright.copyDay(spinnerFrom.getSelectedItemPosition(), spinnerTo.getSelectedItemPosition());
                                // Other days are not on screen, so they need no redraw.
                                if (spinnerTo.getSelectedItemPosition() == currentDay) {
                                    setBrightnessView(currentDay);
                                }
                            }
                        }, Localization.GetLabelText(Label.Cancel, Capitalize.CapitalizeFirst), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_download:
                // The reply arrives through ShowSuccessRequest, which hides this progress dialog
                // and reloads both views from the module. A failed request clears the send target,
                // so it is set again before each request.
                Globals.com.currentDisplaySend = module;
                Globals.com.Send(Module.TCP.getValue(), SendMode.TCP, CommandType.ReturnConfig, CommandSubtype.ReturnConfigSimple, null);
                DialogMgr.ShowSimpleProgressDialog(this);
                break;
            case R.id.action_send:
                Globals.com.currentDisplaySend = module;
                // Sends the whole current settings, as the array from bright.getAsArray(), to the
                // module set in currentDisplaySend.
                Globals.com.Send(Module.TCP.getValue(), SendMode.TCP, CommandType.ChangeBrightness, CommandSubtype.None, bright.getAsArray());
                DialogMgr.ShowSimpleProgressDialog(this);
                break;
            case R.id.action_set:
                // Sets one level across the whole schedule on screen.
                alertSingleChoiceItems();
                break;
            case R.id.action_sensor:
                // Switches to the sensor view; action_brightness below switches back. The header,
                // layout and menu are refreshed in that order.
                this.isBrightnessMenu = !isBrightnessMenu;
                SetHeaderText();
                ChangeView();
                invalidateOptionsMenu();
                break;
            case R.id.action_brightness:
                this.isBrightnessMenu = !isBrightnessMenu;
                SetHeaderText();
                ChangeView();
                invalidateOptionsMenu();
                break;
            case R.id.action_copy:
                ShowButtonDialog();
                break;
            case R.id.action_default:
                // Resets the sensor curve to four display levels, 1 to 4, split at ambient limits
                // 25, 50 and 75, one limit fewer than the levels. New arrays are assigned, and the
                // slider listener then writes into these.
                bright.brightnessValues = new int[4];
                bright.brightnessValues[0] = 1;
                bright.brightnessValues[1] = 2;
                bright.brightnessValues[2] = 3;
                bright.brightnessValues[3] = 4;
                bright.brightnessLimits = new int[3];
                bright.brightnessLimits[0] = 25;
                bright.brightnessLimits[1] = 50;
                bright.brightnessLimits[2] = 75;
                // The count passed is the number of levels, 4 here.
                sensorView.setValues(bright.brightnessValues, bright.brightnessLimits, bright.brightnessValues.length);
                break;
            case R.id.action_reverse:
                brightnessView.reverseAutos();
                break;
            case android.R.id.home:
                // The toolbar up arrow behaves like back, including returning from the sensor
                // view.
                onBackPressed();
                break;
            default:
                break;
        }
        // Reports every item as handled, including ids not listed.
        return true;
    }

    /**
     * Puts bright into the module's brightnessSettings field directly, persists the modules, and
     * sets currentDisplaySend to -1 before closing.
     */
    public void ExitActivity() {
        Globals.com.modules.get(module).brightnessSettings = bright;
        Globals.SaveModules(this);
        Globals.com.currentDisplaySend = -1;
        finish();
    }

    /**
     * Exactly one of the two layouts is shown; GONE also takes the hidden one out of layout.
     */
    private void ChangeView() {
        if (this.isBrightnessMenu) {
            this.layoutBrightness.setVisibility(View.VISIBLE);
            this.layoutSensor.setVisibility(View.GONE);
        } else {
            this.layoutBrightness.setVisibility(View.GONE);
            this.layoutSensor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps mode spinner position 0 to Daily and any other position to Weekly.
     */
    private brightness getBrightnessMode() {
        if (spinnerMode.getSelectedItemPosition() == 0) {
            return Daily;
        } else {
            return Weekly;
        }
    }

    /**
     * If the extra is absent, module stays -1. Otherwise Globals.com.currentDisplaySend is pointed
     * at this module for the requests sent from here.
     */
    private void loadIntent() {
        Intent intent = getIntent();
        module = intent.getIntExtra("Module", -1);
        Globals.com.currentDisplaySend = module;
    }

    /**
     * The first day shown is always day 0, which matches currentDay's starting value. In daily
     * mode the day spinner is INVISIBLE rather than GONE, so it keeps its space.
     */
    private void setupBrightnessView() {
        this.bright = Globals.com.modules.get(module).getBrightness();
        // Daily mode uses only brightness[0]. Weekly mode uses one entry per weekday.
        this.brightnessView.setSeekersValues(this, bright.brightness[0]);
        if (isDaily()) {
            this.spinnerDay.setVisibility(View.INVISIBLE);
            // A new selection also runs the mode spinner's listener, which sets brightnessMode and
            // refreshes the copy item.
            this.spinnerMode.setSelection(0);
        } else {
            this.spinnerDay.setVisibility(View.VISIBLE);
            this.spinnerMode.setSelection(1);
        }
    }

    /**
     * Reads levels and limits from the module's brightnessSettings, not from bright. After a
     * download this replaces any sensor edits that were not sent.
     */
    private void setupMultiSeeker() {
        this.bright.brightnessValues = Globals.com.modules.get(module).brightnessSettings.getBrightnessValues();
        this.bright.brightnessLimits = Globals.com.modules.get(module).brightnessSettings.getBrightnessLimits();
        this.sensorView.setValues(bright.brightnessValues, bright.brightnessLimits, bright.brightnessValues.length);
    }

    /**
     * Called from ShowSuccessRequest. The data fields are updated on the calling thread, and the
     * spinner and editor on the UI thread. Any mode other than Daily becomes Weekly. In weekly
     * mode the day shown is the one selected in spinnerDay, e.g. Friday at position 4 shows
     * bright.brightness[4].
     */
    private void reloadBrightnessView() {
        this.bright.brightness = Globals.com.modules.get(module).brightnessSettings.getBrightness();
        this.bright.brightnessMode = Globals.com.modules.get(module).brightnessSettings.brightnessMode == Daily ? Daily : Weekly;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDaily()) {
                    spinnerMode.setSelection(0);
                    brightnessView.setSeekersValues(ActivityBrightness.this, bright.brightness[0]);
                } else {
                    spinnerMode.setSelection(1);
                    brightnessView.setSeekersValues(ActivityBrightness.this, bright.brightness[spinnerDay.getSelectedItemPosition()]);
                }
            }
        });
    }

    /**
     * day comes from spinnerDay or from the copy dialog, so it is 0 to 6.
     */
    private void setBrightnessView(int day) {
        this.brightnessView.setSeekersValues(this, bright.brightness[day]);
    }

    /**
     * Stores the editor's current levels into bright.brightness[day].
     */
    private void getValues(int day) {
        this.bright.brightness[day] = this.brightnessView.getValues();
    }

    private void setupSpinners() {
        spinnerMode = (Spinner) findViewById(R.id.spinnerMode);
        ArrayList<String> source = new ArrayList<String>();
        source.add(Localization.GetLabelText(Label.Daily, Capitalize.LowerCase));
        source.add(Localization.GetLabelText(Label.Weekly, Capitalize.LowerCase));

        CustomAdapter adapter = new CustomAdapter(ActivityBrightness.this, source, null, null, getResources().getDisplayMetrics().density, false, false);
        adapter.setColorStyles(getResources().getColor(R.color.background),
                getResources().getColor(R.color.textColorPrimary), getResources().getColor(R.color.textColorInactive), getResources().getColor(R.color.colorRipple));
        adapter.setTextSize(CustomAdapter.TextSize.LARGE);
        adapter.setTitlePadding(10);
        spinnerMode.setAdapter(adapter);
        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((CustomAdapter) spinnerMode.getAdapter()).selectedItem = i;
                // Position 0 is Daily and 1 is Weekly, in the order of source above.
                if (i == 0) {
                    bright.brightnessMode = Daily;
                    spinnerDay.setVisibility(View.INVISIBLE);
                    // Leaving weekly mode while on another day selects Monday (i is 0 here). That
                    // runs the day listener, which saves the shown day and brings back day 0, the
                    // only one daily mode uses. E.g. with currentDay 3, Thursday's edits go to
                    // brightness[3] and brightness[0] is shown.
                    if (currentDay > 0) {
                        spinnerDay.setSelection(i);
                    }
                } else {
                    bright.brightnessMode = Weekly;
                    spinnerDay.setVisibility(View.VISIBLE);
                }
                // Whether Copy is offered depends on the mode, so the item is refreshed on every
                // change.
                setActionCopy();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerDay = (Spinner) findViewById(R.id.spinnerDay);
        ArrayList<String> sourceDay = new ArrayList<String>();
        sourceDay.add(Localization.GetLabelText(Label.Monday, Capitalize.LowerCase));
        sourceDay.add(Localization.GetLabelText(Label.Tuesday, Capitalize.LowerCase));
        sourceDay.add(Localization.GetLabelText(Label.Wednesday, Capitalize.LowerCase));
        sourceDay.add(Localization.GetLabelText(Label.Thursday, Capitalize.LowerCase));
        sourceDay.add(Localization.GetLabelText(Label.Friday, Capitalize.LowerCase));
        sourceDay.add(Localization.GetLabelText(Label.Saturday, Capitalize.LowerCase));
        sourceDay.add(Localization.GetLabelText(Label.Sunday, Capitalize.LowerCase));

        CustomAdapter adapterDay = new CustomAdapter(ActivityBrightness.this, sourceDay, null, null, getResources().getDisplayMetrics().density, false, false);
        adapterDay.setColorStyles(getResources().getColor(R.color.background),
                getResources().getColor(R.color.textColorPrimary), getResources().getColor(R.color.textColorInactive), getResources().getColor(R.color.colorRipple));
        adapterDay.setTextSize(CustomAdapter.TextSize.LARGE);
        adapterDay.setTitlePadding(10);
        spinnerDay.setAdapter(adapterDay);
        spinnerDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                CustomAdapter adapter = (CustomAdapter) spinnerDay.getAdapter();
                // The order matters: the levels on screen are saved to the old day before the new
                // day is loaded and currentDay moves, and swapping these steps would store them
                // under the new day. The first callback after setup has i and currentDay both 0,
                // so it just stores and redraws Monday.
                getValues(currentDay);
                setBrightnessView(i);
                currentDay = i;
                adapter.selectedItem = i;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Sets the toolbar title; the header text inside the layout is set separately by
     * SetHeaderText.
     */
    public void setHeader() {
        getSupportActionBar().setTitle(Localization.GetLabelText(Label.Brightness, Capitalize.CapitalizeFirst));
    }

    /**
     * Offers Auto and five percentages; OK passes one level to brightnessView.setValues for the
     * whole editor.
     */
    public void alertSingleChoiceItems() {
        final String[] choices = {Localization.GetLabelText(Label.Auto, Capitalize.LowerCase), "100%", "75%", "50%", "25%", "0%"};
        DialogMgr.ShowSingleChoiceDialog(this,
                Localization.GetLabelText(Label.SetValueForAllHours, Capitalize.LowerCase), choices,
                Localization.GetLabelText(Label.Cancel, Capitalize.CapitalizeAll),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, Localization.GetLabelText(Label.OK, Capitalize.CapitalizeAll),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choices map in reverse to levels 5..0; the "Auto" entry (5) is sent as -1
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // E.g. "50%" at position 3 gives 6 - 1 - 3 = 2; "100%" gives 4 and "0%"
                        // gives 0.
                        byte value = (byte) (choices.length - 1 - selectedPosition);
                        if (value == 5) {
                            value = -1;
                        }
                        brightnessView.setValues(ActivityBrightness.this, value);
                    }
                }
        );
    }

    /**
     * Needs setLang to have filled both header strings first.
     */
    private void SetHeaderText() {
        if (this.isBrightnessMenu) {
            this.textHeader.setText(this.headerBrightness);
        } else {
            this.textHeader.setText(this.headerSensor);
        }
    }

    /**
     * Must run after brightnessView and sensorView are found, and before SetHeaderText reads the
     * two header strings.
     */
    private void setLang() {
        this.headerBrightness = Localization.GetLabelText(Label.BrightnessSettings, Capitalize.CapitalizeFirst);
        this.headerSensor = Localization.GetLabelText(Label.SensorSettings, Capitalize.CapitalizeFirst);
        this.brightnessView.setTextAuto(Localization.GetLabelText(Label.Auto, Capitalize.CapitalizeFirst));
        this.sensorView.setTextBottom(Localization.GetLabelText(Label.AmbientBrightness, Capitalize.CapitalizeFirst));
        this.sensorView.setTextLeft(Localization.GetLabelText(Label.DisplayBrightness, Capitalize.CapitalizeFirst));
    }

    /**
     * Does nothing in the sensor view or before the menu exists; onCreateOptionsMenu calls it
     * again once the brightness menu is inflated.
     */
    private void setActionCopy() {
        if (isBrightnessMenu) {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_copy);
                if (bright.brightnessMode == Weekly) {
                    item.setEnabled(true);
                    item.setVisible(true);
                } else {
                    item.setEnabled(false);
                    item.setVisible(false);
                }
            }
        }
    }

    /**
     * Download and Send are titled in both menus; the other items are titled only in the menu of
     * the current view.
     */
    private void updateMenuTitles() {
        menu.findItem(R.id.action_download).setTitle(Localization.GetLabelText(Label.Download, Capitalize.CapitalizeFirst));
        menu.findItem(R.id.action_send).setTitle(Localization.GetLabelText(Label.Send, Capitalize.CapitalizeFirst));

        if (isBrightnessMenu) {
            menu.findItem(R.id.action_copy).setTitle(Localization.GetLabelText(Label.Copy, Capitalize.CapitalizeFirst));
            menu.findItem(R.id.action_sensor).setTitle(Localization.GetLabelText(Label.SensorSettings, Capitalize.CapitalizeFirst));
            menu.findItem(R.id.action_set).setTitle(Localization.GetLabelText(Label.Set, Capitalize.CapitalizeFirst));
            menu.findItem(R.id.action_reverse).setTitle(Localization.GetLabelText(Label.Invert, Capitalize.CapitalizeFirst));
        } else {
            menu.findItem(R.id.action_brightness).setTitle(Localization.GetLabelText(Label.BrightnessSettings, Capitalize.CapitalizeFirst));
            menu.findItem(R.id.action_default).setTitle(Localization.GetLabelText(Label.SetDefault, Capitalize.CapitalizeFirst));
        }
    }
}
