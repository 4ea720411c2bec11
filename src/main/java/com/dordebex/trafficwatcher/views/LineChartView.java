/*
 * Draws a scrollable line chart of ChartSeries on an Android View: dashed grids, series line and
 * fill paths, point markers with tooltip labels, an optional horizontal marker line and axis
 * labels. Data coordinates map to pixels through a viewport and per-axis scales, x = (dataX -
 * viewMinX)*scaleX + paddingLeft and y = (viewMaxY - dataY)*scaleY + paddingTop, and drawing,
 * hit-testing and panning all use this mapping. onDraw advances any fling, builds alpha masks that
 * confine drawing to the plot and label areas, then paints back to front. Touch input pans the
 * viewport within the data bounds, flings it on release, drags the selection when a press lands on
 * the selected point, or selects the nearest point on a tap and reports it to the listener.
 */
package com.dordebex.trafficwatcher.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import base.app.log.LogHelper;

import com.dordebex.trafficwatcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A View used to render a line chart.
 */
public class LineChartView extends View {

    // gravity bits used for point labels and axis labels
    private static final int GRAVITY_LEFT = 1;
    private static final int GRAVITY_RIGHT = 2;
    private static final int GRAVITY_TOP = 4;
    private static final int GRAVITY_BOTTOM = 8;
    /**
     * Bits combine with |; the draw code tests LEFT before RIGHT and TOP before BOTTOM, so if both
     * of a pair are set the first one wins.
     */
    private static final int GRAVITY_CENTER_HORIZONTAL = 0x10;
    private static final int GRAVITY_CENTER_VERTICAL = 0x20;

    /**
     * Pixel insets of the plot rectangle inside the view; grids, paths and points are mapped into
     * this area, and the plot mask in onDraw is built from it.
     */
    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float paddingBottom;

    /**
     * ALPHA_8 mask shader that is opaque only over the plot rectangle, so paints that carry it are
     * cut off outside that area; null means onDraw rebuilds it on the next frame.
     */
    private Shader
            plotShader;

    private ChartStyle
            config;

    private OnPointSelectListener
            listener;

    private Context context;
    /**
     * Pixels per data unit on each axis, set by computeScale; for example 1000 px of plot width
     * over a 0..100 viewport gives scaleX = 10.
     */
    private float scaleX;
    private float scaleY;
    /**
     * Placeholder until init replaces it with the platform's scaled touch slop; ACTION_UP compares
     * the drag distance against it to tell a tap from a fling.
     */
    private float touchSlop=10;
    /**
     * Drawn in list order, so a series added later is painted over earlier ones.
     */
    private ArrayList<ChartSeries> series=new ArrayList<ChartSeries>();
    // viewport size, in the units of the data
    private float
            viewMinX=0,
            viewMaxX=0,
            viewMaxY=0,
            viewMinY=0;
    /**
     * The series drawn with its paints' own colours instead of the gradient; compared by reference
     * in drawSeriesPaths.
     */
    private ChartSeries
            highlightSeries;
    /**
     * Previous pointer position; each ACTION_MOVE turns the difference from it into scroll
     * velocity.
     */
    private float
            lastTouchX=Integer.MAX_VALUE,
            lastTouchY = Integer.MAX_VALUE;
    /**
     * One Matrix shared by every path transform; it is reset before each use, so no state carries
     * between calls.
     */
    private Matrix
            transform=new Matrix();
    /**
     * dataMin/Max are the pan limits: the extent of all points widened to include the viewport.
     * overscroll lets the viewport run past them, scrollVel holds the last move delta in data
     * units, decel is the per-frame change during a fling, and flingFactor scales that change.
     */
    private float
            dataMaxX=Float.MIN_VALUE,
            dataMaxY=Float.MIN_VALUE,
            dataMinX=Float.MAX_VALUE,
            dataMinY=Float.MAX_VALUE,
            overscrollX=0f,
            overscrollY=0f,
            scrollVelX=0,
            scrollVelY=0,
            decelX=1,
            decelY=1,
            flingFactorX=10,
            flingFactorY=10;
    /**
     * True while a fling is running on that axis; advanceScroll keeps stepping and redrawing until
     * both are false.
     */
    private boolean
            scrollingX=false,
            scrollingY=false;
    /**
     * In pixels; findNearestPoint and the grab test in ACTION_DOWN divide or compare with it.
     */
    private float hitRadius;
    /**
     * Zero hides the marker line, since onDraw draws it only when this is non-zero.
     */
    private float markerValue;
    private String unit="MB";
    private LinearGradient gradient;
    /**
     * X data value of the last label that matched the today string; 0 is read as no match yet.
     */
    private int lastHighlightX=0;

