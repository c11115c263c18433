/*
 * A modal dialog that lets the user choose a date, a time and a whole-hour UTC offset, or follow
 * the phone's clock, and sends them as an eight-value command over TCP for the selected module.
 * Callers set the strings with SetText and SetTitle, and the module with setModule, before the
 * dialog is shown. onCreate reads those strings and then calls init, which fills the offset
 * spinner and starts a handler tick that keeps each unpicked field on system time. The pickers
 * write into one shared Calendar, and ConvertCalendar reads it when Send is pressed.
 */
package pl.belrolor.rgbcross;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeDialog extends Dialog {
	private Calendar calendar;
	/**
	 * Holds the spinner index, not the offset itself: index = offset + 12, so UTC+2 is stored as
	 * 14 and UTC-12 as 0.
	 */
	private int GMT = 0;
	/**
	 * Stays -1 until setModule is called.
	 */
	private int module = -1;
	/**
	 * Set once the user picks a date; from then on the minute tick and updateDate leave the date
	 * alone.
	 */
	private boolean isDateSet = false;
	private boolean isTimeSet = false;
	private Handler mHandler = new Handler();
	
	private String strRadioAutomatic;
	private String strRadioManual;
	private String strDate;
	private String strTime;
	private String strGmt;
	private String strCancel;
	private String strSend;
	private String title;
	
	LinearLayout layoutTitle;
	TextView textTitle;
	RadioGroup radioGroup;
	RadioButton radioAutomatic;
	RadioButton radioManual;
	TextView textDate;
	Button buttonDate;
	TimePickerDialog timePickerDialog;
	Button buttonTime;
	DatePickerDialog datePickerDialog;
	TextView textTime;
	TextView textGMT;
	Spinner spinnerGMT;
	Button buttonNegative;
	Button buttonPositive;
	
	public DateTimeDialog(Context context, int theme) {
		super(context, theme);
	}

	public DateTimeDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// From API 23 the system title bar is removed and the layout's own title row shows the
		// text; older versions use the window title and hide that row.
		if (Build.VERSION.SDK_INT >= 23) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.popup_date_time);
		
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		
		if (Build.VERSION.SDK_INT >= 23) {
			textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setText(title);
		} else {
			setTitle(title);
			layoutTitle.setVisibility(View.GONE);
		}
		
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		
		buttonDate = (Button) findViewById(R.id.buttonDate);
		buttonDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCalendar();
			}
		});
		
		buttonTime = (Button) findViewById(R.id.buttonTime);
		buttonTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClock();
			}
		});
		
		buttonNegative = (Button) findViewById(R.id.buttonNegative);
		buttonNegative.setText(strCancel);
		buttonNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		buttonPositive = (Button) findViewById(R.id.buttonPositive);
		buttonPositive.setText(strSend);
		buttonPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before Send so the shared communication object knows which module this
				// command is for.
				Globals.com.currentDisplaySend = module;
				Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ChangeDateTime, Localization.CommandSubtype.None, ConvertCalendar());
			}
		});
		
		spinnerGMT = (Spinner) findViewById(R.id.spinnerGMT);
		spinnerGMT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				((CustomAdapter) spinnerGMT.getAdapter()).selectedItem = position;
				GMT = position;
			}
		   
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		radioAutomatic = (RadioButton) findViewById(R.id.radioAutomatic);
		radioAutomatic.setText(strRadioAutomatic);
		radioManual = (RadioButton) findViewById(R.id.radioManual);
		radioManual.setText(strRadioManual);
		
		textDate = (TextView) findViewById(R.id.textDate);
		textDate.setText(strDate + ":");
		textTime = (TextView) findViewById(R.id.textTime);
		textTime.setText(strTime + ":");
		textGMT = (TextView) findViewById(R.id.textGmt);
		textGMT.setText(strGmt + ":");
		
		init();
	}
	
	public void setModule(int moduleIndex) {
		module = moduleIndex;
	}
	
	/**
	 * Packs the calendar as hour, minute, 0, two-digit year, month 1 to 12, day, signed UTC offset
	 * and 0. For example, 2024-03-05 14:30 at index 14 gives {14, 30, 0, 24, 3, 5, 2, 0}.
	 */
	public int[] ConvertCalendar() {
		int[] data = new int[8];
		
		data[0] = calendar.get(Calendar.HOUR_OF_DAY);
		data[1] = calendar.get(Calendar.MINUTE);
		data[2] = 0x00;
		// Any year ending in 00 is sent as 1, so the year field is never 0.
		if((calendar.get(Calendar.YEAR) % 100) > 0) {
			data[3] = calendar.get(Calendar.YEAR) % 100;
		} else {
			data[3] = 0x01;
		}
		data[4] = calendar.get(Calendar.MONTH) + 1;
		data[5] = calendar.get(Calendar.DAY_OF_MONTH);
		// Turns the spinner index back into hours: index 0 gives -12 and index 25 gives +13.
		data[6] = GMT - 12;
		data[7] = 0x00;
		
		return data;
	}
	
	public void refreshClock() {
		// The picker is reopened only while one is open, so that it picks up the current calendar
		// values. Cancelling or setting a time clears the reference.
		if(timePickerDialog != null) {
			timePickerDialog.dismiss();
			showClock();
		}
	}
	
	private void showClock() {		
		timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				timePickerDialog = null;
				isTimeSet = true;
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				updateTime();
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext()));
		
		timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				timePickerDialog = null;
			}	
		});
		
		timePickerDialog.show();
	}
	
	/**
	 * Same rule as refreshClock, for the date picker.
	 */
	public void refreshCalendar() {
		if(datePickerDialog != null) {
			datePickerDialog.dismiss();
			showCalendar();
		}
	}
	
	private void showCalendar() {
		datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				datePickerDialog = null;
				isDateSet = true;
				calendar.set(year, monthOfYear, dayOfMonth);
				updateDate();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		
		// The picker range of 2001-01-01 to 2099-12-31 keeps the year field of ConvertCalendar
		// between 1 and 99.
		Calendar calendarLowerYear = Calendar.getInstance();
		calendarLowerYear.set(2001, 0, 1);
		datePickerDialog.getDatePicker().setMinDate(calendarLowerYear.getTimeInMillis());
		
		Calendar calendarHigherYear = Calendar.getInstance();
		calendarHigherYear.set(2099, 11, 31);
		datePickerDialog.getDatePicker().setMaxDate(calendarHigherYear.getTimeInMillis());
		
		datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				datePickerDialog = null;
			}	
		});
		
		datePickerDialog.show();
	}	
	
	public void SetText(String strRadioAutomatic, String strRadioManual, String strDate, String strTime, String strGmt, String strCancel, String strSend) {
		this.strRadioAutomatic = strRadioAutomatic;
		this.strRadioManual = strRadioManual;
		this.strDate = strDate;
		this.strTime = strTime;
		this.strGmt = strGmt;
		this.strCancel = strCancel;
		this.strSend = strSend;
	}
	
	public void SetTitle(String title) {
		this.title = title;
	}
	
	/**
	 * ZONE_OFFSET is the zone's standard offset in milliseconds, so one hour is added while
	 * daylight time is in force. For example, 3600000 ms gives 1.0, which becomes 2 in summer;
	 * Math.round handles offsets that are not whole hours.
	 */
	private int getGMT() {
		float hour = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 3600000f;
		int h;
		
		if(TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
			h = Math.round(hour + 1);
		} else {
			h = Math.round(hour);
		}
		return h;
	}
	
	private void init() {
		calendar = Calendar.getInstance();
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Automatic mode locks the controls, drops any manual picks and copies the system
				// zone, date and time back into the calendar.
				if(checkedId == R.id.radioAutomatic) {
					buttonDate.setEnabled(false);
					buttonTime.setEnabled(false);
					spinnerGMT.setEnabled(false);
					isDateSet = false;
					isTimeSet = false;
					updateTimeZone();
					updateDate();
					updateTime();
				} else {
					buttonDate.setEnabled(true);
					buttonTime.setEnabled(true);
					spinnerGMT.setEnabled(true);
				}
			}
		});
		
		ArrayList<String> arrayList = new ArrayList<>();
		// Builds 26 labels, from "UTC -12:00" through "UTC" to "UTC +13:00", so a list position
		// equals offset + 12.
		for (int i = -12; i < 14; i++) {
			if(i > 0) {
				arrayList.add("UTC +" + String.format("%02d", Math.abs(i)) + ":00");
			} else if(i < 0){
				arrayList.add("UTC -" + String.format("%02d", Math.abs(i)) + ":00");
			} else {
				arrayList.add("UTC");
			}	
		}
		
		CustomAdapter arrayAdapter = new CustomAdapter(getContext(), arrayList, null, null, getContext().getResources().getDisplayMetrics().density, false, false);
		arrayAdapter.setTextAlignment(Gravity.CENTER);
		arrayAdapter.setColorStyles(getContext().getResources().getColor(R.color.background), getContext().getResources().getColor(R.color.textColorPrimary), getContext().getResources().getColor(R.color.textColorInactive), getContext().getResources().getColor(R.color.colorRipple));
		arrayAdapter.setTextSize(CustomAdapter.TextSize.SMALL);
		
		GMT = getGMT();
		// Shifts the offset into a spinner index, the form GMT always keeps.
		GMT += 12;
		
		arrayAdapter.selectedItem = GMT;
		spinnerGMT.setAdapter(arrayAdapter);
		spinnerGMT.setSelection(GMT);
		// The dialog opens in automatic mode, so the spinner starts disabled until manual is
		// chosen.
		spinnerGMT.setEnabled(false);
		
		// Runs mUpdate at once. After that it reschedules itself at each minute boundary, until
		// the dialog is dismissed.
		mHandler.postDelayed(mUpdate, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Without this, the tick would keep reposting itself and writing to the buttons after the
		// dialog has stopped.
		mHandler.removeCallbacks(mUpdate);
	}
	
	private Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			if(!isTimeSet)
				updateTime();
			if(!isDateSet)
				updateDate();
			
			// Waits until the next whole minute: at second 45 the delay is (60 - 45) * 1000 =
			// 15000 ms.
			mHandler.postDelayed(this, (60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000);
		}
	};
	
	private void updateTimeZone() {
		GMT = getGMT();
		GMT += 12;
		spinnerGMT.setSelection(GMT);
	}
	
	private void updateDate() {
		if(!isDateSet) {
			Calendar calendarSystem = Calendar.getInstance();
			// Sets only year, month and day, so a time the user picked by hand is kept.
			calendar.set(calendarSystem.get(Calendar.YEAR), calendarSystem.get(Calendar.MONTH), calendarSystem.get(Calendar.DAY_OF_MONTH));
		}
		String dateText = DateFormat.getDateFormat(getContext()).format(calendar.getTime());
		buttonDate.setText(dateText); 
	}
	
	private void updateTime() {
		if(!isTimeSet) {
			Calendar calendarSystem = Calendar.getInstance();
			// Copies only hour and minute from the system clock; seconds are not sent.
			calendar.set(Calendar.HOUR_OF_DAY, calendarSystem.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE, calendarSystem.get(Calendar.MINUTE));
		}
		
		String timeText = DateFormat.getTimeFormat(getContext()).format(calendar.getTime());
		buttonTime.setText(timeText);
	}	
}
