/*
 * Shows the details of one Reminder in a read-only AlertDialog with a close button. The reminder
 * is handed in through newInstance or setReminder. It is saved into the instance state as a
 * serializable under "reminder" and read back in onCreateDialog when the field is null after the
 * fragment is recreated. onCreateDialog then fills the type, the due point, the details and an
 * alert hint from it.
 */
package br.com.ralnolor.presentation.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import br.com.ralnolor.core.Reminder;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * @category View-Dialog
 */
public class ReminderDialogFragment
	extends SherlockDialogFragment {
	
	private Reminder mReminder = null;
	/**
	 * Extended constructor.<br/>
	 * <b>REQUIRES</b> a {@link Reminder}, otherwise it is illegal state
	 * and our dialog will NOT work.
	 * 
	 * @param reminder {@link Reminder} object with information that we will show on
	 * this dialog.
	 */	
	public static ReminderDialogFragment newInstance(Reminder reminder) {
		ReminderDialogFragment frag = new ReminderDialogFragment();
		frag.setReminder(reminder);
		return frag;
	}

	public void setReminder(Reminder reminder) {
		this.mReminder = reminder;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    	super.onSaveInstanceState(outState);
	    	// Only a non-null reminder is written, so a restore without the key leaves the labels
	    	// unfilled.
	    	if (mReminder != null) {
	    		outState.putSerializable("reminder", mReminder);
	    	}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.dialog_reminder_detail, null);

		if (mReminder == null) {
			if (savedInstanceState.containsKey("reminder")) {
				mReminder = (Reminder) savedInstanceState.getSerializable("reminder");
			}
		}

        // Without a reminder the layout is shown as inflated, with no values filled in.
        if (mReminder != null) {
        	final MeasurementUnits units =
        	        new MeasurementUnits(getActivity());

        	// The type label indexes the car_tab_rem_type array by the type's numeric value, so
        	// that array's order must match those values.
        	TextView lblReminderType = (TextView) view.findViewById(R.id.lblReminderTypeValue);
        	TextView lblReminderWhen = (TextView) view.findViewById(R.id.lblReminderWhenValue);
        	TextView lblReminderDetail = (TextView) view.findViewById(R.id.lblReminderDetailValue);
        	TextView lblReminderAlertHint = (TextView) view.findViewById(R.id.lblReminderAlertHint);
        	
        	// Reminder type
        	lblReminderType.setText(getResources().getStringArray(R.array.car_tab_rem_type)[mReminder.getType().getValue()]);
        	
        	// Due info/date
        	String when = "";
        	// The due text joins mileage and date: mileage 10000 with distance code km and a date
        	// gives 10000 km, the conjunction string, then the date in the device's short format;
        	// either part alone appears by itself, and a mileage of zero or less with no date
        	// leaves the text empty.
        	if (mReminder.getMileage() > 0) {
        		when += String.format("%s %s", mReminder.getMileage(),
        				units.getDistanceUnityCode());
        	}
        	
        	if (mReminder.getDate() != null) {
        		if (mReminder.getMileage() > 0) {
        			when += " " + getString(R.string.exclusive_field_conjunction) + " ";
        		}
        		
				DateFormat sf = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
				when += sf.format(mReminder.getDate());
        	}
        	lblReminderWhen.setText(when);
        	
        	// TODO do translate details for security reminders ?
        	if (!TextUtils.isEmpty(mReminder.getDetails())) {
	        	// The [auto_oil] marker in stored details is replaced with a localized sentence;
	        	// any other text is shown unchanged.
	        	if (mReminder.getDetails().contains("[auto_oil]")) {
	        		String detail = mReminder.getDetails().replace("[auto_oil]", getString(R.string.car_tab_rem_auto_oil_reminder));
	            	lblReminderDetail.setText(detail);
	        	} else {
	                	// Details
	            	lblReminderDetail.setText(mReminder.getDetails());                        	
	        	}
        	} else {
        		lblReminderDetail.setText(mReminder.getDetails());
        	}
        	 
        	lblReminderAlertHint.setText(getString(R.string.car_tab_rem_alert_active_hint));
        }
	 
    // The close button has no listener; pressing it only dismisses the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());            
		builder
			.setTitle(R.string.car_tab_rem_info_dialog_title)
			.setView(view)
			.setPositiveButton(R.string.close, null);
            
        return builder.create();
	}
}
