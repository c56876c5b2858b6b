/*
 * Stand-in for AChartEngine, a chart renderer no package registry serves. Its models keep the
 * data they are given, its renderers keep their settings, and nothing is drawn.
 */
package org.achartengine.chart;

/**
 * How the points of a line are marked.
 */
public enum PointStyle {
    DIAMOND
}
