/*
 * Drives the cart wizard through its later checkout steps under Robolectric, against the server of
 * the shop rule. Each test builds a logged-in cart of two products and walks it forward with
 * toDetails, toPaymentTypes and toConfirm. Each of these helpers calls the one before it and waits
 * until its own step has loaded. The test then checks that step's screens and dialogs and the
 * activities it starts, and waitForSummary ends the ordering tests by draining the wizard's
 * started activities for the order summary. shopWithoutTls points the shop URL mid-test at a local
 * plain socket so that later requests fail or hang, and tearDown closes that socket and clears the
 * shared client's login.
 */
package com.daltezo.org.cart.samplewizard.wizards;

import static com.daltezo.org.cart.samplewizard.wizards.Checkout.click;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.names;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.shown;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.text;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.view;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.waitForStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.CartOrderActivity;
import com.daltezo.org.cart.samplewizard.steps.FormStep1;
import com.daltezo.org.cart.samplewizard.steps.FormStep2Sub;
import com.daltezo.org.cart.samplewizard.steps.FormStep3;
import com.daltezo.org.cart.samplewizard.steps.FormStep4;
import com.daltezo.org.cart.samplewizard.steps.FormStep5;
import com.daltezo.org.cart.samplewizard.steps.FormStep5Sub;
import com.daltezo.org.controllers.OgonePaymentActivity;
import com.daltezo.org.controllers.PayPalActivity;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.op.android.card.OPPayType;
import com.op.android.net.OPServerResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

/** Delivery details, payment type, confirm, bank data and the order summary, for Max Mustermann. */
@RunWith(RobolectricTestRunner.class)
public class OrderStepsTest {

    @Rule
    public StandInShop shop = new StandInShop();

    /**
     * Set by toDetails and read by every later helper and assertion, so a test must reach its step
     * through the helpers first.
     */
    private CartWizard wizard;
    /** Erika Musterfrau (Austria, no bank details) orders instead of Max Mustermann. */
    private boolean erika;
    /**
     * The plain socket opened by shopWithoutTls; it stays null unless a test calls that method,
     * which is why tearDown checks it before closing.
     */
    private ServerSocket withoutTls;
    /**
     * Written by the socket thread and read by the test thread's wait, so it is volatile for the
     * change to be seen.
     */
    private volatile boolean hungUp;

