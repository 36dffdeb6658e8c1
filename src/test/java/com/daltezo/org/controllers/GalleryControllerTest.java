/*
 * Tests the product gallery under Robolectric in a 1024×768 dp landscape configuration. Each test
 * reaches the gallery from a home screen that AppStart.launch prepares, through open or start,
 * which keep the controller, the activity and the product table in fields for the helpers. The
 * helpers find cells by the text they show, drag the table to scroll it, and let the main looper
 * settle. The shop rule's server records each request, and the tests check those records to see
 * whether a page, a card or a search was loaded. Dialogs are tracked through ShadowDialog's latest
 * dialog, so awaitDialog compares against the previous one to tell a new dialog from an old one.
 */
package com.daltezo.org.controllers;

import static com.daltezo.org.controllers.AppStart.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.dialogs.CouponAlertDialog;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.ItemDetailDialog;
import com.daltezo.org.dialogs.TermsAlertDialog;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.cart.samplewizard.wizards.CartWizard;
import com.daltezo.org.user.LoginDialog;
import com.daltezo.org.user.ProfileActivity;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.views.tablefixheaders.TableFixHeaders;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class GalleryControllerTest {

    @Rule
    public StandInShop shop = new StandInShop();

    /**
     * Kept so that a test can pause and resume the same gallery.
     */
    private ActivityController<GalleryController> controller;
    private GalleryController gallery;
    private TableFixHeaders table;

    /** Runs what is due on the main looper, layout passes included. */
    private static void settle() {
        // 100 ms of main-looper time, enough for posted layout passes and short delays; it runs
        // after each step that changes the table.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The gallery the home screen opens with the given view, once its products are shown. */
    private void open(android.app.Activity from, int viewId) {
        // 0 means a search or an earlier click has already started the gallery.
        if (viewId != 0) {
            from.findViewById(viewId).performClick();
        }
        start(from);
        // The table has no adapter until the products arrive, so this waits for the first load.
        StandInShop.waitFor(() -> table.getAdapter() != null);
        settle();
    }

    /** Starts the gallery the given screen has just started. */
    private void start(android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(GalleryController.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the gallery begins loading at once.
        controller = Robolectric.buildActivity(GalleryController.class, intent).setup();
        gallery = controller.get();
        table = (TableFixHeaders) gallery.findViewById(R.id.table);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a new dialog of the given type and returns it. */
    private static <T extends Dialog> T awaitDialog(Class<T> type, Dialog previous) {
        // A dialog counts as new only if it differs from previous, since the latest dialog stays
        // the same object until another one is shown.
        StandInShop.waitFor(() -> type.isInstance(latestDialog()) && latestDialog() != previous
                && latestDialog().isShowing());
        return type.cast(latestDialog());
    }

    private void login() {
        gallery.findViewById(R.id.btnLogin).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.etLogin)).setText("max.mustermann@example.com");
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("geheim123");
        dialog.findViewById(R.id.btnLogin).performClick();
        // The login button's label turns to Abmelden once the login has gone through.
        StandInShop.waitFor(() -> "Abmelden".equals(((Button) gallery.findViewById(R.id.btnLogin)).getText().toString()));
        // Clearing the starts made during login keeps next() to what the test triggers.
        shadowOf(gallery).clearNextStartedActivities();
    }

    private String next() {
        // Consumes the oldest recorded start; it throws a null pointer if none was recorded.
        return shadowOf(gallery).getNextStartedActivity().getComponent().getClassName();
    }

    private void search(android.app.Activity screen, String text) {
        EditText field = (EditText) screen.findViewById(R.id.et_search);
        field.setText(text);
        // Only an Enter key-down is sent, and the search reacts to that.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The product cell showing the given name. */
    private View cell(String name) {
        // The name's parent is the cell that holds the price and image views.
        return (View) find(table, name).getParent();
    }

    private String text(View cell, int id) {
        // No-break spaces become normal ones and runs of whitespace shrink to one, so a price laid
        // out as € and 14,90 with a no-break space between them compares as "€ 14,90".
        return ((TextView) cell.findViewById(id)).getText().toString().replace('\u00a0', ' ').replaceAll("\\s+", " ");
    }

    /** A finger drag over the table from (x, y) by (dx, dy). */
    private void drag(float x, float y, float dx, float dy) {
        // All events share the down time t; the moves come every 50 ms over ten equal steps, and
        // the up comes at 600 ms at the end point.
        long t = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            table.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    /**
     * Unlike find, it matches contained text and returns false instead of failing, so it can check
     * that something is not shown yet.
     */
    private boolean shows(String text) {
        ArrayList<View> found = new ArrayList<View>();
        table.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void browseShowsSubcategoryColumnsAndLoadsTheNextPageAtTheEnd() {
        open(AppStart.launch(), R.id.iv_logo);

        for (String subcategory : new String[] {"Drucker-Zubehör", "Kabel & Adapter", "Küchenhelfer", "Reinigung",
                "Beleuchtung", "Werkzeug"}) {
            find(table, subcategory);
        }
        View cell = cell("Tintenpatrone Schwarz XL");
        // This product shows an old price and a sale price without a percent badge, while the free
        // product shows -100%.
        assertEquals("statt € 24,901", text(cell, R.id.tv_statt));
        assertEquals("jetzt € 14,90", text(cell, R.id.tv_sale));
        assertFalse(cell.findViewById(R.id.tv_sale_percent).isShown());
        assertTrue(cell.findViewById(R.id.imageView).isShown());
        View free = cell("Gratis-Fensterwischer");
        assertTrue(free.findViewById(R.id.tv_sale_percent).isShown());
        assertEquals("-100%", text(free, R.id.tv_sale_percent));

        // the category bar scrolls to a category and marks its first subcategory
        RadioButton garden = (RadioButton) find(table, "Garten & Freizeit");
        garden.performClick();
        settle();
        assertTrue(garden.isChecked());
        assertTrue(((RadioButton) find(table, "Beleuchtung")).isChecked());

        // products 11 to 15 of the first subcategory come with page 2, when the end is reached
        assertFalse(shows("Toner Farbe 3er-Set"));
        // Keeps dragging up until the product appears, since each drag scrolls only part of the
        // column.
        StandInShop.waitFor(() -> {
            drag(500, 600, 0, -400);
            return shows("Toner Farbe 3er-Set");
        });
        // Page 2 with a size of 10 was requested.
        assertNotNull(shop.server().lastHeaders("category/01.00.00.00.00.00/2/10/extend_product"));
        for (int i = 0; i < 4; i++) {
            drag(500, 600, 0, -400);
        }
        // Page 2 held the last five of 15 products, so further drags at the end request no page 3.
        assertNull(shop.server().lastHeaders("category/01.00.00.00.00.00/3/10/extend_product"));
    }

    @Test
    public void aColumnShowsThePageTheDetailLoaded() {
        open(AppStart.launch(), R.id.iv_logo);

        // the detail steps past the tenth product of "Drucker-Zubehör" and loads page 2 itself
        cell("Tintenpatrone Schwarz XL").performClick();
        Dialog detail = latestDialog();
        ViewFlipper pages = (ViewFlipper) detail.findViewById(R.id.ViewFlipper01);
        for (int i = 0; i < 10; i++) {
            // Next is off while the detail loads, so each step waits for it before the next click.
            StandInShop.waitFor(() -> detail.findViewById(R.id.bt_next_nav).isEnabled());
            detail.findViewById(R.id.bt_next_nav).performClick();
        }
        StandInShop.waitFor(() -> text(pages.getCurrentView(), R.id.tv_name).equals("Staubschutzhaube für Drucker"));
        // Closing from the current page returns to the gallery, whose column must now include the
        // page the detail loaded.
        pages.getCurrentView().findViewById(R.id.bt_close).performClick();

        // products 13 to 15 follow at the end of the column
        StandInShop.waitFor(() -> {
            drag(500, 600, 0, -400);
            return shows("Toner Farbe 3er-Set");
        });
    }

    @Test
    public void aHomeCategoryIsPreselected() {
        HomeController home = AppStart.launch();
        ((View) find(home.findViewById(R.id.hsMainCategory), "Haushalt").getParent()).performClick();
        open(home, 0);
        assertTrue(((RadioButton) find(table, "Haushalt")).isChecked());
        assertFalse(((RadioButton) find(table, "Computer & Zubehör")).isChecked());
        // The first subcategory of the preselected category is marked as well.
        assertTrue(((RadioButton) find(table, "Küchenhelfer")).isChecked());
    }

    @Test
    public void searchShowsItsResultsAndASearchReplacesIt() {
        HomeController home = AppStart.launch();
        // A search on the home screen starts the gallery directly, hence open with 0.
        search(home, "toner");
        open(home, 0);

        // The result header counts the hits.
        find(table, "2 Suchergebnisse zu \"toner\" gefunden");
        cell("Toner Schwarz");
        cell("Toner Farbe 3er-Set");
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.bt_back).getVisibility());

        // A blank search starts nothing and keeps this gallery open.
        search(gallery, "   ");
        assertNull(shadowOf(gallery).peekNextStartedActivity());
        assertFalse(gallery.isFinishing());

        search(gallery, "kabel");
        // A new search hands the term to a new gallery through search_param and finishes this one.
        assertEquals("kabel", shadowOf(gallery).peekNextStartedActivity().getStringExtra("search_param"));
        assertTrue(gallery.isFinishing());
        open(gallery, 0);
        find(table, "4 Suchergebnisse zu \"kabel\" gefunden");
        // Back from the search results finishes the gallery.
        gallery.findViewById(R.id.bt_back).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void backWhileSearchingStopsTheSearch() {
        HomeController home = AppStart.launch();
        // The paused executor holds every AsyncTask until runAll, so Back arrives before the
        // search has done anything.
        PausedExecutorService worker = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        search(home, "toner");
        start(home);
        Dialog progress = latestDialog();
        assertTrue(progress.isShowing());

        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs whatever was queued; the stopped search must neither reach the shop nor set an
        // adapter, and its progress dialog must be gone.
        worker.runAll();
        settle();
        assertFalse(progress.isShowing());
        assertNull(shop.server().lastHeaders("search"));
        assertNull(table.getAdapter());
    }

    @Test
    public void aCustomerFromTheOtherCountryOpensTheGalleryWithOneLoad() {
        HomeController home = AppStart.launch();
        // logged in as the Austrian customer, while Germany is still the stored country
        UserAuth erika = new UserAuth();
        erika.setEmail("erika.musterfrau@example.com");
        erika.setPasswordMd5(Utils.md5("sommer2024"));
        // The saved login names AUT, and opening the gallery switches the stored country code to
        // it.
        erika.setCountryId("AUT");
        PreferenceUtils.saveUserAuth(erika);

        open(home, R.id.iv_logo);
        assertEquals("AUT", PreferenceUtils.getCountryCode());
        // No progress dialog is left showing after the switch.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void aCellOpensTheDetailAndALongPressAddsTheProductToTheCart() {
        open(AppStart.launch(), R.id.iv_logo);
        TextView badge = (TextView) gallery.findViewById(R.id.tvProductCount);

        // A plain click opens the product detail dialog.
        cell("Tintenpatrone Schwarz XL").performClick();
        Dialog detail = latestDialog();
        assertTrue(detail instanceof ItemDetailDialog && detail.isShowing());
        detail.dismiss();

        cell("HDMI-Kabel 2 m").performLongClick();
        AlertDialog added = awaitDialog(AlertDialog.class, detail);
        // The message is the app's own add-product string.
        assertEquals(gallery.getString(R.string.add_product_dialog_message), shadowOf(added).getMessage().toString());
        added.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The badge counts cart lines: 1 after the first add.
        assertEquals("1", badge.getText().toString());

        // a product listed without article number is added with its card
        cell("Zollstock 2 m").performLongClick();
        added = awaitDialog(AlertDialog.class, added);
        // For this product its card is fetched from the server before the dialog shows.
        assertNotNull(shop.server().lastHeaders("product/PD3103/card"));
        added.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("2", badge.getText().toString());

        cell("Akku-Milchaufschäumer").performLongClick();
        // This product asks for its terms first, and OK leads on to the add dialog.
        TermsAlertDialog terms = awaitDialog(TermsAlertDialog.class, added);
        terms.findViewById(R.id.btnOk).performClick();
        added = awaitDialog(AlertDialog.class, terms);

        cell("Gratis-Fensterwischer").performLongClick();
        // This product asks for a coupon code; after the add dialog is confirmed the badge goes
        // from 2 to 4, so the product behind the terms is counted too.
        CouponAlertDialog coupon = awaitDialog(CouponAlertDialog.class, added);
        ((EditText) coupon.findViewById(R.id.etCouponCode)).setText("FENSTER24");
        coupon.findViewById(R.id.btnOk).performClick();
        added = awaitDialog(AlertDialog.class, coupon);
        added.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("4", badge.getText().toString());

        cell("Akku-Taschenlampe").performLongClick();
        CustomAlertDialog error = awaitDialog(CustomAlertDialog.class, added);
        // An unavailable product shows an error dialog that names it instead of being added.
        find(error.getWindow().getDecorView(), "Akku-Taschenlampe ist zurzeit nicht lieferbar.");
    }

    @Test
    public void theHeaderButtons() {
        open(AppStart.launch(), R.id.iv_logo);

        // Logged out, settings opens the login dialog; logged in, it opens the profile.
        gallery.findViewById(R.id.bt_settings).performClick();
        assertTrue(latestDialog() instanceof LoginDialog);
        latestDialog().dismiss();
        login();
        gallery.findViewById(R.id.bt_settings).performClick();
        assertEquals(ProfileActivity.class.getName(), next());
        gallery.findViewById(R.id.btnLogin).performClick();
        // Logging out is confirmed in a dialog, after which the label returns to Anmelden.
        latestDialog().findViewById(R.id.btnOk).performClick();
        settle();
        assertEquals("Anmelden", ((Button) gallery.findViewById(R.id.btnLogin)).getText().toString());

        gallery.findViewById(R.id.btnCart).performClick();
        assertEquals(CartWizard.class.getName(), next());
        gallery.findViewById(R.id.bt_tv).performClick();
        assertEquals(TvViewActivity.class.getName(), next());
        gallery.findViewById(R.id.ibt_email).performClick();
        // The e-mail button goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());

        View panel = gallery.findViewById(R.id.menu_popup2);
        int[] entries = {R.id.price_info, R.id.contact_info, R.id.payment_info, R.id.catalog_info,
                R.id.factory_outlet_info, R.id.company_info, R.id.AGBs_info, R.id.Rechtliches_info,
                R.id.Datenschutz_info, R.id.withdrawalLL, R.id.batteryLL, R.id.versionLL};
        String[] titles = {"Preisinformationen", "Kontakt", "Zahlarten & Versandkosten", "Aktueller Katalog",
                "Fabrikverkauf", "Firmeninformationen", "AGB", "Rechtliches", "Datenschutz", "Widerrufsrecht",
                "Hinweise zum Batteriegesetz", "Version"};
        // Choosing an entry hides the panel as INVISIBLE, so it is opened again for each one;
        // titles[i] belongs to entries[i].
        for (int i = 0; i < entries.length; i++) {
            gallery.findViewById(R.id.bt_info).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            gallery.findViewById(entries[i]).performClick();
            assertEquals(titles[i], ((TextView) latestDialog().findViewById(R.id.textView1)).getText().toString());
            assertEquals(View.INVISIBLE, panel.getVisibility());
        }

        gallery.findViewById(R.id.ibtnLanguage).performClick();
        settle();
        ListView list = (ListView) find(latestDialog().getWindow().getDecorView(), "Österreich").getParent();
        // Choosing item 1 reloads the first page, and that request's loz header reads 1.
        shadowOf(list).performItemClick(1);
        StandInShop.waitFor(() -> table.getAdapter() != null && "1".equals(
                shop.server().lastHeaders("category/01.00.00.00.00.00/1/10/extend_product").get("loz")));
        // The language button then shows the at drawable.
        assertEquals(R.drawable.at,
                shadowOf(((ImageButton) gallery.findViewById(R.id.ibtnLanguage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void afterAnOrderTheBrowseGalleryClosesItsDialogsAndScrollsHome() {
        open(AppStart.launch(), R.id.iv_logo);
        find(table, "Haushalt").performClick();
        cell("Tintenpatrone Schwarz XL").performClick();
        Dialog detail = latestDialog();

        // the checkout marks the order as placed; the gallery shows again
        PreferenceUtils.setOrderStatus(true);
        // Pausing and resuming is how the gallery picks up the order flag.
        controller.pause().resume();
        settle();
        // On resume it closes the detail, returns the bar to the first category and its first
        // subcategory, and clears the flag.
        assertFalse(detail.isShowing());
        assertTrue(((RadioButton) find(table, "Computer & Zubehör")).isChecked());
        assertTrue(((RadioButton) find(table, "Drucker-Zubehör")).isChecked());
        assertFalse(PreferenceUtils.getOrderStatus());
    }
}
