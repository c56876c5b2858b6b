/*
 * Edits one vehicle's tag, brand, model, mileage and tank volume, either by loading an existing
 * row by id or by starting blank for a new vehicle. The id arrives through configureFragment,
 * which packs it into the arguments that onCreate reads, or through setVehicleId.
 * onActivityCreated then binds the fields, sets labels that name the units and fills the fields
 * from the database. Saving runs validate and then a CarController insert or update, either from
 * the save menu item or automatically in onPause for an existing vehicle. The hosting activity
 * must implement IVehicleEditFragmentContract, which receives the save and discard outcomes.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.CarController;
import br.com.ralnolor.core.Car;
import br.com.ralnolor.presentation.BaseEditorFragment;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Formatter;
import java.util.Locale;

/**
 * This class will be responsible for editing the details of a
 * specific vehicle.
 * 
 * @category View
 */
public class VehicleEditFragment 
	extends BaseEditorFragment 
	implements IConfigurableFragment {
		
	private EditText mCarTag = null;
	private EditText mCarBrand = null;
	private EditText mCarModel = null;
	private EditText mCarMileage = null;
	private EditText mCarTankVolume = null;	
	/**
	 * Row id of the vehicle being edited; -1, or any value of zero or less, means a new vehicle,
	 * which saveVehicle inserts and onPause never autosaves.
	 */
	private long mVehicleId = -1;	
	/**
	 * Cleared after an explicit save or discard so that onPause does not write the fields again as
	 * the fragment goes away.
	 */
	private boolean mSaveChanges = true;
		
	@Override
	public void configureFragment(Uri dataUri) {
	    Bundle bundle = new Bundle();	    
	    long idToUse = -1;	    
	    
	    if (dataUri != null) {
	        // The id is the second path segment: a path such as /vehicles/7 splits into [vehicles,
	        // 7] and yields 7; a non-numeric segment makes parseLong throw NumberFormatException.
	        if (dataUri.getPathSegments().size() > 1) {
	            idToUse = Long.parseLong(dataUri.getPathSegments().get(1));
	        }
	    }
	    
	    // Ids of zero or less are left out, so onCreate keeps mVehicleId at -1 and the screen
	    // edits a new vehicle.
	    if (idToUse > 0) {
	    	bundle.putLong("vehicleId", idToUse);
	    }
	    
	    setArguments(bundle);
	}
	
	public void setVehicleId(Long vehicleId) {
	    mVehicleId = vehicleId.longValue();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked here so that the casts to IVehicleEditFragmentContract in onOptionsItemSelected
		// cannot fail later.
		if (!(activity instanceof IVehicleEditFragmentContract)) {
			throw new ClassCastException(activity.toString()
					+ "must implement IVehicleEditFragmentContract");
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	    
	    Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("vehicleId")) {
			mVehicleId = arguments.getLong("vehicleId");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout._fragment_vehicle_edit, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setTitle(R.string.car_edit_activity_name);
		
		mCarTag = (EditText) getView().findViewById(R.id.carTag);
		mCarBrand = (EditText) getView().findViewById(R.id.carBrand);
		mCarModel = (EditText) getView().findViewById(R.id.carModel);
		mCarMileage = (EditText) getView().findViewById(R.id.carMileage);
		mCarTankVolume = (EditText) getView().findViewById(R.id.carTankVolume);

		// Runs after the view exists because it finds the labels through getView(), and before
		// validate, which reuses their text in its messages.
		initializeUOMLabels();

		if (savedInstanceState != null) {
		    // A saved _id restores the row id and lets populateFields reload that row; otherwise
		    // the raw field text from the saved state is put back.
		    if (savedInstanceState.containsKey("_id")) {
		        mVehicleId = savedInstanceState.getLong("_id");
		    } else {
    			String tag = savedInstanceState.getString("tag");
    			String brand = savedInstanceState.getString("brand");
    			String model = savedInstanceState.getString("model");
    			String mileage = savedInstanceState.getString("mileage");
    			String tankVolume = savedInstanceState.getString("tank_volume");
    
    			// Now update views with values
    			mCarTag.setText(tag);
    			mCarBrand.setText(brand);
    			mCarModel.setText(model);
    			mCarMileage.setText(mileage);
    			mCarTankVolume.setText(tankVolume);
		    }
		}

		// For an existing vehicle this reloads the stored row and replaces any text just restored;
		// for a new vehicle it does nothing.
		populateFields();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Autosaves only an existing vehicle that was not already saved or discarded through the
		// menu; if validation or number parsing fails, nothing is written and only a toast is
		// shown.
		if (mVehicleId > 0 && mSaveChanges) {
		    saveVehicle();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.fragment_vehicle_edit, menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
        switch (item.getItemId()) {

        case R.id.menu_vehicle_edit_save:
            handled = true;
            // mSaveChanges is cleared only on success, so after a failed save onPause still
            // attempts to save.
            if (saveVehicle()) {
                mSaveChanges = false;
                ((IVehicleEditFragmentContract) getActivity()).onVehicleSaved();
            }
            break;
        case R.id.menu_vehicle_edit_revert:
            handled = true;
            // Reloads the stored values and undoes unsaved edits; for a new vehicle the fields are
            // left as they are.
            populateFields();
            break;
        case R.id.menu_vehicle_edit_discard:
            handled = true;
            // Cleared before the activity is notified, so the onPause that follows does not save
            // the edits being discarded.
            mSaveChanges = false;
            ((IVehicleEditFragmentContract) getActivity()).onVehicleEditCanceled();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}
	
	private void populateFields() {
	    if (mVehicleId > 0) {

	        // Reads the current row through CarController and copies each value into its EditText;
	        // mileage becomes its decimal string.
	        CarController controller = new CarController(getActivity());
	        Car carUpToDate = controller.getCarById(mVehicleId);
           
			mCarTag.setText(carUpToDate.getTag());
			mCarBrand.setText(carUpToDate.getBrand());
			mCarModel.setText(carUpToDate.getModel());
			mCarMileage.setText(String.valueOf(carUpToDate.getMileage()));

            // Locale.ENGLISH keeps a dot as the decimal separator so that Float.parseFloat in
            // saveVehicle can read the text back; a volume of 45.5 shows as 45.50.
            Formatter formatter = new Formatter(Locale.ENGLISH);
            String localizedVolume = formatter.format("%.2f", carUpToDate.getTankVolume()).toString();
            formatter.close();
            mCarTankVolume.setText(localizedVolume);
        }
	}
	
	/**
	 * Returns true only if validate passes and the mileage and volume parse. It inserts when the id
	 * is zero or less and otherwise updates the row with mVehicleId. validate only checks for empty
	 * text, so a number that does not parse is reported here and nothing is saved.
	 */
	private boolean saveVehicle() {        
        boolean isValid = false;
        if (validate()) {
            
            CarController controller = new CarController(getActivity());
            Car vehicleToSave = new Car();
            vehicleToSave.setTag(mCarTag.getText().toString().trim());
            vehicleToSave.setBrand(mCarBrand.getText().toString().trim());
            vehicleToSave.setModel(mCarModel.getText().toString().trim());
            try {
                // Both parses sit in one try block, so if mileage fails the volume is not read;
                // either failure returns false before anything is stored.
                vehicleToSave.setMileage(Integer.parseInt(mCarMileage.getText().toString().trim()));
                
                float tankVolume = Float.parseFloat(mCarTankVolume.getText().toString().trim());
                vehicleToSave.setTankVolume(tankVolume);
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
                return false;
            }
            
            if (mVehicleId <= 0) {
                controller.insertCar(vehicleToSave);
                Toast.makeText(getActivity(), R.string.car_edit_save_text, Toast.LENGTH_SHORT).show();
                
            } else {
                // The id is set only on the update path, so updateCar targets the row being
                // edited.
                vehicleToSave.setId(mVehicleId);                
                controller.updateCar(vehicleToSave);
                Toast.makeText(getActivity(), R.string.car_edit_update_text, Toast.LENGTH_SHORT).show();
            }
            isValid = true;
        }
        return isValid;
    }
	
	private boolean validate() {
        
        // Checks the fields in screen order and shows a toast for the first empty one only; text
        // made only of spaces counts as filled because TextUtils.isEmpty does not trim.
        boolean isValid = false;
        TextView carMileageLabel = (TextView) getView().findViewById(R.id.carMileageLabel);
        TextView carTankVolumeLabel = (TextView) getView().findViewById(R.id.carTankVolumeLabel);
        Resources r = getResources();

        if (TextUtils.isEmpty(mCarTag.getText())) {
            Toast.makeText(getActivity(), r.getString(R.string.blank_field_error_message, 
                    r.getString(R.string.car_edit_tag)), Toast.LENGTH_SHORT).show();
            
        } else if (TextUtils.isEmpty(mCarBrand.getText())) {
            Toast.makeText(getActivity(), r.getString(R.string.blank_field_error_message, 
                    r.getString(R.string.car_edit_brand)), Toast.LENGTH_SHORT).show();            
            
        } else if (TextUtils.isEmpty(mCarModel.getText())) {
            Toast.makeText(getActivity(), r.getString(R.string.blank_field_error_message, 
                    r.getString(R.string.car_edit_model)), Toast.LENGTH_SHORT).show();            
            
        } else if (TextUtils.isEmpty(mCarMileage.getText())) {
            // The mileage and volume messages use the label text set by initializeUOMLabels, so
            // they name the unit as well.
            Toast.makeText(getActivity(), r.getString(R.string.blank_field_error_message, 
                    carMileageLabel.getText()), Toast.LENGTH_SHORT).show();            
            
        } else if (TextUtils.isEmpty(mCarTankVolume.getText())) {
            Toast.makeText(getActivity(), r.getString(R.string.blank_field_error_message, 
                    carTankVolumeLabel.getText()), Toast.LENGTH_SHORT).show();
            
        } else {
            isValid = true;
        }        
        return isValid;
    }
	
	/**
	 * Initialize the UOM labels.
	 */
	private void initializeUOMLabels() {

		// Each label comes from a format string filled with a unit from MeasurementUnits: the
		// travelled-distance unit for mileage and the volume code for the tank.
		MeasurementUnits mu = new MeasurementUnits(getActivity());
		TextView carMileageLabel = (TextView) getView().findViewById(R.id.carMileageLabel);
		carMileageLabel.setText(getString(R.string.car_edit_current_mileage, mu.getTraveledDistanceUnity()));
		TextView carTankVolumeLabel = (TextView) getView().findViewById(R.id.carTankVolumeLabel);
		carTankVolumeLabel.setText(getString(R.string.car_edit_tank_volume, mu.getVolumeUnityCode()));
	}
	
	/**
	 * Callbacks the hosting activity must implement: onVehicleSaved after a successful menu save
	 * and onVehicleEditCanceled after discard; onAttach enforces this.
	 */
	public interface IVehicleEditFragmentContract {
	    
	    public void onVehicleSaved();
	    public void onVehicleEditCanceled();
	}
}
