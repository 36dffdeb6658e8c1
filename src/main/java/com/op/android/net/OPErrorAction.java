package com.op.android.net;

import android.content.Context;

import com.op.android.utils.OPUtils;

/**
 * OPActivity.onActivityResult() switches on the ordinal: the first constant is shown and still
 * reported as a success, the second is the refusal. Keep them first and in this order.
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
		int id = OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "op_error_" + name().toLowerCase());
		return (id != 0) ? ctx.getString(id) : name();
	}

	/**
	 * CONNECTION_ERROR for a null or unknown name.
	 */
	public static OPErrorAction toErrorAction(String name) {
		for (OPErrorAction action : values()) {
			if (action.name().equals(name)) {
				return action;
			}
		}
		return CONNECTION_ERROR;
	}
}
