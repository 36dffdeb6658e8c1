/*
 * Joins text watching with a validity check, so a field's validator can be asked at any time.
 */
package com.op.android.activities.validation;

/**
 * A watcher on an input field that tells whether the field's text is acceptable.
 */
public interface InputValidator extends ChangeWatcher {
	boolean isValid();
}
