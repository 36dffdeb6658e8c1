/*
 * Reuses TextView's text layout and changes only measuring and drawing, so text, size and color
 * attributes work as they do on a normal TextView.
 */
package com.daltezo.org.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn turned 90 degrees counterclockwise, so its text reads from bottom to top. Width
 * and height are swapped when measuring: the text runs along the view's height.
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context) {
        super(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are swapped going in and the result swapped coming out: text that measures 200
        // wide and 30 high ends as a view 30 wide and 200 high.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // TextView's own onDraw is not called, so the paint gets the current text color and
        // drawable state here before the layout draws with it.
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        canvas.save();
        // The bottom left corner becomes the origin and the x axis points up.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        // The padding offsets are applied after the rotation, so they count along the rotated
        // axes.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        if (getLayout() != null) {
            getLayout().draw(canvas);
        }
        canvas.restore();
    }
}
