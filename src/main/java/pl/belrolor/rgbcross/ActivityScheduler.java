/*
 * Lets the user edit the weekly spot schedule of the module selected by
 * Globals.com.currentDisplay, switch it between scheduled and manual mode, and send it to the
 * device. onCreate picks one of two list layouts from the module's firmware bytes: two sections
 * (day and night) or four periods (morning, break, afternoon, night). Each layout builder fills a
 * HeaderListAdapter with action codes that its own click listener switches on. Edits go straight
 * into the shared module model and are saved with Globals.SaveModules. Adding spots is handed to
 * ActivityAddSchedulerSpot and finished in onActivityResult. Time pickers rewrite a section's
 * start time and refresh its header, and the send action checks the schedule before sending, with
 * replies arriving through miniListener.
 */
package pl.belrolor.rgbcross;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements View.OnClickListener only for the custom-spot edit button; the list, spinner and mode
 * switch use anonymous listeners set up in onCreate.
 */
public class ActivityScheduler extends AppCompatActivity implements View.OnClickListener
{
    /**
     * The list's current RVAdapter is read back through rclv to map a clicked position to a spot
     * index or to a section.
     */
    RecyclerCardListView rclv;
    Spinner spinnerDays;
    SegmentedGroup segmentedGroup;
    RelativeLayout layoutMask;

    Toolbar toolbar;
    private Menu menu;

    /**
     * The open time picker, or null; cleared when a time is set or the dialog is cancelled, and
     * dismissed by refreshClock on a configuration change.
     */
    TimePickerDialog timePickerDialog;
    /**
     * Shared scratch calendar: the picker callbacks and both time-string formatters set only its
     * hour and minute, so its date part never matters.
     */
    private Calendar calendar;
    Button buttonCustomEdit;
    /**
     * Kept in a field so onActivityResult can register it again with Globals.com after a child
     * screen returns.
     */
    Communication.CommunicationMiniListener miniListener;

    /**
     * Selects the four-period layout over the two-section one; it stays false when the module
     * reports no firmware bytes.
     */
    boolean newMode = false;

