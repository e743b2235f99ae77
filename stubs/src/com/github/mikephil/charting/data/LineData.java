// Stand-in for MPAndroidChart's LineData: the data sets of one chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> sets;

    public LineData(LineDataSet... sets) { this.sets = new ArrayList<>(Arrays.asList(sets)); }
    public int getDataSetCount() { return sets.size(); }
    public LineDataSet getDataSetByIndex(int index) { return sets.get(index); }

    public void addEntry(Entry e, int dataSetIndex) { sets.get(dataSetIndex).getEntries().add(e); }

    public void setValueFormatter(ValueFormatter f) {
        for (LineDataSet set : sets) set.setValueFormatter(f);
    }

    /** The largest x of all entries, or -Float.MAX_VALUE when there are none. */
    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : sets) for (Entry e : set.getEntries()) max = Math.max(max, e.getX());
        return max;
    }
}
