/*
 * Draws a bar chart by overriding only the two chart factory calls of the line chart base. The
 * in-place view and the full-screen intent both use the default bar type, on the dataset and
 * renderer the base holds.
 */
package br.com.ralnolor.presentation.chart.core;

import android.content.Context;
import android.content.Intent;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A bar chart, set up as the line charts are.
 */
public abstract class BarChartBase extends LineChartBase {

	public BarChartBase(Context context, ChartSize size) {
		super(context, size);
	}

	@Override
	protected GraphicalView createChartView() {
		// Draws from mDataSet and mRenderer as they stand when the base asks for the view.
		return ChartFactory.getBarChartView(mContext, mDataSet, mRenderer, BarChart.Type.DEFAULT);
	}

	@Override
	protected Intent createChartIntent(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String title) {
		return ChartFactory.getBarChartIntent(mContext, dataset, renderer, BarChart.Type.DEFAULT, title);
	}
}
