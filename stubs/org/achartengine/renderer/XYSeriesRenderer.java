/*
 * Stand-in for AChartEngine, a chart renderer no package registry serves. Its models keep the
 * data they are given, its renderers keep their settings, and nothing is drawn.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * How the line of one x, y series is drawn.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private float mLineWidth;
    private PointStyle mPointStyle;
    private boolean mFillPoints;

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        mPointStyle = pointStyle;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }
}
