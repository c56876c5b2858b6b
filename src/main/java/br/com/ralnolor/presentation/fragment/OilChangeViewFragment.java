/*
 * Shows one vehicle's oil change records as swipeable pages, one per cursor row, and passes add
 * and edit requests to the hosting activity through its contract interface. A URI given to
 * configureFragment becomes the fragment arguments. onCreate reads the vehicle and item ids from
 * those arguments, and saved state overrides them in onActivityCreated. onActivityCreated then
 * builds the pager, attaches the adapter and starts the loader. onLoadFinished swaps in the cursor
 * and jumps once to the remembered record. Each page the adapter builds rebinds the shared label
 * fields and fills them from its row.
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
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.OilChangeController;
import br.com.ralnolor.core.OilChange;
import br.com.ralnolor.presentation.adapter.GenericCursorPagerAdapter;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.OilChangeModel;
import br.com.ralnolor.util.ImprovedCalendar;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

public class OilChangeViewFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, IConfigurableFragment {

	/**
	 * Callbacks the host activity must implement. onAttach enforces this, and
	 * onOptionsItemSelected casts getActivity() to this type without checking again.
	 */
	public interface IOilChangeViewFragmentContract {
		public void onNewOilchangeRequested(Uri carUri);

		public void onEditOilchangeRequested(Uri carUri);
	}

	/**
	 * -1 marks an unknown vehicle. Both ids keep this default when configureFragment stored no
	 * positive value.
	 */
	private long mCarId = -1;
	/**
	 * Id of the record to show after the next load. onLoadFinished uses it once and resets it to
	 * -1, and onPause refills it from the current page.
	 */
	private long mCurrentItemId = -1;
	private OilChangePagerAdapter mAdapter = null;
	/**
	 * These labels point into whichever page initializePageView bound most recently, because each
	 * new page reassigns all of them.
	 */
	private TextView mLblChangeDateValue = null;
	private TextView mLblDateDiff = null;
	private TextView mLblChangeCostValue = null;
	private TextView mLblOilVolumeValue = null;
	private TextView mLblMileageValue = null;
	private TextView mLblNextChangeMileageValue = null;
	private TextView mLblChangeLocationValue = null;
	private ViewPager mPagerOilChange = null;
	private MeasurementUnits mMeasurementUnits = null;
	/**
	 * Format pattern for the cost value. onActivityCreated replaces it with the pattern from the
	 * unit settings.
	 */
	private String mDecimalDigits = "%.2f";

	@Override
	public void configureFragment(Uri uri) {
		long carId = -1;
		long oilchangeId = -1;
		// Positions of the vehicle and oil change ids in the URI path
		final int VEHICLE_ID = 1;
		final int OILCHANGE_ID = 3;

		Bundle args = new Bundle();
		if (uri != null) {
			// parseLong throws NumberFormatException on a non-numeric segment, and get throws
			// IndexOutOfBoundsException when the path has fewer than two segments.
			carId = Long.parseLong(uri.getPathSegments().get(VEHICLE_ID));
			if (uri.getPathSegments().size() > OILCHANGE_ID)
				oilchangeId = Long.parseLong(uri.getPathSegments().get(
						OILCHANGE_ID));
		}

		// Only positive ids are stored. A zero or negative id leaves the key absent, so onCreate
		// keeps the -1 default.
		if (carId > 0)
			args.putLong("vehicle_id", carId);
		if (oilchangeId > 0)
			args.putLong("item_id", oilchangeId);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Failing here at attach time means the later casts in onOptionsItemSelected cannot fail.
		if (!(activity instanceof IOilChangeViewFragmentContract)) {
			throw new ClassCastException(activity.toString()
					+ "must implement IOilChangeViewFragmentContract");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("vehicle_id"))
				mCarId = args.getLong("vehicle_id");
			if (args.containsKey("item_id"))
				mCurrentItemId = args.getLong("item_id");
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout._fragment_oilchange_view,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// getLong without a default returns 0 when "car_id" is missing. The item id falls back
			// to the value read from the arguments.
			mCarId = savedInstanceState.getLong("car_id");
			mCurrentItemId = savedInstanceState.getLong("item_id", mCurrentItemId);
		}

		// This must run before the adapter builds pages, because initializeUOMLabels and fillData
		// read mMeasurementUnits and mDecimalDigits.
		mMeasurementUnits = new MeasurementUnits(getActivity());
		mDecimalDigits = mMeasurementUnits.getNumberOfDecimalDigits();

		mAdapter = new OilChangePagerAdapter(getActivity(), null);
		mPagerOilChange = (ViewPager) getView().findViewById(R.id.pagerOilChange);
		mPagerOilChange.setAdapter(mAdapter);
		// onCreateLoader ignores both the loader id and the args, so the query depends only on
		// mCarId.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Remember the displayed item so it can be restored after reloading
		mCurrentItemId = mAdapter.getItemId(mPagerOilChange.getCurrentItem());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("OilChangeViewFragment", "Starting to control the oil change for car with id "
				+ mCarId);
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
		inflater.inflate(R.menu.fragment_oilchange_view, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		IOilChangeViewFragmentContract contractListener = (IOilChangeViewFragmentContract) getActivity();
		switch (item.getItemId()) {
			case R.id.menu_oilchange_view_add:
				contractListener.onNewOilchangeRequested(OilChangeModel
					.getContentUri(mCarId));
				break;
			case R.id.menu_oilchange_view_edit:
				// Maps the pager's current position to that row's id through the adapter, which
				// gives the id appended to the edit URI.
				long id = mAdapter.getItemId(mPagerOilChange
						.getCurrentItem());

				contractListener.onEditOilchangeRequested(ContentUris.withAppendedId(OilChangeModel
					.getContentUri(mCarId), id));
				break;
			case R.id.menu_oilchange_view_delete:
				showConfirmDeleteDialog();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The record count is queried on every menu preparation. Edit and delete are hidden while
		// the vehicle has no records, but add stays visible.
		OilChangeController oilController = new OilChangeController(getActivity());

		boolean showOptions = (oilController
				.getOilChangeCount(mCarId) > 0);

		menu.findItem(R.id.menu_oilchange_view_delete).setVisible(showOptions);
		menu.findItem(R.id.menu_oilchange_view_edit).setVisible(showOptions);
	}

	/**
	 * A null record leaves the labels unchanged.
	 */
	private void fillData(OilChange oilchange) {
		if (oilchange != null) {
			Calendar date = Calendar.getInstance();
			date.setTime(oilchange.getDate());
			updateOilchangeDate(date);

			String cost = String.format(mDecimalDigits, oilchange.getCost());
			mLblChangeCostValue.setText(cost);

			// Volume always shows one decimal place, so 4.25 is formatted as 4.3 with the locale's
			// decimal separator.
			String volume = String.format("%.1f", oilchange.getVolume());
			mLblOilVolumeValue.setText(volume);

			mLblMileageValue.setText(String.valueOf(oilchange.getMileage()));
			mLblNextChangeMileageValue.setText(String.valueOf(oilchange
					.getNextChange()));											
			mLblChangeLocationValue.setText(oilchange.getChangeLocation());
		}
	}

	private void deleteOilchange() {
		OilChangeController controller = new OilChangeController(getActivity());
		
		// The record deleted is the one on the page currently shown, read when the user confirms.
		long oilchangeId = mAdapter.getItemId(mPagerOilChange
				.getCurrentItem());

		controller.deleteOilChange(oilchangeId, mCarId);

		Toast.makeText(getActivity(), R.string.car_tab_oil_delete_text,
				Toast.LENGTH_LONG).show();
	}

	private void updateOilchangeDate(Calendar oilchangeDate) {
		String date = DateFormat.getDateFormat(getActivity()).format(
				oilchangeDate.getTime());

		mLblChangeDateValue.setText(date);

		ImprovedCalendar today = new ImprovedCalendar(System.currentTimeMillis());
		ImprovedCalendar changeDate = new ImprovedCalendar(
				oilchangeDate.getTimeInMillis());

		// A diff of 1 selects the yesterday text. A diff of 3 fills the plural text with 3, and 0
		// selects the today text. A negative diff leaves the label as it was.
		long diff = changeDate.diffDayPeriods(today);
		if (diff > 0) {
			if (diff == 1) {
				mLblDateDiff
						.setText(getString(R.string.car_tab_view_date_diff_yesterday));
			} else {
				mLblDateDiff.setText(getString(
						R.string.car_tab_view_date_diff_plural, diff));
			}
		} else if (diff == 0) {
			mLblDateDiff
					.setText(R.string.car_tab_view_date_diff_today);
		}
	}

	private void initializePageView(ViewGroup page) {
		// Unit captions are set before the value labels are looked up, so each page shows units
		// from the current settings.
		initializeUOMLabels(page);

		mLblChangeDateValue = (TextView) page
				.findViewById(R.id.lblChangeDateValue);
		
		mLblDateDiff = (TextView) page
				.findViewById(R.id.lblDateDiff);
		
		mLblChangeCostValue = (TextView) page
				.findViewById(R.id.lblChangeCostValue);
		mLblOilVolumeValue = (TextView) page
				.findViewById(R.id.lblOilVolumeValue);
		mLblMileageValue = (TextView) page.findViewById(R.id.lblMileageValue);
		mLblNextChangeMileageValue = (TextView) page
				.findViewById(R.id.lblNextChangeMileageValue);
		mLblChangeLocationValue = (TextView) page
				.findViewById(R.id.lblChangeLocationValue);
	}

	private void initializeUOMLabels(ViewGroup page) {
		TextView lblOilVolume = (TextView) page.findViewById(R.id.lblOilVolume);
		lblOilVolume.setText(getString(R.string.car_unit_oil_volume,
				mMeasurementUnits.getOilVolumeUnity()));
		
		TextView lblMileage = (TextView) page.findViewById(R.id.lblMileage);
		lblMileage.setText(getString(R.string.car_mileage,
				mMeasurementUnits.getTraveledDistanceUnity()));
	}

	private void showConfirmDeleteDialog() {
		// deleteOilchange runs only from the positive button. The negative button just dismisses
		// the dialog.
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.menu_delete)
				.setMessage(R.string.user_confirm)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteOilchange();
							}
						}).setNegativeButton(R.string.no, null).show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		OilChangeController oilController = new OilChangeController(getActivity());
		return oilController.getOilChangeListLoader(mCarId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The cursor is swapped in before checking the count, so the adapter always reflects the
		// newest data, even when it is empty and the pager gets hidden.
		mAdapter.swapCursor(data);
		if (data.getCount() <= 0)
			mPagerOilChange.setVisibility(View.GONE);
		else {
			mPagerOilChange.setVisibility(View.VISIBLE);
			// If mCurrentItemId is 9, the pager jumps without animation to the position of row 9.
			// Resetting the id to -1 keeps later reloads from jumping back there.
			if (mCurrentItemId > 0) {
				mPagerOilChange.setCurrentItem(
						mAdapter.getItemPosition(mCurrentItemId), false);

				mCurrentItemId = -1;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's cursor when the loader's data becomes invalid.
		mAdapter.swapCursor(null);
	}

	/**
	 * Inflates the page layout for each cursor row and binds that row through the fragment's
	 * shared label fields.
	 */
	private class OilChangePagerAdapter extends GenericCursorPagerAdapter {

		public OilChangePagerAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public int getItemResource() {
			return R.layout._fragment_oilchange_view_page;
		}

		@Override
		public void initializeItemView(ViewGroup pageView, Cursor cursor) {
			initializePageView(pageView);

			// Converts the cursor's current row into an OilChange, which fillData then writes into
			// the labels bound just above.
			OilChange oilchange = OilChangeController.fillOilChange(cursor);

			fillData(oilchange);
		}

	}
}
