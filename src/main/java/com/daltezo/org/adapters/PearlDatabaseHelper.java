/*
 * Stores a product catalogue and a shopping cart in a local SQLite database with two tables,
 * product and cart. Cart rows refer to products only by the product id string, and getCartItems
 * joins them in Java by calling getProduct for each row. Both tables hold prices as text, which is
 * parsed back into numbers when read. Any schema version change drops both tables, so cached
 * products and cart contents are lost on upgrade.
 */
package com.daltezo.org.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.github.kevinsawicki.wishlist.DatabaseHelper;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.Product;
import com.daltezo.org.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PearlDatabaseHelper extends DatabaseHelper {

    private static final String DATABASE_NAME = "Pearl";
    /**
     * Raising this number makes onUpgrade run on existing installs, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 9;
    /**
     * Prices and sums are text columns; readers parse them with Double, so whatever is written
     * must be a parseable number.
     */
    private static final String CREATE_TABLE_CART =
            "create table if not exists cart (_id integer primary key autoincrement, " +
                    "productCount integer, couponCode text, termsConfirmed integer, " +
                    "price text, totalSum text, product_id text," +
                    "created_date integer);";
    private static final String CREATE_TABLE_PRODUCT =
            "create table if not exists product (_id integer primary key autoincrement, " +
                    "id text, subcategoryId text, article_number text, name text, currency text, price text, sale_price text, " +
                    "manufacturer text, imgUrl text, salePriceFootNote text, shortDesc text, " +
                    "longDescr text, category text, stock integer, priceFootNote text, advantage text, " +
                    "descrUrl text);";
    /**
     * Table names in SQLite are case-insensitive, so this matches the lower-case product table
     * created above.
     */
    private static final String SQLITE_TABLE_PRODUCT = "Product";
    private static final String SQLITE_TABLE_CART = "cart";

    public static final String KEY_ID = "id";
    public static final String KEY_SUBCATEGORY_ID = "subcategoryId";
    public static final String KEY_ARTICLE_NUMBER = "article_number";
    public static final String KEY_NAME = "name";
    public static final String KEY_CURRENCY = "currency";
    /**
     * The same column name as KEY_CART_PRICE, but it refers to the product table, not the cart
     * table.
     */
    public static final String KEY_START_PRICE = "price";
    public static final String KEY_SALE_PRICE = "sale_price";
    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_IMG_URL = "imgUrl";
    public static final String KEY_SALE_PRICE_FOOT_NOTE = "salePriceFootNote";
    public static final String KEY_SHORT_DESC = "shortDesc";
    public static final String KEY_LONG_DESC = "longDescr";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_STOCK = "stock";
    public static final String KEY_PRICE_FOOT_NOTE = "priceFootNote";

    public static final String KEY_ADVANTAGE = "advantage";
    public static final String KEY_DESC_URL = "descrUrl";

    public static final String KEY_CART_COUNT = "productCount";
    public static final String KEY_CART_COUPON_CODE = "couponCode";
    public static final String KEY_CART_TERMS = "termsConfirmed";
    /**
     * The same name as KEY_START_PRICE, but it refers to the cart table.
     */
    public static final String KEY_CART_PRICE = "price";
    public static final String KEY_CART_TOTAL_SUM = "totalSum";
    public static final String KEY_CART_PRODUCT_ID = "product_id";
    public static final String KEY_CART_CREATED_DATE = "created_date";

    public PearlDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override public void onCreate(final SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PRODUCT);
        db.execSQL(CREATE_TABLE_CART);
    }

    /**
     * Drops and recreates both tables instead of migrating them, so every stored product and cart
     * row is discarded.
     */
    @Override public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.w("PEARL", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

        db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE_PRODUCT);
        db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE_CART);

        onCreate(db);
    }

    /**
     * Returns -1 without touching the database when the product has no id, since readers look rows
     * up by id and skip empty ones.
     */
    public long createProduct(final Product product) {
        if (TextUtils.isEmpty(product.getId())) {
            return -1;
        }

        final ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, product.getId());
        initialValues.put(KEY_SUBCATEGORY_ID, product.getCategoryId());
        initialValues.put(KEY_NAME, product.getName());
        initialValues.put(KEY_ARTICLE_NUMBER, product.getArticleNumber());
        initialValues.put(KEY_CATEGORY, product.getCategory());
        // Numeric values go into TEXT columns, so SQLite's type affinity stores them as text, e.g.
        // 19.99 becomes "19.99", and convertToProduct parses them back.
        initialValues.put(KEY_START_PRICE, product.getStartPrice());
        initialValues.put(KEY_SALE_PRICE, product.getSalePrice());
        initialValues.put(KEY_SHORT_DESC, product.getShortDescr());
        initialValues.put(KEY_IMG_URL, product.getImageUrl());
        initialValues.put(KEY_MANUFACTURER, product.getManufacturer());
        initialValues.put(KEY_SHORT_DESC, product.getShortDescr());
        initialValues.put(KEY_LONG_DESC, product.getLongDescr());
        initialValues.put(KEY_STOCK, product.getStock());
        initialValues.put(KEY_DESC_URL, product.getDescrUrl());
        initialValues.put(KEY_ADVANTAGE, product.getAdvantage());
        initialValues.put(KEY_SALE_PRICE_FOOT_NOTE, product.getSalePriceFootnote());
        initialValues.put(KEY_PRICE_FOOT_NOTE, product.getPriceFootnote());
        initialValues.put(KEY_CURRENCY, product.getCurrency());

        // replace returns the new row id, or -1 if the write failed.
        return getWritable().replace(SQLITE_TABLE_PRODUCT, null, initialValues);
    }

    public Product getProduct(final String id) {
        // String.valueOf turns a null id into the text "null", so a null id matches only rows
        // whose id is that literal text.
        final Cursor cursor = getReadable().rawQuery("SELECT * FROM product WHERE id = ?",
                new String[]{String.valueOf(id)});

        try {
            // Only the first matching row is used when several rows share the id.
            if (cursor.moveToFirst()) {
                return convertToProduct(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The cursor must already be on a row; the column names are looked up on each call, so this
     * works with any query that selects all product columns.
     */
    private Product convertToProduct(final Cursor cursor) {
        final Product product = new Product();
        product.setId(cursor.getString(cursor.getColumnIndex(KEY_ID)));
        product.setArticleNumber(cursor.getString(cursor.getColumnIndex(KEY_ARTICLE_NUMBER)));
        product.setCategoryId(cursor.getString(cursor.getColumnIndex(KEY_SUBCATEGORY_ID)));
        product.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
        product.setCategory(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY)));

        String price = cursor.getString(cursor.getColumnIndex(KEY_START_PRICE));
        // An empty or null price leaves the Product's own default in place instead of failing in
        // parseDouble.
        if (!TextUtils.isEmpty(price)) {
            product.setStartPrice(Double.parseDouble(price));
        }

        price = cursor.getString(cursor.getColumnIndex(KEY_SALE_PRICE));
        if (!TextUtils.isEmpty(price)) {
            product.setSalePrice(Double.parseDouble(price));
        }

        product.setManufacturer(cursor.getString(cursor.getColumnIndex(KEY_MANUFACTURER)));
        product.setImageUrl(cursor.getString(cursor.getColumnIndex(KEY_IMG_URL)));
        product.setShortDescr(cursor.getString(cursor.getColumnIndex(KEY_SHORT_DESC)));
        product.setLongDescr(cursor.getString(cursor.getColumnIndex(KEY_LONG_DESC)));
        product.setStock(cursor.getLong(cursor.getColumnIndex(KEY_STOCK)));
        product.setDescrUrl(cursor.getString(cursor.getColumnIndex(KEY_DESC_URL)));
        product.setSalePriceFootnote(cursor.getString(cursor.getColumnIndex(KEY_SALE_PRICE_FOOT_NOTE)));
        product.setPriceFootnote(cursor.getString(cursor.getColumnIndex(KEY_PRICE_FOOT_NOTE)));
        product.setAdvantage(cursor.getString(cursor.getColumnIndex(KEY_ADVANTAGE)));
        product.setCurrency(cursor.getString(cursor.getColumnIndex(KEY_CURRENCY)));

        return product;
    }

    public Map<String, Product> getAllProducts() {
        final Map<String, Product> products = new HashMap<String, Product>();

        final Cursor cursor = getReadable().rawQuery(
                "SELECT * FROM product WHERE id is not ''", null);

        try {
            while (cursor.moveToNext()) {
                final Product product = convertToProduct(cursor);
                if (!TextUtils.isEmpty(product.getId())) {
                    // Keyed by id, so when two rows share an id the one read later replaces the
                    // earlier one.
                    products.put(product.getId(), product);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return products;
    }

    /**
     * Replaces the whole cart: all rows are deleted first, so an empty list leaves an empty cart.
     */
    public void updateCartItems(final List<CartItem> cartItems) {
        getWritable().delete(SQLITE_TABLE_CART, null, null);

        final ContentValues initialValues = new ContentValues();

        for (final CartItem cartItem : cartItems) {
            // One ContentValues is reused, so it must be cleared each time to keep keys from the
            // previous item out of this insert.
            initialValues.clear();
            initialValues.put(KEY_CART_COUNT, cartItem.getCount());
            initialValues.put(KEY_CART_PRODUCT_ID, cartItem.getProductId());
            initialValues.put(KEY_CART_COUPON_CODE, cartItem.getCouponCode());
            initialValues.put(KEY_CART_TERMS, (cartItem.getTermsConfirmed() ? 1 : 0));

            // BigDecimal values are stored through String.valueOf, e.g. 12.50 is stored as
            // "12.50"; getCartItems reads them back through Double, so the scale is not kept.
            initialValues.put(KEY_CART_PRICE, String.valueOf(cartItem.getPrice()));
            initialValues.put(KEY_CART_TOTAL_SUM, String.valueOf(cartItem.getTotalSum()));

            initialValues.put(KEY_CART_CREATED_DATE, cartItem.getCreatedDate());
            getWritable().insert(SQLITE_TABLE_CART, null, initialValues);
        }
    }

    /**
     * Puts one unit of the product in the cart, with an empty coupon, unconfirmed terms and zero
     * price and total. An existing row for the product is reset to these values.
     */
    public long addCatalogToCart(final Product product) {
        if (TextUtils.isEmpty(product.getId())) {
            return -1;
        }

        final ContentValues initialValues = new ContentValues();

        final CartItem cartItem = getCartItem(product);

        initialValues.put(KEY_CART_COUNT, 1);
        initialValues.put(KEY_CART_PRODUCT_ID, product.getId());
        initialValues.put(KEY_CART_COUPON_CODE, "");
        initialValues.put(KEY_CART_TERMS, 0);

        initialValues.put(KEY_CART_PRICE, String.valueOf(0));
        initialValues.put(KEY_CART_TOTAL_SUM, String.valueOf(0));

        // The existing row keeps its original created date, and the result is the number of rows
        // updated, e.g. 1. A new row gets the current time and the result is its row id.
        if (cartItem != null) {
            initialValues.put(KEY_CART_CREATED_DATE, cartItem.getCreatedDate());
            return getWritable().update(SQLITE_TABLE_CART, initialValues, "_id = ?",
                    new String[]{cartItem.getCartId() + ""});
        } else {
            initialValues.put(KEY_CART_CREATED_DATE, System.currentTimeMillis());
            return getWritable().insert(SQLITE_TABLE_CART, null, initialValues);
        }
    }

    /**
     * Returns the number of deleted rows, or -1 when the item has no cart row id.
     */
    public long removeProductFromCart(final CartItem cartItem) {
        if (cartItem.getCartId() == null) {
            return -1;
        }

        return getWritable().delete(SQLITE_TABLE_CART, "_id = ?",
                new String[]{cartItem.getCartId() + ""});
    }

    /**
     * Returns the first cart row for the product's id, or null when there is none. Only the row
     * id, count and created date are filled in, and the given product is attached as is. Coupon,
     * terms, price and total are not read.
     */
    public CartItem getCartItem(final Product product) {
        final Cursor cursor = getReadable().rawQuery("SELECT * FROM cart WHERE product_id = ?",
                new String[]{String.valueOf(product.getId())});

        try {
            // The body always returns, so at most one row is ever read.
            while (cursor.moveToFirst()) {
                final CartItem cartItem = new CartItem();
                cartItem.setCartId(cursor.getInt(cursor.getColumnIndex("_id")));
                cartItem.setCount(cursor.getInt(cursor.getColumnIndex(KEY_CART_COUNT)));
                cartItem.setCreatedDate(cursor.getLong(cursor.getColumnIndex(KEY_CART_CREATED_DATE)));
                cartItem.setProduct(product);

                return cartItem;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public List<CartItem> getCartItems() {
        final List<CartItem> cartItems = new ArrayList<CartItem>();

        // Opens a nested query per cart row through getProduct, so the cost grows with the number
        // of cart rows.
        final Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM cart", null);

        try {
            while (cursor.moveToNext()) {
                final CartItem cartItem = new CartItem();
                cartItem.setCartId(cursor.getInt(cursor.getColumnIndex("_id")));
                cartItem.setCount(cursor.getInt(cursor.getColumnIndex(KEY_CART_COUNT)));
                cartItem.setCreatedDate(cursor.getLong(cursor.getColumnIndex(KEY_CART_CREATED_DATE)));
                final String productId = cursor.getString(cursor.getColumnIndex(KEY_CART_PRODUCT_ID));

                final Product product = getProduct(productId);

                cartItem.setProductId(productId);
                cartItem.setProduct(product);

                final int terms = cursor.getInt(cursor.getColumnIndex(KEY_CART_TERMS));
                cartItem.setTermsConfirmed(terms == 1);
                cartItem.setCouponCode(cursor.getString(cursor.getColumnIndex(KEY_CART_COUPON_CODE)));

                final String price = cursor.getString(cursor.getColumnIndex(KEY_CART_PRICE));
                // The stored text goes through Double and then BigDecimal.valueOf, e.g. "12.50"
                // becomes 12.5 and "0" becomes 0.0.
                cartItem.setPrice(BigDecimal.valueOf(Double.valueOf(price)));

                final String totalSum = cursor.getString(cursor.getColumnIndex(KEY_CART_TOTAL_SUM));
                cartItem.setTotalSum(BigDecimal.valueOf(Double.valueOf(totalSum)));

                // A cart row whose product is no longer in the product table is left out of the
                // list but stays in the database.
                if (product != null) {
                    cartItems.add(cartItem);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cartItems;
    }

    /**
     * Returns the number of units, not rows: rows with counts 2 and 3 give 5.
     */
    public int getCartProductCount() {
        int productCount = 0;

        final Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT sum(productCount) as p_count FROM cart", null);

        try {
            while (cursor.moveToNext()) {
                productCount = cursor.getInt(cursor.getColumnIndex("p_count"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return productCount;
    }

    /**
     * Empties the cart table and the product table.
     */
    public void clearCart() {
        getWritable().delete(SQLITE_TABLE_CART, null, null);
        getWritable().delete(SQLITE_TABLE_PRODUCT, null, null);
    }

    /**
     * Clears the cart table as well as the products.
     */
    public void clearProducts() {
        getWritable().delete(SQLITE_TABLE_CART, null, null);
        getWritable().delete(SQLITE_TABLE_PRODUCT, null, null);
    }

    /**
     * Reports whether the cart has a row whose product id is the value Utils.md5 returns for "KAT"
     * + 1. The Product built here only carries that id, which is all getCartItem uses for the
     * lookup.
     */
    public boolean hasCatalog() {
        final Product product = new Product();
        product.setId(Utils.md5("KAT" + 1));
        final CartItem cartItem = getCartItem(product);
        return cartItem != null;
    }
}
