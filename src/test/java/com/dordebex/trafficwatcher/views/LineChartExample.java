/*
 * Builds a LineChartView from layout attributes in a Robolectric activity, feeds it a filled
 * upload series and a download series whose points cycle through every shape, and gives one point
 * a label before setting day labels, a marker, a unit and a listener. The view is measured and
 * laid out at 480x320 by hand before it is drawn into a bitmap and saved as a PNG. The tap is
 * replayed last, as a raw down and up pair, so the listener prints the chosen point.
 */
package com.dordebex.trafficwatcher.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.FileOutputStream;

/**
 * The library's example: an app's activity holds a LineChartView declared with layout attributes,
 * plots two series, draws them to target/line-chart.png and taps a point.
 * Run it with {@code mvn -q test -Dtest=LineChartExample}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineChartExample {

    @Test
    public void run() throws Exception {
        // setup() runs the activity through its lifecycle so it can host the view and resolve
        // string resources.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.xInterval, "10")
                .addAttribute(R.attr.yInterval, "20")
                .addAttribute(R.attr.xSubdivisions, "0")
                .addAttribute(R.attr.horizontalGridColor, "#FF8899AA")
                .build();
        LineChartView chart = new LineChartView(activity, attrs);

        ChartSeries upload = new ChartSeries("upload");
        upload.setFill(true);
        ChartSeries download = new ChartSeries("download");
        PointShape[] shapes = PointShape.values();
        for (int i = 0; i <= 10; i++) {
            // Upload Y repeats 15, 25, 35; download climbs from 30 to 80 in steps of 5 across X 0
            // to 100.
            upload.addPoint(new ChartPoint(i * 10, 15 + (i % 3) * 10));
            ChartPoint p = new ChartPoint(i * 10, 30 + i * 5);
            // values() keeps declaration order, so CIRCLE, SQUARE and TRIANGLE repeat.
            p.setShape(shapes[i % 3]);
            p.setRadius(6);
            download.addPoint(p);
        }
        // Index 6 is (60, 60), the value its label names; gravity 4 is the top bit.
        ChartPoint peak = download.getPoints().get(6);
        peak.setLabel("60MB");
        peak.setLabelGravity(4);
        peak.getLabelPaint().setTextSize(14);
        chart.addSeries(upload);
        chart.addSeries(download);
        chart.setHighlightSeries(download);

        SparseArray<String> days = new SparseArray<String>();
        String[] names = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        for (int i = 0; i < names.length; i++) days.put(i * 10, names[i]);
        // Key 40 already holds Fri, and put replaces it with the today string.
        days.put(40, activity.getString(R.string.chart_x_label_today));
        chart.setXLabels(days);
        chart.setMarkerValue(50);
        chart.setUnit("MB");
        chart.setListener((point, series) -> System.out.println(
                "selected " + point.getX() + "," + point.getY() + " of " + series.getName()));
        activity.setContentView(chart);

        // With no window pass, measure and layout are called by hand so the view has its size
        // before draw.
        chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 480, 320);
        Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/line-chart.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drew target/line-chart.png");

        // the point at X 30, 3 intervals of 48px from the left
        chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 145, 150, 0));
        chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 145, 150, 0));
    }
}
