/*
 * Shows a spending and fuel summary for one car over a selectable period, filling labels,
 * per-fuel-type statistic rows and a consumption chart. The car id arrives through
 * configureFragment as a fragment argument and is read in onCreate. onActivityCreated may replace
 * it with the saved "_id"; it also binds every view and wires the period arrows. Each onResume or
 * arrow click calls fillData, which either opens the custom period dialog or starts
 * BuildSummaryTask; the dialog's listener stores the chosen dates and starts the same task. The
 * task builds a Summary off the UI thread into mSummaryData, and its onPostExecute renders it
 * through updateResultsInUi, createRefuelStatisticsItem and buildCharts, with period index 7
 * selecting the custom dates throughout.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ralnolor.controller.CarController;
import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.controller.SummaryController;
import br.com.ralnolor.core.Car;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.core.Summary;
import br.com.ralnolor.presentation.chart.FuelConsumptionChart;
import br.com.ralnolor.presentation.chart.core.ChartBase;
import br.com.ralnolor.presentation.fragment.dialog.SimpleProgressDialogFragment;
import br.com.ralnolor.presentation.fragment.dialog.SummaryCustomPeriodDialogFragment;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the car summary
 */
public class SummaryViewFragment extends SherlockFragment implements IConfigurableFragment {

	// /////////////////////////////////////////////////////////
	// Fields
	// /////////////////////////////////////////////////////////

	private Long mCarId = null;

	/**
	 * These header labels, like the other view fields below, stay null until onActivityCreated
	 * binds them, so fillData and updateResultsInUi must not run before that.
	 */
	private TextView mLblCarBrand = null;
	private TextView mLblCarModel = null;
	private TextView mLblCarTag = null;

	private TextView mLblMileageDeltaValue = null;
	private TextView mLblTotalMoneySpentValue = null;
	private TextView mlblCarCostDistanceValue = null;

	private TextView mLblFuelTotalCostValue = null;
	private TextView mLblFuelTotalVolumeValue = null;
	private TextView mLblFuelAvgConsumptionValue = null;
	private TextView mLblFuelFrequencyValue = null;
	private TextView mLblFuelMonthlyVolumeValue = null;

	private ViewGroup mRefuelStatContainer = null;
	private ViewGroup mRefuelChartContainer = null;

	private TextView mLblOilTotalCostValue = null;
	private TextView mLblOilTotalVolumeValue = null;
	private TextView mLblOilPriceAverageValue = null;
	private TextView mLblMaintenanceTotalCostValue = null;
	private TextView mLblMaintenanceFrequencyValue = null;
	private TextView mLblExpenseTotalCostValue = null;
	private TextView mLblExpenseFrequencyValue = null;
	private TextView mLblInsuranceTotalCostValue = null;
	private TextView mLblInsuranceLastDueDateValue = null;

	private ImageView mBtnPrevPeriod = null;
	private ImageView mBtnNextPeriod = null;
	private TextView mLblCurrentPeriod = null;
	/**
	 * Index into the period names array; it starts at 0 and only the two period index helpers
	 * change it. The value 7 routes every step to the custom start and end dates instead of a
	 * predefined period.
	 */
	private int mCurrentPeriodIdx = 0;

	/**
	 * Bounds chosen in the custom period dialog; they are read only while the period index is 7
	 * and keep their last values when the dialog reports a null date.
	 */
	private Date mStartDate = null;
	private Date mEndDate = null;

	private MeasurementUnits mMeasurementUnits = null;
	/**
	 * A format pattern, not a count: it is passed straight to String.format for most fuel figures,
	 * and onActivityCreated replaces it with the measurement units' pattern.
	 */
	private String mRefuelingDecimalDigits = "%.2f";

	/**
	 * BuildSummaryTask writes this on its worker thread and onPostExecute reads it on the UI
	 * thread; it is null until the first task finishes, and then updateResultsInUi leaves the
	 * screen untouched.
	 */
	private Summary mSummaryData = null;

