/*
 * Drives PayPalActivity end to end against the StandInShop rule's server. createOrder places a
 * real order through RestClient and turns the server's reply into a PaymentInfo, and start hands
 * that to the activity in its intent. Each test then waits for the asynchronous server round trip
 * before checking the screen and the activity's result. With the server's PayPal left refusing,
 * the activity shows the refusal and can only be cancelled; after ShopServer.setPayPalPays(true)
 * it shows the amount, and paying finishes with a pay key.
 */
package com.daltezo.org.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.cart.paymentsystem.PaymentInfo;
import com.daltezo.org.utils.manager.RestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import shopserver.ShopServer;

/**
 * PayPal payment of an order, as the confirm step starts it, against the stand-in shop server.
 */
@RunWith(RobolectricTestRunner.class)
public class PayPalActivityTest {

	@Rule
	public StandInShop shop = new StandInShop();

	@Test
	public void payPalIsUnpaidByDefault() throws Exception {
		PayPalActivity payPal = start(createOrder());
		// The refusal arrives asynchronously as a dialog, so the checks start only once one has
		// been shown.
		StandInShop.waitFor(() -> ShadowDialog.getLatestDialog() != null);

		assertEquals("PayPal hat die Zahlung abgelehnt.", message(ShadowDialog.getLatestDialog()));
		assertFalse(payPal.findViewById(R.id.btnPayPalPay).isEnabled());
		// With Pay disabled, Cancel is the way out: it finishes the activity and reports
		// RESULT_CANCELED.
		payPal.findViewById(R.id.btnPayPalCancel).performClick();
		assertTrue(payPal.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payPal).getResultCode());
	}

	@Test
	public void payPalPaysWhenSet() throws Exception {
		ShopServer.setPayPalPays(true);
		PayPalActivity payPal = start(createOrder());
		TextView amount = (TextView) payPal.findViewById(R.id.tvPayPalAmount);
		// The amount text stays empty until the server's answer arrives, so a non-empty text marks
		// the round trip as done.
		StandInShop.waitFor(() -> amount.length() > 0);
		assertEquals("Bitte bestätigen Sie die Zahlung von 4,95 EUR.", amount.getText().toString());

		payPal.findViewById(R.id.btnPayPalPay).performClick();
		// Paying is asynchronous too, so the result code and intent are read only once the
		// activity is finishing.
		StandInShop.waitFor(payPal::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(payPal).getResultCode());
		assertTrue(shadowOf(payPal).getResultIntent().getStringExtra("EXTRA_PAY_KEY").length() > 0);
	}

	/** An order of the catalogue alone, to be paid with PayPal; its paymentInfo as the confirm step has it. */
	private static PaymentInfo createOrder() throws Exception {
		JSONObject customer = new JSONObject("{\"salutationId\":\"1\",\"firstName\":\"Max\",\"lastName\":\"Mustermann\","
				+ "\"email\":\"max.mustermann@example.com\",\"address\":{\"street\":\"Hauptstr. 1\",\"zipCode\":\"10115\",\"city\":\"Berlin\",\"countryId\":\"DEU\"}}");
		JSONObject order = new JSONObject("{\"paymentTypeId\":6,\"includeCatalog\":true,\"items\":[]}");
		// A one-element array, because the anonymous handler cannot assign a local variable; it
		// stays null until the reply arrives.
		final JSONObject[] created = new JSONObject[1];
		RestClient.sharedClient().putCreateOrder(new JSONObject().put("order", order).put("customer", customer), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					created[0] = new JSONObject(content).getJSONObject("order");
				} catch (Exception e) {
					// A reply that cannot be parsed, or that has no order object, is turned into
					// an AssertionError.
					throw new AssertionError(e);
				}
			}
		});
		StandInShop.waitFor(() -> created[0] != null);
		PaymentInfo paymentInfo = new PaymentInfo(created[0]);
		paymentInfo.setOrderID(created[0].getLong("orderId"));
		return paymentInfo;
	}

	private static PayPalActivity start(PaymentInfo paymentInfo) {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("paymentInfo", paymentInfo);
		// setup() takes the activity through create, start, post-create, resume and visible before
		// the test uses it.
		return Robolectric.buildActivity(PayPalActivity.class, intent).setup().get();
	}

	private static String message(Dialog dialog) {
		LinearLayout messages = (LinearLayout) dialog.findViewById(R.id.llMessages);
		// Only the first message row is read; any further rows are ignored.
		return ((TextView) messages.getChildAt(0)).getText().toString();
	}
}
