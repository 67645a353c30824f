// Stand-in for SortableTableView (not served): the header's texts, text size and paddings.
package de.codecrafters.tableview.toolkit;

import android.content.Context;

public class SimpleTableHeaderAdapter extends SimpleTableDataAdapter {

    public SimpleTableHeaderAdapter(Context context, String[] header) {
        super(context, new String[][]{header});
    }
}
