/*
 * Draws the view's text in white bold letters centred on a filled red circle instead of the usual
 * text rendering, and draws nothing when the text is empty. The isSmall flag picks a circle inset
 * by 10 pixels with size-13 text, or a circle spanning the full width with size-17 text.
 */
package com.daltezo.org.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.daltezo.org.utils.ServiceUtils;

public class AutoFitTextView extends TextView {

    private boolean isSmall = false;

    public AutoFitTextView(Context context) {
        super(context);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSmall() {
        return isSmall;
    }

    public void setSmall(boolean small) {
        isSmall = small;
    }

    @Override
    protected void onDraw(Canvas canvas) {
       // super.onDraw is never called, so the TextView's own text and background drawing is
       // replaced entirely.
       if(!TextUtils.isEmpty(getText())){
           int width = getWidth();
           int height = getHeight();
           // Both circles are centred at (radius, radius), so they touch the top-left corner; for
           // width 60, smallRadius is 20 and bigRadius is 30.
           int smallRadius = (width / 2) - 10;
           int bigRadius = (width / 2);

           Paint circlePaint = new Paint();
           circlePaint.setAntiAlias(true);
           circlePaint.setColor(Color.RED);
           if(isSmall){
               canvas.drawCircle(smallRadius, smallRadius, smallRadius, circlePaint);
           } else {
               canvas.drawCircle(bigRadius, bigRadius, bigRadius, circlePaint);
           }

           Paint textPaint = new Paint();
           textPaint.setAntiAlias(true);
           textPaint.setColor(Color.WHITE);
           textPaint.setTextAlign(Paint.Align.CENTER);
           textPaint.setTypeface(Typeface.DEFAULT_BOLD);

           textPaint.getFontMetrics();
           if(isSmall){
               textPaint.setTextSize(ServiceUtils.getTextSize(13));
               // Adding 5 to the centre y moves the baseline down so the glyphs sit roughly
               // centred in the circle.
               canvas.drawText(getText().toString(), smallRadius, smallRadius+5, textPaint);
           } else {
               textPaint.setTextSize(ServiceUtils.getTextSize(17));
               canvas.drawText(getText().toString(), width / 2, height / 2 + 5, textPaint);
           }
       }
    }
}
