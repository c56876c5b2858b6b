/*
 * Stand-in for AChartEngine, a chart renderer no package registry serves. Its models keep the
 * data they are given, its renderers keep their settings, and nothing is drawn.
 */
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.io.Serializable;

/**
 * Makes the views of charts, and the intents that show them on the whole screen carrying their
 * data and settings.
 */
public class ChartFactory {

    public static final String DATASET = "dataset";
    public static final String RENDERER = "renderer";
    public static final String TITLE = "title";

    /**
     * Nothing is checked and the dataset and renderer are dropped here, unlike AChartEngine, which
     * throws IllegalArgumentException when either is null or their series counts differ.
     */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context);
    }

    public static Intent getLineChartIntent(Context context, XYMultipleSeriesDataset dataset,
                                            XYMultipleSeriesRenderer renderer, String title) {
        return getIntent(context, dataset, renderer, title);
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context);
    }

    public static Intent getBarChartIntent(Context context, XYMultipleSeriesDataset dataset,
                                           XYMultipleSeriesRenderer renderer, BarChart.Type type, String title) {
        return getIntent(context, dataset, renderer, title);
    }

    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context);
    }

    public static Intent getTimeChartIntent(Context context, XYMultipleSeriesDataset dataset,
                                            XYMultipleSeriesRenderer renderer, String format, String title) {
        return getIntent(context, dataset, renderer, title);
    }

    public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        return new GraphicalView(context);
    }

    public static Intent getPieChartIntent(Context context, CategorySeries dataset, DefaultRenderer renderer,
                                           String title) {
        return getIntent(context, dataset, renderer, title);
    }

    /**
     * The intent carries the dataset and renderer unchecked.
     */
    private static Intent getIntent(Context context, Serializable dataset, DefaultRenderer renderer, String title) {
        return new Intent(context, GraphicalActivity.class).putExtra(DATASET, dataset)
                .putExtra(RENDERER, renderer).putExtra(TITLE, title);
    }
}
