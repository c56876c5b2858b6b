package br.com.ralnolor.presentation.chart;

/**
 * One point of a chart: the x and y the charts plot and filter.
 */
public class XYPoint<X, Y> {

	public final X x;
	public final Y y;

	public XYPoint(X x, Y y) {
		this.x = x;
		this.y = y;
	}
}