    /**
     * Index into scheduler.days of the weekday shown, from 0 for the first spinner entry (Monday)
     * to 6.
     */
    int day = 0;
    /**
     * Adapter position of the header whose time is being edited, stored by showDateChangeDialog so
     * the picker callback can refresh that row.
     */
    private int positionClock = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);

        // Every later lookup in this screen goes through the same Globals.com.currentDisplay
        // index.
        byte[] firmware = Globals.com.modules.get(Globals.com.currentDisplay).dev.firmware;
        if (firmware != null)
        {
            // The first byte times 100 plus the second is compared with 126: bytes 1 and 26 give
            // 126 and select the four-period layout, while 1 and 25 give 125 and keep the
            // two-section one.
            newMode = (firmware[0] * 100 + firmware[1] >= 126);
        }

        calendar = Calendar.getInstance();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        buttonCustomEdit = (Button)findViewById(R.id.buttonCustomEdit);
        buttonCustomEdit.setText(Localization.GetLabelText(Localization.Label.EditCustomSpots, Localization.Capitalize.CapitalizeFirst));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Localization.GetLabelText(Localization.Label.Scheduler, Localization.Capitalize.CapitalizeFirst));

        // Replies to sendCompositionMode arrive here; dialogs and toasts are posted with
        // runOnUiThread so these callbacks can be invoked from any thread.
        miniListener = new Communication.CommunicationMiniListener()
        {
            @Override
            public void ShowErrorRequest(Localization.Error err)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Globals.VibrationOnClick(ActivityScheduler.this);
                        DialogMgr.ShowDialog(ActivityScheduler.this, Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst),
                                Localization.GetErrorText(err), 0, Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                }, null, null, null, null);
                    }
                });
            }

            @Override
            public void ShowSuccessRequest()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DialogMgr.ShowToast(ActivityScheduler.this, Localization.GetLabelText(Localization.Label.ScheduleHasBeenSet, Localization.Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
                    }
                });

                // After a successful send the screen closes only when the module's composition
                // mode is ManualSpots; in any other mode the user stays here.
                if (Globals.com.modules.get(Globals.com.currentDisplay).getCompositionMode() == Localization.displayMode.ManualSpots)
                {
                    ExitActivity();
                }

            }

            @Override
            public void SaveBrightnessRequest()
            {

            }
        };
        // Registering the listener lets the replies to sendCompositionMode reach this screen.
        Globals.com.setCommunicationMiniListener(miniListener);

        rclv = (RecyclerCardListView) findViewById(R.id.rclv);
        rclv.setOnHeaderClickListener(new RecyclerCardListView.OnHeaderClickListener()
        {
            @Override
            public void onClick(int position, int item)
            {
                // Dividing by 3 maps the header codes 0, 3, 6 and 9 used by the four-period
                // builder to periods 0 to 3. The two-section picker ignores the period and finds
                // the section from the position instead.
                showDateChangeDialog(position, item / 3);
            }
        });
        // Builds the list for day 0; the spinner listener rebuilds it whenever a day is selected.
        setRecyclerAdapter();

        layoutMask = (RelativeLayout) findViewById(R.id.layoutMask);
        layoutMask.setVisibility(View.GONE);

        segmentedGroup = (SegmentedGroup) findViewById(R.id.segmentedGroup);

        ArrayList<String> elements = new ArrayList<>();
        elements.add(Localization.GetLabelText(Localization.Label.Scheduler, Localization.Capitalize.CapitalizeFirst));
        elements.add(Localization.GetLabelText(Localization.Label.ManualMode, Localization.Capitalize.CapitalizeFirst));
        segmentedGroup.addContent(elements);
        // The stored mode's enum ordinal picks the segment, and CheckedChanged maps id 0 back to
        // schedule and any other id to manual. Segment 0 must therefore be the scheduler label and
        // segment 1 manual mode, in the same order as the enum.
        segmentedGroup.select(Globals.com.modules.get(Globals.com.currentDisplay).scheduler.mode.ordinal());
        segmentedGroup.setSegmentedGroupListener(new SegmentedGroup.SegmentedGroupListener()
        {
            @Override
            public void CheckedChanged(int id)
            {
                if (id == 0)
                {
                    Globals.com.modules.get(Globals.com.currentDisplay).scheduler.mode = Scheduler.SchedulerMode.schedule;

                    // Fading out the mask uncovers the schedule list. The mask is set GONE only
                    // when the animation ends, so the fade stays visible.
                    Animation scheduleAnimation = AnimationUtils.loadAnimation(ActivityScheduler.this, R.anim.view_fadeout);

                    layoutMask.startAnimation(scheduleAnimation);
                    scheduleAnimation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            layoutMask.clearAnimation();
                            layoutMask.setVisibility(View.GONE);
                        }
                    });
                }
                else
                {
                    Globals.com.modules.get(Globals.com.currentDisplay).scheduler.mode = Scheduler.SchedulerMode.manual;

                    // For manual mode the mask is made VISIBLE as the fade-in starts and stays
                    // over the schedule list.
                    Animation manualAnimation = AnimationUtils.loadAnimation(ActivityScheduler.this, R.anim.view_fadein);
                    layoutMask.startAnimation(manualAnimation);

                    manualAnimation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            layoutMask.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            layoutMask.clearAnimation();
                        }
                    });
                }
                // Saves the mode right away, whichever segment was chosen.
                Globals.SaveModules(ActivityScheduler.this);
            }
        });

        spinnerDays = (Spinner) findViewById(R.id.spinnerDays);
        spinnerDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ((CustomAdapter) spinnerDays.getAdapter()).selectedItem = position;
                // Switching days rebuilds the whole list from the model for the new day index.
                day = position;
                setRecyclerAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        ArrayList<String> days = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        ArrayList<Integer> iconsNull = new ArrayList<>();
        for (int i = 0; i < 7; ++i)
        {
            // Weekday labels are taken by ordinal offset from Monday, so the seven day labels must
            // follow one another in the Label enum. Spinner position i then equals scheduler.days
            // index i.
            days.add(i, Localization.GetLabelText(Localization.Label.values()[Localization.Label.Monday.ordinal() + i], Localization.Capitalize.LowerCase));
            icons.add(0);
            iconsNull.add(0);
        }

        CustomAdapter customAdapter = new CustomAdapter(this, days, null, null, getResources().getDisplayMetrics().density, false, false);
        customAdapter.addIcons(icons, iconsNull, CustomAdapter.Position.LEFT);
        customAdapter.setColorStyles(getResources().getColor(R.color.background), getResources().getColor(R.color.textColorPrimary), getResources().getColor(R.color.textColorInactive), getResources().getColor(R.color.colorRipple));
        customAdapter.setTextSize(CustomAdapter.TextSize.LARGE);
        customAdapter.setTitlePadding(10);
        spinnerDays.setAdapter(customAdapter);

        // The starting mask state follows the stored mode, with no animation.
        if (Globals.com.modules.get(Globals.com.currentDisplay).scheduler.mode == Scheduler.SchedulerMode.manual)
        {
            layoutMask.setVisibility(View.VISIBLE);
        }
        else
        {
            layoutMask.setVisibility(View.GONE);
        }

        // Below API 21 the edit button's compound drawables are removed.
        if (Build.VERSION.SDK_INT < 21)
        {
            buttonCustomEdit.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A configuration change only dismisses an open time picker; the user has to reopen it
        // from the header.
        refreshClock();
    }

    @Override
    public void onClick(View view)
    {
        // Opens the details of the module's custom card, passing its index as position with
        // animate and allowChange both false. A card index of -1 means there is no such card, and
        // nothing opens.
        if (view.getId() == R.id.buttonCustomEdit)
        {
            int cardIndex =  Globals.com.modules.get(Globals.com.currentDisplay).getCustomCardIndex();
            if (cardIndex != -1)
            {
                Intent intent = new Intent(ActivityScheduler.this, ActivitySpotDetails.class);
                intent.putExtra("position", cardIndex);
                intent.putExtra("animate", false);
                intent.putExtra("allowChange", false);
                // The result comes back in onActivityResult, which registers this screen's
                // listener again and rebuilds the list.
                startActivityForResult(intent, Localization.activities.ButtonEdit.ordinal());
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // The back key and the toolbar home button both just finish the activity; nothing is sent.
        ExitActivity();
    }

    public void ExitActivity()
    {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        getMenuInflater().inflate(R.menu.scheduler_bar, optionsMenu);
        menu = optionsMenu;
        // updateMenuTitles reads the menu field, so it must run after the assignment above.
        updateMenuTitles();
        return true;
    }

    private void updateMenuTitles()
    {
        MenuItem sendItem = menu.findItem(R.id.action_send);
        sendItem.setTitle(Localization.GetLabelText(Localization.Label.Send, Localization.Capitalize.CapitalizeFirst));
    }


    /**
     * Each call builds a new adapter from the model. Rows removed in place earlier are simply
     * absent from the model by now, so the rebuilt list matches them.
     */
    public void setRecyclerAdapter()
    {
        if (newMode)
        {
            setRecyclerAdapterNewSchedule();
        }
        else
        {
            setRecyclerAdapterOldSchedule();
        }
    }


    /**
     * Two-section layout: a Day header, its spots and an add row, then a Night header, its spots
     * and an add row. Codes 3 and 5 mark removable day and night spot rows, 2 and 4 the add rows,
     * and 6 both headers. The last argument is the spot index on spot rows and -1 on every other
     * row.
     */
    public void setRecyclerAdapterOldSchedule()
    {
        final Module currentModule = Globals.com.modules.get(Globals.com.currentDisplay);
        HeaderListAdapter adapter = new HeaderListAdapter();
        adapter.addItem(Localization.GetLabelText(Localization.Label.Day, Localization.Capitalize.CapitalizeFirst),
                getTimeString(day, false),
                0, 6, R.mipmap.day, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

        // Spots are listed in configuration order, and only those checkForDay reports for the
        // selected day.
        for (int i = 0; i < currentModule.configuration.spotCount; ++i)
        {
            if (currentModule.scheduler.days.get(day).checkForDay(i))
            {
                adapter.addItem(currentModule.GetTitle(currentModule.configuration.spotData.get(i).spotName), null, R.mipmap.close, 3, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
            }
        }
        adapter.addItem(null, null, R.mipmap.add, 2, 0, HeaderListAdapter.ContentOrientation.ButtonFill, false, -1);
        adapter.addItem(Localization.GetLabelText(Localization.Label.Night, Localization.Capitalize.CapitalizeFirst),
                getTimeString(day, true),
                0, 6, R.mipmap.night, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

        for (int i = 0; i < currentModule.configuration.spotCount; ++i)
        {
            if (currentModule.scheduler.days.get(day).checkForNight(i))
            {
                adapter.addItem(currentModule.GetTitle(currentModule.configuration.spotData.get(i).spotName), null, R.mipmap.close, 5, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
            }
        }
        adapter.addItem(null, null, R.mipmap.add, 4, 0, HeaderListAdapter.ContentOrientation.ButtonFill, false, -1);
        adapter.clickable = true;

        adapter.highlightColor = getResources().getColor(R.color.colorPrimaryLight);
        adapter.backgroundColor = getResources().getColor(R.color.background);
        adapter.headerColor = getResources().getColor(R.color.colorPrimary);
        adapter.normalTextColor = getResources().getColor(R.color.textColorPrimary);
        adapter.headerTextColor = getResources().getColor(R.color.textColorPrimaryLight);

        RVAdapter rvAdapter = new RVAdapter(this, adapter, new CustomItemClickListener()
        {
            @Override
            public void onItemClick(View v, final int position, int action)
            {
                switch (action)
                {
                    case 2:
                    case 4:
                        Intent intent = new Intent(ActivityScheduler.this, ActivityAddSchedulerSpot.class);
                        intent.putExtra("day", day);
                        // The time extra is 0 for the day add row and 1 for the night add row,
                        // telling the add screen which set to extend.
                        if (action == 4)
                        {
                            intent.putExtra("time", 1);
                        }
                        else
                        {
                            intent.putExtra("time", 0);
                        }

                        startActivityForResult(intent, Localization.activities.AddSpot.ordinal());
                        break;
                    case 3:
                    case 5:
                        final Module currentModule = Globals.com.modules.get(Globals.com.currentDisplay);

                        // spotIndex maps the clicked position to a configuration spot index; -1
                        // marks headers and add rows, which are ignored.
                        int index = rclv.getAdapter().headerListAdapter.spotIndex.get(position);
                        if (index == -1)
                        {
                            break;
                        }

                        // Action 3 removes the spot from the day set and action 5 from the night
                        // set. The change is saved, and then only that row is dropped instead of
                        // rebuilding the list.
                        if (action == 3)
                        {
                            currentModule.scheduler.days.get(day).changeDay(index, false);
                        }
                        else
                        {
                            currentModule.scheduler.days.get(day).changeNight(index, false);
                        }

                        Globals.SaveModules(ActivityScheduler.this);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                rclv.removeHeaderListItem(position);
                            }
                        });
                        break;

                    case 6:
                        // A header tap opens the time picker; the two-section picker ignores the
                        // period 0 passed here.
                        showDateChangeDialog(position, 0);
                    default:
                        break;
                }
            }
        });
        rclv.setAdapter(rvAdapter);
    }

    /**
     * Four-period layout: periods 0 to 3, each shown as a header, its spots and an add row. The
     * codes are chosen so that code divided by 3 is the period and code mod 3 is the row kind: 0
     * header, 1 spot, 2 add. For example, 7 is a spot row of period 2 and 11 is the add row of
     * period 3.
     */
    public void setRecyclerAdapterNewSchedule()
    {
        final Module currentModule = Globals.com.modules.get(Globals.com.currentDisplay);
        HeaderListAdapter adapter = new HeaderListAdapter();
        adapter.addItem(Localization.GetLabelText(Localization.Label.Morning, Localization.Capitalize.CapitalizeFirst),
                getTimeStringNew(day, 0),
                0, 0, R.mipmap.day, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

        for (int i = 0; i < currentModule.configuration.spotCount; ++i)
        {
            if (currentModule.scheduler.days.get(day).checkForPeriod(0, i))
            {
                adapter.addItem(currentModule.GetTitle(currentModule.configuration.spotData.get(i).spotName), null, R.mipmap.close, 1, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
            }
        }
        adapter.addItem(null, null, R.mipmap.add, 2, 0, HeaderListAdapter.ContentOrientation.ButtonFill, false, -1);
        // The break header uses code 3, so it opens the picker for period 1.
        adapter.addItem(Localization.GetLabelText(Localization.Label.Break, Localization.Capitalize.CapitalizeFirst),
                getTimeStringNew(day, 1),
                0, 3, R.mipmap.off, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

        for (int i = 0; i < currentModule.configuration.spotCount; ++i)
        {
            if (currentModule.scheduler.days.get(day).checkForPeriod(1, i))
            {
                adapter.addItem(currentModule.GetTitle(currentModule.configuration.spotData.get(i).spotName), null, R.mipmap.close, 4, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
            }
        }
        adapter.addItem(null, null, R.mipmap.add, 5, 0, HeaderListAdapter.ContentOrientation.ButtonFill, false, -1);

        adapter.addItem(Localization.GetLabelText(Localization.Label.Afternoon, Localization.Capitalize.CapitalizeFirst),
                getTimeStringNew(day, 2),
                0, 6, R.mipmap.day, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

        for (int i = 0; i < currentModule.configuration.spotCount; ++i)
        {
            if (currentModule.scheduler.days.get(day).checkForPeriod(2, i))
            {
                adapter.addItem(currentModule.GetTitle(currentModule.configuration.spotData.get(i).spotName), null, R.mipmap.close, 7, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
            }
        }
        adapter.addItem(null, null, R.mipmap.add, 8, 0, HeaderListAdapter.ContentOrientation.ButtonFill, false, -1);
        adapter.addItem(Localization.GetLabelText(Localization.Label.Night, Localization.Capitalize.CapitalizeFirst),
                getTimeStringNew(day, 3),
                0, 9, R.mipmap.night, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

        for (int i = 0; i < currentModule.configuration.spotCount; ++i)
        {
            if (currentModule.scheduler.days.get(day).checkForPeriod(3, i))
            {
                adapter.addItem(currentModule.GetTitle(currentModule.configuration.spotData.get(i).spotName), null, R.mipmap.close, 10, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
            }
        }
        adapter.addItem(null, null, R.mipmap.add, 11, 0, HeaderListAdapter.ContentOrientation.ButtonFill, false, -1);

        // Both layouts use the same clickability and colour settings.
        adapter.clickable = true;

        adapter.highlightColor = getResources().getColor(R.color.colorPrimaryLight);
        adapter.backgroundColor = getResources().getColor(R.color.background);
        adapter.headerColor = getResources().getColor(R.color.colorPrimary);
        adapter.normalTextColor = getResources().getColor(R.color.textColorPrimary);
        adapter.headerTextColor = getResources().getColor(R.color.textColorPrimaryLight);

        RVAdapter rvAdapter = new RVAdapter(this, adapter, new CustomItemClickListener()
        {
            @Override
            public void onItemClick(View v, final int position, int action)
            {
                int index;
                switch (action)
                {
                    case 2:
                    case 5:
                    case 8:
                    case 11:
                        Intent intent = new Intent(ActivityScheduler.this, ActivityAddSchedulerSpot.class);
                        intent.putExtra("day", day);
                        // Period of the add row: 2 gives 0, 5 gives 1, 8 gives 2 and 11 gives 3.
                        // The newMode extra tells the add screen to work with the four-period
                        // model.
                        intent.putExtra("time", action / 3);
                        intent.putExtra("newMode", true);

                        startActivityForResult(intent, Localization.activities.AddSpot.ordinal());
                        break;
                    case 1:
                    case 4:
                    case 7:
                    case 10:

                        final Module currentModule = Globals.com.modules.get(Globals.com.currentDisplay);
                        // Same position-to-spot mapping as in the two-section layout; rows marked
                        // -1 are skipped.
                        index = rclv.getAdapter().headerListAdapter.spotIndex.get(position);
                        if (index == -1)
                        {
                            break;
                        }

                        // Codes 1, 4, 7 and 10 divided by 3 give periods 0, 1, 2 and 3, matching
                        // the sections the rows were added under.
                        int timeOfDay = action / 3;
                        currentModule.scheduler.days.get(day).removeFromPeriod(timeOfDay, index, false);
                        Globals.SaveModules(ActivityScheduler.this);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The row is removed in place after the model was changed and
                                // saved.
                                rclv.removeHeaderListItem(position);
                            }
                        });
                        break;
                    case 0:
                    case 3:
                    case 6:
                    case 9:
                        // Headers 0, 3, 6 and 9 open the picker for periods 0 to 3.
                        showDateChangeDialog(position, action / 3);
                    default:
                        break;
                }
            }
        });
        rclv.setAdapter(rvAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_send:
                sendCompositionMode();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Any other menu id is also reported as handled.
        return true;
    }

    public void sendCompositionMode()
    {
        // When applyScheduler returns false, an error about an incorrect schedule time is shown
        // and nothing is saved or sent.
        if (!Globals.com.modules.get(Globals.com.currentDisplay).applyScheduler())
        {
            DialogMgr.ShowDialog(ActivityScheduler.this, Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst),
                    Localization.GetErrorText(Localization.Error.IncorrectTimeInSchedule), 0, Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    }, null, null, null, null);

            return;
        }
        // The modules are saved before anything is sent.
        Globals.SaveModules(this);

        // The progress dialog is shown before sending; the reply is delivered to miniListener.
        DialogMgr.ShowSimpleProgressDialog(this);

        // Modules that can use the protocol 6 command get ChangeCompModeV2 with the V2 composition
        // array; all others get ChangeCompMode with the original array.
        if (Globals.com.modules.get(Globals.com.currentDisplay).canUseProtocol6Command())
        {
            Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.DeviceCheck, Localization.CommandSubtype.ChangeCompModeV2, Globals.com.modules.get(Globals.com.currentDisplay).getCompositionAsArrayV2());
        }
        else
        {
            Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.DeviceCheck, Localization.CommandSubtype.ChangeCompMode, Globals.com.modules.get(Globals.com.currentDisplay).getCompositionAsArray());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The spot details screen sets its own mini listener, so this screen's is set again.
        Globals.com.setCommunicationMiniListener(miniListener);
        // RESULT_OK only rebuilds the list from the model; RESULT_FIRST_USER saves the modules
        // first and then rebuilds. Any other result code, such as a cancel, leaves the list as it
        // was.
        switch(resultCode)
        {
            case RESULT_OK:
                setRecyclerAdapter();
                break;
            case RESULT_FIRST_USER:
                Globals.SaveModules(this);
                setRecyclerAdapter();
                break;
        }
    }

    public void showDateChangeDialog(int position, int period)
    {
        // The header position is stored before the picker opens because both picker callbacks
        // refresh that position when a time is set.
        positionClock = position;
        showClock(period);
    }

    public void refreshClock()
    {
        // This only dismisses the dialog; timePickerDialog keeps its reference until a time is set
        // or the dialog is cancelled.
        if (timePickerDialog != null)
        {
            timePickerDialog.dismiss();
        }
    }

    private void showClock(int period)
    {
        // The period is used only by the four-period picker.
        if (newMode)
        {
            showClockNewSchedule(period);
        }
        else
        {
            showClockOldSchedule();
        }
    }

    private void showClockOldSchedule()
    {
        int hour, minute;
        Module currentModule = Globals.com.modules.get(Globals.com.currentDisplay);
        // The two-section list has section 0 for day and any other section for night. The picker
        // opens at that section's stored start time, in the user's 12- or 24-hour style.
        if (rclv.getAdapter().headerListAdapter.findSectionForItem(positionClock) == 0)
        {
            hour = currentModule.scheduler.days.get(day).hourDay;
            minute = currentModule.scheduler.days.get(day).minuteDay;
        }
        else
        {
            hour = currentModule.scheduler.days.get(day).hourNight;
            minute = currentModule.scheduler.days.get(day).minuteNight;
        }

        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker picker, int hourOfDay, int minute)
            {
                // The calendar is only scratch here; updateHeaderTime sets it again through the
                // formatter.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                Module currentModule = Globals.com.modules.get(Globals.com.currentDisplay);

                // The section is looked up again from the same positionClock, so the new time
                // lands in the field the picker was opened for.
                if (rclv.getAdapter().headerListAdapter.findSectionForItem(positionClock) == 0)
                {
                    currentModule.scheduler.days.get(day).hourDay = hourOfDay;
                    currentModule.scheduler.days.get(day).minuteDay = minute;
                }
                else
                {
                    currentModule.scheduler.days.get(day).hourNight = hourOfDay;
                    currentModule.scheduler.days.get(day).minuteNight = minute;
                }

                updateHeaderTime(positionClock);
                Globals.SaveModules(ActivityScheduler.this);
                // Clearing the reference records that no picker is open.
                timePickerDialog = null;
            }
        }, hour, minute, DateFormat.is24HourFormat(this));

        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                timePickerDialog = null;
            }
        });

        timePickerDialog.show();
    }

    /**
     * This edits the start time of the given period of the selected day.
     */
    private void showClockNewSchedule(final int period)
    {
        // The picker opens at the period's stored start time.
        int hour, minute;
        Module currentModule = Globals.com.modules.get(Globals.com.currentDisplay);
        // period must be a valid period index for the day, from 0 to 3 in this layout.
        hour = currentModule.scheduler.days.get(day).periods.get(period).hour;
        minute = currentModule.scheduler.days.get(day).periods.get(period).minute;

        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker picker, int hourOfDay, int minute)
            {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                Module currentModule = Globals.com.modules.get(Globals.com.currentDisplay);
                // The new time is written back to the period captured when the picker was created,
                // in the currently selected day.
                currentModule.scheduler.days.get(day).periods.get(period).hour = hourOfDay;
                currentModule.scheduler.days.get(day).periods.get(period).minute = minute;

                // updateHeaderTime treats the header's section index as the period, which matches
                // here because sections are built in period order.
                updateHeaderTime(positionClock);
                Globals.SaveModules(ActivityScheduler.this);
                timePickerDialog = null;
            }
        }, hour, minute, DateFormat.is24HourFormat(this));

        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                timePickerDialog = null;
            }
        });

        timePickerDialog.show();
    }

    /**
     * Formats a period's start time as the StartTime label, a newline, then the time in the user's
     * time format. For example, 18:30 may read 18:30 or 6:30 PM depending on the 12- or 24-hour
     * setting.
     */
    public String getTimeStringNew(int day, int period)
    {
        final Module currentModule = Globals.com.modules.get(Globals.com.currentDisplay);
        calendar.set(Calendar.HOUR_OF_DAY, currentModule.scheduler.days.get(day).periods.get(period).hour);
        calendar.set(Calendar.MINUTE, currentModule.scheduler.days.get(day).periods.get(period).minute);
        String time = DateFormat.getTimeFormat(this).format(calendar.getTime());
        return Localization.GetLabelText(Localization.Label.StartTime, Localization.Capitalize.CapitalizeFirst) + "\n" + time;
    }

    /**
     * Same format as getTimeStringNew for the two-section model: night false reads hourDay and
     * minuteDay, and night true reads hourNight and minuteNight.
     */
    public String getTimeString(int day, boolean night)
    {
        final Module currentModule = Globals.com.modules.get(Globals.com.currentDisplay);
        if (!night)
        {
            calendar.set(Calendar.HOUR_OF_DAY, currentModule.scheduler.days.get(day).hourDay);
            calendar.set(Calendar.MINUTE, currentModule.scheduler.days.get(day).minuteDay);
        }
        else
        {
            calendar.set(Calendar.HOUR_OF_DAY, currentModule.scheduler.days.get(day).hourNight);
            calendar.set(Calendar.MINUTE, currentModule.scheduler.days.get(day).minuteNight);
        }

        String time = DateFormat.getTimeFormat(this).format(calendar.getTime());
        return Localization.GetLabelText(Localization.Label.StartTime, Localization.Capitalize.CapitalizeFirst) + "\n" + time;
    }

    /**
     * Recomputes the header text from the model, not from the picker values, so the header shows
     * exactly what was saved. The four-period layout uses the section index as the period because
     * sections are built in order 0 to 3, and the two-section layout treats section 1 as night.
     */
    public void updateHeaderTime(int position)
    {
        RVAdapter adapter = rclv.getAdapter();
        String headerText;
        if (newMode)
        {
            headerText = getTimeStringNew(day, rclv.getAdapter().headerListAdapter.findSectionForItem(position));
        }
        else
        {
            headerText = getTimeString(day, rclv.getAdapter().headerListAdapter.findSectionForItem(position) == 1);
        }

        // buttons holds each header's text at its adapter position; notifyItemChanged redraws only
        // that row.
        adapter.headerListAdapter.buttons.set(position, headerText);
        adapter.notifyItemChanged(position);
        // When the edited header is also rclv.currentHeader, its button text is set too; otherwise
        // it would keep showing the old time.
        if (position == rclv.currentHeader)
        {
            rclv.setButtonText(headerText);
        }
    }
}
