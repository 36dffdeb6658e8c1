/*
 * Robolectric tests of the local cart database. Each test opens a PearlDatabaseHelper on the
 * application context and closes it afterwards. In between it stores products with createProduct,
 * puts lines into the cart through addCatalogToCart or updateCartItems, and checks the badge
 * count, the listed items and hasCatalog.
 */
package com.daltezo.org.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltezo.org.PearlApplication;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.Product;
import com.daltezo.org.utils.Utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PearlDatabaseHelperTest {

    private PearlDatabaseHelper db;

    @Before
    public void setUp() {
        db = new PearlDatabaseHelper(PearlApplication.getAppContext());
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Builds a product with both prices set to zero, so it adds nothing to any price.
     */
    private static Product product(String id, String name) {
        Product product = new Product();
        product.setId(id);
        product.setName(name);
        product.setSalePrice(0.0);
        product.setStartPrice(0.0);
        return product;
    }

    /**
     * Builds a cart line at a unit price of 9.99 whose total is that price times count, for
     * example 29.97 for a count of 3.
     */
    private static CartItem cartLine(String productId, int count) {
        CartItem item = new CartItem();
        item.setProductId(productId);
        item.setCount(count);
        item.setTermsConfirmed(false);
        item.setPrice(new BigDecimal("9.99"));
        item.setTotalSum(new BigDecimal("9.99").multiply(new BigDecimal(count)));
        return item;
    }

    /** The catalog request as the home screen stores it, then the cart emptied after an order. */
    @Test
    public void catalogRequestFillsAndClearingEmptiesTheCart() {
        Product catalog = product(Utils.md5("KAT1"), "Katalog");
        db.createProduct(catalog);
        // The product is stored first because the cart list joins each line to a stored product,
        // as the last test shows for a line that has none.
        db.addCatalogToCart(catalog);

        assertEquals(1, db.getCartProductCount());
        assertTrue(db.hasCatalog());
        List<CartItem> items = db.getCartItems();
        assertEquals(1, items.size());
        assertEquals("Katalog", items.get(0).getProduct().getName());

        db.clearCart();

        assertEquals(0, db.getCartProductCount());
        assertFalse(db.hasCatalog());
        assertTrue(db.getCartItems().isEmpty());
    }

    @Test
    public void catalogAddedTwiceStaysOneLineOfOne() {
        Product catalog = product(Utils.md5("KAT1"), "Katalog");
        db.createProduct(catalog);
        db.addCatalogToCart(catalog);
        // A second add neither raises the count nor makes a second line, so the badge stays at 1.
        db.addCatalogToCart(catalog);

        assertEquals(1, db.getCartProductCount());
        assertEquals(1, db.getCartItems().size());
    }

    @Test
    public void productWithoutIdIsNeitherStoredNorAdded() {
        Product noId = product("", "Ohne Nummer");

        // An empty id is refused with -1 by both calls, and nothing reaches the cart.
        assertEquals(-1, db.createProduct(noId));
        assertEquals(-1, db.addCatalogToCart(noId));
        assertEquals(0, db.getCartProductCount());
    }

    @Test
    public void badgeCountsEveryPieceButListShowsOnlyStoredProducts() {
        db.createProduct(product("P1", "Lampe"));
        // P2 gets a cart line but no stored product.
        db.updateCartItems(Arrays.asList(cartLine("P1", 2), cartLine("P2", 3)));

        // The badge sums the counts of all lines, 2 + 3 = 5. The list keeps only P1, the one line
        // whose product was stored.
        assertEquals(5, db.getCartProductCount());
        List<CartItem> items = db.getCartItems();
        assertEquals(1, items.size());
        assertEquals("P1", items.get(0).getProductId());
        assertFalse(db.hasCatalog());
    }
}
