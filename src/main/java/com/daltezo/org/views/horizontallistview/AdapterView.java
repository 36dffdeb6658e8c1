/*
 * Base for containers that host adapter items. A subclass keeps the adapter behind getAdapter and
 * setAdapter, while this class holds the one click listener and maps positions to adapter items
 * through getAdapter.
 */
package com.daltezo.org.views.horizontallistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A ViewGroup whose children are the item views of an Adapter, and which reports taps on them to
 * an {@link OnItemClickListener}.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    /**
     * Hears taps on the items of an AdapterView.
     */
    public interface OnItemClickListener {
        /**
         * @param parent   the AdapterView the tapped item belongs to
         * @param view     the item view that was tapped
         * @param position the item's position in the adapter
         * @param id       the adapter's id for that position
         */
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Holds a single listener; setting another one replaces it, and null turns taps off.
     */
    private OnItemClickListener mOnItemClickListener;

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    /**
     * Calls the item click listener, if one is set.
     *
     * @return true when a listener was called
     */
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) {
            return false;
        }
        // The click sound plays only when there is a listener to call, and it plays before the
        // listener runs.
        playSoundEffect(SoundEffectConstants.CLICK);
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    /**
     * @return the adapter's item at the position, or null without an adapter or outside its range
     */
    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        // A position of -1, or one equal to the count, gives null rather than throwing; with 5
        // items, valid positions are 0 to 4.
        return (adapter == null || position < 0 || position >= adapter.getCount()) ? null
                : adapter.getItem(position);
    }
}
