/*
 * Provides the screen for entering a new oil change for a car or editing an existing one, with
 * OilChangeController doing the reads and writes. A data uri passed to configureFragment becomes
 * fragment arguments holding the car id and an optional oil change id. onCreate reads these into
 * mCarId and mChangeId, and a change id above zero selects edit mode throughout. onActivityCreated
 * binds the views, sets today's date, replays any saved state and, when editing, loads the stored
 * record over it. The save menu item and, for edits only, onPause send the form through validate
 * and saveOilChange, and the host activity is told of saves and discards through
 * IOilChangeEditFragmentContract.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.OilChangeController;
import br.com.ralnolor.core.OilChange;
import br.com.ralnolor.presentation.BaseEditorFragment;
import br.com.ralnolor.presentation.fragment.dialog.SimpleDatePickerDialogFragment;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.OilChangeModel;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

/**
 * Fragment used to manipulate oil change data (creation and edition).
 * 
 */
public class OilChangeEditFragment extends BaseEditorFragment implements
        IConfigurableFragment {

    private static final String TAG = "OilChangeEditFragment";

    /**
     * Fragment-host exposed by this fragment. Any activity wishing to host this
     * fragment must implement this interface
     * 
     * 
     */
    public interface IOilChangeEditFragmentContract {

        /**
         * Inform the host activity that the edition must be cancelled
         */
        public void onOilChangeEditCanceled();

        /**
         * Inform the host activity that the oil change was created/updated with the given uri
         * 
         * @param changeUri valid oil change uri
         */
        public void onOilChangeSaved(Uri changeUri);

    }

    /**
     * Container car identification.
     */
    private long mCarId = -1;

    /**
     * Oil change identification.
     */
    private long mChangeId = -1;

    /**
     * Date selected by the user
     */
    private Calendar mSelectedDate = null;

    // Date picker dialog fragment button
    private Button mBtnOilPickDate = null;

    // Label that will display the date selected in the date picker fragment
    private TextView mLblChangeDateValue = null;

    // Text field to input the paid cost
    private EditText mTxtChangeCost = null;

    // Text field to input the current mileage
    private EditText mTxtMileage = null;

    // Text field to input the next change mileage
    private EditText mTxtNextChangeMileage = null;

    // Text field to input the volume of oil used
    private EditText mTxtOilVolume = null;

    // Text field to input the place where the change was made
    private EditText mTxtChangeLocation = null;

    // Volume increaser button
    private ImageButton mBtnOilVolumeUp = null;

    // Volume decreaser button
    private ImageButton mBtnOilVolumeDown = null;

    // Flag to save the data on pause (disabled when explicitly saving or
    // discarding)
    private boolean mSaveChangesOnPause = true;

    // Measurement units
    private MeasurementUnits mMeasurementUnits = null;

    // Currency value format
    private String mDecimalDigits = "%.2f";

    /**
     * Parses the car id from path segment 1 and, when the uri has more than three segments, the
     * oil change id from segment 3. For example, segments [x, 7, y, 42] give car 7 and change 42.
     * Only ids above zero are stored, so a null uri or a non-positive id leaves its key out and
     * onCreate keeps the -1 default.
     */
    @Override
    public void configureFragment(final Uri dataUri) {
        long carId = -1;
        long oilchangeId = -1;
        final Bundle configuration = new Bundle();

        if (dataUri != null) {
            carId = Long.parseLong(dataUri.getPathSegments().get(1));
            if (dataUri.getPathSegments().size() > 3) {
                oilchangeId = Long.parseLong(dataUri.getPathSegments().get(3));
            }
        }

        if (carId > 0) {
            configuration.putLong("vehicleId", carId);
        }
        if (oilchangeId > 0) {
            configuration.putLong("oilchangeId", oilchangeId);
        }

        // These arguments must be set before the fragment is created, since onCreate reads them.
        setArguments(configuration);
    }

    /**
     * Rejects hosts that don't implement the contract, so the casts of getActivity() in
     * onOptionsItemSelected can rely on it.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof IOilChangeEditFragmentContract)) {
            throw new ClassCastException(activity.toString()
                    + "must implement IOilChangeEditFragmentContract");
        }
    }

    /**
     * Reads the ids written by configureFragment; an absent key keeps -1, which means no car or a
     * new record. The decimal format from MeasurementUnits replaces the "%.2f" default and is used
     * later to show the stored cost.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below are not invoked for this fragment.
        this.setHasOptionsMenu(true);
        final Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("vehicleId")) {
                mCarId = args.getLong("vehicleId");
            }
            if (args.containsKey("oilchangeId")) {
                mChangeId = args.getLong("oilchangeId");
            }
        }
        mMeasurementUnits = new MeasurementUnits(getActivity());
        mDecimalDigits = mMeasurementUnits.getNumberOfDecimalDigits();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout._fragment_oilchange_edit, container, false);
    }

    /**
     * Order matters here: the date is first set to now, saved state is then replayed over it, and
     * for an existing record populateFields finally overwrites the fields from the database, so
     * stored values win over both.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assign view references

        mBtnOilPickDate = (Button) getView().findViewById(R.id.btnOilPickDate);
        mLblChangeDateValue = (TextView) getView().findViewById(R.id.lblChangeDateValue);
        mTxtChangeCost = (EditText) getView().findViewById(R.id.txtChangeCost);
        mTxtMileage = (EditText) getView().findViewById(R.id.txtMileage);
        mTxtNextChangeMileage = (EditText) getView().findViewById(R.id.txtNextChangeMileage);
        mTxtOilVolume = (EditText) getView().findViewById(R.id.txtOilVolume);
        mTxtChangeLocation = (EditText) getView().findViewById(R.id.txtChangeLocation);
        mBtnOilVolumeUp = (ImageButton) getView().findViewById(R.id.btnOilVolumeUp);
        mBtnOilVolumeDown = (ImageButton) getView().findViewById(R.id.btnOilVolumeDown);

        // Gives the volume and mileage labels their units; validate later reads these labels back
        // as field names in its error messages.
        initializeUOMLabels();

        // Set listeners
        mBtnOilPickDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Opens the picker on the date already chosen, or on today if none is set; the
                // chosen date comes back through mDateSetListener.
                final SimpleDatePickerDialogFragment dialog = SimpleDatePickerDialogFragment
                        .newInstance(mSelectedDate != null ? mSelectedDate
                                : Calendar.getInstance(), mDateSetListener);
                dialog.show(getFragmentManager(), "datePickerDialog");
            }
        });

        // Get the current date and update related controls
        updateOilChangeDate(Calendar.getInstance());

        // Increment oil volume by one unit
        mBtnOilVolumeUp.setOnClickListener(new View.OnClickListener() {

            // Adds one to the typed volume; empty or unparsable text counts as 0, so it becomes
            // "1.0". Formatting with Locale.ENGLISH keeps '.' as the decimal separator, which
            // Float.parseFloat can read back, e.g. "2.5" becomes "3.5".
            public void onClick(final View v) {
                float oilVolume = 0.0F;
                final String txtOilVolume = mTxtOilVolume.getText().toString();
                if (!TextUtils.isEmpty(txtOilVolume)) {
                    try {
                        oilVolume = Float.parseFloat(mTxtOilVolume.getText().toString());
                    } catch (final NumberFormatException nfe) {
                        Log.w(TAG, "Invalid oil volume to parse to float");
                    }
                }
                oilVolume++;
                final Formatter formatter = new Formatter(Locale.ENGLISH);
                final String localizedVolume = formatter.format("%.1f", oilVolume).toString();
                formatter.close();
                mTxtOilVolume.setText(localizedVolume);
            }
        });
        // Decrement oil volume by one unit
        mBtnOilVolumeDown.setOnClickListener(new View.OnClickListener() {

            // Subtracts one from the typed volume, treating empty or unparsable text as 0.
            public void onClick(final View v) {
                float oilVolume = 0.0F;
                final String txtOilVolume = mTxtOilVolume.getText().toString();
                if (!TextUtils.isEmpty(txtOilVolume)) {
                    try {
                        oilVolume = Float.parseFloat(mTxtOilVolume.getText().toString());
                    } catch (final NumberFormatException nfe) {
                        Log.w(TAG, "Invalid oil volume to parse to float");
                    }
                }
                oilVolume = oilVolume - 1F;
                // The field is only rewritten when the result stays above zero, so "1.5" becomes
                // "0.5" but "1.0" or less is left unchanged.
                if (oilVolume > 0) {
                    final Formatter formatter = new Formatter(Locale.ENGLISH);
                    final String localizedVolume = formatter.format("%.1f", oilVolume).toString();
                    formatter.close();
                    mTxtOilVolume.setText(localizedVolume);
                }
            }
        });

        // For an insertion this puts back the typed values and the chosen date; for an edit it
        // only restores the ids.
        if (savedInstanceState != null) {
            restoreSavedState(savedInstanceState);
        }

        // When editing, database values replace whatever was restored, since saved state holds
        // only the id for edits.
        if (mChangeId > 0) {
            populateFields();
        }
    }

    /**
     * Auto-saves only existing records; a new record is never inserted on pause. The save and
     * discard menu items clear mSaveChangesOnPause so an explicit action is not followed by a
     * second save.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mChangeId > 0 && mSaveChangesOnPause) {
            saveOilChange();
        }
    }

    /**
     * For an edit only the record id is kept and the fields are reloaded from the database. For a
     * new record the date and every field's text are kept so unsaved input survives recreation.
     * The keys must match those read in restoreSavedState.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("car_id", mCarId);
        if (mChangeId > 0) {
            outState.putLong("_id", mChangeId);
        } else if (mSelectedDate != null) {
            // save record being inserted
            outState.putLong("date", mSelectedDate.getTimeInMillis());
            outState.putString("cost", mTxtChangeCost.getText().toString());
            outState.putString("volume", mTxtOilVolume.getText().toString());
            outState.putString("mileage", mTxtMileage.getText().toString());
            outState.putString("next_change", mTxtNextChangeMileage.getText()
                    .toString());
            outState.putString("change_location", mTxtChangeLocation.getText()
                    .toString());
        }
    }

    /**
     * Restore the state of the activity. The meaning of the state can be either
     * a database record id (edition) or a collection of fields (insertion)
     * 
     * @param savedInstanceState Bundle with the saved state.
     */
    private void restoreSavedState(final Bundle savedInstanceState) {
        // Runs after the views are bound and today's date is set, so the restored date and texts
        // replace those defaults. A bundle without "_id" is treated as an insertion.
        mCarId = savedInstanceState.getLong("car_id");
        if (savedInstanceState.containsKey("_id")) {
            mChangeId = savedInstanceState.getLong("_id");
            Log.d(TAG, "Restoring a oil change edit for the car with id " + mCarId);
        } else {
            // We are restoring a record insertion
            mSelectedDate = Calendar.getInstance();
            // The date is stored as milliseconds since the epoch and rebuilt into a Calendar
            // before the label is refreshed.
            mSelectedDate.setTimeInMillis(savedInstanceState.getLong("date"));
            updateOilChangeDate(mSelectedDate);
            mTxtChangeCost.setText(savedInstanceState.getString("cost"));
            mTxtMileage.setText(savedInstanceState.getString("mileage"));
            mTxtNextChangeMileage.setText(savedInstanceState.getString("next_change"));
            mTxtOilVolume.setText(savedInstanceState.getString("volume"));
            mTxtChangeLocation.setText(savedInstanceState.getString("change_location"));
            Log.d(TAG, "Restoring a oil change insertion for the car with id " + mCarId);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_oilchange_edit, menu);
    }

    /**
     * Revert reloads the stored record, so it is hidden when there is none, that is when mChangeId
     * is not above zero.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hide "revert" option if not editing a record
        if (mChangeId <= 0) {
            menu.findItem(R.id.menu_oilchange_edit_revert).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // The host is notified only when saveOilChange returns a uri, so a validation or parse
            // failure keeps the user on the form.
            case R.id.menu_oilchange_edit_save:
                // Do not save again on pause
                mSaveChangesOnPause = false;

                final Uri oilchangeUri = saveOilChange();

                if (oilchangeUri != null) {
                    ((IOilChangeEditFragmentContract) getActivity()).onOilChangeSaved(oilchangeUri);
                }
                processed = true;
                break;
            // Throws away unsaved edits by reloading the record from the database; populateFields
            // does nothing unless both ids are set.
            case R.id.menu_oilchange_edit_revert:
                populateFields();
                processed = true;
                break;
            // Leaves without saving; the cleared flag keeps onPause from writing the current
            // edits.
            case R.id.menu_oilchange_edit_discard:
                mSaveChangesOnPause = false;
                ((IOilChangeEditFragmentContract) getActivity()).onOilChangeEditCanceled();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Load all fields with data retrieved from the database
     */
    private void populateFields() {
        // Needs both ids above zero; if the controller finds no record, the fields stay as they
        // are.
        if (mCarId > 0 && mChangeId > 0) {
            final OilChangeController services = new OilChangeController(getActivity());
            final OilChange change = services.getOilChangeById(mChangeId, mCarId);
            if (change != null) {
                // Load date
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(change.getDate());
                updateOilChangeDate(calendar);

                // Load cost
                final String localizedCost = String.format(Locale.ENGLISH, mDecimalDigits,
                        change.getCost());
                // Cost uses the unit-dependent format from onCreate with Locale.ENGLISH, e.g. 12.5
                // under "%.2f" shows "12.50". The '.' separator lets saveOilChange parse it back.
                mTxtChangeCost.setText(localizedCost);

                // Load volume
                final String localizedVolume = String.format(Locale.ENGLISH, "%.1f",
                        change.getVolume());
                // Volume is shown with one decimal, the same format the volume buttons write.
                mTxtOilVolume.setText(localizedVolume);

                // Load mileage
                mTxtMileage.setText(String.valueOf(change.getMileage()));

                // Load next change mileage
                mTxtNextChangeMileage.setText(String.valueOf(change.getNextChange()));

                mTxtChangeLocation.setText(change.getChangeLocation());
            }
        }
    }

    /**
     * Call the business layer service to persist the data.
     * 
     * @return uri of the saved oil change, or null if it was not saved.
     */
    private Uri saveOilChange() {
        // Returns null when validation fails or any number cannot be parsed, and each case is
        // reported to the user with a toast.
        Uri changeUri = null;
        if (validate()) {
            float cost = 0.0F;
            float volume = 0.0F;
            int mileage = 0;
            int nextChange = 0;
            // All four numbers are parsed in one block, so a single bad entry, such as "12,5" for
            // cost, stops the whole save before anything is written.
            try {
                cost = Float.parseFloat(mTxtChangeCost.getText().toString().trim());
                volume = Float.parseFloat(mTxtOilVolume.getText().toString().trim());
                mileage = Integer.parseInt(mTxtMileage.getText().toString().trim());
                nextChange = Integer.parseInt(mTxtNextChangeMileage.getText().toString().trim());
            } catch (final NumberFormatException nfe) {
                // Nothing is saved; log the error and show a toast
                Log.e(TAG,
                        TextUtils.isEmpty(nfe.getMessage()) ? "Invalid number format in oil change"
                                : nfe.getMessage());
                Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
                return null;
            }

            // Create object
            final OilChange oilchange = new OilChange();
            oilchange.setCarId(mCarId);
            oilchange.setCost(cost);
            oilchange.setVolume(volume);
            // The date comes from mSelectedDate, which updateOilChangeDate sets from today, the
            // picker, saved state or the stored record.
            oilchange.setDate(mSelectedDate.getTime());
            oilchange.setMileage(mileage);
            oilchange.setNextChange(nextChange);
            // Location is the only field validate does not require; it is stored trimmed and may
            // be empty.
            oilchange.setChangeLocation(mTxtChangeLocation.getText().toString().trim());
            if (mChangeId > 0) {
                oilchange.setId(mChangeId);
            }

            final OilChangeController services = new OilChangeController(getActivity());

            try {
                // mChangeId decides between insert and update. After an update the uri is built
                // from the car's content uri with the record id appended, so callers get a record
                // uri in both cases.
                if (mChangeId <= 0) {
                    // New oil change
                    changeUri = services.insertOilChange(oilchange, true);
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(
                                    R.string.car_tab_oil_save_text),
                            Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Added new oil change for car_id " + oilchange.getCarId());
                } else {
                    // Existing oil change
                    services.updateOilChange(oilchange);
                    changeUri = ContentUris.withAppendedId(OilChangeModel.getContentUri(mCarId),
                            oilchange.getId());
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(
                                    R.string.car_tab_oil_update_text),
                            Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Oil change with id " + mChangeId + " was updated for car_id "
                            + oilchange.getCarId());
                }
            } catch (final Exception ex) {
                // Controller failures are logged and shown to the user; if the failure comes
                // before changeUri is assigned, null is returned.
                Log.e(TAG, ex.toString());
                Toast.makeText(
                        getActivity(),
                        "Could not save the oil change",
                        Toast.LENGTH_LONG).show();
            }
        }
        return changeUri;
    }

    /**
     * Validates the user input
     * 
     * @return true if valid, false otherwise.
     */
    private boolean validate() {
        // Checks cost, volume, mileage and next change mileage in that order and toasts only the
        // first blank one. Only emptiness is tested here; number format errors are caught in
        // saveOilChange.
        boolean valid = false;
        // Volume and mileage are named in messages by their on-screen labels, which carry the unit
        // set in initializeUOMLabels.
        final TextView lblOilVolume = (TextView) getView().findViewById(R.id.lblOilVolume);
        final TextView lblMileage = (TextView) getView().findViewById(R.id.lblMileage);

        final Resources res = getResources();

        // Validate fields
        if (TextUtils.isEmpty(mTxtChangeCost.getText())) {
            Toast.makeText(getActivity(),
                    res.getString(R.string.blank_field_error_message,
                            res.getString(R.string.car_tab_oil_cost)),
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mTxtOilVolume.getText())) {
            Toast.makeText(getActivity(),
                    res.getString(R.string.blank_field_error_message, lblOilVolume.getText()),
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mTxtMileage.getText())) {
            Toast.makeText(getActivity(),
                    res.getString(R.string.blank_field_error_message, lblMileage.getText()),
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mTxtNextChangeMileage.getText())) {
            Toast.makeText(
                    getActivity(),
                    res.getString(R.string.blank_field_error_message,
                            res.getString(R.string.car_tab_oil_next_change)),
                    Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Initialize change-related unit of measure labels.
     */
    private void initializeUOMLabels() {
        // Inserts the unit names from MeasurementUnits into the label format strings.
        final TextView lblOilVolume = (TextView) getView().findViewById(R.id.lblOilVolume);
        lblOilVolume.setText(getString(R.string.car_unit_oil_volume,
                mMeasurementUnits.getOilVolumeUnity()));

        final TextView lblMileage = (TextView) getView().findViewById(R.id.lblMileage);
        lblMileage
                .setText(getString(
                        R.string.car_mileage,
                        mMeasurementUnits
                                .getTraveledDistanceUnity()));

    }

    /**
     * Update date related widgets with the information stored in the calendar
     *
     * @param calendar Date to be set on the screen.
     */
    private void updateOilChangeDate(final Calendar calendar) {
        // Keeps the given Calendar object itself as the selected date, then shows it in the user's
        // date format.
        mSelectedDate = calendar;
        final String localizedDate = DateFormat.getDateFormat(getActivity()).format(
                calendar.getTime());
        mLblChangeDateValue.setText(localizedDate);
    }

    /**
     * This is the listener for the date picker. The date picker will pass the
     * new date through this listener to let us know the user has finished with
     * the dialog. We will format the date and set the date label.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        // Ignores the result once the activity is gone or finishing. Calendar.set keeps the
        // current time of day and takes the same zero-based month that the picker passes in.
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
                final int dayOfMonth) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                final Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                updateOilChangeDate(newDate);
            }
        }
    };

}
