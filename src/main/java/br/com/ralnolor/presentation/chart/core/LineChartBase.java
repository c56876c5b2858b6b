/*
 * Builds an embeddable line chart from a dataset and renderer that each instance creates and
 * keeps, and makes a click on that chart open a full-screen version. getChartView applies the size
 * presets, lets the subclass fill the data through buildChart, and then chooses between a chart
 * and the no-data view. The presets here extend the base ones with axis title sizes and per-axis
 * pan and zoom. The same renderer object serves both the embedded chart and the full-screen
 * intent, so the click handler changes it under the shared monitor.
 */
package br.com.ralnolor.presentation.chart.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import br.com.ralnolor.pro.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class LineChartBase extends ChartBase {

	protected XYMultipleSeriesDataset mDataSet;
    protected XYMultipleSeriesRenderer mRenderer;
    
    public LineChartBase(Context context, ChartSize size) {
    	super(context, size);
        mDataSet = new XYMultipleSeriesDataset();
    	mRenderer = new XYMultipleSeriesRenderer();
    }
    
    /**
     * Also reached for SMALL charts, because the base small preset calls this method. The cast
     * assumes the renderer passed in is an XYMultipleSeriesRenderer.
     */
    @Override
    protected void setMiniViewProperties(DefaultRenderer renderer) {
    	super.setMiniViewProperties(renderer);
    	
    	XYMultipleSeriesRenderer myRenderer = (XYMultipleSeriesRenderer) renderer;
    	float axisSize = mContext.getResources().getDimension(R.dimen.chart_axis_text_size_small);
    	myRenderer.setAxisTitleTextSize(axisSize);
    }
    
    /**
     * Turns on pan and zoom for both axes. Only the direct call from the click handler keeps this,
     * because preInitializeRenderer disables them again after the preset.
     */
    @Override
    protected void setLargeViewProperties(DefaultRenderer renderer) {
    	super.setLargeViewProperties(renderer);
    	
    	XYMultipleSeriesRenderer myRenderer = (XYMultipleSeriesRenderer) renderer;
    	float axisSize = mContext.getResources().getDimension(R.dimen.chart_axis_text_size_large);
    	myRenderer.setPanEnabled(true, true);
    	myRenderer.setZoomEnabled(true, true);
    	myRenderer.setAxisTitleTextSize(axisSize);
    }
    
    /**
     * Runs the base defaults and the size preset first, then disables pan and zoom on both axes,
     * so the embedded chart stays fixed at every size. Of the two setMarginsColor calls, the later
     * one decides the margin color.
     */
    @Override
    protected void preInitializeRenderer(DefaultRenderer renderer) {
    	super.preInitializeRenderer(renderer);
    	
    	((XYMultipleSeriesRenderer) renderer).setPanEnabled(false, false);
    	((XYMultipleSeriesRenderer) renderer).setZoomEnabled(false, false);
		
    	((XYMultipleSeriesRenderer) renderer).setMarginsColor(0x00FF0000);
    	((XYMultipleSeriesRenderer) renderer).setGridColor(Color.LTGRAY);
    	
		((XYMultipleSeriesRenderer) renderer).setXLabelsColor(0xFF8D8D8D);
		((XYMultipleSeriesRenderer) renderer).setYLabelsColor(0, 0xFF8D8D8D);
		
		((XYMultipleSeriesRenderer) renderer).setPointSize(mContext.getResources().getDimension(R.dimen.chart_point_size));
		
		((XYMultipleSeriesRenderer) renderer).setApplyBackgroundColor(true);
		((XYMultipleSeriesRenderer) renderer).setBackgroundColor(mContext.getResources().getColor(R.color.chart_bg_light));
		((XYMultipleSeriesRenderer) renderer).setMarginsColor(mContext.getResources().getColor(R.color.chart_bg_light));
    }
    
	/**
	 * preInitializeRenderer runs before buildChart, so the subclass's own renderer settings land
	 * on top of the presets. The series count is checked only after buildChart, so a subclass that
	 * adds no series gets the no-data view and no click handler.
	 */
	public View getChartView() {

		View view;
		
		preInitializeRenderer(mRenderer);
		buildChart(mDataSet, mRenderer);
		
		if (mDataSet != null && mDataSet.getSeriesCount() > 0) {
			
			GraphicalView lineChartView = createChartView();
			view = lineChartView;
			
			buildFullScreenIntent(lineChartView, mDataSet, mRenderer, getChartTitle());
		}
		else {
			view = getNoDataView();
		}
		
		return view;
	}
	
	public void buildFullScreenIntent(GraphicalView chart, final XYMultipleSeriesDataset dataset, final XYMultipleSeriesRenderer renderer, final String title) {
		
		if (hasFullScreenPermission(chart)) {
			
	        chart.setOnClickListener(new View.OnClickListener() {
	      	  
	            @Override	
	            public void onClick(View v) {
	            	
					// The click changes the same renderer the embedded chart uses to the large
					// settings and hands it to the full-screen activity, which gets it as it is
					// then; the embedded chart's own settings come back after. The monitor keeps
					// these steps from interleaving.
					synchronized (mMonitor) {
						
						setLargeViewProperties(renderer);
						Intent i = createChartIntent(dataset, renderer, title);
						mContext.startActivity(i);
						preInitializeRenderer(renderer);
					}
	            }
	        	});
		}
	}
	
	/**
	 * The embedded chart; bases of other x, y kinds override this and createChartIntent.
	 */
	protected GraphicalView createChartView() {
		return ChartFactory.getLineChartView(mContext, mDataSet, mRenderer);
	}

	/**
	 * Hands over the same renderer object the embedded chart draws with, with whatever settings it
	 * has at the moment of the call.
	 */
	protected Intent createChartIntent(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String title) {
		return ChartFactory.getLineChartIntent(mContext, dataset, renderer, title);
	}

	/**
	 * Fills the dataset and renderer kept by this instance. It runs on every getChartView call,
	 * after the size presets.
	 */
	protected abstract void buildChart(XYMultipleSeriesDataset dataSet, XYMultipleSeriesRenderer renderer);
}
