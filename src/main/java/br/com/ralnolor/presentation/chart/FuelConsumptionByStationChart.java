/*
 * Draws a bar chart of average fuel consumption per gas station, with one bar series per fuel
 * type. The constructor builds a sorted map from each normalized station name to a display label.
 * buildChart derives a consumption value from each pair of consecutive refuelings and filters
 * those values. It then groups them by fuel type and station, and pads each fuel type with every
 * known station. Finally it averages each group and labels the x axis from the same sorted map, so
 * every series lines up with the labels.
 */
package br.com.ralnolor.presentation.chart;

import android.content.Context;
import android.text.TextUtils;

import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.presentation.chart.core.BarChartBase;
import br.com.ralnolor.presentation.chart.core.ChartBase;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.util.MeasurementUnits;
import br.com.ralnolor.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Show fuel consumption by gas station
 */
public final class FuelConsumptionByStationChart extends BarChartBase {
    private MeasurementUnits mMeasureUnits = null;
    private List<Refueling> mRefuelList = null;
    /**
     * Sorted by normalized name; this key order sets the bar positions 1, 2, ... and must match
     * the order of each fuel type's station map in buildChart.
     */
    private TreeMap<String, String> mGasStationNameMap = null;

    private FuelConsumptionByStationChart(Context context, ChartBase.ChartSize size) {
        super(context, size);
        mMeasureUnits = new MeasurementUnits(mContext);
    }

    /**
     * Build a new fuel consumption by gas station chart
     *
     * @param context
     * @param size
     * @param refuelList
     */
    public FuelConsumptionByStationChart(Context context, ChartBase.ChartSize size, List<Refueling> refuelList) {
        this(context, size);
        this.mRefuelList = refuelList;
        initGasStationMap();
    }

    /**
     * Keeps the first spelling seen for each normalized name as its label. "Posto Ágil" and later
     * "posto agil" share key "posto agil", and the label stays "Posto Ágil". Refuelings with no
     * station fall under "?".
     */
    private void initGasStationMap() {
        if (this.mRefuelList != null) {
            this.mGasStationNameMap = new TreeMap<String, String>();

            for (Refueling ref : this.mRefuelList) {
                String station = normalizeString(ref.getGasStation());

                if (!this.mGasStationNameMap.containsKey(station)) {
                    String s = !TextUtils.isEmpty(ref.getGasStation()) ? ref.getGasStation() : "?";
                    this.mGasStationNameMap.put(station, s);
                }
            }
        }
    }

    /**
     * Lowercases the name and replaces accented vowels, "ñ"-style letters and "ç" with plain
     * letters, so names differing only in case or accent group together. "São José" becomes "sao
     * jose"; null or empty gives "?".
     */
    private String normalizeString(String str) {
        return !TextUtils.isEmpty(str) ? str.toLowerCase()
                                          .replaceAll("[àáâäã]", "a")
                                          .replaceAll("[èéêëẽ]", "e")
                                          .replaceAll("[ìíîïĩ]", "i")
                                          .replaceAll("[òóôöõ]", "o")
                                          .replaceAll("[ùúûüũ]", "u")
                                          .replaceAll("[ǹńñ]", "n")
                                          .replaceAll("ç", "c") : "?";
    }

    /**
     * The x axis starts at 0.5, half a step before the first station position at 1, and the y axis
     * starts at zero.
     */
    @Override
    protected void preInitializeRenderer(DefaultRenderer renderer) {
        super.preInitializeRenderer(renderer);

        ((XYMultipleSeriesRenderer) renderer).setYTitle(mContext.getString(R.string.car_tab_cha_fuel_stat_consumption_chart_YTitle, mMeasureUnits.getConsumptionUnity()));

        ((XYMultipleSeriesRenderer) renderer).setBarSpacing(0.5);
        ((XYMultipleSeriesRenderer) renderer).setXAxisMin(0.5);
        ((XYMultipleSeriesRenderer) renderer).setYAxisMin(0);
    }

    @Override
    protected void buildChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        RefuelingController refController = new RefuelingController(mContext);
        HashMap<Integer, TreeMap<String, ArrayList<Double>>> refMap = new HashMap<Integer, TreeMap<String, ArrayList<Double>>>();
        Refueling prevRefueling = null;

