/*
 * Lets the user choose a start date and an end date and hands both to a listener when OK is
 * pressed. onCreateDialog binds the two labels and buttons, presets the range to the last seven
 * days and wires each button to open a SimpleDatePickerDialogFragment seeded with the current
 * choice. The picker calls back into startDateListener or endDateListener, which replace
 * mStartDate or mEndDate and refresh the matching label, so the fields and labels stay in step.
 * The listener must be set through newInstance or setListener before the fragment is attached, or
 * onAttach throws.
 */
package br.com.ralnolor.presentation.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import br.com.ralnolor.pro.R;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Calendar;

public class SummaryCustomPeriodDialogFragment
    extends SherlockDialogFragment {
    
    /**
     * The chosen range; it is reset on every onCreateDialog and replaced with new Calendar objects
     * by the picker listeners.
     */
    private Calendar mStartDate = null;
    private Calendar mEndDate = null;
    TextView mLblSummaryStartDateChoosen = null;
    TextView mLblSummaryEndDateChoosen = null;
    Button mBtnSummaryPickStartDate = null;
    Button mBtnSummaryPickEndDate = null;    
    private ISummaryCustomPeriodDialogFragmentListener mListener = null;
    
    private DatePickerDialog.OnDateSetListener startDateListener =
        new DatePickerDialog.OnDateSetListener() {
        
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            
            // Calendar.getInstance() keeps the current time of day, so only the date part comes
            // from the picker; monthOfYear is zero-based as Calendar expects, with 0 for January.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);            
            mStartDate = calendar;
            
            updateStartDate(mStartDate);
        }
    };
    
    /**
     * Does for the end date what startDateListener does for the start, updating mEndDate and its
     * label.
     */
    private DatePickerDialog.OnDateSetListener endDateListener =
            new DatePickerDialog.OnDateSetListener() {
            
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);            
                mEndDate = calendar;
                
                updateEndDate(mEndDate);
            }
        };
    
   /**
    * Extended constructor.<br/>
    * <b>REQUIRES</b> a {@link ISummaryCustomPeriodDialogFragmentListener}, 
    * otherwise it is illegal state and our dialog will NOT work.
    * 
    * @param listener {@link ISummaryCustomPeriodDialogFragmentListener} 
    * to hold the Calendar instances chosen by the user.
    */
    public static SummaryCustomPeriodDialogFragment newInstance(ISummaryCustomPeriodDialogFragmentListener listener) {
        SummaryCustomPeriodDialogFragment frag = new SummaryCustomPeriodDialogFragment();
        frag.setListener(listener);
        return frag;
    }

    public void setListener(ISummaryCustomPeriodDialogFragmentListener mListener) {
        this.mListener = mListener;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Fails early because the OK button reports the range only through mListener.
        if (mListener == null) {
            throw new IllegalArgumentException("Must set a "
                    + "ISummaryCustomPeriodDialogFragmentListener for this dialog");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_summary_period, null);
        
        mLblSummaryStartDateChoosen = (TextView) dialogView.findViewById(R.id.lblSummaryStartDateChoosen);
        mLblSummaryEndDateChoosen = (TextView) dialogView.findViewById(R.id.lblSummaryEndDateChoosen);
        mBtnSummaryPickStartDate = (Button) dialogView.findViewById(R.id.btnSummaryPickStartDate);
        mBtnSummaryPickEndDate = (Button) dialogView.findViewById(R.id.btnSummaryPickEndDate);
        
        // End defaults to now and start to seven days earlier, so a dialog opened on the 15th
        // preselects the 8th through the 15th.
        mEndDate = Calendar.getInstance();
        updateEndDate(mEndDate);
                
        mStartDate = Calendar.getInstance();
        mStartDate.add(Calendar.DATE, -7);
        updateStartDate(mStartDate);
        
        mBtnSummaryPickStartDate.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                // Opens the picker on the current start choice, or on today if none is set.
                SimpleDatePickerDialogFragment dialog = SimpleDatePickerDialogFragment.newInstance(
                        (mStartDate !=null ? mStartDate : Calendar.getInstance()), 
                        startDateListener);
                dialog.show(getFragmentManager(), "datePickerDialog");                
            }
        });
        
        mBtnSummaryPickEndDate.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                SimpleDatePickerDialogFragment dialog = SimpleDatePickerDialogFragment.newInstance(
                        (mEndDate !=null ? mEndDate : Calendar.getInstance()),
                        endDateListener);
                dialog.show(getFragmentManager(), "datePickerDialog");
            }
        });
                
        // Non-cancelable, with OK as its only button, so the user can close the dialog only by
        // confirming a range.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.car_tab_smr_period_dialog_title)
            .setView(dialogView) 
            .setCancelable(false)                        
            .setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        // Passes this fragment together with the Calendar objects held in
                        // mStartDate and mEndDate at that moment.
                        mListener.onPeriodSet(SummaryCustomPeriodDialogFragment.this, mStartDate, mEndDate);
                    }
                }
            });
        
        return builder.create();
    }

    private void updateStartDate(Calendar startDate) {
        // Formats with the device's date format setting through android.text.format.DateFormat;
        // the labels must be bound in onCreateDialog first.
        mLblSummaryStartDateChoosen.setText(DateFormat.getDateFormat(getActivity()).format(startDate.getTime()));
    }

    private void updateEndDate(Calendar endDate) {
        mLblSummaryEndDateChoosen.setText(DateFormat.getDateFormat(getActivity()).format(endDate.getTime()));
    }
    
    /**
     * Helper interface to return the
     * <code>Start</code> and <code>End</code>
     * dates chosen by user.
     */
    public interface ISummaryCustomPeriodDialogFragmentListener {
        
        /**
         * Receives the dialog itself along with the start and end Calendars.
         */
        public void onPeriodSet(DialogFragment dialog, Calendar startDate, Calendar endDate);
    }
}
