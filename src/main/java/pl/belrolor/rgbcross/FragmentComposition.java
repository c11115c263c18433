/*
 * Hosts a recycler list that shows the current display module's composition in one of three
 * layouts, chosen by the module's mode: a tile grid of cards, a day/night list, or a four-period
 * list. onCreateView binds the views, builds the list through setRecyclerAdapter and applies
 * localized texts through ChangeLanguage. Each adapter rebuild ends in ChangeBackground, which
 * picks the overlay from the module count, the current display index and the card count. Clicks go
 * out through FragListener, which must be set before any item or cancel click arrives. The summary
 * panel's open state is kept in the shared flag Globals.isSendCompositionOpen.
 */
package pl.belrolor.rgbcross;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class FragmentComposition extends Fragment implements View.OnClickListener {

    /**
     * Callback to the host: item taps go to ButtonClicked and long presses to ButtonLongClicked,
     * both with the item position; the cancel button also uses ButtonClicked.
     */
    public interface FragListener {
        void ButtonClicked(View v, int ind);
        void ButtonLongClicked(View v, int ind);
    }

    /**
     * Dereferenced without a check in every click path, so setFragmentListener must be called
     * before the user can tap anything.
     */
    private FragListener listener = null;
    /**
     * Last item position reported by the tile adapter; onClick sends it with cancel-button taps,
     * and it stays 0 until the first item click.
     */
    private int Position;

    //Layout
    RecyclerCardListView rclv;
    LinearLayout layCompSend;
    ImageButton buttonCancel;

    //Layout
    RelativeLayout layMain, layBackground, layComposition, layDisplay, layoutMode;
    TextView textBackground, textBackgroundDis, textBackgroundMode, textTitle, textMode;
    TextView textVersion, textVersionValue, textLanguage, textLanguageValue, textFileSize, textFileSizeValue;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates with a null root, so the layout's own root parameters are not applied against
        // the container.
        View v = inflater.inflate(R.layout.fragment_composition, null);
        layMain = (RelativeLayout) v.findViewById(R.id.layMain);
        rclv = (RecyclerCardListView) v.findViewById(R.id.rclv);
        layCompSend = (LinearLayout) v.findViewById(R.id.layCompSend);
        buttonCancel = (ImageButton) v.findViewById(R.id.buttonCancel);
        // The cancel button is the only view registered with this fragment's onClick.
        buttonCancel.setOnClickListener(this);
        textTitle = (TextView) v.findViewById(R.id.textTitle);
        textVersion = (TextView) v.findViewById(R.id.textVersion);
        textVersionValue = (TextView) v.findViewById(R.id.textVersionValue);
        textLanguage = (TextView) v.findViewById(R.id.textLanguage);
        textLanguageValue = (TextView) v.findViewById(R.id.textLanguageValue);
        textFileSize = (TextView) v.findViewById(R.id.textFileSize);
        textFileSizeValue = (TextView) v.findViewById(R.id.textFileSizeValue);
        layBackground = (RelativeLayout) v.findViewById(R.id.layBackground);
        layComposition = (RelativeLayout) v.findViewById(R.id.layComposition);
        layDisplay = (RelativeLayout) v.findViewById(R.id.layDisplay);
        textBackground = (TextView) v.findViewById(R.id.textBackground);
        textBackgroundDis = (TextView) v.findViewById(R.id.textBackgroundDis);
        textBackgroundMode = (TextView) v.findViewById(R.id.textBackgroundMode);
        textMode = (TextView) v.findViewById(R.id.textMode);
        layoutMode = (RelativeLayout) v.findViewById(R.id.layoutMode);

        // Runs after every view is bound, since the runnable and ChangeBackground use rclv and the
        // overlay layouts. runOnUiThread runs the action at once when called on the UI thread, so
        // the adapter is in place before the view is returned.
        setRecyclerAdapter();

        // Runs last because it may reopen the summary panel and writes texts into views bound
        // above.
        ChangeLanguage();

        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the dialog manager handle the rotation while this fragment stays attached.
        DialogMgr.DateTimeOnRotate();
    }

    public RecyclerCardListView getRecycler() {
        return this.rclv;
    }

    public void SelectCell(int pos) {
        // Forwards the selection to the adapter already on the view, so an adapter must have been
        // set first.
        this.rclv.getAdapter().SelectCell(pos);
    }

    //Clear Recycler view
    public void clearRecyclerAdapter() {
        // Swaps in an empty tile adapter with the same click routing as the manual mode, then
        // refreshes the overlay so the empty state shows.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SimpleListAdapter simpleAdapter = new SimpleListAdapter();
                RVAdapter adapter = new RVAdapter(RVAdapter.CardType.Tile, getContext(), simpleAdapter, new CustomItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position, int indicator) {
                        Position = position;
                        // Indicator 1 means a long press; any other value is treated as a normal
                        // tap.
                        if (indicator == 1) listener.ButtonLongClicked(v, position);
                        else listener.ButtonClicked(v, position);
                    }
                });
                rclv.setAdapter(adapter);
                ChangeBackground();
            }
        });
    }

    /**
     * Builds a "start time" label for one schedule period of the given day, e.g. a period at 7:30
     * shows as the localized start-time text, a newline, then "7:30 AM" or "07:30" depending on
     * the device's 12/24-hour setting.
     */
    public String getTimeStringNew(int day, int period) {
        String label = "";
        Calendar c = Calendar.getInstance();     // this takes current date
        // Reads the module at Globals.com.currentDisplay; day and period must be valid indexes
        // into its scheduler lists.
        Module module = Globals.com.modules.get(Globals.com.currentDisplay);
        // Only hour and minute are replaced; the date and seconds stay at the current moment, so
        // only the time of day matters for the output.
        c.set(Calendar.HOUR_OF_DAY, module.scheduler.days.get(day).periods.get(period).hour);
        c.set(Calendar.MINUTE, module.scheduler.days.get(day).periods.get(period).minute);

        // getTimeFormat follows the user's 12/24-hour preference for this context.
        String time = DateFormat.getTimeFormat(getContext()).format(c.getTime());

        label = Localization.GetLabelText(Localization.Label.StartTime, Localization.Capitalize.CapitalizeFirst) + "\n" +
                time;
        return label;
    }

    //Get start time label of the day or night period
    public String getTimeString(int day, boolean night) {
        String label = "";
        Calendar c = Calendar.getInstance();     // this takes current date
        Module module = Globals.com.modules.get(Globals.com.currentDisplay);
        if (!night) {
            c.set(Calendar.HOUR_OF_DAY, module.scheduler.days.get(day).hourDay);
            c.set(Calendar.MINUTE, module.scheduler.days.get(day).minuteDay);
        } else {
            c.set(Calendar.HOUR_OF_DAY, module.scheduler.days.get(day).hourNight);
            c.set(Calendar.MINUTE, module.scheduler.days.get(day).minuteNight);
        }
        String time = DateFormat.getTimeFormat(getContext()).format(c.getTime());

        label = Localization.GetLabelText(Localization.Label.StartTime, Localization.Capitalize.CapitalizeFirst) + "\n" +
                time;
        return label;
    }

    //Get Number of the current day
    public int getToday() {
        Calendar c = Calendar.getInstance();     // this takes current date
        // Subtracting one gives Sunday 0 through Saturday 6; e.g. Wednesday (4) becomes 3.
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        // Sunday moves to the end as 6; every other day moves down one more, so Wednesday ends at
        // 2 and Monday at 0.
        if (day == 0) day = 6;
        else day--;
        return day;
    }

    //Setting the Recycler view adapter
    public void setRecyclerAdapter() {

        FragmentActivity act = getActivity();
        // Returns quietly when the fragment is detached, since runOnUiThread and the resource
        // lookups need the activity.
        if (act == null) return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (Globals.GetCurrentModuleMode() == Localization.displayMode.ManualSpots) {
                    // Manual mode shows every card as a selectable tile in an auto-fitting grid.
                    rclv.setLayoutType(RecyclerCardListView.LayoutType.GridAutofit);

                    SimpleListAdapter simpleAdapter = new SimpleListAdapter();
                    ArrayList<String> ExistingCardsTitles = Globals.GetCardsTitles();
                    ArrayList<Integer> ExistingCardsIcons = Globals.GetCardsIcons();
                    // Titles and icons are paired by index, so GetCardsIcons must return at least
                    // as many entries as GetCardsTitles.
                    for (int i = 0; i < ExistingCardsTitles.size(); i++) {
                        simpleAdapter.addItem(ExistingCardsTitles.get(i), ExistingCardsIcons.get(i), false);
                    }

                    //Changing Adapter background color
                    simpleAdapter.backgroundColor = getResources().getColor(R.color.Test);
                    simpleAdapter.highlightColor = getResources().getColor(R.color.colorAccent);
                    simpleAdapter.textColor = getResources().getColor(R.color.textColorPrimary);
                    simpleAdapter.textColorSelected = getResources().getColor(R.color.textColorPrimaryLight);

                    RVAdapter adapter = new RVAdapter(RVAdapter.CardType.Tile, getContext(), simpleAdapter, new CustomItemClickListener() {
                        @Override
                        public void onItemClick(View v, int position, int indicator) {
                            Position = position;
                            if (indicator == 1) listener.ButtonLongClicked(v, position);
                            else listener.ButtonClicked(v, position);
                        }
                    });

                    //Select Cell
                    adapter.SelectCell(Globals.GetCurrentModulePosition());

                    rclv.setAdapter(adapter);
                } else if (Globals.GetCurrentModuleMode() == Localization.displayMode.Weekly) {
                    // Weekly mode shows only today: a Day header with its start time and the spots
                    // active by day, then a Night header and the spots active at night.
                    rclv.setLayoutType(RecyclerCardListView.LayoutType.HeaderList);

                    int today = getToday();
                    HeaderListAdapter adapter = new HeaderListAdapter();

                    // Header rows pass true and -1 as the last two arguments; spot rows pass false
                    // and the spot index.
                    adapter.addItem(Localization.GetLabelText(Localization.Label.Day, Localization.Capitalize.CapitalizeFirst), getTimeString(today, false),
                            0, 6, R.mipmap.day, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

                    Module module = Globals.com.modules.get(Globals.com.currentDisplay);
                    for (int i = 0; i < module.configuration.spotCount; i++) {
                        // Each spot appears under a header only when today's schedule enables it
                        // for that part of the day, so a spot may appear under both headers or
                        // under neither.
                        if (module.scheduler.days.get(today).checkForDay(i)) {
                            adapter.addItem(module.GetTitle(module.configuration.spotData.get(i).spotName), null,
                                    0, 3, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
                        }
                    }

                    adapter.addItem(Localization.GetLabelText(Localization.Label.Night, Localization.Capitalize.CapitalizeFirst), getTimeString(today, true),
                            0, 6, R.mipmap.night, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

                    for (int i = 0; i < module.configuration.spotCount; i++) {
                        if (module.scheduler.days.get(today).checkForNight(i)) {
                            adapter.addItem(module.GetTitle(module.configuration.spotData.get(i).spotName), null,
                                    0, 5, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
                        }
                    }

                    // The weekly list is read-only: taps are disabled here and the item listener
                    // below does nothing.
                    adapter.clickable = false;
                    adapter.highlightColor = getResources().getColor(R.color.colorPrimaryLight);
                    adapter.backgroundColor = getResources().getColor(R.color.background);
                    adapter.headerColor = getResources().getColor(R.color.colorPrimary);
                    adapter.normalTextColor = getResources().getColor(R.color.textColorPrimary);
                    adapter.headerTextColor = getResources().getColor(R.color.textColorPrimaryLight);

                    RVAdapter rvAdapter = new RVAdapter(getContext(), adapter, new CustomItemClickListener() {
                        @Override
                        public void onItemClick(View v, int position, int indicator) {

                        }
                    });
                    rclv.setAdapter(rvAdapter);
                } else if (Globals.GetCurrentModuleMode() == Localization.displayMode.ScheduleWeek) {
                    Module module = Globals.com.modules.get(Globals.com.currentDisplay);
                    rclv.setLayoutType(RecyclerCardListView.LayoutType.HeaderList);

                    int today = getToday();
                    HeaderListAdapter adapter = new HeaderListAdapter();

                    adapter.addItem(Localization.GetLabelText(Localization.Label.Morning, Localization.Capitalize.CapitalizeFirst), getTimeStringNew(today, 0),
                            0, 6, R.mipmap.day, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

                    for (int i = 0; i < module.configuration.spotCount; i++) {
                        if (module.scheduler.days.get(today).checkForPeriod(0, i)) {
                            adapter.addItem(module.GetTitle(module.configuration.spotData.get(i).spotName), null,
                                    0, 3, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
                        }
                    }

                    adapter.addItem(Localization.GetLabelText(Localization.Label.Break, Localization.Capitalize.CapitalizeFirst), getTimeStringNew(today, 1),
                            0, 6, R.mipmap.off, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

                    for (int i = 0; i < module.configuration.spotCount; i++) {
                        if (module.scheduler.days.get(today).checkForPeriod(1, i)) {
                            adapter.addItem(module.GetTitle(module.configuration.spotData.get(i).spotName), null,
                                    0, 3, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
                        }
                    }

                    adapter.addItem(Localization.GetLabelText(Localization.Label.Afternoon, Localization.Capitalize.CapitalizeFirst), getTimeStringNew(today, 2),
                            0, 6, R.mipmap.day, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

                    for (int i = 0; i < module.configuration.spotCount; i++) {
                        if (module.scheduler.days.get(today).checkForPeriod(2, i)) {
                            adapter.addItem(module.GetTitle(module.configuration.spotData.get(i).spotName), null,
                                    0, 3, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
                        }
                    }

                    adapter.addItem(Localization.GetLabelText(Localization.Label.Night, Localization.Capitalize.CapitalizeFirst), getTimeStringNew(today, 3),
                            0, 6, R.mipmap.night, HeaderListAdapter.ContentOrientation.TextLeft, true, -1);

                    for (int i = 0; i < module.configuration.spotCount; i++) {
                        if (module.scheduler.days.get(today).checkForPeriod(3, i)) {
                            adapter.addItem(module.GetTitle(module.configuration.spotData.get(i).spotName), null,
                                    0, 5, 0, HeaderListAdapter.ContentOrientation.TextLeft, false, i);
                        }
                    }

                    adapter.clickable = false;
                    adapter.highlightColor = getResources().getColor(R.color.colorPrimaryLight);
                    adapter.backgroundColor = getResources().getColor(R.color.background);
                    adapter.headerColor = getResources().getColor(R.color.colorPrimary);
                    adapter.normalTextColor = getResources().getColor(R.color.textColorPrimary);
                    adapter.headerTextColor = getResources().getColor(R.color.textColorPrimaryLight);

                    RVAdapter rvAdapter = new RVAdapter(getContext(), adapter, new CustomItemClickListener() {
                        @Override
                        public void onItemClick(View v, int position, int indicator) {

                        }
                    });
                    rclv.setAdapter(rvAdapter);
                } else {
                    // Any other mode leaves the list empty; ChangeBackground then shows the
                    // matching overlay.
                    rclv.setAdapter(null);
                }
                // Runs inside the runnable, so the overlay is chosen only after the new adapter is
                // attached.
                ChangeBackground();
            }
        });
    }


    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
    }

    @Override
    public void onClick(View v) {
        // Reports the cancel tap with the last remembered item position, not a position of its
        // own.
        listener.ButtonClicked(v, this.Position);
    }

    public void ChangeLanguage() {
        // Reopening the summary while it is shown reloads its labels in the current language.
        if (Globals.isSendCompositionOpen) OpenCompositionSummary();

        // Refreshed before the overlay texts; it also sets the mode bar's visibility.
        refreshSchedulerLabel();
        this.textBackground.setText(Localization.GetLabelText(Localization.Label.NoComposition, Localization.Capitalize.CapitalizeFirst));
        this.textBackgroundDis.setText(Localization.GetLabelText(Localization.Label.NoDisplay, Localization.Capitalize.CapitalizeFirst));
        this.textBackgroundMode.setText(Localization.GetLabelText(Localization.Label.IncorrectCompositionMode, Localization.Capitalize.CapitalizeFirst));
    }

    /**
     * Shows a mode caption only when currentDisplay indexes an existing module; otherwise, or for
     * the no-composition, no-connection and partial modes, the bar is hidden.
     */
    public void refreshSchedulerLabel() {
        // layoutMode is null until onCreateView has bound the views, so early calls do nothing.
        if (layoutMode == null) return;
        if (Globals.com.currentDisplay >= 0 && Globals.com.currentDisplay < Globals.com.modules.size()) {
            this.layoutMode.setVisibility(View.VISIBLE);
            switch (Globals.com.modules.get(Globals.com.currentDisplay).configuration.mode) {
                case Weekly:
                    int rawDay = getToday();
                    this.textMode.setText(Localization.GetLabelText(Localization.Label.SchedulerMode, Localization.Capitalize.CapitalizeFirst) + " - " +
                            Localization.GetLabelText(Localization.Label.values()[Localization.Label.Monday.ordinal() + rawDay], Localization.Capitalize.CapitalizeFirst));
                    break;
                case ManualSpots:
                    this.textMode.setText(Localization.GetLabelText(Localization.Label.ManualMode, Localization.Capitalize.CapitalizeFirst));
                    break;
                case NoComp:
                case NoConnection:
                case PartialComp:
                    this.layoutMode.setVisibility(View.GONE);
                    break;
                default:
                    this.textMode.setText(Localization.GetLabelText(Localization.Label.Scheduler, Localization.Capitalize.CapitalizeFirst));
                    break;
            }
        } else {
            this.layoutMode.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses which overlay covers the list: no modules or no selected display shows the display
     * message; a selected display with no cards shows the "no composition" text; a mode without a
     * list shows the wrong-mode text; a supported mode hides all overlays.
     */
    public void ChangeBackground() {
        refreshSchedulerLabel();
        //For the Error Status
        if (Globals.com.modules.size() > 0) {
            if (Globals.com.currentDisplay >= 0) {
                // The card count is checked before the mode, so an empty composition shows the "no
                // composition" text even in a supported mode.
                if (Globals.GetCurrentCardsSize() <= 0) {
                    this.layComposition.setVisibility(View.VISIBLE);
                    this.layDisplay.setVisibility(View.INVISIBLE);
                    this.layBackground.setVisibility(View.VISIBLE);
                    this.textBackground.setVisibility(View.VISIBLE);
                    this.textBackgroundMode.setVisibility(View.INVISIBLE);
                } else if (Globals.GetCurrentModuleMode() == Localization.displayMode.ManualSpots ||
                        Globals.GetCurrentModuleMode() == Localization.displayMode.Weekly ||
                        Globals.GetCurrentModuleMode() == Localization.displayMode.ScheduleWeek) {
                    // Only the three modes that setRecyclerAdapter builds a list for leave the
                    // list uncovered.
                    this.layComposition.setVisibility(View.INVISIBLE);
                    this.layDisplay.setVisibility(View.INVISIBLE);
                    this.layBackground.setVisibility(View.INVISIBLE);
                } else {
                    this.layComposition.setVisibility(View.VISIBLE);
                    this.layDisplay.setVisibility(View.INVISIBLE);
                    this.layBackground.setVisibility(View.VISIBLE);
                    this.textBackground.setVisibility(View.INVISIBLE);
                    this.textBackgroundMode.setVisibility(View.VISIBLE);
                }
            } else {
                // A negative currentDisplay means no display is selected, which is treated like
                // having no modules.
                this.layComposition.setVisibility(View.INVISIBLE);
                this.layDisplay.setVisibility(View.VISIBLE);
                this.layBackground.setVisibility(View.VISIBLE);
            }
        } else {
            this.layComposition.setVisibility(View.INVISIBLE);
            this.layDisplay.setVisibility(View.VISIBLE);
            this.layBackground.setVisibility(View.VISIBLE);
        }
    }

    public void setFragmentListener(FragListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the shared open flag right away, so a ChangeLanguage call made before the animation
     * finishes will not reopen the panel.
     */
    public void CloseCompSend() {
        Globals.isSendCompositionOpen = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layCompSend.clearAnimation();
                // Replaces any running animation with the close animation before hiding the panel;
                // the panel is set invisible right after the animation starts.
                layCompSend.setAnimation(Animator.CreateAnimation(getContext(), layCompSend, Animator.animation.toolbox_close, null));
                layCompSend.getAnimation().start();
                layCompSend.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shows the summary panel and fills its localized captions and values from the loaded
     * composition; each pair is written only when both views are bound.
     */
    public void OpenCompositionSummary() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layCompSend.setVisibility(View.VISIBLE);
                if (textTitle != null) {
                    textTitle.setText(Localization.GetLabelText(Localization.Label.CompositionInformation, Localization.Capitalize.CapitalizeFirst));
                }
                if (textVersion != null && textVersionValue != null) {
                    textVersion.setText(Localization.GetLabelText(Localization.Label.CompositionVersion, Localization.Capitalize.CapitalizeFirst));
                    textVersionValue.setText(Globals.GetLoadedCompVersion());
                }
                if (textLanguage != null && textLanguageValue != null) {
                    textLanguage.setText(Localization.GetLabelText(Localization.Label.CompositionLanguage, Localization.Capitalize.CapitalizeFirst));
                    textLanguageValue.setText(Globals.comp.GetLangString());
                }
                if (textFileSize != null && textFileSizeValue != null) {
                    textFileSize.setText(Localization.GetLabelText(Localization.Label.FileSize, Localization.Capitalize.CapitalizeFirst));
                    textFileSizeValue.setText(Globals.comp.getFileSize());
                }
            }
        });
    }

}