        // get all available MPG data
        ArrayList<XYPoint<Refueling, Double>> rawMpgArray = new ArrayList<XYPoint<Refueling, Double>>();
        // Each consumption value is computed for the current refueling but stored with the
        // previous one, so it is grouped under the previous refueling's station and fuel type. The
        // first refueling only seeds prevRefueling.
        for (Refueling currRefueling : mRefuelList) {
            if (prevRefueling != null) {
                // get MPG
                float mpg = refController.getRefuelingCurrentMPG(currRefueling, mRefuelList);
                // Zero or negative results are skipped here, so they never reach the filtering
                // step or any average.
                if (mpg > 0) {
                    // handle European MPG case
                    if (mMeasureUnits.useEuropeanMPG()) {
                        mpg = mMeasureUnits.metricToEuropeanMpg(mpg);
                    }

                    // handle UK Imperial MPG case
                    else if (mMeasureUnits.useUKImperialMPG()) {
                        mpg = mMeasureUnits.getUKImperialMpg(mpg);
                    }

                    rawMpgArray.add(new XYPoint<Refueling, Double>(prevRefueling, (double) mpg));
                }
            }
            prevRefueling = currRefueling;
        }

        // remove outliers
        StatisticsUtil.confidencializeValues(rawMpgArray, new StatisticsUtil.IValueSelector<XYPoint<Refueling, Double>>() {
            @Override
            public double selectValue(XYPoint<Refueling, Double> container) {
                return container.y;
            }
        });

        // insert MPG in refuel map
        for (XYPoint<Refueling, Double> point : rawMpgArray) {
            Refueling ref = point.x;
            Double mpg = point.y;

            // Uses the same normalization as initGasStationMap, so these keys match the keys of
            // mGasStationNameMap.
            String gasStationName = normalizeString(ref.getGasStation());

            if (!refMap.containsKey(ref.getFuelType()))
                refMap.put(ref.getFuelType(), new TreeMap<String, ArrayList<Double>>());
            TreeMap<String, ArrayList<Double>> stationMap = refMap.get(ref.getFuelType());

            if (!stationMap.containsKey(gasStationName))
                stationMap.put(gasStationName, new ArrayList<Double>());
            ArrayList<Double> mpgArray = stationMap.get(gasStationName);

            if (mpg > 0)
                mpgArray.add(mpg);
        }

        // The fuel type id indexes both the name and colour arrays. HashMap iteration gives no
        // fixed fuel order, but each series is added together with its renderer, so they stay
        // paired.
        for (Integer refId : refMap.keySet()) {
            String fuelName = mContext.getResources().getStringArray(R.array.car_tab_gas_fuel_type_array)[refId];
            CategorySeries series = new CategorySeries(fuelName);
            TreeMap<String, ArrayList<Double>> stationMap = refMap.get(refId);

            // to avoid text column alignment due to some gas stations don't offer some fuel types, fill with empty value in this case
            if (mGasStationNameMap != null && mGasStationNameMap.size() > 0) {
                for (String station : mGasStationNameMap.keySet()) {
                    if (!stationMap.containsKey(station)) {
                        stationMap.put(station, new ArrayList<Double>());
                    }
                }
            }

            // After padding, this TreeMap has the same keys in the same sorted order as
            // mGasStationNameMap, so the n-th value lands under the n-th station label.
            for (String station : stationMap.keySet()) {
                // do the average for each gas station
                ArrayList<Double> mpgArray = stationMap.get(station);
                // Each station's values are filtered again on their own before the average is
                // taken.
                StatisticsUtil.confidencializeValues(mpgArray);

                // The mean of the station's values: 10, 12, 14 gives 12. An empty list leaves a
                // zero bar.
                double avgMpg = 0;
                for (Double mpg : mpgArray) {
                    avgMpg += mpg / mpgArray.size();
                }
                series.add(avgMpg);
            }
            dataset.addSeries(series.toXYSeries());

            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(mContext.getResources().getIntArray(R.array.car_tab_gas_fuel_color_array)[refId]);
            renderer.addSeriesRenderer(r);
        }

        // set the normalized gas station names in the X axis
        if (mGasStationNameMap != null && mGasStationNameMap.size() > 0) {
            // setXLabels(0) turns off the numeric x labels so only the station names show; the -45
            // degree angle keeps long names from overlapping.
            renderer.setXLabels(0);
            renderer.setXLabelsAngle(-45.0f);

            // Positions start at 1 so the first label sits under the first bar, matching the axis
            // minimum of 0.5 set in preInitializeRenderer.
            int i = 1;
            for (String normName : mGasStationNameMap.keySet()) {
                renderer.addXTextLabel(i++, mGasStationNameMap.get(normName));
            }
        }
    }

    @Override
    protected String getChartTitle() {
        return mContext.getString(R.string.car_tab_cha_fuel_stat_consumption_station_chart_title);
    }

}
