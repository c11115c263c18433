/*
 * Shows a dialog for walking the storage tree and picking a file whose name ends with one of the
 * configured extensions. The current location is held in dirPos as a list of path segments.
 * ComposePath joins the segments into a path, FillList lists that path, and EnterDirectory and
 * backDirectory push and pop segments when the user taps an entry or the back button. A tapped
 * file is kept as an extra last segment, which enables the positive button and is what getPath and
 * getName report. Button texts, listeners, title and start path are read only when onCreate builds
 * the view, so they must be set before the dialog is first shown.
 */
package pl.belrolor.filepicker;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FilePicker extends AlertDialog implements View.OnClickListener {
    ListView listFiles;
    ImageButton buttonBack;
    Button buttonPositive, buttonNegative;
    TextView textHeader, textPath;
    View.OnClickListener NegativeListener, PositiveListener;

    /**
     * Optional labels. When one is null, the layout's own text stays in place or a built-in
     * default is used.
     */
    String PositiveText, NegativeText, Title, SDCard, Device, ExternalStorage;
    int colorAccent,colorAccentDisabled;

    /**
     * Current location as path segments, usually starting with a storage root from base; after a
     * file is tapped, the last segment is that file's name. An empty list means the top-level list
     * of storage volumes.
     */
    ArrayList<String> dirPos = new ArrayList<>();
    /**
     * Names shown in the list, in display order, so a tapped position indexes straight into this
     * list.
     */
    ArrayList<String> dirlist = new ArrayList<>();
    /**
     * Storage roots offered at the top level: index 0 is primary external storage, and index 1 is
     * the removable card when one exists.
     */
    String[] base;

    /**
     * When true, the positive button is shown even if no listener or text was set.
     */
    boolean mode=false;
    /**
     * Suffixes a file name must end with to be listed and selectable; the match is case-sensitive.
     */
    String[] extensions={".rgbcrs"};

    public FilePicker(Context context, int colorAccent,int colorAccentDisabled) {
        super(context);
        this.colorAccent=colorAccent;
        this.colorAccentDisabled=colorAccentDisabled;
    }

    /**
     * Copies the arguments into a fresh array, so later changes to an array the caller passed do
     * not reach the picker.
     */
    public void SetExtensions(String... extensions){
        this.extensions = new String[extensions.length];
        for(int i=0;i<this.extensions.length;i++){
            this.extensions[i]=extensions[i];
        }
    }

    /**
     * True when the name ends with any configured suffix; with an empty extensions array nothing
     * matches, so only folders are listed.
     */
    private boolean CheckExtension(String path){
        for(int i=0;i<extensions.length;i++){
            if(path.endsWith(extensions[i])){
                return true;
            }
        }
        return false;
    }


    public void setMode(boolean mode){
        this.mode=mode;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        listFiles = (ListView) findViewById(R.id.listFiles);
        listFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("rawtypes")
            @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                EnterDirectory(position);
            }
        });

        buttonBack = (ImageButton) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);

        buttonNegative = (Button) findViewById(R.id.buttonNegative);

        // Without a caller listener, the dialog handles the click itself, and onClick dismisses
        // it.
        if (NegativeListener != null) {
            buttonNegative.setOnClickListener(NegativeListener);
        } else {
            buttonNegative.setOnClickListener(this);
        }

        if (NegativeText != null) {
            buttonNegative.setText(NegativeText);
        }

        buttonPositive = (Button) findViewById(R.id.buttonPositive);

        // The positive button is shown when a listener, a text or mode is set, and is hidden
        // otherwise.
        if (PositiveListener != null) {
            buttonPositive.setVisibility(View.VISIBLE);
            buttonPositive.setOnClickListener(PositiveListener);
        }else{
            buttonPositive.setVisibility(View.GONE);
        }

        if (PositiveText != null) {
            buttonPositive.setVisibility(View.VISIBLE);
            buttonPositive.setText(PositiveText);
        }

        if (mode) {
            buttonPositive.setVisibility(View.VISIBLE);
        }

        // The button starts disabled until a file is tapped. Because setButtonPositiveState checks
        // the current state, this only animates if the button was enabled.
        setButtonPositiveState(false);

        textHeader = (TextView) findViewById(R.id.textHeader);
        textPath = (TextView) findViewById(R.id.textPath);

        if (Title != null) {
            textHeader.setText(Title);
        }

        // base must exist before FillList runs, because FillList reads it at the top level and
        // when labelling depth one.
        CreateRootDirectory();
        FillList(new File(ComposePath()).listFiles());
    }

    /**
     * Turns an absolute path into dirPos segments so the picker opens there. It appends to dirPos,
     * so it is meant to be called once before the dialog is shown. Runs of leading slashes are
     * first cut to one, so "//storage/extSdCard/x", which ComposePath produces under an SD card
     * root that keeps its slash, is accepted. If the path names a matching file, the file is
     * dropped and the picker opens in its folder.
     */
    public void setStartPath(String path) {
        while (path.startsWith("//")) path = path.substring(1, path.length());

        if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            dirPos.add(Environment.getExternalStorageDirectory().getPath().substring(1, Environment.getExternalStorageDirectory().getPath().length()));
            // Example with primary storage at "/storage/emulated/0": the stored segment has 18
            // characters, and the prefix with its slash has 19. So
            // "/storage/emulated/0/Docs/a.rgbcrs" leaves "/Docs/a.rgbcrs", and then
            // "Docs/a.rgbcrs".
            if (path.length() > dirPos.get(0).length()) {
                path = path.substring(dirPos.get(0).length() + 1, path.length());

                if (path.indexOf("/") == 0) {
                    path = path.substring(1, path.length());
                }
            }else{
                path = "";
            }
        }

        // The card path keeps its leading slash, so cutting at its length plus one already removes
        // the separator; for example, "/storage/extSdCard/Music" becomes "Music".
        if (path.startsWith(GetSDCardPath())) {
            dirPos.add(GetSDCardPath());
            if (path.length() > dirPos.get(0).length()) {
                path = path.substring(dirPos.get(0).length() + 1, path.length());

                if (path.indexOf("/") == 0) {
                    path = path.substring(1, path.length());
                }
            }else{
                path = "";
            }
        }

        // split the remaining path into its segments
        while (path.indexOf("/") >= 0 || path.length() > 0) {
            // A last piece without a slash ends the loop. Otherwise the text before the next slash
            // becomes a segment, so "Docs/a.rgbcrs" yields "Docs" and then "a.rgbcrs".
            if (path.indexOf("/") == -1 && path.length() > 0) {
                dirPos.add(path);
                path = "";
            } else {
                dirPos.add(path.substring(0, path.indexOf("/")));
                path = path.substring(path.indexOf("/") + 1, path.length());
            }
        }

        // When there are at least two segments, a trailing matching file name is removed, so the
        // listing shows the folder that contains it.
        if(dirPos.size()>1) {
            if (CheckExtension(dirPos.get(dirPos.size() - 1))) {
                dirPos.remove(dirPos.size() - 1);
            }
        }
    }

    /**
     * Does nothing when the button is already in the requested state. Otherwise it toggles the
     * button and fades the text colour over 150 ms between colorAccentDisabled and colorAccent, in
     * the matching direction.
     */
    private void setButtonPositiveState(boolean enabled){
    if(buttonPositive.isEnabled()!=enabled){
        buttonPositive.setEnabled(enabled);
        if(enabled) {
            ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), colorAccentDisabled, colorAccent);
            colorAnim.setDuration(150);
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animator) {
                    buttonPositive.setTextColor((Integer) animator.getAnimatedValue());

                }
            });
            colorAnim.start();
        }else{
            ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), colorAccent , colorAccentDisabled);
            colorAnim.setDuration(150);
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animator) {
                    buttonPositive.setTextColor((Integer) animator.getAnimatedValue());

                }
            });
            colorAnim.start();
        }
    }
}

    /**
     * The back button disables the positive button before moving up, because any tapped file is
     * discarded.
     */
    @Override public void onClick(View v) {
        if (v.getId() == R.id.buttonBack) {
            setButtonPositiveState(false);
            backDirectory();
        }
        if (v.getId() == R.id.buttonNegative) {
            dismiss();
        }
    }

    /**
     * Returns the selected file name, or "ERROR" when the last segment is a folder. dirPos must
     * hold at least one segment, since an empty list makes get(-1) throw.
     */
    public String getName() {
        if(CheckExtension(dirPos.get(dirPos.size()-1))){
            return dirPos.get(dirPos.size()-1);
        }else{
            return "ERROR";
        }
    }

    /**
     * After a file tap, the result includes the file name, e.g.
     * "/storage/emulated/0/Docs/a.rgbcrs"; at the top level it is the empty string.
     */
    public String getPath() {
        return ComposePath();
    }

    public void setButtonNegativeListener(View.OnClickListener listener) {
        NegativeListener = listener;
    }

    public void setButtonPositiveListener(View.OnClickListener listener) {
        PositiveListener = listener;
    }

    public void setButtonNegativeText(String NegativeText) {
        this.NegativeText = NegativeText;
    }

    public void setButtonPositiveText(String PositiveText) {
        this.PositiveText = PositiveText;
    }

    public void setTitleText(String Title) {
        this.Title = Title;
    }

    /**
     * Finds the removable card's mount point, or returns "NOSDCARD". From Android M onward, it
     * takes the first non-null removable external cache directory and cuts it at "/Android", so
     * "/storage/ABCD-1234/Android/data/x/cache" becomes "/storage/ABCD-1234". Before M, it probes
     * two fixed mount paths.
     */
    public String GetSDCardPath() {
        String path = "NOSDCARD";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File[] files = getContext().getExternalCacheDirs();
            for (File f:files) {
                if(f!=null && Environment.isExternalStorageRemovable(f)) {
                    path= f.getPath().split("/Android")[0];
                    break;
                }
            }
        } else {
            if(new File("/storage/extSdCard/").exists()){
                path="/storage/extSdCard";
            } else if(new File("/storage/sdcard1/").exists()){
                path="/storage/sdcard1";
            }
        }
        return path;
    }

    /**
     * Rebuilds base, adding the card as a second root only when the path from GetSDCardPath
     * exists. Unlike base[0], that path keeps its leading slash.
     */
    public void CreateRootDirectory() {
        base = new String[1];
        if (new File(GetSDCardPath()).exists()) {
            base = new String[2];
            base[1] = GetSDCardPath();
        }
        base[0] = Environment.getExternalStorageDirectory().getPath();
        // kept without the leading slash; ComposePath adds it back
        base[0] = base[0].substring(1, base[0].length());
    }

    private String getSDCardText(){
        if(SDCard!=null){
            return SDCard;
        }else {
            return "SDCard";
        }
    }

    public void setSDCardText(String SDCard){
        this.SDCard=SDCard;
    }

    private String getDeviceText(){
        if(Device!=null){
            return Device;
        }else {
            return "My device";
        }
    }

    public void setDeviceText(String Device){
        this.Device=Device;
    }

    private String getExternalStorageText(){
        if(ExternalStorage!=null){
            return ExternalStorage;
        }else {
            return "External storage";
        }
    }

    public void setExternalStorageText(String ExternalStorage){
        this.ExternalStorage=ExternalStorage;
    }

    /**
     * Refreshes dirlist, the header and the adapter for the current dirPos. files is the listing
     * of ComposePath and may be null, which leaves the list empty. At the top level, files is
     * ignored and the storage roots are listed in the same order as base, so EnterDirectory can
     * index base by position.
     */
    public void FillList(File[] files) {
        dirlist = new ArrayList<>();
        int i;
        if (dirPos.size() == 0) {
            dirlist.add(getExternalStorageText());
            if (base.length == 2) {
                dirlist.add(getSDCardText());
            }
        } else {
            ArrayList<String> tempfiles = new ArrayList<>();
            if (files != null) {
                for (i = 0; i < files.length; i++) {
                    // Names starting with a dot are skipped, and plain files appear only if their
                    // suffix matches.
                    if(!files[i].getName().startsWith(".")) {
                        if (files[i].isDirectory()) {
                            dirlist.add(files[i].getName());
                        } else if (CheckExtension(files[i].getName())) {
                            tempfiles.add(files[i].getName());
                        }
                    }
                }
            }
            // Folders and files are sorted separately, case-insensitively, so every folder comes
            // before every file.
            Collections.sort(dirlist, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(tempfiles, String.CASE_INSENSITIVE_ORDER);
            dirlist.addAll(tempfiles);
        }

        // The header depends on depth: the device label at the top, the volume label one level
        // down, and the last folder name deeper.
        switch (dirPos.size()) {
            case 0:
                textPath.setText(getDeviceText());
                buttonBack.setVisibility(View.GONE);
            break;
            case 1:
                buttonBack.setVisibility(View.VISIBLE);
                // base[0] is stored without its slash, which matches the segment that
                // EnterDirectory and setStartPath add for primary storage.
                if (dirPos.get(0).equals(base[0])) {
                    textPath.setText(getExternalStorageText());
                } else {
                    textPath.setText(getSDCardText());
                }
            break;
            default:
                buttonBack.setVisibility(View.VISIBLE);
                textPath.setText(dirPos.get(dirPos.size() - 1));
            break;
        }

        // A new adapter is made on each refresh, and it receives extensions so its icons follow
        // the same suffix rule.
        listFiles.setAdapter(new ImageAdapter(getContext(), dirlist,extensions));
    }

    /**
     * Moves up one folder level and does nothing at the top level. A tapped file is dropped first,
     * so the view moves up from the folder being shown; [storage root, "Docs", "a.rgbcrs"] becomes
     * [storage root] and lists that root.
     */
    public void backDirectory() {
        if (dirPos.size() > 0) {
            if(CheckExtension(dirPos.get(dirPos.size()-1))){
                dirPos.remove(dirPos.size()-1);
            }
            dirPos.remove(dirPos.size()-1);
            FillList(new File(ComposePath()).listFiles());
        }
    }

    /**
     * Prefixes each segment with a slash, so ["storage/emulated/0", "Docs"] gives
     * "/storage/emulated/0/Docs"; an empty dirPos gives "".
     */
    public String ComposePath() {
        String result = "";
        for (int i = 0; i < dirPos.size(); i++) {
            result = result + "/" + dirPos.get(i);
        }
        return result;
    }

    /**
     * At the top level, the position picks a root from base. Deeper down, any previously tapped
     * file is replaced by the tapped name. A folder is entered and the positive button disabled. A
     * file stays as the last segment, without relisting, and enables the button, so tapping
     * a.rgbcrs then b.rgbcrs leaves only b.rgbcrs selected.
     */
    public void EnterDirectory(int position) {
        if (dirPos.size() == 0) {
            dirPos.add(base[position]);
            FillList(new File(ComposePath()).listFiles());
        } else {
            if(CheckExtension(dirPos.get(dirPos.size()-1))){
                dirPos.remove(dirPos.size()-1);
            }
            dirPos.add(dirlist.get(position));
            if (new File(ComposePath()).isDirectory()) {
                setButtonPositiveState(false);
                FillList(new File(ComposePath()).listFiles());
            } else {
                setButtonPositiveState(true);
            }
        }
    }

    /**
     * Walks dir recursively, skipping dot-named entries including folders. It appends the full
     * path of each matching file to file_list and returns the same list. Folders whose listFiles
     * returns null are skipped.
     */
    public ArrayList<String> findFiles(File dir, ArrayList<String> file_list) {
        File listFile[] = dir.listFiles();
        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                if(!listFile[i].getName().startsWith(".")) {
                    if (listFile[i].isDirectory()) {
                        findFiles(listFile[i], file_list);
                    } else {
                        if(CheckExtension(listFile[i].getName())) {
                            file_list.add(dir.toString() + File.separator + listFile[i].getName());
                        }
                    }
                }
            }
        }
        return file_list;
    }
}
