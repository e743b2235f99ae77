// Stand-in for MPAndroidChart's ComponentBase: keeps the text colour it is given.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private int textColor = Color.BLACK;

    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }
}
