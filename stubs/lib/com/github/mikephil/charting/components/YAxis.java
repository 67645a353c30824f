// Stand-in for MPAndroidChart (not served): a value axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
