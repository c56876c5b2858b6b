/*
 * Stand-in for AChartEngine, a chart renderer no package registry serves. Its models keep the
 * data they are given, its renderers keep their settings, and nothing is drawn.
 */
package org.achartengine.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of an x, y chart: axes, titles and labels.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private final Map<Double, String> mXTextLabels = new HashMap<Double, String>();
    private String mXTitle;
    private String mYTitle;
    private float mAxisTitleTextSize;
    private float mPointSize;
    private float mXLabelsAngle;
    private int mXLabels;
    private int mMarginsColor;
    private int mGridColor;
    private int mXLabelsColor;
    private int mYLabelsColor;
    private double mBarSpacing;
    private double mXAxisMin;
    private double mYAxisMin;
    private boolean mPanXEnabled;
    private boolean mPanYEnabled;
    private boolean mZoomXEnabled;
    private boolean mZoomYEnabled;

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public void setYTitle(String title) {
        mYTitle = title;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    public void setXLabelsAngle(float angle) {
        mXLabelsAngle = angle;
    }

    /**
     * How many numeric labels the x axis gets; 0 leaves only the text labels.
     */
    public void setXLabels(int count) {
        mXLabels = count;
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor = color;
    }

    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    public void setPanEnabled(boolean x, boolean y) {
        mPanXEnabled = x;
        mPanYEnabled = y;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        mZoomXEnabled = x;
        mZoomYEnabled = y;
    }
}
