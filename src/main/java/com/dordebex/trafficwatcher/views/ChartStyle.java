/*
 * Groups the package-visible settings a LineChartView reads when drawing: grid intervals and
 * subdivisions, which grid lines and labels show, their paints, optional label texts keyed by
 * value, and label insets. The Context is used only to turn 12sp into pixels for the two label
 * paints, which are anti-aliased and grey 0xFF999999. Every field is mutable and read in place, so
 * a setter's change shows on the next draw.
 */
package com.dordebex.trafficwatcher.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * The configuration of a LineChartView: grid, axis labels and their insets. Layout attributes
 * and the view's setters change it; drawing reads it.
 */
class ChartStyle {

    int yInterval = 10;
    int xInterval = 10;
    int xSubdivisions = 1;
    int ySubdivisions = 1;

    boolean showVerticalGrid = true;
    boolean showVerticalSubGrid = true;
    boolean showHorizontalGrid = true;
    boolean showHorizontalSubGrid = true;
    boolean showXLabels = true;
    boolean showYLabels = true;

    Paint horizontalGridPaint = gridPaint(0xFFBBBBBB);
    Paint verticalGridPaint = gridPaint(0xFFBBBBBB);
    Paint horizontalSubGridPaint = gridPaint(0xFFE0E0E0);
    Paint verticalSubGridPaint = gridPaint(0xFFE0E0E0);
    Paint xLabelPaint;
    Paint yLabelPaint;

    // null until set; the numbers are drawn then
    SparseArray<String> xLabels;
    SparseArray<String> yLabels;

    /**
     * All eight insets start at 0, Java's default for an int field.
     */
    int xLabelInsetLeft;
    int xLabelInsetRight;
    int xLabelInsetTop;
    int xLabelInsetBottom;
    int yLabelInsetLeft;
    int yLabelInsetRight;
    int yLabelInsetTop;
    int yLabelInsetBottom;

    // LineChartView's gravity bits: X labels centred on their grid line (0x10), Y labels left (1)
    int xLabelGravity = 0x10;
    int yLabelGravity = 1;

    ChartStyle(Context context) {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());
        xLabelPaint = labelPaint(textSize);
        yLabelPaint = labelPaint(textSize);
    }

    private static Paint gridPaint(int color) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        p.setColor(color);
        return p;
    }

    private static Paint labelPaint(float textSize) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF999999);
        p.setTextSize(textSize);
        return p;
    }
}
