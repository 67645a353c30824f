// Stand-in for MPAndroidChart (not served): the bottom axis with its label count and formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    private int labelCount = 4;
    private IAxisValueFormatter formatter;

    public void setSpaceMin(float spaceMin) {
    }

    /**
     * The force flag is ignored in this stub; the library uses it to place exactly this many
     * labels.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public void setPosition(XAxisPosition position) {
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public String format(float value) {
        return formatter == null ? String.valueOf((int) value) : formatter.getFormattedValue(value, this);
    }
}
