/*
 * Compound header for one wizard step. It inflates the step_title layout into itself and sets its
 * caption, two side bars and centre marker from the Steps styleable attributes. Its look is fixed
 * once, when it is constructed.
 */
package com.daltezo.org.cart.samplewizard;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltezo.org.R;

public class StepTitleView extends LinearLayout{

	private TextView titleText;

	private ImageView leftImage, rightImage, centerImage;
	public StepTitleView(Context context) {
		// With null attrs every flag reads false and the caption is null, which gives the inactive
		// gray look.
		this(context, null);
	}
	public StepTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Steps, 0, 0);

		final String titleText = a.getString(R.styleable.Steps_stepCaption);
		final boolean selfActive=a.getBoolean(R.styleable.Steps_stepCurrent, false);
		final boolean leftActive=a.getBoolean(R.styleable.Steps_stepLeftActive, false);
		final boolean rightActive=a.getBoolean(R.styleable.Steps_stepRightActive, false);
		// The attributes are copied into locals before recycle, because the TypedArray must not be
		// read after it is recycled.
		a.recycle();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the inflated children become part of this layout, so the lookups
		// below find them.
		final View view = inflater.inflate(R.layout.step_title, this, true);
		this.titleText=(TextView)view.findViewById(R.id.titleText);
		this.titleText.setText(titleText);
		this.leftImage=(ImageView)view.findViewById(R.id.leftImage);
		this.rightImage=(ImageView)view.findViewById(R.id.rightImage);
		this.centerImage=(ImageView)view.findViewById(R.id.centerImage);
		// Each side bar is chosen on its own, blue when active and gray otherwise, so a step can
		// show blue on one side and gray on the other.
		if(leftActive){
			this.leftImage.setImageResource(R.drawable.step_blue_bg);
		}else{
			this.leftImage.setImageResource(R.drawable.step_gray_bg);
		}
		if(rightActive){
			this.rightImage.setImageResource(R.drawable.step_blue_bg);
		}else{
			this.rightImage.setImageResource(R.drawable.step_gray_bg);
		}
		// Only the current-step flag sets the caption colour and the centre marker; the side flags
		// have no effect on them.
		if(selfActive){
			this.titleText.setTextColor(getResources().getColor(R.color.header_title));
			this.centerImage.setImageResource(R.drawable.step_active);
		}else{
			this.titleText.setTextColor(getResources().getColor(R.color.step_title_inactive));
			this.centerImage.setImageResource(R.drawable.step_inactive);
		}
	}


}
