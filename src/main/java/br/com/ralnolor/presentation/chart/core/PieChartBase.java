/*
 * Builds a pie chart view. The subclass fills one category series and one renderer, and the chart
 * is shown in place. Tapping it can open a full-screen copy, when the base class allows that. The
 * series and the renderer are made once and shared by both views, which is why the full-screen
 * path swaps the renderer's settings under a lock.
 */
package br.com.ralnolor.presentation.chart.core;

import android.content.Context;
import android.view.View;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * A pie chart: one slice per category of its series.
 */
public abstract class PieChartBase extends ChartBase {

	protected CategorySeries mDataSet;
	protected DefaultRenderer mRenderer;

	public PieChartBase(Context context, ChartSize size) {
		super(context, size);
		mDataSet = new CategorySeries("");
		mRenderer = new DefaultRenderer();
	}

	/**
	 * As the line charts: the renderer is set up before buildChart, and an empty series gives the
	 * no-data view.
	 */
	public View getChartView() {

		View view;

		// Sets the defaults first so that buildChart can override them.
		preInitializeRenderer(mRenderer);
		buildChart(mDataSet, mRenderer);

		// With zero categories, no chart and no click listener are made.
		if (mDataSet.getItemCount() > 0) {

			GraphicalView pieChartView = ChartFactory.getPieChartView(mContext, mDataSet, mRenderer);
			view = pieChartView;

			buildFullScreenIntent(pieChartView, mDataSet, mRenderer, getChartTitle());
		}
		else {
			view = getNoDataView();
		}

		return view;
	}

	public void buildFullScreenIntent(GraphicalView chart, final CategorySeries dataset, final DefaultRenderer renderer, final String title) {

		if (hasFullScreenPermission(chart)) {

			chart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The renderer also drives the in-place chart, so the switch to large settings
					// and back is done under mMonitor.
					synchronized (mMonitor) {

						setLargeViewProperties(renderer);
						mContext.startActivity(ChartFactory.getPieChartIntent(mContext, dataset, renderer, title));
						// Restores the small-view settings right after launching, so the in-place
						// chart is not left with large ones.
						preInitializeRenderer(renderer);
					}
				}
			});
		}
	}

	/**
	 * Subclasses add the slices to dataSet and style renderer. Adding none gives the no-data view.
	 */
	protected abstract void buildChart(CategorySeries dataSet, DefaultRenderer renderer);
}
