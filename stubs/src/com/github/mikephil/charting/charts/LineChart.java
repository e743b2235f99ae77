// Stand-in for MPAndroidChart's LineChart (not served by the registries here): a plain view that
// keeps the data it is given and draws its first data set as a line over the visible x range.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private float visibleXRange = Float.MAX_VALUE;
    private float lowestVisibleX;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() { return data; }
    public void setData(LineData data) { this.data = data; invalidate(); }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public Description getDescription() { return description; }
    /**
     * These touch, drag and log settings are ignored here, while the real chart applies them.
     */
    public void setTouchEnabled(boolean enabled) { }
    public void setLogEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setVisibleXRangeMaximum(float range) { visibleXRange = range; }
    /**
     * Returns the stored maximum, which is Float.MAX_VALUE by default, while the real chart
     * measures the range it is showing.
     */
    public float getVisibleXRange() { return visibleXRange; }
    /** The left edge of the view moves to xValue. */
    public void moveViewToX(float xValue) { lowestVisibleX = xValue; invalidate(); }
    public float getLowestVisibleX() { return lowestVisibleX; }
    public void notifyDataSetChanged() { invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSetCount() == 0) return;
        // Unlike the real chart, this draws only the first data set, shows that set's label as the
        // legend and draws no axes.
        LineDataSet set = data.getDataSetByIndex(0);
        List<Entry> entries = set.getEntries();
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (Entry e : entries) { yMin = Math.min(yMin, e.getY()); yMax = Math.max(yMax, e.getY()); }
        float ySpan = Math.max(1f, yMax - yMin), xSpan = Math.max(1f, visibleXRange);
        float w = getWidth(), h = getHeight();
        paint.setStrokeWidth(3f);
        paint.setColor(set.getColor());
        Entry prev = null;
        for (Entry e : entries) {
            if (prev != null) {
                canvas.drawLine((prev.getX() - lowestVisibleX) / xSpan * w, h - (prev.getY() - yMin) / ySpan * (h - 20) - 10,
                        (e.getX() - lowestVisibleX) / xSpan * w, h - (e.getY() - yMin) / ySpan * (h - 20) - 10, paint);
            }
            prev = e;
        }
        paint.setColor(legend.getTextColor());
        paint.setTextSize(24f);
        canvas.drawText(set.getLabel(), 8, 28, paint);
    }
}
