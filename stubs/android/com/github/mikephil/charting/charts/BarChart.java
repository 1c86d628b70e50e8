// Stand-in for the chart library's bar chart renderer: it keeps the settings it is given and
// draws a bar for each entry, scaled to the largest value, with its value as the data's value
// formatter writes it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {
    private final Description description = new Description();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    /**
     * Axes, grid lines, description and legend are never drawn here, unlike the library's chart.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float max = 0;
        int count = 0;
        for (IBarDataSet set : data.getDataSets()) {
            count = Math.max(count, set.getEntryCount());
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getY());
            }
        }
        if (count == 0) {
            return;
        }
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, data.getValueTextSize(),
                getResources().getDisplayMetrics());
        float slot = (float) getWidth() / count;
        float height = getHeight() - 2 * textSize;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float top = getHeight() - (max > 0 ? entry.getY() / max * height : 0);
                paint.setColor(set.getColor());
                // Bars are placed by their index in the set, not by the entry's x as in the
                // library.
                canvas.drawRect(i * slot + slot * 0.1f, top, (i + 1) * slot - slot * 0.1f, getHeight(), paint);
                // Values are written only when a formatter is set; the library writes them by
                // default with its own formatter.
                if (data.getValueFormatter() != null) {
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(textSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(data.getValueFormatter().getFormattedValue(entry.getY(), entry, s, viewPortHandler),
                            (i + 0.5f) * slot, top - textSize / 4, paint);
                }
            }
        }
    }
}