	/**
	 * Read from the preferences on each onActivityCreated; it decides whether insurance counts
	 * toward the car's total and per-distance cost.
	 */
	private boolean mIncludeInsurance = true;

	// /////////////////////////////////////////////////////////
	// Event Handlers
	// /////////////////////////////////////////////////////////

	private SummaryCustomPeriodDialogFragment.ISummaryCustomPeriodDialogFragmentListener mCustomPeriodlistener = new SummaryCustomPeriodDialogFragment.ISummaryCustomPeriodDialogFragmentListener() {

		// Called when the user confirms the custom period dialog that fillData opened for index 7.
		@Override
		public void onPeriodSet(DialogFragment dialog, Calendar startDate, Calendar endDate) {

			// A null bound leaves the previous date in place rather than clearing it.
			if (startDate != null) {
				mStartDate = startDate.getTime();
			}

			if (endDate != null) {
				mEndDate = endDate.getTime();
			}

			// Runs the summary build in a background thread
			BuildSummaryTask task = new BuildSummaryTask();
			// A new task is created for each confirmation, since an AsyncTask instance can only be
			// executed once.
			task.execute();
		}
	};

	// /////////////////////////////////////////////////////////
	// IConfigurableFragment Implementation
	// /////////////////////////////////////////////////////////

	@Override
	public void configureFragment(Uri data) {

		// Sets the arguments
		long vehicle_id = -1;
		// An empty bundle is still set when no usable id is found, so onCreate sees arguments
		// without the "vehicle_id" key and mCarId stays null.
		Bundle args = new Bundle();

		if (data != null) {

			// The id comes from the second path segment, so the URI must have at least two
			// segments and that segment must parse as a long; for a path like /cars/42 the id is
			// 42.
			vehicle_id = Long.parseLong(data.getPathSegments().get(1));
		}

		// Sets the arguments
		if (vehicle_id > 0) {

			// Only positive ids are stored; zero and negative values, including the -1 default,
			// leave the argument out.
			args.putLong("vehicle_id", vehicle_id);
		}

		// Arguments can only be set before the fragment is added, so this must run right after the
		// fragment is constructed.
		setArguments(args);
	}

	// /////////////////////////////////////////////////////////
	// Remaining methods
	// /////////////////////////////////////////////////////////

