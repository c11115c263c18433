/*
 * Edits one custom spot for the current display: its name, text, animation speed, border type and
 * text and background colours. It also generates the spot's frames, previews them as an animation
 * and sends them over TCP. The intent extras customCount and spotPosition select which entry of
 * the current module's customSpotData list is loaded and later replaced. Generate runs
 * ImageGenerator on a worker thread while a second thread mirrors its progress, and Insert packs a
 * header, configuration and spot data into one int array for com.Send. The communication mini
 * listener's success callback then writes the snapshot back, records text history and saves the
 * modules, with state shared through Globals and ImageGenerator's static fields.
 */
package pl.belrolor.rgbcross;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.belrolor.rgbcross.CustomAdapter.Position;
import pl.belrolor.rgbcross.CustomAdapter.TextSize;
import pl.belrolor.rgbcross.Localization.Capitalize;
import pl.belrolor.rgbcross.Localization.CommandSubtype;
import pl.belrolor.rgbcross.Localization.CommandType;
import pl.belrolor.rgbcross.Localization.Error;
import pl.belrolor.rgbcross.Localization.Label;
import pl.belrolor.rgbcross.Localization.Module;
import pl.belrolor.rgbcross.Localization.SendMode;

import static pl.belrolor.rgbcross.DialogMgr.HideProgressDialog;
import static pl.belrolor.rgbcross.DialogMgr.ProgressDialogSetProgress;
import static pl.belrolor.rgbcross.DialogMgr.ShowCustomDialog;
import static pl.belrolor.rgbcross.DialogMgr.ShowDialog;
import static pl.belrolor.rgbcross.DialogMgr.ShowErrorDialog;
import static pl.belrolor.rgbcross.DialogMgr.ShowProgressDialog;
import static pl.belrolor.rgbcross.DialogMgr.ShowToast;
import static pl.belrolor.rgbcross.Globals.VibrationOnClick;
import static pl.belrolor.rgbcross.Globals.addHistoryText;
import static pl.belrolor.rgbcross.Globals.com;
import static pl.belrolor.rgbcross.Globals.comp;
import static pl.belrolor.rgbcross.Globals.sendingFrame;
import static pl.belrolor.rgbcross.Globals.sendingSpot;
import static pl.belrolor.rgbcross.Globals.spotTextHistory;
import static pl.belrolor.rgbcross.Localization.GetErrorText;
import static pl.belrolor.rgbcross.Localization.GetLabelText;

/**
 * Handles the UI-thread callbacks for the three image buttons: short clicks run preview, generate
 * or insert, and long clicks show a toast naming the button.
 */
public class ActivityCustomSpot extends AppCompatActivity implements OnClickListener, OnLongClickListener {
	
	private Toolbar toolbar;
	RelativeLayout layoutTop;
	private ImageButton buttonPreview, buttonGenerate, buttonInsertSpot;
	/**
	 * Caps the spot text through a LengthFilter and is the denominator of the character counter,
	 * so a 12-character text shows as "12/160".
	 */
	private final int maxChars = 160;
	private TextView textCharsLeft;
	private EditText editSpotName;
	private AutoCompleteTextView editSpotText;
	private SeekBar seekSpeed;
	private RadioGroup radioGroupFrameType;
	private Spinner spinnerColorText, spinnerColorBackground;
	
	/**
	 * Snapshot of the form, rebuilt by getCustomSpotData during each generation; Insert sends it
	 * and writeSpotSettings stores it, so both depend on a generation having run first.
	 */
	CustomSpotData customSpotdata;
	/**
	 * Index into the current module's customSpotData list; the title shows it plus one, so index 2
	 * reads as spot 3. It is -1 when the extra is missing.
	 */
	int customCount = 0;
	int spotPosition = 0;

