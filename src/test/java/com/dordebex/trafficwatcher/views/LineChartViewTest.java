/*
 * Drives LineChartView only through its public API, then reads back pixels of a rendered bitmap,
 * so every assertion is about a colour found or absent in a pixel rectangle. The helpers build a
 * chart whose listener records each selection as name@x, series with hidden points, a measured and
 * laid-out drawing at the fixed size, and raw touch events; near and find turn a colour tolerance
 * into a bounding-box search. The activity and the selected list are fields, and JUnit creates a
 * new instance for each test, so no test sees another's selections.
 */
package com.dordebex.trafficwatcher.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.dordebex.trafficwatcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * LineChartView used as an app uses it, read from what the view draws. The view is 500x220
 * pixels: the 20px below the plot hold the X labels, so on the 0..100 viewport a data unit is 5px
 * across and 2px up, and data (x, y) lands on pixel (5x, 200 - 2y).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineChartViewTest {

    private static final int W = 500;
    private static final int H = 220;
    /**
     * Rows 0..199 only, so searches over PLOT leave out the X label strip below.
     */
    private static final Rect PLOT = new Rect(0, 0, W, 200);
    /**
     * Colour the tests look for on a series line that is not highlighted, e.g. at (50, 100) on a
     * line at Y 50.
     */
    private static final int GRADIENT_START = 0xFFA4FF00;
    /**
     * Equal to ChartSeries' default line colour and ChartPoint's default stroke.
     */
    private static final int HIGHLIGHT = 0xFF1E88E5;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> selected = new ArrayList<String>();

    private LineChartView chart(AttributeSet attrs) {
        LineChartView chart = new LineChartView(activity, attrs);
        // x is cut to an int, so the expected lists compare strings such as s@50.
        chart.setListener((point, series) -> selected.add(series.getName() + "@" + (int) point.getX()));
        return chart;
    }

    private LineChartView chart() {
        return chart(Robolectric.buildAttributeSet().build());
    }

    /** A series through the given x, y pairs, whose points are hidden so that only its line shows. */
    private static ChartSeries series(String name, float... xy) {
        ChartSeries s = new ChartSeries(name);
        for (int i = 0; i < xy.length; i += 2) {
            ChartPoint p = new ChartPoint(xy[i], xy[i + 1]);
            // Hidden points keep shapes out of the pixel checks, yet twoSeries' taps still select
            // them.
            p.setVisible(false);
            s.addPoint(p);
        }
        return s;
    }

    /** A chart of one series, s, with a point every 10 from X 0 to 200. */
    private LineChartView pointsEveryTen() {
        LineChartView chart = chart();
        ChartSeries s = series("s");
        // Points run from X 0 to 200 at Y 50, twice the default 0..100 view, so there is room to
        // pan right.
        for (int x = 0; x <= 200; x += 10) s.addPoint(new ChartPoint(x, 50));
        chart.addSeries(s);
        return chart;
    }

    /** A drawn chart of two series: a with points at X 20 and 40, then b at X 40 and 70. */
    private LineChartView twoSeries() {
        LineChartView chart = chart();
        chart.addSeries(series("a", 20, 50, 40, 50));
        chart.addSeries(series("b", 40, 30, 70, 30));
        draw(chart);
        return chart;
    }

    private static ChartPoint point(ChartSeries s, float x, float y, PointShape shape) {
        ChartPoint p = new ChartPoint(x, y);
        p.setShape(shape);
        p.setRadius(8);
        s.addPoint(p);
        return p;
    }

    private static Bitmap draw(LineChartView chart) {
        // EXACTLY fixes the size at W by H whatever the view would ask for.
        chart.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, W, H);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(LineChartView chart, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and the position vary.
        chart.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(LineChartView chart, float x, float y) {
        touch(chart, MotionEvent.ACTION_DOWN, x, y);
        touch(chart, MotionEvent.ACTION_UP, x, y);
    }

    /** Mostly opaque pixels of this colour; on a transparent background a smoothed edge keeps it. */
    private static IntPredicate near(int color) {
        // Example: against 0xFF1E88E5, a pixel 0xC02284E0 passes (alpha 192, channels off by 4, 4
        // and 5), while any pixel with alpha below 96 fails.
        return c -> Color.alpha(c) >= 96
                && Math.abs(Color.red(c) - Color.red(color)) <= 8
                && Math.abs(Color.green(c) - Color.green(color)) <= 8
                && Math.abs(Color.blue(c) - Color.blue(color)) <= 8;
    }

    /** The bounds of the pixels in the area that pass the test, or null where none does. */
    private static Rect find(Bitmap bitmap, Rect area, IntPredicate test) {
        // Scans row by row, growing the first one-pixel Rect with union to cover each later match.
        Rect found = null;
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                if (test.test(bitmap.getPixel(x, y))) {
                    if (found == null) found = new Rect(x, y, x + 1, y + 1);
                    else found.union(x, y);
                }
            }
        }
        return found;
    }

    @Test
    public void layoutAttributesChangeWhatIsDrawn() {
        // Column 98 sits 2px left of pixel 100, where X 20 lands, so only a line wider than 1px
        // reaches it; rows 178..182 take in pixel 180, Y 10.
        Rect vertical = new Rect(98, 0, 99, 200);
        Rect horizontal = new Rect(155, 178, 195, 183);
        // Equal red and blue above 0x80 takes in both default grid greys but not the blue series
        // colour or black.
        IntPredicate grey = c -> Color.alpha(c) >= 96 && Color.red(c) == Color.blue(c) && Color.red(c) > 0x80;
        Bitmap plain = draw(chart());
        assertNull(find(plain, vertical, near(Color.RED)));
        assertNotNull(find(plain, horizontal, grey));

        Bitmap styled = draw(chart(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.xInterval, "20")
                .addAttribute(R.attr.verticalGridColor, "#FFFF0000")
                .addAttribute(R.attr.verticalGridThickness, "5px")
                .addAttribute(R.attr.showHorizontalGrid, "false")
                .build()));
        // a 5px red line at X 20, and no horizontal grid at Y 10
        assertNotNull(find(styled, vertical, near(Color.RED)));
        assertNull(find(styled, horizontal, grey));
    }

    @Test
    public void seriesLinesAndPointShapesAreDrawnWhereTheirPointsAre() {
        LineChartView chart = chart();
        ChartSeries filled = series("filled", 0, 50, 100, 50);
        filled.setFill(true);
        chart.addSeries(filled);
        ChartSeries highlighted = series("highlighted", 0, 20, 100, 20);
        chart.addSeries(highlighted);
        chart.setHighlightSeries(highlighted);
        ChartSeries shapes = new ChartSeries("shapes");
        point(shapes, 30, 80, PointShape.SQUARE).getFillPaint().setColor(Color.YELLOW);
        point(shapes, 60, 80, PointShape.TRIANGLE);
        point(shapes, 90, 80, PointShape.CIRCLE).getStrokePaint().setColor(Color.RED);
        chart.addSeries(shapes);
        Bitmap b = draw(chart);

        // (50, 100) is on the filled line at Y 50 and (50, 160) on the highlighted one at Y 20.
        assertTrue(near(GRADIENT_START).test(b.getPixel(50, 100)));
        assertTrue(near(HIGHLIGHT).test(b.getPixel(50, 160)));
        // the fill runs from the line at Y 50 down to Y 0
        int fill = b.getPixel(62, 196);
        assertTrue(Color.alpha(fill) > 0 && Color.green(fill) > Color.blue(fill));
        // (62, 74) is Y 63, above the fill and off every line and point, so nothing is drawn
        // there.
        assertEquals(Color.TRANSPARENT, b.getPixel(62, 74));
        // the square at (150, 40) with its own fill and stroke, filling its corners
        assertTrue(near(Color.YELLOW).test(b.getPixel(150, 40)));
        // 8px left of the centre is the square's edge at radius 8, drawn in the default stroke
        // colour.
        assertTrue(near(HIGHLIGHT).test(b.getPixel(142, 40)));
        assertTrue(near(Color.YELLOW).test(b.getPixel(145, 35)));
        // the triangle at (300, 40): white inside, nothing in the corner of its box
        assertTrue(near(Color.WHITE).test(b.getPixel(300, 40)));
        // Rows 33..35 and columns 293..295 lie inside the radius-8 square around (300, 40), yet
        // neither white body nor stroke is expected there.
        assertNull(find(b, new Rect(293, 33, 296, 36), near(Color.WHITE).or(near(HIGHLIGHT))));
        // the circle at (450, 40): a red centre in a white body, on a red line down to Y 0
        assertTrue(near(Color.RED).test(b.getPixel(450, 40)));
        assertTrue(near(Color.WHITE).test(b.getPixel(455, 40)));
        // Rows 51..58 lie past the radius-8 outline, so red found there is not the circle's own
        // stroke.
        assertNotNull(find(b, new Rect(449, 51, 451, 59), near(Color.RED)));
    }

    @Test
    public void hiddenPointsAndPartsOutsideThePlotAreNotDrawn() {
        LineChartView chart = chart();
        ChartSeries s = new ChartSeries("s");
        // Y 0 puts the centre on pixel row 200, the plot's bottom edge; X 10 is pixel 50.
        point(s, 10, 0, PointShape.SQUARE);
        chart.addSeries(s);
        ChartSeries hidden = new ChartSeries("hidden");
        // (72, 82) would be drawn at pixel (360, 36), which is checked below.
        point(hidden, 72, 82, PointShape.SQUARE).setVisible(false);
        chart.addSeries(hidden);
        Bitmap b = draw(chart);

        // the square at the plot's bottom edge, (50, 200), is cut there
        assertTrue(near(Color.WHITE).test(b.getPixel(50, 196)));
        // (50, 204) is within the square's 8px but in the label strip, so it must stay empty.
        assertEquals(Color.TRANSPARENT, b.getPixel(50, 204));
        assertEquals(Color.TRANSPARENT, b.getPixel(360, 36));
    }

    @Test
    public void pointLabelIsATooltipMovedByItsGravity() {
        IntPredicate box = near(0xFFF2F2F2);
        // Indexed by the gravity value itself, so slots 1, 2, 4 and 8 are filled and the rest stay
        // null.
        Rect[] tooltips = new Rect[9];
        for (int gravity : new int[] {1, 2, 4, 8}) {
            LineChartView chart = chart();
            ChartSeries s = new ChartSeries("s");
            ChartPoint p = point(s, 50, 50, PointShape.SQUARE);
            p.setLabel("Label");
            p.setLabelGravity(gravity);
            p.getLabelPaint().setTextSize(20);
            chart.addSeries(s);
            Bitmap b = draw(chart);
            // The light grey box's bounds stand for the tooltip, and black label text must then
            // appear inside them.
            tooltips[gravity] = find(b, PLOT, box);
            assertNotNull(find(b, tooltips[gravity], near(Color.BLACK)));
        }
        // the point is at (250, 100)
        assertTrue(tooltips[1].centerX() < 250);
        assertTrue(tooltips[2].centerX() > 250);
        // Gravity 4 must keep the whole box at or above the point's row; gravity 8 only needs its
        // centre below.
        assertTrue(tooltips[4].bottom <= 100);
        assertTrue(tooltips[8].centerY() > 100);
    }

    @Test
    public void gridLinesStandAtTheIntervalsAndLabelsAlongTheAxes() {
        LineChartView chart = chart();
        // Per the checks below, this gives vertical lines every 20 (X 20 at pixel 100) and
        // horizontal lines every 25 (Y 25 at pixel 150).
        chart.setGridSpacing(20, 0, 25, 0);
        SparseArray<String> labels = new SparseArray<String>();
        labels.put(20, "Mon");
        labels.put(40, activity.getString(R.string.chart_x_label_today));
        labels.put(60, "Sat");
        chart.setXLabels(labels);
        Bitmap b = draw(chart);

        IntPredicate grid = near(0xFFBBBBBB);
        assertNotNull(find(b, new Rect(99, 52, 102, 98), grid));
        // Columns 102..197, between the lines at X 20 and X 40, must show no sub-line.
        assertNull(find(b, new Rect(102, 52, 198, 98), grid));
        assertNotNull(find(b, new Rect(110, 149, 190, 152), grid));
        // Rows 120..139, between Y 25 and Y 50, stay clear the same way.
        assertNull(find(b, new Rect(110, 120, 190, 140), grid));
        // the number 25 above its grid line, and the X labels centred under X 20, 40 and 60
        assertNotNull(find(b, new Rect(8, 130, 30, 150), near(0xFF999999)));
        // X 20, 40 and 60 are pixels 100, 200 and 300: Mon is expected in the default label grey,
        // the today label and Sat in colours of their own.
        assertNotNull(find(b, new Rect(85, 205, 115, 220), near(0xFF999999)));
        assertNotNull(find(b, new Rect(180, 205, 220, 220), near(0xFF71CF39)));
        assertNotNull(find(b, new Rect(285, 205, 315, 220), near(0xFFFF9500)));
    }

    @Test
    public void markerIsALineWithItsValueAndUnitAndZeroHidesIt() {
        LineChartView chart = chart();
        chart.setMarkerValue(40);
        chart.setUnit("GB");
        Bitmap b = draw(chart);
        IntPredicate line = near(0xFFFDB44F);
        IntPredicate tip = near(0xFF444444);
        // Y 40 is pixel 120; the tip holding the value and unit is sought near the right edge,
        // with white pixels inside it.
        assertNotNull(find(b, new Rect(10, 119, 400, 121), line));
        assertNotNull(find(b, new Rect(440, 110, 500, 130), tip));
        assertNotNull(find(b, new Rect(455, 110, 500, 130), near(Color.WHITE)));

        // Redrawing the same chart shows that 0 removes a marker already drawn, not only that none
        // is drawn by default.
        chart.setMarkerValue(0);
        b = draw(chart);
        assertNull(find(b, PLOT, line));
        assertNull(find(b, PLOT, tip));
    }

    @Test
    public void removeSeriesByNameRemovesEveryMatchFromTheChart() {
        LineChartView chart = chart();
        chart.addSeries(series("a", 0, 20, 100, 20));
        chart.addSeries(series("a", 0, 50, 100, 50));
        chart.addSeries(series("b", 0, 80, 100, 80));

        // Both series named a count and go; an unknown name returns 0 and changes nothing.
        assertEquals(2, chart.removeSeriesByName("a"));
        assertEquals(0, chart.removeSeriesByName("c"));
        Bitmap b = draw(chart);
        // b at Y 80 is pixel 40; the removed a lines were at pixels 160 and 100.
        assertTrue(near(GRADIENT_START).test(b.getPixel(50, 40)));
        assertTrue(near(GRADIENT_START).negate().test(b.getPixel(50, 100)));
        assertTrue(near(GRADIENT_START).negate().test(b.getPixel(50, 160)));
    }

    @Test
    public void panningMovesTheViewportAndStopsAtTheEdgesOfTheData() {
        LineChartView chart = pointsEveryTen();
        chart.setViewBounds(0, 0, 50, 100);
        // the plot starts at pixel 100, so a data unit is 8px across
        chart.setContentPadding(100, 20, 0, 0);
        draw(chart);

        // The tap at pixel 102, 2px into the plot, then selects s@30, the new left edge.
        chart.panBy(30, 0);
        tap(chart, 102, 100);
        // the view stops at 150..200, and the selection is chosen anew at the edge it left by
        chart.panBy(500, 0);
        // then at 0..50, from where it moves again
        chart.panBy(-500, 0);
        chart.panBy(10, 0);
        tap(chart, 102, 100);
        // The two taps give s@30 and s@10; the pan clamped at 150..200 reports s@150, and the pan
        // back to 0..50 reports s@50.
        assertEquals(List.of("s@30", "s@150", "s@50", "s@10"), selected);
    }

    @Test
    public void tapSelectsTheNearestPointWithinTheHitRadius() {
        LineChartView chart = twoSeries();

        // Pixel 101 lies on a@20 at pixel 100; b@70, at (350, 140), is the point nearest (300,
        // 100) and is chosen only once setHitRadius(60) widens the reach.
        tap(chart, 101, 100);
        chart.setHitRadius(60);
        tap(chart, 300, 100);
        assertEquals(List.of("a@20", "b@70"), selected);
    }

    @Test
    public void tapsOutsideThePlotOrBeyondTheHitRadiusChangeNothingAndTheLaterSeriesWinsATie() {
        LineChartView chart = twoSeries();

        // X 40 is where both a and b have a point, and the later-added b is expected; (300, 100)
        // is beyond the default radius and (101, 210) is in the label strip, so neither adds a
        // selection.
        tap(chart, 200, 100);
        tap(chart, 300, 100);
        tap(chart, 101, 210);
        assertEquals(List.of("b@40"), selected);
    }

    @Test
    public void dragMovesTheContentWithTheFingerThenItFlingsSlowingToAStop() {
        int[] frameRequests = {0};
        // Counts postInvalidate calls so the test can tell whether drawing asks for another frame.
        LineChartView chart = new LineChartView(activity, Robolectric.buildAttributeSet().build()) {
            @Override
            public void postInvalidate() {
                frameRequests[0]++;
            }
        };
        // Its line, at Y 0 on the plot's bottom row, stays off row 100 and runs past the default
        // view to X 300.
        chart.addSeries(series("data", 0, 0, 300, 0));
        ChartSeries tracked = new ChartSeries("tracked");
        point(tracked, 50, 50, PointShape.SQUARE).getStrokePaint().setColor(Color.MAGENTA);
        chart.addSeries(tracked);
        Rect row = new Rect(0, 100, W, 101);
        // The leftmost magenta pixel on row 100 tracks where the square at X 50, pixel 250, is
        // drawn.
        int start = find(draw(chart), row, near(Color.MAGENTA)).left;

        touch(chart, MotionEvent.ACTION_DOWN, 300, 100);
        // Two 25px moves drag 50px left, and the square is expected exactly 50px further left.
        touch(chart, MotionEvent.ACTION_MOVE, 275, 100);
        touch(chart, MotionEvent.ACTION_MOVE, 250, 100);
        int left = find(draw(chart), row, near(Color.MAGENTA)).left;
        assertEquals(start - 50, left);

        touch(chart, MotionEvent.ACTION_UP, 250, 100);
        List<Integer> moves = new ArrayList<Integer>();
        // Each draw is one fling frame: the steps are expected to shrink by 5px a frame, then stay
        // at 0 once stopped.
        for (int frame = 0; frame < 6; frame++) {
            int next = find(draw(chart), row, near(Color.MAGENTA)).left;
            moves.add(left - next);
            left = next;
        }
        assertEquals(List.of(20, 15, 10, 5, 0, 0), moves);
        frameRequests[0] = 0;
        draw(chart);
        assertEquals("a stopped fling asks for no more frames", 0, frameRequests[0]);
    }

    @Test
    public void pressOnTheSelectedPointAndDragMovesTheSelection() {
        LineChartView chart = pointsEveryTen();
        draw(chart);

        // The tap selects s@50 at pixel 250; pressing that point again and moving 50px right, 10
        // units at 5px each, moves the selection to s@60.
        tap(chart, 250, 100);
        touch(chart, MotionEvent.ACTION_DOWN, 250, 100);
        touch(chart, MotionEvent.ACTION_MOVE, 300, 100);
        assertEquals(List.of("s@50", "s@60"), selected);
    }
}
