/*
 * Configures an achartengine renderer for one of three display sizes and supplies a fallback text
 * view when there is nothing to draw. A subclass calls preInitializeRenderer, which applies shared
 * defaults and then picks the mini, small or large preset from the size given at construction.
 * Subclasses extend those presets by overriding them. The monitor object is shared with subclasses
 * so that renderer changes made from click handlers do not interleave.
 */
package br.com.ralnolor.presentation.chart.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ralnolor.pro.R;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.DefaultRenderer;

/**
 * An abstract implementation of a chart view.
 */
public abstract class ChartBase {

	public enum ChartSize {
		
		MINI,
		SMALL,
		LARGE
		
	}
	
	protected Context mContext;
	protected ChartSize mSize;
	/**
	 * Lock object owned by each chart instance; LineChartBase holds it while it switches the
	 * renderer to the large preset and back.
	 */
	protected Object mMonitor;
    
	public ChartBase(Context context, ChartSize size) {
		mMonitor = new Object();
		
		mContext = context;
		mSize = size;
	}
	/**
	 * Method to check if the user has permission to show the chart in full screen.
	 */
	protected boolean hasFullScreenPermission(GraphicalView chart) {
		// Returns true for every chart, so each line chart view gets the full-screen click
		// handler.
		return true;
	}
	
	/**
	 * Reads text sizes and margins from the small dimension resources and passes the margins in
	 * the order top, left, bottom, right. This preset sets no title text and hides the legend.
	 */
	protected void setMiniViewProperties(DefaultRenderer renderer) {
		
		float labelsSize = mContext.getResources().getDimension(R.dimen.chart_label_text_size_small);
		float legendSize = mContext.getResources().getDimension(R.dimen.chart_legend_text_size_small);
		float titleSize = mContext.getResources().getDimension(R.dimen.chart_title_text_size_small);
		
		int margin_top = mContext.getResources().getDimensionPixelSize(R.dimen.chart_margin_top_small);
		int margin_left = mContext.getResources().getDimensionPixelSize(R.dimen.chart_margin_left_small);
		int margin_bottom = mContext.getResources().getDimensionPixelSize(R.dimen.chart_margin_bottom_small);
		int margin_right =  mContext.getResources().getDimensionPixelSize(R.dimen.chart_margin_right_small);
		
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		
		renderer.setChartTitleTextSize(titleSize);
		renderer.setLabelsTextSize(labelsSize);
		renderer.setLegendTextSize(legendSize);
		renderer.setAntialiasing(true);
		renderer.setInScroll(true);
		
		renderer.setMargins(new int[]{margin_top, margin_left, margin_bottom, margin_right});	
	}
	
	/**
	 * Builds on the mini preset, so subclass overrides of setMiniViewProperties also apply to
	 * SMALL charts. It then turns the legend back on and asks the subclass for the title.
	 */
	protected void setSmallViewProperties(DefaultRenderer renderer) {
		
		setMiniViewProperties(renderer);
		
		renderer.setShowLabels(true);
		renderer.setShowLegend(true);
		renderer.setChartTitle(getChartTitle());
	}
	
	/**
	 * Does not start from the mini preset, so the title size and antialiasing keep their earlier
	 * values. Within this class it re-enables the pan and zoom that preInitializeRenderer turned
	 * off.
	 */
	protected void setLargeViewProperties(DefaultRenderer renderer) {
				
		float labelsSize = mContext.getResources().getDimension(R.dimen.chart_label_text_size_large);
		float legendSize = mContext.getResources().getDimension(R.dimen.chart_legend_text_size_large);
		
		int margin_top = mContext.getResources().getDimensionPixelSize(R.dimen.chart_margin_top_large);
		int margin_left = mContext.getResources().getDimensionPixelSize(R.dimen.chart_margin_left_large);
		int margin_bottom = mContext.getResources().getDimensionPixelSize(R.dimen.chart_margin_bottom_large);
		int margin_right =  mContext.getResources().getDimensionPixelSize(R.dimen.chart_margin_right_large);
		
		renderer.setShowLabels(true);
		renderer.setShowLegend(true);
		renderer.setPanEnabled(true);
		renderer.setZoomEnabled(true);
		renderer.setLabelsTextSize(labelsSize);
		renderer.setLegendTextSize(legendSize);
		
		renderer.setMargins(new int[]{margin_top, margin_left, margin_bottom, margin_right});
	}
	
	/**
	 * Shared defaults are set first and the size preset after, so the preset's settings win. In
	 * this class, for example, a LARGE chart ends with pan and zoom enabled even though they are
	 * disabled here first.
	 */
	protected void preInitializeRenderer(DefaultRenderer renderer) {
		
		renderer.setPanEnabled(false);
		renderer.setZoomEnabled(false);
		
		renderer.setShowGrid(true);
		
    	renderer.setAxesColor(Color.DKGRAY);
    	renderer.setLabelsColor(Color.DKGRAY);
    	
		switch (mSize) {
		
		case MINI:
			setMiniViewProperties(renderer);
			break;
		case SMALL:
			setSmallViewProperties(renderer);
			break;
		case LARGE:
			setLargeViewProperties(renderer);
			break;
		default:
			setSmallViewProperties(renderer);
		}
	}
	
	/**
	 * Return an instance of the GraphicalView to render a chart.
	 */
	public abstract View getChartView();
	
	/**
	 * Returns the name of the chart.
	 */
	protected abstract String getChartTitle();
	
	/**
	 * Returned by getChartView in place of a chart when the dataset has no series; it fills its
	 * parent and centers the message.
	 */
	protected View getNoDataView() {
		
		TextView view = new TextView(mContext);
		view.setText(R.string.car_tab_cha_gallery_no_chart_data);
		view.setGravity(Gravity.CENTER);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		return view;
	}

}
