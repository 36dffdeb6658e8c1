/*
 * Works in two server round trips: onCreate asks for a token for the order, and the reply fills in
 * the amount and enables the pay button; pressing pay sends that token to commit and finishes with
 * the transaction id. The result is preset to cancelled, so leaving by back, by the cancel button
 * or at any point before a successful commit reports RESULT_CANCELED. Server and parse errors show
 * a dialog and leave the activity open.
 */
package com.daltezo.org.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daltezo.org.R;
import com.daltezo.org.cart.paymentsystem.PaymentInfo;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PayPal payment of a created order ("paymentInfo" with its orderID): asks the server for a
 * PayPal token (paypal/prepare-token.json), shows the approval page with the amount, and on
 * approval commits the token (paypal/commit.json). A committed payment ends with RESULT_OK and
 * its transaction id under "EXTRA_PAY_KEY"; anything else ends with RESULT_CANCELED.
 */
public class PayPalActivity extends Activity implements View.OnClickListener {

	private PaymentInfo paymentInfo;
	/**
	 * Set only by a successful prepare reply; the pay button stays disabled until then, so commit
	 * never sends a null token.
	 */
	private String token;
	private TextView tvAmount;
	private Button btnPay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypal_view);
		tvAmount = (TextView) findViewById(R.id.tvPayPalAmount);
		btnPay = (Button) findViewById(R.id.btnPayPalPay);
		btnPay.setOnClickListener(this);
		btnPay.setEnabled(false);
		findViewById(R.id.btnPayPalCancel).setOnClickListener(this);
		setResult(RESULT_CANCELED);

		paymentInfo = (PaymentInfo) getIntent().getSerializableExtra("paymentInfo");
		prepareToken();
	}

	private void prepareToken() {
		try {
			// The request body is {"order":{"orderId":<id>}}; a missing paymentInfo extra makes
			// this line throw.
			JSONObject json = new JSONObject().put("order", new JSONObject().put("orderId", paymentInfo.getOrderID()));
			RestClient.sharedClient().putPayPalPrepareToken(json, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					try {
						JSONObject reply = new JSONObject(content);
						token = reply.getString("token");
						// The reply must carry "token", "amount" and "currency"; any missing key
						// lands in the catch and shows the generic connection error.
						tvAmount.setText(getString(R.string.paypal_amount,
								Utils.convertCurrencyFormat(reply.getDouble("amount")), reply.getString("currency")));
						btnPay.setEnabled(true);
					} catch (JSONException e) {
						showError(null);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					showError(content);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void commit() {
		// Disabled before sending, so a second tap cannot commit the same token twice.
		btnPay.setEnabled(false);
		try {
			JSONObject json = new JSONObject().put("token", token);
			RestClient.sharedClient().putPayPalCommit(json, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					try {
						String payKey = new JSONObject(content).getString("transactionId");
						setResult(RESULT_OK, new Intent().putExtra("EXTRA_PAY_KEY", payKey));
						finish();
					} catch (JSONException e) {
						showError(null);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					showError(content);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The server's errors, or the connection error when there are none to show.
	 */
	private void showError(String content) {
		if (content == null || !Utils.showErrors(this, content)) {
			new CustomAlertDialog(this, getString(R.string.connection_error)).show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnPayPalPay:
			commit();
			break;
		case R.id.btnPayPalCancel:
			// Leaves with the RESULT_CANCELED preset in onCreate.
			finish();
			break;
		default:
			break;
		}
	}
}
