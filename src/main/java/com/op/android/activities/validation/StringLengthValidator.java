/*
 * Checks the length of edited text against an inclusive minimum and maximum. Each text change
 * stores the new length, and only when validity flips does it optionally redraw a marker on a view
 * and then notify the listener.
 */
package com.op.android.activities.validation;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.widget.TextView;

public class StringLengthValidator implements InputValidator {
	private int _currentLength;
	private int _minLength;
	private int _maxLength;

	private TextView _textView;
	private Drawable _drawable;

	@Override
	public boolean isValid() {
		// Both bounds are inclusive: with bounds 3 and 10, lengths 3 through 10 pass and 2 fails.
		// Before any edit the stored length is 0.
		return _currentLength >= _minLength && _currentLength <= _maxLength;
	}

	public StringLengthValidator(ValidationListener listener, int minLength,
			int maxLength) {
		_listener = listener;
		_minLength = minLength;
		_maxLength = maxLength;
	}

	/**
	 * Starts false, so a first edit that leaves the text invalid triggers no marking and no
	 * callback.
	 */
	private boolean _lastValidationState = false;
	private ValidationListener _listener;

	public void markIfNotValid(TextView targetView, Drawable drawable) {
		_textView = targetView;
		_drawable = drawable;
	}

	private boolean shouldMarkView() {
		return null != _textView && null != _drawable;
	}

	@Override
	public void afterTextChanged(Editable s) {
		_currentLength = s.length();

		// Work happens only when validity changes: going from 4 to 5 characters with bounds 3 and
		// 10 neither redraws the view nor calls the listener.
		if (_lastValidationState != isValid()) {
			_lastValidationState = isValid();

			if (shouldMarkView()) {
				markView(isValid());
			}

			_listener.validationCouldChanged();
		}
	}

	private void markView(boolean valid) {
		if (valid) {
			_textView.setCompoundDrawables(null, null, null, null);
		} else {
			// The marker takes the right-hand slot, while the valid branch clears all four slots.
			// setCompoundDrawables uses the drawable's bounds as they are, so they must be set
			// before the drawable is passed in.
			_textView.setCompoundDrawables(null, null, _drawable, null);
		}

	}

	/*
	 * Unused methods
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
