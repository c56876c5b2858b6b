/*
 * Draws a pie chart of how total refueled volume splits across fuel types. buildChart sums volume
 * per fuel type and overall. It then adds one slice per type, whose value is the raw volume and
 * whose label is the fuel name plus its percentage of the total.
 */
package br.com.ralnolor.presentation.chart;

import android.content.Context;

import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.presentation.chart.core.ChartBase;
import br.com.ralnolor.presentation.chart.core.PieChartBase;
import br.com.ralnolor.pro.R;

import java.util.HashMap;
import java.util.List;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Show fuel distribution
 */
public final class FuelDistributionChart extends PieChartBase {

    private List<Refueling> mRefuelList = null;


    private FuelDistributionChart(Context context, ChartBase.ChartSize size) {
        super(context, size);
    }

    /**
     * Build a new fuel distribution chart
     *
     * @param context
     * @param size
     * @param refuelList
     */
    public FuelDistributionChart(Context context, ChartBase.ChartSize size, List<Refueling> refuelList) {
        this(context, size);
        this.mRefuelList = refuelList;
    }

    @Override
    protected void buildChart(CategorySeries dataset, DefaultRenderer renderer) {
        HashMap<Integer, Double> refMap = new HashMap<Integer, Double>();
        // Running total over every refueling; it is the denominator for each slice's percentage.
        double globalTotalVolume = 0;

        for (Refueling ref : mRefuelList) {
            // Seeds a zero total the first time a fuel type appears, so the unboxing below never
            // reads a missing entry.
            if (!refMap.containsKey(ref.getFuelType()))
                refMap.put(ref.getFuelType(), 0d);
            globalTotalVolume += ref.getVolume();

            double totalVolume = refMap.get(ref.getFuelType());
            totalVolume += ref.getVolume();
            refMap.put(ref.getFuelType(), totalVolume);
        }

        for (Integer refId : refMap.keySet()) {
            double perc = 0d;

            // A zero total leaves every slice at 0% instead of dividing by zero. Volumes of 30 and
            // 10 give 75.00% and 25.00%.
            if (globalTotalVolume > 0) {
                perc = (refMap.get(refId) / globalTotalVolume) * 100;
            }
            String fuelName = mContext.getResources().getStringArray(R.array.car_tab_gas_fuel_type_array)[refId];
            // String.format uses the default locale, so the decimal separator in the label follows
            // the device settings.
            dataset.add(fuelName + " " + String.format("%.2f", perc) + "%", refMap.get(refId));

            // Each slice gets its own renderer, coloured by fuel type id, with chart values shown.
            SimpleSeriesRenderer r = new XYSeriesRenderer();
            r.setDisplayChartValues(true);
            r.setColor(mContext.getResources().getIntArray(R.array.car_tab_gas_fuel_color_array)[refId]);
            renderer.addSeriesRenderer(r);
        }
    }

    @Override
    protected String getChartTitle() {
        return mContext.getString(R.string.car_tab_cha_fuel_stat_distribution_chart_title);
    }

}
