/*
 * An empty subtype of TextWatcher that adds no methods of its own.
 */
package com.op.android.activities.validation;

import android.text.TextWatcher;

public interface ChangeWatcher extends TextWatcher {
}
