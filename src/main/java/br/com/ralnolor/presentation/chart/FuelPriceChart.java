/*
 * Shows fuel price over time as one line per fuel type. The constructor sorts the given list by
 * date. buildChart groups each refueling's date and price by fuel type, so each series receives
 * its points in chronological order. It then filters each fuel type's prices and plots only the
 * positive ones.
 */
package br.com.ralnolor.presentation.chart;

import android.content.Context;

import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.presentation.chart.core.ChartBase;
import br.com.ralnolor.presentation.chart.core.TimeLineChartBase;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.util.MeasurementUnits;
import br.com.ralnolor.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Show fuel price historic
 */
public final class FuelPriceChart extends TimeLineChartBase {

    private MeasurementUnits mMeasureUnits = null;
    private List<Refueling> mRefuelList = null;

    private FuelPriceChart(Context context, ChartBase.ChartSize size) {
        super(context, size);
        mMeasureUnits = new MeasurementUnits(mContext);
    }

    /**
     * Build a new fuel price chart
     *
     * @param context
     * @param size
     * @param refuelList
     */
    public FuelPriceChart(Context context, ChartBase.ChartSize size, List<Refueling> refuelList) {
        // The sort reorders the caller's list itself; the date order it produces becomes the order
        // in which buildChart adds points.
        this(context, size);
        this.mRefuelList = refuelList;

        // order by related to date
        Collections.sort(refuelList, new Comparator<Refueling>() {
            @Override
            public int compare(Refueling ref1, Refueling ref2) {
                return ref1.getDate().compareTo(ref2.getDate());
            }
        });
    }

    @Override
    protected void buildChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        HashMap<Integer, ArrayList<XYPoint<Date, Double>>> refMap = new HashMap<Integer, ArrayList<XYPoint<Date, Double>>>();

        // Every refueling contributes a point, including zero prices; these are left out only when
        // the series is filled.
        for (Refueling ref : mRefuelList) {
            if (!refMap.containsKey(ref.getFuelType()))
                refMap.put(ref.getFuelType(), new ArrayList<XYPoint<Date, Double>>());
            ArrayList<XYPoint<Date, Double>> pointList = refMap.get(ref.getFuelType());
            pointList.add(new XYPoint<Date, Double>(ref.getDate(), (double) ref.getPrice()));
        }

        // The fuel type id indexes the name and colour arrays; each series is added with its
        // renderer, so the two stay paired.
        for (Integer refId : refMap.keySet()) {
            String fuelName = mContext.getResources().getStringArray(R.array.car_tab_gas_fuel_type_array)[refId];
            TimeSeries series = new TimeSeries(fuelName);
            // Prices are filtered per fuel type, so one type's prices have no effect on another's.
            StatisticsUtil.confidencializeValues(refMap.get(refId), new StatisticsUtil.IValueSelector<XYPoint<Date, Double>>() {
                @Override
                public double selectValue(XYPoint<Date, Double> container) {
                    return container.y;
                }
            });
            for (XYPoint<Date, Double> point : refMap.get(refId)) {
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

        // Both titles are filled from MeasurementUnits: the distance unit code for x and the
        // consumption unit for y.
        renderer.setXTitle(mContext.getString(R.string.car_tab_cha_fuel_stat_price_chart_XTitle, mMeasureUnits.getDistanceUnityCode()));
        renderer.setYTitle(mContext.getString(R.string.car_tab_cha_fuel_stat_price_chart_YTitle, mMeasureUnits.getConsumptionUnity()));
    }

    @Override
    protected String getChartTitle() {
        return mContext.getString(R.string.car_tab_cha_fuel_stat_price_chart_title);
    }

}
