/*
 * Edits one maintenance record for a vehicle, either a new one or an existing one.
 * configureFragment turns a content Uri into arguments, and onCreate reads them into mCarId and
 * mMaintenanceId. onActivityCreated binds the views, defaults the date to today, restores any
 * saved form state and then loads an existing record. Saving checks the form with validate and
 * then calls MaintenanceController to insert or update. Existing records are also saved on pause
 * unless the Save or Discard menu item was used. The host activity must implement
 * IMaintenanceEditFragmentContract, which receives the save and cancel outcomes.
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.MaintenanceController;
import br.com.ralnolor.core.Maintenance;
import br.com.ralnolor.presentation.BaseEditorFragment;
import br.com.ralnolor.presentation.adapter.ServiceListAdapter;
import br.com.ralnolor.presentation.fragment.dialog.SimpleDatePickerDialogFragment;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.MaintenanceModel;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Locale;

public class MaintenanceEditFragment extends BaseEditorFragment implements IConfigurableFragment {
	/**
	 * Callbacks the host activity must provide; onMaintenanceSaved gets the record's Uri and
	 * whether the reminder box was checked.
	 */
	public interface IMaintenanceEditFragmentContract {
		public void onMaintenanceEditCanceled();

		public void onMaintenanceSaved(Uri newMaintenanceUri,
				boolean hasReminder);
	}

	/**
	 * -1 means no id was supplied; every check below treats any id of zero or less as absent, and
	 * a missing maintenance id means a new record.
	 */
	private long mCarId = -1;
	private long mMaintenanceId = -1;
	/**
	 * Set only through updateMaintenanceDate and read by saveMaintenance; it stays null until
	 * onActivityCreated runs.
	 */
	private Calendar mSelectedDate = null;
	private Button mBtnMaintenancePickDate = null;
	private TextView mLblMaintenanceDateValue = null;
	private EditText mTxtMaintenanceCost = null;
	private EditText mTxtMileage = null;
	private EditText mTxtMaintenanceLocation = null;
	private EditText mTxtMaintenanceDetail = null;
	private Spinner mSpnServiceType = null;
	private CheckBox mChkHasReminder = null;
	/**
	 * Cleared by the Save and Discard menu actions so that onPause does not write the record again
	 * after an explicit choice.
	 */
	private boolean mSaveChangesOnPause = true;
	private MeasurementUnits mMeasurementUnits = null;
	/**
	 * A String.format pattern for the cost field; onCreate replaces this default with the value
	 * from MeasurementUnits.
	 */
	private String mDecimalDigits = "%.2f";
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The activity may be gone by the time the dialog returns, and updateMaintenanceDate
			// needs it to get the date format.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			// getInstance keeps the current time of day and set replaces only year, month and day;
			// monthOfYear is zero-based, as Calendar expects.
			Calendar selectedDate = Calendar.getInstance();

			selectedDate.set(year, monthOfYear, dayOfMonth);

			updateMaintenanceDate(selectedDate);
		}
	};

	@Override
	public void configureFragment(Uri uri) {
		// Reads path segment 1 as the vehicle id, and segment 3 as the maintenance id when there
		// are more than three segments. For example, segments a/7/b/42 give vehicleId 7 and
		// maintenanceId 42, while a/7/b gives only vehicleId 7. A non-numeric segment throws
		// NumberFormatException, and a null Uri gives empty arguments. Ids of zero or less are
		// left out, so onCreate keeps -1.
		long id = -1;
		long maintenanceId = -1;
		Bundle args = new Bundle();

		if (uri != null) {
			id = Long.parseLong(uri.getPathSegments().get(1));
			if (uri.getPathSegments().size() > 3) {
				maintenanceId = Long.parseLong(uri.getPathSegments().get(3));
			}
		}

		if (id > 0) {
			args.putLong("vehicleId", id);
		}

		if (maintenanceId > 0) {
			args.putLong("maintenanceId", maintenanceId);
		}

		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Failing here at attach time keeps the later casts of getActivity in
		// onOptionsItemSelected from failing.
		if (!(activity instanceof IMaintenanceEditFragmentContract)) {
			throw new ClassCastException(activity.toString()
					+ " must implement IMaintenanceEditFragmentContract");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This callback receives the options menu events
		setHasOptionsMenu(true);

		// Get the fragment arguments
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("vehicleId")) {
				mCarId = args.getLong("vehicleId");
			}

			if (args.containsKey("maintenanceId")) {
				mMaintenanceId = args.getLong("maintenanceId");
			}
		}

		// getActivity is non-null here because onCreate runs after onAttach.
		mMeasurementUnits = new MeasurementUnits(this.getActivity());
		mDecimalDigits = mMeasurementUnits.getNumberOfDecimalDigits();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(
				R.layout._fragment_maintenance_edit, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get reference to the controls
		mBtnMaintenancePickDate = (Button) getView().findViewById(
				R.id.btnMaintenancePickDate);
		mLblMaintenanceDateValue = (TextView) getView().findViewById(
				R.id.lblMaintenanceDateValue);
		mTxtMaintenanceCost = (EditText) getView().findViewById(
				R.id.txtMaintenanceCost);
		mTxtMileage = (EditText) getView().findViewById(
				R.id.txtMileage);
		mTxtMaintenanceLocation = (EditText) getView()
				.findViewById(R.id.txtMaintenanceLocation);
		mTxtMaintenanceDetail = (EditText) getView().findViewById(
				R.id.txtMaintenanceDetail);
		mSpnServiceType = (Spinner) getView().findViewById(
				R.id.spnServiceType);
		mChkHasReminder = (CheckBox) getView().findViewById(
				R.id.chkHasReminder);

		// Update the distance traveled unit of measurement label
		initializeUOMLabels();

		// Show the date picker dialog when the button is clicked
		mBtnMaintenancePickDate
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog opens on the current selection, or on today if nothing has
						// been picked yet.
						SimpleDatePickerDialogFragment dialog = SimpleDatePickerDialogFragment
								.newInstance(
										(mSelectedDate != null ? mSelectedDate
												: Calendar.getInstance()),
										mDateSetListener);

						dialog.show(getFragmentManager(),
								"datePickerDialog");
					}
				});

		// Initially set the date to today
		updateMaintenanceDate(Calendar.getInstance());

		// Populate list of service types
		mSpnServiceType
				.setAdapter(new ServiceListAdapter(getActivity()));

		// Order matters here. The date is first set to today and the spinner adapter is installed,
		// because restoreSavedState uses that adapter to find a position. Any restored values then
		// overwrite the defaults.
		if (savedInstanceState != null) {
			restoreSavedState(savedInstanceState);
		}

		// Runs after the restore, so an existing record is always reloaded from storage. For
		// edits, the saved bundle holds only ids.
		if (mMaintenanceId > 0) {
			populateFields();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save whatever the user typed or changed on the screen
		if (mMaintenanceId > 0 && mSaveChangesOnPause) {
			// Only existing records are saved on pause. If validation or number parsing fails, a
			// toast is shown and nothing is written.
			saveMaintenance();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current car id
		outState.putLong("car_id", mCarId);

		// Save the maintenance id
		if (mMaintenanceId > 0) {
			// For an edit, only the id is kept because populateFields reloads the record. For a
			// new record, the whole form is kept, but only once the views are initialized, which
			// is when mSelectedDate is non-null.
			outState.putLong("_id", mMaintenanceId);
		}
		// Save the current form state if saving a new maintenance
		else if (mSelectedDate != null) {
			outState.putLong("date",
					mSelectedDate.getTimeInMillis());
			outState.putLong("type_id",
					mSpnServiceType.getSelectedItemId());
			outState.putString("cost", mTxtMaintenanceCost
					.getText().toString());
			outState.putString("mileage", mTxtMileage
					.getText().toString());
			outState.putString("detail", mTxtMaintenanceDetail
					.getText().toString());
			outState.putString("change_location",
					mTxtMaintenanceLocation.getText().toString());
		}
	}

	private void restoreSavedState(Bundle savedInstanceState) {
		// getLong returns 0 when the key is missing, which every check treats as no car.
		mCarId = savedInstanceState.getLong("car_id");

		// Restore the maintenance state
		if (savedInstanceState.containsKey("_id")) {
			mMaintenanceId = savedInstanceState.getLong("_id");

			Log.d("MaintenanceEditFragment",
					"Restoring a maintenance edit for the car with id " + mCarId);
		} else { // Restore the input state for new maintenance
			// A missing "date" key yields 0, the epoch, as the restored date.
			mSelectedDate = Calendar.getInstance();
			mSelectedDate.setTimeInMillis(savedInstanceState
					.getLong("date"));
			// Restore the date
			updateMaintenanceDate(mSelectedDate);
			// Restore the service type
			mSpnServiceType
					.setSelection(((ServiceListAdapter) mSpnServiceType
							.getAdapter())
							.getPositionByItemId((int) savedInstanceState
									.getLong("type_id")));
			// Restore the input
			mTxtMaintenanceCost.setText(savedInstanceState
					.getString("cost"));
			mTxtMileage.setText(savedInstanceState
					.getString("mileage"));
			mTxtMaintenanceDetail.setText(savedInstanceState
					.getString("detail"));
			mTxtMaintenanceLocation.setText(savedInstanceState
					.getString("change_location"));

			Log.d("MaintenanceEditFragment",
					"Restoring a maintenance insertion for the car with id "
							+ mCarId);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_maintenance_edit, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Hide the revert button if it's a new maintenance
		if (mMaintenanceId <= 0) {
			// Revert reloads the stored record, so it is hidden when there is no stored record to
			// return to.
			MenuItem menuItemRevert = menu
					.findItem(R.id.menu_maintenance_edit_revert);
			menuItemRevert.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isProcessed = false;

		switch (item.getItemId()) {
		case R.id.menu_maintenance_edit_save:
			// Cleared before the save attempt, so even a failed save is not retried on pause.
			mSaveChangesOnPause = false;

			Uri newMaintenance = saveMaintenance();

			// A null Uri means validation, parsing or the controller call failed; the host is only
			// told about successful saves.
			if (newMaintenance != null) {
				((IMaintenanceEditFragmentContract) getActivity())
						.onMaintenanceSaved(newMaintenance,
								mChkHasReminder.isChecked());
			}

			isProcessed = true;
			break;
		case R.id.menu_maintenance_edit_revert:
			// Discards unsaved edits by re-reading the stored values.
			populateFields();

			isProcessed = true;
			break;
		case R.id.menu_maintenance_edit_discard:
			mSaveChangesOnPause = false;

			((IMaintenanceEditFragmentContract) getActivity())
					.onMaintenanceEditCanceled();

			isProcessed = true;
			break;
		default:
			isProcessed = super.onOptionsItemSelected(item);
			break;
		}

		return isProcessed;
	}

	private void populateFields() {
		// Needs both ids. If the controller returns null, the fields keep whatever they held.
		if ((mCarId > 0) && (mMaintenanceId > 0)) {
			// Get maintenence information
			MaintenanceController services = new MaintenanceController(
					getActivity());
			Maintenance currentMaintenance = services.getMaintenanceById(
					mMaintenanceId, mCarId);

			// Populate fields with current maintenance info
			if (currentMaintenance != null) {
				// Set the maintenance date
				Calendar selectedDate = Calendar.getInstance();
				selectedDate.setTime(currentMaintenance.getDate());
				updateMaintenanceDate(selectedDate);

				// Select the maintenance type
				mSpnServiceType
						.setSelection(((ServiceListAdapter) mSpnServiceType
								.getAdapter())
								.getPositionByItemId(currentMaintenance
										.getTypeId()));

				// Enter the cost in the text box
				String costValueFormatted = String.format(
						Locale.ENGLISH, mDecimalDigits,
						currentMaintenance.getCost());
				mTxtMaintenanceCost.setText(costValueFormatted);

				// Set the mileage
				mTxtMileage.setText(String
						.valueOf(currentMaintenance.getMileage()));

				// Set the maintenance detail
				mTxtMaintenanceDetail.setText(String
						.valueOf(currentMaintenance.getMaintenanceDetail()));

				// Set the location where the service was made
				mTxtMaintenanceLocation.setText(currentMaintenance
						.getMaintenanceLocation());
			}
		}
	}

	/**
	 * Returns the record's Uri. For an insert this is the controller's result, and for an update
	 * it is the car's content Uri with the id appended. It stays null on validation failure, on
	 * parse failure, or when the controller call throws before assignment.
	 */
	private Uri saveMaintenance() {
		Uri newMaintenance = null;
        
		// First: Validate the form
		if (validate()) {
			float cost = 0;
			int mileage = 0;
			
			// Create maintenance business model object
			try {
				// Values are trimmed before parsing, so " 12.5 " gives 12.5, but "12,5" or a
				// mileage of "1000.5" throws, shows "Invalid number" and returns null.
				cost = Float.parseFloat(mTxtMaintenanceCost.getText().toString().trim());
				mileage = Integer.parseInt(mTxtMileage.getText().toString().trim());
			} catch (NumberFormatException ex) {
				Log.e("MaintenanceEditFragment", ex.getMessage());
				Toast.makeText(getActivity(),
						"Invalid number", Toast.LENGTH_SHORT).show();
				return null;
			}
			
			Maintenance maintenance = new Maintenance();
			maintenance.setCarId(mCarId);
			maintenance.setCost(cost);
			// The date comes from mSelectedDate, which onActivityCreated always sets.
			maintenance.setDate(mSelectedDate.getTime());
			// The spinner's item id is the service type id; getPositionByItemId maps the same id
			// back to a position when loading.
			maintenance.setTypeId(mSpnServiceType
					.getSelectedItemId());
			maintenance.setMileage(mileage);
			maintenance.setMaintenanceDetail(mTxtMaintenanceDetail
					.getText().toString().trim());
			maintenance.setMaintenanceLocation(mTxtMaintenanceLocation
					.getText().toString().trim());

			if (mMaintenanceId > 0) {
				maintenance.setId(mMaintenanceId);
			}

			MaintenanceController services = new MaintenanceController(getActivity());

			try {
				// Check if I'm saving a new maintenance
				if (mMaintenanceId <= 0) {
					// Insert maintenance
					newMaintenance = services.insertMaintenance(maintenance);

					Toast.makeText(getActivity(), getResources().getString(R.string.car_tab_mtn_save_text), Toast.LENGTH_LONG).show();
					
					Log.d("MaintenanceEditFragment",
							"Added new maintenance for car_id "
									+ maintenance.getCarId());
				} else {
					// Update maintenance
					services.updateMaintenance(maintenance);

					// Builds the Uri for the updated record from the car's content Uri and the
					// record id.
					newMaintenance = ContentUris.withAppendedId(
							MaintenanceModel.getContentUri(mCarId),
							maintenance.getId());

					Toast.makeText(getActivity(), getResources().getString(R.string.car_tab_mtn_update_text), Toast.LENGTH_LONG).show();

					Log.d("MaintenanceEditFragment",
							"Maintenance with id " + mMaintenanceId
									+ " was updated for car_id "
									+ maintenance.getCarId());
				}
			} catch (Exception e) {
				Log.e("MaintenanceEditFragment",
						e.getMessage());
				Toast.makeText(getActivity(),
						"Error: Could not save the maintenance",
						Toast.LENGTH_LONG).show();
			}
		}

		return newMaintenance;
	}

	private boolean validate() {
		// Checks cost, mileage and detail in that order and shows a toast for the first blank one
		// only; location may be blank. Whitespace-only input passes this check, but
		// saveMaintenance then rejects a blank number.
		boolean isValid = false;
		TextView lblMileage = (TextView) getView().findViewById(
				R.id.lblMileage);
		Resources r = getResources();

		if (TextUtils.isEmpty(mTxtMaintenanceCost.getText())) {
			Toast.makeText(
					getActivity(),
					r.getString(R.string.blank_field_error_message,
							r.getString(R.string.car_tab_mtn_cost)),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mTxtMileage.getText())) {
			Toast.makeText(
					getActivity(),
					r.getString(R.string.blank_field_error_message,
							lblMileage.getText()), Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(mTxtMaintenanceDetail.getText())) {
			Toast.makeText(
					getActivity(),
					r.getString(R.string.blank_field_error_message,
							r.getString(R.string.car_tab_mtn_maintenance_detail)),
					Toast.LENGTH_SHORT).show();
		} else {
			isValid = true;
		}

		return isValid;
	}

	private void initializeUOMLabels() {
		TextView lblMileage = (TextView) getView().findViewById(
				R.id.lblMileage);

		// Set UOM label based on the System Settings
		lblMileage.setText(getString(R.string.car_mileage,
				mMeasurementUnits.getTraveledDistanceUnity()));
	}

	private void updateMaintenanceDate(Calendar selectedDate) {
		// Stores the given Calendar instance itself, so later changes to that object also change
		// the saved date. The label uses the device's date format.
		mSelectedDate = selectedDate;

		// Show date as per Locale
		java.text.DateFormat df = DateFormat.getDateFormat(getActivity());

		mLblMaintenanceDateValue.setText(df
				.format(selectedDate.getTime()));
	}
}
