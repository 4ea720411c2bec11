/*
 * Callback receiving a selected point together with its series.
 */
package com.dordebex.trafficwatcher.views;

/**
 * Told by a LineChartView which point, and of which series, a tap or drag selected.
 */
public interface OnPointSelectListener {
    void onPointSelected(ChartPoint point, ChartSeries series);
}
