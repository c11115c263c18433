/*
 * Shows the options of one card from the current display's composition. Picking an option sends a
 * go-to-spot command over TCP, and the spot editor can be opened to add or edit spots. onCreate
 * reads the card position and flags from the launching intent, registers a mini listener on the
 * shared Globals.com so request results appear as toasts, and then builds the list and header.
 * Rewritable cards get a button list with edit areas and an add button, while other cards get a
 * plain selection list. Returning from the editor registers the listener again and rebuilds the
 * list, and closing turns off mini listener delivery and hands cardChanged back to the caller.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ActivitySpotDetails extends AppCompatActivity implements View.OnClickListener
{
    /**
     * List view holding the card's options; its adapter is replaced each time setRecycler runs.
     */
    RecyclerCardListView rclv;
    private FloatingActionButton addSpotBtn;
    RelativeLayout layMain;
    ImageView icon;
    TextView title;
    TextView subtitle;
    /**
     * Set when a tap changed the card's selected option locally; CloseActivity returns it to the
     * caller as the cardChanged extra.
     */
    boolean cardChanged;
    /**
     * Index of the card in the current display's composition, taken from the position extra, or 0
     * when the extra is absent.
     */
    int positionCard;
    /**
     * When true, taps only send the go-to-spot command and leave the card's stored selection and
     * highlight untouched.
     */
    boolean positionSame;
    /**
     * Cleared once the opening animation has run or the configuration has changed.
     */
    boolean animate = true;
    /**
     * Copied from the card; it chooses between the editable button list and the plain list, and it
     * controls the add button.
     */
    private boolean rewritable = false;
    /**
     * True when the display's protocol version is 5 or more; opening the spot editor requires it.
     */
    private boolean editable = false;
    /**
     * From the allowChange extra (default true); in the button list it gates both tap-to-send and
     * highlighting the current option.
     */
    private boolean allowChange = true;
    private Toolbar toolbar;
    private AppBarLayout TopBar;
    /**
     * Kept in a field so onActivityResult can register this same listener again.
     */
    Communication.CommunicationMiniListener miniListener;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without the shared connection object nothing on this screen can be read, so the activity
        // finishes at once.
        if (Globals.com==null)
        {
            finish();
            return;
        }
        // Turns on delivery through the mini listener; CloseActivity turns it off again.
        Globals.com.useMiniListener=true;
        setContentView(R.layout.activity_details);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TopBar = findViewById(R.id.TopBar);
        positionCard = getIntent().getIntExtra("position", 0);
        positionSame = getIntent().getBooleanExtra("positionSame", false);
        allowChange = getIntent().getBooleanExtra("allowChange", true);
        // Reads the card from the module currently shown, so positionCard must be a valid index in
        // that module's card list.
        rewritable = Globals.com.modules.get(Globals.com.currentDisplay).CComp.cards.get(positionCard).rewritable;
        if (Globals.com.modules.get(Globals.com.currentDisplay).protocolVersion >= 5)
        {
            editable = true;
        }

        addSpotBtn = findViewById(R.id.buttonAddSpot);
        // Initial visibility only; for rewritable cards setRecycler below also hides the button
        // once the card has 3 options.
        if (rewritable) { addSpotBtn.setVisibility(View.VISIBLE); }
        else { addSpotBtn.setVisibility(View.GONE); }
        layMain= findViewById(R.id.layMain);
        icon =  findViewById(R.id.icon);
        title =  findViewById(R.id.title);
        subtitle =  findViewById(R.id.subtitle);
        rclv = findViewById(R.id.rclv);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // Results can arrive off the UI thread, so each toast is posted with runOnUiThread; on
        // error, the vibration happens before the post.
        miniListener = new Communication.CommunicationMiniListener()
        {
            @Override public void ShowErrorRequest(final Localization.Error err)
            {
                Globals.VibrationOnClick(ActivitySpotDetails.this);
                runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        DialogMgr.ShowToast(ActivitySpotDetails.this, Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst) + ": " + Localization.GetErrorText(err), Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override public void ShowSuccessRequest()
            {
                runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        Globals.VibrationOnClick(ActivitySpotDetails.this);
                        DialogMgr.ShowToast(ActivitySpotDetails.this, Localization.GetLabelText(Localization.Label.SpotChangedOnDisplay, Localization.Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
                    }
                });
            }

            // Brightness save requests are not handled on this screen.
            @Override public void SaveBrightnessRequest(){}
        };
        Globals.com.setCommunicationMiniListener(miniListener);

        // The animate extra (default true) is passed to the list adapter and also decides whether
        // the top bar animation runs.
        setRecycler(getIntent().getBooleanExtra("animate", true));
        setHeader();

        if (getIntent().getBooleanExtra("animate", true))
        {
            AnimateStart();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Turns off animations so a rotation does not replay them on the list.
        animate = false;
        rclv.DisableAnimation();
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
    }

    /**
     * Only the up arrow has an action, closing the screen the same way Back does; every item is
     * reported as handled.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                CloseActivity();
                break;
        }
        return true;
    }

    /**
     * The title is the card's title passed through Localization.GetSpotTitle, and the logo is the
     * card's icon resource.
     */
    public void setHeader()
    {
        getSupportActionBar().setTitle(Localization.GetSpotTitle(Globals.GetCard(positionCard).title));
        getSupportActionBar().setLogo(Globals.GetCard(positionCard).iconID);
    }

    public void SelectOption(int pos)
    {
        rclv.getAdapter().SelectCell(pos);
    }

    /**
     * For rewritable cards, the add button shows only while the card has fewer than 3 options: 2
     * options shows it, 3 hides it.
     */
    public void setRecycler(boolean animate)
    {
        if (rewritable)
        {
            setRecyclerButtonListAdapter(animate);
            if (Globals.com.modules.get(Globals.com.currentDisplay).CComp.cards.get(positionCard).options.size() < 3)
            {
                addSpotBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                addSpotBtn.setVisibility(View.GONE);
            }
        }
        else
        {
            setRecyclerSimpleListAdapter();
        }
    }

    /**
     * Builds one row per option title with the edit icon. Tapping area 0 of a row selects and
     * sends that option, and tapping area 1 or 2 opens the editor for it.
     */
    public void setRecyclerButtonListAdapter(boolean fromStart)
    {
        ButtonListAdapter bAdapter = new ButtonListAdapter();
        ArrayList<String> names = Globals.GetCardOptionTitles(positionCard);

        for (int i = 0; i < names.size(); i++)
        {
            bAdapter.addItem(names.get(i), R.mipmap.edit, 0, fromStart);
        }

        bAdapter.backgroundColor = getResources().getColor(R.color.background);
        bAdapter.highlightColor = getResources().getColor(R.color.colorAccent);
        bAdapter.textColor = getResources().getColor(R.color.textColorPrimary);
        bAdapter.textColorSelected = getResources().getColor(R.color.textColorPrimaryLight);

        RVAdapter adapter = new RVAdapter(ActivitySpotDetails.this, bAdapter, new CustomItemClickListener()
        {
            @Override public void onItemClick(View v, int position, int area)
            {
                switch (area)
                {
                    case 0:
                        // Sending needs both allowChange and the manual-spots composition mode;
                        // otherwise a tap in area 0 does nothing.
                        if (allowChange && Globals.com.modules.get(Globals.com.currentDisplay).getCompositionMode() == Localization.displayMode.ManualSpots)
                        {
                            if (!positionSame)
                            {
                                // Updates the stored selection first, so the highlight and the
                                // command below both use the tapped option.
                                Globals.GetCComp().ChangeSelectedOption(positionCard, position);
                                SelectOption(position);
                                cardChanged = true;
                            }
                            try
                            {
                                // Sends the option's spotNumber plus one, followed by a fixed 1;
                                // for example, spotNumber 4 goes out as 5.
                                Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.SwitchSpotFrame, Localization.CommandSubtype.GotoSpot, new int[]{Globals.GetCComp().GetCard(positionCard).options.get(position).spotNumber + 1, 1});
                            }
                            catch (NumberFormatException e)
                            {
                                // A NumberFormatException from Send is shown as an incorrect-value
                                // dialog whose OK button only dismisses it.
                                DialogMgr.ShowDialog(ActivitySpotDetails.this,
                                        Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst),
                                        Localization.GetErrorText(Localization.Error.IncorrectValue),
                                        0,
                                        Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.cancel();
                                            }
                                        }, null, null, null, null);
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        if (editable)
                        {
                            // The editor target comes from the configuration's custom spot list at
                            // the tapped row index.
                            int spot_number = Globals.com.modules.get(Globals.com.currentDisplay).configuration.customSpotData.get(position).spotNumber;
                            if (spot_number == -1)
                            {
                                // A spotNumber of -1 is replaced by the row index offset by the
                                // basic spot count; for example, row 2 with 8 basic spots gives
                                // 10.
                                spot_number = position + Globals.com.modules.get(Globals.com.currentDisplay).configuration.getBasicSpotCount();
                            }
                            // Opens the editor in modify mode for this row.
                            openAddSpotIntent(position, spot_number, true);
                        }
                        else
                        {
                            // Protocol versions below 5 get a function-not-supported dialog
                            // instead of the editor.
                            runOnUiThread(new Runnable()
                            {
                                @Override public void run()
                                {
                                    DialogMgr.ShowDialog(ActivitySpotDetails.this,
                                            Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst),
                                            Localization.GetErrorText(Localization.Error.FunctionNotSupported),
                                            0,
                                            Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                                            new DialogInterface.OnClickListener()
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
                        break;
                }
            }
        });

        // The current option is highlighted only when changes are allowed.
        if (allowChange)
        {
            adapter.SelectCell(Globals.GetCard(positionCard).position);
        }
        rclv.setAdapter(adapter);
    }

    /**
     * Read-only list for cards that are not rewritable. Any tap area except 1 selects and sends
     * the option, and the card's current option is highlighted regardless of allowChange.
     */
    public void setRecyclerSimpleListAdapter()
    {
        SimpleListAdapter bAdapter = new SimpleListAdapter();
        ArrayList<String> names = Globals.GetCardOptionTitles(positionCard);

        for (int i = 0; i < names.size(); i++)
        {
            bAdapter.addItem(names.get(i), 0, true);
        }

        bAdapter.backgroundColor = getResources().getColor(R.color.background);
        bAdapter.highlightColor = getResources().getColor(R.color.colorAccent);
        bAdapter.textColor = getResources().getColor(R.color.textColorPrimary);
        bAdapter.textColorSelected = getResources().getColor(R.color.textColorPrimaryLight);

        RVAdapter adapter = new RVAdapter(RVAdapter.CardType.List, ActivitySpotDetails.this, bAdapter, new CustomItemClickListener()
        {
            @Override public void onItemClick(View v, int position, int area)
            {
                switch (area)
                {
                    // Area 1 is ignored in this list.
                    case 1:
                        break;
                    default:
                        if (!positionSame)
                        {
                            Globals.GetCComp().ChangeSelectedOption(positionCard, position);
                            SelectOption(position);
                            cardChanged = true;
                        }
                        try
                        {
                            // Same command as in the button list: the spotNumber plus one, then a
                            // fixed 1.
                            Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.SwitchSpotFrame, Localization.CommandSubtype.GotoSpot, new int[]{Globals.GetCComp().GetCard(positionCard).options.get(position).spotNumber + 1, 1});
                        }
                        catch (NumberFormatException e)
                        {
                            DialogMgr.ShowDialog(ActivitySpotDetails.this,
                                    Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst),
                                    Localization.GetErrorText(Localization.Error.IncorrectValue),
                                    0,
                                    Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.cancel();
                                        }
                                    }, null, null, null, null);
                        }
                        break;
                }
            }
        });
        adapter.SelectCell(Globals.GetCard(positionCard).position);
        rclv.setAdapter(adapter);
    }

    /**
     * Runs details_open on the top bar only on Lollipop and later; older versions skip it and
     * leave animate set.
     */
    public void AnimateStart()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            TopBar.clearAnimation();
            TopBar.setAnimation(Animator.CreateAnimation(this, TopBar, Animator.animation.details_open, null));
            TopBar.getAnimation().start();
            animate = false;
        }
    }

    /**
     * Turns off mini listener delivery and finishes with RESULT_OK and a cardChanged extra that
     * tells the caller whether a selection changed.
     */
    void CloseActivity()
    {
        Globals.com.useMiniListener=false;
        Intent intent = new Intent();
        this.setResult(Activity.RESULT_OK, intent);
        intent.putExtra("cardChanged", cardChanged);
        finish();
    }

    /**
     * Back goes through CloseActivity so the result and the listener flag are set before
     * finishing.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            CloseActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The add button requires protocol 5 or more and fewer than 3 custom spots; at 3, only a
     * generic Error toast is shown.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonAddSpot:
                if (editable)
                {
                    if (Globals.com.modules.get(Globals.com.currentDisplay).CComp.getCustomCount() < 3)
                    {
                        // A new spot uses the current custom count as its slot and the
                        // configuration's spotNumber as its position, and opens in add mode.
                        openAddSpotIntent(Globals.com.modules.get(Globals.com.currentDisplay).CComp.getCustomCount(), Globals.com.modules.get(Globals.com.currentDisplay).configuration.spotNumber, false);
                    }
                    else
                    {
                        DialogMgr.ShowToast(this, Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
                    }
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            DialogMgr.ShowDialog(ActivitySpotDetails.this,
                                    Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst),
                                    Localization.GetErrorText(Localization.Error.FunctionNotSupported),
                                    0,
                                    Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                                    new DialogInterface.OnClickListener()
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
                break;
        }
    }

    /**
     * Starts ActivityCustomSpot with request code 1, passing spot_number as spotPosition,
     * custom_count as customCount, and the modify flag.
     */
    public void openAddSpotIntent(int custom_count, int spot_number, boolean modify)
    {
        Intent intent = new Intent(this, ActivityCustomSpot.class);
        intent.putExtra("spotPosition", spot_number);
        intent.putExtra("customCount", custom_count);
        intent.putExtra("modify", modify);
        startActivityForResult(intent, 1);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The spot editor clears the mini listener when it closes, so this screen's is set again.
        Globals.com.useMiniListener=true;
        Globals.com.setCommunicationMiniListener(miniListener);
        // Only a RESULT_OK return rebuilds the list, without animation, so that new or edited
        // spots appear; the request code is not checked.
        if (resultCode == Activity.RESULT_OK)
        {
            setRecycler(false);
        }
    }
}
