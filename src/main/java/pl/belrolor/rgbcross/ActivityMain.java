/*
 * Runs the main screen of an Android app that keeps a list of displays reached over the network
 * and sends compositions to them. onCreate puts a Communication object in Globals.com and
 * registers a listener. Its callbacks bring network results back here as dialogs, toasts, list
 * rebuilds and further requests. onCreateOptionsMenu then reads preferences and saved modules,
 * builds the display list and drawer, and may offer to import an archive the app was opened with.
 * Globals.com.currentDisplay is the display the composition page works on. drawerPosition is the
 * one that popup actions apply to.
 */
package pl.belrolor.rgbcross;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.belrolor.tutorialview.TutorialAdapter;
import pl.belrolor.tutorialview.tutorialView;

/**
 * Most state lives in static fields of Globals and Globals.com, not in this class. currentDisplay,
 * currentDisplaySend and drawerPosition are all indices into Globals.com.modules, with -1 meaning
 * no display. The code below indexes the list with them directly, so each must be in range
 * whenever a branch uses it.
 */
public class ActivityMain extends AppCompatActivity implements View.OnClickListener {
    private DrawerLayout drawerLayout;

    Toolbar toolbar;
    private LinearLayout layFABdisplays;
    private LinearLayout layDetails;
    private LinearLayout layCompSend;
    private FloatingActionButton fabSend;
    private ViewPager viewPager;

    /**
     * Full-screen tutorial pager, filled by fillTutorial. It is shown on first launch or from the
     * tutorial button. The back key closes it after the details panel.
     */
    private tutorialView tutView;

    CustomLinearLayout left_drawer;
    Button buttonConnectionInfo;
    Button buttonTutorial;
    Button buttonCompositions;
    Button buttonSettings;
    ImageButton buttonAddManual;
    ImageButton buttonFind;
    ImageButton buttonAbout;
    TextView textCross;
    /**
     * Recycler of display cards in the drawer. SetDisplayList gives it a new adapter on every
     * rebuild instead of updating the old one.
     */
    private RecyclerCardListView listDisplays;

    /**
     * The only page of the view pager. It is created in onCreate before setupViewPager adds it.
     * Most callbacks refresh it through setRecyclerAdapter after module data changes.
     */
    private FragmentComposition compositionFragment;

    public static final int LOCATION = 1;

    ExpandableListView expandableList;

    private LinearLayout layMain;
    /**
     * Cleared whenever another screen is started from here, and set again in onActivityResult and
     * onResume.
     */
    boolean isActivityVisible = true;
    /**
     * Menu stored by onCreateOptionsMenu. changeActionBarButtonIcon and changeActionBarButtonText
     * look items up in it, so any path reaching them, such as ChangeLang or ChangeRefreshIcon,
     * needs it set first.
     */
    private Menu menu;

    boolean languageChange=false;
    /**
     * Set by a long press that opens spot details and cleared when onActivityResult handles
     * ButtonEdit. While it is true, short presses on spots are ignored.
     */
    boolean isButtonDetailsOpen = false;
    /**
     * Display that the popup actions apply to. It is set by tapping an entry's settings icon and
     * by setDisplay, and is copied from currentDisplay before synchronizing. It starts at -1 and
     * is replaced in onCreateOptionsMenu by the stored current display.
     */
    private int drawerPosition = -1;
    /**
     * Prefill for the IP field of the manual connection dialog. Each confirmed entry replaces it,
     * so the next dialog opens with the last address typed.
     */
    String manualIP = "192.168.0.11";

