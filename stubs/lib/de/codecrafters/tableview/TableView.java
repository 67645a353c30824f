// Stand-in for SortableTableView's TableView (not served): a vertical list of rows, the header first,
// each cell a text in its column's width.
package de.codecrafters.tableview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.codecrafters.tableview.model.TableColumnDpWidthModel;
import de.codecrafters.tableview.toolkit.SimpleTableDataAdapter;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

public class TableView<T> extends LinearLayout {

    private TableColumnDpWidthModel columnModel;
    private SimpleTableHeaderAdapter headerAdapter;
    private SimpleTableDataAdapter dataAdapter;

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setColumnModel(TableColumnDpWidthModel columnModel) {
        this.columnModel = columnModel;
        render();
    }

    public void setHeaderAdapter(SimpleTableHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        render();
    }

    public void setDataAdapter(SimpleTableDataAdapter dataAdapter) {
        this.dataAdapter = dataAdapter;
        render();
    }

    /**
     * In this stub every setter rebuilds all rows as plain child views, and nothing shows until a
     * column model is set; the library shows its data rows in a scrolling list.
     */
    private void render() {
        removeAllViews();
        if (columnModel == null) {
            return;
        }
        if (headerAdapter != null) {
            addRow(headerAdapter, 0, true);
        }
        for (int row = 0; dataAdapter != null && row < dataAdapter.getRowCount(); row++) {
            addRow(dataAdapter, row, false);
        }
    }

    private void addRow(SimpleTableDataAdapter adapter, int row, boolean header) {
        LinearLayout line = new LinearLayout(getContext());
        for (int column = 0; column < columnModel.getColumnCount(); column++) {
            TextView cell = adapter.getCellView(row, column);
            if (header) {
                cell.setTypeface(Typeface.DEFAULT_BOLD);
            }
            line.addView(cell, new LayoutParams(columnModel.getColumnWidthPx(column), LayoutParams.WRAP_CONTENT));
        }
        addView(line);
    }
}
