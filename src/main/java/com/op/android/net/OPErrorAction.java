/*
 * Error kinds of a FAILD answer, mapped from the server's error name and to a user text found by
 * resource name.
 */
package com.op.android.net;

import android.content.Context;

import com.op.android.utils.OPUtils;

/**
 * OPActivity.onActivityResult() shows AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN and still
 * reports it as a success; AUTHORIZATION_REFUSED is the refusal.
 */
public enum OPErrorAction {
	AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN,
	AUTHORIZATION_REFUSED,
	UNKNOWN_ACTION_TYPE,
	EMPTY_PAYMENT_ID,
	EMPTY_AMOUNT,
	INCORRECT_CURRENCY,
	/** No answer, or one that could not be read. */
	CONNECTION_ERROR;

	/**
	 * The text of string resource "op_error_" plus the lower-case name; the name itself when the
	 * app has no such string.
	 */
	public String getErrorDescription(Context ctx) {
		// EMPTY_AMOUNT, for example, looks up op_error_empty_amount. An id of 0 means the string
		// was not found.
		int id = OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "op_error_" + name().toLowerCase());
		return (id != 0) ? ctx.getString(id) : name();
	}

	/**
	 * CONNECTION_ERROR for a null or unknown name.
	 */
	public static OPErrorAction toErrorAction(String name) {
		// An exact, case-sensitive match on the enum name. Null matches no name.
		for (OPErrorAction action : values()) {
			if (action.name().equals(name)) {
				return action;
			}
		}
		return CONNECTION_ERROR;
	}
}