	@Override
	public void onAttach(Activity activity) {

		// Only delegates to the superclass.
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Arguments come from configureFragment; a saved "_id" restored later in onActivityCreated
		// takes precedence over this value.
		Bundle args = getArguments();

		if (args != null && args.containsKey("vehicle_id")) {

			mCarId = args.getLong("vehicle_id");
		}

		// The summary adds no action bar items.
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The framework attaches the returned view itself, so view lookups wait until
		// onActivityCreated, when getView returns this layout.
		return inflater.inflate(R.layout._fragment_summary_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Insurance is included when the preference has never been set.
		mIncludeInsurance = prefs.getBoolean("prefIncludeInsuranceSummary", true);

		// Gets measurement unities
		mMeasurementUnits = new MeasurementUnits(getActivity());
		// Must happen before initializeUOMLabels, which reads mMeasurementUnits to build the unit
		// labels.
		mRefuelingDecimalDigits = mMeasurementUnits.getNumberOfDecimalDigits();

		// Initializes labels
		initializeUOMLabels();

		// Restores the car id
		if (savedInstanceState != null && savedInstanceState.containsKey("_id")) {

			// Restores the id written in onSaveInstanceState, overriding the argument read in
			// onCreate.
			mCarId = savedInstanceState.getLong("_id");
		}

		mLblCarBrand = (TextView) getView().findViewById(R.id.lblCarBrand);
		mLblCarModel = (TextView) getView().findViewById(R.id.lblCarModel);
		mLblCarTag = (TextView) getView().findViewById(R.id.lblCarTag);

		mLblMileageDeltaValue = (TextView) getView().findViewById(R.id.lblCarMileageDeltaValue);
		mLblTotalMoneySpentValue = (TextView) getView().findViewById(R.id.lblCarTotalMoneySpentValue);
		mlblCarCostDistanceValue = (TextView) getView().findViewById(R.id.lblCarCostDistanceValue);

		mLblFuelTotalCostValue = (TextView) getView().findViewById(R.id.lblFuelTotalCostValue);
		mLblFuelTotalVolumeValue = (TextView) getView().findViewById(R.id.lblFuelTotalVolumeValue);
		mLblFuelAvgConsumptionValue = (TextView) getView().findViewById(R.id.lblFuelAvgConsumptionValue);
		mLblFuelFrequencyValue = (TextView) getView().findViewById(R.id.lblFuelFrequencyValue);
		mLblFuelMonthlyVolumeValue = (TextView) getView().findViewById(R.id.lblFuelMonthlyVolumeValue);

		mRefuelStatContainer = (ViewGroup) getView().findViewById(R.id.refuelStatContainer);
		mRefuelChartContainer = (ViewGroup) getView().findViewById(R.id.refuelChartContainer);

		mLblOilTotalCostValue = (TextView) getView().findViewById(R.id.lblOilTotalCostValue);
		mLblOilTotalVolumeValue = (TextView) getView().findViewById(R.id.lblOilTotalVolumeValue);
		mLblOilPriceAverageValue = (TextView) getView().findViewById(R.id.lblOilCostAverageValue);
		mLblMaintenanceTotalCostValue = (TextView) getView().findViewById(R.id.lblMaintenanceTotalCostValue);
		mLblMaintenanceFrequencyValue = (TextView) getView().findViewById(R.id.lblMaintenanceFrequencyValue);
		mLblExpenseTotalCostValue = (TextView) getView().findViewById(R.id.lblExpenseTotalCostValue);
		mLblExpenseFrequencyValue = (TextView) getView().findViewById(R.id.lblExpenseFrequencyValue);
		mLblInsuranceTotalCostValue = (TextView) getView().findViewById(R.id.lblInsuranceTotalCostValue);
		mLblInsuranceLastDueDateValue = (TextView) getView().findViewById(R.id.lblInsuranceLastDueDateValue);

		mBtnPrevPeriod = (ImageView) getView().findViewById(R.id.btnPrevPeriod);
		mBtnNextPeriod = (ImageView) getView().findViewById(R.id.btnNextPeriod);
		mLblCurrentPeriod = (TextView) getView().findViewById(R.id.lblCurrentPeriod);

		// Shows the default period
		mLblCurrentPeriod.setText(getResources().getStringArray(R.array.car_tab_smr_period_names)[mCurrentPeriodIdx]);

		// Period navigation
		mBtnNextPeriod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// getNextPeriodIndex both advances mCurrentPeriodIdx and returns it, so fillData
				// below already sees the new period.
				mLblCurrentPeriod.setText(getResources().getStringArray(R.array.car_tab_smr_period_names)[getNextPeriodIndex()]);
				fillData();
			}
		});

		mBtnPrevPeriod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mLblCurrentPeriod.setText(getResources().getStringArray(R.array.car_tab_smr_period_names)[getPreviousPeriodIndex()]);
				// Mirrors the next arrow but steps backwards, wrapping from the first period to
				// the last.
				fillData();
			}
		});
	}

	@Override
	public void onResume() {

		super.onResume();
		// Refreshes on every resume, so returning to the screen rebuilds the summary; with index 7
		// this also reopens the custom period dialog.
		fillData();
	}

	// /////////////////////////////////////////////////////////
	// Event Handlers
	// /////////////////////////////////////////////////////////

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (mCarId != null) {
			// Stored under "_id", the key onActivityCreated looks for; nothing is written when no
			// car was configured.
			outState.putLong("_id", mCarId);
		}
	}

	// /////////////////////////////////////////////////////////
	// Helpers
	// /////////////////////////////////////////////////////////

	/**
	 * Fill data
	 */
	private void fillData() {

		// Car info
		if (mCarId != null) {

			// Without a car id fillData does nothing at all. Car details load synchronously on the
			// UI thread, before any summary task starts.
			CarController carServices = new CarController(getActivity());

			// Load basic car data
			Car car = carServices.getCarById(mCarId);

			// An unknown id leaves the header labels unchanged while the summary is still built.
			if (car != null) {

				mLblCarBrand.setText(car.getBrand());
				mLblCarModel.setText(car.getModel());
				mLblCarTag.setText(car.getTag());
			}

			// Custom period
			if (mCurrentPeriodIdx == 7) {

				// No task runs here for the custom period; the listener starts it once the dates
				// are confirmed.
				SummaryCustomPeriodDialogFragment customPeriodDialog = SummaryCustomPeriodDialogFragment.newInstance(mCustomPeriodlistener);
				customPeriodDialog.show(getFragmentManager(), "customPeriodDialog");
			}
			// Predefined period
			else {

				// Runs the summary build in a background thread
				BuildSummaryTask task = new BuildSummaryTask();
				// Builds for the predefined period currently held in mCurrentPeriodIdx.
				task.execute();
			}
		}
	}

	/**
	 * Shows the built summary data in the UI
	 */
	private void updateResultsInUi() {

		// Runs on the UI thread from onPostExecute; a null summary keeps the previous values on
		// screen.
		if (mSummaryData != null) {

			// Car
			float totalMoneySpent = mSummaryData.getCarMoneySpent(mIncludeInsurance);

			mLblMileageDeltaValue.setText(String.valueOf(mSummaryData.getCarMileageDelta()));

			String moneyFormat = "%.2f";

			if (totalMoneySpent > 1000) {
				// Totals above 1000 drop their decimals: 1234.567 shows as "1235", while 999.5
				// stays "999.50". String.format uses the default locale, so the decimal separator
				// follows the device.
				moneyFormat = "%.0f";
			}

			String localizedCarMoneySpent = String.format(moneyFormat, totalMoneySpent);
			mLblTotalMoneySpentValue.setText(localizedCarMoneySpent);

			// Cost per distance
			float costPerDistance = 0;

			// Guards the division: a period with no distance shows 0. Otherwise, for example, 150
			// spent over 300 units of distance gives 0.5, shown as "0.50" with a two-decimal
			// pattern.
			if (mSummaryData.getCarMileageDelta() > 0) {

				// Divides the relaxed money figure, not the total shown in the label above.
				costPerDistance = mSummaryData.getCarRelaxedMoneySpent(mIncludeInsurance) / mSummaryData.getCarMileageDelta();
			}

			String localizedCostDistance = String.format(mRefuelingDecimalDigits, costPerDistance);
			mlblCarCostDistanceValue.setText(localizedCostDistance);

			// Fuel
			float fuelMoney = mSummaryData.getFuelMoneySpent();
			// Fuel cost and fuel volume start from the unit-specific pattern and likewise drop
			// decimals above 1000.
			String fuelMoneyFormat = mRefuelingDecimalDigits;

			if (fuelMoney > 1000) {
				fuelMoneyFormat = "%.0f";
			}

			String localizedFuelMoney = String.format(fuelMoneyFormat, fuelMoney);

			float fuelVolume = mSummaryData.getFuelTotalVolume();
			String fuelVolumeFormat = mRefuelingDecimalDigits;

			if (fuelVolume > 1000) {
				fuelVolumeFormat = "%.0f";
			}

			String localizedFuelVolume = String.format(fuelVolumeFormat, fuelVolume);

			// Consumption
			float mpg;

			// European MPG is checked before UK imperial, so if both report true the European
			// conversion wins; in the remaining case the summary's value is shown unconverted.
			if (mMeasurementUnits.useEuropeanMPG()) {

				mpg = mMeasurementUnits.metricToEuropeanMpg(mSummaryData.getFuelAvgConsumption());
			} else if (mMeasurementUnits.useUKImperialMPG()) {

				mpg = mMeasurementUnits.getUKImperialMpg(mSummaryData.getFuelAvgConsumption());
			} else {

				mpg = mSummaryData.getFuelAvgConsumption();
			}

			String localizedFuelConsumption = String.format(mRefuelingDecimalDigits, mpg);

			String localizedFuelFrequency = String.format(mRefuelingDecimalDigits, mSummaryData.getFuelFrequency());
			String localizedFuelMonthlyVolume = String.format(mRefuelingDecimalDigits, mSummaryData.getFuelMonthlyVolume());

			mLblFuelTotalCostValue.setText(localizedFuelMoney);
			mLblFuelTotalVolumeValue.setText(localizedFuelVolume);
			mLblFuelAvgConsumptionValue.setText(localizedFuelConsumption);
			mLblFuelFrequencyValue.setText(localizedFuelFrequency);
			mLblFuelMonthlyVolumeValue.setText(localizedFuelMonthlyVolume);

			// Refueling statistics per fuel type
			mRefuelStatContainer.removeAllViews();

			// The container was cleared just above, so each refresh replaces the per-fuel rows
			// instead of appending to them.
			SparseArray<HashMap<String, Object>> refStatMap = mSummaryData.getRefuelStatistics();

			// SparseArray keeps its keys in ascending order, so rows appear sorted by fuel type
			// id; index and size are passed on to decide where dividers go.
			for (int i = 0; i < refStatMap.size(); i++) {

				int fuelTypeId = refStatMap.keyAt(i);
				HashMap<String, Object> map = refStatMap.valueAt(i);

				// creates the item
				createRefuelStatisticsItem(map, fuelTypeId, i, mSummaryData.getRefuelStatistics().size());
			}

			// Build the refueling charts
			buildCharts();

			// Oil
			String localizedOilMoney = String.format("%.2f", mSummaryData.getOilMoneySpent());
			// Oil, maintenance, expense and insurance figures always use two decimals, whatever
			// the refueling decimal pattern is.
			String localizedOilVolume = String.format("%.2f", mSummaryData.getOilTotalVolume());
			String localizedOilPriceAvg = String.format("%.2f", mSummaryData.getOilAvgCost());
			mLblOilTotalCostValue.setText(localizedOilMoney);
			mLblOilTotalVolumeValue.setText(localizedOilVolume);
			mLblOilPriceAverageValue.setText(localizedOilPriceAvg);

			// Maintenance
			String localizedMaintenanceMoney = String.format("%.2f", mSummaryData.getMaintenanceMoneySpent());
			String localizedMaintenanceFrequency = String.format("%.2f", mSummaryData.getMaintenanceFrequency());
			mLblMaintenanceTotalCostValue.setText(localizedMaintenanceMoney);
			mLblMaintenanceFrequencyValue.setText(localizedMaintenanceFrequency);

			// Expenses
			String localizedExpenseMoney = String.format("%.2f", mSummaryData.getExpenseMoneySpent());
			String localizedExpenseFrequency = String.format("%.2f", mSummaryData.getExpenseFrequency());
			mLblExpenseTotalCostValue.setText(localizedExpenseMoney);
			mLblExpenseFrequencyValue.setText(localizedExpenseFrequency);

			// Insurance
			String localizedInsuranceMoney = String.format("%.2f", mSummaryData.getInsuranceMoneySpent());
			mLblInsuranceTotalCostValue.setText(localizedInsuranceMoney);

			// Without a due date the not-available string is shown instead of a date.
			if (mSummaryData.getInsuranceLastDueDate() != null) {

				// Uses the device's short date format.
				String localizedDate = DateFormat.getDateFormat(getActivity()).format(mSummaryData.getInsuranceLastDueDate());
				mLblInsuranceLastDueDateValue.setText(localizedDate);
			} else {

				mLblInsuranceLastDueDateValue.setText(R.string.not_avaliable);
			}
		}
	}

	/**
	 * Adds the refueling statistics item of a fuel type
	 */
	private void createRefuelStatisticsItem(HashMap<String, Object> map, int fuelTypeId, int index, int count) {

		// Gets fuel name
		String[] fuelNames = getResources().getStringArray(R.array.car_tab_gas_fuel_type_array);

		// Creates the item view
		View v = getActivity().getLayoutInflater().inflate(R.layout.summary_stat_refuel_list_item, null);
		// Added before its fields are filled; any divider is appended after it at the end, so each
		// row and its divider stay adjacent.
		mRefuelStatContainer.addView(v);

		TextView fuelType = (TextView) v.findViewById(R.id.fuelType);

		TextView fuelPriceMin = (TextView) v.findViewById(R.id.fuelPriceMinValue);
		TextView fuelPriceMax = (TextView) v.findViewById(R.id.fuelPriceMaxValue);
		TextView fuelPriceAvg = (TextView) v.findViewById(R.id.fuelPriceAvgValue);

		// Consumption
		TextView fuelConsumptionMin = (TextView) v.findViewById(R.id.fuelConsumptionMinValue);
		TextView fuelConsumptionMax = (TextView) v.findViewById(R.id.fuelConsumptionMaxValue);
		TextView fuelConsumptionAvg = (TextView) v.findViewById(R.id.fuelConsumptionAvgValue);

		// Cost per distance
		TextView fuelCPDMin = (TextView) v.findViewById(R.id.fuelCPDMinValue);
		TextView fuelCPDMax = (TextView) v.findViewById(R.id.fuelCPDMaxValue);
		TextView fuelCPDAvg = (TextView) v.findViewById(R.id.fuelCPDAvgValue);

		// Gets labels to be customized
		TextView fuelConsumptionMinLabel = (TextView) v.findViewById(R.id.fuelConsumptionMin);
		TextView fuelConsumptionMaxLabel = (TextView) v.findViewById(R.id.fuelConsumptionMax);
		TextView fuelConsumptionAvgLabel = (TextView) v.findViewById(R.id.fuelConsumptionAvg);

		fuelConsumptionMinLabel.setText(getString(R.string.car_tab_smr_fuel_stat_consumption_min, mMeasurementUnits.getConsumptionUnity()));
		fuelConsumptionMaxLabel.setText(getString(R.string.car_tab_smr_fuel_stat_consumption_max, mMeasurementUnits.getConsumptionUnity()));
		fuelConsumptionAvgLabel.setText(getString(R.string.car_tab_smr_fuel_stat_consumption_avg, mMeasurementUnits.getConsumptionUnity()));

		// fuelTypeId indexes both this names array and the color array below, so every fuel type
		// key must lie within both arrays' bounds.
		String fuelName = fuelNames[fuelTypeId];

		// Each map value is handed to String.format unconverted, so it must be a number type the
		// pattern accepts.
		String statMinPrice = String.format(mRefuelingDecimalDigits, map.get("MinPrice"));
		String statMaxPrice = String.format(mRefuelingDecimalDigits, map.get("MaxPrice"));
		String statAvgPrice = String.format(mRefuelingDecimalDigits, map.get("AvgPrice"));
		String statMinCPD = String.format(mRefuelingDecimalDigits, map.get("MinCpd"));
		String statMaxCPD = String.format(mRefuelingDecimalDigits, map.get("MaxCpd"));
		String statAvgCPD = String.format(mRefuelingDecimalDigits, map.get("AvgCpd"));

		String statMinConsumption;
		String statMaxConsumption;
		String statAvgConsumption;

		if (mMeasurementUnits.useEuropeanMPG()) {

			// European MPG is inversely proportional to metric consumption, so min and max swap
			statMinConsumption = String.format(mRefuelingDecimalDigits, mMeasurementUnits.metricToEuropeanMpg(((Float) map.get("MaxConsumption"))));
			// Because the conversion is inverse, the larger metric value yields the smaller
			// converted figure: MaxConsumption feeds the minimum label and MinConsumption the
			// maximum. The Float casts require those entries to be stored as Float.
			statMaxConsumption = String.format(mRefuelingDecimalDigits, mMeasurementUnits.metricToEuropeanMpg(((Float) map.get("MinConsumption"))));
			statAvgConsumption = String.format(mRefuelingDecimalDigits, mMeasurementUnits.metricToEuropeanMpg(((Float) map.get("AvgConsumption"))));
		} else if (mMeasurementUnits.useUKImperialMPG()) {

			// No swap is made in this branch; the same Float casts apply.
			statMinConsumption = String.format(mRefuelingDecimalDigits, mMeasurementUnits.getUKImperialMpg(((Float) map.get("MinConsumption"))));
			statMaxConsumption = String.format(mRefuelingDecimalDigits, mMeasurementUnits.getUKImperialMpg(((Float) map.get("MaxConsumption"))));
			statAvgConsumption = String.format(mRefuelingDecimalDigits, mMeasurementUnits.getUKImperialMpg(((Float) map.get("AvgConsumption"))));
		} else {

			statMinConsumption = String.format(mRefuelingDecimalDigits, map.get("MinConsumption"));
			statMaxConsumption = String.format(mRefuelingDecimalDigits, map.get("MaxConsumption"));
			statAvgConsumption = String.format(mRefuelingDecimalDigits, map.get("AvgConsumption"));
		}

		fuelType.setText(fuelName);

		// Gets the fuel color
		int color = getResources().getIntArray(R.array.car_tab_gas_fuel_color_array)[fuelTypeId];
		// The color array is indexed by the same fuel type id, so the name is tinted with that
		// fuel's color.
		fuelType.setTextColor(color);

		fuelPriceMin.setText(statMinPrice);
		fuelPriceMax.setText(statMaxPrice);
		fuelPriceAvg.setText(statAvgPrice);

		fuelConsumptionMin.setText(statMinConsumption);
		fuelConsumptionMax.setText(statMaxConsumption);
		fuelConsumptionAvg.setText(statAvgConsumption);

		fuelCPDMin.setText(statMinCPD);
		fuelCPDMax.setText(statMaxCPD);
		fuelCPDAvg.setText(statAvgCPD);

		// Sets the item spacing
		if (index < count - 1) {

			// Dynamically creating a divider view
			View divider = new View(getActivity());

			// Height 2 and vertical margins of 5 are raw pixel values, not density-independent
			// units.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2);
			params.setMargins(0, 5, 0, 5);

			divider.setLayoutParams(params);
			divider.setBackgroundResource(R.drawable.gradient_divider_horizontal_dark);

			mRefuelStatContainer.addView(divider);
		}
	}

	/**
	 * Initializes UOM based labels
	 */
	private void initializeUOMLabels() {

		// Car
		TextView lblCarCostDistance = (TextView) getView().findViewById(R.id.lblCarCostDistance);
		// The distance unit code is lower-cased here but kept as is in the cost-per-distance note
		// at the end.
		lblCarCostDistance.setText(getString(R.string.car_tab_smr_car_cost_per_distance, mMeasurementUnits.getDistanceUnityCode().toLowerCase()));

		// Fuel
		TextView lblFuelTotalVolume = (TextView) getView().findViewById(R.id.lblFuelTotalVolume);
		lblFuelTotalVolume.setText(getString(R.string.car_tab_smr_fuel_total_volume, mMeasurementUnits.getVolumeUnity()));

		TextView lblFuelAvgConsumption = (TextView) getView().findViewById(R.id.lblFuelAvgConsumption);
		lblFuelAvgConsumption.setText(getString(R.string.car_tab_smr_fuel_average_mpg, mMeasurementUnits.getConsumptionUnity()));

		// Oil
		TextView lblOilTotalVolume = (TextView) getView().findViewById(R.id.lblOilTotalVolume);
		lblOilTotalVolume.setText(getString(R.string.car_tab_smr_oil_total_volume, mMeasurementUnits.getOilVolumeUnity()));

		TextView lblFuelCPDObs = (TextView) getView().findViewById(R.id.lblFuelCPDObs);
		lblFuelCPDObs.setText(getString(R.string.car_tab_smr_fuel_stat_cpd_obs, mMeasurementUnits.getDistanceUnityCode()));
	}

	/**
	 * Moves to the next period, wrapping around to the first
	 */
	private int getNextPeriodIndex() {

		// The modulo wraps the last index back to 0; with 8 period names, index 7 advances to 0.
		String[] periodNames = getResources().getStringArray(R.array.car_tab_smr_period_names);
		mCurrentPeriodIdx = (mCurrentPeriodIdx + 1) % periodNames.length;

		return mCurrentPeriodIdx;
	}

	/**
	 * Moves to the previous period, wrapping around to the last
	 */
	private int getPreviousPeriodIndex() {

		String[] periodNames = getResources().getStringArray(R.array.car_tab_smr_period_names);
		// Decrements first, then wraps: from 0 it becomes length minus 1, for example 7 when there
		// are 8 names.
		mCurrentPeriodIdx--;

		if (mCurrentPeriodIdx < 0) {

			mCurrentPeriodIdx = periodNames.length - 1;
		}

		return mCurrentPeriodIdx;
	}

	/**
	 * Build efficiency chart
	 */
	private void buildCharts() {

		// Runs on the UI thread and queries the refuelings again for the same period the summary
		// used, so the chart and the figures cover the same dates.
		SummaryController sumController = new SummaryController(getActivity());
		RefuelingController refController = new RefuelingController(getActivity());

		List<Refueling> refuelingList;

		if (mCurrentPeriodIdx == 7) {

			// The custom period passes the dialog's dates as a two-element start and end array.
			refuelingList = refController.getRefuelingsByPeriod(mCarId, new Date[] { mStartDate, mEndDate });
		} else {

			// Predefined periods take their boundaries from the summary controller for the current
			// index.
			refuelingList = refController.getRefuelingsByPeriod(mCarId, sumController.getDateBoundariesByPeriod(mCurrentPeriodIdx));
		}

		FuelConsumptionChart efficiencyChart = new FuelConsumptionChart(getActivity(), ChartBase.ChartSize.SMALL, refuelingList);

		// Cleared so only the latest chart remains after each refresh.
		mRefuelChartContainer.removeAllViews();
		View chartView = efficiencyChart.getChartView();

		mRefuelChartContainer.addView(chartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}

	// /////////////////////////////////////////////////////////
	// Inner classes
	// /////////////////////////////////////////////////////////

	private class BuildSummaryTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Created along with the task, so each run shows and dismisses its own dialog.
		 */
		SimpleProgressDialogFragment mProgressDialog = new SimpleProgressDialogFragment();
		/**
		 * Taken when the task is made, on the UI thread: the fragment may be detached by the time
		 * the task runs.
		 */
		Activity mActivity = getActivity();

		// can use UI thread here
		@Override
		protected void onPreExecute() {

			// Shown on the UI thread before doInBackground starts.
			mProgressDialog.show(getFragmentManager(), "progressDialog");
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Void doInBackground(Void... params) {

			// Wait for the dialog to show up
			try {

				// Delays the work by 400 ms; an interrupt only ends the wait early.
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}

			// Uses the activity captured at construction instead of calling getActivity from the
			// worker thread.
			SummaryController services = new SummaryController(mActivity);

			// Custom period
			if (mCurrentPeriodIdx == 7) {

				// mCurrentPeriodIdx and the dates are read here on the worker thread, so a period
				// change made while the task runs can affect which branch is taken.
				mSummaryData = services.buildCarSummary(mCarId, mStartDate, mEndDate);
			}
			// Predefined period
			else {

				mSummaryData = services.buildCarSummary(mCarId, mCurrentPeriodIdx);
			}

			return null;
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final Void result) {

			// Update the results in UI, unless the user has left the screen meanwhile
			if (isAdded()) {
				// isAdded is false once the fragment has been removed; then the views are left
				// alone, but the dialog below is still dismissed.
				updateResultsInUi();
			}

			try {

				// Dismissing can throw, for example after the activity has saved its state; the
				// exception is only logged so the task still ends.
				mProgressDialog.dismiss();
			} catch (Exception e) {

				Log.w("SummaryViewFragment", e.toString());
			}
		}
	}
}
