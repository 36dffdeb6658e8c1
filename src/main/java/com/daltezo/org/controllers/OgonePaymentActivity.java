/*
 * Turns the intent extras into one payment request for the payment library's activity and maps the
 * library's three outcomes onto activity results for the caller. Only a fresh start sends the
 * request; a recreated activity sends nothing again.
 */
package com.daltezo.org.controllers;

import android.content.Intent;
import android.os.Bundle;

import com.daltezo.org.cart.paymentsystem.PaymentInfo;
import com.daltezo.org.utils.PreferenceUtils;
import com.op.android.activities.OPActivity;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.net.OPErrorAction;
import com.op.android.net.OPServerResponse;

import java.math.BigDecimal;

/**
 * Card payment of a created order, started by the confirm step with the extras "orderID" (long),
 * "amount" (BigDecimal, in cents) and "paymentInfo" (for the currency). A payment ends with
 * RESULT_OK and the server's answer under "paramOPServerResponse"; cancel and errors end with
 * RESULT_CANCELED.
 */
public class OgonePaymentActivity extends OPActivity {

	/**
	 * The shop's account at the payment server; the real values are not in the code.
	 */
	private static final OPCredentials CREDENTIALS = new OPCredentials("shop", "mobile", "", "");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a first start: after recreation, e.g. a rotation, a saved state exists, and
		// sending again would start a second payment for the same order.
		if (savedInstanceState == null) {
			PaymentInfo paymentInfo = (PaymentInfo) getIntent().getSerializableExtra("paymentInfo");
			OPPayData payData = new OPPayData();
			// The order id travels as a string; a missing extra gives "0".
			payData.setOrderId(String.valueOf(getIntent().getLongExtra("orderID", 0)));
			// The amount extra must be present or this throws; intValue drops any fraction, so
			// 1999.7 cents would become 1999.
			payData.setAmount(((BigDecimal) getIntent().getSerializableExtra("amount")).intValue());
			payData.setCurrency(paymentInfo.getCurrency());
			payData.setPayType(OPPayType.NewPayment);
			sendNewRequest(payData, CREDENTIALS, PreferenceUtils.isTestVersion() ? Backend.TEST : Backend.PRODUCTION);
		}
	}

	@Override
	protected void onResultSuccess(OPServerResponse response) {
		setResult(RESULT_OK, new Intent().putExtra("paramOPServerResponse", response));
		finish();
	}

	@Override
	protected void onResultCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onResultError(OPPayType paytype, OPErrorAction errorAction) {
		// Errors end exactly like a cancel, so the caller cannot tell them apart by the result
		// code.
		setResult(RESULT_CANCELED);
		finish();
	}
}
