/*
 * Robolectric tests of the wizard's login step and address step, each reached by putting one
 * product in the cart and pressing checkout once verification has enabled it. They cover a refused
 * and then accepted login, a reply that lands after the activity is recreated, the new-customer
 * path, and a stored login that skips the login step. They also cover the address form's prefill,
 * postcode lookup, date picker, inline error, warning dialog and street suggestions.
 */
package com.daltezo.org.cart.samplewizard.wizards;

import static com.daltezo.org.cart.samplewizard.wizards.Checkout.click;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.shown;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.text;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.view;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.waitForStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.cart.samplewizard.steps.FormStep1;
import com.daltezo.org.cart.samplewizard.steps.FormStep2;
import com.daltezo.org.cart.samplewizard.steps.FormStep2Sub;
import com.daltezo.org.cart.samplewizard.steps.FormStep3;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.SuggestionsDialog;
import com.daltezo.org.dialogs.TermsAlertDialog;
import com.daltezo.org.user.ForgotPasswordDialog;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.manager.RestClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The login and address steps, reached from the cart's checkout button. */
@RunWith(RobolectricTestRunner.class)
public class LoginAddressStepTest {

    @Rule
    public StandInShop shop = new StandInShop();

    @After
    public void tearDown() {
        // Without this, the auth set on the client returned by sharedClient would carry a login
        // over into the next test.
        RestClient.sharedClient().setUserAuth(null);
    }

    private CartWizard toCheckout() {
        Checkout.cart(shop, "PD1001", 1);
        CartWizard wizard = Checkout.start();
        FormStep1 cart = waitForStep(wizard, FormStep1.class);
        // Waits until verification has enabled the checkout button before pressing it.
        StandInShop.waitFor(() -> view(cart, R.id.btnForCash).isEnabled());
        click(cart, R.id.btnForCash);
        return wizard;
    }

    /**
     * Sets the text directly, so no key events arrive and only text watchers react.
     */
    private static void type(android.support.v4.app.Fragment step, int id, String text) {
        ((TextView) view(step, id)).setText(text);
    }

    @Test
    public void existingCustomerLogsInAfterAWrongPassword() {
        CartWizard wizard = toCheckout();
        FormStep2 login = waitForStep(wizard, FormStep2.class);
        assertEquals(View.VISIBLE, view(login, R.id.llLoginPanel).getVisibility());

        type(login, R.id.emailOrUserIDEditText, "max.mustermann@example.com");
        type(login, R.id.passwordEditText, "falsch");
        // The wrong password brings an error dialog titled Fehler and stores no login.
        click(login, R.id.btnNext);
        StandInShop.waitFor(() -> shown(CustomAlertDialog.class) != null);
        CustomAlertDialog error = shown(CustomAlertDialog.class);
        assertEquals("Fehler", ((TextView) error.findViewById(R.id.textView1)).getText().toString());
        assertNull(PreferenceUtils.getUserAuth());
        error.dismiss();

        // Once the dialog is dismissed, the same step accepts a retry. The right password moves on
        // to the address step and stores the login.
        type(login, R.id.passwordEditText, "geheim123");
        click(login, R.id.btnNext);
        waitForStep(wizard, FormStep2Sub.class);
        assertEquals("max.mustermann@example.com", PreferenceUtils.getUserAuth().getEmail());
    }

    @Test
    public void aLoginRefusedAfterTheDeviceTurnedShowsNothingOnTheOldStep() {
        CartWizard wizard = toCheckout();
        FormStep2 login = waitForStep(wizard, FormStep2.class);
        type(login, R.id.emailOrUserIDEditText, "max.mustermann@example.com");
        type(login, R.id.passwordEditText, "falsch");
        click(login, R.id.btnNext);
        // The activity is recreated while the refused login is still pending, so the reply reaches
        // a step that is no longer attached. The test passes when this raises nothing and the
        // loading dialog goes away.
        wizard.recreate();
        StandInShop.waitFor(() -> !Checkout.loading());
        // A null activity proves that the recreation detached the old fragment.
        assertNull(login.getActivity());
    }

