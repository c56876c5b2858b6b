/*
 * Stand-in for AChartEngine, a chart renderer no package registry serves. Its models keep the
 * data they are given, its renderers keep their settings, and nothing is drawn.
 */
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows a chart on the whole screen, from the intent ChartFactory builds.
 */
public class GraphicalActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(ChartFactory.TITLE));
        setContentView(new GraphicalView(this));
    }
}
