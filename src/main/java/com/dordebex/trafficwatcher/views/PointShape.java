/*
 * The three outlines a point can take; ChartPoint defaults to CIRCLE.
 */
package com.dordebex.trafficwatcher.views;

/**
 * The shape a LineChartView draws for a point.
 */
public enum PointShape {
    CIRCLE,
    SQUARE,
    TRIANGLE
}
