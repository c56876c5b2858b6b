/*
 * Shows one car's refuelings one per page in a ViewPager, fed by a cursor loader that
 * RefuelingController creates for the car id. configureFragment turns a URI into arguments, and
 * onCreate reads them. onActivityCreated restores saved state, builds the adapter with no cursor
 * and starts the loader; onLoadFinished swaps the cursor in and jumps to the remembered item. Each
 * page bind re-points the shared label fields at that page's views before filling them. Menu
 * actions go to the host activity through the contract that onAttach enforces, and a delete waits
 * for a confirm dialog.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.presentation.adapter.GenericCursorPagerAdapter;
import br.com.ralnolor.presentation.fragment.dialog.FuelConsumptionHelpDialogFragment;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.RefuelingModel;
import br.com.ralnolor.util.ImprovedCalendar;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.IllegalFormatException;
import java.util.Locale;

public class RefuelingViewFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, IConfigurableFragment {

	/**
	 * Callbacks the host activity must provide; each one receives a refueling content URI built
	 * from mCarId, with the current row id appended for edit.
	 */
	public interface IRefuelingViewFragmentContract {
		void onEditRefuelingRequested(Uri carUri);
		void onNewRefuelingRequested(Uri carUri);
		void onListViewRequested(Uri carUri);
	}

	/**
	 * Binding a page first re-points the fragment's label fields to the new page view and then
	 * fills them from the cursor row. The order matters, because fillData writes only through
	 * those fields.
	 */
	private class RefuelingPagerAdapter extends GenericCursorPagerAdapter {
		public RefuelingPagerAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public int getItemResource() {
			return R.layout._fragment_refueling_view_page;
		}

		@Override
		public void initializeItemView(ViewGroup pageView, Cursor item) {
			initializePageView(pageView);
			fillData(RefuelingController.fillRefueling(item));
		}
	}

	/**
	 * Car whose refuelings are loaded and whose URIs are built; -1 means none was given.
	 */
	private long mCarId = -1;
	/**
	 * Id of the refueling to show once the cursor arrives; values of zero or below mean none, and
	 * it is reset to -1 after use.
	 */
	private long mCurrentItemId = -1;
	private RefuelingPagerAdapter mAdapter = null;
	/**
	 * Volume last computed from cost divided by price in calculateFuelQuantity.
	 */
	private float mVolume = 0.0f;

	private TextView mLblFueltypeValue = null;
	private TextView mLblRefuelDateValue = null;
	private TextView mLblRefuelDateDiff = null;
	private TextView mLblRefuelMileageDiff = null;
	private TextView mLblRefuelCostValue = null;
	private TextView mLblFuelPriceValue = null;
	private TextView mLblMileageValue = null;
	private TextView mLblFuelVolumeValue = null;
	private TextView mLblIsFullTankValue = null;
	private TextView mLblGasStationValue = null;
	private TextView mLblNotesValue = null;
	private TextView mLblFuelAvgConsumptionValue = null;
	private ImageView mImgAvgConsumptionHelp = null;

	private ViewPager mPagerRefueling = null;
	private MeasurementUnits mMeasurementUnits = null;
	/**
	 * Format pattern for every decimal shown; onActivityCreated replaces it with the pattern from
	 * MeasurementUnits.
	 */
	private String mDecimalDigits = "%.2f";

	/**
	 * Path segment 1 is the car id and segment 3, when more than three segments exist, is the
	 * refueling id. For example, segments [a, 5, b, 12] give car 5 and item 12. Ids of zero or
	 * below are left out of the bundle, so onCreate keeps its -1 defaults. A non-numeric segment
	 * makes parseLong throw.
	 */
	@Override
	public void configureFragment(Uri uri) {
		long carId = -1;
		long refuelId = -1;
		Bundle args = new Bundle();

		if(uri != null) {
			carId = Long.parseLong(uri.getPathSegments().get(1));
			if(uri.getPathSegments().size() > 3) {
				refuelId = Long.parseLong(uri.getPathSegments().get(3));
			}
		}		
		if(carId > 0) {
			args.putLong("vehicle_id", carId);
		}
		if(refuelId > 0) {
			args.putLong("item_id", refuelId);
		}
		setArguments(args);
	}

	/**
	 * Failing here means the unchecked cast to the contract in onOptionsItemSelected cannot fail
	 * later.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof IRefuelingViewFragmentContract)) {
			throw new ClassCastException(activity.toString() +
					" must implement IRefuelingViewFragmentContract");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			if(args.containsKey("vehicle_id")) mCarId = args.getLong("vehicle_id");
			if(args.containsKey("item_id")) mCurrentItemId = args.getLong("item_id");
		}
		// Without this the options menu callbacks below are not invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout._fragment_refueling_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// The car id and the page to reopen, as onPause left it, come from saved state.
			mCarId = savedInstanceState.getLong("car_id");
			// The argument value is kept as the default when the key is absent from the saved
			// bundle.
			mCurrentItemId = savedInstanceState.getLong("item_id", mCurrentItemId);
		}

		mMeasurementUnits = new MeasurementUnits(getActivity());
		mDecimalDigits = mMeasurementUnits.getNumberOfDecimalDigits();

		// Starts with no cursor; pages appear only after onLoadFinished swaps one in.
		mAdapter = new RefuelingPagerAdapter(getActivity(), null);
		mPagerRefueling = (ViewPager) getView().findViewById(R.id.pagerRefueling);
		mPagerRefueling.setAdapter(mAdapter);
		
		// The loader id and args are ignored by onCreateLoader, which always loads by mCarId.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Records the row id of the visible page so that onSaveInstanceState and the next load
		// finish return to it.
		mCurrentItemId = mAdapter.getItemId(mPagerRefueling.getCurrentItem());
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("RefuelingViewFragment", 
				"Starting to control the refueling for car with id " + mCarId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("car_id", mCarId);
		outState.putLong("item_id", mCurrentItemId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.fragment_refueling_view, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		IRefuelingViewFragmentContract contractListener = (IRefuelingViewFragmentContract)getActivity();

		switch (item.getItemId()) {
		case R.id.menu_refueling_view_add:
			contractListener.onNewRefuelingRequested(RefuelingModel.getContentUri(mCarId));
			break;
		case R.id.menu_refueling_view_edit:
			// The current page's row id is appended to the car's refueling URI, so the edit
			// request names the exact record on screen.
			long refuelId = mAdapter.getItemId(mPagerRefueling.getCurrentItem());
			contractListener.onEditRefuelingRequested(
					ContentUris.withAppendedId(RefuelingModel.getContentUri(mCarId), refuelId));
			break;
		case R.id.menu_refueling_view_delete:
			showConfirmDeleteDialog();
			break;
		case R.id.menu_refueling_view_aslist:
			contractListener.onListViewRequested(RefuelingModel.getContentUri(mCarId));			
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		RefuelingController refController = new RefuelingController(getActivity());
		// The count is queried each time the menu is prepared; edit and delete both act on the
		// current page, so they are hidden when the car has no refuelings.
		boolean hasItems = refController.getRefuelingCount(mCarId) > 0;

		menu.findItem(R.id.menu_refueling_view_delete).setVisible(hasItems);
		menu.findItem(R.id.menu_refueling_view_edit).setVisible(hasItems);
	}

	/**
	 * Float division of cost by price. For example, 100.00 / 4.00 gives 25.0, shown as "25.00"
	 * with "%.2f". A price of 0 produces Infinity (or NaN when cost is also 0), which is formatted
	 * rather than caught. The IllegalFormatException branch covers a pattern that String.format
	 * rejects.
	 */
	private void calculateFuelQuantity(Refueling refueling) {
		// Calculate the quantity of fuel in each refueling
		try {
			float cost = refueling.getCost();
			float price = refueling.getPrice();

			// Actual fuel quantity
			mVolume =  cost / price;

			// Localized fuel quantity
			String localizedVolume = String.format(mDecimalDigits,
					mVolume);

			mLblFuelVolumeValue.setText(localizedVolume);
		}
		catch(NumberFormatException ex) {
			Log.e("RefuelingViewFragment", ex.getMessage());
			Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
		}
		catch(IllegalFormatException ex) {
			Log.e("RefuelingViewFragment", ex.getMessage());
			Toast.makeText(getActivity(), "Invalid format", Toast.LENGTH_SHORT).show();			
		}
	}

	/**
	 * Writes into whichever page's views initializePageView bound last. A null refueling leaves
	 * those labels as inflated.
	 */
	private void fillData(Refueling refueling) {
		RefuelingController services = new RefuelingController(getActivity());

		if (refueling != null) {
			long refuelId = refueling.getId();
			Calendar fuelTime = Calendar.getInstance();

			// Fuel time
			fuelTime.setTime(refueling.getDate());
			// Date
			updateRefuelDate(fuelTime);

			// Mileage difference
			long previousId = services.getPreviousRefuelingId(mCarId, refuelId);
			// Shown only when a previous refueling exists and can be read back. For example,
			// mileage 10500 after 10200 yields "(300 " plus the distance unit code and ")";
			// otherwise the label keeps its layout text.
			if(previousId > 0) {
				Refueling previousRef = services.getRefuelingById(previousId, mCarId);
				if(previousRef != null) {
					int diffMileage = refueling.getMileage() - previousRef.getMileage();
					String formattedRefuelMileageDiff = 
							"(" + diffMileage + " " +
									mMeasurementUnits.getDistanceUnityCode() + ")";
					mLblRefuelMileageDiff.setText(formattedRefuelMileageDiff);
				}
			}

			// Localized cost
			String localizedCost = String.format(mDecimalDigits,
					refueling.getCost());

			// Localized fuel price per unit of volume
			String localizedPrice = String.format(mDecimalDigits,
					refueling.getPrice());

			mLblRefuelCostValue.setText(localizedCost);
			mLblFuelPriceValue.setText(localizedPrice);

			// Sets the volume label through the same format pattern; a failure there only shows a
			// toast and the remaining labels are still filled.
			calculateFuelQuantity(refueling);			
			mLblMileageValue.setText(String.valueOf(refueling.getMileage()));
			mLblIsFullTankValue.setText(refueling.isFull() ? R.string.yes : R.string.no);

			String[] fuelType = getResources().getStringArray(
					R.array.car_tab_gas_fuel_type_array);
			// getFuelType is used directly as an index into the string array, so it must fall
			// inside the array's bounds.
			mLblFueltypeValue.setText(fuelType[refueling.getFuelType()]);

			if (!TextUtils.isEmpty(refueling.getGasStation())) {
				mLblGasStationValue.setText(refueling.getGasStation());
			}
			else {
				mLblGasStationValue.setText(R.string.not_avaliable);
			}
			if (!TextUtils.isEmpty(refueling.getNotes())) {
				mLblNotesValue.setText(refueling.getNotes());
			}
			else {
				mLblNotesValue.setText(R.string.not_avaliable);
			}

			// Current MPG
			Float mpg = services.getRefuelingCurrentMPG(refueling);
			// A null result means no consumption figure is available; the help icon is then shown
			// instead of a number. Otherwise the value is converted to the European or UK Imperial
			// form when those settings are on, or shown as returned.
			if(mpg != null) {
				// European MPG
				if(mMeasurementUnits.useEuropeanMPG()) {
					mpg = mMeasurementUnits.metricToEuropeanMpg(mpg);
				}
				else if(mMeasurementUnits.useUKImperialMPG()) {
					mpg = mMeasurementUnits.getUKImperialMpg(mpg);
				}
				String localizedMPG = String.format(mDecimalDigits,
						mpg);

				mLblFuelAvgConsumptionValue.setText(localizedMPG);
				mImgAvgConsumptionHelp.setVisibility(View.GONE);
			}
			else {
				mLblFuelAvgConsumptionValue.setText(R.string.not_avaliable);
				mImgAvgConsumptionHelp.setVisibility(View.VISIBLE);
				// Listener for help icon
				mImgAvgConsumptionHelp.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						FuelConsumptionHelpDialogFragment dialog = new FuelConsumptionHelpDialogFragment();
						dialog.show(getFragmentManager(), "fuelHelpDialog");
					}
				});
			}
		}
	}

	// Delete a refuel
	private void deleteRefueling() {
		// Deletes the record on the page currently visible, using the same id lookup as the edit
		// action.
		RefuelingController services = new RefuelingController(getActivity());
		long refuelId = mAdapter.getItemId(mPagerRefueling.getCurrentItem());

		services.deleteRefueling(refuelId, mCarId);
		Toast.makeText(getActivity(), R.string.car_tab_gas_delete_text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the localized date and then a relative label from diffDayPeriods. A result of 1 picks
	 * the yesterday string, above 1 formats the plural string with the count (3 gives that string
	 * with 3), and 0 picks today. A negative result leaves the label unchanged.
	 */
	private void updateRefuelDate(Calendar fuelTime) {
		// Date
		String localizedRefuelDate = 
				DateFormat.getDateFormat(getActivity()).format(fuelTime.getTime());
		mLblRefuelDateValue.setText(localizedRefuelDate);

		// Calculate difference between dates
		ImprovedCalendar currentDate = new ImprovedCalendar(System.currentTimeMillis());
		ImprovedCalendar improvedFuelDate = new ImprovedCalendar(fuelTime.getTimeInMillis());

		long dateDiff = improvedFuelDate.diffDayPeriods(currentDate);

		if(dateDiff > 0) {
			if(dateDiff == 1) {
				mLblRefuelDateDiff.setText(getString(R.string.car_tab_view_date_diff_yesterday));
			}
			else {
				mLblRefuelDateDiff.setText(getString(R.string.car_tab_view_date_diff_plural, dateDiff));	
			}
		}
		else if(dateDiff == 0) {
			mLblRefuelDateDiff.setText(R.string.car_tab_view_date_diff_today);
		}
	}

	/**
	 * Must run before fillData for the same page, since every value label field is reassigned
	 * here.
	 */
	private void initializePageView(ViewGroup pageView) {
		// Apply all labels in page view
		initializeUOMLabels(pageView);
		// Apply all references for values labels
		mLblFueltypeValue = (TextView)pageView.findViewById(R.id.lblFuelTypeValue);
		mLblMileageValue = (TextView)pageView.findViewById(R.id.lblMileageValue);
		mLblRefuelCostValue = (TextView)pageView.findViewById(R.id.lblRefuelCostValue);
		mLblFuelPriceValue = (TextView)pageView.findViewById(R.id.lblFuelPriceValue);
		mLblFuelVolumeValue = (TextView)pageView.findViewById(R.id.lblFuelVolumeValue);
		mLblRefuelDateValue = (TextView)pageView.findViewById(R.id.lblRefuelDateValue);
		mLblRefuelDateDiff = (TextView)pageView.findViewById(R.id.lblRefuelDateDiff);
		mLblRefuelMileageDiff = (TextView)pageView.findViewById(R.id.lblRefuelMileageDiff);
		mLblIsFullTankValue = (TextView)pageView.findViewById(R.id.lblIsFullTankValue);
		mLblGasStationValue = (TextView)pageView.findViewById(R.id.lblGasStationValue);
		mLblNotesValue = (TextView)pageView.findViewById(R.id.lblNotesValue);
		mLblFuelAvgConsumptionValue = (TextView)pageView.findViewById(R.id.lblFuelAvgConsumptionValue);
		mImgAvgConsumptionHelp = (ImageView)pageView.findViewById(R.id.imgAvgConsumptionHelp);
	}
	
	/**
	 * Builds the caption labels with the current units inserted; the consumption unit is
	 * upper-cased with the default locale.
	 */
	private void initializeUOMLabels(ViewGroup pageView) {
		TextView lblFuelVolume = (TextView)pageView.findViewById(R.id.lblFuelVolume);
		lblFuelVolume.setText(getString(R.string.car_unit_fuel_volume, mMeasurementUnits.getVolumeUnity()));

		// Mileage unity of measurement
		TextView lblMileage = (TextView)pageView.findViewById(R.id.lblMileage);
		lblMileage.setText(getString(R.string.car_mileage, mMeasurementUnits.getTraveledDistanceUnity()));

		TextView lblFuelAvgConsumption = (TextView)pageView.findViewById(R.id.lblFuelAvgConsumption);
		lblFuelAvgConsumption.setText(getString(R.string.car_tab_gas_consumption_abbreviation, mMeasurementUnits.getConsumptionUnity().toUpperCase(Locale.getDefault())));
	}

	/*
	 * DIALOGS
	 */

	// Show the confirm dialog to delete
	private void showConfirmDeleteDialog() {

		// Deletion happens only on the positive button; the negative button has no listener and
		// just closes the dialog.
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.menu_delete)
		.setMessage(R.string.user_confirm)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteRefueling();
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		RefuelingController refController = new RefuelingController(getActivity());
		// Depends on mCarId being set, from arguments or saved state, before onActivityCreated
		// calls initLoader.
		return refController.getRefuelingListLoader(mCarId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// After the swap the pager is hidden when the cursor is empty. Otherwise it jumps without
		// animation to the adapter's position for the remembered id. The id is cleared so that
		// later reloads of the same loader do not move the pager back.
		mAdapter.swapCursor(data);
		// No data to be displayed
		if(data.getCount() <= 0) {
			mPagerRefueling.setVisibility(View.GONE);
		}
		else {
			mPagerRefueling.setVisibility(View.VISIBLE);
			if(mCurrentItemId > 0) {
				mPagerRefueling.setCurrentItem(mAdapter.getItemPosition(mCurrentItemId), false);
				mCurrentItemId = -1;
			}			
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, so pages no longer read from it.
		mAdapter.swapCursor(null);
	}
}
