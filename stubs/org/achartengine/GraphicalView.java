/*
 * Stand-in for AChartEngine, a chart renderer no package registry serves. Its models keep the
 * data they are given, its renderers keep their settings, and nothing is drawn.
 */
package org.achartengine;

import android.content.Context;
import android.view.View;

/**
 * The view a chart is shown in; a plain view here.
 */
public class GraphicalView extends View {
    public GraphicalView(Context context) {
        super(context);
    }
}
