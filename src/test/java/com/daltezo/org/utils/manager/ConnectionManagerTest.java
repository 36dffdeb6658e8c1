/*
 * Calls ConnectionManager's blocking getCategories and getSearchResult against the server of the
 * StandInShop rule. It checks the parsed titles and counts, and the products in the order they
 * arrive.
 */
package com.daltezo.org.utils.manager;

import static org.junit.Assert.assertEquals;

import com.daltezo.org.StandInShop;
import com.daltezo.org.objects.Category;
import com.daltezo.org.objects.SubCategory;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    @Rule
    public StandInShop shop = new StandInShop();

    @Test
    public void getsCategoriesAndSearchResult() throws Exception {
        // The call returns the parsed list directly, so no waitFor is needed.
        List<Category> categories = ConnectionManager.getInstance().getCategories();
        assertEquals(3, categories.size());
        assertEquals("Computer & Zubehör", categories.get(0).getTitle());
        assertEquals(18, categories.get(0).getCount());

        List<Category> result = ConnectionManager.getInstance().getSearchResult("toner");
        // The search answer is grouped as categories holding subcategories. The matches sit in the
        // first subcategory of the first category.
        SubCategory found = result.get(0).getSubCategories().get(0);
        assertEquals("Drucker-Zubehör", found.getTitle());
        assertEquals(2, found.getCount());
        assertEquals("Toner Schwarz", found.getProducts().get(0).getName());
        assertEquals("Toner Farbe 3er-Set", found.getProducts().get(1).getName());
    }
}
