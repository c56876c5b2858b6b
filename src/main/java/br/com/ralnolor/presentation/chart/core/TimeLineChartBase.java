package br.com.ralnolor.presentation.chart.core;

import android.content.Context;
import android.content.Intent;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A line chart over dates, set up as the other line charts are. No date format is given, so the
 * chart chooses one.
 */
public abstract class TimeLineChartBase extends LineChartBase {

	public TimeLineChartBase(Context context, ChartSize size) {
		super(context, size);
	}

	@Override
	protected GraphicalView createChartView() {
		return ChartFactory.getTimeChartView(mContext, mDataSet, mRenderer, null);
	}

	@Override
	protected Intent createChartIntent(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String title) {
		return ChartFactory.getTimeChartIntent(mContext, dataset, renderer, null, title);
	}
}
