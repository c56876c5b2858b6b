/*
 * Hosts VehicleEditFragment to edit one vehicle. It passes the fragment the id taken from the
 * launching Intent's data Uri, and finishes with RESULT_OK or RESULT_CANCELED when the fragment
 * reports a save or a cancel through its contract callbacks.
 */
package br.com.ralnolor.presentation;

import android.net.Uri;
import android.os.Bundle;

import br.com.ralnolor.presentation.fragment.VehicleEditFragment;
import br.com.ralnolor.pro.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class VehicleEditActivity extends SherlockFragmentActivity implements VehicleEditFragment.IVehicleEditFragmentContract {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_edit);

		// Skipped when the activity is restored from saved state.
		if (savedInstanceState == null) {
			Uri intentUri = getIntent().getData();

			if (intentUri != null && intentUri.getPathSegments().size() > 1) {
				// Uses the second path segment as the id. For example, path "/vehicles/42" gives
				// 42. A non-numeric segment throws NumberFormatException.
				long vehicleId = Long.parseLong(intentUri.getPathSegments().get(1));
				VehicleEditFragment vehicleEdit = (VehicleEditFragment) getSupportFragmentManager().findFragmentById(
						R.id.fragment_vehicle_edit);

				if (vehicleEdit != null) {
					vehicleEdit.setVehicleId(vehicleId);
				}
			}
		}
	}

	public void onVehicleSaved() {
		setResult(RESULT_OK);
		finish();
	}

	public void onVehicleEditCanceled() {
		setResult(RESULT_CANCELED);
		finish();
	}

}
