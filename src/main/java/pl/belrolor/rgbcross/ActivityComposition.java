/*
 * Lists the composition archives that belong to each language and loads the one the user picks,
 * returning to the caller once it is loaded. Choosing a spinner entry sets langPos and rebuilds
 * the list through setListAdapter. That call refills filesRaw (stored file names) and files
 * (display labels), which are matched by position, so one list index addresses both. Tapping a row
 * sets listPos, and OpenLoadPopup builds a path from the language. LoadCompPopup then shows a
 * progress dialog and LoadComposition starts two threads: one polls FileMgr.state to move the
 * progress bar, and the other unzips and parses the archive into Globals.comp. The last spinner
 * entry (custom) also shows an import button, which goes through the storage permission check to a
 * file picker, and gives each row a delete button.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import pl.belrolor.filepicker.FilePicker;

/**
 * Receives clicks for the import button itself; row clicks and spinner changes are handled by
 * anonymous listeners created in onCreate and setListAdapter.
 */
public class ActivityComposition extends AppCompatActivity implements View.OnClickListener
{
    private RecyclerCardListView listCompositions;
    /**
     * Display labels shown in the list: version strings for bundled languages, bare names without
     * ".rgbcrs" for custom ones. Index i matches filesRaw's entry i.
     */
    ArrayList<String> files;
    /**
     * File names as returned by FileMgr, used to build asset paths and to name the file to delete.
     */
    ArrayList<String> filesRaw;
    TextView textLang;
    TextView textCompositions;
    Spinner spinnerLanguage;
    FloatingActionButton fabImport;
    /**
     * Index into lang of the current spinner choice; 0 is EN, which matches the list that onCreate
     * fills first.
     */
    int langPos = 0;
    /**
     * Row last tapped, set just before OpenLoadPopup reads it; -1 means nothing has been tapped
     * yet.
     */
    int listPos = -1;
    /**
     * Its order defines the spinner positions and the icon and label order built in
     * setSpinnerAdapter.
     */
    ArrayList<Localization.language> lang = new ArrayList<>();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int READ_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composition);
        // Must run before setSpinnerAdapter and before any spinner callback, since both index into
        // lang.
        InitLanguages();
        this.setTitle(Localization.GetLabelText(Localization.Label.Compositions, Localization.Capitalize.CapitalizeFirst));

        // Use the toolbar as the action bar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Display the back arrow ( <- ) in the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        textLang = (TextView)findViewById(R.id.textLang);
        textCompositions = (TextView)findViewById(R.id.textCompositions);

        textLang.setText(Localization.GetLabelText(Localization.Label.CompositionLanguage, Localization.Capitalize.CapitalizeFirst));
        textCompositions.setText(Localization.GetLabelText(Localization.Label.Compositions, Localization.Capitalize.CapitalizeFirst));

        fabImport = (FloatingActionButton)findViewById(R.id.fabImport);
        fabImport.setOnClickListener(this);

        spinnerLanguage = (Spinner)findViewById(R.id.spinnerLanguage);
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
            {
                ((CustomAdapter)spinnerLanguage.getAdapter()).selectedItem = position;
                if(position == lang.size()-1) // if external compositions are being addressed
                {
                    // setFABVisibility pads the list by fab.getHeight(). That height is 0 until
                    // the button has been laid out, and here the button is shown only after 200
                    // ms, if this position is still selected then.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        // langPos is updated at once below, so 200 ms later it holds the newest
                        // choice. For example, choosing custom and then EN within 200 ms leaves
                        // langPos at 0, and the button stays hidden.
                        if (langPos == lang.size() - 1)
                            setFABVisibility(true, fabImport);
                        }
                    }, 200);
                }
                else
                {
                    setFABVisibility(false, fabImport);
                }
                // Set before the list is rebuilt so that the delayed check above, OpenLoadPopup
                // and LoadCompPopup all see the new language.
                langPos = position;
                setListAdapter(lang.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        listCompositions = (RecyclerCardListView)findViewById(R.id.listCompositions);

        // The list of compositions is built separately, below.
        setSpinnerAdapter();
        // EN is lang's entry 0 and langPos's starting value, so the first list matches the
        // spinner's first entry.
        setListAdapter(Localization.language.EN);
    }

    /**
     * Bundled languages are loaded from assets under compositions/<code>/ using the raw file name,
     * so a PL entry "0102.rgbcrs" becomes "compositions/PL/0102.rgbcrs". Custom compositions are
     * read from the app's files directory instead. Depends on listPos having been set for the
     * current list.
     */
    private void OpenLoadPopup()
    {
        switch (lang.get(langPos))
        {
            case PL:
                LoadCompPopup("compositions/PL/"+filesRaw.get(listPos),true);
                break;
            case EN:
                LoadCompPopup("compositions/EN/"+filesRaw.get(listPos),true);
                break;
            case IT:
                LoadCompPopup("compositions/IT/"+filesRaw.get(listPos),true);
                break;
            case ES:
                LoadCompPopup("compositions/ES/"+filesRaw.get(listPos),true);
                break;
            case FR:
                LoadCompPopup("compositions/FR/"+filesRaw.get(listPos),true);
                break;
            case NL:
                LoadCompPopup("compositions/NL/"+filesRaw.get(listPos),true);
                break;
            case Unknown:
                // For custom entries, files holds the name with ".rgbcrs" stripped, so the
                // extension is appended again to rebuild the stored path.
                LoadCompPopup(getFilesDir().getPath()+"/compositions/"+files.get(listPos)+".rgbcrs",false);
             break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item returns true, so no menu item reaches the superclass handler.
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button (the arrow at the left of the action bar)
                finish();
                return true;
        }
        return true;
    }

    /**
     * Pads the bottom of the list by the button's height while it is shown, so the last row is not
     * covered, and removes the padding when it is hidden. The visibility checks keep a repeated
     * call from restarting an animation that is already in its target state.
     */
    public void setFABVisibility(boolean visible, final FloatingActionButton fab)
    {
        if(visible)
        {
            // fab.getHeight() is 0 until the button has been laid out, which is why the spinner
            // listener delays this call.
            listCompositions.setPadding(0,0,0,fab.getHeight());
            if(fab.getVisibility() != View.VISIBLE)
            {
                fab.clearAnimation();
                fab.setVisibility(View.VISIBLE);
                fab.setAnimation(Animator.CreateAnimation(this, fab, Animator.animation.fab_open, null));
                fab.getAnimation().start();
            }
        }
        else if(!visible)
        {
            listCompositions.setPadding(0,0,0,0);
            if(fab.getVisibility() == View.VISIBLE)
            {
                fab.clearAnimation();
                // Marked INVISIBLE at once so that a later call sees the button as hidden even
                // while the close animation is still playing.
                fab.setVisibility(View.INVISIBLE);
                fab.setAnimation(Animator.CreateAnimation(this, fab, Animator.animation.fab_close, new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Switches to GONE only after the close animation ends, so the button
                        // keeps its place until then.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                fab.setVisibility(View.GONE);
                                fab.clearAnimation();
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                }));
                fab.getAnimation().start();
            }
        }
    }


    @Override
    public void onClick(View v)
    {
        // The import button goes through the permission check, not straight to the picker, because
        // the picker reads external storage.
        switch (v.getId())
        {
            case R.id.fabImport:
                checkPermission();
                break;
            case R.id.buttonBackDetails:
                finish();
                break;
        }
    }

    public void ShowFilePicker()
    {
        // The last folder used is kept under the preference "FilePickerPath"; it defaults to ""
        // when nothing has been saved yet.
        Globals.SavedPath = PreferenceManager.getDefaultSharedPreferences(this).getString("FilePickerPath", "");
        final FilePicker filePick = new FilePicker(this, getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccentPressed));
        filePick.setStartPath(Globals.SavedPath);
        // Only ".rgbcrs" archives are offered for import.
        filePick.SetExtensions(".rgbcrs");
        filePick.setMode(false);
        filePick.setButtonNegativeText(Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll));
        filePick.setButtonPositiveText(Localization.GetLabelText(Localization.Label.Open, Localization.Capitalize.CapitalizeAll));
        filePick.setDeviceText(Localization.GetLabelText(Localization.Label.MyDevice, Localization.Capitalize.CapitalizeFirst));
        filePick.setExternalStorageText(Localization.GetLabelText(Localization.Label.ExternalStorage, Localization.Capitalize.CapitalizeFirst));
        filePick.setSDCardText(Localization.GetLabelText(Localization.Label.SDCard, Localization.Capitalize.AsIs));
        filePick.setTitleText(Localization.GetLabelText(Localization.Label.LoadComposition, Localization.Capitalize.CapitalizeFirst));

        filePick.setButtonPositiveListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saves the folder that is currently browsed, so the next picker opens there.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivityComposition.this).edit();
                Globals.SavedPath = filePick.getPath();
                editor.putString("FilePickerPath",Globals.SavedPath);
                editor.apply();
                // LoadCompPopup rebuilds the list again below, once the archive has been copied
                // into internal storage.
                if(langPos == lang.size()-1) setListAdapter(lang.get(langPos)); // reload files list if EXTERNAL COMPS addressed
                // copyZip returns either the path of the copied archive or one of three marker
                // strings, which are checked next.
                String tempPath = FileMgr.copyZip(filePick.getPath(), ActivityComposition.this);
                // "ERROR", "ERROR2" and "CANCEL" all lead to the same error dialog; any other
                // string is taken as a loadable path.
                if(tempPath.equals("ERROR") || tempPath.equals("ERROR2") || tempPath.equals("CANCEL"))
                {
                    DialogMgr.ShowErrorDialog(ActivityComposition.this, Localization.Label.Error, Localization.Error.ArchiveDoesntContainComp);
                }
                else
                {
                    // false because the copied file sits in internal storage, not in assets.
                    LoadCompPopup(tempPath,false);
                }
                filePick.dismiss();
            }
        });
        filePick.setButtonNegativeListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the folder is saved on cancel, on a background thread; the list is not
                // reloaded.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivityComposition.this).edit();
                        Globals.SavedPath = filePick.getPath();
                        editor.putString("FilePickerPath", Globals.SavedPath);
                        editor.apply();
                    }
                }.start();
                filePick.dismiss();
            }
        });
        filePick.show();
    }

    /**
     * Refreshes the list, then opens the progress dialog before the load starts. The poller in
     * LoadComposition writes progress into that dialog, so it has to exist first. Its button sets
     * FileMgr.StopLoad to ask the loader to stop.
     */
    public void LoadCompPopup(String path, boolean assetFile)
    {
        // Rebuilds the list so that a composition just imported through the picker already shows
        // up in it.
        setListAdapter(lang.get(langPos));
        DialogMgr.ShowProgressDialog(this, Localization.Label.LoadingComposition, Localization.Label.PleaseWait, null, 100, 0, true, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                FileMgr.StopLoad = true;
                dialog.dismiss();
            }
        });
        LoadComposition(path,assetFile);
    }

    public void InitLanguages()
    {
        // The custom (Unknown) entry must stay last; spinner positions map to this list
        lang.add(Localization.language.EN);
        lang.add(Localization.language.PL);
        lang.add(Localization.language.IT);
        lang.add(Localization.language.ES);
        lang.add(Localization.language.FR);
        lang.add(Localization.language.NL);
        lang.add(Localization.language.Unknown);
    }

    /**
     * Builds three lists (text, icon, icon colour), one entry for each lang element in the same
     * order, so spinner position i stands for lang.get(i). The flag entries get colour 0, while
     * the custom entry gets the icon tint colour.
     */
    public void setSpinnerAdapter()
    {
        ArrayList<String> adapterText = new ArrayList<>();
        ArrayList<Integer> adapterIcons = new ArrayList<>();
        ArrayList<Integer> adapterIconColors = new ArrayList<>();
        Integer removeIconColor = 0;

        for (int i = 0; i < lang.size(); i++)
        {
            switch (lang.get(i))
            {
                case PL:
                    adapterText.add(Localization.GetLabelText(Localization.Label.Polish, Localization.Capitalize.LowerCase));
                    adapterIcons.add(R.mipmap.flag_pl);
                    adapterIconColors.add(removeIconColor);
                    break;
                case EN:
                    adapterText.add(Localization.GetLabelText(Localization.Label.English, Localization.Capitalize.LowerCase));
                    adapterIcons.add(R.mipmap.flag_en);
                    adapterIconColors.add(removeIconColor);
                    break;
                case IT:
                    adapterText.add(Localization.GetLabelText(Localization.Label.Italian, Localization.Capitalize.LowerCase));
                    adapterIcons.add(R.mipmap.flag_it);
                    adapterIconColors.add(removeIconColor);
                    break;
                case ES:
                    adapterText.add(Localization.GetLabelText(Localization.Label.Spanish, Localization.Capitalize.LowerCase));
                    adapterIcons.add(R.mipmap.flag_es);
                    adapterIconColors.add(removeIconColor);
                    break;
                case FR:
                    adapterText.add(Localization.GetLabelText(Localization.Label.French, Localization.Capitalize.LowerCase));
                    adapterIcons.add(R.mipmap.flag_fr);
                    adapterIconColors.add(removeIconColor);
                    break;
                case NL:
                    adapterText.add(Localization.GetLabelText(Localization.Label.Dutch, Localization.Capitalize.LowerCase));
                    adapterIcons.add(R.mipmap.flag_nl);
                    adapterIconColors.add(removeIconColor);
                    break;
                case Unknown:
                    adapterText.add(Localization.GetLabelText(Localization.Label.Custom, Localization.Capitalize.LowerCase));
                    adapterIcons.add(R.mipmap.importcomp);
                    adapterIconColors.add(getResources().getColor(R.color.colorIconTint));
                    break;
            }
        }

        // The density is passed so the adapter can scale its sizes to the screen.
        CustomAdapter adapter = new CustomAdapter(this, adapterText, null, null, getResources().getDisplayMetrics().density,false, false);
        adapter.addIcons(adapterIcons, adapterIconColors, CustomAdapter.Position.LEFT);
        adapter.setColorStyles
                (
                        getResources().getColor(R.color.background), // (background color,
                        getResources().getColor(R.color.textColorPrimary), // text color,
                        getResources().getColor(R.color.textColorInactive), // text color when disabled,
                        getResources().getColor(R.color.colorRipple) // selector color)
                );
        adapter.setTextSize(CustomAdapter.TextSize.LARGE);
        // Applies a 10-unit padding to each entry's title.
        adapter.setTitlePadding(10);

        spinnerLanguage.setAdapter(adapter);
    }

    /**
     * Reloads both file lists for lan and wraps them in a new adapter. Only the custom language
     * gets a delete icon as the row button. The click listener keeps lan, so a delete always
     * refers to the language the list was built for.
     */
    private void setListAdapter(final Localization.language lan)
    {
        updateFileList(lan);

        DrawerListAdapter adapter = new DrawerListAdapter();
        adapter.highlightColor = getResources().getColor(R.color.background);
        adapter.backgroundColor = getResources().getColor(R.color.background);
        adapter.textColor = getResources().getColor(R.color.textColorPrimary);
        adapter.textColorInactive = getResources().getColor(R.color.textColorInactive);
        adapter.selectionColor = getResources().getColor(R.color.background);
        adapter.diviner = true;

        // Bundled compositions come from assets and get no delete icon.
        if(lan == Localization.language.Unknown)
        {
            adapter.buttonIcon = R.mipmap.delete;
            adapter.buttonIconColor = getResources().getColor(R.color.colorIconTint);
        }

        // Add elements to the list
        for (int i = 0; i < files.size(); i++)
            adapter.addItem(files.get(i), null, true);

        final RVAdapter rvAdapter = new RVAdapter(this,adapter, new CustomItemClickListener()
        {
            @Override
            public void onItemClick(View v, int position, int buttonIndex)
            {
                // Index 1 is the row's button, which deletes only in the custom list. Any other
                // index counts as a tap on the row and loads that composition.
                if(buttonIndex == 1)
                {
                    if(lan == Localization.language.Unknown)
                        onCompositionDelete(lan,position);
                }
                else
                {
                    listPos = position;
                    OpenLoadPopup();
                }
            }
        });

        // runOnUiThread runs at once when called on the UI thread and otherwise posts the work to
        // it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                listCompositions.setAdapter(rvAdapter);
            }
        });
    }

    /**
     * Asks for confirmation before deleting. The message shows the display label, while FileMgr
     * receives the raw name from filesRaw. On success the list is rebuilt through setListAdapter,
     * so positions line up again with the remaining files.
     */
    private void onCompositionDelete(final Localization.language lan, final int pos)
    {
        String message = Localization.GetLabelText(Localization.Label.DeleteComposition2, Localization.Capitalize.CapitalizeFirst)+" "+files.get(pos)+"?";
        DialogMgr.ShowDialog(
                ActivityComposition.this,
                Localization.GetLabelText(Localization.Label.DeleteComposition, Localization.Capitalize.CapitalizeFirst),
                message,
                0,
                Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                },
                Localization.GetLabelText(Localization.Label.Delete, Localization.Capitalize.CapitalizeAll),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Deletes by filesRaw's name at the position captured when the row's
                        // button was tapped.
                        if(FileMgr.DeleteComposition(ActivityComposition.this, filesRaw.get(pos))) // success
                        {
                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    DialogMgr.HideProgressDialog();
                                }
                            };
                            String text = Localization.GetLabelText(Localization.Label.Composition, Localization.Capitalize.CapitalizeFirst)+" "+files.get(pos)+" "+ Localization.GetLabelText(Localization.Label.HasBeenDeleted, Localization.Capitalize.LowerCase);
                            DialogMgr.ShowToast(ActivityComposition.this, text, Toast.LENGTH_SHORT);
                            // Rebuilding refreshes files and filesRaw, so later positions point at
                            // the remaining entries.
                            setListAdapter(lan);
                        }
                        else // failure
                        {
                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    DialogMgr.HideProgressDialog();
                                }
                            };
                            String text = Localization.GetLabelText(Localization.Label.ErrorOccurred, Localization.Capitalize.CapitalizeFirst)+ " "+files.get(pos);
                            DialogMgr.ShowToast(ActivityComposition.this, text, Toast.LENGTH_SHORT);
                        }
                    }
                },
                null,
                null
        );
    }

    /**
     * Fills filesRaw and files for lan; files is then relabelled in place by index, so its
     * positions match filesRaw's as long as both calls return the same order. Entries that do not
     * end in ".rgbcrs" keep their name as returned.
     */
    private void updateFileList(Localization.language lan)
    {
        filesRaw = FileMgr.GetCompositionList(ActivityComposition.this,getResources(), lan);
        files = FileMgr.GetCompositionList(ActivityComposition.this,getResources(), lan);
        for (int i = 0; i < files.size(); i++)
        {
            String ext = ".rgbcrs";
            if (files.get(i).endsWith(ext))
            {
                String name = files.get(i);
                name = name.substring(0, name.length() - ext.length());
                if(lan != Localization.language.Unknown)
                {
                    String version = "";
                    // Bundled names are turned into version numbers. "0102" is longer than 3
                    // characters and gives "01.02". "102" gives "1.02". Characters after the
                    // fourth are dropped, so "01025" also gives "01.02". Names shorter than three
                    // characters do not fit the second rule.
                    if(name.length() > 3)
                        version = name.substring(0, 2) +"."+ name.substring(2, 4);
                    else
                        version = name.substring(0, 1) +"."+ name.substring(1, 3);
                    // The result is the lower-case "version" label followed by a space and the
                    // number.
                    String fullVersion = Localization.GetLabelText(Localization.Label.Version, Localization.Capitalize.LowerCase)+" "+version;
                    files.set(i,fullVersion);
                }
                else
                {
                    // Custom names are shown as stored, without the extension.
                    files.set(i, name);
                }
            }
        }
    }

    /**
     * Runs the load on two threads. The first polls FileMgr.state and copies it into the progress
     * dialog until the value passes 99, then hides the dialog. The second decompresses the
     * archive, parses it into Globals.comp and checks it. On success the screen closes with
     * RESULT_OK. A result of -1 shows a storage-full dialog, an IOException shows an archive
     * error, and any other non-positive size just closes the progress dialog.
     */
    public void LoadComposition(final String path, final boolean fromAsset)
    {
        // Reset before the poller starts, so a 100 left over from an earlier load does not end the
        // new poller at once.
        FileMgr.state = 0;
        new Thread()
        {
            @Override
            public void run()
            {
                int progress = FileMgr.state;

                // Ends once the state reaches 100, which the worker's finally block sets on every
                // path, including failures.
                while(progress <= 99)
                {
                    DialogMgr.ProgressDialogSetProgress(progress);
                    progress = FileMgr.state;
                }

                DialogMgr.HideProgressDialog();
            }
        }.start();

        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    long decompressedSize;

                    // fromAsset selects reading from the APK's assets rather than from a file
                    // path.
                    if (fromAsset)
                        decompressedSize = FileMgr.openZipFromAssets(ActivityComposition.this, path);
                    else
                        decompressedSize = FileMgr.openZip(ActivityComposition.this, path);

                    if (decompressedSize > 0) // Decompression OK
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Once decompression has succeeded the dialog switches from
                                // indeterminate to a measured bar.
                                DialogMgr.ProgressDialogSetIndererminate(false);
                            }
                        });

                        // The archive is unpacked to a fixed file, decompressed.rgbms5, in the
                        // app's files directory, and that file is parsed here.
                        Globals.comp = FileMgr.LoadComp(getFilesDir().getPath() + "/" + "decompressed.rgbms5");
                        // Deleted right after parsing, whether or not the data turns out to be
                        // valid.
                        FileMgr.DeleteDecompressed(ActivityComposition.this);

                        if(CheckCompositionData())
                        {
                            // The Intent carries no extras; the loaded composition is handed over
                            // through Globals.comp.
                            Intent intent = new Intent();
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                        else
                        {
                            // Cleared so that an invalid composition is not left in Globals.comp
                            // for other screens to read.
                            Globals.comp = null;
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DialogMgr.ShowDialog(ActivityComposition.this,
                                            Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst),
                                            Localization.GetLabelText(Localization.Label.CompositionErrors, Localization.Capitalize.CapitalizeFirst),
                                            0,
                                            Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    dialog.dismiss();
                                                }
                                            },
                                            null, null, null, null);
                                }
                            });
                        }


                    } else if (decompressedSize == -1)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DialogMgr.HideProgressDialog();
                                DialogMgr.ShowDialog(ActivityComposition.this,
                                        Localization.GetLabelText(Localization.Label.Error, Localization.Capitalize.CapitalizeFirst),
                                        Localization.GetLabelText(Localization.Label.InternalStorageIsFull, Localization.Capitalize.CapitalizeFirst),
                                        0,
                                        Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        },
                                        null, null, null, null);
                            }
                        });

                    } else
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DialogMgr.HideProgressDialog();
                            }
                        });
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    DialogMgr.HideProgressDialog();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DialogMgr.ShowErrorDialog(ActivityComposition.this, Localization.Label.Error, Localization.Error.ArchiveDoesntContainComp);
                        }
                    });
                } finally
                {
                    // Ends the progress poller also when the load stops before parsing.
                    FileMgr.state = 100;
                }
            }
        }.start();
    }

    /**
     * Runtime permissions only exist from API 23. There the picker opens once read access has been
     * granted; otherwise read and write access are both requested, and the result arrives in
     * onRequestPermissionsResult. Older versions open the picker straight away.
     */
    public void checkPermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (ContextCompat.checkSelfPermission(
                    ActivityComposition.this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(
                        ActivityComposition.this,
                        new String[]
                                {
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        READ_EXTERNAL_STORAGE);
            } else
            {
                ShowFilePicker();
            }
        } else
        {
            ShowFilePicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case READ_EXTERNAL_STORAGE:
            {
                // The picker opens only when both requested permissions, read at index 0 and write
                // at index 1, were granted; otherwise a toast reports the refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    ShowFilePicker();
                } else
                {
                    Toast.makeText(ActivityComposition.this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * A composition counts as valid only if it exists, its isLoad flag is set and it has at least
     * one spot. For example, a parsed file with zero spots returns false, and the loader then
     * shows the composition error.
     */
    public boolean CheckCompositionData()
    {
        if(Globals.comp != null)
        {
            if(Globals.comp.isLoad)
            {
                if (Globals.comp.Spots.size() > 0) // Check if comp has ANY spots
                    return true;
                else
                    return false;
            }
            else return false;
        }
        else return false;
    }
}
