/*
 * Robolectric tests that start OgonePaymentActivity with the extras of the confirm step and walk
 * through the card-payment screens it opens, against CardPaymentServer, which refuses by default
 * and can be set to pay or to require 3-D Secure. Each child screen is built by hand from its
 * parent's latest started-for-result intent through open, which records parent and intent.
 * finishAndReturn then passes each finished screen's result back up that chain, because activities
 * built separately under Robolectric do not get results from each other. Tests end by checking the
 * payment's result code and what the server last received, and the server is reset after every
 * test.
 */
package com.daltezo.org.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.cart.paymentsystem.PaymentInfo;
import com.op.android.activities.OPActivity;
import com.op.android.activities.OPCreditCardActivity;
import com.op.android.activities.OPDirectDebitActivity;
import com.op.android.activities.OPHiddenActivity;
import com.op.android.activities.OPNewOrderActivity;
import com.op.android.activities.OPWebflowActivity;
import com.op.android.card.OPBrand;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.net.OPServerResponse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.CardPaymentServer;

/**
 * Card payment as the confirm step starts it (OgonePaymentActivity with orderID, amount and
 * paymentInfo), against the stand-in card-payment server.
 */
@RunWith(RobolectricTestRunner.class)
public class OgonePaymentActivityTest {

	/** The screen that started each open screen, and the intent it started it with. */
	private final Map<Activity, Activity> parents = new HashMap<>();
	/**
	 * Filled only by open; returnResult needs both maps, so a screen built any other way cannot
	 * pass its result on.
	 */
	private final Map<Activity, Intent> intents = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		CardPaymentServer.start();
	}

	@After
	public void tearDown() {
		CardPaymentServer.reset();
	}

	@Test
	public void cardPaymentIsRefusedByDefault() throws Exception {
		OgonePaymentActivity payment = startPayment();
		// The payment's first started screen is the card list; choosing Visa there opens the
		// credit-card form.
		OPCreditCardActivity form = pick(open(payment), "Visa");
		assertEquals("Visa", text(form, R.id.op_title));
		View pay = form.findViewById(R.id.op_pay);
		type(form, R.id.op_card_number, "4111111111111111");
		type(form, R.id.op_card_holder, "Max Muster");
		// A two-digit CVC keeps Pay disabled; three digits enable it.
		type(form, R.id.op_cvc, "12");
		assertFalse(pay.isEnabled());
		type(form, R.id.op_cvc, "123");
		pay(form);
		finishAndReturn(form);

		// With the server refusing, the payment shows the refusal alert and finishes cancelled;
		// orderID 42 and amount 1999 reach the server as the strings "42" and "1999", with the
		// currency taken from paymentInfo and the brand in upper case.
		assertEquals("Ihre Zahlung wurde abgelehnt.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(payment.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		Map<String, String> sent = CardPaymentServer.lastRequest();
		assertEquals("42", sent.get("orderId"));
		assertEquals("1999", sent.get("amount"));
		assertEquals("EUR", sent.get("currency"));
		assertEquals("VISA", sent.get("brand"));
	}

	@Test
	public void cardPaymentPaysWhenTheServerPays() throws Exception {
		CardPaymentServer.setPaying(true);
		OgonePaymentActivity payment = startPayment();
		OPCreditCardActivity form = pick(open(payment), "MasterCard");
		fillCard(form);
		pay(form);
		finishAndReturn(form);

		OPServerResponse response = paidResponse(payment);
		assertEquals(OPBrand.MASTER_CARD, response.getBrand());
		assertEquals("Max Muster", response.getCardHolder());
		// The expiry date in the response is four characters long.
		assertEquals(4, response.getExpireDate().length());
	}

	@Test
	public void germanDirectDebitNeedsAnEightDigitBlz() throws Exception {
		CardPaymentServer.setPaying(true);
		OgonePaymentActivity payment = startPayment();
		OPDirectDebitActivity form = pick(open(payment), "Lastschrift (Deutschland)");
		// The server gets account number and BLZ joined as account + "BLZ" + blz in cardNumber, so
		// 1234567 and 12345678 give 1234567BLZ12345678; a seven-digit BLZ keeps Pay disabled.
		type(form, R.id.op_account_number, "1234567");
		type(form, R.id.op_account_holder, "Max Muster");
		type(form, R.id.op_address, "Hauptstr. 1");
		type(form, R.id.op_zip, "10115");
		type(form, R.id.op_city, "Berlin");
		type(form, R.id.op_blz, "1234567");
		assertFalse(form.findViewById(R.id.op_pay).isEnabled());
		type(form, R.id.op_blz, "12345678");

		pay(form);
		finishAndReturn(form);

		assertEquals(OPBrand.DIRECTDEBITS_DE, paidResponse(payment).getBrand());
		assertEquals("1234567BLZ12345678", CardPaymentServer.lastRequest().get("cardNumber"));
	}

	@Test
	public void hiddenPaymentWithCvcSendsAtOnce() throws Exception {
		CardPaymentServer.setPaying(true);
		OgonePaymentActivity payment = startPayment();
		// With a CVC in the pay data nothing has to be typed in: the only screen started is
		// OPHiddenActivity, and its finish carries the result.
		payment.sendHiddenNewRequest(payData(OPPayType.NewPayment, "123", null), credentials(), OPActivity.Backend.TEST);
		OPHiddenActivity hidden = open(payment);
		finishAndReturn(hidden);

		paidResponse(payment);
		assertEquals("123", CardPaymentServer.lastRequest().get("cvc"));
	}

	@Test
	public void hiddenPaymentWithoutCvcAsksForIt() throws Exception {
		CardPaymentServer.setPaying(true);
		OgonePaymentActivity payment = startPayment();
		payment.sendHiddenNewRequest(payData(OPPayType.NewPayment, null, null), credentials(), OPActivity.Backend.TEST);
		// Without a CVC the hidden screen starts a prefilled card form in turn, so open is applied
		// twice; Pay stays disabled until a CVC is typed.
		OPCreditCardActivity form = open(open(payment));
		assertEquals("4111111111111111", text(form, R.id.op_card_number));
		assertFalse(form.findViewById(R.id.op_pay).isEnabled());
		type(form, R.id.op_cvc, "321");

		pay(form);
		finishAndReturn(form);

		paidResponse(payment);
		assertEquals("321", CardPaymentServer.lastRequest().get("cvc"));
	}

	@Test
	public void storedAliasPaysWithTheAlias() throws Exception {
		CardPaymentServer.setPaying(true);
		OgonePaymentActivity payment = startPayment();
		// An alias payment opens the prefilled card form directly, and the server receives
		// operation PaymentWithAlias together with the alias.
		payment.sendNewRequest(payData(OPPayType.PaymentWithAlias, null, "ALIAS-7"), credentials(), OPActivity.Backend.TEST);
		OPCreditCardActivity form = open(payment);
		assertEquals("4111111111111111", text(form, R.id.op_card_number));
		type(form, R.id.op_cvc, "123");

		pay(form);
		finishAndReturn(form);

		paidResponse(payment);
		assertEquals("PaymentWithAlias", CardPaymentServer.lastRequest().get("operation"));
		assertEquals("ALIAS-7", CardPaymentServer.lastRequest().get("alias"));
	}

	@Test
	public void refusedAliasPaymentReturnsToTheCardList() throws Exception {
		OgonePaymentActivity payment = startPayment();
		payment.sendNewRequest(payData(OPPayType.PaymentWithAlias, null, "ALIAS-7"), credentials(), OPActivity.Backend.TEST);
		OPCreditCardActivity form = open(payment);
		type(form, R.id.op_cvc, "123");
		pay(form);
		finishAndReturn(form);

		// A refused alias payment does not finish the payment; the card list starts again showing
		// the refusal message.
		assertFalse(payment.isFinishing());
		OPNewOrderActivity list = open(payment);
		assertEquals("Ihre Zahlung wurde abgelehnt.", text(list, R.id.op_startup_msg));
	}

	@Test
	public void threeDSecurePageConfirmsThePayment() throws Exception {
		CardPaymentServer.setPaying(true);
		CardPaymentServer.setThreeDSecure(true);
		OgonePaymentActivity payment = startPayment();
		OPCreditCardActivity form = pick(open(payment), "Visa");
		fillCard(form);
		pay(form);
		// With 3-D Secure the form starts the web page screen instead of finishing, so the test
		// waits for that start.
		StandInShop.waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
		OPWebflowActivity page = open(form);

		WebView web = (WebView) page.findViewById(R.id.op_webview);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("3-D Secure"));
		// The regex keeps just the page's href value; the page's WebViewClient has to intercept
		// that URL, which makes the page finish.
		String confirm = html.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, confirm));
		finishAndReturn(page);
		// finishAndReturn stops at the first screen still open, so the form and then the card list
		// are handed back by hand once the page's result has reached the form.
		returnResult(form);
		returnResult(parents.get(form));

		paidResponse(payment);
	}

	@Test
	public void payDataWithoutCurrencyEndsThePaymentWithAnError() throws Exception {
		OgonePaymentActivity payment = startPayment();
		OPPayData payData = payData(OPPayType.NewPayment, "123", null);
		// A null currency makes the payment finish cancelled at once, without any screen being
		// opened.
		payData.setCurrency(null);
		payment.sendNewRequest(payData, credentials(), OPActivity.Backend.TEST);

		assertTrue(payment.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
	}

	@Test
	public void aNewCardWithoutBrandGoesThroughAParcel() {
		// A card with no brand survives a parcel round trip, with the brand read back as null and
		// the number unchanged.
		OPCardPrototype card = new OPCardPrototype();
		card.setCardNumber("4111111111111111");
		Parcel parcel = Parcel.obtain();
		card.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);

		OPCardPrototype read = OPCardPrototype.CREATOR.createFromParcel(parcel);
		assertNull(read.getBrand());
		assertEquals("4111111111111111", read.getCardNumber());
	}

	private OgonePaymentActivity startPayment() throws Exception {
		// The same extra names the confirm step uses: paymentInfo built from JSON with total and
		// currency, orderID as a long, amount as a BigDecimal.
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra("paymentInfo", new PaymentInfo(new JSONObject("{\"total\":\"19.99\",\"currency\":\"EUR\"}")))
				.putExtra("orderID", 42L)
				.putExtra("amount", new BigDecimal("1999"));
		return Robolectric.buildActivity(OgonePaymentActivity.class, intent).setup().get();
	}

	/**
	 * The card fields stay fixed while cvc and alias change, which decides between sending at
	 * once, asking for a CVC and paying with an alias.
	 */
	private static OPPayData payData(OPPayType type, String cvc, String alias) {
		OPCardPrototype card = new OPCardPrototype();
		card.setBrand(OPBrand.VISA);
		card.setCardNumber("4111111111111111");
		card.setCardHolder("Max Muster");
		card.setExpiryDate("1230");
		card.setCVC(cvc);
		card.setAlias(alias);
		OPPayData payData = new OPPayData();
		payData.setOrderId("43");
		payData.setAmount(500);
		payData.setCurrency("EUR");
		payData.setPayType(type);
		payData.setCard(card);
		return payData;
	}

	private static OPCredentials credentials() {
		return new OPCredentials("shop", "mobile", "", "");
	}

	/** Builds the screen that parent started last. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Activity parent) throws Exception {
		// Takes and removes the parent's next started-for-result intent, builds that screen with
		// the same intent and records both; a parent that started nothing leaves started null and
		// throws.
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		Class<?> type = Class.forName(started.intent.getComponent().getClassName());
		T child = (T) Robolectric.buildActivity((Class<T>) type, started.intent).setup().get();
		parents.put(child, parent);
		intents.put(child, started.intent);
		return child;
	}

	/** Clicks the row of the card list that shows name, and builds the form it opens. */
	private <T extends Activity> T pick(OPNewOrderActivity list, String name) throws Exception {
		ListView rows = (ListView) list.findViewById(R.id.op_card_list);
		// The list has to hold 11 payment methods; rows are built through the adapter, and each is
		// read as a TextView.
		assertEquals(11, rows.getAdapter().getCount());
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			TextView row = (TextView) rows.getAdapter().getView(i, null, rows);
			if (name.equals(row.getText().toString())) {
				shadowOf(rows).performItemClick(i);
				return open(list);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static void fillCard(OPCreditCardActivity form) {
		type(form, R.id.op_card_number, "5555555555554444");
		type(form, R.id.op_card_holder, "Max Muster");
		type(form, R.id.op_cvc, "123");
	}

	/** Taps Pay, which must be enabled. */
	private static void pay(Activity form) {
		View pay = form.findViewById(R.id.op_pay);
		assertTrue(pay.isEnabled());
		pay.performClick();
	}

	private static void type(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits for the screen to finish, then hands its result back up to the payment. */
	private void finishAndReturn(Activity screen) {
		StandInShop.waitFor(screen::isFinishing);
		// Walks upwards while a screen has a recorded parent and is finishing, handing each result
		// to its parent; it stops at the payment, which has no parent, or at a screen still open.
		for (Activity s = screen; parents.containsKey(s) && s.isFinishing(); s = parents.get(s)) {
			returnResult(s);
		}
	}

	private void returnResult(Activity screen) {
		// Delivers the request intent recorded by open, along with the screen's result code and
		// data, to the parent's activity-result handling.
		shadowOf(parents.get(screen)).receiveResult(intents.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static OPServerResponse paidResponse(OgonePaymentActivity payment) {
		assertTrue(payment.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
		// A paid result carries the server response under paramOPServerResponse, which must have a
		// non-empty pay id.
		OPServerResponse response = shadowOf(payment).getResultIntent().getParcelableExtra("paramOPServerResponse");
		assertTrue(response.getPayId().length() > 0);
		return response;
	}
}
