// Stand-in for MPAndroidChart's LineChart (not served): a view that keeps its lines and draws them,
// scaled to its size, with the bottom axis labels; without data it says so.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private int noDataTextColor = Color.BLACK;
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    /**
     * The caption is dropped in this stub, while the library draws the description text on the
     * chart.
     */
    public void setDescription(Description description) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(24f);
        if (data == null) {
            paint.setColor(noDataTextColor);
            canvas.drawText("No chart data available.", 8, getHeight() / 2f, paint);
            return;
        }
        // Unlike the library, which draws both value axes by default, this stub never draws
        // axisLeft or axisRight. It scales each axis from zero to the largest x and y (at least
        // 1), not from the data's smallest values.
        float labelSpace = 32f;
        float maxX = 1, maxY = 1;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getValues()) {
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        float sx = getWidth() / maxX;
        float sy = (getHeight() - labelSpace) / maxY;
        paint.setStrokeWidth(3f);
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            List<Entry> values = set.getValues();
            for (int i = 1; i < values.size(); i++) {
                Entry a = values.get(i - 1), b = values.get(i);
                canvas.drawLine(a.getX() * sx, (maxY - a.getY()) * sy, b.getX() * sx, (maxY - b.getY()) * sy, paint);
            }
        }
        paint.setColor(Color.DKGRAY);
        int count = Math.max(2, xAxis.getLabelCount());
        for (int i = 0; i < count; i++) {
            float value = maxX * i / (count - 1);
            canvas.drawText(xAxis.format(value), Math.min(value * sx, getWidth() - 120f), getHeight() - 4f, paint);
        }
    }
}
