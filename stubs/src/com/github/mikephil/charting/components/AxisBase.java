// Stand-in for MPAndroidChart's AxisBase: keeps the axis settings it is given.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private float granularity;
    private int gridColor;

    public void setGranularity(float granularity) { this.granularity = granularity; }
    public void setGridColor(int color) { gridColor = color; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }
}
