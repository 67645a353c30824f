// Stand-in for SortableTableView (not served): each column's width in dp.
package de.codecrafters.tableview.model;

import android.content.Context;

import java.util.Arrays;

public class TableColumnDpWidthModel {

    private final int[] widths;
    private final float density;

    public TableColumnDpWidthModel(Context context, int columnCount, int defaultWidthDp) {
        widths = new int[columnCount];
        Arrays.fill(widths, defaultWidthDp);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setColumnWidth(int column, int widthDp) {
        widths[column] = widthDp;
    }

    public int getColumnCount() {
        return widths.length;
    }

    public int getColumnWidthPx(int column) {
        return (int) (widths[column] * density);
    }
}
