// Stand-in for MPAndroidChart (not served): what both axes share.
package com.github.mikephil.charting.components;

public class AxisBase {

    boolean enabled = true;
    float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
