/*
 * String constants shared by the payment code, so that the code writing an intent extra and the
 * code reading it agree on the key.
 */
package com.op.android.utils;

public class OPConstants {
	/**
	 * Joins account number and BLZ of a direct debit into one card number.
	 */
	public static final String BLZ_SEPARATOR = "BLZ";
	/**
	 * Intent keys of the brand and payment type picked for the details form.
	 */
	public static final String PAYMENT_SELECTION_BRAND = "PAYMENT_SELECTION_BRAND";
	public static final String PAYMENT_SELECTION_TYPE = "PAYMENT_SELECTION_TYPE";
}
