/*
 * Contract a table view uses to get row and column counts, per-column widths, per-row heights and
 * the view for each cell. It also reports view types so cell views can be reused, and lets
 * observers register for data changes.
 */
package com.daltezo.org.views.tablefixheaders.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface TableAdapter {
    public static final int IGNORE_ITEM_VIEW_TYPE=-1;

    public int getRowCount();

    public int getColumnCount();

    public int getWidth(int column);

    public int getHeight(int row);

    public View getView(int row, int column, View convertView, ViewGroup parent);

    public int getItemViewType(int row, int column);

    public int getViewTypeCount();

    public void registerDataSetObserver(DataSetObserver dataSetObserver);

    public void unregisterDataSetObserver(DataSetObserver dataSetObserver);
}