    /**
     * Runs on each creation: fills the static holders, wires the communication and fragment
     * listeners and looks up views. Module loading and the display list wait for
     * onCreateOptionsMenu, which needs the menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Globals and Localization are used as static holders. The vibrator service and this
        // activity as context are stored there before any other setup.
        Globals.vibra = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        Localization.context = this;

        //set communication class
        Globals.com = new Communication();
        // RefreshIP hands the Wi-Fi address to Globals.com.setSelfIP, so it must come after the
        // Communication object is created.
        RefreshIP();
        // The communication layer calls the methods below. Those that touch dialogs or views
        // mostly wrap their work in runOnUiThread. A few start plain threads or call straight
        // through.
        Globals.com.setCommunicationListener(new Communication.CommunicationListener() {
            @Override
            public void UpdateProgressRequest() {
                // Advances the frame progress dialog by a step derived from the size of
                // Globals.com.mods, on a new thread. When mods is empty, nothing is done.
                new Thread(new Runnable() {
                    public void run() {
                        if (Globals.com.mods.size() > 0)
                            DialogMgr.ProgressDialogIncrementProgressByFraction(Globals.com.mods.size());
                    }
                }).start();
            }

            @Override
            public void UpdateProgressRequest(final int number) {
                // Passes number + 1 as the fraction, so a number of 0 still yields 1. For example,
                // number 3 calls ProgressDialogIncrementProgressByFraction(4).
                new Thread(new Runnable() {
                    public void run() {
                        DialogMgr.ProgressDialogIncrementProgressByFraction(number + 1);
                    }
                }).start();
            }

            @Override
            public void PostProgresRequest() {
                // Hides the progress dialog on a new thread. The reconnect dialog's Cancel button
                // also calls this after shutting the communication down.
                new Thread(new Runnable() {
                    public void run() {
                        DialogMgr.HideProgressDialog();
                    }
                }).start();
            }

            @Override
            public void SaveModulesRequest() {
                Globals.SaveModules(ActivityMain.this);
            }

            @Override
            public void SetDisplayListRequest() {
                // Opens the found-displays dialog built by ShowMultiCheckDialog.
                ShowMultiCheckDialog();
            }

            @Override
            public void ShowErrorRequest(final Localization.Error error) {
                // The progress dialog is hidden before the error dialog is shown, so a failed
                // operation does not leave its progress on screen.
                runOnUiThread(new Runnable() {
                    public void run() {
                        DialogMgr.HideProgressDialog();
                        DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, error);
                    }
                });
            }

            @Override
            public void ShowInfoRequest(int type, int Summary) {
            }

            @Override
            public void ShowReconnectDialogRequest() {
                // Offers a retry after a failed send. Cancel shuts the communication down and
                // hides progress. Yes calls tryReconnect and reopens the frame progress dialog.
                runOnUiThread(new Runnable() {
                    public void run() {
                        DialogMgr.HideProgressDialog();
                        String title = Localization.GetLabelText(Localization.Label.SendError, Localization.Capitalize.CapitalizeFirst);
                        String message = Localization.GetLabelText(Localization.Label.TryAgain, Localization.Capitalize.CapitalizeFirst);
                        DialogMgr.ShowDialog(ActivityMain.this, title, message, 0,
                                Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Globals.com.ShutDown();
                                        PostProgresRequest();
                                        dialog.dismiss();
                                    }
                                },
                                Localization.GetLabelText(Localization.Label.Yes, Localization.Capitalize.CapitalizeAll),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Globals.com.tryReconnect();
                                        // The reopened dialog starts at Globals.getCurrentFrame(),
                                        // not 0 as when a send starts from the send button. Its
                                        // total is still the composition's frame count, and its
                                        // Cancel shuts the communication down.
                                        DialogMgr.ShowProgressDialog(ActivityMain.this,
                                                Localization.Label.UpdatingComposition,
                                                Localization.Label.CompositionSending,
                                                Localization.GetLabelText(Localization.Label.FramesSend, Localization.Capitalize.CapitalizeFirst) + "\n%1d/%2d",
                                                Globals.comp.GetTotalFrameNumber(),
                                                Globals.getCurrentFrame(),
                                                false,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Globals.com.ShutDown();
                                                        dialog.dismiss();
                                                    }
                                                });
                                        dialog.dismiss();
                                    }
                                }, null, null);
                    }
                });
            }

            @Override
            public void ShowSimpleProgressRequest() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // isActivityVisible is false while a screen started from here is in front,
                        // so the simple progress dialog is not put up behind it.
                        if (isActivityVisible)
                            DialogMgr.ShowSimpleProgressDialog(ActivityMain.this);
                    }
                });
            }

            @Override
            public void ShowProgressFramesRequest(int i) {
                DialogMgr.ProgressDialogSetProgress(i);
            }

            @Override
            public void HideSimpleProgressRequest() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        DialogMgr.HideSimpleProgressDialog();
                    }
                });
            }

            @Override
            public void DebugInfo(int which, String message) {

            }

            @Override
            public void GetCompRequest(boolean refreshed, int displayPosition) {
                // Delegates to GetComp. refreshed chooses between only refreshing views and the
                // full selection path.
                GetComp(refreshed, displayPosition);
            }

            @Override
            public void ChangeProgressMsgRequest(Localization.Label label, final boolean addNumbers) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        DialogMgr.ProgressDialogChangeMessage(Localization.GetLabelText(label, Localization.Capitalize.CapitalizeFirst), addNumbers);
                    }
                });
            }

            @Override
            public void ShowSendingsuccesfulRequest() {
                // After a successful send, the modules are saved, the composition list is rebuilt,
                // the send panel is closed and the send button is hidden. Only then is the
                // ReturnComp request issued.
                Globals.SaveModules(ActivityMain.this);
                compositionFragment.setRecyclerAdapter();
                compositionFragment.CloseCompSend();
                setFABVisibility(false);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The Handler is created inside the runOnUiThread runnable, so it posts to
                        // the main thread. The 1 ms delay moves UnlockExecutor and the ReturnComp
                        // request to a later main-thread message than the UI work above.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Globals.com.UnlockExecutor();
                                Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnComp, Localization.CommandSubtype.None, null);
                            }
                        }, 1L);
                    }
                });
            }

            @Override
            public void RefreshDisplaysList() {
                SetDisplayList();
            }

            @Override
            public void SetSpot(int currentSpot) {
                // Marks the reported spot in the composition list and stores it as the current
                // module position. The display list is rebuilt only when the CurrentSpot short
                // info is enabled; see RefreshDisplayList.
                compositionFragment.SelectCell(currentSpot);
                Globals.SetCurrentModulePosition(currentSpot);
                RefreshDisplayList();
            }

            @Override
            public void UpdateCompositionRecycler() {
                compositionFragment.setRecyclerAdapter();
                Globals.SaveModules(ActivityMain.this);
            }

            @Override
            public void DateTimeSendSuccesfully() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The toast is posted in a second runOnUiThread after the date and time
                        // dialog is hidden. This code already runs on the UI thread, so
                        // runOnUiThread runs it at once.
                        DialogMgr.HideDateTimeDialog();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DialogMgr.ShowToast(ActivityMain.this, Localization.GetLabelText(Localization.Label.DateAndTimeSet, Localization.Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });

            }

            @Override
            public void ShowUpdateVersionDialog(final byte[] data, final int position) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String message;
                        message = Localization.GetErrorText(Localization.Error.DifferentDisplayVersion);
                        String cancel = Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll);
                        String sync = Localization.GetLabelText(Localization.Label.Synchronize, Localization.Capitalize.CapitalizeAll);

                        // Shown when a display reports a different version, titled with that
                        // module's name. Cancel clears the send target by setting
                        // currentDisplaySend to -1. Synchronize stores the received bytes as the
                        // module's dev.firmware and lets the module update its protocol version.
                        // It then saves and rebuilds the list, targets the same position and asks
                        // for its configuration with ReturnConfig.
                        DialogMgr.ShowDialog(ActivityMain.this, Globals.com.modules.get(position).GetStringName(), message, 0,
                                cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        Globals.com.currentDisplaySend = -1;
                                    }
                                }, sync, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogMgr.HideAlertDialog();
                                        Globals.com.modules.get(position).dev.firmware = data;
                                        Globals.com.modules.get(position).updateProtocolVersion();
                                        Globals.SaveModules(ActivityMain.this);
                                        SetDisplayList();
                                        Globals.com.currentDisplaySend = position;
                                        Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnConfig, Localization.CommandSubtype.None, null);
                                        dialog.cancel();
                                    }
                                }, null, null);
                    }
                });
            }

            @Override
            public void ChangeIconRequest() {
                // Switches the refresh action icon according to Globals.com.isConnected; see
                // ChangeRefreshIcon.
                ChangeRefreshIcon();
            }
        });

        //set composition fragment
        compositionFragment = new FragmentComposition();
        // Routes presses from the composition page. The cancel and send buttons go to this
        // activity's onClick. Other short presses select a spot only when the card exists and has
        // options. Long presses open details only for editable buttons.
        compositionFragment.setFragmentListener(new FragmentComposition.FragListener() {
            @Override
            public void ButtonClicked(View v, int position) {
                if (v.getId() == R.id.buttonCancel || v.getId() == R.id.fabSend) {
                    onClick(v);
                } else if (!isButtonDetailsOpen) {
                    // Reads the card list of the module at currentDisplay, so a display must be
                    // selected. position must be below the card count before options are read.
                    // With 4 cards, position 4 fails the first test and shows NoCustomSpotsToSet,
                    // as does a card whose options list is empty.
                    if (Globals.com.modules.get(Globals.com.currentDisplay).CComp.cards.size() > position && Globals.com.modules.get(Globals.com.currentDisplay).CComp.cards.get(position).options.size() > 0)
                        setSpot(position);
                    else
                        DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, Localization.Error.NoCustomSpotsToSet);

                }
            }

            @Override
            public void ButtonLongClicked(View v, int position) {
                // isButtonDetailsOpen is set before OpenDetails starts, so short presses are
                // ignored until onActivityResult clears it for ButtonEdit.
                if (Globals.isButtonEditable(position)) {
                    isButtonDetailsOpen = true;
                    OpenDetails(v, position);
                } else {
                    DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, Localization.Error.NonEditable);
                }
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // compositionFragment must already exist here, because setupViewPager adds it as the
        // pager's only page.
        setupViewPager(viewPager);
        expandableList = (ExpandableListView) findViewById(R.id.expandableList);
        layMain = (LinearLayout) findViewById(R.id.layMain);

        // From Lollipop on, the window is allowed to draw the system bar backgrounds. The flag was
        // added in API 21, so earlier versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        layFABdisplays = (LinearLayout) findViewById(R.id.layFABdisplays);
        layDetails = (LinearLayout) findViewById(R.id.layDetails);
        layCompSend = (LinearLayout) findViewById(R.id.layCompSend);
        fabSend = (FloatingActionButton) findViewById(R.id.fabSend);

        buttonConnectionInfo = (Button) findViewById(R.id.buttonConnectionInfo);
        buttonTutorial = (Button) findViewById(R.id.buttonTutorial);
        buttonCompositions = (Button) findViewById(R.id.buttonCompositions);
        buttonSettings = (Button) findViewById(R.id.buttonSettings);
        buttonAddManual = (ImageButton) findViewById(R.id.buttonAddManual);
        buttonFind = (ImageButton) findViewById(R.id.buttonFind);
        buttonAbout = (ImageButton) findViewById(R.id.buttonAbout);
        textCross = (TextView) findViewById(R.id.textCross);
        listDisplays = (RecyclerCardListView) findViewById(R.id.listDisplays);


        tutView = (tutorialView) findViewById(R.id.tutView);
        // Labels come from the current language. ChangeLang sets them again after a language
        // switch.
        tutView.setButtonsText(Localization.GetLabelText(Localization.Label.Skip, Localization.Capitalize.CapitalizeAll),
                Localization.GetLabelText(Localization.Label.Done, Localization.Capitalize.CapitalizeAll));

        left_drawer = (CustomLinearLayout) findViewById(R.id.left_drawer);
        // Every layout pass of the drawer calls refreshDrawerList.
        left_drawer.setOnLayoutListener(new CustomLinearLayout.OnLayoutListener() {
            @Override
            public void OnLayout(boolean isLayoutChanged, int left, int top, int right, int bottom) {
                refreshDrawerList();
            }
        });
    }

    public void refreshDrawerList() {
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time in this order: details panel, tutorial, open drawer,
        // composition send panel. It finishes the activity only when none of these is open.
        if (layDetails.getVisibility() == View.VISIBLE)
            CloseSubview(layDetails);
        else if (tutView.getVisibility() == View.VISIBLE)
            tutView.hideView();
        else if (drawerLayout.isDrawerOpen(Gravity.LEFT))
            drawerLayout.closeDrawers();
        else if (Globals.isSendCompositionOpen)
            CloseSendingComp();
        else
            finish();

    }

    private void ChangeRefreshIcon() {
        // The icon is chosen on the calling thread from isConnected and applied on the UI thread.
        // Connected gives the normal refresh icon, otherwise the platform error icon is used.
        // setDisplay sets isConnected to true before calling this.
        if (Globals.com.isConnected) {
            runOnUiThread(new Runnable() {
                public void run() {
                    changeActionBarButtonIcon(R.id.action_refresh, R.mipmap.refresh);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    changeActionBarButtonIcon(R.id.action_refresh, android.R.drawable.stat_notify_error);
                }
            });
        }
    }


    private void fillTutorial() {
        // Builds seven pages, each with a localized title, text and image. Labels are read when
        // this runs. The tutorial button calls it again before each opening, so the pages follow
        // the current language.
        TutorialAdapter adapter = new TutorialAdapter();
        adapter.addFragment(Localization.GetLabelText(Localization.Label.Welcome, Localization.Capitalize.CapitalizeFirst) + "!", Localization.GetLabelText(Localization.Label.ThisApplication, Localization.Capitalize.AsIs), R.drawable.tut_welcome, false);
        adapter.addFragment(Localization.GetLabelText(Localization.Label.ConnetionWithCross, Localization.Capitalize.CapitalizeFirst), Localization.GetLabelText(Localization.Label.AlwaysRemember, Localization.Capitalize.AsIs), R.drawable.tut_wifi, false);
        adapter.addFragment(Localization.GetLabelText(Localization.Label.FindCross, Localization.Capitalize.CapitalizeFirst), Localization.GetLabelText(Localization.Label.FindSmartCrosses, Localization.Capitalize.AsIs), R.drawable.tut_find_display, true);
        adapter.addFragment(Localization.GetLabelText(Localization.Label.SynchronizeWith, Localization.Capitalize.CapitalizeFirst), Localization.GetLabelText(Localization.Label.SynchronizeWithCross, Localization.Capitalize.AsIs), R.drawable.tut_synchronize, true);
        adapter.addFragment(Localization.GetLabelText(Localization.Label.SpotOptions, Localization.Capitalize.CapitalizeFirst), Localization.GetLabelText(Localization.Label.PressAndHold, Localization.Capitalize.AsIs), R.drawable.tut_button_option, true);
        adapter.addFragment(Localization.GetLabelText(Localization.Label.Scheduler, Localization.Capitalize.CapitalizeFirst), Localization.GetLabelText(Localization.Label.AutomateCrossWithScheduler, Localization.Capitalize.AsIs), R.drawable.tut_scheduler, true);
        adapter.addFragment(Localization.GetLabelText(Localization.Label.CustomSpots, Localization.Capitalize.CapitalizeFirst), Localization.GetLabelText(Localization.Label.CreateYourOwnSpot, Localization.Capitalize.AsIs), R.drawable.tut_custom_spot, true);
        tutView.setupViewPager(this, getSupportFragmentManager(), adapter);
    }

    private void RefreshDisplayList() {
        // DisplayInfo[2] is the CurrentSpot short-info flag set in GetPrefferences. The drawer
        // list is rebuilt only while that flag is on.
        if (Globals.DisplayInfo[2]) {
            SetDisplayList();
        }
    }

    private boolean OpenFileFromBrowser() {
        Intent intent = getIntent();
        // Handles an intent that opened the app with a file or content URI. It returns true for
        // those two schemes and false otherwise, including a null scheme. The import runs only
        // after FileMgr.checkZip accepts the archive and the user confirms.
        String scheme = getIntent().getScheme();
        if (scheme != null && scheme.equals("file")) {
            final Uri uri = intent.getData();
            final File file = new File(uri.getPath());
            Globals.VibrationOnClick(this);
            runOnUiThread(new Runnable() {
                public void run() {
                    String name = "";
                    if (FileMgr.checkZip(uri.getPath(), ActivityMain.this)) {
                        // The shown name is the file name up to its first dot. For example,
                        // show.v2.zip is shown as show.
                        name = Localization.GetLabelText(Localization.Label.FileName, Localization.Capitalize.CapitalizeFirst) + ": " + file.getName().substring(0, file.getName().indexOf("."));
                        DialogMgr.ShowDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.ImportComposition, Localization.Capitalize.CapitalizeFirst), name, 0, Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                Localization.GetLabelText(Localization.Label.Import, Localization.Capitalize.CapitalizeAll),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // copyZip reports by string. ERROR shows the copy error,
                                        // ERROR2 says the archive holds no composition and CANCEL
                                        // does nothing. Any other value counts as success and
                                        // shows a toast.
                                        String s = FileMgr.copyZip(uri.getPath(), ActivityMain.this);
                                        switch (s) {
                                            case "ERROR":
                                                DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, Localization.Error.ArchiveCopingError);
                                                break;
                                            case "ERROR2":
                                                DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, Localization.Error.ArchiveDoesntContainComp);
                                                break;
                                            case "CANCEL":
                                                break;
                                            default:
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        DialogMgr.ShowToast(ActivityMain.this, Localization.GetLabelText(Localization.Label.CompositionImportedSuccesfully, Localization.Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                },
                                null, null);
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DialogMgr.ShowDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst), Localization.GetErrorText(Localization.Error.ArchiveDoesntContainComp), 0, Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, null, null, null, null);
                            }
                        });

                    }
                }
            });

            return true;
        } else if (scheme != null && scheme.equals("content")) {
            final Uri uri = intent.getData();
            // A provider that gives no display name leaves the label Composition as the name.
            final String contentName = getContentName(getContentResolver(), uri);
            final String name = contentName != null ? contentName : Localization.GetLabelText(Localization.Label.Composition, Localization.Capitalize.CapitalizeFirst);
            Globals.VibrationOnClick(this);
            runOnUiThread(new Runnable() {
                public void run() {
                    String message = "";
                    try {
                        if (FileMgr.checkZip(getContentResolver().openInputStream(uri), ActivityMain.this)) {
                            message = Localization.GetLabelText(Localization.Label.FileName, Localization.Capitalize.CapitalizeFirst) + ": " + name.split("\\.", -1)[0];

                            DialogMgr.ShowDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.ImportComposition, Localization.Capitalize.CapitalizeFirst), message, 0, Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    },
                                    Localization.GetLabelText(Localization.Label.Import, Localization.Capitalize.CapitalizeAll),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            try {
                                                // Content imports are stored under the name before
                                                // the first dot plus ".rgbcrs". For example,
                                                // "show.zip" becomes "show.rgbcrs". A fresh stream
                                                // is opened for the copy. A name without a dot is
                                                // used whole.
                                                String s = FileMgr.copyZip(getContentResolver().openInputStream(uri), name.split("\\.", -1)[0] + ".rgbcrs", ActivityMain.this);
                                                switch (s) {
                                                    case "ERROR":
                                                        DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, Localization.Error.ArchiveCopingError);
                                                        break;
                                                    case "ERROR2":
                                                        DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, Localization.Error.ArchiveDoesntContainComp);
                                                        break;
                                                    case "CANCEL":
                                                        break;
                                                    default:
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                DialogMgr.ShowToast(ActivityMain.this, Localization.GetLabelText(Localization.Label.CompositionImportedSuccesfully, Localization.Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
                                                            }
                                                        });
                                                        break;
                                                }

                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                                DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, Localization.Error.ArchiveCopingError);
                                            }
                                        }
                                    },
                                    null, null);
                        } else {
                            DialogMgr.ShowDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst), Localization.GetErrorText(Localization.Error.ArchiveDoesntContainComp), 0, Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null, null, null, null);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, Localization.Error.ArchiveCopingError);
                    }
                }
            });

            return true;
        }
        // Neither a file nor a content scheme, so there is nothing to import.
        return false;
    }

    /**
     * Queries the provider and reads DISPLAY_NAME from the first row. It returns null when the
     * query gives no cursor, when the column is missing or when the name equals ERROR. When a
     * cursor exists, it is closed before returning.
     */
    public String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String s;
            // A missing column gives index -1 and is turned into the ERROR marker, which the
            // return test below maps to null.
            if (nameIndex >= 0)
                s = cursor.getString(nameIndex);
            else s = "ERROR";
            cursor.close();
            if (nameIndex >= 0 && !s.equals("ERROR")) return s;
            else return null;
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Start-up loading needs the menu. LoadModules calls ChangeLang, which sets action bar
        // icons and titles through the stored menu.
        getMenuInflater().inflate(R.menu.action_bar, menu);
        // Stored before LoadModules, because LoadModules reaches changeActionBarButtonIcon through
        // ChangeLang and ChangeActionBarLang.
        this.menu = menu;
        // GetPrefferences returns true on first launch, when no language is stored yet. It also
        // reads the saved currentDisplay, which is checked against the loaded modules below.
        boolean firstLaunch = GetPrefferences();
        LoadModules(firstLaunch);
        // A stored index that no longer fits the loaded list is dropped. For example, a saved 3
        // with two modules becomes -1. An index that is already -1 stays -1.
        if (Globals.com.currentDisplay >= Globals.com.modules.size())
            Globals.com.currentDisplay = -1;
        drawerPosition = Globals.com.currentDisplay;
        // On first launch the tutorial is filled and shown at once, above the display list built
        // next.
        if (firstLaunch) {
            fillTutorial();
            tutView.setVisibility(View.VISIBLE);
        }
        SetDisplayList();
        // Import from the opening intent comes after the list is built. The drawer toggle is set
        // up last.
        OpenFileFromBrowser();
        SetNavigationDraverAdapter();

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers screens started with startActivity, such as About, which give no result to
        // onActivityResult.
        isActivityVisible = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any simple progress dialog left from before the other screen opened is hidden, and the
        // mini listener is cleared by passing null.
        isActivityVisible = true;
        runOnUiThread(new Runnable() {
            public void run() {
                DialogMgr.HideSimpleProgressDialog();
            }
        });

