/*
 * Carries the alternating row colours to the payment screens. getVisualScheme packs both colours
 * under private keys, and getRowColor reads the same keys back from a screen's intent, so the
 * bundle must be added to that intent's extras.
 */
package com.op.android.utils;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

/**
 * The look of the payment screens. It travels to them as intent extras.
 */
public class OPVisualMaster {
	private static final String KEY_EVEN_COLOR = "op_visual_even_color";
	private static final String KEY_ODD_COLOR = "op_visual_odd_color";

	private int _evenColor = Color.WHITE;
	private int _oddColor = Color.WHITE;

	public void setEvenColor(int color) {
		_evenColor = color;
	}

	public void setOddColor(int color) {
		_oddColor = color;
	}

	public Bundle getVisualScheme() {
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_EVEN_COLOR, _evenColor);
		bundle.putInt(KEY_ODD_COLOR, _oddColor);
		return bundle;
	}

	/**
	 * The background of list row number position, read from a screen's intent.
	 */
	public static int getRowColor(Intent intent, int position) {
		// Position 3 gives 3 % 2 == 1 and so the odd colour. A missing key yields white, which
		// matches the field defaults.
		return intent.getIntExtra(position % 2 == 0 ? KEY_EVEN_COLOR : KEY_ODD_COLOR, Color.WHITE);
	}
}
