/*
 * Keeps at most one app dialog on screen at a time through one static slot, visibleDialog, which
 * is shared by a simple progress dialog, a progress-bar dialog, several alert-style dialogs and a
 * date/time dialog. Each Show* method takes the slot when it is free or when forcing is on, and
 * registers a dismiss listener that gives the slot back. When the slot is busy, a Show* method
 * hands off to its ForceShow* twin. That twin first hides any simple progress dialog, then retries
 * every 50 ms on the main looper and drops the request after a few tries. ShowToast is separate
 * and keeps only the latest toast visible.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.text.NumberFormat;

public class DialogMgr {
	
	/**
	 * Bounds the ForceShow* retry chain. Counters 0 to 3 each post a retry that runs with the next
	 * counter, and at counter 4 the posted runnable fails its (counter + 1) < counterMax check.
	 * That gives at most four delayed retries, about 200 ms in all, before a request is silently
	 * dropped.
	 */
	static final int counterMax = 5;
	
	/**
	 * States of the single dialog slot. Each dismiss or cancel listener resets the slot only while
	 * it still holds that listener's own kind, so a dialog that closes late cannot clear a newer
	 * dialog's claim.
	 */
	enum VisibleDialog
	{
		None,
		Simple,
		Progress,
		Alert,
		DateTime
	}

	private static VisibleDialog visibleDialog = VisibleDialog.None;
	/**
	 * While true, every Show* call replaces the slot instead of queueing, except that a simple
	 * dialog already up is only refreshed. Only the date/time dialog sets it, and its dismiss
	 * listener clears it.
	 */
	private static boolean allowForcing = false;

	private static Toast toast = null;
	/**
	 * Cancelling the previous toast first makes a new text replace the old one at once instead of
	 * queueing behind it.
	 */
	public static void ShowToast(Context context, String text, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	private static SimpleProgressDialog simple = null;
	public static void ShowSimpleProgressDialog(final Context context) {
		// If a simple dialog is already up, its counter is refreshed rather than a second one
		// being stacked, also while forcing is on.
		if ((visibleDialog == VisibleDialog.None) || (allowForcing && visibleDialog != VisibleDialog.Simple)) {
			visibleDialog = VisibleDialog.Simple;
			// The message is localized and the dialog is made non-cancelable, so it closes only
			// through HideSimpleProgressDialog or a dismiss from elsewhere.
			simple = new SimpleProgressDialog(context);
			simple.setMessage(Localization.GetLabelText(Localization.Label.ConnectingPleaseWait, Localization.Capitalize.CapitalizeFirst));
			simple.setCancelable(false);
			if (simple != null) {
				simple.show();
			}
			if (simple != null) {
				simple.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						simple = null;	
						if (visibleDialog == VisibleDialog.Simple) {
							visibleDialog = VisibleDialog.None;															 
						}
					}});
			}
			if (simple != null) {
				simple.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						simple = null;
						if (visibleDialog == VisibleDialog.Simple) {
							visibleDialog = VisibleDialog.None;															 
						}
					}});
			}
		}
		else {
			if ((visibleDialog == VisibleDialog.Simple) && (simple != null)) {
				// Repeated requests while the simple dialog is up only reset its counter, so a
				// burst of calls keeps one dialog alive.
				simple.refreshCounter();
			}
		}
	}

	/**
	 * Takes the slot and shows a new simple dialog whatever the slot held before. Unlike
	 * ShowSimpleProgressDialog, it does not call setCancelable(false).
	 */
	public static void ForceShowSimpleProgressDialog(final Context context)
	{
		visibleDialog = VisibleDialog.Simple;
		simple = new SimpleProgressDialog(context);
		simple.setMessage(Localization.GetLabelText(Localization.Label.ConnectingPleaseWait, Localization.Capitalize.CapitalizeFirst));
		simple.show();
		simple.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				simple = null;	
				if (visibleDialog == VisibleDialog.Simple) {
					visibleDialog = VisibleDialog.None;															 
				}
			}});
		simple.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				simple = null;
				if (visibleDialog == VisibleDialog.Simple) {
					visibleDialog = VisibleDialog.None;															 
				}
			}});
	}

	/**
	 * Besides closing the dialog, this frees the slot when the simple dialog held it. Every
	 * ForceShow* method relies on that to make room before it checks the slot again.
	 */
	public static void HideSimpleProgressDialog() {	
		if (simple != null) {
			simple.dismiss();
			simple = null;
			if (visibleDialog == VisibleDialog.Simple) {
				visibleDialog = VisibleDialog.None;															 
			}
		}
	}

	private static ProgressDialog progress = null;
	/**
	 * The fallback branch cannot loop. ForceShowProgressDialog calls back here only once the slot
	 * is free or forcing is on, and in either case the first branch runs.
	 */
	public static void ShowProgressDialog(final Context context, final Localization.Label title, final Localization.Label subtitle, String messageformat, int maxValue, int value, boolean indeterminate, OnClickListener onClick)
	{
		if ((visibleDialog == VisibleDialog.None) || allowForcing) {
			visibleDialog = VisibleDialog.Progress;
			progress = new ProgressDialog(context);
			progress.setCanceledOnTouchOutside(false);
			progress.setMax(maxValue);
			progress.setTitle(Localization.GetLabelText(title, Localization.Capitalize.CapitalizeFirst));
			// Cancel is the only button, and setCancelable(false) below blocks the back key, so
			// the caller's onClick is the user's way out.
			progress.setButton(ProgressDialog.BUTTON_NEGATIVE, Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll), onClick);
			if (subtitle != null) {
				progress.setMessage(Localization.GetLabelText(subtitle, Localization.Capitalize.CapitalizeFirst));
			}
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// With a null format the "current/max" text is hidden and only a percentage is shown.
			// Otherwise the caller's format string is passed to ProgressDialog to render the two
			// numbers.
			if (messageformat == null) {
				progress.setProgressNumberFormat(null);
				progress.setProgressPercentFormat(NumberFormat.getPercentInstance());
			}
			else {
				progress.setProgressNumberFormat(messageformat);
			}
			progress.setIndeterminate(indeterminate);
			progress.show();
			progress.setCancelable(false);
			// The initial value is applied after show(), once the dialog exists on screen.
			progress.setProgress(value);
			progress.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (visibleDialog == VisibleDialog.Simple) {
						visibleDialog = VisibleDialog.None;															 
					}
				}});
			progress.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (visibleDialog == VisibleDialog.Progress) {
						visibleDialog = VisibleDialog.None;															 
					}
				}});
		}
		else {
			ForceShowProgressDialog(context, title, subtitle, messageformat, maxValue, value, indeterminate, onClick, 0);
		}
	}

	/**
	 * Hiding the simple dialog first often frees the slot at once, because a simple "connecting"
	 * dialog is the usual occupant. Otherwise the request waits through the counterMax retries.
	 */
	public static void ForceShowProgressDialog(final Context context, final Localization.Label title, final Localization.Label subtitle, final String messageformat, final int maxValue, final int value, final boolean indeterminate, final OnClickListener onClick, final int counter)
	{
		HideSimpleProgressDialog();
		if ((visibleDialog == VisibleDialog.None) || allowForcing) {
			ShowProgressDialog(context, title, subtitle, messageformat, maxValue, value, indeterminate, onClick);
		}
		else {
			if (counter < counterMax) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if ((counter + 1) < counterMax) {
							ForceShowProgressDialog(context, title, subtitle, messageformat, maxValue, value, indeterminate, onClick, counter + 1);
						}
					}}, 50);
			}
		}
	}

	/**
	 * Acts only when the progress dialog holds the slot, so it never closes or unclaims another
	 * kind of dialog.
	 */
	public static void HideProgressDialog() {
		if (visibleDialog == VisibleDialog.Progress) {
			if (progress != null) {
				progress.dismiss();
			}
			visibleDialog = VisibleDialog.None;
		}
	}

	public static void ProgressDialogSetIndererminate(boolean indeterminate) {
		if (progress != null) {
			progress.setIndeterminate(indeterminate);
		}
	}

	public static void ProgressDialogSetProgress(int progressValue) {
		if (progress != null) {
			progress.setProgress(progressValue);
		}		
	}

	/**
	 * Moves the bar by a fixed share of what is left, using integer division. With max 100 and
	 * progress 40 and howManyTimes 3, the bar steps by 20 to 60; the next call steps by 13 to 73.
	 * The bar approaches max without reaching it. A howManyTimes of zero throws
	 * ArithmeticException.
	 */
	public static void ProgressDialogIncrementProgressByFraction(int howManyTimes) {
		if (progress != null) {
			int remainder = progress.getMax() - progress.getProgress();
			progress.incrementProgressBy(remainder / howManyTimes);
		}		
	}

	public static void ProgressDialogChangeMessage(String text, boolean indeterminate) {
		if (progress != null) {
			progress.setMessage(text);
			ProgressDialogSetIndererminate(indeterminate);
			// Setting both formats to null hides the number and percent text, which would mean
			// nothing while the bar is indeterminate.
			if (indeterminate) {
				progress.setProgressNumberFormat(null);
				progress.setProgressPercentFormat(null);
			}
		}
	}

	private static AlertDialog alertDialog = null;
	/**
	 * Builds a two-button dialog around a caller-supplied view, such as the list from
	 * CreateMultiChoiceLayout. If the slot is busy, it goes through the same delayed retry path as
	 * the other alert-style dialogs.
	 */
	public static void ShowCustomDialog(final Context context, String title, String message, View customLayout, String buttonPositiveText, OnClickListener OnPositiveClick, String buttonNegativeText, OnClickListener OnNegativeClick)
	{
		if ((visibleDialog == VisibleDialog.None) || allowForcing) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			if (message != null) {
				builder.setMessage(message);
			}
			builder.setView(customLayout);
			builder.setPositiveButton(buttonPositiveText, OnPositiveClick);
			builder.setNegativeButton(buttonNegativeText, OnNegativeClick);

			// context must be an Activity here, or the cast throws ClassCastException. The slot is
			// taken only when the dialog is shown.
			if (!((Activity)context).isFinishing()) {
				visibleDialog = VisibleDialog.Alert;
				alertDialog = builder.show();
				alertDialog.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (visibleDialog == VisibleDialog.Alert) {
							visibleDialog = VisibleDialog.None;															 
						}
						alertDialog = null;
					}});
			}		
		}
		else {
			ForceShowCustomDialog(context, title, message, customLayout, buttonPositiveText, OnPositiveClick, buttonNegativeText, OnNegativeClick, 0);
		}
	}

	/**
	 * Acts only on the alert-style dialog currently held in alertDialog; if none is showing, it
	 * does nothing.
	 */
	public static void CustomDialogSetCanceledOnTouchOutside(boolean cancelable) {
		if (alertDialog != null) {
			alertDialog.setCanceledOnTouchOutside(cancelable);
		}
	}

	/**
	 * Same retry scheme as ForceShowProgressDialog: hide any simple dialog, then recheck the slot
	 * every 50 ms, up to four retries.
	 */
	public static void ForceShowCustomDialog(final Context context, final String title, final String message, final View customLayout, final String buttonPositiveText, final OnClickListener OnPositiveClick, final String buttonNegativeText, final OnClickListener OnNegativeClick, final int counter)
	{
		HideSimpleProgressDialog();
		if ((visibleDialog == VisibleDialog.None) || allowForcing) {
			ShowCustomDialog(context, title, message, customLayout, buttonPositiveText, OnPositiveClick, buttonNegativeText, OnNegativeClick);
		}
		else {
			if (counter < counterMax) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if ((counter + 1) < counterMax) {
							ForceShowCustomDialog(context, title, message, customLayout, buttonPositiveText, OnPositiveClick, buttonNegativeText, OnNegativeClick, counter + 1);
						}
					}}, 50);
			}
		}
	}

	/**
	 * Wraps the adapter's ListView in a vertical layout with 20 dp side margins, converted to
	 * pixels by screen density; at density 2.0 that is 40 px per side.
	 */
	public static LinearLayout CreateMultiChoiceLayout(Context context, CustomAdapter adapter) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int marginLR = (int)(context.getResources().getDisplayMetrics().density * 20);
		lp.setMargins(marginLR, 0, marginLR, 0);	
		ListView listView = new ListView(context);										
		listView.setAdapter(adapter);
		// The scrolling and animation drawing caches are turned off for this list.
		listView.setScrollingCacheEnabled(false);
		listView.setAnimationCacheEnabled(false);
		layout.addView(listView, lp);
		return layout;
	}

	/**
	 * Each button is added only when its listener is non-null, so a label given without a listener
	 * is ignored. iconId is a theme attribute, not a drawable id, and values of 0 or below mean no
	 * icon.
	 */
	public static void ShowDialog(final Context context, String title, String message, int iconId, String buttonNegativeText, OnClickListener OnNegativeClick, String buttonPositiveText, OnClickListener OnPositiveClick, String buttonNeutralText, OnClickListener OnNeutralClick)
	{
		if ((visibleDialog == VisibleDialog.None) || allowForcing) {
			visibleDialog = VisibleDialog.Alert;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			if (message != null) {
				builder.setMessage(message);
			}
			if (iconId > 0) {
				builder.setIconAttribute(iconId);
			}
			if (OnNegativeClick != null) {
				builder.setNegativeButton(buttonNegativeText, OnNegativeClick);
			}
			if (OnPositiveClick != null) {
				builder.setPositiveButton(buttonPositiveText, OnPositiveClick);
			}
			if (OnNeutralClick != null) {
				builder.setNeutralButton(buttonNeutralText, OnNeutralClick);
			}
			alertDialog = builder.show();
			alertDialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (visibleDialog == VisibleDialog.Alert) {
						visibleDialog = VisibleDialog.None;															 
					}
					alertDialog = null;
				}});
		}
		else {
			ForceShowDialog(context, title, message, iconId, buttonNegativeText, OnNegativeClick, buttonPositiveText, OnPositiveClick, buttonNeutralText, OnNeutralClick, 0);
		}
	}

	/**
	 * Same retry scheme as ForceShowProgressDialog: hide any simple dialog, then recheck the slot
	 * every 50 ms, up to four retries.
	 */
	public static void ForceShowDialog(final Context context, final String title, final String message, final int iconId, final String buttonNegativeText, final OnClickListener OnNegativeClick, final String buttonPositiveText, final OnClickListener OnPositiveClick, final String buttonNeutralText, final OnClickListener OnNeutralClick, final int counter)
	{
		HideSimpleProgressDialog();
		if ((visibleDialog == VisibleDialog.None) || allowForcing) {
			ShowDialog(context, title, message, iconId, buttonNegativeText, OnNegativeClick, buttonPositiveText, OnPositiveClick, buttonNeutralText, OnNeutralClick);
		}
		else {
			if (counter < counterMax) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if ((counter + 1) < counterMax) {
							ForceShowDialog(context, title, message, iconId, buttonNegativeText, OnNegativeClick, buttonPositiveText, OnPositiveClick, buttonNeutralText, OnNeutralClick, counter + 1);
						}
					}}, 50);
			}
		}
	}
	
	/**
	 * Does nothing for a finishing or restricted activity. Otherwise it vibrates and shows one OK
	 * button in the negative position, which cancels the dialog and so frees the slot through the
	 * dismiss listener.
	 */
	public static void ShowErrorDialog(final Activity activity, final Localization.Label title, Localization.Error error) {
		if (!activity.isFinishing() && !activity.isRestricted()) {
			Globals.VibrationOnClick(activity);
			ShowDialog(activity, Localization.GetLabelText(title, Localization.Capitalize.CapitalizeFirst), Localization.GetErrorText(error), android.R.attr.alertDialogIcon, Localization.GetLabelText(Localization.Label.OK, Localization.Capitalize.CapitalizeAll), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}}, null, null, null, null);
		}		
	}

	/**
	 * Item 0 starts checked. The item click listener is empty, so picking an item only moves the
	 * check mark, and nothing reaches the caller until a button is pressed.
	 */
	public static void ShowSingleChoiceDialog(final Context context, String title, final String[] items, final String buttonNegativeText, final OnClickListener OnNegativeClick, final String buttonPositiveText, final OnClickListener OnPositiveClick)
	{
		if ((visibleDialog == VisibleDialog.None) || allowForcing) {
			visibleDialog = VisibleDialog.Alert;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setSingleChoiceItems(items, 0, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}});
			if (OnNegativeClick != null) {
				builder.setNegativeButton(buttonNegativeText, OnNegativeClick);
			}
			if (OnPositiveClick != null) {
				builder.setPositiveButton(buttonPositiveText, OnPositiveClick);
			}
			alertDialog = builder.show();
			alertDialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (visibleDialog == VisibleDialog.Alert) {
						visibleDialog = VisibleDialog.None;															 
					}
					alertDialog = null;
				}});
		}
		else {
			ForceShowSingleChoiceDialog(context, title, items, buttonNegativeText, OnNegativeClick, buttonPositiveText, OnPositiveClick, 0);
		}
	}

	/**
	 * Same retry scheme as ForceShowProgressDialog: hide any simple dialog, then recheck the slot
	 * every 50 ms, up to four retries.
	 */
	public static void ForceShowSingleChoiceDialog(final Context context, final String title, final String[] items, final String buttonNegativeText, final OnClickListener OnNegativeClick, final String buttonPositiveText, final OnClickListener OnPositiveClick, final int counter)
	{
		HideSimpleProgressDialog();
		if ((visibleDialog == VisibleDialog.None) || allowForcing) {
			ShowSingleChoiceDialog(context, title, items, buttonNegativeText, OnNegativeClick, buttonPositiveText, OnPositiveClick);
		}
		else {
			if (counter < counterMax) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if ((counter + 1) < counterMax) {
							ForceShowSingleChoiceDialog(context, title, items, buttonNegativeText, OnNegativeClick, buttonPositiveText, OnPositiveClick, counter + 1);
						}
					}}, 50);
			}
		}
	}

	/**
	 * The dismiss listener set at show time does the slot reset and clears alertDialog.
	 */
	public static void HideAlertDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	private static DateTimeDialog dateTime = null;
	public static void ShowDateTimeDialog(final Context context, final int module) {
		if ((visibleDialog == VisibleDialog.None) || allowForcing) {
			// Forcing is switched on before the dialog is shown, so while it is up any other
			// dialog request takes over the slot at once rather than queueing.
			allowForcing = true;
			visibleDialog = VisibleDialog.DateTime;
			dateTime = new DateTimeDialog(context);
			dateTime.SetTitle(Localization.GetLabelText(Localization.Label.SetDateAndTime, Localization.Capitalize.CapitalizeFirst));
			dateTime.SetText(
					Localization.GetLabelText(Localization.Label.UseDeviceDate, Localization.Capitalize.CapitalizeFirst),
					Localization.GetLabelText(Localization.Label.UseBelowSettings, Localization.Capitalize.CapitalizeFirst),
					Localization.GetLabelText(Localization.Label.Date, Localization.Capitalize.CapitalizeFirst),
					Localization.GetLabelText(Localization.Label.Time, Localization.Capitalize.CapitalizeFirst),
					Localization.GetLabelText(Localization.Label.GMT, Localization.Capitalize.CapitalizeFirst),
					Localization.GetLabelText(Localization.Label.Cancel, Localization.Capitalize.CapitalizeAll),
					Localization.GetLabelText(Localization.Label.Send, Localization.Capitalize.CapitalizeAll));
			dateTime.setModule(module);
			dateTime.show();
			dateTime.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (visibleDialog == VisibleDialog.DateTime) {
						visibleDialog = VisibleDialog.None;															 
					}
					dateTime = null;
					allowForcing = false;
					// Closing the dialog, by any path, also resets Globals.com.currentDisplaySend
					// to -1.
					Globals.com.currentDisplaySend = -1;
				}});
		}
		else {
			ForceShowDateTimeDialog(context, module, 0);
		}
	}

	/**
	 * Unlike the other ForceShow* methods, this checks only for a free slot and ignores
	 * allowForcing. That makes no difference, because a forced request is already handled directly
	 * in ShowDateTimeDialog.
	 */
	public static void ForceShowDateTimeDialog(final Context context, final int module, final int counter)
	{
		HideSimpleProgressDialog();
		if (visibleDialog == VisibleDialog.None) {
			ShowDateTimeDialog(context, module);
		}
		else {
			if (counter < counterMax) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if ((counter + 1) < counterMax) {
							ForceShowDateTimeDialog(context, module, counter + 1);
						}
					}}, 50);
			}
		}
	}

	/**
	 * dismiss() also fires the listener set in ShowDateTimeDialog, which clears allowForcing and
	 * currentDisplaySend. Here only the reference and the slot are reset directly.
	 */
	public static void HideDateTimeDialog() {	
		if (dateTime != null) {
			dateTime.dismiss();
			dateTime = null;
			if (visibleDialog == VisibleDialog.DateTime) {
				visibleDialog = VisibleDialog.None;															 
			}
		}
	}
	
	/**
	 * Refreshes the calendar and clock of the open date/time dialog and does nothing when none is
	 * showing.
	 */
	public static void DateTimeOnRotate() {
		if (dateTime != null) {
			dateTime.refreshCalendar();
			dateTime.refreshClock();
		}
	}
}
