/*
 * Edits a single vehicle reminder, either creating a new one or changing a stored one, and can
 * prefill a new reminder from a maintenance record. configureFragment turns a URI into arguments,
 * and onCreate reads them into the three ids. onActivityCreated then binds the views, restores any
 * saved state and finally loads field values through the controllers. Saving always goes through
 * saveReminder. The save menu item calls it and then reports to the host activity through
 * IReminderEditFragmentContract, and onPause calls it for stored reminders unless save or discard
 * has switched that off. The chosen date is kept in mSelectedDate next to its formatted text in
 * the date field.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.MaintenanceController;
import br.com.ralnolor.controller.ReminderController;
import br.com.ralnolor.core.Maintenance;
import br.com.ralnolor.core.Reminder;
import br.com.ralnolor.presentation.BaseEditorFragment;
import br.com.ralnolor.presentation.fragment.dialog.SimpleDatePickerDialogFragment;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.ReminderModel;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

public class ReminderEditFragment extends BaseEditorFragment implements IConfigurableFragment {

    /**
     * Ids start at -1 for "not set"; every check uses > 0, so an id of 0 is treated as unset too.
     */
    private long mCarId = -1;
    private long mReminderId = -1;
    private long mMaintenanceId = -1;
    /**
     * Stays null until a date is picked, restored or loaded; saveReminder only sets a date on the
     * reminder when this is non-null.
     */
    private Calendar mSelectedDate = null;
    private Spinner mSpnReminderType = null;
    private EditText mTxtReminderMileage = null;
    private EditText mTxtReminderDate = null;
    private Button mBtnReminderPickDate = null;
    private EditText mTxtReminderDetail = null;
    /**
     * Cleared by the save and discard menu items so that the onPause that follows does not save
     * again, or save after a discard.
     */
    private boolean mSaveChangesOnPause = true;

    private MeasurementUnits mMeasurementUnits = null;

    /**
     * Reads ids from fixed path positions: segment 1 is the vehicle, segment 3 the reminder,
     * segment 5 the maintenance. For a four-segment path whose segments 1 and 3 are 7 and 12, the
     * vehicle is 7 and the reminder 12, and no maintenance id is read. A non-numeric segment
     * throws NumberFormatException, and a null URI yields an empty bundle.
     */
    @Override
    public void configureFragment(Uri uri) {
        long vehicleId = -1;
        long reminderId = -1;
        long maintenanceId = -1;

        Bundle args = new Bundle();
        if (uri != null) {
            vehicleId = Long.parseLong(uri.getPathSegments().get(1));
            if (uri.getPathSegments().size() > 3) {
                reminderId = Long.parseLong(uri.getPathSegments().get(3));
            }
            if (uri.getPathSegments().size() > 5) {
                maintenanceId = Long.parseLong(uri.getPathSegments().get(5));
            }
        }
        // Only positive ids are stored, so onCreate's containsKey checks leave the -1 defaults in
        // place for the rest.
        if (vehicleId > 0) {
            args.putLong("vehicleId", vehicleId);
        }
        if (reminderId > 0) {
            args.putLong("reminderId", reminderId);
        }
        if (maintenanceId > 0) {
            args.putLong("maintenanceId", maintenanceId);
        }

        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Enforced at attach time because the menu handlers cast getActivity() to this contract
        // without checking.
        if (!(activity instanceof IReminderEditFragmentContract)) {
            throw new ClassCastException(activity.toString() + " must implement IReminderEditFragmentContract");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("vehicleId")) {
                mCarId = args.getLong("vehicleId");
            }
            if (args.containsKey("reminderId")) {
                mReminderId = args.getLong("reminderId");
            }
            if (args.containsKey("maintenanceId")) {
                mMaintenanceId = args.getLong("maintenanceId");
            }
        }

        // Created here because onActivityCreated needs it for the mileage label.
        mMeasurementUnits = new MeasurementUnits(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout._fragment_reminder_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here because getView() returns the layout inflated in onCreateView.
        mSpnReminderType = (Spinner) getView().findViewById(R.id.spnReminderType);
        mBtnReminderPickDate = (Button) getView().findViewById(R.id.btnReminderPickDate);
        mTxtReminderDate = (EditText) getView().findViewById(R.id.txtReminderDate);
        mTxtReminderMileage = (EditText) getView().findViewById(R.id.txtReminderMileage);
        mTxtReminderDetail = (EditText) getView().findViewById(R.id.txtReminderDetail);

        initializeUOMLabels();

        mBtnReminderPickDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current selection, or on today when nothing is chosen;
                // the result comes back through mDateSetListener.
                SimpleDatePickerDialogFragment dialog = SimpleDatePickerDialogFragment
                        .newInstance(mSelectedDate != null ? mSelectedDate : Calendar.getInstance(),
                                mDateSetListener);
                dialog.show(getFragmentManager(), "datePickerDialog");
            }
        });

        // Reminder spinner adapter
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.car_tab_rem_type, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnReminderType.setAdapter(arrayAdapter);

        // Restore runs before populateFields. For a stored reminder the state holds only its id,
        // so the fields are reloaded from storage. For a new reminder tied to a maintenance,
        // populateFields runs afterwards and overwrites the restored type and detail.
        if (savedInstanceState != null) {
            restoreSavedState(savedInstanceState);
        }

        if (mReminderId > 0 || mMaintenanceId > 0) {
            populateFields();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only stored reminders are saved automatically; a new one needs the save menu item. If
        // validation fails, nothing is written and a toast is shown.
        if (mReminderId > 0 && mSaveChangesOnPause) {
            saveReminder();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("car_id", mCarId);

        // A stored reminder keeps only its id. A new reminder keeps its typed values only when a
        // date has been chosen, so mileage and detail typed without a date are not written.
        if (mReminderId > 0) {
            outState.putLong("_id", mReminderId);
        } else if (mSelectedDate != null) {
            outState.putLong("date", mSelectedDate.getTimeInMillis());
            outState.putInt("type", mSpnReminderType.getSelectedItemPosition());
            outState.putString("mileage", mTxtReminderMileage.getText().toString());
            outState.putString("detail", mTxtReminderDetail.getText().toString());
        }

        if (mMaintenanceId > 0) {
            outState.putLong("maintenance_id", mMaintenanceId);
        }
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        // onSaveInstanceState always writes "car_id", so this key is present whenever this method
        // runs.
        mCarId = savedInstanceState.getLong("car_id");
        if (savedInstanceState.containsKey("maintenance_id")) {
            mMaintenanceId = savedInstanceState.getLong("maintenance_id");
        }
        if (savedInstanceState.containsKey("_id")) {
            mReminderId = savedInstanceState.getLong("_id");
            Log.d("ReminderEditFragment", "Restoring a reminder edit for the car with id " + mCarId);
        } else {
            if (savedInstanceState.containsKey("date")) {
                mSelectedDate = Calendar.getInstance();
                mSelectedDate.setTimeInMillis(savedInstanceState.getLong("date"));
                updateReminderDate(mSelectedDate);
            }
            // The type, mileage and detail keys are read even when no date was saved, in which
            // case onSaveInstanceState did not write them.
            mSpnReminderType.setSelection(savedInstanceState.getInt("type"));
            mTxtReminderMileage.setText(savedInstanceState.getString("mileage"));
            mTxtReminderDetail.setText(savedInstanceState.getString("detail"));

            Log.d("ReminderEditFragment", "Restoring a reminder insertion for the car with id " + mCarId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_reminder_edit, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Revert reloads stored values, so it is hidden when there is no stored reminder to go
        // back to.
        if (mReminderId <= 0) {
            MenuItem menuItem = menu.findItem(R.id.menu_reminder_edit_revert);
            menuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
            case R.id.menu_reminder_edit_save: {
                // The flag is cleared even when the save fails. A later onPause then does not
                // retry, and the host is only notified when a URI comes back.
                mSaveChangesOnPause = false;
                Uri reminderUri = saveReminder();
                if (reminderUri != null) {
                    ((IReminderEditFragmentContract) getActivity()).onReminderSaved(reminderUri,
                            mMaintenanceId > 0);
                }
            }
            break;
            // Replaces the current edits with the stored reminder's values.
            case R.id.menu_reminder_edit_revert:
                populateFields();
                break;
            case R.id.menu_reminder_edit_discard:
                mSaveChangesOnPause = false;
                ((IReminderEditFragmentContract) getActivity()).onReminderEditCanceled(mMaintenanceId > 0);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Needs a car id. A reminder id takes precedence over a maintenance id. A maintenance prefill
     * selects spinner position 1 and builds the detail as "service: details", where service is the
     * car_tab_mtn_type entry at the maintenance type id. For type id 2 and detail "front", the
     * text is entry 2 followed by ": front".
     */
    private void populateFields() {
        if (mCarId > 0) {
            if (mReminderId > 0) {
                ReminderController controller = new ReminderController(getActivity());
                Reminder reminder = controller.getReminderById(mReminderId, mCarId);

                if (reminder != null) {
                    // The spinner position is the type value itself, matching saveReminder, which
                    // maps the selected id back through ReminderType.getType.
                    mSpnReminderType.setSelection(reminder.getType().getValue());
                    if (reminder.getDate() != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(reminder.getDate());
                        updateReminderDate(calendar);
                    }
                    // A mileage of zero or less leaves the field's current text untouched rather
                    // than clearing it.
                    if (reminder.getMileage() > 0) {
                        mTxtReminderMileage.setText(String.valueOf(reminder.getMileage()));
                    }
                    mTxtReminderDetail.setText(reminder.getDetails());
                }
            } else if (mMaintenanceId > 0) {
                MaintenanceController mtnController = new MaintenanceController(getActivity());
                Maintenance maintenance = mtnController.getMaintenanceById(mMaintenanceId, mCarId);
                if (maintenance != null) {
                    mSpnReminderType.setSelection(1);

                    String details = maintenance.getMaintenanceDetail();
                    String service = getResources().getStringArray(R.array.car_tab_mtn_type)[(int) maintenance
                            .getTypeId()];
                    mTxtReminderDetail.setText(service + ": " + details);
                }
            }
        }
    }

    /**
     * Inserts when no reminder id is set and updates otherwise. Returns the reminder's content
     * URI, or null when validation fails, the mileage does not parse or the controller throws.
     */
    private Uri saveReminder() {
        Uri uri = null;
        if (validate()) {
            Reminder reminder = new Reminder();
            if (mReminderId > 0) {
                reminder.setId(mReminderId);
            }
            reminder.setCarId(mCarId);
            // For an ArrayAdapter the item id equals the position, so this maps the spinner
            // position back to a type.
            reminder.setType(Reminder.ReminderType.getType((int) mSpnReminderType.getSelectedItemId()));

            // A mileage that does not parse as an int, including one above Integer.MAX_VALUE, is
            // reported and stops the save.
            if (!TextUtils.isEmpty(mTxtReminderMileage.getText().toString().trim())) {
                try {
                    int mileage = Integer.parseInt(mTxtReminderMileage.getText().toString().trim());
                    reminder.setMileage(mileage);
                } catch (NumberFormatException e) {
                    Log.e("ReminderEditFragment", e.getMessage());
                    Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
                    return null;
                }
            }

            if (mSelectedDate != null) {
                reminder.setDate(mSelectedDate.getTime());
            }
            reminder.setDetails(mTxtReminderDetail.getText().toString().trim());

            // Links the reminder to the maintenance it was created from.
            if (mMaintenanceId > 0) {
                reminder.setItemId(mMaintenanceId);
            }

            ReminderController controller = new ReminderController(getActivity());
            try {
                // An insert takes its URI from the controller. An update builds it by appending
                // the id to the car's reminder content URI.
                if (mReminderId <= 0) {
                    uri = controller.insertReminder(reminder);

                    Toast.makeText(getActivity(), getResources().getString(R.string.car_tab_rem_save_text),
                            Toast.LENGTH_LONG).show();
                    Log.d("ReminderEditFragment", "Added new reminder for car_id " + reminder.getCarId());
                } else {
                    controller.updateReminder(reminder);
                    uri = ContentUris.withAppendedId(ReminderModel.getContentUri(mCarId), reminder.getId());

                    Toast.makeText(getActivity(), getResources().getString(R.string.car_tab_rem_update_text),
                            Toast.LENGTH_LONG).show();
                    Log.d("ReminderEditFragment", "Reminder with id " + mReminderId + " was updated for car_id "
                            + reminder.getCarId());
                }
            } catch (Exception e) {
                Log.e("ReminderEditFragment", e.toString());
                Toast.makeText(getActivity(), "Error: Could not save the reminder", Toast.LENGTH_LONG).show();
            }
        }
        return uri;
    }

    /**
     * Passes when at least one of mileage or date is filled; only the mileage text is trimmed.
     * Numeric checks happen later in saveReminder. The error message names both fields as "mileage
     * label - date label".
     */
    private boolean validate() {
        boolean valid = false;
        TextView lblReminderMileage = (TextView) getView().findViewById(R.id.lblReminderMileage);
        TextView lblReminderDate = (TextView) getView().findViewById(R.id.lblReminderDate);
        Resources r = getResources();

        if (TextUtils.isEmpty(mTxtReminderMileage.getText().toString().trim()) && TextUtils.isEmpty(mTxtReminderDate.getText())) {
            Toast.makeText(
                    getActivity(),
                    r.getString(R.string.blank_field_error_message,
                            String.format("%s - %s", lblReminderMileage.getText(), lblReminderDate.getText())),
                    Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    private void initializeUOMLabels() {
        TextView lblMileage = (TextView) getView().findViewById(R.id.lblReminderMileage);
        lblMileage.setText(getString(R.string.car_mileage, mMeasurementUnits.getTraveledDistanceUnity()));
    }

    /**
     * Keeps the given Calendar object itself as the selection and shows it in the device's short
     * date format.
     */
    private void updateReminderDate(Calendar calendar) {
        mSelectedDate = calendar;
        String localizedDate = DateFormat.getDateFormat(getActivity()).format(calendar.getTime());
        mTxtReminderDate.setText(localizedDate);
    }

    /**
     * Ignores results that arrive after the activity is gone or finishing. monthOfYear is
     * zero-based, like Calendar's month field, and the time of day stays at the moment the
     * callback runs.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                updateReminderDate(calendar);
            }
        }
    };

    /**
     * The boolean in each callback is true when the edit concerns a maintenance, so the host can
     * return to that screen.
     */
    public interface IReminderEditFragmentContract {
        void onReminderSaved(Uri reminderUri, boolean stayInMaintenanceScreen);

        void onReminderEditCanceled(boolean goToMaintenanceTab);
    }
}
