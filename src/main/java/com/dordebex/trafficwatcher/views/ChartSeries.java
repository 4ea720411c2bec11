/*
 * Keeps points in the order they are added and extends a Path in data units as each one arrives:
 * the first point starts the path and every later one adds a straight segment to it, so points
 * must be added in the order the line runs. The fill path is rebuilt on each call from a copy of
 * that line, closed through Y 0. Both paints are anti-aliased: a 3px 0xFF1E88E5 stroke, and a fill
 * in the same colour at alpha 0x40.
 */
package com.dordebex.trafficwatcher.views;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A named line of ChartPoints, optionally filled down to Y 0. Its paths are in data units.
 */
public class ChartSeries {

    private final String name;
    private final List<ChartPoint> points = new ArrayList<ChartPoint>();
    private final Path linePath = new Path();
    private boolean fill;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartSeries(String name) {
        this.name = name;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
        linePaint.setColor(0xFF1E88E5);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x401E88E5);
    }

    public String getName() {
        return name;
    }

    public void addPoint(ChartPoint p) {
        if (points.isEmpty()) {
            linePath.moveTo(p.getX(), p.getY());
        } else {
            linePath.lineTo(p.getX(), p.getY());
        }
        points.add(p);
    }

    /**
     * The live list: adding to it directly skips addPoint, so linePath would no longer match the
     * points.
     */
    public List<ChartPoint> getPoints() {
        return points;
    }

    public Path getLinePath() {
        return linePath;
    }

    public boolean hasFill() {
        return fill;
    }

    public void setFill(boolean fill) {
        this.fill = fill;
    }

    /**
     * @return the line closed down to Y 0
     */
    public Path getFillPath() {
        // Copying leaves linePath untouched, and with no points the empty copy is returned
        // unclosed. Example: (0, 50) and (100, 50) close through (100, 0) and (0, 0), a 100 by 50
        // box.
        Path fillPath = new Path(linePath);
        if (!points.isEmpty()) {
            fillPath.lineTo(points.get(points.size() - 1).getX(), 0);
            fillPath.lineTo(points.get(0).getX(), 0);
            fillPath.close();
        }
        return fillPath;
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }
}