    /**
     * init must run first because readAttributes falls back to the config defaults that init
     * creates.
     */
    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        readAttributes(context, attrs);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        readAttributes(context, attrs);
    }

    /**
     * Initializes configuration defaults.
     *
     * @param context
     *          the Context the View is in.
     */
    private void init(Context context) {
        this.context =context;

        // Drawing happens on a software layer, so the bitmap shaders and dash effects below are
        // rasterised on the CPU.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);

        config = new ChartStyle(context);

        // Arguments are in left, bottom, right, top order, so this reserves 20sp at the bottom for
        // the X labels. The viewport is still all zeros here, so computeScale falls back to a
        // scale of 1 until onMeasure runs.
        setContentPadding(
                0,    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()),
                0,    0);

        // Y label insets are stored in pixels, so they are converted from sp here; arguments are
        // in left, bottom, right, top order.
        setYLabelInsets((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()),0,0);
        setHitRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));

        touchSlop =ViewConfiguration.get(context).getScaledTouchSlop();
        // Sets the default 0..100 viewport on both axes, and through updateBounds makes it the
        // initial pan limit.
        setViewBounds(0, 0, 100, 100);
    }

    /**
     * Reads configuration attributes from the view XML declaration.
     * Reads X and Y grid line intervals, # of subdivisions and grid line configuration,
     * and label configuration.
     *
     * @param context
     *          the App Context
     * @param attrs
     *          the View attribute set
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Indices below are positions in the LineChartView styleable array and must match its
        // declaration order; each default is the current config value, so an attribute left out
        // keeps that value.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineChartView);

        config.yInterval = a.getInt(0, config.yInterval);
        config.xInterval = a.getInt(1, config.xInterval);
        config.xSubdivisions = a.getInt(2, config.xSubdivisions);
        config.ySubdivisions = a.getInt(3, config.ySubdivisions);
        config.showVerticalGrid = a.getBoolean(4, config.showVerticalGrid);
        config.showVerticalSubGrid = a.getBoolean(5, config.showVerticalSubGrid);
        config.showHorizontalGrid = a.getBoolean(6, config.showHorizontalGrid);
        config.showHorizontalSubGrid = a.getBoolean(7, config.showHorizontalSubGrid);

        int color = a.getColor(8, config.horizontalGridPaint.getColor());
        config.horizontalGridPaint.setColor(color);

        color=a.getColor(9, config.verticalGridPaint.getColor());
        config.verticalGridPaint.setColor(color);

        color=a.getColor(10, config.horizontalSubGridPaint.getColor());
        config.horizontalSubGridPaint.setColor(color);

        color=a.getColor(11, config.verticalSubGridPaint.getColor());
        config.verticalSubGridPaint.setColor(color);

        float thickness = a.getDimension(12, config.horizontalGridPaint.getStrokeWidth());
        config.horizontalGridPaint.setStrokeWidth(thickness);

        thickness=a.getDimension(13, config.verticalGridPaint.getStrokeWidth());
        config.verticalGridPaint.setStrokeWidth(thickness);

        thickness=a.getDimension(14, config.horizontalSubGridPaint.getStrokeWidth());
        config.horizontalSubGridPaint.setStrokeWidth(thickness);

        thickness=a.getDimension(15, config.verticalSubGridPaint.getStrokeWidth());
        config.verticalSubGridPaint.setStrokeWidth(thickness);

        color=a.getColor(18, config.xLabelPaint.getColor());
        config.xLabelPaint.setColor(color);

        color=a.getColor(19, config.yLabelPaint.getColor());
        config.yLabelPaint.setColor(color);


        thickness=a.getDimension(20, config.xLabelPaint.getTextSize());
        config.xLabelPaint.setTextSize(thickness);

        thickness=a.getDimension(21, config.yLabelPaint.getTextSize());
        config.yLabelPaint.setTextSize(thickness);

        config.showXLabels = a.getBoolean(16, config.showXLabels);
        config.showYLabels = a.getBoolean(17, config.showYLabels);

        // The TypedArray must be recycled after use.
        a.recycle();
    }

    /**
     * Renders the chart dataset to the View canvas.
     *
     * @param canvas
     *          the View Canvas
     */
    private void drawSeries(Canvas canvas) {
        // Each point's marker is drawn before its label, so a label covers its own point, but a
        // later point can overlap earlier labels.
        for (ChartSeries s : series) {
            for (ChartPoint p : s.getPoints()) {
                drawPoint(canvas, p);
                drawPointLabel(canvas, p);
            }
        }
    }
    /**
     * Draws one series' fill and line by copying their stored data-space paths and mapping the
     * copies to pixels, so the series' own paths stay in data units.
     */
    private void drawSeriesPaths(Canvas canvas,ChartSeries s) {
        // The highlighted series gets no shader and shows its paint colours; others get a fresh
        // horizontal gradient whose span follows the current scale and viewport width.
        if(s==highlightSeries){
            gradient=null;
        }else{
            gradient=new LinearGradient(
                    config.xInterval *scaleX, 0,(viewMaxX-viewMinX-2)* config.xInterval *scaleX,0,0xFFA4FF00,0xFF30DBEE, Shader.TileMode.CLAMP);
        }

        if(s.hasFill()) {
            Path fill = new Path(s.getFillPath());

            // Scaling with -scaleY flips the Y axis, then the translation moves the origin. For
            // example, point (25, 40) with viewMinX 0, viewMaxY 100, scaleX 10, scaleY 5 and no
            // padding ends at (250, 300), since (100 - 40) * 5 = 300.
            transform.reset();
            transform.setScale(scaleX, -scaleY);
            fill.transform(transform);

            transform.reset();
            transform.setTranslate(-viewMinX * scaleX + paddingLeft, viewMaxY * scaleY + paddingTop);
            fill.transform(transform);

            // The shader stays on the series paints after drawing, so the next draw of this series
            // replaces it rather than starting clean.
            s.getFillPaint().setShader(gradient);
            canvas.drawPath(fill, s.getFillPaint());
        }
        Path trace=new Path(s.getLinePath());

        transform.reset();
        transform.setScale(scaleX, -scaleY);
        trace.transform(transform);

        transform.reset();
        transform.setTranslate(-viewMinX* scaleX +paddingLeft,viewMaxY* scaleY +paddingTop);
        trace.transform(transform);
        s.getLinePaint().setShader(gradient);
        canvas.drawPath(trace, s.getLinePaint());
    }

    /**
     * Maps the point to pixels with the shared formula and draws its shape only when its extent
     * (radius plus stroke width) overlaps the plot rectangle.
     */
    private void drawPoint(Canvas canvas, ChartPoint p) {
        if (p.isVisible()) {
            float x= p.getX()*scaleX-viewMinX*scaleX;
            x+=paddingLeft;
            float y= p.getY() *-scaleY+viewMaxY*scaleY;
            y+= paddingTop;

            // only draw points that reach into the plot area
            if (x+p.getRadius()+p.getStrokePaint().getStrokeWidth()>paddingLeft
                    && x-(p.getRadius()+p.getStrokePaint().getStrokeWidth())<getWidth()-paddingRight
                    && y+p.getRadius()+p.getStrokePaint().getStrokeWidth()>paddingTop
                    && y-(p.getRadius()+p.getStrokePaint().getStrokeWidth())<getHeight()-paddingBottom){
                // The plot mask clips the marker to the plot area even when it only partly
                // overlaps it.
                p.getFillPaint().setShader(plotShader);
                p.getStrokePaint().setShader(plotShader);

                // A circle gets a 1.5dp vertical guide line in the stroke colour that runs from
                // above the view down to the plot bottom, a small dot on the data y = 0 level,
                // then a white disc, its outline and a centre dot of radius/2.5 (4 px for a radius
                // of 10). The fill paint is left in the stroke colour afterwards.
                if(p.getShape()== PointShape.CIRCLE){
                    p.getFillPaint().setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()));
                    p.getFillPaint().setColor(p.getStrokePaint().getColor());
                    // Pixel Y of the plot bottom shifted by viewMinY * scaleY; with viewMinY 0 it
                    // is exactly the plot's lower edge.
                    float y1 =  getHeight() - paddingBottom + viewMinY *scaleY;
                    canvas.drawLine(x,
                            - getMeasuredHeight(),
                            x,
                            y1,
                            p.getFillPaint()
                    );
                    // viewMaxY * scaleY + paddingTop is where data value 0 maps, so this dot sits
                    // on the zero line below the point.
                    canvas.drawCircle(x, viewMaxY*scaleY + paddingTop, p.getRadius()/2.5f, p.getFillPaint());
                    p.getFillPaint().setColor(Color.WHITE);
                    canvas.drawCircle(x, y, p.getRadius(), p.getFillPaint());
                    canvas.drawCircle(x, y, p.getRadius(), p.getStrokePaint());

                    p.getFillPaint().setColor(p.getStrokePaint().getColor());
                    canvas.drawCircle(x, y, p.getRadius()/2.5f, p.getFillPaint());
                }else if(p.getShape()==PointShape.SQUARE) {
                    canvas.drawRect(
                            x - p.getRadius(),
                            y - p.getRadius(),
                            x + p.getRadius(),
                            y + p.getRadius(),
                            p.getFillPaint());
                    canvas.drawRect(
                            x-p.getRadius(),
                            y - p.getRadius(),
                            x + p.getRadius(),
                            y + p.getRadius(),
                            p.getStrokePaint());
                }else if(p.getShape()==PointShape.TRIANGLE){
                    // Vertices lie on a circle of the point's radius: the top, then 30 degrees
                    // below horizontal on each side (cos 30 ≈ 0.86, sin 30 = 0.5), which gives an
                    // equilateral triangle.
                    Path shape=new Path();
                    shape.moveTo(x, y- p.getRadius());
                    shape.lineTo(x-p.getRadius()*.86f,y+p.getRadius()*.5f);
                    shape.lineTo(x+p.getRadius()*.86f,y+p.getRadius()*.5f);
                    shape.close();
                    canvas.drawPath(shape,p.getFillPaint());
                    canvas.drawPath(shape,p.getStrokePaint());
                }
            }
        }
    }

    /**
     * Rebuilds the pan limits from scratch: starts from sentinels (max from Float.MIN_VALUE, the
     * smallest positive float), scans every point, then widens the result to include the viewport.
     * Points spanning x 3..50 with a 0..100 viewport give dataMinX 0 and dataMaxX 100.
     */
    private void updateBounds(){
        dataMaxX=Float.MIN_VALUE;
        dataMaxY=Float.MIN_VALUE;
        dataMinX=Float.MAX_VALUE;
        dataMinY=Float.MAX_VALUE;

        for (ChartSeries s : series) {
            for (ChartPoint p : s.getPoints()) {
                dataMaxX=p.getX()>dataMaxX ? p.getX() : dataMaxX;
                dataMaxY=p.getY()>dataMaxY ? p.getY() : dataMaxY;

                dataMinX=p.getX()<dataMinX ? p.getX() : dataMinX;
                dataMinY=p.getY()<dataMinY ? p.getY() : dataMinY;
            }
        }

        dataMaxX=dataMaxX<viewMaxX ? viewMaxX : dataMaxX;
        dataMaxY=dataMaxY<viewMaxY ? viewMaxY : dataMaxY;

        dataMinX=dataMinX>viewMinX ? viewMinX : dataMinX;
        dataMinY=dataMinY>viewMinY ? viewMinY : dataMinY;
    }

    /**
     * Touch drags while a point is grabbed come here; only the X position decides the selection.
     */
    private void highlightAt(float x,float y){
        findNearestPoint(x, y);
    }



    /**
     * Draws dashed vertical grid lines every xInterval data units, starting one interval before
     * the one that contains viewMinX and running through the right padding, so lines enter
     * smoothly at both edges while the plot mask hides anything outside. xInterval must be
     * positive, since integer division by zero throws and the loop steps by it.
     */
    private void drawVerticalGrid(Canvas canvas) {
        // draw grid lines
        int offset=(((int) viewMinX / config.xInterval)-1) * config.xInterval;
        // Spacing between sub-lines in data units; xInterval 10 with 4 subdivisions gives 2, so
        // sub-lines fall at +2, +4, +6 and +8 after each main line.
        float subInterval= (float) config.xInterval /(config.xSubdivisions +1);

        config.verticalGridPaint.setShader(plotShader);
        config.verticalSubGridPaint.setShader(plotShader);

        // xLabelShader may still be null on the first frame, because drawXLabels builds it later
        // in onDraw.
        config.xLabelPaint.setShader(xLabelShader);

        DashPathEffect dash=new DashPathEffect(new float[]{2,2}, 0);
        config.verticalGridPaint.setPathEffect(dash);
        if(config.showVerticalGrid){
            // The cast applies to viewMinX before the division, so viewMinX 37 with interval 10
            // gives an offset of (3 - 1) * 10 = 20.
            for (int i=offset; i<viewMaxX + paddingRight / scaleX; i+= config.xInterval){
                canvas.drawLine(
                        paddingLeft+(i-viewMinX)*scaleX,
                        paddingTop,
                        paddingLeft+(i-viewMinX)*scaleX,
                        getHeight()-paddingBottom, config.verticalGridPaint);

                if(config.showVerticalSubGrid)
                    for (int j=1; j<=config.xSubdivisions; j++)
                        canvas.drawLine(
                                paddingLeft+(i+j*subInterval-viewMinX)*scaleX,
                                paddingTop,
                                paddingLeft+(i+j*subInterval-viewMinX)*scaleX,
                                getHeight()-paddingBottom, config.verticalSubGridPaint);
            }
        }
    }

    /**
     * Draws a point's label inside a four-part tooltip bitmap around the point, with the text
     * centred on it by default and moved by the label's gravity bits.
     */
    private void drawPointLabel(Canvas canvas, ChartPoint p) {
        float x= p.getX()*scaleX-viewMinX*scaleX;
        x+=paddingLeft;
        float y= p.getY() *-scaleY+viewMaxY*scaleY;
        y+= paddingTop;

        if(p.hasLabel()){
            p.getLabelPaint().setTextAlign(Paint.Align.CENTER);
            p.getLabelPaint().setShader(plotShader);

            // (textSize - descent) / 2 below the point puts the text's visual middle on the
            // point's centre.
            float labelY = y + (p.getLabelPaint().getTextSize()-p.getLabelPaint().descent())/2;

            // Left or right gravity moves the text anchor past the marker edge by the radius plus
            // the descent and aligns the text away from the point.
            if((p.getLabelGravity() & GRAVITY_LEFT)>0){
                p.getLabelPaint().setTextAlign(Paint.Align.RIGHT);
                x=x-p.getRadius()-p.getLabelPaint().descent();
            }else if((p.getLabelGravity() & GRAVITY_RIGHT)>0){
                p.getLabelPaint().setTextAlign(Paint.Align.LEFT);
                x=x+p.getRadius()+p.getLabelPaint().descent();
            }

            if((p.getLabelGravity() & GRAVITY_TOP)>0){
                labelY=y-p.getRadius()-p.getLabelPaint().descent();
            }else if((p.getLabelGravity() & GRAVITY_BOTTOM)>0){
                labelY=y+p.getRadius()+p.getLabelPaint().descent()+p.getLabelPaint().getTextSize();
            }

            // getTextBounds is relative to the baseline, so r.top is negative and r.bottom is the
            // descent below it.
            float width = p.getLabelPaint().measureText(p.getLabel());
            Rect r=new Rect();
            p.getLabelPaint().getTextBounds(p.getLabel(),0,p.getLabel().length(),r);

            // The box is three times the text height; with r.top -20 and r.bottom 5 it spans
            // labelY - 60 to labelY + 15.
            float top = labelY+r.top*3 ;
            float bottom = labelY+r.bottom*3 ;

            // With width 40, r.left 0 and r.right 40 this gives left = x - 30 and right = x + 30,
            // a 60 px box centred on x.
            float  left = x + r.left - 1.5f*width/2;
            float right = x +  r.right- 0.5f*width/2;

            // Cap width is one third of the box height (25 px in the example), so the centre
            // bitmap stretches only between the two caps.
            float padding =(bottom-top)/3;
            canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chart_tooltip_left), null, new RectF(left, top, left+padding, bottom), null);
            canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chart_tooltip_right), null, new RectF( right-padding, top, right, bottom), null);
            canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chart_tooltip_arrow), null, new RectF( x-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()), top, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics())+x, bottom), null);
            canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chart_tooltip_center), null, new RectF( left+padding, top, right-padding, bottom), null);
            // The baseline is raised by 1.3 times the text height above labelY (32.5 px in the
            // example) to sit the text in the upper part of the box.
            canvas.drawText(p.getLabel(),x,labelY+(r.top-r.bottom)*1.3f,p.getLabelPaint());
        }
    }

    /**
     * Pixels per data unit = plot size / viewport span; a zero span falls back to 1 so it never
     * divides by zero. It depends on measured size and padding, so only onMeasure and
     * setContentPadding call it.
     */
    private void computeScale() {
        this.scaleX =viewMaxX-viewMinX!=0 ? (this.getMeasuredWidth() -paddingLeft-paddingRight)/(viewMaxX-viewMinX) : 1;
        this.scaleY =viewMaxY-viewMinY!=0 ? (this.getMeasuredHeight() -paddingTop-paddingBottom)/(viewMaxY-viewMinY) : 1;
    }

    /**
     * Selects the point whose X is nearest to a pixel position, within hitRadius pixels, and
     * reports it. Touches outside the plot rectangle are ignored, and a miss leaves the previous
     * selection and does not call the listener.
     */
    private void findNearestPoint(float x, float y) {
        if (x < paddingLeft||x>getWidth()-paddingRight
                || y > getHeight() - paddingBottom || y < paddingTop)
            return;
        // Pixel X back to data units, the inverse of the draw mapping.
        float dataX =(x-paddingLeft)/scaleX+viewMinX;
        LogHelper.verbose("",dataX+","+(((getHeight()-y-paddingBottom))/scaleY+viewMinY));

        float minDist=Float.MAX_VALUE;
        ChartSeries selSeries=null;

        // Series are scanned from last to first and a point replaces the best only when strictly
        // closer, so ties go to the series added later and, within it, to the earlier point.
        for (int j=series.size()-1; j>=0; j--) {
            ChartSeries s=series.get(j);

            for (ChartPoint p : s.getPoints()) {
                // The pixel radius is turned into data units; hitRadius 60 with scaleX 10 accepts
                // points within 6 data units.
                if (dataX >= p.getX() - getHitRadius() / scaleX && dataX <= p.getX() + getHitRadius() / scaleX) {
                    // The square root of a square is the absolute X distance; Y plays no part.
                    float dist=(float) Math.sqrt((dataX-p.getX())*(dataX-p.getX()));
                    if(minDist>dist) {
                        minDist=dist;
                        selectedPoint =p;
                        selSeries =s;
                    }
                }
            }
        }

        if(listener!=null&& selSeries !=null)
            listener.onPointSelected(selectedPoint, selSeries);
    }


    /**
     * Draws dashed hairline rows every yInterval, from the multiple of the interval at or below
     * viewMinY up to but not including viewMaxY: a 0..100 viewport with interval 25 draws 0, 25,
     * 50 and 75, and sub-lines go above each row. yInterval must be positive.
     */
    private void drawHorizontalGrid(Canvas canvas) {
        // draw grid lines
        int offset=(int) viewMinY / config.yInterval*config.yInterval;
        float subInterval= (float) config.yInterval /(config.ySubdivisions +1);

        config.horizontalGridPaint.setShader(plotShader);
        config.horizontalSubGridPaint.setShader(plotShader);

        config.yLabelPaint.setShader(yLabelShader);

        if(config.showHorizontalGrid){
            DashPathEffect dash=new DashPathEffect(new float[]{2, 2}, 0);
            for (int i=offset; i<viewMaxY; i+= config.yInterval){
                config.horizontalGridPaint.setPathEffect(dash);
                // A stroke width of 0 draws a one-pixel hairline whatever the scale.
                config.horizontalGridPaint.setStrokeWidth(0);
                canvas.drawLine(
                        paddingLeft,
                        getHeight()-paddingBottom-(i-viewMinY)*scaleY,
                        getWidth()-paddingRight,
                        getHeight()-paddingBottom-(i-viewMinY)*scaleY, config.horizontalGridPaint);
                if(config.showHorizontalSubGrid){
                    for (int j=1; j<=config.ySubdivisions; j++)
                        canvas.drawLine(
                                paddingLeft,
                                getHeight()-paddingBottom-(i-viewMinY+j*subInterval)*scaleY,
                                getWidth()-paddingRight,
                                getHeight()-paddingBottom-(i-viewMinY+j*subInterval)*scaleY, config.horizontalSubGridPaint);
                }
            }
        }
    }

    /**
     * Runs one fling step per frame from onDraw. The deceleration is added before panning, and the
     * axis stops once the velocity's sign changes; velocity 2 with decel -0.5 pans 1.5, 1.0 and
     * 0.5, then stops when it reaches 0. panBy can also stop the X fling at a data edge.
     */
    private void advanceScroll() {
        if(scrollingX||scrollingY){
            if(scrollingX){
                int sign=(int) Math.signum(scrollVelX);
                scrollVelX +=decelX;
                if(sign==(int) Math.signum(scrollVelX))
                    panBy(scrollVelX,0);
                else
                    scrollingX=false;
            }

            if(scrollingY){
                int sign=(int) Math.signum(scrollVelY);
                scrollVelY +=decelY;
                if(sign==(int) Math.signum(scrollVelY))
                    panBy(0, scrollVelY);
                else
                    scrollingY=false;
            }

            // Asks for another frame, which comes back here, so the fling keeps going until both
            // axes stop.
            postInvalidate();
        }
    }

    /**
     * Alpha masks for the X and Y label areas, built on first use by the label drawers; null means
     * they are rebuilt, which the inset setters force.
     */
    private Shader xLabelShader;
    private Shader yLabelShader;

    /**
     * Draws a full-width horizontal line at markerValue, with a tip bitmap and the value plus unit
     * on the right edge, sized from xInterval * scaleX.
     */
    private void drawMarker(Canvas canvas) {
        Paint p=new Paint();
        p.setAntiAlias(true);p.setColor(0xFFFDB44F);
        canvas.drawLine(
                paddingLeft,
                getHeight()-paddingBottom-(markerValue-viewMinY)*scaleY,
                getWidth()-paddingRight,
                getHeight()-paddingBottom-(markerValue-viewMinY)*scaleY, p);

        float y = getHeight()-paddingBottom-(markerValue-viewMinY)*scaleY;
        p.setColor(Color.WHITE);p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        // Half the tip's height: 0.9 times the 12dp text size, so the tip is 1.8 text heights tall
        // and centred on the line.
        float factor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics())* 0.9f;

        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chart_tip_left),
                null,
                new RectF(getWidth()-1.3f* config.xInterval * scaleX,y-factor, getWidth()-0.9f* config.xInterval *scaleX,y+factor),
                null);
        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chart_tip_right),
                null,
                new RectF(getWidth()- config.xInterval *0.9f*scaleX,y-factor,getWidth() ,
                        factor+y ),
                null);

       // Half of (textSize - descent) below y centres the text on the line.
       float middle = (p.getTextSize() - p.descent()) / 2;
        int i=(int) markerValue;
        // Values whose integer part is 0 are shown in full (0.5 gives 0.5MB); others are truncated
        // to an int (12.7 gives 12MB).
        if(i==0) {
            canvas.drawText(
                    markerValue+unit,
                    getWidth() - config.xInterval *scaleX,
                    y+middle, p);
        }else {
            canvas.drawText(
                    i+unit,
                    getWidth() - config.xInterval *scaleX,
                   y+middle, p);
        }
    }

    /**
     * Y labels are drawn before X labels, so X labels paint over them where they overlap.
     */
    private void drawAxisLabels(Canvas canvas) {
        drawYLabels(canvas);
        drawXLabels(canvas);
    }

    /*
     * Renders the X axis labels on the chart.
     *
     * @param canvas
     *          the View Canvas
     */
    private void drawXLabels(Canvas canvas){
        // Labels are drawn at every xInterval from one interval before the left padding edge
        // through viewMaxX plus the right padding plus one interval, with the label mask cutting
        // them off outside the inset area.
        if(config.showXLabels){
            if(xLabelShader==null){
                // The mask's bottom is pushed down by the text descent so the descenders of
                // bottom-aligned labels are not cut off.
                Bitmap mask=Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ALPHA_8);
                Canvas maskCanvas=new Canvas(mask);

                Paint p=new Paint();
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.FILL);

                float desc =(config.xLabelPaint ==null ? 0 : config.xLabelPaint.descent());
                maskCanvas.drawRect(config.xLabelInsetLeft, config.xLabelInsetTop,getWidth()- config.xLabelInsetRight,(getHeight()- config.xLabelInsetBottom)+desc,p);
                xLabelShader =new BitmapShader(mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }

            // With viewMinX 37, no padding and interval 10 this gives min (3 - 1) * 10 = 20 and
            // maxX 100 + 10 = 110, so labels run 20, 30, …, 110 inclusive.
            int min=((int) ((viewMinX - paddingLeft / scaleX) / config.xInterval) -1)* config.xInterval;
            int maxX = (int) ((viewMaxX + paddingRight / scaleX))+config.xInterval;
            config.verticalGridPaint.setShader(plotShader);
            config.verticalSubGridPaint.setShader(plotShader);

            config.xLabelPaint.setShader(xLabelShader);
            for (int i=min; i<=maxX; i+= config.xInterval){
                String s=String.valueOf(i);
                // With a label array set, positions missing from it get a blank label instead of
                // the number.
                if(config.xLabels !=null) s= config.xLabels.get(i);
                if(s==null) s="";
                // By default the baseline sits one pixel above the bottom inset.
                float y=(getHeight()-1-config.xLabelInsetBottom);

                float x=(i-viewMinX)*scaleX+paddingLeft;

                if((config.xLabelGravity&GRAVITY_TOP)>0){
                    y=config.xLabelInsetTop+(config.xLabelPaint.getTextSize());
                }else if((config.xLabelGravity&GRAVITY_CENTER_VERTICAL)>0){
                    y=  (getHeight()-(config.xLabelInsetTop + config.xLabelInsetBottom)+config.xLabelPaint.getTextSize())/ 2;
                }
                if((config.xLabelGravity&GRAVITY_LEFT)>0){
                    config.xLabelPaint.setTextAlign(Paint.Align.LEFT);
                }else if((config.xLabelGravity&GRAVITY_RIGHT)>0){
                    config.xLabelPaint.setTextAlign(Paint.Align.RIGHT);
                }else if((config.xLabelGravity&GRAVITY_CENTER_HORIZONTAL)>0){
                    config.xLabelPaint.setTextAlign(Paint.Align.CENTER);
                }
                // The label that equals the today string gets one colour and records its position;
                // labels to its right get a second colour and the rest are grey. lastHighlightX
                // persists across frames, and a today label at position 0 leaves it at 0, which
                // counts as no match.
                if(context.getString(R.string.chart_x_label_today).equals(s)){
                    config.xLabelPaint.setColor(0xFF71CF39);
                    lastHighlightX=i;
                }else if(lastHighlightX!=0&&lastHighlightX<i){
                    config.xLabelPaint.setColor(0xFFFF9500);
                }else{
                    config.xLabelPaint.setColor(0XFF999999);
                }

                canvas.drawText(s, x, y,config.xLabelPaint);
            }
        }
    }



    /**
     * Draws a label for each Y grid row from just below the bottom padding to just above the top
     * padding, by default just above its grid line at the left inset.
     */
    private void drawYLabels(Canvas canvas) {
        if(config.showYLabels){
            if(yLabelShader==null){
                Bitmap mask=Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ALPHA_8);
                Canvas maskCanvas=new Canvas(mask);

                Paint p=new Paint();
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.FILL);

                float desc =(config.yLabelPaint ==null ? 0 : config.yLabelPaint.descent());
                maskCanvas.drawRect(config.yLabelInsetLeft, config.yLabelInsetTop,getWidth()- config.yLabelInsetRight,(getHeight()- config.yLabelInsetBottom)+desc,p);
                yLabelShader =new BitmapShader(mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }

            // The cast applies before the integer division, which truncates toward zero: viewMinY
            // 0, paddingBottom 60 and scaleY 5 give -12 / 25 = 0, so min is -25. With viewMaxY 100
            // and interval 25, labels run -25 through 100.
            int min=((int) (viewMinY - paddingBottom / scaleY) / config.yInterval -1)* config.yInterval;
            int max = (int) ((viewMaxY + paddingTop / scaleY))+ config.yInterval;

            config.yLabelPaint.setShader(yLabelShader);
            for (int i=min; i<max; i+= config.yInterval){
                String s=String.valueOf(i);
                if(config.yLabels !=null) s= config.yLabels.get(i);
                if(s==null) s="";
                int x=config.yLabelInsetLeft;
                // The default baseline is the grid line's pixel Y minus the descent, so the text
                // sits just above its line.
                float y=(getHeight()-paddingBottom-(i-viewMinY)*scaleY)-config.yLabelPaint.descent();

                if((config.yLabelGravity&GRAVITY_TOP)>0){
                    // Top gravity puts the text just below the line; centre-vertical centres it on
                    // the line.
                    y=(getHeight()-paddingBottom-(i-viewMinY)*scaleY)+(config.yLabelPaint.getTextSize() + config.yLabelPaint.descent());
                }else if((config.yLabelGravity&GRAVITY_CENTER_VERTICAL)>0){
                    y=  (getHeight()-paddingBottom-(i-viewMinY)*scaleY)+(config.yLabelPaint.getTextSize()-config.yLabelPaint.descent())/2;
                }
                if((config.yLabelGravity&GRAVITY_LEFT)>0){
                    x=config.yLabelInsetLeft;
                    config.yLabelPaint.setTextAlign(Paint.Align.LEFT);
                }else if((config.yLabelGravity&GRAVITY_RIGHT)>0){
                    x=getWidth()-config.yLabelInsetRight;
                    config.yLabelPaint.setTextAlign(Paint.Align.RIGHT);
                }else if((config.yLabelGravity&GRAVITY_CENTER_HORIZONTAL)>0){
                    x=  (getWidth() - config.yLabelInsetLeft - config.yLabelInsetRight)/2;
                    config.yLabelPaint.setTextAlign(Paint.Align.CENTER);
                }
                canvas.drawText(s,x,y,config.yLabelPaint);
            }
        }
    }



    /**
     * Returns the pixel radius used to find points near touch events.
     *
     * @return the touch input radius
     */
    public float getHitRadius() {
        return hitRadius;
    }

    /**
     * Zero hides the marker line; any other value shows it on the next frame.
     */
    public void setMarkerValue(float value){
        markerValue=value;
        postInvalidate();
    }

    /** Pans chart contents by X and Y deltas.
     *
     * @param dx
     *          X delta, in data units
     * @param dy
     *          Y delta, in data units
     */
    public void panBy(float dx, float dy){
        // Moves the X viewport only while the new window stays strictly inside the data bounds
        // widened by the overscroll; otherwise it snaps to that edge and ends the X fling. With
        // dataMaxX 100, view 60..95 and dx 10, it snaps to 65..100. Only X is changed here.
        if(viewMinX+dx>dataMinX -overscrollX&&viewMaxX+dx<dataMaxX +overscrollX){
            viewMinX+=dx;
            viewMaxX+=dx;
        }else if(dx>0){
            viewMinX+=dataMaxX +overscrollX-viewMaxX;
            viewMaxX= dataMaxX +overscrollX;
            scrollingX=false;
        }else if(dx<0){
            viewMaxX+=dataMinX -overscrollX-viewMinX;
            viewMinX= dataMinX -overscrollX;
            scrollingX=false;
        }

        // If panning pushes the selected point out of the plot, the selection moves to the nearest
        // point at that edge. The y of 0 passes findNearestPoint's bounds check only while
        // paddingTop is 0.
        if(selectedPoint !=null){
            float x= selectedPoint.getX()*scaleX-viewMinX*scaleX;
            x+=paddingLeft;

            if(x<paddingLeft) findNearestPoint(paddingLeft, 0);
            else if(x>getWidth()-paddingRight) findNearestPoint(getWidth()-paddingRight, 0);
        }
    }

    /**
     * Data units. Also widens the pan limits to include the new viewport; the scale is recomputed
     * only on the next onMeasure or setContentPadding.
     */
    public void setViewBounds(float minX,float minY,float maxX,float maxY){
        viewMinX = minX;
        viewMinY = minY;
        viewMaxX= maxX;
        viewMaxY= maxY;
        updateBounds();
    }

    /**
     * Intervals are in data units and must be positive for the grid and label loops; nothing is
     * redrawn until the next invalidate.
     */
    public void setGridSpacing(int gridXInterval, int gridXSubs, int gridYInterval, int gridYSubs){
        this.config.xInterval =gridXInterval;
        this.config.yInterval =gridYInterval;

        this.config.xSubdivisions =gridXSubs;
        this.config.ySubdivisions =gridYSubs;
    }

    /**
     * Keys are X data values at grid positions; a null array shows plain numbers.
     */
    public void setXLabels(SparseArray<String> xlabels){
        this.config.xLabels =xlabels;
    }

    public void setYLabels(SparseArray<String> ylabels){
        this.config.yLabels =ylabels;
    }

    /**
     * Widens the pan limits with the new points without resetting them first, so they only ever
     * grow here.
     */
    public void addSeries(ChartSeries series){
        this.series.add(series);
        postInvalidate();

        for (ChartPoint p : series.getPoints()) {
            dataMaxX=p.getX()>dataMaxX ? p.getX() : dataMaxX;
            dataMaxY=p.getY()>dataMaxY ? p.getY() : dataMaxY;

            dataMinX=p.getX()<dataMinX ? p.getX() : dataMinX;
            dataMinY=p.getY()<dataMinY ? p.getY() : dataMinY;
        }
    }

    public void setListener(OnPointSelectListener listener){
        this.listener=listener;
    }
  /**
   * The point last chosen by a tap, drag or edge pan; ACTION_DOWN checks it to decide whether a
   * drag grabs it.
   */
  private ChartPoint selectedPoint;
    public void setSelectedPoint(ChartPoint selectedPoint) {
        this.selectedPoint = selectedPoint;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Removes every series whose name equals the given one, so each series' name must be non-null.
     * Matches are collected first because removing from the list while iterating it would throw
     * ConcurrentModificationException. Pan limits are left as they were, and two series named
     * alike return 2.
     */
    public int removeSeriesByName(String name){
        List<ChartSeries> toRemove= new ArrayList<ChartSeries>();
        for (ChartSeries s : series) {
            if(s.getName().equals(name))
                toRemove.add(s);
        }

        for (ChartSeries r : toRemove) {
            series.remove(r);
        }
        postInvalidate();
        return  toRemove.size();
    }

    /**
     * Pixels, unlike the data-unit values elsewhere.
     */
    public void setHitRadius(float hitRadius) {
        this.hitRadius = hitRadius;
    }
    /**
     * Arguments are in left, bottom, right, top order. Dropping the plot mask makes onDraw rebuild
     * it for the new rectangle, and the scale is recomputed for the new plot size.
     */
    public void setContentPadding(float left, float bottom, float right, float top){
        this.paddingLeft =left;
        this.paddingRight =right;
        this.paddingTop = top;
        this.paddingBottom = bottom;

        this.plotShader=null;

        computeScale();
    }
    /**
     * Values are taken as pixels and in left, bottom, right, top order; the Y label mask is
     * rebuilt on the next draw.
     */
    public void setYLabelInsets(int left,int bottom, int right, int top){
        this.config.yLabelInsetLeft =left;
        this.config.yLabelInsetRight =right;
        this.config.yLabelInsetTop =top;
        this.config.yLabelInsetBottom =bottom;

        this.yLabelShader=null;
    }

    public void setHighlightSeries(ChartSeries series) {
        this.highlightSeries = series;
    }

    /**
     * Unlike setYLabelInsets, these values are taken in dp and converted to pixels; the X label
     * mask is rebuilt on the next draw.
     */
    public void setXLabelInsets(int left,int bottom, int right, int top){
        this.config.xLabelInsetLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, getResources().getDisplayMetrics());
        this.config.xLabelInsetRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, getResources().getDisplayMetrics());
        this.config.xLabelInsetTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, getResources().getDisplayMetrics());
        this.config.xLabelInsetBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, getResources().getDisplayMetrics());

        this.xLabelShader=null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skipped in the layout editor, so the preview shows an empty view.
        if(!isInEditMode()){
            advanceScroll();


            // The mask uses the measured size and is one pixel larger than the plot rectangle on
            // each side, so strokes on the plot edges are not clipped.
            if(this.plotShader==null){
                Bitmap mask=Bitmap.createBitmap(this.getMeasuredWidth(),this.getMeasuredHeight(), Bitmap.Config.ALPHA_8);
                Canvas maskCanvas=new Canvas(mask);
                Paint p=new Paint();
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.FILL);
                maskCanvas.drawRect(
                        paddingLeft-1,
                        paddingTop-1,
                        getWidth()-paddingRight+1,
                        getHeight()-paddingBottom+1,
                        p);
                plotShader=new BitmapShader(mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }

            // Back-to-front order: grids, series lines and fills, marker line, point markers with
            // labels, then axis labels on top.
            drawVerticalGrid(canvas);
            drawHorizontalGrid(canvas);

            for (ChartSeries series : this.series){
                drawSeriesPaths(canvas,series);
            }

            if(markerValue!=0) drawMarker(canvas);

            drawSeries(canvas);
            drawAxisLabels(canvas);


        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure so the scale uses the new measured size.
        computeScale();
    }

    /**
     * True while a press that began on the selected point is in progress; ACTION_MOVE then moves
     * the selection instead of panning.
     */
    boolean  pointGrabbed=false ;
    /**
     * Always returns true so the view receives the rest of the gesture, and posts a redraw after
     * every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x=event.getX();
        float y=event.getY();

        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                lastTouchX=x;
                lastTouchY =y;
                downX = x;
                downY =y;
                if(selectedPoint !=null){
                    float x1= selectedPoint.getX()*scaleX-viewMinX*scaleX;
                    x1+=paddingLeft;
                    LogHelper.debug("TAG","jdoe 显示的点的x坐标"+x1+" ==  "+x+"  "+getHitRadius());
                    // A grab needs only the horizontal distance to the selected point's pixel X to
                    // be under hitRadius.
                    pointGrabbed= Math.sqrt((x1-x)*(x1-x))<getHitRadius();
                }
                break;
            case MotionEvent.ACTION_UP:
                pointGrabbed = false;
                // A release within touch slop on both axes counts as a tap and selects only if a
                // listener is set. Anything larger starts a fling on each axis that last moved.
                if(Math.abs(downX - x) < touchSlop && Math.abs(downY - y)< touchSlop){
                    if(listener!=null)
                        findNearestPoint(x,y);
                }else{
                    // The deceleration opposes the last velocity and scales with the viewport
                    // span: span 100 and factor 10 give 1 data unit per frame, so a velocity of 5
                    // pans 4, 3, 2 and 1.
                    decelX= -Math.signum(scrollVelX)*(Math.abs(viewMaxX-viewMinX)/1000f)*flingFactorX;
                    decelY= -Math.signum(scrollVelY)*(Math.abs(viewMaxY-viewMinY)/1000f)*flingFactorY;

                    scrollingY=scrollVelY!=0;
                    scrollingX=scrollVelX!=0;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Pixel delta turned into data units, positive when the finger moves left or up; a
                // 30 px leftward move at scaleX 10 gives +3, which shifts the viewport right.
                scrollVelX =(lastTouchX-x)/ scaleX;
                scrollVelY =(lastTouchY-y)/ scaleY;

                if(pointGrabbed){
                    highlightAt(x,y);
                }else{
                    panBy(scrollVelX, scrollVelY);
                }

                lastTouchX=x;
                lastTouchY =y;
                break;
        }
        this.postInvalidate();
        return true;
    }
    /**
     * Where the gesture started; ACTION_UP measures the total drag from here against touchSlop.
     */
    private float downX;
    private float downY;

}
