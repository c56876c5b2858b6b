/*
 * Stand-in for AChartEngine, a chart renderer no package registry serves. Its models keep the
 * data they are given, its renderers keep their settings, and nothing is drawn.
 */
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a whole chart and its series renderers.
 */
public class DefaultRenderer implements Serializable {

    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
    private String mChartTitle;
    private float mChartTitleTextSize;
    private float mLabelsTextSize;
    private float mLegendTextSize;
    /**
     * Until set, these flags are false here, whereas AChartEngine starts with labels, legend,
     * antialiasing, pan and zoom switched on.
     */
    private boolean mShowLabels;
    private boolean mShowLegend;
    private boolean mShowGrid;
    private boolean mAntialiasing;
    private boolean mInScroll;
    private boolean mPanEnabled;
    private boolean mZoomEnabled;
    private boolean mApplyBackgroundColor;
    private int mBackgroundColor;
    private int mAxesColor;
    private int mLabelsColor;
    private int[] mMargins;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public void setShowLabels(boolean show) {
        mShowLabels = show;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    public void setAntialiasing(boolean antialiasing) {
        mAntialiasing = antialiasing;
    }

    public void setInScroll(boolean inScroll) {
        mInScroll = inScroll;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    /**
     * Top, left, bottom and right margins.
     */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }
}
