/*
 * Adds a way to set the font by a file name under assets/fonts, keeping the current typeface when
 * the file cannot be loaded.
 */
package com.op.android.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * A TextView that takes its font by the name of a file under assets/fonts.
 */
public class OPFontTextView extends TextView {
	private static final String TAG = OPFontTextView.class.getName();

	public OPFontTextView(Context context) {
		super(context);
	}

	public OPFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OPFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTypeface(String fontName) {
		// A font that cannot be read leaves the current typeface in place.
		Typeface typeface = readFont(getContext(), fontName);
		if (typeface != null) {
			setTypeface(typeface);
		}
	}

	/**
	 * Null when the font cannot be read.
	 */
	public static Typeface readFont(Context ctx, String fontName) {
		// Typeface.createFromAsset throws a RuntimeException when it cannot load the file. The
		// exception is logged and turned into null.
		try {
			return Typeface.createFromAsset(ctx.getAssets(), "fonts/" + fontName);
		} catch (RuntimeException e) {
			Log.e(TAG, "font not found: " + fontName);
			return null;
		}
	}
}
