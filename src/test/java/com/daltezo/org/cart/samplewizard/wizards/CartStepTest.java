/*
 * Robolectric tests of the cart step of CartWizard against the shop server. The local cart is
 * filled first and the wizard is opened from the home screen. Each change made through a row's
 * buttons is then checked twice: in the database through counts, and in the total shown once the
 * server has answered.
 */
package com.daltezo.org.cart.samplewizard.wizards;

import static com.daltezo.org.cart.samplewizard.wizards.Checkout.click;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.row;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.shown;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.text;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.view;
import static com.daltezo.org.cart.samplewizard.wizards.Checkout.waitForStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.samplewizard.steps.FormStep1;
import com.daltezo.org.cart.samplewizard.steps.FormStep2;
import com.daltezo.org.dialogs.ItemDetailDialog;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.Product;
import com.daltezo.org.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cart, the wizard's first step, as the home and gallery cart buttons open it. */
@RunWith(RobolectricTestRunner.class)
public class CartStepTest {

    @Rule
    public StandInShop shop = new StandInShop();

    /**
     * Reads the cart afresh from the database on every call, keyed by product name, so a deleted
     * line drops out of the map. The helper is closed again so that repeated polling leaves no
     * helper open.
     */
    private static Map<String, Integer> counts() {
        PearlDatabaseHelper db = new PearlDatabaseHelper(RuntimeEnvironment.getApplication());
        Map<String, Integer> counts = new HashMap<>();
        for (CartItem item : db.getCartItems()) {
            counts.put(item.getProduct().getName(), item.getCount());
        }
        db.close();
        return counts;
    }

    @Test
    public void linesAreVerifiedAndChangedByPlusMinusAndDelete() {
        // Two of PD1001 and one of PD1002. The catalog is then added the way the home screen does
        // it, with both prices at zero.
        Checkout.cart(shop, "PD1001", 2, "PD1002", 1);
        Product catalog = new Product();
        catalog.setId(Utils.md5("KAT1"));
        catalog.setName("Katalog");
        catalog.setStartPrice(0.0);
        catalog.setSalePrice(0.0);
        PearlDatabaseHelper db = new PearlDatabaseHelper(RuntimeEnvironment.getApplication());
        db.createProduct(catalog);
        db.addCatalogToCart(catalog);
        CartWizard wizard = Checkout.start();
        FormStep1 cart = waitForStep(wizard, FormStep1.class);

        // Two at 14,90 plus one at 17,90 give 47,70. The catalog, priced at zero, adds nothing.
        StandInShop.waitFor(() -> text(cart, R.id.tvTotalPrice).equals("€ 47,70"));
        assertTrue(view(cart, R.id.btnForCash).isEnabled());
        assertEquals("€ 14,90", ((TextView) row(cart, "Tintenpatrone Schwarz XL").findViewById(R.id.tvUnitPrice)).getText().toString());

        row(cart, "Tintenpatrone Farbe XL").findViewById(R.id.btnPlus).performClick();
        // Plus raises the colour line to 2: 2 × 14,90 + 2 × 17,90 = 65,60.
        StandInShop.waitFor(() -> counts().get("Tintenpatrone Farbe XL") == 2 && text(cart, R.id.tvTotalPrice).equals("€ 65,60"));
        row(cart, "Tintenpatrone Schwarz XL").findViewById(R.id.btnMinus).performClick();
        // Minus lowers the black line to 1: 14,90 + 35,80 = 50,70.
        StandInShop.waitFor(() -> counts().get("Tintenpatrone Schwarz XL") == 1 && text(cart, R.id.tvTotalPrice).equals("€ 50,70"));
        row(cart, "Tintenpatrone Farbe XL").findViewById(R.id.btnAction).performClick();
        // The action button deletes the whole colour line of two pieces, 35,80, which leaves
        // 14,90.
        StandInShop.waitFor(() -> !counts().containsKey("Tintenpatrone Farbe XL") && text(cart, R.id.tvTotalPrice).equals("€ 14,90"));
        row(cart, "Katalog").findViewById(R.id.btnAction).performClick();
        // Deleting the catalog line also clears hasCatalog, which is checked on the helper opened
        // above.
        StandInShop.waitFor(() -> !counts().containsKey("Katalog") && !Checkout.names(cart).contains("Katalog"));
        assertFalse(db.hasCatalog());

        // a product name opens its detail, whose close button closes it again
        row(cart, "Tintenpatrone Schwarz XL").findViewById(R.id.tvProductName).performClick();
        ItemDetailDialog detail = shown(ItemDetailDialog.class);
        StandInShop.waitFor(() -> "Doppelte Reichweite".equals(((TextView) detail.findViewById(R.id.tv_advantage)).getText().toString()));
        detail.findViewById(R.id.bt_close).performClick();
        StandInShop.waitFor(() -> !detail.isShowing());

        click(cart, R.id.btnForCash);
        // Checkout leads to the login step. Going back must return the very same cart fragment,
        // not a new one.
        waitForStep(wizard, FormStep2.class);
        wizard.onBackPressed();
        assertTrue(waitForStep(wizard, FormStep1.class) == cart);
        click(cart, R.id.btnContinue);
        // Continue from the cart finishes the wizard.
        StandInShop.waitFor(wizard::isFinishing);
    }

    @Test
    public void anEmptyCartSendsNothing() {
        CartWizard wizard = Checkout.start();
        FormStep1 cart = waitForStep(wizard, FormStep1.class);

        // With no lines, the checkout button stays disabled, the total is empty and no
        // verification request reaches the server.
        assertFalse(view(cart, R.id.btnForCash).isEnabled());
        assertEquals("", text(cart, R.id.tvTotalPrice));
        assertNull(shop.server().lastHeaders("order/verify.json"));
        wizard.onBackPressed();
        StandInShop.waitFor(wizard::isFinishing);
    }
}
