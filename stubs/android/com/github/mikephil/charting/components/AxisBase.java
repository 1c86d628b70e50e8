// Stand-in for the chart library's axis settings: it keeps what is set.
package com.github.mikephil.charting.components;

public class AxisBase {
    private boolean drawGridLines = true;
    private int labelCount = 6;
    private float granularity = 1f;
    private float axisMinimum = Float.NaN;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /**
     * There is no clamping here; the library keeps the label count between 2 and 25.
     */
    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }
}
