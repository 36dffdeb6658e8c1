/*
 * Opens each shared dialog on a bare Activity and operates its views the way callers do. Buttons
 * are enabled or disabled by the input, listeners receive the chosen value, and dialogs close.
 * Message dialogs put each message as a TextView row in llMessages, which the text and rows
 * helpers read. HomePageDialog is checked against the StandInShop server, loading either inline
 * HTML or a page address.
 */
package com.daltezo.org.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shared dialogs open with their layouts, and their buttons do what the callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Rule
    public StandInShop shop = new StandInShop();

    private Activity activity;

    @Before
    public void setUp() {
        // A fresh plain Activity for every test is enough as the dialogs' context, and its shadow
        // records the activities they start.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int rows(Dialog dialog) {
        // Counts message rows, not characters, so it checks how many messages a dialog laid out.
        return ((LinearLayout) dialog.findViewById(R.id.llMessages)).getChildCount();
    }

    @Test
    public void alertDialogsShowTheirMessagesAndButtons() {
        CustomAlertDialog alert = new CustomAlertDialog(activity, "Etwas ging schief.");
        alert.setTitle("Fehler");
        // With hideReportError(true), the view with id textView must be GONE once the dialog is
        // shown.
        alert.hideReportError(true);
        alert.show();
        assertEquals("Etwas ging schief.", ((TextView) ((LinearLayout) alert.findViewById(R.id.llMessages)).getChildAt(0)).getText().toString());
        assertEquals(View.GONE, alert.findViewById(R.id.textView).getVisibility());
        alert.findViewById(R.id.btnOk).performClick();
        assertFalse(alert.isShowing());

        // A one-element counter shared by the terms and coupon listeners, because the lambdas
        // cannot change a plain local.
        final int[] okClicks = {0};
        TermsAlertDialog terms = new TermsAlertDialog(activity, "Bitte bestätigen Sie die Bedingungen.", v -> okClicks[0]++);
        terms.setTitle("Bedingungen");
        terms.show();
        assertEquals(1, rows(terms));
        terms.findViewById(R.id.btnOk).performClick();
        assertEquals(1, okClicks[0]);
        // Clicking OK ran the listener exactly once; Cancel is what closes the dialog here.
        terms.findViewById(R.id.btnCancel).performClick();
        assertFalse(terms.isShowing());

        CouponAlertDialog coupon = new CouponAlertDialog(activity, "Gutscheincode eingeben", v -> okClicks[0]++);
        coupon.show();
        assertEquals("Gutscheincode eingeben", text(coupon, R.id.tvMessage));
        // OK stays disabled while the code field is empty and becomes enabled as soon as text is
        // typed.
        assertFalse(coupon.findViewById(R.id.btnOk).isEnabled());
        ((EditText) coupon.findViewById(R.id.etCouponCode)).setText("SOMMER");
        assertTrue(coupon.findViewById(R.id.btnOk).isEnabled());
        assertEquals("SOMMER", coupon.getCouponCode());
        coupon.findViewById(R.id.imageButtonClose).performClick();
        assertFalse(coupon.isShowing());

        // Holds the item the suggestions listener received; it stays null until OK is clicked with
        // a choice made.
        final String[] chosen = {null};
        SuggestionsDialog suggestions = new SuggestionsDialog(activity, "Adressvorschläge",
                Arrays.asList("Hauptweg 5", "Hauptstraße 5"), (dialog, item) -> chosen[0] = item);
        suggestions.show();
        RadioGroup radioGroup = (RadioGroup) suggestions.findViewById(R.id.radioGroup);
        assertEquals(2, radioGroup.getChildCount());
        assertFalse(suggestions.findViewById(R.id.btnOk).isEnabled());
        // OK was disabled before any choice; selecting child 1, the second suggestion, lets OK
        // pass that item to the listener.
        radioGroup.getChildAt(1).performClick();
        suggestions.findViewById(R.id.btnOk).performClick();
        assertEquals("Hauptstraße 5", chosen[0]);

        PriceInformationDialog price = new PriceInformationDialog(activity, "Preisinformation", null);
        price.show();
        assertEquals("Preisinformation", text(price, R.id.textView1));
        // With null as the third argument, the dialog still lays out six message rows.
        assertEquals(6, rows(price));

        VersionAlertDialog version = new VersionAlertDialog(activity, "Bitte aktualisieren Sie die App.");
        version.show();
        version.findViewById(R.id.btnOk).performClick();
        // OK starts the store page for the app's own package as the next activity.
        assertEquals("market://details?id=com.daltezo.org",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void homePageDialogsLoadTheShopsPages() {
        HomePageDialog outlet = new HomePageDialog(activity, "Fabrikverkauf", false, "Fabrikverkauf");
        outlet.show();
        WebView outletView = (WebView) outlet.findViewById(R.id.webView);
        StandInShop.waitFor(() -> shadowOf(outletView).getLastLoadData() != null);
        // The page is loaded as Base64-encoded data, so it is decoded as UTF-8 before searching
        // for the heading.
        String html = new String(Base64.decode(shadowOf(outletView).getLastLoadData().data, Base64.DEFAULT),
                StandardCharsets.UTF_8);
        assertTrue(html.contains("<h1>Fabrikverkauf</h1>"));
        assertEquals("Fabrikverkauf", text(outlet, R.id.textView1));

        HomePageDialog mailing = new HomePageDialog(activity, "last_mailing", false, "Aktueller Newsletter");
        mailing.show();
        WebView mailingView = (WebView) mailing.findViewById(R.id.webView);
        StandInShop.waitFor(() -> shadowOf(mailingView).getLastLoadedUrl() != null);
        // The mailing key loads an address instead of data: an HTML page under the local server's
        // mailing path, on whatever port the server was given.
        assertTrue(shadowOf(mailingView).getLastLoadedUrl().matches("https://127\\.0\\.0\\.1:\\d+/mailing/[^/]+\\.html"));
        mailing.findViewById(R.id.closeButton).performClick();
        assertFalse(mailing.isShowing());
    }
}
