/*
 * Shows five small charts of one vehicle's refuelings for a chosen period, and lets the user step
 * through named periods with previous and next buttons. configureFragment puts the vehicle id into
 * the arguments, onCreate reads it back, and onActivityCreated finds the views, creates the
 * controllers and wires the buttons. onResume and each button click call fillData, which either
 * opens the custom-period dialog or calls buildCharts. buildCharts loads the period's refuelings
 * once and gives each chart builder its own copy; each builder makes its chart in an AsyncTask and
 * puts it into its container on the UI thread.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.controller.SummaryController;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.presentation.chart.FuelCPDChart;
import br.com.ralnolor.presentation.chart.FuelConsumptionByStationChart;
import br.com.ralnolor.presentation.chart.FuelConsumptionChart;
import br.com.ralnolor.presentation.chart.FuelDistributionChart;
import br.com.ralnolor.presentation.chart.FuelPriceChart;
import br.com.ralnolor.presentation.chart.core.ChartBase;
import br.com.ralnolor.presentation.fragment.dialog.SummaryCustomPeriodDialogFragment;
import br.com.ralnolor.pro.R;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * mCarId stays null when neither the arguments nor the saved state carry an id, and it is passed
 * as null to the controller queries.
 */
public class ChartGalleryViewFragment extends SherlockFragment implements IConfigurableFragment {

	// ---------------------------------------------------------
	// Fields
	// ---------------------------------------------------------
	
	private Long mCarId = null;
	/**
	 * Indexes both the car_tab_smr_period_names array and the controller's date boundaries; it
	 * starts at 0, the first entry.
	 */
	private int mCurrentPeriodIdx = 0;
	/**
	 * Only the custom-period listener sets these two dates, so they stay null until the dialog
	 * reports a period, and they keep their values for later custom selections.
	 */
	private Date mStartDate = null;
	private Date mEndDate = null;
	
	// Graphic elements
	private ImageView mBtnPrevPeriod = null;
	private ImageView mBtnNextPeriod = null;
	private TextView mLblCurrentPeriod = null;
	
	/**
	 * These containers stay null until onActivityCreated, so each chart callback checks its
	 * container before use.
	 */
	private FrameLayout fuelConsumptionChartContainer = null;
	private FrameLayout fuelCPDChartContainer = null;
	private FrameLayout fuelPriceChartContainer = null;
	private FrameLayout fuelConsumptionByStationChartContainer = null;
	private FrameLayout fuelDistributionChartContainer = null;
	
	// Controllers
	private SummaryController mSummaryController = null;
	/**
	 * Both controllers are created in onActivityCreated; buildCharts needs them, which holds
	 * because onResume and the buttons only run after that.
	 */
	private RefuelingController mRefuelingController = null;
	
	// ---------------------------------------------------------
	// Listeners
	// ---------------------------------------------------------

	private SummaryCustomPeriodDialogFragment.ISummaryCustomPeriodDialogFragmentListener mCustomPeriodlistener = new SummaryCustomPeriodDialogFragment.ISummaryCustomPeriodDialogFragmentListener() {

		@Override
		public void onPeriodSet(DialogFragment dialog, Calendar start, Calendar end) {
			// Each bound is replaced only when it is not null, so a dialog that returns one end
			// keeps the other end from an earlier choice.
			if (start != null) {
				mStartDate = start.getTime();
			}
			if (end != null) {
				mEndDate = end.getTime();
			}
			// Calls buildCharts rather than fillData, because fillData would open the dialog again
			// while the index is still 7.
			buildCharts();
		}

	};
	
	
	// ---------------------------------------------------------
	// Fragment life cycle
	// ---------------------------------------------------------

