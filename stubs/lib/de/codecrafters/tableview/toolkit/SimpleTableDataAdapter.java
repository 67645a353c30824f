// Stand-in for SortableTableView (not served): rows of texts, with their text size and paddings.
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.widget.TextView;

public class SimpleTableDataAdapter {

    private final Context context;
    private final String[][] rows;
    private int textSize = 14;
    private final int[] paddings = new int[4];

    public SimpleTableDataAdapter(Context context, String[][] rows) {
        this.context = context;
        this.rows = rows;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setPaddings(int left, int top, int right, int bottom) {
        paddings[0] = left;
        paddings[1] = top;
        paddings[2] = right;
        paddings[3] = bottom;
    }

    public int getRowCount() {
        return rows.length;
    }

    /**
     * This stub's getCellView takes no parent view, unlike the library's, and builds a new
     * TextView on each call.
     */
    public TextView getCellView(int row, int column) {
        TextView cell = new TextView(context);
        cell.setText(column < rows[row].length ? rows[row][column] : "");
        cell.setTextSize(textSize);
        cell.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        return cell;
    }
}
