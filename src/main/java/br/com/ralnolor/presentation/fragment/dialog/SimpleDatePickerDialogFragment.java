package br.com.ralnolor.presentation.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Calendar;

/**
 * Neither the listener nor the calendar is written to the saved state. With a null listener the
 * picked date is reported nowhere.
 */
public class SimpleDatePickerDialogFragment
    extends SherlockDialogFragment {

    private Calendar mCalendar = null;
    private OnDateSetListener mDateSetListener = null;
    
   /**
    * Extended constructor.<br/>
    * <b>REQUIRES</b> a {@link DatePickerDialog.OnDateSetListener}, 
    * otherwise it is illegal state and our dialog will NOT work.
    * 
    * @param dateSetListener {@link DatePickerDialog.OnDateSetListener} 
    * to hold the date changed when the user chose a date.
    */
    public static SimpleDatePickerDialogFragment newInstance(Calendar initialDate, OnDateSetListener dateSetListener) {
        SimpleDatePickerDialogFragment frag = new SimpleDatePickerDialogFragment();
        frag.setDateSetListener(dateSetListener);
        frag.setCalendar(initialDate);
        return frag;
    }

    public void setDateSetListener(OnDateSetListener mDateSetListener) {
        this.mDateSetListener = mDateSetListener;
    }

    public void setCalendar(Calendar mCalendar) {
        this.mCalendar = mCalendar;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        if (mCalendar == null) {
            // No initial date given, so the picker starts at today.
            mCalendar = Calendar.getInstance();
        }
        
        // Use the given date (or the current one) as the initial date in the picker
        final int year = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no adjustment
        // is made.
        final int month = mCalendar.get(Calendar.MONTH);
        final int day = mCalendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), mDateSetListener, year, month, day);
    }
}
