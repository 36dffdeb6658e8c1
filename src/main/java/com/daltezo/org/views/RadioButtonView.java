/*
 * Radio button whose whole drawing is rotated 90 degrees counterclockwise about the view's centre.
 */
package com.daltezo.org.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class RadioButtonView extends RadioButton {

    public RadioButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public RadioButtonView(Context context) {
        super(context);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is rotated before super.onDraw so the rotation applies to everything the base
        // class draws, while layout still measures the unrotated view.
        canvas.rotate(-90f,this.getWidth()/2,this.getHeight()/2);
        super.onDraw(canvas);
    }
}
