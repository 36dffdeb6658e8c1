/*
 * Once inflation finishes, gives each child radio button a segment background: left for the first
 * child, right for the last and middle for those between, so the group looks like one segmented
 * control. The buttons it styles are collected in radioButtons.
 */
package com.daltezo.org.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.daltezo.org.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentedRadioGroup extends RadioGroup {
    private List<RadioButton> radioButtons = new ArrayList<RadioButton>();

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs only once, after the XML children exist, so children added later in code get
        // no segment background.
        changeButtonsImages();
    }

    private void changeButtonsImages() {
        int count = super.getChildCount();
        int middle_button_back = R.drawable.segment_radio_middle;
        // The first and last children are cast to RadioButton without a type check, so they must
        // be radio buttons.
        if (count > 1) {
            RadioButton rbFirst = (RadioButton) super.getChildAt(0);
            radioButtons.add(rbFirst);
            int left_button_back = R.drawable.segment_radio_left;
            rbFirst.setBackgroundResource(left_button_back);
            // Only the inner indices are visited; for five children these are 1, 2 and 3, and
            // ImageView children among them are skipped.
            for (int i = 1; i < count - 1; i++) {
                if (!(super.getChildAt(i) instanceof ImageView)) {
                    RadioButton rb = (RadioButton) super.getChildAt(i);
                    radioButtons.add(rb);
                    rb.setBackgroundResource(middle_button_back);
                }
            }
            RadioButton rb = (RadioButton) super.getChildAt(count - 1);
            radioButtons.add(rb);
            int right_button_back = R.drawable.segment_radio_right;
            rb.setBackgroundResource(right_button_back);
        } else if (count == 1) {
            RadioButton rbFirst = (RadioButton) super.getChildAt(0);
            radioButtons.add(rbFirst);
            rbFirst.setBackgroundResource(middle_button_back);
        }
    }
}
