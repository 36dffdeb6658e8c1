/*
 * Immutable holder of one text appearance. The constructor takes every value once and the getters
 * only return them, with no setters, so one style object can be shared by several views without
 * any of them changing it for the others.
 */
package com.op.android.utils;

/**
 * Size, colour, shadow and font of a text on the payment screens.
 */
public class OPTextStyle {
	private float _textSize;
	private int _color;
	private boolean _shadow;
	/**
	 * Shadow offsets in x and y. The constructor stores them unchecked, so they are kept even when
	 * shadow is false.
	 */
	private float _dxShadow;
	private float _dyShadow;
	private String _typeface;
	private boolean _bold;
	private boolean _italic;

	public OPTextStyle(float textSize, int color, boolean shadow, float dxShadow, float dyShadow,
			String typeface, boolean bold, boolean italic) {
		_textSize = textSize;
		_color = color;
		_shadow = shadow;
		_dxShadow = dxShadow;
		_dyShadow = dyShadow;
		_typeface = typeface;
		_bold = bold;
		_italic = italic;
	}

	public float getTextSize() {
		return _textSize;
	}

	public int getColor() {
		return _color;
	}

	public boolean isShadow() {
		return _shadow;
	}

	public float getDx_shadow() {
		return _dxShadow;
	}

	public float getDy_shadow() {
		return _dyShadow;
	}

	/**
	 * The name of a font file under assets/fonts, or null for the default font.
	 */
	public String getTypeface() {
		return _typeface;
	}

	public boolean isBold() {
		return _bold;
	}

	public boolean isItalic() {
		return _italic;
	}
}
