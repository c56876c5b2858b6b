/*
 * Draws one straight line per fuel type, plotting cost against fuel price as price divided by that
 * fuel's average consumption. The constructor removes the global-summary entry from the given map.
 * buildChart then reads the remaining entries twice: first to find one shared price range, then to
 * generate each fuel type's points across that range. The map keys are fuel type ids, which index
 * both the fuel name array and the colour array.
 */
package br.com.ralnolor.presentation.chart;

import android.content.Context;
import android.util.SparseArray;

import br.com.ralnolor.core.Summary;
import br.com.ralnolor.presentation.chart.core.ChartBase;
import br.com.ralnolor.presentation.chart.core.LineChartBase;
import br.com.ralnolor.pro.R;

import java.util.HashMap;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public final class FuelCPDChart extends LineChartBase {


    /**
     * Keyed by fuel type id; each value must hold Float entries under "MinPrice", "MaxPrice" and
     * "AvgConsumption", or the casts in buildChart fail.
     */
    private SparseArray<HashMap<String, Object>> mRefuelMap = null;

    private FuelCPDChart(Context context, ChartBase.ChartSize size) {
        super(context, size);
    }

    /**
     * The global entry is removed from the caller's own map, so the caller sees that change too.
     */
    public FuelCPDChart(Context context, ChartBase.ChartSize size, SparseArray<HashMap<String, Object>> refuelMap) {
        this(context, size);

        // remove global summary
        if (refuelMap.get(Summary.FUEL_GLOBAL_TYPE_INDEX) != null)
            refuelMap.remove(Summary.FUEL_GLOBAL_TYPE_INDEX);
        mRefuelMap = refuelMap;
    }

    @Override
    protected void buildChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        float minPrice = Float.MAX_VALUE;
        float maxPrice = Float.MIN_VALUE;

        // First pass takes the lowest MinPrice and the highest MaxPrice over all fuel types, so
        // every line covers the same x range.
        for (int i = 0; i < mRefuelMap.size(); i++) {
            HashMap<String, Object> map = mRefuelMap.valueAt(i);

            if (((Float) map.get("MinPrice")) < minPrice) {
                minPrice = ((Float) map.get("MinPrice"));
            }
            if (((Float) map.get("MaxPrice")) > maxPrice) {
                maxPrice = ((Float) map.get("MaxPrice"));
            }
        }

        for (int i = 0; i < mRefuelMap.size(); i++) {
            int fuelTypeId = mRefuelMap.keyAt(i);

            HashMap<String, Object> map = mRefuelMap.valueAt(i);
            String fuelName = mContext.getResources().getStringArray(R.array.car_tab_gas_fuel_type_array)[fuelTypeId];
            float mpg = (Float) map.get("AvgConsumption");
            // Fuel types without a positive average get neither a series nor a renderer, which
            // keeps series and renderers added in matching pairs.
            if (mpg > 0) {
                XYSeries series = new XYSeries(fuelName);

                // The x range runs from 80% of the lowest price up to just under 120% of the
                // highest, in steps of a tenth of the spread. Min 2 and max 4 give k = 1.6, 1.8,
                // ... 4.6, about 16 points.
                float k = minPrice * 0.80f;
                float increment = (maxPrice - minPrice) / 10.0f;

                // When min and max are equal the increment is zero, so the guard ends the loop at
                // once and the series is added empty.
                while (k < maxPrice * 1.20f && increment > 0) {
                    // Price times the inverse of consumption: consumption 10 at price 2 gives 0.2.
                    series.add(k, 1 / mpg * k);
                    k += increment;
                }

                dataset.addSeries(series);

                XYSeriesRenderer r = new XYSeriesRenderer();
                r.setColor(mContext.getResources().getIntArray(R.array.car_tab_gas_fuel_color_array)[fuelTypeId]);
                float lineWidth = mContext.getResources().getDimension(R.dimen.chart_line_width);
                r.setLineWidth(lineWidth);
                renderer.addSeriesRenderer(r);
            }
        }

        renderer.setXTitle(mContext.getString(R.string.car_tab_cha_fuel_stat_cpd_chart_XTitle));
        renderer.setYTitle(mContext.getString(R.string.car_tab_cha_fuel_stat_cpd_chart_YTitle));
    }

    @Override
    protected String getChartTitle() {
        return mContext.getString(R.string.car_tab_cha_fuel_stat_cpd_chart_title);
    }

}