    @Test
    public void newCustomerGoesOnAndForgottenPasswordOpensItsDialog() {
        CartWizard wizard = toCheckout();
        FormStep2 login = waitForStep(wizard, FormStep2.class);
        click(login, R.id.tvForgotPassword);
        // The forgotten-password link opens its dialog at once. It is dismissed so that later
        // searches of the shown dialogs do not find it.
        assertNotNull(shown(ForgotPasswordDialog.class));
        shown(ForgotPasswordDialog.class).dismiss();

        ((RadioGroup) view(login, R.id.radioButton).getParent()).getChildAt(1).performClick();
        // The second radio button picks the new-customer path. It hides the login panel as
        // INVISIBLE, not GONE, so the panel keeps its space.
        assertEquals(View.INVISIBLE, view(login, R.id.llLoginPanel).getVisibility());
        click(login, R.id.btnNext);
        FormStep2Sub address = waitForStep(wizard, FormStep2Sub.class);
        // A new customer gets an empty address form and has no stored login.
        assertEquals("", text(address, R.id.firstNameEditText));
        assertNull(PreferenceUtils.getUserAuth());
    }

    @Test
    public void aNewCustomersAddressKeepsItsBirthdayOnComingBack() {
        CartWizard wizard = toCheckout();
        FormStep2 login = waitForStep(wizard, FormStep2.class);
        ((RadioGroup) view(login, R.id.radioButton).getParent()).getChildAt(1).performClick();
        // As above, the second radio button takes the new-customer path.
        click(login, R.id.btnNext);
        FormStep2Sub address = waitForStep(wizard, FormStep2Sub.class);
        type(address, R.id.firstNameEditText, "Lena");
        type(address, R.id.lastNameEditText, "Neumann");
        type(address, R.id.streetEditText, "Bertoldstraße 12");
        type(address, R.id.zipEditText, "79098");
        type(address, R.id.cityEditText, "Freiburg im Breisgau");
        type(address, R.id.emailEditText, "lena.neumann@example.com");
        click(address, R.id.birthdayEditText);
        DatePickerDialog picker = shown(DatePickerDialog.class);
        // DatePicker months count from zero, so index 8 shows as month 09 in the field's
        // dd.MM.yyyy text.
        picker.updateDate(1982, 8, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInShop.waitFor(() -> text(address, R.id.birthdayEditText).equals("03.09.1982"));
        click(address, R.id.btnNext);
        FormStep3 details = waitForStep(wizard, FormStep3.class);

        // Going back from the details step must keep the picked birthday, and the form must still
        // pass when sent again.
        click(details, R.id.btnBack);
        FormStep2Sub back = waitForStep(wizard, FormStep2Sub.class);
        assertEquals("03.09.1982", text(back, R.id.birthdayEditText));
        click(back, R.id.btnNext);
        waitForStep(wizard, FormStep3.class);
    }

    @Test
    public void storedLoginSkipsTheLoginStep() {
        Checkout.loggedIn();
        CartWizard wizard = toCheckout();
        FormStep2Sub address = waitForStep(wizard, FormStep2Sub.class);
        // With a stored login, the address step comes right after the cart and is filled from the
        // server. The wait lasts until the first name has arrived.
        StandInShop.waitFor(() -> text(address, R.id.firstNameEditText).equals("Max"));

        click(address, R.id.btnBack);
        // Back from the address step goes straight to the cart, because the login step was never
        // shown.
        waitForStep(wizard, FormStep1.class);
    }

    @Test
    public void addressIsFilledCheckedAndVerified() {
        Checkout.loggedIn();
        CartWizard wizard = toCheckout();
        FormStep2Sub address = waitForStep(wizard, FormStep2Sub.class);
        StandInShop.waitFor(() -> text(address, R.id.firstNameEditText).equals("Max"));
        // The rest of the prefill, the salutation, country and birthday, is in place by the time
        // the first name is.
        assertEquals("Mustermann", text(address, R.id.lastNameEditText));
        assertEquals("Herr", ((Spinner) view(address, R.id.salutationsSpinner)).getSelectedItem().toString());
        assertEquals("Deutschland", ((Spinner) view(address, R.id.countriesSpinner)).getSelectedItem().toString());
        assertEquals("14.03.1975", text(address, R.id.birthdayEditText));

        // packstation fields follow their box
        assertFalse(view(address, R.id.packstationNumberEditText).isEnabled());
        // Each click toggles the box: the number field is checked after the first click and the
        // city field after the second.
        click(address, R.id.packstationCheckBox);
        assertTrue(view(address, R.id.packstationNumberEditText).isEnabled());
        click(address, R.id.packstationCheckBox);
        assertFalse(view(address, R.id.packstationCityEditText).isEnabled());

        // the postcode gives the city
        view(address, R.id.zipEditText).requestFocus();
        type(address, R.id.zipEditText, "79098");
        // Focus moves into the postcode field and then out of it, as a user would do, before the
        // city is filled in from the server.
        view(address, R.id.cityEditText).requestFocus();
        StandInShop.waitFor(() -> text(address, R.id.cityEditText).equals("Freiburg im Breisgau"));

        click(address, R.id.ibtnInfoEmail);
        // The e-mail info button opens a popup window, not a dialog.
        assertNotNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        click(address, R.id.birthdayEditText);
        DatePickerDialog picker = shown(DatePickerDialog.class);
        // The picker's maximum is no later than now, so future dates cannot be picked.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        picker.updateDate(1980, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInShop.waitFor(() -> text(address, R.id.birthdayEditText).equals("07.05.1980"));

        // a hard error shows inline
        type(address, R.id.zipEditText, "7909");
        // A four-digit postcode is a hard error, shown as a single row inside ll_Errors.
        click(address, R.id.btnNext);
        StandInShop.waitFor(() -> ((android.view.ViewGroup) view(address, R.id.ll_Errors)).getChildCount() == 1);
        assertEquals("Die Postleitzahl ist für Deutschland ungültig.",
                ((TextView) view(address, R.id.ll_Errors).findViewById(R.id.tvErrors)).getText().toString());

        // a warning asks, then goes on
        type(address, R.id.zipEditText, "79426");
        type(address, R.id.cityEditText, "Freiburg");
        // This postcode and city pair gives a warning dialog titled Ort prüfen instead of an
        // inline error. OK accepts the warning, and the wizard moves on to the details step.
        click(address, R.id.btnNext);
        StandInShop.waitFor(() -> shown(TermsAlertDialog.class) != null);
        assertEquals("Ort prüfen", ((TextView) shown(TermsAlertDialog.class).findViewById(R.id.textView1)).getText().toString());
        shown(TermsAlertDialog.class).findViewById(R.id.btnOk).performClick();
        waitForStep(wizard, FormStep3.class);

        // back on the same address step, a street suggestion is chosen, then it goes on
        wizard.onBackPressed();
        // Back returns the same address fragment instance, so its fields keep the values typed
        // above.
        assertSame(address, waitForStep(wizard, FormStep2Sub.class));
        type(address, R.id.cityEditText, "Buggingen");
        type(address, R.id.streetEditText, "Hauptstrasse 5");
        click(address, R.id.btnNext);
        // A street spelling that the server corrects brings up the suggestions dialog, and the
        // group's second child carries the corrected street.
        StandInShop.waitFor(() -> shown(SuggestionsDialog.class) != null);
        RadioGroup suggestions = (RadioGroup) shown(SuggestionsDialog.class).findViewById(R.id.radioGroup);
        assertEquals("Hauptstraße 5", ((TextView) suggestions.getChildAt(1)).getText().toString());
        suggestions.getChildAt(1).performClick();
        shown(SuggestionsDialog.class).findViewById(R.id.btnOk).performClick();
        // OK copies the chosen suggestion into the street field before the step moves on to the
        // details step.
        assertEquals("Hauptstraße 5", text(address, R.id.streetEditText));
        waitForStep(wizard, FormStep3.class);
    }
}
