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

/**
 * Draws its own red badge with white text and never calls super.onDraw, so the normal TextView
 * text is not drawn; empty text draws nothing.
 */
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
       if(!TextUtils.isEmpty(getText())){
           int x = getWidth();
           int y = getHeight();
           // Both radii come from width only. Example: width 60 gives a small circle of radius 20
           // centred at (20,20), with text baseline at 25.
           int smallRadius = (x / 2) - 10;
           int bigRadius = (x / 2);

           Paint p = new Paint();
           p.setAntiAlias(true);
           p.setColor(Color.RED);
           if(isSmall){
               canvas.drawCircle(smallRadius, smallRadius, smallRadius, p);
           } else {
               canvas.drawCircle(bigRadius, bigRadius, bigRadius, p);
           }

           Paint p1 = new Paint();
           p1.setAntiAlias(true);
           p1.setColor(Color.WHITE);
           p1.setTextAlign(Paint.Align.CENTER);
           p1.setTypeface(Typeface.DEFAULT_BOLD);

           p1.getFontMetrics();
           if(isSmall){
               p1.setTextSize(ServiceUtils.getTextSize(13));
               canvas.drawText(getText().toString(), smallRadius, smallRadius+5, p1);
           } else {
               p1.setTextSize(ServiceUtils.getTextSize(17));
               // Text is placed using height while the circle uses width, so they only line up in
               // a square view.
               canvas.drawText(getText().toString(), x / 2, y / 2 + 5, p1);
           }
       }
    }
}
