/*
 * Callback that lets validators make a form recheck its pay button.
 */
package com.op.android.activities.validation;

/**
 * Hears when a validator's result may have changed.
 */
public interface ValidationListener {
	void validationCouldChanged();
}
