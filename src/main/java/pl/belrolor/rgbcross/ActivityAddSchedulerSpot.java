/*
 * Lets the user pick which spots of the currently displayed module are set for one day and time
 * value of its scheduler. loadIntent reads day, time and newMode from the intent and builds one
 * checklist row per spot, prefilled from the scheduler. When the fabAddSpot view is clicked,
 * getSelectedSpots writes each row's checked state back to the same module and sets the result.
 * Leaving any other way keeps the RESULT_CANCELED result set in onCreate.
 */
package pl.belrolor.rgbcross;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

public class ActivityAddSchedulerSpot extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    private Menu menu;
    private RecyclerCardListView rclv;
    private FrameLayout layFAB;

    /**
     * These extras come from the starting intent; getSelectedSpots reuses them so that it writes
     * to the same day and time value that loadIntent read.
     */
    int day = 0;
    int time = 0;
    boolean newMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_scheduler_spot);

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Localization.GetLabelText(Localization.Label.AddSpots,
                Localization.Capitalize.CapitalizeFirst));

        rclv = (RecyclerCardListView) findViewById(R.id.rclv);
        layFAB = (FrameLayout) findViewById(R.id.layFAB);

        // This stays the result unless the FAB saves the selection, so leaving by back or home
        // reports a cancel.
        setResult(AppCompatActivity.RESULT_CANCELED);

        loadIntent();
    }

    void loadIntent() {
        Intent intent = getIntent();
        day = intent.getIntExtra("day", 0);
        time = intent.getIntExtra("time", 0);
        newMode = intent.getBooleanExtra("newMode", false);

        CheckListAdapter checkListAdapter = new CheckListAdapter();

        // The module comes from shared global state, and getSelectedSpots looks it up again the
        // same way, so both must see the same currentDisplay.
        Module module = Globals.com.modules.get(Globals.com.currentDisplay);

        // Rows are added in spot order from 0 to spotCount-1, and getSelectedSpots relies on this
        // order to map row i back to spot i.
        if (newMode) {
            for (int i = 0; i < module.configuration.spotCount; i++)
                checkListAdapter.addItem(module.GetTitle(module.configuration.spotData.get(i).spotName),
                        module.scheduler.days.get(day).checkForPeriod(time, i), false);
        } else {
            int period;
            // period selects the other time value for the third argument: time 0 reads 1 and any
            // other time reads 0, so time 1 gives checkFor(1,i) and then checkFor(0,i).
            if (time == 0) period = 1;
            else period = 0;

            for (int i = 0; i < module.configuration.spotCount; i++)
                checkListAdapter.addItem(module.GetTitle(module.configuration.spotData.get(i).spotName),
                        module.scheduler.days.get(day).checkFor(time, i),
                        module.scheduler.days.get(day).checkFor(period, i));
        }

        RVAdapter rvAdapter = new RVAdapter(this, checkListAdapter, null);

        checkListAdapter.highlightColor = getResources().getColor(R.color.colorPrimaryLight);
        checkListAdapter.backgroundColor = getResources().getColor(R.color.background);
        checkListAdapter.textColor = getResources().getColor(R.color.textColorPrimary);
        checkListAdapter.textColorInactive = getResources().getColor(R.color.textColorInactive);

        rclv.setAdapter(rvAdapter);

        // leave room below the list for the floating button
        layFAB.post(new Runnable() {
            @Override
            public void run() {
                // Posting delays this read until layout is done, because getHeight returns 0
                // before the view is laid out.
                int fabHeight = layFAB.getHeight();
                rclv.setFooter(fabHeight);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        ExitActivity();
    }

    /**
     * Both back and the toolbar's home button end here, and finish returns whichever result was
     * set last.
     */
    public void ExitActivity() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // get id of selected item
        int id = item.getItemId();

        // the back button
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // get id of selected item
        int id = view.getId();

        // The checked states are written before leaving, so the result is already set when finish
        // runs.
        if (id == R.id.fabAddSpot) {
            getSelectedSpots();
            onBackPressed();
        }
    }

    /**
     * Writes row i's checked value to spot i for the stored day, using setForPeriod or setFor to
     * match how loadIntent read it. It then replaces RESULT_CANCELED with RESULT_FIRST_USER.
     */
    private void getSelectedSpots() {
        RVAdapter adapter = rclv.getAdapter();
        Module module = Globals.com.modules.get(Globals.com.currentDisplay);

        if (newMode) {
            for (int i = 0; i < adapter.checkListAdapter.checked.size(); i++)
                module.scheduler.days.get(day).setForPeriod(time, i,
                        adapter.checkListAdapter.checked.get(i));
        } else {
            for (int i = 0; i < adapter.checkListAdapter.checked.size(); i++)
                module.scheduler.days.get(day).setFor(time, i,
                        adapter.checkListAdapter.checked.get(i));
        }

        setResult(AppCompatActivity.RESULT_FIRST_USER);
    }
}
