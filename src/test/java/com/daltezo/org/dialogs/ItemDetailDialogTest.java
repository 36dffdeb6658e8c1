/*
 * Opens ItemDetailDialog the way a gallery cell does, with a subcategory fetched from the
 * StandInShop server through ConnectionManager, a product index, and a PearlDatabaseHelper over
 * the cart. The dialog works asynchronously, so the tests wait on its views. Its pages sit in a
 * ViewFlipper whose displayed child holds the current product, and each product's description is
 * loaded into a WebView as Base64 data, which page decodes. Integer events posted on the default
 * EventBus are collected in events, and the cart is read back from the database after each
 * purchase step. The tests cover tabs, related products, paging across a page boundary and its
 * failure, the buy flows and the video screen.
 */
package com.daltezo.org.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.adapters.PearlAdapter;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.samplewizard.wizards.CartWizard;
import com.daltezo.org.controllers.TvViewActivity;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.Category;
import com.daltezo.org.objects.SubCategory;
import com.daltezo.org.utils.manager.ConnectionManager;
import com.daltezo.org.views.MyVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import de.greenrobot.event.EventBus;

/** The product detail as the gallery's cells open it (subcategory and index), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailDialogTest {

    @Rule
    public StandInShop shop = new StandInShop();

    /**
     * Every Integer posted on the default EventBus while this test instance is registered, in
     * posting order.
     */
    private final List<Integer> events = new ArrayList<>();
    private Activity activity;
    private PearlDatabaseHelper db;

    @Before
    public void setUp() {
        // EventBus.getDefault() is process-wide, so registration happens per test and is undone in
        // tearDown; an instance left registered would keep receiving later tests' events.
        EventBus.getDefault().register(this);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = new PearlDatabaseHelper(activity);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus finds this method by its onEvent name and Integer parameter, so only Integer events
     * land here.
     */
    public void onEvent(Integer eventId) {
        events.add(eventId);
    }

    /** The first page of a subcategory, as the gallery loads it. */
    private static SubCategory subcategory(String catId, int index) {
        Category category = new Category();
        category.setCatId(catId);
        // Only catId is set on the Category; index picks one subcategory from the returned list.
        return ConnectionManager.getInstance().getSubCategory(category, 1).get(index);
    }

    /** Opens the detail as a gallery cell does and waits for the product from the server. */
    private ItemDetailDialog open(SubCategory sub, int index) {
        ItemDetailDialog dialog = new ItemDetailDialog(activity, sub, index, db);
        dialog.show();
        // the card (fetched, or kept from an earlier opening) replaces the list's short product data
        StandInShop.waitFor(() -> page(current(dialog)).contains("<p><b>") && shop.server().lastHeaders("dict/footnotes.json") != null);
        return dialog;
    }

    private static View current(ItemDetailDialog dialog) {
        // The flipper's displayed child is the page of the product now shown; paging changes which
        // child that is.
        return ((ViewFlipper) dialog.findViewById(R.id.ViewFlipper01)).getCurrentView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(Class<?> type) {
        // getShownDialogs also keeps dialogs that were dismissed, so isShowing decides whether one
        // is still open.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static <T> T latest(Class<T> type) {
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks backwards from the newest shown dialog, so the most recently opened dialog of the
        // type wins; if none matches, the test fails.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i))) {
                return type.cast(dialogs.get(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String page(View detail) {
        ShadowWebView.LoadData data = shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadData();
        // Returns an empty string before any loadData, so contains checks inside waitFor simply
        // stay false.
        return data == null ? "" : new String(Base64.decode(data.data, Base64.DEFAULT));
    }

    private Map<String, CartItem> cart() {
        Map<String, CartItem> cart = new HashMap<>();
        for (CartItem item : db.getCartItems()) {
            // Keyed by product id; if two rows share an id, the later one replaces the earlier.
            cart.put(item.getProductId(), item);
        }
        return cart;
    }

    @Test
    public void detailShowsTabsFootnotesRelatedAndPagesThroughTheSubcategory() {
        SubCategory printer = subcategory("01.00.00.00.00.00", 0);
        // The first page holds ten products, so index 9 is the last loaded one and next must fetch
        // more.
        assertEquals(10, printer.getProducts().size());
        ItemDetailDialog dialog = open(printer, 9);
        View detail = current(dialog);
        assertEquals("Kopierpapier 500 Blatt", text(detail, R.id.tv_name));
        // The price description fills in later than the name, so the test waits for it.
        StandInShop.waitFor(() -> text(detail, R.id.tv_jetztDesc).contains("Einführungspreis"));
        assertTrue(text(detail, R.id.tv_jetztDesc).contains("Alle Preise inkl. MwSt."));
        assertTrue(page(detail).contains("80 g/m²"));
        assertEquals(View.GONE, detail.findViewById(R.id.rb_review).getVisibility());

        detail.findViewById(R.id.rb_photos).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_photo_detail).getVisibility());
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.productImage)).getAdapter().getCount());

        detail.findViewById(R.id.rb_related).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_related).getVisibility());
        LinearLayout related = (LinearLayout) detail.findViewById(R.id.llRelated1);
        assertEquals(2, related.getChildCount());
        // Related products appear in two rows of two.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.llRrelated2)).getChildCount());
        related.getChildAt(0).performClick();
        // A related product opens its own ItemDetailDialog, which is registered in
        // PearlAdapter.itemDetailDialogList.
        ItemDetailDialog relatedDialog = latest(ItemDetailDialog.class);
        assertTrue(PearlAdapter.itemDetailDialogList.contains(relatedDialog));
        StandInShop.waitFor(() -> text(current(relatedDialog), R.id.tv_name).equals("Staubschutzhaube für Drucker"));
        // Dismissing it leaves the first dialog as the one paged below.
        relatedDialog.dismiss();

        // next loads the page after the ten loaded products; previous goes back
        dialog.findViewById(R.id.bt_next_nav).performClick();
        StandInShop.waitFor(() -> text(current(dialog), R.id.tv_name).equals("Staubschutzhaube für Drucker"));
        // Ten loaded plus five fetched: the next page was appended to the same SubCategory's
        // product list.
        assertEquals(15, printer.getProducts().size());
        // Previous is clicked only once it reports enabled again.
        StandInShop.waitFor(() -> dialog.findViewById(R.id.bt_prev_nav).isEnabled());
        dialog.findViewById(R.id.bt_prev_nav).performClick();
        StandInShop.waitFor(() -> text(current(dialog), R.id.tv_name).equals("Kopierpapier 500 Blatt"));

        current(dialog).findViewById(R.id.bt_close).performClick();
        // Closing posts 4 on the bus; only the last event is checked, since earlier steps may have
        // posted others.
        assertEquals(Integer.valueOf(4), events.get(events.size() - 1));
    }

    @Test
    public void pagingBothWaysShowsEachProductAndKeepsOneDetailView() {
        ItemDetailDialog dialog = open(subcategory("01.00.00.00.00.00", 0), 5);
        // Starting from index 5, previous and then next twice show the products at 4, 5 and 6.
        String[] steps = {"Toner Schwarz", "Etiketten 70 x 36 mm", "Nachfülltinte Schwarz 100 ml"};
        for (int i = 0; i < steps.length; i++) {
            dialog.findViewById(i == 0 ? R.id.bt_prev_nav : R.id.bt_next_nav).performClick();
            assertEquals(steps[i], text(current(dialog), R.id.tv_name));
            // Each product's description is awaited before the next click, so a click does not
            // overlap a pending fetch.
            StandInShop.waitFor(() -> page(current(dialog)).contains("<p><b>"));
        }
        ViewFlipper pages = (ViewFlipper) dialog.findViewById(R.id.ViewFlipper01);
        int details = 0;
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Children of other types are not counted; exactly one detail view must remain after
            // three moves, so paging does not add one per product.
            details += pages.getChildAt(i) instanceof ItemDetailView ? 1 : 0;
        }
        assertEquals(1, details);
    }

    @Test
    public void aFailedNextPageShowsTheLastLoadedProductAgain() {
        SubCategory printer = subcategory("01.00.00.00.00.00", 0);
        ItemDetailDialog dialog = open(printer, 9);
        // With the server stopped, fetching the page after index 9 fails.
        shop.server().stop();
        dialog.findViewById(R.id.bt_next_nav).performClick();
        StandInShop.waitFor(() -> text(current(dialog), R.id.tv_name).equals("Kopierpapier 500 Blatt"));
        // The failure leaves the list at ten products and the flipper back on child 9, the last
        // loaded product.
        assertEquals(10, printer.getProducts().size());
        assertEquals(9, ((ViewFlipper) dialog.findViewById(R.id.ViewFlipper01)).getDisplayedChild());
    }

    @Test
    public void addToCartStoresTheWholeCartAndAsksForTermsOrCouponsOrShowsTheError() {
        // The first product of subcategory 02.00.00.00.00.00, PD2001 in the cart checks, goes
        // straight into the cart with no question asked.
        ItemDetailDialog scale = open(subcategory("02.00.00.00.00.00", 0), 0);
        current(scale).findViewById(R.id.bt_buy).performClick();
        StandInShop.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Der Artikel wurde in den Warenkorb gelegt.", shadowOf(added).getMessage().toString());
        assertEquals(1, (int) cart().get("PD2001").getCount());
        // The positive button posts 2 on the bus.
        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInShop.waitFor(() -> events.contains(2));

        current(scale).findViewById(R.id.bt_buy).performClick();
        // getLatestAlertDialog keeps returning the first confirmation until a new one is shown,
        // hence the identity check.
        StandInShop.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != added);
        // Buying the same product again raises its stored count to 2.
        assertEquals(2, (int) cart().get("PD2001").getCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandInShop.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The negative button starts CartWizard from the host activity.
        assertEquals(CartWizard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // terms first, then added
        ItemDetailDialog frother = open(subcategory("02.00.00.00.00.00", 0), 1);
        current(frother).findViewById(R.id.bt_buy).performClick();
        // This product needs its terms confirmed before it is stored.
        StandInShop.waitFor(() -> shown(TermsAlertDialog.class));
        latest(TermsAlertDialog.class).findViewById(R.id.btnOk).performClick();
        StandInShop.waitFor(() -> cart().containsKey("PD2002"));
        assertTrue(cart().get("PD2002").getTermsConfirmed());
        // Storing the new item leaves the earlier product's count untouched, although the whole
        // cart is written.
        assertEquals(2, (int) cart().get("PD2001").getCount());

        // a coupon first, then added
        ItemDetailDialog wiper = open(subcategory("02.00.00.00.00.00", 1), 1);
        current(wiper).findViewById(R.id.bt_buy).performClick();
        // This product asks for a coupon code first; the typed code is stored with the cart item,
        // and the coupon dialog closes.
        StandInShop.waitFor(() -> shown(CouponAlertDialog.class));
        CouponAlertDialog coupon = latest(CouponAlertDialog.class);
        ((EditText) coupon.findViewById(R.id.etCouponCode)).setText("FENSTER24");
        coupon.findViewById(R.id.btnOk).performClick();
        StandInShop.waitFor(() -> cart().containsKey("PD2102"));
        assertEquals("FENSTER24", cart().get("PD2102").getCouponCode());
        assertTrue(!coupon.isShowing());

        // any other refusal shows the server's message
        ItemDetailDialog torch = open(subcategory("03.00.00.00.00.00", 0), 2);
        current(torch).findViewById(R.id.bt_buy).performClick();
        // The refusal's text is the first row of llMessages, and the product must stay out of the
        // cart.
        StandInShop.waitFor(() -> shown(CustomAlertDialog.class));
        LinearLayout messages = (LinearLayout) latest(CustomAlertDialog.class).findViewById(R.id.llMessages);
        assertEquals("Akku-Taschenlampe ist zurzeit nicht lieferbar.", ((TextView) messages.getChildAt(0)).getText().toString());
        assertTrue(!cart().containsKey("PD3003"));
    }

    @Test
    public void reviewsAndVideoOpenTheTvScreenWhichCloses() {
        ItemDetailDialog dialog = open(subcategory("01.00.00.00.00.00", 0), 0);
        View detail = current(dialog);
        // The product's reviews are part of its loaded description page.
        assertTrue(page(detail).contains("Passt und druckt einwandfrei."));
        detail.findViewById(R.id.rb_review).performClick();
        // The review tab loads a page with the test verdict into the same WebView.
        assertTrue(page(detail).contains("Testurteil: gut"));

        detail.findViewById(R.id.playVideoView).performClick();
        // Playing the video starts TvViewActivity with the product's stream address in VIDEO_URL.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("VIDEO_URL").endsWith("/video/pd1001.m3u8"));

        TvViewActivity tv = Robolectric.buildActivity(TvViewActivity.class, intent).setup().get();
        // The video view receives its URI asynchronously after setup, so the check waits for it.
        StandInShop.waitFor(() -> shadowOf((MyVideoView) tv.findViewById(R.id.videoView)).getVideoURIString() != null);
        assertEquals(intent.getStringExtra("VIDEO_URL"), shadowOf((MyVideoView) tv.findViewById(R.id.videoView)).getVideoURIString());
        tv.findViewById(R.id.bt_close).performClick();
        assertTrue(tv.isFinishing());

        // the TV channel opens it without an address: the default stream
        TvViewActivity channel = Robolectric.buildActivity(TvViewActivity.class, new Intent(activity, TvViewActivity.class)).setup().get();
        StandInShop.waitFor(() -> shadowOf((MyVideoView) channel.findViewById(R.id.videoView)).getVideoURIString() != null);
        assertEquals("http://stream.example/index.m3u8", shadowOf((MyVideoView) channel.findViewById(R.id.videoView)).getVideoURIString());
    }
}
