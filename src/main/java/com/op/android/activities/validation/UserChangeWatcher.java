/*
 * Keeps the first text of a field and, after each edit, whether the text now differs from it.
 * Typing the first text back clears the flag again.
 */
package com.op.android.activities.validation;

import android.text.Editable;

/**
 * Tells whether a field's text differs from the value it was given first.
 */
public class UserChangeWatcher implements ChangeWatcher {
	private final String _initialValue;
	private boolean _changed;

	public UserChangeWatcher(String initialValue) {
		// Null counts as empty, so an empty field matches it.
		_initialValue = (initialValue != null) ? initialValue : "";
	}

	public boolean isValueChangedFromInitialValue() {
		return _changed;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Compares the whole text after every edit, not just the part that changed.
		_changed = !_initialValue.equals(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
