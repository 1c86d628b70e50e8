// Stand-in for the chart library's y axis: it keeps what is set.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float spaceTop = 10f;

    /**
     * Ignores force, which the library keeps.
     */
    public void setLabelCount(int count, boolean force) {
        setLabelCount(count);
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}
