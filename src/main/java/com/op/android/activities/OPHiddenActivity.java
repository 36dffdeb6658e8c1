/*
 * Runs a request without a layout, taking the operation from the pay type stored in PAY_DATA and
 * returning every answer to the caller.
 */
package com.op.android.activities;

import android.os.Bundle;

import com.op.android.net.OPServerResponse;

/**
 * Sends the card in PAY_DATA at once, without a form. Any answer goes back as RESULT_OK with
 * RESPONSE; leaving the 3-D Secure page cancels.
 */
public class OPHiddenActivity extends AbstractOPRequestActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sent only on the first create, so a recreated screen does not send the payment twice.
		if (savedInstanceState == null) {
			sendRequest(_payData.getPayType());
		}
	}

	@Override
	protected void onRequestFailed(OPServerResponse response) {
		if (response != null) {
			finishWithResponse(response);
		} else {
			// Finishing keeps the RESULT_CANCELED preset by the base class.
			finish();
		}
	}
}
