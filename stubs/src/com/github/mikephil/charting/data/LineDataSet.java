// Stand-in for MPAndroidChart's LineDataSet: a labelled list of entries with its styling.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color, valueTextColor;
    private boolean drawCircles = true;
    private ValueFormatter valueFormatter;

    public LineDataSet(List<Entry> entries, String label) { this.entries = entries; this.label = label; }
    public List<Entry> getEntries() { return entries; }
    public String getLabel() { return label; }
    /**
     * Only stored here and never read, whereas MPAndroidChart hides point circles when it is
     * false.
     */
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
}
