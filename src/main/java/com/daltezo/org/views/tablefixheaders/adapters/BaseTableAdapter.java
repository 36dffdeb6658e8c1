/*
 * Gives table adapters their observer bookkeeping through one DataSetObservable, so a subclass
 * supplies only the table's data and calls notifyDataSetChanged after changing it.
 */
package com.daltezo.org.views.tablefixheaders.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Keeps the table's observers and tells them when the adapter's data changes.
 */
public abstract class BaseTableAdapter implements TableAdapter {
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // DataSetObservable throws when the observer is null or already registered.
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Tells the observers that the data changed, so the table lays its cells out again.
     */
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }
}
