/*
 * send builds a form body from the credentials, pay data and card, leaving out null fields, and
 * posts it. complete3D fetches a given address with GET. Both go through call, which runs exchange
 * on a new thread, turns the text into an OPServerResponse and posts it to the main looper, so the
 * target's callbacks run on the main thread. An I/O failure, a non-200 status or an answer without
 * a known status ends as FAILD with CONNECTION_ERROR and goes to setError. Everything else goes to
 * setResponse.
 */
package com.op.android.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.op.android.activities.AbstractOPResponseActivity;
import com.op.android.activities.OPActivity;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends requests to the payment server on a background thread and hands the answer to the
 * requesting screen on the main thread: setResponse() for an answer, setError() when there is
 * none. Requests are form-encoded POSTs to "order" below the base URL; the answer is
 * form-encoded too (see OPServerResponse.fromAnswer).
 */
public class OPRequest {
	private static final String TAG = OPRequest.class.getName();
	/**
	 * System property that overrides the payment server's base URL (ending in '/').
	 */
	public static final String URL_PROPERTY = "op.payment.url";
	/**
	 * Used when the property is unset and OPActivity.isProduction is false.
	 */
	private static final String URL_TEST = "https://payment-test.api.example/op/";
	private static final String URL_PRODUCTION = "https://payment.api.example/op/";
	/**
	 * The 3-D Secure page ends by opening this path below the base URL.
	 */
	public static final String PATH_3D_COMPLETE = "3ds-complete";
	/**
	 * Applies to both connecting and reading, so a stalled server ends in CONNECTION_ERROR.
	 */
	private static final int TIMEOUT_MS = 30000;

	/**
	 * The setting when there is one, else the test or production server after
	 * OPActivity.isProduction.
	 */
	public static String getBaseUrl() {
		// Read on every call, so a property set later applies from the next request on. An empty
		// value is ignored.
		String url = System.getProperty(URL_PROPERTY);
		if (url != null && url.length() > 0) {
			return url;
		}
		return OPActivity.isProduction ? URL_PRODUCTION : URL_TEST;
	}

	/**
	 * Asks the server for operation on the card in payData. A null charset means UTF-8.
	 */
	public static void send(AbstractOPResponseActivity target, OPPayData payData, OPCredentials credentials, OPPayType operation, String charset) {
		String enc = (charset != null) ? charset : "UTF-8";
		OPCardPrototype card = payData.getCard();
		StringBuilder body = new StringBuilder();
		try {
			// Null values are left out of the body entirely, so absent card fields are not sent at
			// all.
			add(body, "pspId", credentials.getPSPID(), enc);
			add(body, "userId", credentials.getUSERID(), enc);
			add(body, "password", credentials.getPassword(), enc);
			add(body, "orderId", payData.getOrderId(), enc);
			add(body, "amount", payData.getAmountString(), enc);
			add(body, "currency", payData.getCurrency(), enc);
			add(body, "operation", operation.name(), enc);
			add(body, "brand", (card.getBrand() != null) ? card.getBrand().name() : null, enc);
			add(body, "cardNumber", card.getCatenatedCardNumber(), enc);
			add(body, "cardHolder", card.getCardHolder(), enc);
			add(body, "expiryDate", card.getExpiryDate(), enc);
			add(body, "cvc", card.getCVC(), enc);
			add(body, "alias", card.getAlias(), enc);
			add(body, "address", card.getAddress(), enc);
			add(body, "zip", card.getZip(), enc);
			add(body, "city", card.getCity(), enc);
		} catch (IOException e) {
			Log.e(TAG, "charset " + enc, e);
			target.setError(new OPServerResponse(OPActionStatus.FAILD, OPErrorAction.CONNECTION_ERROR, operation));
			return;
		}
		// Every request from send goes to the order path below the base URL.
		call(target, getBaseUrl() + "order", body.toString(), enc, operation);
	}

	/**
	 * Fetches the outcome of a 3-D Secure page that ended at url (a GET).
	 */
	public static void complete3D(AbstractOPResponseActivity target, String url) {
		// No body and no operation makes this a GET, and the answer's own operation field supplies
		// the action type.
		call(target, url, null, null, null);
	}

	/**
	 * Key amount with value "10.50" appends amount=10.50, preceded by '&' unless the body is still
	 * empty.
	 */
	private static void add(StringBuilder body, String key, String value, String enc) throws IOException {
		if (value != null) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(key).append('=').append(URLEncoder.encode(value, enc));
		}
	}

	private static void call(final AbstractOPResponseActivity target, final String url, final String body, final String enc, final OPPayType operation) {
		// Created on the calling thread but bound to the main looper, so the posted result always
		// runs on the main thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				OPServerResponse response;
				try {
					response = OPServerResponse.fromAnswer(exchange(url, body, enc), operation);
				} catch (IOException e) {
					Log.e(TAG, "request failed: " + url, e);
					response = new OPServerResponse(OPActionStatus.FAILD, OPErrorAction.CONNECTION_ERROR, operation);
				}
				final OPServerResponse result = response;
				main.post(new Runnable() {
					@Override
					public void run() {
						// Only CONNECTION_ERROR goes to setError. Failures the server reported
						// arrive as responses.
						if (result.getErrorStatus() == OPErrorAction.CONNECTION_ERROR) {
							target.setError(result);
						} else {
							target.setResponse(result);
						}
					}
				});
			}
		}).start();
	}

	private static String exchange(String url, String body, String enc) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (body != null) {
				// Form-encoded text is pure ASCII, so these are the bytes of the encoded body. The
				// charset in the header names how the values were encoded.
				byte[] bytes = body.getBytes("US-ASCII");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + enc);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			// Any status other than 200 becomes an IOException and thus CONNECTION_ERROR.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4096-byte chunks until the end of the stream.
			for (int n; (n = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			// Decoded as ASCII, matching a form-encoded answer.
			return answer.toString("US-ASCII");
		} finally {
			// Runs on success and after every exception.
			connection.disconnect();
		}
	}
}