        Globals.com.setCommunicationMiniListener(null);
        // requestCode is turned back into a Localization.activities value by ordinal. Every
        // startActivityForResult call here therefore passes an ordinal of that enum. A code
        // outside its range would throw an ArrayIndexOutOfBoundsException.
        switch (Localization.activities.values()[requestCode]) {
            case Compositions:
                if (resultCode == RESULT_OK) {
                    // A composition chosen with RESULT_OK opens the send summary and shows the
                    // send button. isSendCompositionOpen makes the back key close the send panel
                    // first.
                    Globals.isSendCompositionOpen = true;
                    compositionFragment.OpenCompositionSummary();
                    setFABVisibility(true);
                }
                break;
            case ButtonEdit:
                compositionFragment.setRecyclerAdapter();
                isButtonDetailsOpen = false;
                // Hides the reveal overlay that OpenDetails made visible on Lollipop and later,
                // and lets short presses on spots through again.
                FrameLayout layReveal = (FrameLayout) findViewById(R.id.layReveal);
                layReveal.setVisibility(View.INVISIBLE);
                if (data.getBooleanExtra("cardChanged", false)) {
                    compositionFragment.setRecyclerAdapter();
                }
                break;
            case Settings:
                // Settings may have changed the short-info flags, so preferences are read again
                // and the display list is rebuilt.
                GetPrefferences();
                SetDisplayList();
                break;
            case Scheduler:
                compositionFragment.setRecyclerAdapter();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Lets DialogMgr adjust the date and time dialog after a rotation.
        DialogMgr.DateTimeOnRotate();
        int newOrientation = config.orientation;
        switch (newOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Refresh needs a selected display. If CheckModuleCompositionMode passes, a
            // DeviceCheck with RefreshConnection goes out, otherwise the mode dialog may be shown.
            // With no display, a toast says none is selected.
            case R.id.action_refresh:
                if (Globals.com.currentDisplay >= 0) {
                    if (Globals.com.CheckModuleCompositionMode(Globals.com.currentDisplay)) {
                        Globals.com.UnlockExecutor();
                        Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.DeviceCheck, Localization.CommandSubtype.RefreshConnection, null);
                    } else
                        showModeChangeDialog(Globals.com.currentDisplay);
                } else
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogMgr.ShowToast(ActivityMain.this, Localization.GetErrorText(Localization.Error.DisplayNotSelected), Toast.LENGTH_SHORT);
                        }
                    });
                return true;

            case R.id.action_lang:
                // RollLang moves to the next language and saves it. The drawer toggle is then
                // rebuilt and every label is set again in the new language.
                languageChange = true;
                RollLang();
                SetNavigationDraverAdapter();
                ChangeLang();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBackDetails:
                CloseSubview(layDetails);
                break;
            case R.id.fabSend:
                // Checks run in order: no display, not synchronized, a size canSendComposition
                // rejects. Only then comes the confirmation with the display's IP, the current
                // composition name and the version of the one to send.
                if (Globals.com.currentDisplay == -1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogMgr.ShowDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst), Localization.GetLabelText(Localization.Label.NoDisplay, Localization.Capitalize.CapitalizeFirst), 0, Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }, null, null, null, null);
                        }
                    });
                } else if (!Globals.com.modules.get(Globals.com.currentDisplay).isSynchronized()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogMgr.ShowDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.DisplayNotSynchronized, Localization.Capitalize.CapitalizeFirst), Localization.GetLabelText(Localization.Label.SynchronizeWithDisplay, Localization.Capitalize.CapitalizeFirst), 0, Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, Localization.GetLabelText(Localization.Label.Synchronize, Localization.Capitalize.CapitalizeAll),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // DownloadComposition acts on drawerPosition, so it is
                                            // pointed at the current display first.
                                            drawerPosition = Globals.com.currentDisplay;
                                            DownloadComposition();
                                            dialog.dismiss();
                                        }
                                    },
                                    null, null);
                        }
                    });
                } else if (!Globals.com.modules.get(Globals.com.currentDisplay).canSendComposition()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogMgr.ShowDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst), Localization.GetErrorText(Localization.Error.DisplayNotSupportedSize), 0, Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }, null, null, null, null);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String message = Localization.GetLabelText(Localization.Label.ItCanTakeUp, Localization.Capitalize.CapitalizeFirst) + ".\n" +
                                    Localization.GetLabelText(Localization.Label.DisplaysIP, Localization.Capitalize.CapitalizeFirst) + ": " + Globals.com.modules.get(Globals.com.currentDisplay).GetIPString() + "\n" +
                                    Localization.GetLabelText(Localization.Label.CurrentComposition, Localization.Capitalize.CapitalizeFirst) + ": " + Globals.GetCompositionFullName() + "\n" +
                                    Localization.GetLabelText(Localization.Label.CompositionToSend, Localization.Capitalize.CapitalizeFirst) + ": " + Globals.comp.GetCrossVersion();
                            String cancel = Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll);
                            String send = Localization.GetLabelText(Localization.Label.Send, Localization.Capitalize.CapitalizeAll);
                            String title = Localization.GetLabelText(Localization.Label.SendComposition, Localization.Capitalize.CapitalizeFirst);

                            DialogMgr.ShowDialog(ActivityMain.this, title, message, 0, cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }, send, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // The progress dialog starts at 0 of the
                                                    // composition's total frame count. Its Cancel shuts
                                                    // the communication down.
                                                    DialogMgr.ShowProgressDialog(ActivityMain.this, Localization.Label.UpdatingComposition, Localization.Label.CompositionSending,
                                                            Localization.GetLabelText(Localization.Label.FramesSend, Localization.Capitalize.CapitalizeFirst) + "\n%1d/%2d",
                                                            Globals.comp.GetTotalFrameNumber(), 0, false,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Globals.com.ShutDown();
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                    Globals.com.UnlockExecutor();

                                                    // The image generator data is prepared from the
                                                    // display's configuration. The spot and frame
                                                    // counters are then reset to 0, so the first request
                                                    // carries spot 0 and frame 0.
                                                    Globals.com.modules.get(Globals.com.currentDisplay).configuration.SetImageGeneratorData();
                                                    Globals.sendingSpot = 0;
                                                    Globals.sendingFrame = 0;
                                                    // Displays reporting protocol version 6 or higher
                                                    // get NewCompV2, older ones get NewComp; for
                                                    // example, version 5 uses NewComp. Both carry the
                                                    // same four values: pixel height, pixel width,
                                                    // sending spot and sending frame.
                                                    if (Globals.com.modules.get(Globals.com.currentDisplay).protocolVersion >= 6)
                                                        Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.NewCompV2, Localization.CommandSubtype.SendingComposition,
                                                                new int[]{
                                                                        Globals.com.modules.get(Globals.com.currentDisplay).configuration.heightPixels,
                                                                        Globals.com.modules.get(Globals.com.currentDisplay).configuration.widthPixels,
                                                                        Globals.sendingSpot,
                                                                        Globals.sendingFrame});
                                                    else
                                                        Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.NewComp, Localization.CommandSubtype.SendingComposition,
                                                                new int[]{
                                                                        Globals.com.modules.get(Globals.com.currentDisplay).configuration.heightPixels,
                                                                        Globals.com.modules.get(Globals.com.currentDisplay).configuration.widthPixels,
                                                                        Globals.sendingSpot,
                                                                        Globals.sendingFrame});
                                                }
                                            });
                                        }
                                    }, null, null);
                        }
                    });
                }
                break;
            case R.id.buttonCancel:
                // Closes the send panel and drops the loaded composition; see CloseSendingComp.
                CloseSendingComp();
                break;
            case R.id.buttonCompositions:
                // The drawer is closed before the composition screen opens.
                drawerLayout.closeDrawers();
                CompositionActivity();
                break;
            case R.id.buttonSettings:
                SettingsActivity();
                break;
            case R.id.buttonConnectionInfo:
                ConnectionInfo();
                getSupportFragmentManager();
                break;
            case R.id.buttonTutorial:
                // Rebuilt before each opening, so the pages use the current language.
                fillTutorial();
                tutView.open();
                break;
            case R.id.buttonFind:
                // The device's own IP is refreshed before searching, and likewise before adding a
                // display by hand below.
                RefreshIP();
                FindDev();
                break;
            case R.id.buttonAbout:
                AboutActivity();
                break;
            case R.id.buttonAddManual:
                RefreshIP();
                ManualDisplaySet();
                break;
            // Synchronize, rename, date and time, details, delete and brightness are popup buttons
            // from ShowButtonDialog. Each first hides the alert dialog, then acts on
            // drawerPosition, which was set when the popup opened.
            case R.id.buttonSynchronize: {
                DialogMgr.HideAlertDialog();
                DownloadComposition();
                break;
            }
            case R.id.buttonRename: {
                DialogMgr.HideAlertDialog();
                ShowRenameDialog();
                break;
            }
            case R.id.buttonSkip: {
                // Closes the tutorial with the panel close animation.
                CloseSubview(tutView);
                break;
            }
            case R.id.buttonDateTime:
                DialogMgr.HideAlertDialog();
                ShowDateTimeDialog();
                break;
            case R.id.buttonDispDetails: {
                DialogMgr.HideAlertDialog();
                DetailsView(Globals.com.modules.get(drawerPosition));
                break;
            }
            case R.id.buttonDelete: {
                DialogMgr.HideAlertDialog();
                DeleteDialog();
                break;
            }
            case R.id.buttonBrightness: {
                DialogMgr.HideAlertDialog();
                // With brightness mode None, a message asking to synchronize is shown instead of
                // opening the brightness screen.
                if (Globals.com.modules.get(drawerPosition).brightnessSettings.brightnessMode != Localization.brightness.None) {
                    BrightnessActivity(drawerPosition);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogMgr.ShowDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst),
                                    Localization.GetLabelText(Localization.Label.SynchronizeWithCross, Localization.Capitalize.CapitalizeFirst),
                                    0, Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }, null, null, null, null);
                        }
                    });
                }
                break;
            }

            case R.id.buttonScheduler: {
                // The scheduler opens only when the current display has a nonzero scheduler size
                // and at least one spot. Otherwise a synchronize prompt points drawerPosition at
                // the current display before DownloadComposition.
                if (Globals.com.modules.get(Globals.com.currentDisplay).scheduler.size > 0 && Globals.com.modules.get(Globals.com.currentDisplay).configuration.spotCount > 0) {
                    // An unknown scheduler mode is set to manual before the scheduler screen
                    // opens.
                    if (Globals.com.modules.get(Globals.com.currentDisplay).scheduler.mode == Scheduler.SchedulerMode.unknown)
                        Globals.com.modules.get(Globals.com.currentDisplay).scheduler.mode = Scheduler.SchedulerMode.manual;
                    isActivityVisible = false;
                    Intent schedulerIntent = new Intent();
                    schedulerIntent.setClass(this, ActivityScheduler.class);
                    startActivityForResult(schedulerIntent, Localization.activities.Scheduler.ordinal());
                } else {
                    String title = Localization.GetLabelText(Localization.Label.DisplayNotSynchronized, Localization.Capitalize.CapitalizeFirst);
                    String message = Localization.GetLabelText(Localization.Label.SynchronizeWithDisplay, Localization.Capitalize.CapitalizeFirst);
                    String cancel = Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll);
                    String sync = Localization.GetLabelText(Localization.Label.Synchronize, Localization.Capitalize.CapitalizeAll);
                    DialogMgr.ShowDialog(this, title, message, 0, cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, sync, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogMgr.HideAlertDialog();
                                    drawerPosition = Globals.com.currentDisplay;
                                    DownloadComposition();
                                }
                            },
                            null, null);

                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Assigns the drawerLayout field. Back handling, the reveal origin and drawer closing all use
     * it, so they work only after this has run from onCreateOptionsMenu. On a language change it
     * runs again and replaces the toggle.
     */
    private void SetNavigationDraverAdapter() {
        drawerLayout = (DrawerLayout) findViewById(R.id.main);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.DrawerOpen, R.string.DrawerClosed);
        drawerLayout.setDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // syncState matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();

    }

    public void setSpot(int position) {
        // Looks up the option spot for the pressed card; a negative result means none and shows
        // ValueOut. Otherwise GotoSpot goes out with that number plus 1 and a second value of 1,
        // so spot 0 is sent as 1. A NumberFormatException during lookup or send shows
        // IncorrectValue.
        if (Globals.GetSelectedOptionSpotNumber(position) >= 0) {
            try {
                Globals.com.UnlockExecutor();
                Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.SwitchSpotFrame, Localization.CommandSubtype.GotoSpot,
                        new int[]{Globals.GetSelectedOptionSpotNumber(position) + 1, 1});
            } catch (NumberFormatException e) {
                DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, Localization.Error.IncorrectValue);
            }
        } else {
            DialogMgr.ShowErrorDialog(ActivityMain.this, Localization.Label.Error, Localization.Error.ValueOut);
        }
    }

    public void setFABVisibility(final boolean visibility) {
        // Animates only on a change of state. Showing a button that is already visible, or hiding
        // one already invisible, does nothing, so repeated calls do not restart the animation.
        if (visibility) {
            if (fabSend.getVisibility() != View.VISIBLE) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The old animation is cleared, the visibility changes and the new open
                        // animation starts; the hide branch mirrors this with the close animation.
                        fabSend.clearAnimation();
                        fabSend.setVisibility(View.VISIBLE);
                        fabSend.setAnimation(Animator.CreateAnimation(ActivityMain.this,
                                fabSend, Animator.animation.fab_open, null));
                        fabSend.getAnimation().start();
                    }
                });
            }
        } else {
            if (fabSend.getVisibility() != View.INVISIBLE) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        fabSend.clearAnimation();
                        fabSend.setVisibility(View.INVISIBLE);
                        fabSend.setAnimation(Animator.CreateAnimation(ActivityMain.this,
                                fabSend, Animator.animation.fab_close, null));
                        fabSend.getAnimation().start();
                    }
                });
            }
        }
    }

    public void CloseSendingComp() {
        // The send panel closes, Globals.comp is set to null and the decompressed files are
        // deleted. Then the back-key flag is cleared and the send button hides. Code that reads
        // Globals.comp afterwards needs a composition loaded again first.
        compositionFragment.CloseCompSend();
        Globals.comp = null;
        FileMgr.DeleteDecompressed(this);
        Globals.isSendCompositionOpen = false;
        setFABVisibility(false);
    }

    public void DetailsView(Module module) {
        // Builds up to three groups: display properties when the module has cards, and a device
        // group for non-standalone modules. General properties from the module's own fields come
        // last. Only fields that are non-null or nonzero, plus the extra string checks, become
        // rows.
        ArrayList<ExpandListGroup> list = new ArrayList<>();
        ExpandListGroup groupGeneral = new ExpandListGroup();
        ArrayList<String> childGeneral = new ArrayList<>();
        ExpandListGroup groupMod = new ExpandListGroup();
        ArrayList<String> childMod = new ArrayList<>();
        ExpandListGroup groupDev = new ExpandListGroup();
        ArrayList<String> childDev = new ArrayList<>();
        expandableList.setGroupIndicator(getResources().getDrawable(R.drawable.custom_expandable));
        TextView textDisplayName = (TextView) findViewById(R.id.textDisplayName);
        ((ImageButton) findViewById(R.id.buttonBackDetails)).setOnClickListener(this);
        if (textDisplayName != null) {


            textDisplayName.setVisibility(View.VISIBLE);
            textDisplayName.setText(module.GetStringName());
            textDisplayName.getWidth();
        }
        // The display group is built only when the composition has at least one card.
        if (module.CComp.cards.size() > 0) {
            groupMod.setName(Localization.GetLabelText(Localization.Label.DisplayProperties, Localization.Capitalize.CapitalizeFirst));
            childMod.add(Localization.GetLabelText(Localization.Label.CompositionLanguage, Localization.Capitalize.CapitalizeFirst) + ": " + module.CComp.GetCompLang());
            childMod.add(Localization.GetLabelText(Localization.Label.CompositionVersion, Localization.Capitalize.CapitalizeFirst) + ": " + module.CComp.GetCompVersion());
            childMod.add(Localization.GetLabelText(Localization.Label.BrightnessMode, Localization.Capitalize.CapitalizeFirst) + ": " + module.GetBrightnessMode());
            groupMod.setItems(childMod);
            list.add(groupMod);
        }
        if (module.ip != null) {
            childGeneral.add(Localization.GetLabelText(Localization.Label.IP, Localization.Capitalize.CapitalizeAll) + ": " + module.GetIPString());
        }
        if (module.producer != null) {
            childGeneral.add(Localization.GetLabelText(Localization.Label.Producer, Localization.Capitalize.CapitalizeFirst) + ": " + module.GetProducerString(this));
        }
        if (module.productID != null) {
            childGeneral.add(Localization.GetLabelText(Localization.Label.ID, Localization.Capitalize.CapitalizeAll) + ": " + module.GetProductIDLocal(this));
        }
        if (module.MAC != null && module.GetMACString() != "") {
            childGeneral.add(Localization.GetLabelText(Localization.Label.MAC, Localization.Capitalize.CapitalizeAll) + ": " + module.GetMACString());
        }
        if (module.port != 0) {
            childGeneral.add(Localization.GetLabelText(Localization.Label.Port, Localization.Capitalize.CapitalizeFirst) + ": " + module.GetPortString());
        }
        if (module.baudrate != 0) {
            childGeneral.add(Localization.GetLabelText(Localization.Label.Baudrate, Localization.Capitalize.CapitalizeFirst) + ": " + module.GetBaudrateString());
        }
        if (module.mask != null && module.GetMaskString() != "") {
            childGeneral.add(Localization.GetLabelText(Localization.Label.Mask, Localization.Capitalize.CapitalizeFirst) + ": " + module.GetMaskString());
        }
        if (module.gate != null && module.GetGateString() != "") {
            childGeneral.add(Localization.GetLabelText(Localization.Label.Gate, Localization.Capitalize.CapitalizeFirst) + ": " + module.GetGateString());
        }
        if (module.firmware != null) {
            childGeneral.add(Localization.GetLabelText(Localization.Label.Firmware, Localization.Capitalize.CapitalizeFirst) + ": " + module.GetFirmwareString());
        }
        if (module.productCode != null) {
            childGeneral.add(Localization.GetLabelText(Localization.Label.Hardware, Localization.Capitalize.CapitalizeFirst) + ": " + module.GetProductCodeString());
        }
        if (module.memory != 0) {
            childGeneral.add(Localization.GetLabelText(Localization.Label.MemoryCapacity, Localization.Capitalize.AsIs) + ": " + module.GetMemoryString());
        }
        // The general group is first titled DeviceProperties. When the attached device's product
        // ID maps to a known name, it is renamed ModuleProperties, and the device group takes the
        // DeviceProperties title and gets the device rows.
        groupGeneral.setName(Localization.GetLabelText(Localization.Label.DeviceProperties, Localization.Capitalize.CapitalizeFirst));

        // For non-standalone modules the device group is added even when the name is Unknown. It
        // then has no title set and no rows.
        if (!module.standalone) {
            if (Module.findName(module.dev.productID) != Localization.DevName.Unknown) {
                groupGeneral.setName(Localization.GetLabelText(Localization.Label.ModuleProperties, Localization.Capitalize.CapitalizeFirst));
                groupDev.setName(Localization.GetLabelText(Localization.Label.DeviceProperties, Localization.Capitalize.CapitalizeFirst));
                if (module.dev.productID != null) {
                    childDev.add(Localization.GetLabelText(Localization.Label.Name, Localization.Capitalize.CapitalizeFirst) + ": " + Localization.GetDevName(module.getName()));
                }
                if (module.dev.firmware != null) {
                    childDev.add(Localization.GetLabelText(Localization.Label.Firmware, Localization.Capitalize.CapitalizeFirst) + ": " + module.dev.GetFirmwareString());
                }
                if (module.dev.hardware != null) {
                    if (!module.dev.GetHardwareString().equals("")) {
                        childDev.add(Localization.GetLabelText(Localization.Label.Hardware, Localization.Capitalize.CapitalizeFirst) + ": " + module.dev.GetHardwareString());
                    }
                }
            }
            groupDev.setItems(childDev);
            list.add(groupDev);
        }

        groupGeneral.setItems(childGeneral);
        list.add(groupGeneral);


        final ExpandListAdapter expAdapter = new ExpandListAdapter(this, list);
        expandableList.setAdapter(expAdapter);
        // Every group is expanded, so all rows show without a tap.
        for (int i = 0; i < expAdapter.groupSize; i++)
            expandableList.expandGroup(i);
        // The group indicator sits between 35 dp and 5 dp from the right edge; at density 3 and
        // width 1080 px the bounds are 975 to 1065. Before API 18 setIndicatorBounds is used,
        // because setIndicatorBoundsRelative was added in API 18.
        float scale = getResources().getDisplayMetrics().density;
        if (android.os.Build.VERSION.SDK_INT < 18)
            expandableList.setIndicatorBounds(expandableList.getWidth() -
                    (int) (35 * scale), expandableList.getWidth() - (int) (5 * scale));
        else
            expandableList.setIndicatorBoundsRelative(expandableList.getWidth() -
                    (int) (35 * scale), expandableList.getWidth() - (int) (5 * scale));
        // The panel is opened only after the adapter and indicator bounds are set.
        OpenSubview(layDetails);
    }

    /**
     * The view is made visible before the window open animation starts.
     */
    public void OpenSubview(View view) {
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        view.setAnimation(Animator.CreateAnimation(this, view, Animator.animation.window_open, null));
        view.getAnimation().start();
    }

    /**
     * The close animation starts, then the view is set invisible at once.
     */
    private void CloseSubview(View view) {
        view.clearAnimation();
        view.setAnimation(Animator.CreateAnimation(this, view, Animator.animation.window_close, null));
        view.getAnimation().start();
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads modules from XML. When readModulesXML returns false, it falls back to
     * FileMgr.readModules and writes the result back through SaveModules. A bad configuration or
     * an I/O error replaces the list with DefaultModule.
     */
    private boolean LoadModules(boolean firstLoad) {
        Localization.Error result = Localization.Error.None;
        try {
            if (!FileMgr.readModulesXML(this)) {
                FileMgr.readModules(this);
                Globals.SaveModules(this);
            }
            // Reached only when reading succeeds. ChangeLang below rebuilds the list in every
            // case.
            SetDisplayList();
        } catch (IllegalArgumentException e) {
            result = Localization.Error.WrongConfig;
            Globals.com.DefaultModule();
        } catch (IOException e) {
            result = Localization.Error.SettingFile;
            Globals.com.DefaultModule();
        }

        ChangeLang();

        // Returns true on success. WrongConfig, or any error on first load, returns false with no
        // dialog. An I/O error after first launch shows the SettingFile error and returns false.
        if (result == Localization.Error.None) {
            return true;
        } else if (result == Localization.Error.WrongConfig || firstLoad) {
            return false;
        } else {
            DialogMgr.ShowErrorDialog(this, Localization.Label.Error, Localization.Error.SettingFile);
            return false;
        }
    }

    /**
     * Asks for the current position with ReturnPosition. As with other requests here,
     * UnlockExecutor is called before Send.
     */
    private void GetPosition() {
        Globals.com.UnlockExecutor();
        Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnPosition, Localization.CommandSubtype.None, null);
    }

    /**
     * Synchronization is sent as a DeviceCheck with the Synchronize subtype.
     */
    private void GetComposition() {
        Globals.com.UnlockExecutor();
        Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.DeviceCheck, Localization.CommandSubtype.Synchronize, null);
    }

    private String TrimIP(String str) {
        return str.replace(" ", "");
    }

    /**
     * Dialog with IP and port fields, prefilled with manualIP and 2101. OK stores the typed IP,
     * adds a module, makes it the send target and starts a single-module check. Cancel does
     * nothing.
     */
    public void ManualDisplaySet() {
        LinearLayout layAlert = new LinearLayout(this);
        layAlert.setOrientation(LinearLayout.VERTICAL);
        final EditText ipText = new EditText(this);
        ipText.setText(manualIP);
        ipText.setHint(Localization.GetLabelText(Localization.Label.IP, Localization.Capitalize.CapitalizeAll));
        ipText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        final EditText portText = new EditText(this);
        portText.setText(Integer.toString(2101));
        portText.setHint(Localization.GetLabelText(Localization.Label.Port, Localization.Capitalize.CapitalizeFirst));
        portText.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The margin is 20 dp. For example, density 2.625 gives 52 px.
        int Margin = (int) (20 * getResources().getDisplayMetrics().density);
        params.setMargins(Margin, 0, Margin, 0);
        layAlert.addView(ipText, params);
        layAlert.addView(portText, params);
        DialogMgr.ShowCustomDialog(this, Localization.GetLabelText(Localization.Label.ManualConnection, Localization.Capitalize.CapitalizeFirst),
                Localization.GetLabelText(Localization.Label.EnterTheIPNumber, Localization.Capitalize.CapitalizeFirst),
                layAlert,
                Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        manualIP = ipText.getText().toString();
                        // An empty or non-numeric port keeps 2101. For example, "abc" and "" both
                        // give 2101, while "3000" gives 3000.
                        int portResult = 2101;
                        String num = portText.getText().toString();
                        try {
                            portResult = Integer.parseInt(num);
                        } catch (NumberFormatException nfe) {
                        }
                        Globals.com.AddModule(ipText.getText().toString(), portResult);
                        // currentDisplaySend becomes the last list index, size − 1. With three
                        // modules after AddModule, it is 2.
                        Globals.com.currentDisplaySend = Globals.com.modules.size() - 1;
                        FindSingleDev();
                    }
                },
                Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Closes the manual dialog, shows the simple progress dialog and issues a TCP ModuleCheck with
     * SingleModuleCheck. The caller sets currentDisplaySend first.
     */
    private void FindSingleDev() {
        DialogMgr.HideAlertDialog();
        DialogMgr.ShowSimpleProgressDialog(this);
        Globals.com.UnlockExecutor();
        Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ModuleCheck, Localization.CommandSubtype.SingleModuleCheck, null);
    }

    /**
     * The search runs only on Wi-Fi, otherwise a Connection error is shown. The progress dialog
     * has a maximum of 1000 and no number format, and its Cancel shuts the communication down.
     * nonstansalone is reset to 0 before the UDP ModuleCheck with SearchingForDevices is issued.
     */
    private void FindDev() {
        if (CheckWifi()) {
            DialogMgr.ShowProgressDialog(this, Localization.Label.DeviceSearch, Localization.Label.ConnectingPleaseWait,
                    null, 1000, 0, false,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Globals.com.ShutDown();
                        }
                    });

            Globals.com.nonstansalone = 0;
            Globals.com.UnlockExecutor();
            Globals.com.Send(Localization.Module.UDP.getValue(), Localization.SendMode.UDP, Localization.CommandType.ModuleCheck, Localization.CommandSubtype.SearchingForDevices, null);
        } else
            DialogMgr.ShowErrorDialog(this, Localization.Label.Error, Localization.Error.Connection);
    }

    /**
     * True only when an active network exists and its type is Wi-Fi. Mobile data or no network
     * gives false.
     */
    public boolean CheckWifi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * The pager holds only the composition fragment, titled Composition.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(compositionFragment, "Composition");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists with the same indices. addFragment appends
     * to both, so a position valid for one is valid for the other.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Replaces the title at position. The position must already exist, because List.set throws
         * otherwise.
         */
        public void setPageTitle(int position, String title) {
            mFragmentTitleList.set(position, title);
        }
    }

    /**
     * From Lollipop on, a circular reveal is drawn from the pressed card's centre over layReveal,
     * and the details screen opens when it ends. Earlier versions open the screen at once. Both
     * pass the position and whether it is the display's current spot.
     */
    public void OpenDetails(View view, int position) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            FrameLayout layReveal = (FrameLayout) findViewById(R.id.layReveal);
            RecyclerCardListView origin = compositionFragment.getRecycler();
            float originX = origin.getX();
            float drawerX = drawerLayout.getX();
            float viewX = view.getX();
            // The centre adds the recycler's, the drawer layout's and the card's offsets to half
            // the card size. With offsets 0, 0 and 240 and a width of 201, cx is 340, because the
            // half is integer division.
            int cx = (int) (originX + drawerX + viewX + (view.getWidth() / 2));
            float originY = origin.getY();
            float drawerY = drawerLayout.getY();
            float viewY = view.getY();
            int cy = (int) (originY + drawerY + viewY + (view.getHeight() / 2));
            // Each radius is the larger distance from the centre to two opposite edges, and the
            // final radius is their hypotenuse, so the circle reaches the farthest corner. In a
            // 1080 × 1920 layout with cx 300 and cy 500, 780 and 1420 give about 1620.
            int finalRadius = (((layMain.getWidth() - cx) > cx) ? (layMain.getWidth() - cx) : cx);
            int finalRadius2 = (((layMain.getHeight() - cy) > cy) ? (layMain.getHeight() - cy) : cy);
            android.animation.Animator anim = ViewAnimationUtils.createCircularReveal(layReveal, cx, cy, 0, (float) Math.hypot(finalRadius, finalRadius2));
            anim.addListener(new android.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(android.animation.Animator animation) {
                }

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    // isActivityVisible is cleared only when the animation ends, right before the
                    // details screen starts.
                    isActivityVisible = false;
                    Intent openDetailsIntent = new Intent(ActivityMain.this, ActivitySpotDetails.class);
                    openDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    openDetailsIntent.putExtra("position", position);
                    // positionSame is true when the pressed card is the module's current spot, for
                    // example card 2 while getCurrentSpot() returns 2.
                    if (position == Globals.com.modules.get(Globals.com.currentDisplay).getCurrentSpot()) {
                        openDetailsIntent.putExtra("positionSame", true);
                    } else {
                        openDetailsIntent.putExtra("positionSame", false);
                    }
                    startActivityForResult(openDetailsIntent, Localization.activities.ButtonEdit.ordinal());
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animation) {
                }

                @Override
                public void onAnimationRepeat(android.animation.Animator animation) {
                }
            });
            layReveal.setVisibility(View.VISIBLE);
            anim.start();
        } else {
            isActivityVisible = false;
            Intent openDetailsIntent = new Intent(this, ActivitySpotDetails.class);
            openDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            openDetailsIntent.putExtra("position", position);
            if (position == Globals.com.modules.get(Globals.com.currentDisplay).getCurrentSpot()) {
                openDetailsIntent.putExtra("positionSame", true);
            } else {
                openDetailsIntent.putExtra("positionSame", false);
            }
            startActivityForResult(openDetailsIntent, Localization.activities.ButtonEdit.ordinal());
        }

    }

    /**
     * Stores currentDisplay under the key GetPrefferences reads at start. -1 is stored as it is.
     */
    private void SaveConnectedDisplay() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("currentDisplay", Globals.com.currentDisplay);
        editor.apply();
    }

    /**
     * Stores the language as its ordinal. GetPrefferences treats a missing value, read as -1, as
     * first launch, so this is written during that launch.
     */
    private void SaveLangPref() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("language", Localization.Lang.ordinal());
        editor.apply();
    }

    private boolean GetPrefferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Globals.vibration = sharedPref.getBoolean("vibrations", true);
        Globals.compress = sharedPref.getBoolean("compression", true);
        Globals.SlowSending = sharedPref.getBoolean("slowSend", false);
        Globals.discoveryIP = sharedPref.getString("discoveryIP", "255.255.255.255");
        Globals.discoveryPort = sharedPref.getInt("discoveryPort", 9666);
        // currentDisplay defaults to -1. onCreateOptionsMenu checks it against the loaded modules.
        Globals.com.currentDisplay = sharedPref.getInt("currentDisplay", -1);
        Set<String> set = sharedPref.getStringSet("displayShortInfo", null);
        // All short-info flags are cleared, then set from the stored names IP, Firmware and
        // CurrentSpot, indices 0, 1 and 2. Unknown names are ignored. With no stored set only the
        // IP flag is on, and an empty stored set leaves every flag off.
        for (int i = 0; i < Globals.DisplayInfo.length; i++) Globals.DisplayInfo[i] = false;
        if (set != null) {
            for (String s : set) {
                if (s.equals("IP"))
                    Globals.DisplayInfo[0] = true;
                else if (s.equals("Firmware"))
                    Globals.DisplayInfo[1] = true;
                else if (s.equals("CurrentSpot"))
                    Globals.DisplayInfo[2] = true;
            }
        } else {
            Globals.DisplayInfo[0] = true;
        }
        boolean firstLaunch = false;
        // Spot history is copied from the stored set into a list in the order the set iterates.
        set = sharedPref.getStringSet("spotHistory", null);
        if (set != null) {
            ArrayList<String> history = new ArrayList<>();
            for (String string : set) {
                history.add(string);
            }
            Globals.setHistory(history);
        }
        // A missing language marks first launch. The default module is created and saved, and the
        // current language is stored, so later starts take the other branch. Otherwise the stored
        // ordinal selects the language.
        if (sharedPref.getInt("language", -1) == -1) {
            Globals.com.DefaultModule();
            Globals.SaveModules(this);
            SaveLangPref();
            firstLaunch = true;
        } else {
            Localization.Lang = Localization.language.values()[sharedPref.getInt("language", DeviceLanguage().ordinal())];
        }

        return firstLaunch;
    }

    /**
     * Hands the current Wi-Fi address to the communication object. It runs before searches and
     * manual adds, so a changed address is used.
     */
    public void RefreshIP() {
        Globals.com.setSelfIP(GetSelfIP());
    }

    public String GetSelfIP() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

    }

    /**
     * If the display at drawerPosition already holds cards, the user must confirm, and the message
     * warns that current composition settings will be lost. Otherwise the request goes out at
     * once. Either way currentDisplay becomes drawerPosition before GetComposition.
     */
    public void DownloadComposition() {
        if (Globals.com.modules.get(drawerPosition).CComp.cards.size() > 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    String confirm = Localization.GetLabelText(Localization.Label.DownloadCompositionForDisplay, Localization.Capitalize.CapitalizeFirst) + " " +
                            Globals.com.modules.get(drawerPosition).GetStringName() + "? " +
                            Localization.GetLabelText(Localization.Label.CurrentCompositionSettingsWillBeLost, Localization.Capitalize.LowerCase);
                    String cancel = Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll);
                    String sync = Localization.GetLabelText(Localization.Label.Synchronize, Localization.Capitalize.CapitalizeAll);
                    String title = Localization.GetLabelText(Localization.Label.Synchronize, Localization.Capitalize.CapitalizeFirst);
                    DialogMgr.ShowDialog(ActivityMain.this, title, confirm, 0, cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, sync, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Globals.com.currentDisplay = drawerPosition;
                                    GetComposition();
                                    // The progress dialog is forced on after the request. The path
                                    // without confirmation shows no dialog here.
                                    DialogMgr.ForceShowSimpleProgressDialog(ActivityMain.this);
                                    dialog.dismiss();
                                }
                            }, null, null);
                }
            });
        } else {
            // Without cards, the request goes out with no confirmation and no progress dialog.
            Globals.com.currentDisplay = drawerPosition;
            GetComposition();
        }
    }


    /**
     * Confirmation to remove the display at drawerPosition from the list, titled with that
     * display's name.
     */
    public void DeleteDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                String title = (Globals.com.modules.get(drawerPosition).GetStringName());
                String message = Localization.GetLabelText(Localization.Label.DeleteDisplayFromList, Localization.Capitalize.CapitalizeFirst);
                String del = Localization.GetLabelText(Localization.Label.Delete, Localization.Capitalize.CapitalizeAll);
                String Cancel = Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll);

                DialogMgr.ShowDialog(ActivityMain.this, title, message, 0, Cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, del, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Globals.com.DeleteDisplayFromList(drawerPosition);
                                // If the deletion left no current display, the composition list is
                                // rebuilt. Then modules and the saved current display are written
                                // and the display list is rebuilt.
                                if (Globals.com.currentDisplay == -1) {
                                    compositionFragment.setRecyclerAdapter();
                                }
                                Globals.SaveModules(ActivityMain.this);
                                SaveConnectedDisplay();
                                SetDisplayList();
                                dialog.dismiss();
                            }
                        }, null, null);
            }
        });


    }

    /**
     * Builds a new drawer adapter from three parallel lists from Globals.com: names, info lines
     * and compatibility flags. The loop runs over the name count, so the other two lists need at
     * least as many entries.
     */
    private void SetDisplayList() {
        DrawerListAdapter adapter = new DrawerListAdapter();
        adapter.buttonIcon = R.mipmap.settings_w;
        adapter.buttonIconColor = getResources().getColor(R.color.colorIconTint);
        adapter.highlightColor = getResources().getColor(R.color.background);
        adapter.backgroundColor = getResources().getColor(R.color.background);
        adapter.textColor = getResources().getColor(R.color.textColorPrimary);
        adapter.textColorInactive = getResources().getColor(R.color.textColorInactive);
        adapter.selectionColor = getResources().getColor(R.color.colorPrimary);
        adapter.diviner = true;
        ArrayList<String> names = Globals.com.GetDisplayNames();
        ArrayList<String> infos = Globals.com.GetDisplayInfo();
        ArrayList<Boolean> comp = Globals.com.GetDisplayCompatibility();
        for (int i = 0; i < names.size(); i++) {
            adapter.addItem(names.get(i), infos.get(i), comp.get(i));
        }
        final RVAdapter adapterRV = new RVAdapter(this, adapter, new CustomItemClickListener() {
            @Override
            public void onItemClick(View view, int position, int id) {
                // id 1 is an entry's settings icon and opens the action popup for that display.
                // Any other id selects the display.
                if (id == 1) {
                    drawerPosition = position;
                    String name = Globals.com.modules.get(drawerPosition).GetStringName();
                    ShowButtonDialog(name);
                } else {
                    setDisplay(position);
                }
            }
        });
        // The current display's cell is highlighted; with -1 none is.
        if (Globals.com.currentDisplay >= 0) {
            adapterRV.SelectCell(Globals.com.currentDisplay);
        }
        // When drawerPosition matches the current display, the composition list is refreshed too.
        if (Globals.com.currentDisplay >= 0 && drawerPosition == Globals.com.currentDisplay) {
            compositionFragment.setRecyclerAdapter();
        }

        // runOnUiThread runs at once on the UI thread and queues from any other thread. That lets
        // communication callbacks call this method.
        runOnUiThread(new Runnable() {
            public void run() {
                listDisplays.setAdapter(adapterRV);
            }
        });

    }

    /**
     * Marks the connection as up, stores the choice and clears the composition list. In a
     * supported mode, a toast confirms, modules are saved, the list is refilled and the drawer
     * closes. Another mode may show the mode dialog, and no composition offers synchronization.
     */
    public void setDisplay(final int position) {
        Globals.com.isConnected = true;
        ChangeRefreshIcon();
        drawerPosition = position;
        Globals.com.currentDisplay = position;
        SaveConnectedDisplay();
        compositionFragment.clearRecyclerAdapter();
        if (Globals.com.CheckModuleComposition(position)) {
            if (Globals.com.CheckModuleCompositionMode(position)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String text = Globals.com.modules.get(Globals.com.currentDisplay).GetStringName() + " " +
                                Localization.GetLabelText(Localization.Label.Set2, Localization.Capitalize.AsIs);
                        DialogMgr.ShowToast(ActivityMain.this, text, Toast.LENGTH_SHORT);
                    }
                });
                Globals.SaveModules(this);
                compositionFragment.setRecyclerAdapter();

                runOnUiThread(new Runnable() {
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                });
            } else {
                showModeChangeDialog(position);
            }
        } else
            runOnUiThread(new Runnable() {
                public void run() {
                    DialogMgr.ShowDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.NoCompositionInformation, Localization.Capitalize.CapitalizeFirst),
                            Localization.GetLabelText(Localization.Label.SynchronizeWithDisplay, Localization.Capitalize.CapitalizeFirst),
                            0, Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, Localization.GetLabelText(Localization.Label.Synchronize, Localization.Capitalize.CapitalizeAll),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // DownloadComposition reads drawerPosition, which this method
                                    // already set to position.
                                    DownloadComposition();
                                    dialog.dismiss();
                                }
                            },
                            null, null);
                }
            });

    }

    /**
     * refreshed is the flag from the communication layer: it only refreshes the views.
     * Otherwise the display's composition info is shown and the display is selected. In both cases
     * the pending send target is reset to -1 and the modules are saved.
     */
    public void GetComp(boolean refreshed, final int position) {
        if (refreshed) {
            runOnUiThread(new Runnable() {
                public void run() {
                    DialogMgr.ShowToast(ActivityMain.this, Localization.GetLabelText(Localization.Label.ConnectionWithDeviceRefreshed, Localization.Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
                }
            });
            compositionFragment.setRecyclerAdapter();
            RefreshDisplayList();
        } else {
            // When the mode is supported, the info dialog lists name, firmware, composition
            // version and language. Otherwise the mode dialog is used.
            if (Globals.com.CheckModuleCompositionMode(position)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String message = Localization.GetLabelText(Localization.Label.Display, Localization.Capitalize.CapitalizeFirst) + ": " + Globals.com.modules.get(position).GetStringName() + "\n" +
                                Localization.GetLabelText(Localization.Label.Firmware, Localization.Capitalize.CapitalizeFirst) + ": " + Globals.com.modules.get(position).dev.GetFirmwareString() + "\n" +
                                Localization.GetLabelText(Localization.Label.CompositionVersion, Localization.Capitalize.CapitalizeFirst) + ": " + Globals.com.modules.get(position).CComp.GetCompVersion() + "\n" +
                                Localization.GetLabelText(Localization.Label.CompositionLanguage, Localization.Capitalize.CapitalizeFirst) + ": " + Globals.com.modules.get(position).CComp.GetCompLang();
                        String title = Localization.GetLabelText(Localization.Label.CompositionInformation, Localization.Capitalize.CapitalizeFirst);
                        String ok = Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll);
                        DialogMgr.ShowDialog(ActivityMain.this, title, message, android.R.drawable.ic_dialog_info, ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null, null, null, null);
                    }
                });
            } else {
                showModeChangeDialog(position);
            }
            Globals.com.currentDisplay = position;
            // setDisplay then selects the display and runs its own composition checks, and
            // SetDisplayList rebuilds the drawer.
            setDisplay(position);
            SetDisplayList();
        }
        Globals.com.currentDisplaySend = -1;
        Globals.SaveModules(this);
    }

    /**
     * Shows the unsupported-mode notice only for modules whose canChangeMode returns true. For the
     * others, nothing is shown.
     */
    private void showModeChangeDialog(final int position) {
        if (Globals.com.modules.get(position).canChangeMode()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    String message =
                            Localization.GetLabelText(Localization.Label.Display, Localization.Capitalize.CapitalizeFirst) + ": " + Globals.com.modules.get(position).GetStringName() + "\n" +
                                    Localization.GetLabelText(Localization.Label.DisplayIsInUnsupportedMode, Localization.Capitalize.AsIs);
                    String title = Localization.GetLabelText(Localization.Label.CompositionInformation, Localization.Capitalize.CapitalizeFirst);
                    String ok = Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll);
                    DialogMgr.ShowDialog(ActivityMain.this, title, message, android.R.drawable.ic_dialog_info, ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null, null, null);
                }
            });

        }
    }

    /**
     * Steps to the next language and saves it. The entry just before Max wraps to index 1. For
     * example, if Max has ordinal 6, ordinal 5 goes to 1 and ordinal 2 goes to 3.
     */
    private void RollLang() {
        if (Localization.Lang.ordinal() == Localization.language.Max.ordinal() - 1) {
            Localization.Lang = Localization.language.values()[1];
        } else {
            Localization.Lang = Localization.language.values()[Localization.Lang.ordinal() + 1];
        }
        SaveLangPref();
    }

    /**
     * Started with startActivity, so no result comes back and onResume restores isActivityVisible.
     * The extras carry the top label, the version text and the rights label.
     */
    public void AboutActivity() {
        isActivityVisible = false;
        Intent AboutIntent = new Intent();
        AboutIntent.setClass(this, ActivityAbout.class);
        AboutIntent.putExtra("TOP", Localization.GetLabelText(Localization.Label.PolishManufacturer, Localization.Capitalize.AsIs));
        AboutIntent.putExtra("VERSION", "1.13");
        AboutIntent.putExtra("RIGHTS", Localization.GetLabelText(Localization.Label.AllRightsReserved, Localization.Capitalize.AsIs));
        startActivity(AboutIntent);
    }

    /**
     * Passes the module index under the Module extra.
     */
    public void BrightnessActivity(int position) {
        isActivityVisible = false;
        Intent BrightnessIntent = new Intent(this, ActivityBrightness.class);
        BrightnessIntent.putExtra("Module", position);
        startActivityForResult(BrightnessIntent, Localization.activities.Compositions.ordinal());
    }

    public void CompositionActivity() {
        isActivityVisible = false;
        Intent CompositionIntent = new Intent(this, ActivityComposition.class);
        startActivityForResult(CompositionIntent, Localization.activities.Compositions.ordinal());
    }

    /**
     * Returns through onActivityResult with the Settings code, which reloads preferences and the
     * display list.
     */
    public void SettingsActivity() {
        isActivityVisible = false;
        Intent SettingsIntent = new Intent(this, ActivityUserSettings.class);
        startActivityForResult(SettingsIntent, Localization.activities.Settings.ordinal());
    }

    /**
     * i comes from calculateSignalLevel with four levels, so it is 0 to 3. 0 selects VeryWeak and
     * 3 the third label after it.
     */
    private String GetSignalStrenght(int i) {
        // signal level labels follow VeryWeak in the Label enum
        Localization.Label result = Localization.Label.values()[Localization.Label.VeryWeak.ordinal() + i];
        return Localization.GetLabelText(result, Localization.Capitalize.CapitalizeFirst);
    }

    /**
     * The network dialog is shown only after the location permission result, or directly when it
     * is already granted. LOCATION is the request code checked in onRequestPermissionsResult.
     */
    public void ConnectionInfo() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION);
        } else {
            showNetworkDialog(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the LOCATION code is handled. Other codes leave without action.
        switch (requestCode) {
            case LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showNetworkDialog(true);
                } else {
                    // A denial still shows the dialog, only without the network name.
                    showNetworkDialog(false);
                }
                return;
            }
        }
    }

    /**
     * Builds the text on the calling thread and shows it on the UI thread. On Wi-Fi it lists the
     * network name (only when authorized), the device IP and a signal label. Otherwise it shows a
     * single Wi-Fi-off message.
     */
    private void showNetworkDialog(boolean autorized) {
        String info = "";
        if (CheckWifi()) {
            WifiManager wifiManager;
            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiManager.getConnectionInfo().getSupplicantState();
            if (autorized)
                info += Localization.GetLabelText(Localization.Label.NetworkName, Localization.Capitalize.AsIs) + ": " + wifiManager.getConnectionInfo().getSSID() + "\n";
            info += Localization.GetLabelText(Localization.Label.YourIP, Localization.Capitalize.AsIs) + ": " + Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()) + "\n";
            // The RSSI is split into four levels. For example, -50 dBm gives level 3 and -100 dBm
            // gives level 0.
            info += Localization.GetLabelText(Localization.Label.SignalStrenght, Localization.Capitalize.AsIs) + ": " + GetSignalStrenght(WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 4));
        } else info += Localization.GetLabelText(Localization.Label.WifiOffOrNoSignal, Localization.Capitalize.AsIs);

        final String finalInfo = info;

        runOnUiThread(new Runnable() {
            public void run() {
                DialogMgr.ShowDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.ConnectionInformation, Localization.Capitalize.CapitalizeFirst), finalInfo, 0, Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.AsIs),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null, null, null);
            }
        });
    }

    /**
     * Maps the locale's language code to a supported language. pl, es, fr, it and en have their
     * own cases. Any other code gives EN.
     */
    private Localization.language DeviceLanguage() {
        String str = Locale.getDefault().getLanguage();
        switch (str) {
            case "pl":
                return Localization.language.PL;
            case "es":
                return Localization.language.ES;
            case "fr":
                return Localization.language.FR;
            case "it":
                return Localization.language.IT;
            case "en":
                return Localization.language.EN;
            default:
                return Localization.language.EN;
        }
    }

    /**
     * Applies the current language to the action bar, the display list, the composition page, the
     * tutorial buttons and the drawer buttons. LoadModules calls it, and so does the language
     * action.
     */
    private void ChangeLang() {
        ChangeActionBarLang();
        SetDisplayList();
        compositionFragment.ChangeLanguage();
        tutView.setButtonsText(Localization.GetLabelText(Localization.Label.Skip, Localization.Capitalize.CapitalizeAll),
                Localization.GetLabelText(Localization.Label.Done, Localization.Capitalize.CapitalizeAll));
        buttonConnectionInfo.setText(Localization.GetLabelText(Localization.Label.ConnectionInformation, Localization.Capitalize.CapitalizeFirst));
        buttonCompositions.setText(Localization.GetLabelText(Localization.Label.Compositions, Localization.Capitalize.CapitalizeFirst));
        buttonTutorial.setText(Localization.GetLabelText(Localization.Label.ShowTutorial, Localization.Capitalize.CapitalizeFirst));
        textCross.setText(Localization.GetLabelText(Localization.Label.Displays, Localization.Capitalize.CapitalizeFirst));
        buttonSettings.setText(Localization.GetLabelText(Localization.Label.Settings, Localization.Capitalize.CapitalizeFirst));
    }

    /**
     * Uses the menu field, so onCreateOptionsMenu must have run. The flag icon comes from
     * Localization.SetFlag.
     */
    private void ChangeActionBarLang() {
        runOnUiThread(new Runnable() {
            public void run() {
                changeActionBarButtonIcon(R.id.action_lang, Localization.SetFlag());
                changeActionBarButtonText(R.id.action_lang, Localization.GetLabelText(Localization.Label.Language, Localization.Capitalize.CapitalizeFirst));
                changeActionBarButtonText(R.id.action_refresh, Localization.GetLabelText(Localization.Label.Refresh, Localization.Capitalize.CapitalizeFirst));
            }
        });
    }

    /**
     * Finds the item in the stored menu. The id must be one inflated from R.menu.action_bar.
     */
    private void changeActionBarButtonIcon(int id, int icon) {
        MenuItem item = menu.findItem(id);
        item.setIcon(icon);
    }

    private void changeActionBarButtonText(int id, String text) {
        MenuItem item = menu.findItem(id);
        item.setTitle(text);
    }

    private void editPageTitles(int id, String title) {
        ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
        adapter.setPageTitle(id, title);
        viewPager.setAdapter(adapter);
    }

    /**
     * Called after a device search. With found displays, a checkbox list lets the user add several
     * at once. With none, a dialog says none were found.
     */
    public void ShowMultiCheckDialog() {
        if (Globals.com.GetFoundDisplayNames().size() > 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    final CustomAdapter adapter = new CustomAdapter(ActivityMain.this, Globals.com.GetFoundDisplayNames(), Globals.com.GetFoundDisplayInfo(), Globals.com.GetFoundDisplayCompatibility(), getResources().getDisplayMetrics().density,
                            true, false);
                    adapter.setTitleMargins(15, 0, 0, 0);
                    adapter.ShowCheckBox();
                    adapter.setColorStyles(getResources().getColor(R.color.background),
                            getResources().getColor(R.color.textColorPrimary),
                            getResources().getColor(R.color.textColorInactive),
                            getResources().getColor(R.color.colorRipple));
                    DialogMgr.ShowCustomDialog(ActivityMain.this, Localization.GetLabelText(Localization.Label.DisplaysFound, Localization.Capitalize.CapitalizeFirst),
                            null,
                            DialogMgr.CreateMultiChoiceLayout(ActivityMain.this, adapter),
                            Localization.GetLabelText(Localization.Label.Add, Localization.Capitalize.CapitalizeAll),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The size before adding picks the first new entry: with two
                                    // modules and three added, setDisplay(2) selects the first one
                                    // added. If nothing new was added, no display is selected.
                                    int previousSize = Globals.com.modules.size();
                                    Globals.com.AddDisplays(adapter.getChecked());
                                    if (previousSize < Globals.com.modules.size())
                                        setDisplay(previousSize);
                                    SetDisplayList();
                                    Globals.SaveModules(ActivityMain.this);
                                }
                            },
                            Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeFirst),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            });
        } else {
            // This notice has a single OK button.
            runOnUiThread(new Runnable() {
                public void run() {
                    DialogMgr.ShowDialog(ActivityMain.this,
                            Localization.GetLabelText(Localization.Label.NoDisplaysFound, Localization.Capitalize.CapitalizeFirst), null, 0,
                            null, null,
                            Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null, null);
                }
            });

        }
    }

    /**
     * Rename field prefilled with the display's current name, limited to 35 characters and allowed
     * to wrap over several lines.
     */
    public void ShowRenameDialog() {
        LinearLayout layAlert = new LinearLayout(this);
        layAlert.setOrientation(LinearLayout.VERTICAL);
        final EditText nameText = new EditText(this);
        nameText.setText(Globals.com.modules.get(drawerPosition).GetStringName());
        nameText.setHint(Localization.GetLabelText(Localization.Label.Name, Localization.Capitalize.CapitalizeFirst));
        nameText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nameText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
        nameText.setSingleLine(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Same margin rule as the manual connection dialog: 20 dp, for example 52 px at density
        // 2.625.
        int Margin = (int) (20 * getResources().getDisplayMetrics().density);
        params.setMargins(Margin, 0, Margin, 0);
        layAlert.addView(nameText, params);
        DialogMgr.ShowCustomDialog(this,
                Localization.GetLabelText(Localization.Label.Rename, Localization.Capitalize.CapitalizeFirst),
                Localization.GetLabelText(Localization.Label.DisplayLabel, Localization.Capitalize.CapitalizeFirst) + ":",
                layAlert,
                Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The new name is stored, the list is rebuilt and the modules are saved.
                        // An empty name is passed on unchanged.
                        Globals.com.ChangeModuleName(drawerPosition, nameText.getText().toString());
                        SetDisplayList();
                        Globals.SaveModules(ActivityMain.this);
                        dialog.dismiss();
                    }
                },
                Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * The date and time dialog is opened for drawerPosition.
     */
    public void ShowDateTimeDialog() {
        DialogMgr.ShowDateTimeDialog(this, drawerPosition);
    }

    /**
     * Popup of per-display actions, shown on the UI thread. Its six buttons are labelled in the
     * current language, and onClick has a case for each of their ids. Touching outside closes it.
     */
    public void ShowButtonDialog(final String name) {
        runOnUiThread(new Runnable() {
            public void run() {
                View view;
                view = getLayoutInflater().inflate(R.layout.popup_buttons, (ViewGroup) findViewById(R.id.root));
                Button button;
                button = ((Button) view.findViewById(R.id.buttonRename));
                button.setText(Localization.GetLabelText(Localization.Label.Rename, Localization.Capitalize.CapitalizeFirst));
                button = ((Button) view.findViewById(R.id.buttonSynchronize));
                button.setText(Localization.GetLabelText(Localization.Label.Synchronize, Localization.Capitalize.CapitalizeFirst));
                button = ((Button) view.findViewById(R.id.buttonDelete));
                button.setText(Localization.GetLabelText(Localization.Label.Delete, Localization.Capitalize.CapitalizeFirst));
                button = ((Button) view.findViewById(R.id.buttonDispDetails));
                button.setText(Localization.GetLabelText(Localization.Label.Details, Localization.Capitalize.CapitalizeFirst));
                button = ((Button) view.findViewById(R.id.buttonBrightness));
                button.setText(Localization.GetLabelText(Localization.Label.Brightness, Localization.Capitalize.CapitalizeFirst));
                button = ((Button) view.findViewById(R.id.buttonDateTime));
                button.setText(Localization.GetLabelText(Localization.Label.DateAndTime, Localization.Capitalize.CapitalizeFirst));
                DialogMgr.ShowCustomDialog(ActivityMain.this, name, null, view, null, null, null, null);
                DialogMgr.CustomDialogSetCanceledOnTouchOutside(true);
            }
        });
    }
}
