/*
 * Drives the profile screen of a logged-in customer under Robolectric against the server of the
 * StandInShop rule. Each test stores a login in PreferenceUtils and builds the activity up to
 * start(). It then polls with StandInShop.waitFor until the asynchronous profile answer has filled
 * the views. The small helpers read, type into and click views by id, so every check goes through
 * the screen as a user would. Only the test that needs the load's event ids registers itself on
 * the default EventBus, and onEvent collects those ids. The dialogs opened by an edit are found
 * and read with the shown and messages helpers of LoginDialogTest.
 */
package com.daltezo.org.user;

import static com.daltezo.org.user.LoginDialogTest.messages;
import static com.daltezo.org.user.LoginDialogTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.SuggestionsDialog;
import com.daltezo.org.dialogs.TermsAlertDialog;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The profile of a logged-in customer of the stand-in, as the login opens it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Gives each test its own shop. A test can change the server's answers through server() before
     * it opens the screen.
     */
    @Rule
    public StandInShop shop = new StandInShop();

    /**
     * Reassigned by every call to open. After a test's own open call it points at the newest
     * screen, not at the one built in setUp.
     */
    private ProfileActivity activity;

    /**
     * Filled only while this object is registered on the EventBus. Only
     * profileAnswerWithoutCustomerLeavesTheFormEmpty registers, so in every other test the list
     * stays empty.
     */
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void openProfile() {
        ActivityController<ProfileActivity> controller = open("max.mustermann@example.com", "geheim123");
        // The first name appears only once the profile answer has been bound. Waiting for it here
        // keeps resume() out of the window in which the load's callbacks could still be collected.
        StandInShop.waitFor(() -> text(R.id.tvFirstName).equals("Max"));
        // visible() attaches the window, so the later clicks, focus changes and dialogs act on a
        // shown screen.
        controller.resume().visible();
    }

    /** Stores the login and creates the profile screen, which starts loading. */
    private ActivityController<ProfileActivity> open(String email, String password) {
        UserAuth userAuth = new UserAuth();
        userAuth.setEmail(email);
        // Only the MD5 of the password is stored. RestClientTest checks the same hash in the
        // password-md5 header.
        userAuth.setPasswordMd5(Utils.md5(password));
        // Saved before the activity is built, because the load started by create() needs this
        // login.
        PreferenceUtils.saveUserAuth(userAuth);
        // Resumed only once loaded: loopj holds its callbacks weakly, and a garbage collection
        // during the busy resume could drop them.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).create().start();
        // Overwrites the field, so after a second open every text(), type() and click() call acts
        // on the new screen.
        activity = controller.get();
        return controller;
    }

    @After
    public void forgetLogin() {
        // Runs after every test and clears the login held by the shared client, so no test
        // inherits the previous one's customer.
        RestClient.sharedClient().setUserAuth(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus finds this handler by its name onEvent and its Integer parameter. It runs on the
     * posting thread, so ids can arrive off the main thread while waitFor polls the list.
     */
    public void onEvent(Integer eventId) {
        events.add(eventId);
    }

    private String text(int id) {
        // Casts to TextView, so it also reads EditText, AutoCompleteTextView and CheckBox fields.
        // An id that is missing from the layout fails with an exception rather than giving an
        // empty string.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setText changes the text directly, with no key events and no focus change. Tests that depend
     * on focus, like the postcode lookup, move the focus themselves.
     */
    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        // On a CheckBox, performClick toggles the checked state before the listeners run. That is
        // how toggleButton and tbtnAccess switch between view mode and edit mode.
        activity.findViewById(id).performClick();
    }

    @Test
    public void customerWithoutPackstationShows() {
        // Erika's data holds "packstation": null.
        open("erika.musterfrau@example.com", "sommer2024");
        // Opens a second screen on top of setUp's. The wait is on the new first name, since the
        // earlier screen already shows "Max".
        StandInShop.waitFor(() -> text(R.id.tvFirstName).equals("Erika"));
        assertEquals("Wien", text(R.id.tvCity));
        // The city and customer number still bind although this customer's packstation is null.
        assertEquals("100002", text(R.id.tvCustomerNumber));
    }

    @Test
    public void profileAnswerWithoutCustomerLeavesTheFormEmpty() {
        // Set before open, so the very first load of the new screen already gets the answer
        // without a customer.
        shop.server().answerProfileWithoutCustomer();
        // Registered before open, so no event posted during the load can be missed.
        EventBus.getDefault().register(this);
        open("max.mustermann@example.com", "geheim123");
        // Waits for the event id instead of a field value, because the fields stay empty and there
        // is nothing to poll on.
        StandInShop.waitFor(() -> events.contains(3));
        assertEquals("", text(R.id.tvFirstName));
        assertEquals("", text(R.id.tvCustomerNumber));
    }

    @Test
    public void showsTheCustomersData() {
        assertEquals("Herr", text(R.id.tvTitle));
        assertEquals("Mustermann", text(R.id.tvLastName));
        assertEquals("Hauptstraße 5", text(R.id.tvStreet));
        assertEquals("79426", text(R.id.tvPostcode));
        assertEquals("Buggingen", text(R.id.tvCity));
        assertEquals("Deutschland", text(R.id.tvCountry));
        assertEquals("14.03.1975", text(R.id.tvBirthday));
        assertEquals("07631", text(R.id.tvPhoneCode));
        assertEquals("100001", text(R.id.tvCustomerNumber));
        assertEquals("max.mustermann@example.com", text(R.id.tvYourEmail));
        // Both bank fields show only their last three characters, with asterisks in front. For
        // example, the account number ends in 890 and appears as "*******890".
        assertEquals("*******890", text(R.id.tvAccountNumber));
        assertEquals("*****678", text(R.id.tvBlz));
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spCountry)).getAdapter().getCount());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spTitle)).getAdapter().getCount());
        // A gone street editor means the form is in view mode.
        assertEquals(View.GONE, activity.findViewById(R.id.etStreet).getVisibility());
        // Loading the profile also writes the customer's country id into the stored login.
        assertEquals("DEU", PreferenceUtils.getUserAuth().getCountryId());
    }

    @Test
    public void addressEditIsVerifiedThenSaved() {
        // A hard error: an alert, and the form stays in edit mode.
        click(R.id.toggleButton);
        // The first click checks the toggle and shows the edit fields.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etStreet).getVisibility());
        // "794" is too short a postcode for Germany, so this save is refused outright.
        type(R.id.etPostcode, "794");
        click(R.id.toggleButton);
        StandInShop.waitFor(() -> shown(CustomAlertDialog.class) != null);
        assertEquals("Die Postleitzahl ist für Deutschland ungültig.", messages(shown(CustomAlertDialog.class)));
        // Still checked after the second click, so the refused save has put the form back into
        // edit mode.
        assertTrue(((CheckBox) activity.findViewById(R.id.toggleButton)).isChecked());

        // A warning: confirmed in its dialog, then saved.
        type(R.id.etPostcode, "79426");
        // The postcode 79426 is valid, but the server places Buggingen there. The save therefore
        // stops at a warning rather than an error.
        type(R.id.etCity, "Freiburg");
        click(R.id.toggleButton);
        StandInShop.waitFor(() -> shown(TermsAlertDialog.class) != null);
        TermsAlertDialog warning = shown(TermsAlertDialog.class);
        assertEquals("Ort prüfen", ((TextView) warning.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Zur Postleitzahl 79426 gehört der Ort Buggingen.", messages(warning));
        // Confirming the warning saves the city as typed, even though it does not match the
        // postcode.
        warning.findViewById(R.id.btnOk).performClick();
        StandInShop.waitFor(() -> text(R.id.tvCity).equals("Freiburg"));
        assertEquals(View.GONE, activity.findViewById(R.id.etStreet).getVisibility());

        // Suggestions: the user's street first, the choice becomes the street and is saved.
        click(R.id.toggleButton);
        type(R.id.etCity, "Buggingen");
        type(R.id.etStreet, "Hauptweg 5");
        click(R.id.toggleButton);
        StandInShop.waitFor(() -> shown(SuggestionsDialog.class) != null);
        SuggestionsDialog suggestions = shown(SuggestionsDialog.class);
        RadioGroup radioGroup = (RadioGroup) suggestions.findViewById(R.id.radioGroup);
        // Four choices. The user's own entry is at index 0, and the server's suggestions follow
        // it.
        assertEquals(4, radioGroup.getChildCount());
        assertEquals("Hauptweg 5", ((RadioButton) radioGroup.getChildAt(0)).getText().toString());
        assertEquals("Bahnhofstraße 5", ((RadioButton) radioGroup.getChildAt(2)).getText().toString());
        // Picks the suggestion at index 2. After OK, that choice and not the typed street is what
        // gets saved.
        radioGroup.getChildAt(2).performClick();
        suggestions.findViewById(R.id.btnOk).performClick();
        StandInShop.waitFor(() -> text(R.id.tvStreet).equals("Bahnhofstraße 5"));
        assertEquals("Buggingen", text(R.id.tvCity));
    }

    @Test
    public void postcodeCityAndBirthdayHelpers() {
        click(R.id.toggleButton);
        AutoCompleteTextView etCity = (AutoCompleteTextView) activity.findViewById(R.id.etCity);

        // Leaving the postcode looks its city up.
        activity.findViewById(R.id.etPostcode).requestFocus();
        type(R.id.etPostcode, "79098");
        etCity.requestFocus();
        StandInShop.waitFor(() -> text(R.id.etCity).equals("Freiburg im Breisgau"));

        // Typing in the city field suggests the country's cities.
        etCity.setText("Lö");
        StandInShop.waitFor(() -> etCity.getAdapter().getCount() == 1 && "Lörrach".equals(etCity.getAdapter().getItem(0)));

        // The birthday picker writes dd.MM.yyyy and offers no day after today.
        click(R.id.etBirthday);
        DatePickerDialog picker = shown(DatePickerDialog.class);
        // The picker's maximum date is no later than now, so no future birthday can be chosen.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // Months are zero-based. (1980, 0, 2) is 2 January 1980 and must come out as "02.01.1980".
        picker.updateDate(1980, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInShop.waitFor(() -> text(R.id.etBirthday).equals("02.01.1980"));
    }

    @Test
    public void accessDataChangeNeedsMatchingPasswords() {
        click(R.id.tbtnAccess);
        // In access edit mode, the field named etCustomerNumber holds the login email.
        assertEquals("max.mustermann@example.com", text(R.id.etCustomerNumber));
        // etYourEmail and etStatusYourEmail take the new password and its repetition. The two
        // values differ here on purpose.
        type(R.id.etYourEmail, "neu12345");
        type(R.id.etStatusYourEmail, "anders12");
        click(R.id.tbtnAccess);
        // The mismatch is reported only by a toast; the text is compared exactly as the screen
        // shows it.
        assertEquals("Kennwort Felder sing nicht das Gleiche!", ShadowToast.getTextOfLatestToast());

        click(R.id.tbtnAccess);
        type(R.id.etCustomerNumber, "max.neu@example.com");
        type(R.id.etYourEmail, "neu12345");
        type(R.id.etStatusYourEmail, "neu12345");
        click(R.id.tbtnAccess);
        // The saved email reaches the read-only view only after the server has answered, hence the
        // wait.
        StandInShop.waitFor(() -> text(R.id.tvYourEmail).equals("max.neu@example.com"));
        assertFalse(((CheckBox) activity.findViewById(R.id.tbtnAccess)).isChecked());
        // An unchecked toggle and a hidden password field show that the form is back in view mode.
        assertEquals(View.GONE, activity.findViewById(R.id.etYourEmail).getVisibility());
    }
}
