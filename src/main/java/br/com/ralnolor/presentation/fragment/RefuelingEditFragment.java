/*
 * Shows an edit form for one refueling of a car, either blank for a new entry or filled from the
 * stored record whose car and refueling ids arrive through a content uri. configureFragment turns
 * that uri into arguments, and onCreate reads them back into mCarId and mRefuelingId, which then
 * decide between insert and update, populate and initialize, and whether onPause saves on its own.
 * Cost, unit price and volume are linked: leaving any one of them fills in a third from the other
 * two. RefuelingController does all loading and storing, and the host activity is told of a save
 * or a cancel through IRefuelingEditFragmentContract.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.presentation.BaseEditorFragment;
import br.com.ralnolor.presentation.fragment.dialog.SimpleDatePickerDialogFragment;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.RefuelingModel;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

public class RefuelingEditFragment extends BaseEditorFragment
		implements IConfigurableFragment {
	/**
	 * Car id taken from the arguments; -1 means none was given, and it is then passed as is to the
	 * controller lookups.
	 */
	private long mCarId = -1;
	/**
	 * Id of the refueling being edited; any value of zero or below means a new entry, and every
	 * insert-or-update and menu choice tests it that way.
	 */
	private long mRefuelingId = -1;
	/**
	 * Set to today by onActivityCreated before any save can run, so saveRefueling and
	 * onSaveInstanceState can read it once the view exists.
	 */
	private Calendar mSelectedDate = null;
	private Spinner mSpnFueltype = null;
	private Button mBtnGasTabPickDate = null;
	private TextView mLblRefuelDateChoosen = null;
	private EditText mTxtFuelCost = null;
	private EditText mTxtFuelPrice = null;
	private EditText mTxtMileage = null;
	private TextView mTxtFuelVolume = null;
	private CheckBox mChkIsFullTank = null;
	private AutoCompleteTextView autocompleteGasStation = null;
	private TextView mTxtNotes = null;
	/**
	 * Cleared by the save and discard menu actions so the onPause that follows them does not store
	 * the form again.
	 */
	private boolean mSaveChangesOnPause = true;
	private MeasurementUnits mMeasurementUnits = null;
	/**
	 * Format pattern used for cost, price and volume; replaced in onCreate by the one
	 * MeasurementUnits supplies.
	 */
	private String mDecimalDigits = "%.2f";
	
	// Contract that must be implemented by any activity that makes use of this fragment.
	public interface IRefuelingEditFragmentContract {
		/**
		 * Receives the uri of the stored refueling, built by saveRefueling for either an insert or
		 * an update.
		 */
		public void onRefuelingSaved(Uri refuelingUri);
		public void onRefuelingEditCanceled();
	}

	@Override
	public void configureFragment(Uri uri) {
		// Both ids stay -1 unless the uri supplies them, and only positive ids become arguments,
		// so onCreate keeps its -1 defaults otherwise.
		long carId = -1;
		long refuelingId = -1;
		Bundle args = new Bundle();
		
		if (uri != null) {
			// The second path segment is read as the car id and the fourth, when there are more
			// than three segments, as the refueling id; for a four-segment path whose second and
			// fourth segments are 5 and 12 this gives car 5 and refueling 12. A segment that is
			// not a number throws NumberFormatException here.
			carId = Long.parseLong(uri.getPathSegments().get(1));
			if (uri.getPathSegments().size() > 3) {
				refuelingId = Long.parseLong(uri.getPathSegments().get(3));
			}
		}

		if (carId > 0) {
			args.putLong("vehicleId", carId);
		}
		if (refuelingId > 0) {
			args.putLong("refuelingId", refuelingId);
		}
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Failing early here lets onOptionsItemSelected cast getActivity() to the contract without
		// checking.
		if (!(activity instanceof IRefuelingEditFragmentContract)) {
			throw new ClassCastException(activity.toString() + " must implement IRefuelingEditFragmentContract");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);

		// The keys read here are the ones configureFragment writes; saved state uses other keys
		// and is read later in restoreSavedState.
		Bundle args = getArguments();
		if(args != null) {
			if (args.containsKey("vehicleId")) {
				mCarId = args.getLong("vehicleId");
			}
			if (args.containsKey("refuelingId")) {
				mRefuelingId = args.getLong("refuelingId");
			}
		}
		
		// Must run before onActivityCreated, which uses mMeasurementUnits for the unit labels and
		// mDecimalDigits when filling fields.
		mMeasurementUnits = new MeasurementUnits(getActivity());
		mDecimalDigits = mMeasurementUnits.getNumberOfDecimalDigits();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout._fragment_refueling_edit, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSpnFueltype = (Spinner) getView().findViewById(R.id.spnFuelType);
		mBtnGasTabPickDate = (Button) getView().findViewById(R.id.btnGasTabPickDate);
		mTxtMileage = (EditText) getView().findViewById(R.id.txtMileage);
		mTxtFuelCost = (EditText) getView().findViewById(R.id.txtFuelCost);
		mTxtFuelPrice = (EditText) getView().findViewById(R.id.txtFuelPrice);
		mTxtFuelVolume = (TextView) getView().findViewById(R.id.txtFuelVolume);
		mLblRefuelDateChoosen = (TextView) getView().findViewById(R.id.lblRefuelDateChoosen);
		mChkIsFullTank = (CheckBox) getView().findViewById(R.id.chkIsFullTank);
		autocompleteGasStation = (AutoCompleteTextView) getView().findViewById(R.id.autocompleteGasStation);
		mTxtNotes = (TextView) getView().findViewById(R.id.txtNotes);

		// Runs after the lookups above so the mileage label already carries its unit when validate
		// later quotes it in an error message.
		initializeUOMLabels();
		
		// define the available fuel types
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.car_tab_gas_fuel_type_array, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnFueltype.setAdapter(arrayAdapter);
        
        // Suggestions come from the gas stations the controller knows for this car, loaded once
        // when the view is built.
        String[] stationList = getAllGasStations();
        ArrayAdapter<String> gasStationAdapter = new ArrayAdapter<String>(getActivity(), R.layout.gas_control_gstation_list_item, stationList);
        autocompleteGasStation.setAdapter(gasStationAdapter);
        
        mBtnGasTabPickDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Opens the picker on the date already chosen, or on today if none has been set
            	// yet.
            	SimpleDatePickerDialogFragment dialog = SimpleDatePickerDialogFragment.newInstance((mSelectedDate != null) ? mSelectedDate : Calendar.getInstance(), mDateSetListener);
            	dialog.show(getFragmentManager(), "datePickerDialog");
            }
        });
        
		// update the refuel date label with the current date
		updateRefuelDate(Calendar.getInstance());
		
		// apply focus listener to the fuel cost field
		mTxtFuelCost.setOnFocusChangeListener(mFuelCostFocusListener);
		
		// apply focus listener to the fuel price field
		mTxtFuelPrice.setOnFocusChangeListener(mFuelPriceFocusListener);
		
		// apply focus listener to the fuel volume field
		mTxtFuelVolume.setOnFocusChangeListener(mFuelVolumeFocusListener);

		// An existing refueling is loaded from the store; a new one only gets defaults for fuel
		// type and the full-tank box.
		if (mRefuelingId > 0) {
			populateFields();
		} else {
			initializeFields();
		}
		
		setProFeatures();
		
		// Restored last so saved form values win over the defaults just set. For an existing
		// refueling only the id is restored, and the fields keep what populateFields loaded, which
		// already includes the edits onPause stored.
		if (savedInstanceState != null) {
			restoreSavedState(savedInstanceState);
		}
		
		mTxtMileage.requestFocus();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Only existing refuelings are saved on pause; a new entry is kept across recreation by
		// onSaveInstanceState instead and is stored only by the save menu action.
		if (mRefuelingId > 0 && mSaveChangesOnPause) {
			saveRefueling();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Uses the keys car_id and _id, not the argument keys, and restoreSavedState reads these
		// same keys.
		outState.putLong("car_id", mCarId);
		
		if (mRefuelingId > 0) {
			outState.putLong("_id", mRefuelingId);
		}
		else if (mSelectedDate != null){
			outState.putLong("date", mSelectedDate.getTimeInMillis());
			outState.putString("cost", mTxtFuelCost.getText().toString());
			outState.putString("price_per_unit", mTxtFuelPrice.getText().toString());
			outState.putString("volume", mTxtFuelVolume.getText().toString());
			outState.putString("mileage", mTxtMileage.getText().toString());
			outState.putBoolean("is_full", mChkIsFullTank.isChecked());
			outState.putInt("fuel_type", mSpnFueltype.getSelectedItemPosition());
			outState.putString("gas_station", autocompleteGasStation.getText().toString());
			outState.putString("notes", mTxtNotes.getText().toString());
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.fragment_refueling_edit, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// A new entry has no stored version to go back to, so the revert action is hidden.
		if (mRefuelingId <= 0) {
			menu.findItem(R.id.menu_refueling_edit_revert).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch ( item.getItemId() ) {
			case R.id.menu_refueling_edit_save:				
				// Cleared before saving so that the pause caused by the activity leaving does not
				// store the refueling a second time.
				mSaveChangesOnPause = false;
				
				Uri refuelingUri = saveRefueling();
				// The activity is told only when the save produced a uri; on failure the form
				// stays open with the toast from saveRefueling.
				if (refuelingUri != null) {
					((IRefuelingEditFragmentContract) getActivity()).onRefuelingSaved(refuelingUri);
				}
				break;
			case R.id.menu_refueling_edit_revert:
				// Reloads the stored record and overwrites every field, dropping unsaved edits.
				populateFields();
				
				break;
			case R.id.menu_refueling_edit_discard:
				// Cleared so that leaving the screen does not store the edits being discarded.
				mSaveChangesOnPause = false;
				
				((IRefuelingEditFragmentContract) getActivity()).onRefuelingEditCanceled();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	private void updateRefuelDate(Calendar calendar) {
		// Keeps the given Calendar object itself; later picks replace it with a new instance
		// rather than changing it.
		mSelectedDate = calendar;
		// The label uses the device's date format, while the value stored is the Calendar's time.
		String localizedDate = DateFormat.getDateFormat(getActivity()).format(calendar.getTime());
		mLblRefuelDateChoosen.setText(localizedDate);
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The picker can report after the activity has gone or is finishing; then the pick is
			// ignored.
			if (getActivity() != null && !getActivity().isFinishing()) {
				Calendar calendar = Calendar.getInstance();
				// Only year, month and day are set, so the time of day stays the current one. The
				// month is zero-based in both the picker and Calendar, so it is passed through
				// unchanged.
				calendar.set(year, monthOfYear, dayOfMonth);
				updateRefuelDate(calendar);	
			}
		}
    };
    
	/**
	 * This is a listener to the fuel cost field 
	 */
	private View.OnFocusChangeListener mFuelCostFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Works only when focus leaves a non-empty cost field, so typing is never interrupted.
			if (!hasFocus && !TextUtils.isEmpty(mTxtFuelCost.getText())) {
				try {
		    		float fuelCost = Float.parseFloat(mTxtFuelCost.getText().toString().trim());
	    		
		    		// Price is preferred over volume when both are filled: cost 50 and price 2.5
		    		// give volume 50 / 2.5 = 20, written as 20.00 with the %.2f pattern.
		    		if (!TextUtils.isEmpty(mTxtFuelPrice.getText())) {
		    			float fuelPrice = Float.parseFloat(mTxtFuelPrice.getText().toString().trim());

		    			// compute and update the fuel volume
			    		float fuelVolume = fuelCost / fuelPrice;
			    		mTxtFuelVolume.setText(getLocalizedValue(fuelVolume));
		    		} else if (!TextUtils.isEmpty(mTxtFuelVolume.getText())) {
		    			float fuelVolume = Float.parseFloat(mTxtFuelVolume.getText().toString().trim());
	    			
		    			// compute and update the fuel price
			    		float fuelPrice = fuelCost / fuelVolume;
			    		mTxtFuelPrice.setText(getLocalizedValue(fuelPrice));
		    		}
				} catch (NumberFormatException nfe) {
					// A number still being typed, such as ".", derives nothing.
					Log.e("RefuelingEditFragment", nfe.getMessage());
					Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
				}
	    	}	
		}
    };
    
	/**
	 * This is a listener to the fuel price field 
	 */
	private View.OnFocusChangeListener mFuelPriceFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Same scheme as the cost listener, run when focus leaves the price field.
			if (!hasFocus && !TextUtils.isEmpty(mTxtFuelPrice.getText())) {
				try {
		    		float fuelPrice = Float.parseFloat(mTxtFuelPrice.getText().toString().trim());
	    		
		    		// Cost wins over volume, so the volume is recomputed from cost and price; only
		    		// when cost is empty is cost derived, for example price 2.5 times volume 20
		    		// gives 50.00.
		    		if (!TextUtils.isEmpty(mTxtFuelCost.getText())) {
		    			float fuelCost = Float.parseFloat(mTxtFuelCost.getText().toString().trim());

		    			// compute and update the fuel volume
			    		float fuelVolume = fuelCost / fuelPrice;
			    		mTxtFuelVolume.setText(getLocalizedValue(fuelVolume));
		    		} else if (!TextUtils.isEmpty(mTxtFuelVolume.getText())) {
		    			float fuelVolume = Float.parseFloat(mTxtFuelVolume.getText().toString().trim());
	    			
		    			// compute and update the fuel cost
			    		float fuelCost = fuelPrice * fuelVolume;
			    		mTxtFuelCost.setText(getLocalizedValue(fuelCost));
		    		}
				} catch (NumberFormatException nfe) {
					// A number still being typed, such as ".", derives nothing.
					Log.e("RefuelingEditFragment", nfe.getMessage());
					Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
				}
	    	}	
		}
    };
    
	/**
	 * This is a listener to the fuel volume field 
	 */
	private View.OnFocusChangeListener mFuelVolumeFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Same scheme, run when focus leaves the volume field.
			if (!hasFocus && !TextUtils.isEmpty(mTxtFuelVolume.getText())) {
				try {
		    		float fuelVolume = Float.parseFloat(mTxtFuelVolume.getText().toString().trim());
	    		
		    		// Cost wins over price, so the price is recomputed from cost and volume; only
		    		// when cost is empty is cost derived as volume times price.
		    		if (!TextUtils.isEmpty(mTxtFuelCost.getText())) {
		    			float fuelCost = Float.parseFloat(mTxtFuelCost.getText().toString().trim());

		    			// compute and update the fuel price
			    		float fuelPrice = fuelCost / fuelVolume;
			    		mTxtFuelPrice.setText(getLocalizedValue(fuelPrice));
		    		} else if (!TextUtils.isEmpty(mTxtFuelPrice.getText())) {
		    			float fuelPrice = Float.parseFloat(mTxtFuelPrice.getText().toString().trim());
	    			
		    			// compute and update the fuel cost
			    		float fuelCost = fuelVolume * fuelPrice;
			    		mTxtFuelCost.setText(getLocalizedValue(fuelCost));
		    		}
				} catch (NumberFormatException nfe) {
					// A number still being typed, such as ".", derives nothing.
					Log.e("RefuelingEditFragment", nfe.getMessage());
					Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
				}
	    	}	
		}
    };

	private void restoreSavedState(Bundle savedInstanceState) {
		// Read unconditionally because onSaveInstanceState always writes car_id.
		mCarId = savedInstanceState.getLong("car_id");
		if(savedInstanceState.containsKey("_id")) {
			mRefuelingId = savedInstanceState.getLong("_id");
			Log.d("RefuelingEditFragment", "Restoring a refueling edit for the car with id " + mCarId);
		} else {
			// A fresh Calendar is built from the saved milliseconds, then passed to
			// updateRefuelDate so the label matches it.
			mSelectedDate = Calendar.getInstance();
			mSelectedDate.setTimeInMillis(savedInstanceState.getLong("date"));
			updateRefuelDate(mSelectedDate);
			mTxtFuelCost.setText(savedInstanceState.getString("cost"));
			mTxtFuelPrice.setText(savedInstanceState.getString("price_per_unit"));
			mTxtFuelVolume.setText(savedInstanceState.getString("volume"));
			mTxtMileage.setText(savedInstanceState.getString("mileage"));
			mChkIsFullTank.setChecked(savedInstanceState.getBoolean("is_full"));
			// The fuel type was saved as a spinner position, so it is restored as one.
			mSpnFueltype.setSelection(savedInstanceState.getInt("fuel_type"));
			autocompleteGasStation.setText(savedInstanceState.getString("gas_station"));
			mTxtNotes.setText(savedInstanceState.getString("notes"));
			
			Log.d("RefuelingEditFragment", "Restoring a refueling insertion for the car with id " + mCarId);
		}
	}

	private String[] getAllGasStations() {
		// With no car id this passes -1 to the controller.
		RefuelingController services = new RefuelingController(getActivity());
		return services.getAvailableGasStations(mCarId);
	}

	private String getLocalizedValue(float value) {
		try {
			// Locale.ENGLISH always gives a dot as the decimal mark, which Float.parseFloat in the
			// focus listeners and saveRefueling can read back.
			Formatter formatter = new Formatter(Locale.ENGLISH);
			// The pattern comes from MeasurementUnits; if it does not fit a float,
			// IllegalFormatException is caught below.
			String formattedValue = formatter.format(mDecimalDigits, value).toString();
			formatter.close();
			return formattedValue;
		} catch (NumberFormatException nfe) {
			Log.e("RefuelingEditFragment", nfe.getMessage());
			Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
		} catch (IllegalFormatException ife) {
			Log.e("RefuelingEditFragment", ife.getMessage());
			Toast.makeText(getActivity(), "Invalid format", Toast.LENGTH_SHORT).show();
		}
		
		// Reached only after a caught exception, so callers then pass null to setText.
		return null;
	}

	private void populateFields() {
		// Needs both ids; if either is missing, or the controller finds no record, every field is
		// left as it is.
		if (mCarId > 0 && mRefuelingId > 0) {
			RefuelingController services = new RefuelingController(getActivity());
			Refueling refueling = services.getRefuelingById(mRefuelingId, mCarId);
        	
        	if (refueling != null) {
        		// update refuel date 
        		Calendar calendar = Calendar.getInstance();
        		calendar.setTime(refueling.getDate());
    			updateRefuelDate(calendar);

        		// Formatted with the same pattern and English locale as the derived values, so the
        		// numbers parse back when saved.
        		String fuelCost = String.format(Locale.ENGLISH, mDecimalDigits, refueling.getCost());
        		String fuelPrice = String.format(Locale.ENGLISH, mDecimalDigits, refueling.getPrice());
        		String fuelVolume = String.format(Locale.ENGLISH, mDecimalDigits, refueling.getVolume());
    			
    			mTxtFuelCost.setText(fuelCost);
    			mTxtFuelPrice.setText(fuelPrice);
    			mTxtFuelVolume.setText(fuelVolume);
    			// Mileage is shown as a plain integer, the type saveRefueling parses it back to.
    			mTxtMileage.setText(String.valueOf(refueling.getMileage()));
    			mChkIsFullTank.setChecked(refueling.isFull());
    			mTxtNotes.setText(refueling.getNotes());
    			// The stored fuel type is used as a spinner position, matching saveRefueling,
    			// which stores getSelectedItemPosition.
    			mSpnFueltype.setSelection(refueling.getFuelType());
    			autocompleteGasStation.setText(refueling.getGasStation());
        	}
        }
	}
	
	private void initializeFields() {
		RefuelingController services = new RefuelingController(getActivity());
    	// A new entry takes its fuel type from the car's latest refueling, if there is one.
    	Refueling prevRefueling = services.getLastRefueling(mCarId);
    	
    	if (prevRefueling != null) {
    		mSpnFueltype.setSelection(prevRefueling.getFuelType());
    	}
    	
    	// The full-tank box starts from the prefDefaultFullTank preference, unchecked when it is
    	// not set.
    	boolean isFullTank = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefDefaultFullTank", false);
    	mChkIsFullTank.setChecked(isFullTank);
	}
	
	private void setProFeatures() {		
	}
	
	/**
	 * Returns the uri of the inserted or updated refueling, or null when validation fails, a number
	 * does not parse or the controller throws.
	 */
	private Uri saveRefueling() {
    	Uri uri = null;
    	
    	// validate only checks that cost, price and mileage are not blank; the parsing below can
    	// still fail on text that is not a number.
    	if (validate()) {
    		// create a value object with the refueling properties
    		float fuelCost = 0;
    		float fuelPrice = 0;
    		int mileage = 0;
    		try {
    			fuelCost = Float.parseFloat(mTxtFuelCost.getText().toString().trim());
    			fuelPrice = Float.parseFloat(mTxtFuelPrice.getText().toString().trim());
    			// Mileage must be a whole number here; a decimal such as 12.5 fails and nothing is
    			// saved.
    			mileage = Integer.parseInt(mTxtMileage.getText().toString().trim());
    		} catch (NumberFormatException nfe) {
    			Log.e("RefuelingEditFragment", nfe.getMessage());
    			Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
    			return null;
    		}
    		
    		Refueling refuel = new Refueling();
    		refuel.setCarId(mCarId);
    		refuel.setCost(fuelCost);
    		refuel.setPrice(fuelPrice);
    		// The date comes from mSelectedDate, set by the picker, by populateFields, or to
    		// today.
    		refuel.setDate(mSelectedDate.getTime());
    		refuel.setFuelType(mSpnFueltype.getSelectedItemPosition());
    		refuel.setFull(mChkIsFullTank.isChecked());
    		refuel.setGasStation(autocompleteGasStation.getText().toString());
    		refuel.setMileage(mileage);
    		refuel.setNotes(mTxtNotes.getText().toString().trim());
    		
    		// Setting the id makes the value object refer to the stored row that updateRefueling
    		// changes.
    		if (mRefuelingId > 0) {
    			refuel.setId(mRefuelingId);
    		}
			
    		// enter the refuel data
    		RefuelingController services = new RefuelingController(getActivity());
    		try {
				// The same id test as elsewhere chooses insert or update.
				if (mRefuelingId <= 0) {
					uri = services.insertRefueling(refuel);
					
	    			Toast.makeText(getActivity(), getResources().getString(R.string.car_tab_gas_save_text), Toast.LENGTH_LONG).show();
	    			Log.d("RefuelingEditFragment", "Added new refueling for car_id " + refuel.getCarId());
				} else {
					services.updateRefueling(refuel);
	    			
    				// The update call returns no uri, so one is built by adding the refueling id
    				// to the car's refueling content uri.
    				uri = ContentUris.withAppendedId(RefuelingModel.getContentUri(mCarId), refuel.getId());
	    			Toast.makeText(getActivity(), getResources().getString(R.string.car_tab_gas_update_text), Toast.LENGTH_LONG).show();
	    			Log.d("RefuelingEditFragment", "Refueling with id " + mRefuelingId + " was updated for car_id " + refuel.getCarId());
	    			
				}

			} catch (Exception e) {
				// Any failure from the controller leaves uri null, which stops
				// onOptionsItemSelected from notifying the activity.
				Log.e("RefuelingEditFragment", e.getMessage());
				Toast.makeText(getActivity(), "Error: Could not save the refueling", Toast.LENGTH_LONG).show();
			}
    	}
    	
    	return uri;
	}
		
	private boolean validate() {
		boolean result = false;
		TextView lblMileage = (TextView) getView().findViewById(R.id.lblMileage);
		Resources r = getResources();
		
		// Fields are checked in order cost, price, mileage, and only the first blank one is
		// reported; volume is not required.
		if (TextUtils.isEmpty(mTxtFuelCost.getText())) {
			Toast.makeText(getActivity(), 
					r.getString(R.string.blank_field_error_message, r.getString(R.string.car_tab_gas_cost)), 
					Toast.LENGTH_SHORT).show();
		}
		else if (TextUtils.isEmpty(mTxtFuelPrice.getText())) {
			Toast.makeText(getActivity(), 
					r.getString(R.string.blank_field_error_message, r.getString(R.string.car_tab_gas_unit_price)), 
					Toast.LENGTH_SHORT).show();
		}
		
		else if (TextUtils.isEmpty(mTxtMileage.getText())) {
			Toast.makeText(getActivity(), 
					r.getString(R.string.blank_field_error_message, lblMileage.getText()), 
					Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		
		return result;
	}

	private void initializeUOMLabels() {
		// set fuel volume unit of measurement label
		TextView lblFuelVolume = (TextView) getView().findViewById(R.id.lblFuelVolume);
		lblFuelVolume.setText(getString(R.string.car_unit_fuel_volume, mMeasurementUnits.getVolumeUnity()));
		
		// set traveled distance unit of measurement label
		TextView lblMileage = (TextView) getView().findViewById(R.id.lblMileage);
		lblMileage.setText(getString(R.string.car_mileage, mMeasurementUnits.getTraveledDistanceUnity()));
	}
}
