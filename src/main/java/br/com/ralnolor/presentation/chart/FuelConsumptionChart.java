/*
 * Plots fuel consumption against odometer mileage as one line per fuel type. The constructor sorts
 * the given list by mileage, and buildChart relies on that order to pair each refueling with the
 * one before it. Each value is converted to the chosen consumption unit and filed under the
 * previous refueling's fuel type. Each fuel type's values are filtered, and only positive ones are
 * plotted.
 */
package br.com.ralnolor.presentation.chart;

import android.content.Context;

import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.presentation.chart.core.ChartBase;
import br.com.ralnolor.presentation.chart.core.LineChartBase;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.util.MeasurementUnits;
import br.com.ralnolor.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Show fuel consumption by mileage
 */
public final class FuelConsumptionChart extends LineChartBase {


    private MeasurementUnits mMeasureUnits = null;
    private List<Refueling> mRefuelList = null;

    private FuelConsumptionChart(Context context, ChartBase.ChartSize size) {
        super(context, size);
        mMeasureUnits = new MeasurementUnits(mContext);
    }

    /**
     * Build a new fuel consumption chart
     *
     * @param context
     * @param size
     * @param refuelList
     */
    public FuelConsumptionChart(Context context, ChartBase.ChartSize size, List<Refueling> refuelList) {
        // The sort reorders the caller's list itself; buildChart reads mRefuelList in this
        // ascending-mileage order to pair neighbours.
        this(context, size);
        this.mRefuelList = refuelList;

        // order related to mileage
        Collections.sort(refuelList, new Comparator<Refueling>() {
            @Override
            public int compare(Refueling ref1, Refueling ref2) {
                return ref1.getMileage() - ref2.getMileage();
            }
        });
    }

    @Override
    protected void buildChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        RefuelingController refController = new RefuelingController(mContext);

        HashMap<Integer, ArrayList<XYPoint<Integer, Double>>> refMap = new HashMap<Integer, ArrayList<XYPoint<Integer, Double>>>();
        Refueling prevRefueling = null;
        // The first refueling only seeds prevRefueling. Each later one yields one point at its own
        // mileage, placed in the list of the previous refueling's fuel type.
        for (Refueling currRefueling : mRefuelList) {
            if (prevRefueling != null) {
                // The list is created before the value is known, so a fuel type whose values are
                // all non-positive still gets a series, and that series is empty.
                if (!refMap.containsKey(prevRefueling.getFuelType()))
                    refMap.put(prevRefueling.getFuelType(), new ArrayList<XYPoint<Integer, Double>>());
                ArrayList<XYPoint<Integer, Double>> pointList = refMap.get(prevRefueling.getFuelType());

                // get MPG
                float mpg = refController.getRefuelingCurrentMPG(currRefueling, mRefuelList);

                // Only positive values are converted. Zero or negative values are still stored and
                // pass through the filter, then are left out when points are added to the series.
                if (mpg > 0) {
                    // handle European MPG case
                    if (mMeasureUnits.useEuropeanMPG()) {
                        mpg = mMeasureUnits.metricToEuropeanMpg(mpg);
                    }

                    // handle UK Imperial MPG case
                    else if (mMeasureUnits.useUKImperialMPG()) {
                        mpg = mMeasureUnits.getUKImperialMpg(mpg);
                    }
                }
                pointList.add(new XYPoint<Integer, Double>(currRefueling.getMileage(), (double) mpg));
            }
            prevRefueling = currRefueling;
        }

        // The fuel type id indexes the name and colour arrays; each series is added with its
        // renderer, so the two stay paired whatever the HashMap order.
        for (Integer refId : refMap.keySet()) {
            String fuelName = mContext.getResources().getStringArray(R.array.car_tab_gas_fuel_type_array)[refId];
            XYSeries series = new XYSeries(fuelName);
            StatisticsUtil.confidencializeValues(refMap.get(refId), new StatisticsUtil.IValueSelector<XYPoint<Integer, Double>>() {
                @Override
                public double selectValue(XYPoint<Integer, Double> container) {
                    return container.y;
                }
            });
            for (XYPoint<Integer, Double> point : refMap.get(refId)) {
                if (point.y > 0)
                    series.add(point.x, point.y);
            }
            dataset.addSeries(series);

            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(mContext.getResources().getIntArray(R.array.car_tab_gas_fuel_color_array)[refId]);
            r.setPointStyle(PointStyle.DIAMOND);
            r.setFillPoints(true);
            float lineWidth = mContext.getResources().getDimension(R.dimen.chart_line_width);
            r.setLineWidth(lineWidth);
            renderer.addSeriesRenderer(r);
        }

        // Both axis titles are formatted with the current unit codes: distance on x, consumption
        // on y.
        renderer.setXTitle(mContext.getString(R.string.car_tab_cha_fuel_stat_consumption_chart_XTitle, mMeasureUnits.getDistanceUnityCode()));
        renderer.setYTitle(mContext.getString(R.string.car_tab_cha_fuel_stat_consumption_chart_YTitle, mMeasureUnits.getConsumptionUnity()));
    }

    @Override
    protected String getChartTitle() {
        return mContext.getString(R.string.car_tab_cha_fuel_stat_consumption_chart_title);
    }

}
