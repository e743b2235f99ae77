// Stand-in for MPAndroidChart's XAxis: keeps the label and spacing settings it is given.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private boolean drawLabels = true;
    private float spaceMin, spaceMax;

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public void setSpaceMin(float space) { spaceMin = space; }
    public void setSpaceMax(float space) { spaceMax = space; }
}