	@Override
	public void configureFragment(Uri root) {
		// The second path segment is read as the id: a path such as /x/12 gives segments [x, 12]
		// and id 12; a segment that is not a number throws NumberFormatException.
		long id = -1;
		Bundle args = new Bundle();
		if (root != null) {
			id = Long.parseLong(root.getPathSegments().get(1));
		}
		// An id of 0 or less is not stored, so onCreate finds no key and mCarId stays null.
		if (id > 0) {
			args.putLong("vehicle_id", id);
		}
	
		// The arguments are replaced even when empty, which drops any id set before.
		setArguments(args);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments or no vehicle_id key, mCarId keeps its current value.
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("vehicle_id")) {
				mCarId = args.getLong("vehicle_id");
			}
		}
		
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout._fragment_chart_gallery_view,
				container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A saved id is read after onCreate, so after the fragment is recreated it takes
		// precedence over the id in the arguments.
		if (savedInstanceState != null && savedInstanceState.containsKey("_id")) {
			mCarId = savedInstanceState.getLong("_id");
		}
		
		// Controllers
		mSummaryController = new SummaryController(getActivity());
		mRefuelingController = new RefuelingController(getActivity());
		
		fuelConsumptionChartContainer = (FrameLayout) getView().findViewById(R.id.fuelConsumptionChartContainer);
		fuelCPDChartContainer = (FrameLayout) getView().findViewById(R.id.fuelCPDChartContainer);
		fuelPriceChartContainer = (FrameLayout) getView().findViewById(R.id.fuelPriceChartContainer);
		fuelConsumptionByStationChartContainer = (FrameLayout) getView().findViewById(R.id.fuelConsumptionByStationChartContainer);
		fuelDistributionChartContainer = (FrameLayout) getView().findViewById(R.id.fuelDistributionChartContainer);
		
		/* Prepare Period Toggle */
		mBtnPrevPeriod = (ImageView) getView().findViewById(R.id.btnPrevPeriod);
		mBtnNextPeriod = (ImageView) getView().findViewById(R.id.btnNextPeriod);

		mLblCurrentPeriod = (TextView) getView().findViewById(R.id.lblCurrentPeriod);
		mLblCurrentPeriod.setText(getResources().getStringArray(R.array.car_tab_smr_period_names)[mCurrentPeriodIdx]);
		
		// getNextPeriodIndex changes mCurrentPeriodIdx before the label is set, so the label and
		// fillData both use the new period.
		mBtnNextPeriod.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				mLblCurrentPeriod.setText(getResources().getStringArray(R.array.car_tab_smr_period_names)[getNextPeriodIndex()]);
				fillData();
			}
		});
		
		mBtnPrevPeriod.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				mLblCurrentPeriod.setText(getResources().getStringArray(R.array.car_tab_smr_period_names)[getPreviousPeriodIndex()]);
				fillData();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The charts reload on every resume; when the custom period is selected this opens the
		// dialog again.
		fillData();
	}
	
	/* Decide which data to load */
	private void fillData() {
		// For the custom range nothing is loaded here; the charts are built only when the dialog
		// calls onPeriodSet.
		if (mCurrentPeriodIdx == 7) { // Custom Range
		    
		    // Create the dialog and show it
		    DialogFragment dialog = SummaryCustomPeriodDialogFragment.newInstance(mCustomPeriodlistener);
		    dialog.show(getFragmentManager(), "customPeriodDialog");
		} else {
		    buildCharts();
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCarId != null) {
			outState.putLong("_id", mCarId);
		}
	}
	
	/* Handlers to Period Buttons */
	private int getNextPeriodIndex() {
		// The index wraps around: with 8 period names, 7 + 1 = 8 and 8 % 8 = 0, back to the first
		// period.
		int max = getResources().getStringArray(R.array.car_tab_smr_period_names).length;
		mCurrentPeriodIdx = (mCurrentPeriodIdx + 1) % max;
		return mCurrentPeriodIdx;
	}
	
	private int getPreviousPeriodIndex() {
	    int max = getResources().getStringArray(R.array.car_tab_smr_period_names).length;
		// Stepping back from 0 gives -1, which wraps to max - 1, for example 7 when there are 8
		// names.
		mCurrentPeriodIdx--;
		if (mCurrentPeriodIdx < 0)
			mCurrentPeriodIdx = max - 1;
	
		return mCurrentPeriodIdx;
	}
	
	private void buildCharts() {
		// Loading refuelings
		List<Refueling> refuelingList = null;
		// For the custom range this array is passed on unchanged, holding whatever dates the
		// dialog set; otherwise the controller's boundaries replace it, so the CPD chart gets the
		// same range the query used.
		Date[] range = new Date[]{ mStartDate, mEndDate };
		if (mCurrentPeriodIdx == 7) {
		    refuelingList = mRefuelingController.getRefuelingsByPeriod(mCarId, new Date[]{ mStartDate, mEndDate });
		} else {
		    range = mSummaryController.getDateBoundariesByPeriod(mCurrentPeriodIdx);
    		refuelingList = mRefuelingController.getRefuelingsByPeriod(mCarId, range);
		}
		
		// Each builder gets its own copy of the list, so a change one chart makes to its list does
		// not reach the others. Only the list is copied; the Refueling objects are still shared.
		// The controller must return a non-null list, because the ArrayList copy constructor
		// throws on null.
		buildFuelCPDChart(new ArrayList<Refueling>(refuelingList), range);
		buildFuelConsumptionChart(new ArrayList<Refueling>(refuelingList));
		buildFuelPrice(new ArrayList<Refueling>(refuelingList));
		buildFuelConsumptionByStationChart(new ArrayList<Refueling>(refuelingList));
		buildFuelDistributionChart(new ArrayList<Refueling>(refuelingList));
	}

	private void buildFuelDistributionChart(final List<Refueling> refuelingList) {
		// Taken here, on the UI thread: the fragment may be detached by the time the task runs.
		final Context context = getActivity();
		// The chart is built in doInBackground, off the UI thread; onPostExecute then runs on the
		// UI thread, where views may be changed.
		new AsyncTask<Void, Void, ChartBase>() {
			
			@Override
			protected ChartBase doInBackground(Void... params) {
				Log.d(ChartGalleryViewFragment.class.getSimpleName(), "Loading FuelDistributionChart...");
				return new FuelDistributionChart(context, ChartBase.ChartSize.MINI, refuelingList);
			}
			
			@Override
			protected void onPostExecute(ChartBase result) {
				super.onPostExecute(result);
				// isAdded skips the update when the fragment was detached while the task ran.
				// removeAllViews before addView makes each run replace the previous chart instead
				// of adding another one.
				if (fuelDistributionChartContainer != null && isAdded()) {
					fuelDistributionChartContainer.removeAllViews();
					fuelDistributionChartContainer.addView(result.getChartView(), new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
				}
				Log.d(ChartGalleryViewFragment.class.getSimpleName(), "Finished FuelDistributionChart...");
			}
		}.execute();
	}

	/**
	 * Works the same way as the distribution chart: build off the UI thread, then swap it into its
	 * own container.
	 */
	private void buildFuelConsumptionByStationChart(final List<Refueling> refuelingList) {
		final Context context = getActivity();
		new AsyncTask<Void, Void, ChartBase>() {
			
			@Override
			protected ChartBase doInBackground(Void... params) {
				Log.d(ChartGalleryViewFragment.class.getSimpleName(), "Loading FuelConsumptionByStationChart...");
				return new FuelConsumptionByStationChart(context, ChartBase.ChartSize.MINI, refuelingList);
			}
			
			@Override
			protected void onPostExecute(ChartBase result) {
				super.onPostExecute(result);
				if (fuelConsumptionByStationChartContainer != null && isAdded()) {
					fuelConsumptionByStationChartContainer.removeAllViews();
					fuelConsumptionByStationChartContainer.addView(result.getChartView(), new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
						
				}
				Log.d(ChartGalleryViewFragment.class.getSimpleName(), "Finished FuelConsumptionByStationChart...");
			}
		}.execute();
	}

	/**
	 * Same flow for the price chart, which uses its own container so it does not clash with the
	 * other four charts.
	 */
	private void buildFuelPrice(final List<Refueling> refuelingList) {
		final Context context = getActivity();
		new AsyncTask<Void, Void, ChartBase>() {
			
			@Override
			protected ChartBase doInBackground(Void... params) {
				Log.d(ChartGalleryViewFragment.class.getSimpleName(), "Loading FuelPriceChart...");
				return new FuelPriceChart(context, ChartBase.ChartSize.MINI, refuelingList);
			}
			
			@Override
			protected void onPostExecute(ChartBase result) {
				super.onPostExecute(result);
				if (fuelPriceChartContainer != null && isAdded()) {
					fuelPriceChartContainer.removeAllViews();
					fuelPriceChartContainer.addView(result.getChartView(), new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
				}
				Log.d(ChartGalleryViewFragment.class.getSimpleName(), "Finished FuelPriceChart...");
			}
		}.execute();
	}

	/**
	 * range is the array from buildCharts. mCarId and mRefuelingController are read when the task
	 * runs, not when it is created, so they hold the fragment's values at that time.
	 */
	private void buildFuelCPDChart(final List<Refueling> refuelingList, final Date[] range) {
		final Context context = getActivity();
		new AsyncTask<Void, Void, ChartBase>() {
			
			@Override
			protected ChartBase doInBackground(Void... params) {
				Log.d(ChartGalleryViewFragment.class.getSimpleName(), "Loading FuelCPDChart...");
				// Unlike the other charts, this one takes statistics computed from the car id, the
				// list and the period's start and end dates, not the list itself.
				return new FuelCPDChart(context, ChartBase.ChartSize.MINI, mRefuelingController.buildRefuelingStatistics(mCarId, refuelingList, range));
			}
			
			@Override
			protected void onPostExecute(ChartBase result) {
				super.onPostExecute(result);
				// The chart only reaches the screen when its container exists and the fragment is
				// still added; otherwise the result is dropped and only the log line runs.
				if (fuelCPDChartContainer != null && isAdded()) {
					fuelCPDChartContainer.removeAllViews();
					fuelCPDChartContainer.addView(result.getChartView(), new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
				}
				Log.d(ChartGalleryViewFragment.class.getSimpleName(), "Finished FuelCPDChart...");
			}
		}.execute();
	}

	/**
	 * The consumption chart is built from its own copy of the list, in the same order of steps as
	 * the charts above.
	 */
	private void buildFuelConsumptionChart(final List<Refueling> refuelingList) {
		final Context context = getActivity();
		new AsyncTask<Void, Void, ChartBase>() {
			
			@Override
			protected ChartBase doInBackground(Void... params) {
				Log.d(ChartGalleryViewFragment.class.getSimpleName(), "Loading FuelConsumptionChart...");
				return new FuelConsumptionChart(context, ChartBase.ChartSize.MINI, refuelingList);
			}
			
			@Override
			protected void onPostExecute(ChartBase result) {
				super.onPostExecute(result);
				if (fuelConsumptionChartContainer != null && isAdded()) {
					fuelConsumptionChartContainer.removeAllViews();
					fuelConsumptionChartContainer.addView(result.getChartView(), new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
					
				}
				Log.d(ChartGalleryViewFragment.class.getSimpleName(), "Finished FuelConsumptionChart...");
			}
		}.execute();
	}

}
