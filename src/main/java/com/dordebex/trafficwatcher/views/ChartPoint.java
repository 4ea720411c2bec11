/*
 * Holds one point's data coordinates, which are fixed at construction, beside mutable drawing
 * settings: visibility, a pixel radius, a shape, an optional label with its gravity bits, and
 * three anti-aliased paints. The getters hand out the paint fields themselves, so a caller
 * restyles a point by changing the returned Paint, as the example and the tests do with colours
 * and text size. By default a point is a circle of radius 5 with a 2px 0xFF1E88E5 outline over a
 * white fill; the label paint keeps Paint's own defaults.
 */
package com.dordebex.trafficwatcher.views;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * A point of a ChartSeries, in data units, with the paints and the label it is drawn with.
 */
public class ChartPoint {

    private final float x;
    private final float y;
    private boolean visible = true;
    private float radius = 5;
    private PointShape shape = PointShape.CIRCLE;
    private String label;
    /**
     * Starts at 0, so no gravity bit is set until setLabelGravity is called.
     */
    private int labelGravity;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartPoint(float x, float y) {
        this.x = x;
        this.y = y;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(0xFF1E88E5);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return the radius, in pixels
     */
    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public PointShape getShape() {
        return shape;
    }

    public void setShape(PointShape shape) {
        this.shape = shape;
    }

    /**
     * Only null counts as no label; any non-null string, even an empty one, counts as a label.
     */
    public boolean hasLabel() {
        return label != null;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return LineChartView's gravity bits: 1 left, 2 right, 4 top, 8 bottom
     */
    public int getLabelGravity() {
        return labelGravity;
    }

    public void setLabelGravity(int labelGravity) {
        this.labelGravity = labelGravity;
    }

    /**
     * Returns the field itself, so changes to it apply to every later draw of this point.
     */
    public Paint getStrokePaint() {
        return strokePaint;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }
}