	/**
	 * Preview cache: scale is the pixel multiplier chosen for the preview bitmaps (-1 or 1 means
	 * search again), and frames remembers the preview length it was chosen for.
	 */
	int scale = -1;
	int frames = -1;
	/**
	 * Cached preview drawable; it is set to null after every generation so the next preview is
	 * rebuilt from the new frames.
	 */
	AnimationDrawable animation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_spot);
		
		final Intent intent = getIntent();
		customCount = intent.getIntExtra("customCount", -1);
		spotPosition = intent.getIntExtra("spotPosition", -1);

		layoutTop = (RelativeLayout) findViewById(R.id.layoutTop);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The "modify" extra only changes the title wording; a successful send later switches the
		// title to the modify form anyway.
		if(intent.getBooleanExtra("modify", false))
			setToolbarTitle(Localization.GetLabelText(Label.ModifySpot, Capitalize.CapitalizeFirst) + " " + Integer.toString(customCount + 1));
		else
			setToolbarTitle(Localization.GetLabelText(Label.AddSpot, Capitalize.CapitalizeFirst) + " " + Integer.toString(customCount + 1));
		
		final TextView textSpotName = (TextView) findViewById(R.id.textSpotName);
		final TextView textText = (TextView) findViewById(R.id.textText);
		final TextView textSpeed = (TextView) findViewById(R.id.textSpeed);
		final TextView textFrameType = (TextView) findViewById(R.id.textFrameType);
		final TextView textColorText = (TextView) findViewById(R.id.textColorText);
		final TextView textColorBackground = (TextView) findViewById(R.id.textColorBackground);
		final TextView textSlow = (TextView) findViewById(R.id.textSlow);
		final TextView textFast = (TextView) findViewById(R.id.textFast);
		
		textSpotName.setText(Localization.GetLabelText(Label.SpotName, Capitalize.CapitalizeFirst));
		textText.setText(Localization.GetLabelText(Label.SpotText, Capitalize.CapitalizeFirst));
		textSpeed.setText(Localization.GetLabelText(Label.AnimationSpeed, Capitalize.CapitalizeFirst));
		textFrameType.setText(Localization.GetLabelText(Label.BorderType, Capitalize.CapitalizeFirst));
		textColorText.setText(Localization.GetLabelText(Label.TextColor, Capitalize.CapitalizeFirst));
		textColorBackground.setText(Localization.GetLabelText(Label.BackgroundColor, Capitalize.CapitalizeFirst));
		textSlow.setText(Localization.GetLabelText(Label.SlowF, Capitalize.CapitalizeFirst));
		textFast.setText(Localization.GetLabelText(Label.Fast, Capitalize.CapitalizeFirst));
		
		textCharsLeft = (TextView) findViewById(R.id.textCharsLeft);
		
		editSpotName = (EditText) findViewById(R.id.editSpotName);
		editSpotText = (AutoCompleteTextView) findViewById(R.id.editSpotText);
		
		editSpotName.setHint(Localization.GetLabelText(Label.SpotName, Capitalize.CapitalizeFirst));
		editSpotText.setHint(Localization.GetLabelText(Label.SpotText, Capitalize.CapitalizeFirst));
		
		spinnerColorText = (Spinner) findViewById(R.id.spinnerColorText);
		spinnerColorBackground = (Spinner) findViewById(R.id.spinnerColorBackground);

		buttonInsertSpot = (ImageButton) findViewById(R.id.buttonInsertSpot);
		buttonPreview = (ImageButton) findViewById(R.id.buttonPreview);
		buttonGenerate = (ImageButton) findViewById(R.id.buttonGenerate);
		
		buttonInsertSpot.setOnLongClickListener(this);
		buttonPreview.setOnLongClickListener(this);
		buttonGenerate.setOnLongClickListener(this);

		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxChars);
		editSpotText.setFilters(FilterArray);
		
		// The counter shows characters used rather than characters left, and it updates after
		// every edit, including the setText in initSpotSettings.
		editSpotText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) {
				textCharsLeft.setText(Integer.toString(s.toString().length())+"/"+Integer.toString(maxChars));
			}
		});

		editSpotText.setThreshold(0);
		List<String> textHistory;
		// With no saved history the dropdown offers one localized placeholder; otherwise the
		// adapter is built directly on the global history list.
		if(spotTextHistory.size() == 0) {
			textHistory = new ArrayList<String>();
			textHistory.add(Localization.GetLabelText(Label.YoursPharmacyName, Capitalize.CapitalizeFirst));
		} else {
			textHistory = spotTextHistory;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, textHistory);
		editSpotText.setAdapter(adapter);
		// The dropdown is posted to the UI thread on focus; BadTokenException is ignored because
		// showing a popup before the window has a valid token throws it, for example when focus
		// arrives during creation.
		editSpotText.setOnFocusChangeListener(new AutoCompleteTextView.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					runOnUiThread(new Runnable(){
						public void run () {
							try { editSpotText.showDropDown(); } catch(BadTokenException ignored) {}
						}
					});
			    } }
		});
		// Returning false lets the normal touch handling (cursor placement, keyboard) continue
		// after the dropdown is requested.
		editSpotText.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				runOnUiThread(new Runnable(){
					public void run(){
						editSpotText.showDropDown();
					}
				});
			    return false;
			} });
		
		seekSpeed = (SeekBar) findViewById(R.id.seekSpeed);
		radioGroupFrameType = (RadioGroup) findViewById(R.id.radioGroupFrameType);

		final RadioButton radioNone = (RadioButton) findViewById(R.id.radioNone);
		final RadioButton radioStatic = (RadioButton) findViewById(R.id.radioStatic);
		final RadioButton radioAnimated = (RadioButton) findViewById(R.id.radioAnimated);

		radioNone.setText(Localization.GetLabelText(Label.None, Capitalize.CapitalizeFirst));
		radioStatic.setText(Localization.GetLabelText(Label.Static, Capitalize.CapitalizeFirst));
		radioAnimated.setText(Localization.GetLabelText(Label.Animated, Capitalize.CapitalizeFirst));
		
		// Preview and Insert start disabled and are only re-enabled when a generation returns 1.
		setImageButtonEnabled(false, buttonInsertSpot);
		setImageButtonEnabled(false, buttonPreview);

		// Callbacks may come from the communication side, so each one that touches views hops to
		// the UI thread first.
		com.setCommunicationMiniListener(new Communication.CommunicationMiniListener() {
			public void ShowErrorRequest(final Error err) {
				ActivityCustomSpot.this.runOnUiThread(new Runnable() {
					public void run() {
						VibrationOnClick(ActivityCustomSpot.this); 
						HideProgressDialog();
						String text = GetErrorText(err);
						// A composition mismatch gets an extra sentence asking the user to
						// synchronize with the display before sending.
						if(err == Error.DifferentDisplayComposition)
							text += ".\n" + GetLabelText(Label.SynchronizeWithDisplayBeforeSendingCustomSpot, Capitalize.CapitalizeFirst);
						ShowDialog(
							ActivityCustomSpot.this,
							GetLabelText(Label.Error, Capitalize.CapitalizeFirst),
							text,
							0,
							GetLabelText(Label.OK, Capitalize.CapitalizeAll),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { dialog.cancel(); } },
							null,
							null,
							null,
							null);
					} }); }

			// On a confirmed send, RESULT_OK tells the caller something changed. The snapshot
			// replaces list entry customCount, the text joins the history, and both history and
			// modules are persisted. The adapter is then rebuilt on the updated history.
			public void ShowSuccessRequest() {
				setResult(RESULT_OK);
				writeSpotSettings();
				addHistoryText(editSpotText.getText().toString());
				SaveSpotHistory();
				Globals.SaveModules(ActivityCustomSpot.this);
				ActivityCustomSpot.this.runOnUiThread(new Runnable() {
					public void run() {
						HideProgressDialog();
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityCustomSpot.this, android.R.layout.simple_dropdown_item_1line, spotTextHistory);
						editSpotText.setAdapter(adapter);
						setToolbarTitle(Localization.GetLabelText(Label.ModifySpot, Capitalize.CapitalizeFirst) + " " + Integer.toString(customCount + 1));
					} });
			}
			
			@Override public void SaveBrightnessRequest() {}
		});

		// Defaults are text colour 15 and background colour 0; initSpotSettings immediately
		// replaces both with the stored values.
		setSpinnerAdapter(spinnerColorText, 15);
		setSpinnerAdapter(spinnerColorBackground, 0);

		// The result stays canceled unless ShowSuccessRequest later sets RESULT_OK.
		setResult(RESULT_CANCELED);
		initSpotSettings();
	}

	// Hide keyboard when clicking outside text editor
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked, against raw screen coordinates and the field's global
		// visible rect. The event is always passed on to super, so the touch still reaches its
		// target after the keyboard hides.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Hide keyboard if clicking outside of the focused EditText
			if(editSpotText.isFocused()) {
				Rect outRect = new Rect();
				editSpotText.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
					InputMethodManager imm = (InputMethodManager)editSpotText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editSpotText.getWindowToken(), 0); } }
			else if(editSpotName.isFocused()) {
				Rect outRect = new Rect();
				editSpotName.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
					InputMethodManager imm = (InputMethodManager)editSpotName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editSpotName.getWindowToken(), 0); } } }
		return super.dispatchTouchEvent(ev); }

	public void initSpotSettings() {
		// Fills the form from stored entry customCount. The border code is used as a radio group
		// child index, so the child order must stay None, Static, Animated to match the 0/1/2
		// codes written by getCustomSpotData.
		CustomSpotData data = com.modules.get(com.currentDisplay).configuration.customSpotData.get(customCount);
		editSpotName.setText(data.name);
		editSpotText.setText(data.text);
		textCharsLeft.setText(Integer.toString(data.text.length())+"/"+Integer.toString(maxChars));
		seekSpeed.setProgress(data.speed);
		((RadioButton)radioGroupFrameType.getChildAt(data.border)).setChecked(true);
		setSpinnerAdapter(spinnerColorText, data.colorText);
		setSpinnerAdapter(spinnerColorBackground, data.colorBackground);
	}
	
	public CustomSpotData getCustomSpotData() {
		// Creates a new object on each call and also keeps it in the customSpotdata field. The
		// colour codes are the spinner positions recorded by each adapter's selectedItem.
		customSpotdata = new CustomSpotData(spotPosition);

		customSpotdata.name = editSpotName.getText().toString();
		customSpotdata.text = editSpotText.getText().toString();
		customSpotdata.speed = seekSpeed.getProgress();
		switch(radioGroupFrameType.getCheckedRadioButtonId()) {
			case R.id.radioNone: customSpotdata.border = 0; break;
			case R.id.radioStatic: customSpotdata.border = 1; break;
			case R.id.radioAnimated: customSpotdata.border = 2; break; }
		customSpotdata.colorText = ((CustomAdapter)spinnerColorText.getAdapter()).selectedItem;
		customSpotdata.colorBackground = ((CustomAdapter)spinnerColorBackground.getAdapter()).selectedItem;

		return customSpotdata;
	}
	
	public void writeSpotSettings() {
		// Overwrites the list slot at customCount with the last snapshot; if no generation has
		// run, the field has not been filled.
		com.modules.get(com.currentDisplay).configuration.customSpotData.set(customCount, customSpotdata);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			
			case R.id.buttonPreview: {
				showPreview();
			} break;
			
			case R.id.buttonGenerate: {
				// Empty text never reaches the generator and only produces an error toast.
				if(editSpotText.getText().length() > 0) {
					System.runFinalization();
					System.gc();
					// The dialog's maximum of 1000 matches the polling loop below, which stops
					// once ImageGenerator.state reaches 1000. Its cancel button only sets
					// ImageGenerator.cancelGenerate for the generator to notice.
					ShowProgressDialog(
						this, 
						Label.GeneratingSpot, 
					    Label.PleaseWait, 
					    null, 
					    1000, 
					    0, 
					    false,
					    new DialogInterface.OnClickListener() {
	                    	@Override 
	                    	public void onClick(DialogInterface dialog, int which) { ImageGenerator.cancelGenerate = true; } });
					// Posting with no delay lets the progress dialog appear before the threads
					// start.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						public void run() {
							// State is reset before the polling thread starts so a leftover 1000
							// from an earlier run does not end the loop at once.
							ImageGenerator.state = 0;
							
							new Thread() {
								public void run() {
									// The loop re-reads the shared state on every pass and pushes
									// it to the dialog, then hides the dialog once the state
									// passes 999.
									for(int state = ImageGenerator.state; state <= 999; state = ImageGenerator.state) {
										ProgressDialogSetProgress(state);
									}
									HideProgressDialog();
								}
							}.start();
							
							new Thread() {
								public void run() {
									// Radio ids are mapped to the same 0/1/2 border codes that
									// getCustomSpotData uses.
									int frameType = radioGroupFrameType.getCheckedRadioButtonId();
									switch(frameType) {
										case R.id.radioNone: frameType = 0; break;
										case R.id.radioStatic: frameType = 1; break;
										case R.id.radioAnimated: frameType = 2; break;
									}
									
									int spotTextColorPosition = ((CustomAdapter)spinnerColorText.getAdapter()).selectedItem;
									int spotBackgroundColorPosition = ((CustomAdapter)spinnerColorBackground.getAdapter()).selectedItem;
									
									// Generate spot
									getCustomSpotData();
									int result = ImageGenerator.generateSpot(
										ActivityCustomSpot.this,
										editSpotName.getText().toString(), 
										customCount + 1, 
										editSpotText.getText().toString(), 
										seekSpeed.getProgress(), 
										frameType, 
										spotTextColorPosition, 
										spotBackgroundColorPosition);

									// The stale preview animation is dropped so showPreview builds
									// one from the new ImageGenerator.preview frames.
									animation = null;
									System.gc();
									// The result codes are -1 (error, with a not-enough-space
									// dialog), 0 (nothing generated) and 1 (success). Only 1
									// enables Preview and Insert; the other two disable them.
									switch(result) {
										case -1: // Generation error
											runOnUiThread(new Runnable(){
												public void run() {
													setImageButtonEnabled(false, buttonInsertSpot);
													setImageButtonEnabled(false, buttonPreview);
													HideProgressDialog();
													ShowErrorDialog(ActivityCustomSpot.this, Label.Error, Error.NotEnoughSpaceToGenerateSpot); } });
											break;
										case 0: // Spot not generated
											runOnUiThread(new Runnable(){
												public void run() {
													setImageButtonEnabled(false, buttonInsertSpot);
													setImageButtonEnabled(false, buttonPreview); 
													HideProgressDialog(); } });
											break;
										case 1: // Successfully generated spot
											runOnUiThread(new Runnable(){
												public void run() {
													setImageButtonEnabled(true, buttonInsertSpot);
													setImageButtonEnabled(true, buttonPreview); 
													HideProgressDialog(); } });
											break; } } }.start();
						} }, 0); }
				else ShowToast(this, GetLabelText(Label.Error, Capitalize.CapitalizeFirst) + ": " + GetLabelText(Label.SpotTextCannotBeEmpty, Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
				
			} break;
			
			case R.id.buttonInsertSpot: {
				// Sending requires Globals.comp; without it the user is told the spot was not
				// generated.
				if(comp != null) {
					com.UnlockExecutor();
					
					// Set configuration data
					com.modules.get(com.currentDisplay).configuration.SetImageGeneratorData();
					// Both counters start at 0 and are copied into the header, so the frame count
					// sent is the size of comp.Spots.get(0).Frames.
					sendingSpot = 0;
					sendingFrame = 0;
					// Generate spot data array
					int[] spotDataArray = customSpotdata.generateArray();

					// Prepare header array
					int[] header = new int[] {
						com.modules.get(com.currentDisplay).configuration.height,
						com.modules.get(com.currentDisplay).configuration.width,
						sendingSpot,
						sendingFrame,
						comp.Spots.get(sendingSpot).Frames.size(),
						spotPosition,
						customCount };
					int[] configArray = com.modules.get(com.currentDisplay).configuration.getArrayForSpot(com.modules.get(com.currentDisplay).configuration.getSpotPosition(spotPosition));
					
					// Prepare spot data array
					int [] sendArray = new int[header.length + spotDataArray.length + configArray.length];
					System.arraycopy(header, 0, sendArray, 0, header.length);
					System.arraycopy(configArray, 0, sendArray, header.length, configArray.length);
					System.arraycopy(spotDataArray, 0, sendArray, header.length + configArray.length, spotDataArray.length);
					
					// Show progress dialog
					ShowProgressDialog(
						this,
						Label.SendingSpot,
						Label.PleaseWait,
						GetLabelText(Label.FramesSend, Capitalize.CapitalizeFirst) + "\n%1d/%2d",
						comp.GetTotalFrameNumber(),
						Globals.getCurrentFrame(),
						false,
						new DialogInterface.OnClickListener() {
							@Override 
							public void onClick(DialogInterface dialog, int which) { 
								com.ShutDown(); 
								dialog.dismiss(); } });

					// Start sending
					if(com.modules.get(com.currentDisplay).protocolVersion >= 6) {
						com.Send(Module.TCP.getValue(), SendMode.TCP, CommandType.ReturnCompV2, CommandSubtype.InsertSpot, sendArray); }
					else {
						com.Send(Module.TCP.getValue(), SendMode.TCP, CommandType.ReturnComp, CommandSubtype.InsertSpot, sendArray); }

				} else {
					ShowToast(this,	Localization.GetLabelText(Label.SpotWasntGenerated, Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT);
				}
			} break; } }
	
	@Override
	public boolean onLongClick(View v) {
		switch(v.getId()) {
			case R.id.buttonPreview: {
				ShowToast(this, GetLabelText(Label.Preview, Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT); } break;
			case R.id.buttonGenerate: {
				ShowToast(this, GetLabelText(Label.Generate, Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT); } break;
			case R.id.buttonInsertSpot: {
				ShowToast(this, GetLabelText(Label.Send, Capitalize.CapitalizeFirst), Toast.LENGTH_SHORT); } break; }
		// Every long click is consumed, so a long press never also fires the short click.
		return true; }

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
        }
        else if(newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
        }
	}
	
    // Back button listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Returns true for every menu item, including ones not handled.
				CloseActivity(); } break; }
		return true; }
	
    // Prepare hardware back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The hardware back key goes through CloseActivity, like the toolbar arrow, and is
	    // consumed so the default finish does not run.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	        CloseActivity();
	        return true; }
	    return super.onKeyDown(keyCode, event); }
	
	/**
	 * Detaches the mini listener and clears Globals.comp and the preview frames, so a later
	 * session starts with nothing generated, then asks for a garbage collection before finishing.
	 */
	void CloseActivity() {
		com.useMiniListener = false;
		com.setCommunicationMiniListener(null);
		comp = null;
		ImageGenerator.preview = null;
		System.runFinalization();
		System.gc();
		finish(); }
	
	/**
	 * Builds 16 entries labelled 1 to 16, whose 0-based positions are the colour codes. Each icon
	 * is an opaque red shade with red = i * 17: i = 0 gives 0xFF000000 and i = 15 gives
	 * 0xFFFF0000.
	 */
	public void setSpinnerAdapter(final Spinner spinner, int position) {
		ArrayList<String> colorLabels = new ArrayList<String>();
		ArrayList<Integer> colorIcons = new ArrayList<Integer>();
		
		for(int i=0;i<16;i++) {
			colorLabels.add(Integer.toString(i + 1));
			colorIcons.add(i * 17 << 16 | 255 << 24);
		}
		
		CustomAdapter cAdapter = new CustomAdapter(ActivityCustomSpot.this, colorLabels, null, null, getResources().getDisplayMetrics().density, false, true);
		cAdapter.addIcons(colorIcons, null, Position.LEFT);
		cAdapter.setColorStyles(getResources().getColor(R.color.background), getResources().getColor(R.color.textColorPrimary), getResources().getColor(R.color.textColorInactive), getResources().getColor(R.color.colorRipple));
		cAdapter.setTextSize(TextSize.LARGE);
		cAdapter.setTitlePadding(10);
		// selectedItem starts at -1 and is updated only by the item-selected listener below;
		// getCustomSpotData and Generate read it from there.
		cAdapter.selectedItem = -1;
		spinner.setAdapter(cAdapter);
		spinner.setSelection(position);

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((CustomAdapter)spinner.getAdapter()).selectedItem = position;
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	private void setToolbarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

    private void SaveSpotHistory() {
        // History is stored as a string set under "spotHistory"; the HashSet drops duplicates and
        // does not keep list order.
        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        Set<String> textHistory = new HashSet<String>();
        for(int i=0; i<Globals.spotTextHistory.size();i++) {
            textHistory.add(Globals.spotTextHistory.get(i));
        }
        preferenceEditor.putStringSet("spotHistory", textHistory);
        preferenceEditor.apply();
    }

	/**
	 * Reuses the cached animation when present. Otherwise it searches scales 8, 4, 2 by halving
	 * while canGeneratePreview refuses; if 2 also fails the loop stops at 1 with canDraw false,
	 * and unscaled frames are used. A 32x16 frame at scale 8 becomes 256x128.
	 */
	private void initAnimation(ImageView imagePreview) {
		if(animation != null) {
			imagePreview.setImageDrawable(animation);
			animation.start();
		} else if (ImageGenerator.preview != null && ImageGenerator.preview.length > 0){
			animation = new AnimationDrawable();
			boolean canDraw = false;
			
			// A different frame count invalidates the remembered scale and forces a new search.
			if(frames != ImageGenerator.preview.length) scale = -1;
			
			if(scale <= 1) {
				scale = 8;
				while(scale > 1 && !(canDraw = ImageGenerator.canGeneratePreview (ImageGenerator.preview[0].getWidth()*scale, ImageGenerator.preview[0].getHeight()*scale, ImageGenerator.preview.length))) { scale /= 2; }
			} else canDraw = true;
			
			if(canDraw) {
				for(int i=0;i<ImageGenerator.preview.length;i++) {				
					// Filtering is off so enlarged pixels keep hard edges, and each frame is shown
					// for ImageGenerator.previewSpeed.
					BitmapDrawable bmd = new BitmapDrawable(Bitmap.createScaledBitmap(ImageGenerator.preview[i], ImageGenerator.preview[i].getWidth() * scale, ImageGenerator.preview[i].getHeight() * scale, false));
					animation.addFrame(bmd, ImageGenerator.previewSpeed); } } 
			else {
				scale = 1;
				for(int i=0;i<ImageGenerator.preview.length;i++) {	
					BitmapDrawable bmd = new BitmapDrawable(ImageGenerator.preview[i]);
					animation.addFrame(bmd, ImageGenerator.previewSpeed); } }
			
			animation.setOneShot(false);	
			frames = ImageGenerator.preview.length;		
			imagePreview.setImageDrawable(animation);
			animation.start(); }
	}
	
	/**
	 * Inflates the preview layout, hides its subtitle and attaches the looping animation; the
	 * Close button clears the image so the view lets go of the drawable. Without any preview
	 * frames an error dialog is shown instead.
	 */
	private void showPreview() {
		if(ImageGenerator.preview != null && ImageGenerator.preview.length > 0) {
			runOnUiThread(new Runnable () {
				@SuppressLint("InflateParams")
				@Override
				public void run() {
					View v = getLayoutInflater().inflate(R.layout.dialog_preview, (ViewGroup)ActivityCustomSpot.this.findViewById(R.id.root));
					TextView textSubtitle = (TextView) v.findViewById(R.id.textSubtitle);
					textSubtitle.setVisibility(View.GONE);
					final ImageView imagePreview = (ImageView) v.findViewById(R.id.imagePreview);
					initAnimation(imagePreview);
						
					ShowCustomDialog(
						ActivityCustomSpot.this,
						GetLabelText(Label.Preview, Capitalize.CapitalizeFirst),
						null, 
						v, 
						GetLabelText(Label.Close, Capitalize.CapitalizeAll),
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	imagePreview.setImageDrawable(null);
			            	}
				        }, 
				        null, 
				        null); } });
		} else {
			ShowErrorDialog(
				this, 
				Label.Error, 
				Error.SpotPreviewNotAvaiable ); } }

	/**
	 * Disabled buttons are drawn at half opacity so their state is visible on image-only buttons.
	 */
	public static void setImageButtonEnabled(boolean enabled, ImageButton imageButton) {
		imageButton.setEnabled(enabled);
		if(enabled) imageButton.setAlpha(1.0f);
		else imageButton.setAlpha(0.5f);
	}
}