    @After
    public void tearDown() {
        // The shared client outlives a single test, so its login is cleared here; otherwise the
        // next test would start logged in.
        RestClient.sharedClient().setUserAuth(null);
        if (withoutTls != null) {
            try {
                // Closing makes the blocked accept throw, which ends the server thread's loop.
                withoutTls.close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * From now on the shop's address answers without TLS, as a hotel's login page may: requests
     * fail with no body; or it says nothing, and they time out (then hungUp).
     */
    private void shopWithoutTls(boolean silent) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the URL; the
        // backlog is 50 and the socket is bound to loopback only.
        withoutTls = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try (Socket socket = withoutTls.accept()) {
                    // Swallows up to 4096 bytes of the client's opening, the start of its TLS
                    // handshake, without answering it.
                    socket.getInputStream().read(new byte[4096]);
                    if (silent) {
                        // In silent mode nothing is sent until the client gives up and closes its
                        // side, which makes read return -1; only then is hungUp set.
                        while (socket.getInputStream().read() >= 0) {
                        }
                        hungUp = true;
                    }
                    // A plain-text HTTP answer arrives where a TLS handshake is expected, so the
                    // client's request fails instead of getting a body.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                } catch (IOException e) {
                    // Also reached once tearDown closes the socket, so the thread does not outlive
                    // the test.
                    return;
                }
            }
        }).start();
        // Keeps the https scheme but points at the plain socket, so requests built from this
        // property from now on meet it.
        System.setProperty("shop.url", "https://127.0.0.1:" + withoutTls.getLocalPort() + "/mobile/rs/");
    }

    /** Cart of 114,80 € (toner set and ink), logged in, address verified: the delivery details. */
    private FormStep3 toDetails() {
        // erika is read only here, so a test must set it before this helper runs; that customer is
        // logged in by saving credentials directly instead of through Checkout.loggedIn.
        if (erika) {
            UserAuth auth = new UserAuth();
            auth.setEmail("erika.musterfrau@example.com");
            auth.setPasswordMd5(Utils.md5("sommer2024"));
            PreferenceUtils.saveUserAuth(auth);
        } else {
            Checkout.loggedIn();
        }
        // One each of two articles, together € 114,80; every total checked below builds on this
        // sum.
        Checkout.cart(shop, "PD1015", 1, "PD1001", 1);
        wizard = Checkout.start();
        FormStep1 cart = waitForStep(wizard, FormStep1.class);
        // The cash button is enabled only once the cart has loaded, so clicking it earlier would
        // do nothing.
        StandInShop.waitFor(() -> view(cart, R.id.btnForCash).isEnabled());
        click(cart, R.id.btnForCash);
        FormStep2Sub address = waitForStep(wizard, FormStep2Sub.class);
        // The expected first name shows that the verified address of the right customer has been
        // filled in before moving on.
        StandInShop.waitFor(() -> text(address, R.id.firstNameEditText).equals(erika ? "Erika" : "Max"));
        click(address, R.id.btnNext);
        FormStep3 details = waitForStep(wizard, FormStep3.class);
        // The details step counts as ready once it has requested the payment types and
        // Checkout.loading is false; toPaymentTypes relies on that list.
        StandInShop.waitFor(() -> shop.server().lastHeaders("order/payment-types.json") != null && !Checkout.loading());
        return details;
    }

    private FormStep4 toPaymentTypes() {
        FormStep3 details = toDetails();
        ((TextView) view(details, R.id.etNoteBox)).setText("Bitte beim Nachbarn abgeben");
        // The note set on the line above is what the confirm and summary tests later expect in
        // tvNoteValue.
        click(details, R.id.btnNext);
        FormStep4 types = waitForStep(wizard, FormStep4.class);
        // Payment types are added as rows when the server answers, so an empty left column means
        // they are still loading.
        StandInShop.waitFor(() -> ((ViewGroup) view(types, R.id.leftLayout)).getChildCount() > 0);
        return types;
    }

    private static View paymentType(FormStep4 types, String name) {
        // Types are split over two columns, so both are searched, left first; the name must equal
        // the radio button's text exactly.
        for (int column : new int[] {R.id.leftLayout, R.id.rightLayout}) {
            ViewGroup layout = (ViewGroup) view(types, column);
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (((TextView) layout.getChildAt(i).findViewById(R.id.radioButton)).getText().toString().equals(name)) {
                    return layout.getChildAt(i);
                }
            }
        }
        // Fails the test with the missing name instead of a null pointer further on.
        throw new AssertionError("no payment type " + name);
    }

    private FormStep5 toConfirm(String paymentType) {
        FormStep4 types = toPaymentTypes();
        // Checking a type's radio button is what enables Next on this step.
        paymentType(types, paymentType).findViewById(R.id.radioButton).performClick();
        click(types, R.id.btnNext);
        FormStep5 confirm = waitForStep(wizard, FormStep5.class);
        // The order total stays empty until the confirm step's own calculation has come back.
        StandInShop.waitFor(() -> !text(confirm, R.id.tvOrderTotalPrice).isEmpty());
        return confirm;
    }

    /** The order summary the wizard opens on leaving. */
    private Intent waitForSummary() {
        // A one-element array, because the lambda needs an effectively final variable through
        // which to hand out the found intent.
        Intent[] summary = new Intent[1];
        StandInShop.waitFor(() -> {
            // Drains every activity started so far and keeps the last CartOrderActivity intent;
            // other starts are skipped.
            for (Intent next; (next = shadowOf(wizard).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(CartOrderActivity.class.getName())) {
                    summary[0] = next;
                }
            }
            // Both conditions are needed: the summary intent can be seen before the wizard has
            // finished itself.
            return summary[0] != null && wizard.isFinishing();
        });
        return summary[0];
    }

    @Test
    public void deliveryDateWithinThreeMonthsCanBeChangedAndClearedAndNoteGoesOn() {
        FormStep3 details = toDetails();
        // Same total as the cart, since the details step shows the goods without shipping.
        assertEquals("€ 114,80", text(details, R.id.tvTotalPrice));

        click(details, R.id.etDateBox);
        DatePickerDialog picker = shown(DatePickerDialog.class);
        Calendar in3Months = Calendar.getInstance();
        in3Months.add(Calendar.MONTH, 3);
        // The earliest day that can be picked is today or before, and the latest is three months
        // ahead within one minute (60000 ms), which allows for the time between the picker's setup
        // and this Calendar.
        assertTrue(picker.getDatePicker().getMinDate() <= System.currentTimeMillis());
        assertTrue(Math.abs(picker.getDatePicker().getMaxDate() - in3Months.getTimeInMillis()) < 60000);
        Calendar in2Weeks = Calendar.getInstance();
        in2Weeks.add(Calendar.DAY_OF_MONTH, 14);
        // Picks a day two weeks ahead, inside the range, and confirms it; the field must then show
        // it in the dd.MM.yyyy pattern built below.
        picker.updateDate(in2Weeks.get(Calendar.YEAR), in2Weeks.get(Calendar.MONTH), in2Weeks.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String date = new SimpleDateFormat("dd.MM.yyyy").format(in2Weeks.getTime());
        StandInShop.waitFor(() -> text(details, R.id.etDateBox).equals(date));

        // the picker opens again for another day
        click(details, R.id.etDateBox);
        // The same dialog object shows again, so picker can be reused instead of being looked up
        // anew.
        assertTrue(picker.isShowing() && picker.getWindow().getDecorView().getVisibility() == View.VISIBLE);
        // The maximum is today's date three months on, so the first of that month is still inside
        // the range.
        picker.updateDate(in3Months.get(Calendar.YEAR), in3Months.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        in3Months.set(Calendar.DAY_OF_MONTH, 1);
        String changed = new SimpleDateFormat("dd.MM.yyyy").format(in3Months.getTime());
        StandInShop.waitFor(() -> text(details, R.id.etDateBox).equals(changed));
        click(details, R.id.btnClear);
        // Clear empties the date at once, and an empty date does not block Next below.
        assertEquals("", text(details, R.id.etDateBox));

        ((TextView) view(details, R.id.etNoteBox)).setText("Bitte klingeln");
        click(details, R.id.btnNext);
        waitForStep(wizard, FormStep4.class);
    }

    @Test
    public void deliveryDetailsCheckedAgainWithoutAnAnswerStayOpen() throws IOException {
        FormStep4 types = toPaymentTypes();
        // The details were checked once on the way here; from now on the next check gets a failed
        // answer with no body.
        shopWithoutTls(false);
        // Going back from payment types checks the details again, and after the failed answer the
        // wizard still lands on the details step.
        click(types, R.id.btnBack);
        waitForStep(wizard, FormStep3.class);
    }

    @Test
    public void deliveryDetailsLeftBeforeTheirCheckTimesOutStayClosed() throws Exception {
        FormStep4 types = toPaymentTypes();
        // Silent mode: the check started by Back gets no answer and waits until it times out.
        shopWithoutTls(true);
        click(types, R.id.btnBack);
        StandInShop.waitFor(Checkout::loading);
        // Cancelling the progress dialog while the check hangs leaves the details for the address
        // step.
        shown(ProgressDialogCustom.class).cancel();
        waitForStep(wizard, FormStep2Sub.class);
        // The socket thread sees the client give up on the connection only after the step was
        // left.
        StandInShop.waitFor(() -> hungUp);
        // Gives the late failure time to reach the main looper and then runs it; the test fails
        // here only if that late callback throws.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paymentTypesOfTheServerWithCostAndInfoEnableNext() {
        FormStep4 types = toPaymentTypes();
        // Four rows in the left column.
        assertEquals(4, ((ViewGroup) view(types, R.id.leftLayout)).getChildCount());
        assertEquals("(€ 6,90 Zahlung bei Lieferung, zzgl. Nachnahmegebühr)",
                ((TextView) paymentType(types, "Nachnahme").findViewById(R.id.tvDeliveryCost)).getText().toString());
        // No type is chosen yet, so Next is off.
        assertFalse(view(types, R.id.btnNext).isEnabled());

        // A row's info button opens a dialog without choosing that type.
        paymentType(types, "Ratenzahlung").findViewById(R.id.button).performClick();
        assertNotNull(shown(CustomAlertDialog.class));
        shown(CustomAlertDialog.class).dismiss();

        RadioButton cod = (RadioButton) paymentType(types, "Nachnahme").findViewById(R.id.radioButton);
        cod.performClick();
        assertTrue(view(types, R.id.btnNext).isEnabled());
        // The rows act as one radio group: choosing another type unchecks the first, and Next
        // stays on.
        paymentType(types, "Bankeinzug").findViewById(R.id.radioButton).performClick();
        assertFalse(cod.isChecked());
        click(types, R.id.btnNext);
        waitForStep(wizard, FormStep5.class);
    }

    @Test
    public void otherTypesConfirmAtOnceAndTheSummaryShowsTheOrder() {
        FormStep5 confirm = toConfirm("Nachnahme");
        // Cash on delivery: the 11,85 shipping is the 6,90 fee on top of 4,95, the difference
        // between the 119,75 that direct debit shows and the 114,80 cart; 114,80 + 11,85 = 126,65.
        assertEquals("€ 11,85", text(confirm, R.id.tvShippingPrice));
        assertEquals("€ 126,65", text(confirm, R.id.tvOrderTotalPrice));
        assertEquals("Nachnahme (€ 6,90 Zahlung bei Lieferung, zzgl. Nachnahmegebühr)", text(confirm, R.id.tvPaymentTypeValue));
        assertEquals("Bitte beim Nachbarn abgeben", text(confirm, R.id.tvNoteValue));
        click(confirm, R.id.btnNext);
        Intent intent = waitForSummary();

        // turning the device rebuilds the summary, which still shows the cart
        CartOrderActivity summary = Robolectric.buildActivity(CartOrderActivity.class, intent).setup().recreate().get();
        Fragment order = summary.getSupportFragmentManager().findFragmentById(R.id.cartOrderFragment);
        assertTrue(names(order).contains("Toner Farbe 3er-Set"));
        assertEquals("€ 114,80", text(order, R.id.tvTotalPrice));
        assertEquals("€ 126,65", text(order, R.id.tvOrderTotalPrice));
        assertEquals("Nachnahme (€ 6,90 Zahlung bei Lieferung, zzgl. Nachnahmegebühr)", text(order, R.id.tvPaymentTypeValue));
        assertEquals("Bitte beim Nachbarn abgeben", text(order, R.id.tvNoteValue));
        // Closing the summary finishes it, and the count below shows the cart in the local
        // database is empty afterwards.
        click(order, R.id.imageButtonClose);
        assertTrue(summary.isFinishing());
        PearlDatabaseHelper db = new PearlDatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getCartProductCount());
    }

    @Test
    public void creditCardGoesToTheCardPaymentAndConfirmsItsResult() {
        FormStep5 confirm = toConfirm("Kreditkarte");
        // For a credit card the confirm button leads to the card payment and a note is shown.
        assertEquals("Weiter zur Kreditkartenzahlung", text(confirm, R.id.btnNext));
        assertEquals(View.VISIBLE, view(confirm, R.id.credit_cart_note).getVisibility());
        click(confirm, R.id.btnNext);
        // The card screen is started for a result; peeking waits without consuming it, and the get
        // below consumes it.
        StandInShop.waitFor(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null);
        Intent card = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(OgonePaymentActivity.class.getName(), card.getComponent().getClassName());
        // A whole-number amount, 11975; the direct-debit step shows € 119,75 for the same cart, so
        // it reads as that total in cents.
        assertEquals(new BigDecimal(11975), card.getSerializableExtra("amount"));

        // A successful answer as the card screen returns it; the wizard reads it from the
        // paramOPServerResponse extra.
        OPServerResponse paid = OPServerResponse.fromAnswer(
                "status=OK&payId=3017&expiryDate=1228&cardHolder=Max%20Mustermann&brand=VISA", OPPayType.NewPayment);
        // Delivering it as the card screen's result lets the wizard place the order and open the
        // summary.
        shadowOf(wizard).receiveResult(card, Activity.RESULT_OK, new Intent().putExtra("paramOPServerResponse", paid));
        waitForSummary();
    }

    @Test
    public void payPalGoesToPayPalAndConfirmsItsPayment() {
        FormStep5 confirm = toConfirm("PayPal");
        // For PayPal the normal Next button is hidden, and PayPal's own button is the last child
        // of the button row.
        assertEquals(View.GONE, view(confirm, R.id.btnNext).getVisibility());
        ViewGroup buttons = (ViewGroup) view(confirm, R.id.prevNextLayout);
        Button payPal = (Button) buttons.getChildAt(buttons.getChildCount() - 1);
        assertEquals("PayPal", payPal.getText().toString());
        payPal.performClick();
        StandInShop.waitFor(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(wizard).getNextStartedActivityForResult().intent;

        // Makes the shop's server accept the PayPal payment, so the pay button finishes that
        // screen with success.
        ShopServer.setPayPalPays(true);
        PayPalActivity payPalScreen = Robolectric.buildActivity(PayPalActivity.class, intent).setup().get();
        StandInShop.waitFor(() -> payPalScreen.findViewById(R.id.btnPayPalPay).isEnabled());
        payPalScreen.findViewById(R.id.btnPayPalPay).performClick();
        StandInShop.waitFor(payPalScreen::isFinishing);
        // Passes the PayPal screen's own result code and intent back to the wizard, as the system
        // does when that screen closes.
        shadowOf(wizard).receiveResult(intent, shadowOf(payPalScreen).getResultCode(), shadowOf(payPalScreen).getResultIntent());
        waitForSummary();
    }

    @Test
    public void anOrderErrorGoesBackToThePaymentType() {
        FormStep4 types = toPaymentTypes();
        // meanwhile more toner sets are in the cart than the shop has
        PearlDatabaseHelper db = new PearlDatabaseHelper(RuntimeEnvironment.getApplication());
        List<CartItem> items = db.getCartItems();
        for (CartItem item : items) {
            // Nine times each count, with the line price scaled to match, so the order sent to the
            // server exceeds what it can fill.
            item.setCount(item.getCount() * 9);
            item.setPrice(item.getPrice().multiply(BigDecimal.valueOf(9)));
        }
        db.updateCartItems(items);
        paymentType(types, "Nachnahme").findViewById(R.id.radioButton).performClick();
        click(types, R.id.btnNext);
        FormStep5 confirm = waitForStep(wizard, FormStep5.class);
        // The confirm step still opens, but the server's error shows as a dialog.
        StandInShop.waitFor(() -> shown(CustomAlertDialog.class) != null);
        shown(CustomAlertDialog.class).dismiss();

        // After the error, Next leads back to choosing a payment type instead of ordering.
        click(confirm, R.id.btnNext);
        waitForStep(wizard, FormStep4.class);
    }

    @Test
    public void bankDataFromTheStoredAccountOrIbanConfirmsTheOrder() {
        FormStep5 confirm = toConfirm("Bankeinzug");
        // Direct debit needs the bank step, so this step offers Weiter instead of buying.
        assertEquals("Weiter", text(confirm, R.id.btnNext));
        click(confirm, R.id.btnNext);
        FormStep5Sub bank = waitForStep(wizard, FormStep5Sub.class);
        assertEquals("Jetzt kaufen", text(bank, R.id.btnNext));
        // 119,75 is 114,80 plus 4,95 shipping for this type; the stored account is shown masked
        // and preselected.
        assertEquals("€ 119,75", text(bank, R.id.tvOrderTotalPrice));
        assertEquals("***4567890", text(bank, R.id.tvExistingBankData));
        assertTrue(((RadioButton) view(bank, R.id.rbExistingBankData)).isChecked());

        // Switching to new bank data enables the IBAN field.
        click(bank, R.id.rbBankData);
        assertTrue(view(bank, R.id.etBankAccountNumber).isEnabled());
        ((TextView) view(bank, R.id.etBankAccountNumber)).setText("DE88765432100000001234");
        // The toggle asks the server for the BIC and splits the German IBAN: after the country
        // code and the two check digits come the 8-digit bank code 76543210 and the 10-digit
        // account 0000001234, shown without leading zeros as 1234.
        click(bank, R.id.toggleButton);
        StandInShop.waitFor(() -> text(bank, R.id.etBic).equals("BSPKDE66XXX"));
        assertEquals("76543210", text(bank, R.id.etBlz));
        assertEquals("1234", text(bank, R.id.etAccountNumber));
        // Once split, the IBAN field is locked against editing.
        assertFalse(view(bank, R.id.etBankAccountNumber).isEnabled());

        // Buying with the new data ends the wizard on the summary.
        click(bank, R.id.btnNext);
        waitForSummary();
    }

    @Test
    public void anAustrianCustomersBankDataFollowTheAustrianRules() {
        // Must be set before toConfirm, which reaches toDetails, where it is read.
        erika = true;
        click(toConfirm("Bankeinzug"), R.id.btnNext);
        FormStep5Sub bank = waitForStep(wizard, FormStep5Sub.class);
        // For the Austrian customer the BIC label carries an asterisk.
        assertEquals("BIC*", text(bank, R.id.tvBic));
        TextView iban = (TextView) view(bank, R.id.etBankAccountNumber);
        // An Austrian IBAN has 20 characters, so the field keeps the first 20 and drops the two
        // extra ones.
        iban.setText("AT611904300234573201XX");
        assertEquals("AT611904300234573201", iban.getText().toString());
    }

    @Test
    public void bankDataWithoutAnAnswerAreEnteredByHand() throws Exception {
        click(toConfirm("Bankeinzug"), R.id.btnNext);
        // Polls every 20 ms on the test thread until the order create request has reached the
        // shop, so only the requests after it meet the plain socket.
        while (shop.server().lastHeaders("order/create.json") == null) {
            Thread.sleep(20);
        }
        shopWithoutTls(false);
        FormStep5Sub bank = waitForStep(wizard, FormStep5Sub.class);
        // With no answer about stored bank data, the step starts on manual entry and hides the
        // stored-account option.
        assertTrue(((RadioButton) view(bank, R.id.rbBankData)).isChecked());
        assertEquals(View.GONE, view(bank, R.id.rbExistingBankData).getVisibility());
    }
}
