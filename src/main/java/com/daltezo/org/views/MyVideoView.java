/*
 * Changes only how the view is measured; playback is left to VideoView.
 */
package com.daltezo.org.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes all the room its parent offers instead of keeping the video's aspect
 * ratio, so the stream fills the dialog.
 */
public class MyVideoView extends VideoView {

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a default of 0, each side takes the spec's size under EXACTLY or AT_MOST and 0
        // under UNSPECIFIED, so the view needs a bounded parent to show at all.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
    }
}
