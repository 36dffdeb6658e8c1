/*
 * Static helpers for a shopping app. They parse product and error JSON from the server into
 * Product, Review and ErrorType objects, format prices and unit prices for display, and build HTML
 * for customer reviews. Error JSON goes either into a dialog through showErrors or into a list
 * through getErrors; both read the numeric "code" of each entry in an "error" array. Fonts are
 * loaded from assets once per requested number and kept in a static cache that all three font
 * setters share. The rest are small independent checks and UI helpers for strings, e-mail, network
 * state, screen size, keyboard and bitmaps.
 */
package com.daltezo.org.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.daltezo.org.ErrorTitleType;
import com.daltezo.org.ErrorType;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.Review;
import com.daltezo.org.objects.UnitPrice;
import com.daltezo.org.objects.orderwizard.Country;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Gap above which the char-based leftPad hands off to the String-based overload instead of
     * building a padding buffer itself.
     */
    private static final int PAD_LIMIT = 8192;
    /**
     * Cache of loaded typefaces keyed by the font number passed to getTypeface; nothing in this
     * class removes entries, so it lives as long as the class.
     */
    private static LinkedHashMap<Integer, Typeface> typefaceMap = new LinkedHashMap<>();
    /**
     * Compiled once from EMAIL_PATTERN so isValidEmail does not recompile the expression on every
     * call.
     */
    private static Pattern pattern = Pattern.compile(EMAIL_PATTERN);

    /**
     * Builds a new list on each call from parallel arrays, where index i of every array describes
     * the same country. All arrays must keep the same length, because the loop runs over
     * codes.length and reads the others at the same index.
     */
    public static List<Country> getCountryList() {
        List<Country> countryList = new ArrayList<>();
        final String[] countries = {"Deutschland", "Österreich"};
        final int[] flags = {R.drawable.de, R.drawable.at};
        final String[] iso = {"DE", "AT"};
        final String[] codes = {"DEU", "AUT"};
        final String[] curr = {"EUR", "EUR"};
        final int[] loz = {0, 1};

        for (int i = 0; i < codes.length; i++) {
            Country country = new Country();
            // The three-letter code becomes the object ID, which is what getCountryByCode compares
            // against; the two-letter code is stored separately as the ISO value.
            country.setObjectID(codes[i]);
            country.setIso(iso[i]);
            country.setName(countries[i]);
            country.setResourceId(flags[i]);
            country.setCurr(curr[i]);
            country.setLoz(loz[i]);
            countryList.add(country);
        }
        return countryList;
    }

    /**
     * Linear search over a freshly built list that matches the three-letter object ID such as
     * "DEU", not the two-letter ISO code. Returns null when nothing matches, including when
     * countryCode is null.
     */
    public static Country getCountryByCode(String countryCode) {
        for (Country country : getCountryList()) {
            if (country.getObjectID().equals(countryCode))
                return country;
        }
        return null;
    }

    /**
     * Null, empty and unrecognised codes all fall back to the euro sign; only "USD" yields the
     * dollar sign.
     */
    public static String getCurrencySymbol(String currency) {
        // The empty check comes first because switching on a null String would throw a
        // NullPointerException.
        if (TextUtils.isEmpty(currency))
            return "€";
        switch (currency) {
            case ("EUR"):
                return "€";
            case ("USD"):
                return "$";
            default:
                return "€";
        }
    }

    /**
     * Returns the first item whose product ID differs from the MD5 hex of a fixed catalogue key.
     * If every item carries that ID it returns the first item, and an empty list makes
     * items.get(0) throw IndexOutOfBoundsException.
     */
    public static CartItem getNotCatalogItem(List<CartItem> items) {
        final String katId = md5("KAT1");
        for (CartItem item : items) {
            if (!katId.equals(item.getProductId())) return item;
        }
        return items.get(0);
    }

    /**
     * Returns a copy of items padded up to totalRows with placeholder rows, leaving the input list
     * unchanged. Every added row is the same CartItem instance, so a change to one shows in all.
     * With 3 items and totalRows 5, two references are added. When items already has totalRows or
     * more, the count is zero or negative, the loop does not run and the plain copy is returned.
     */
    public static List<CartItem> fillWithFakeRows(List<CartItem> items, int totalRows) {
        List<CartItem> fakeItems = new ArrayList<>(items);
        int countFakeItems = totalRows - fakeItems.size();
        CartItem item = new CartItem();
        item.setFakeRow(true);
        for (int i = 0; i < countFakeItems; i++) {
            fakeItems.add(item);
        }
        return fakeItems;
    }

    /**
     * Unit names in this set count as measurable units, so formatUnitPrice prints the unit count
     * before them.
     */
    static final String[] METRIC_VALUES = {"Milliliter", "Liter", "Kubikmeter", "Gramm", "Kilogramm", "Zentimeter", "Meter"};
    public static final Set<String> METRIC_SET = new HashSet<>(Arrays.asList(METRIC_VALUES));

    /**
     * Builds a German unit-price label from prefix, currency symbol, price, "pro", count and unit.
     * A unit named "Kilogramm" with count 1, abbreviation "kg" preferred, price 2.5 and currency
     * EUR gives "€ 2,50 pro 1kg". Units outside METRIC_SET get the prefix "Nur " and always use
     * the abbreviation with no count. A null unitPrice gives an empty string.
     */
    public static String formatUnitPrice(UnitPrice unitPrice) {
        if (unitPrice == null) {
            return "";
        } else {
            String count = "";
            String price = convertCurrencyFormat(unitPrice.getPricePerUnit());
            String metricValue;
            String prefix = "";
            if (!METRIC_SET.contains(unitPrice.getUnitName())) {
                metricValue = unitPrice.getUnitAbbreviation();
                prefix = "Nur ";
            } else if (unitPrice.getUnitCount() != null) {
                // The unit count is reduced to an int, so any fractional part is dropped before
                // printing.
                count = String.valueOf(unitPrice.getUnitCount().intValue());
                metricValue = unitPrice.isShortUnitNamePreferred() ? unitPrice.getUnitAbbreviation() : unitPrice.getUnitName();
            } else {
                metricValue = unitPrice.isShortUnitNamePreferred() ? unitPrice.getUnitAbbreviation() : unitPrice.getUnitName();
            }
            return String.format("%s%s %s pro %s%s", prefix, getCurrencySymbol(unitPrice.getCurrency()), price, count, metricValue);
        }
    }

    /**
     * Returns null instead of throwing when the text is not a valid JSON object; otherwise it
     * delegates to the JSONObject overload.
     */
    public static Product parseProduct(String productId, String json) {
        Product product = null;
        try {
            product = parseProduct(productId, new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return product;
    }

    /**
     * Fills a new Product from server JSON, using optX getters so missing keys become empty
     * strings or zero. The ID comes from productId when it is non-empty, else from "pdId", else
     * from "id". A JSONException from a strict getter stops parsing at that point, and the partly
     * filled product is still returned, so fields set later in the method stay unset.
     */
    public static Product parseProduct(String productId, JSONObject json) {
        Product product = new Product();
        try {
            if (!TextUtils.isEmpty(productId)) {
                product.setId(productId);
            } else if (json.has("pdId")) {
                product.setId(json.getString("pdId"));
            } else if (json.has("id")) {
                product.setId(json.getString("id"));
            }
            product.setName(json.optString("name"));
            product.setManufacturer(json.optString("manufacturer"));
            product.setStartPrice(json.optDouble("price", 0));
            product.setSalePrice(json.optDouble("salePrice", 0));
            product.setCategoryId(json.optString("categoryId"));
            product.setCategory(json.optString("category"));
            product.setLongDescr(json.optString("longDescr"));
            product.setShortDescr(json.optString("shortDescr"));
            product.setStock(json.optLong("stock"));
            product.setDescrUrl(json.optString("descrUrl"));
            product.setSortResult(json.optLong("sortResult"));
            product.setOrderQuantity(json.optLong("orderQuantity"));
            product.setOrders(json.optLong("order"));
            product.setOrderAvg(json.optLong("orderAvg"));
            product.setRecommendationPercent(json.optLong("recommendationPercent"));
            product.setArticleNumber(json.optString("articleNumber"));
            product.setAdvantage(json.optString("advantage"));
            product.setCurrency(json.optString("currency"));
            // isNull is true both for a missing key and for an explicit JSON null, so the video
            // fields are only set when a real value is present.
            if (!json.isNull("videoUrl")) {
                product.setVideoUrl(json.getString("videoUrl"));
            }
            if (!json.isNull("videoThumbnailUrl")) {
                product.setVideoThumbnailUrl(json.getString("videoThumbnailUrl"));
            }
            // Related products are parsed recursively with an empty ID, so each one takes its ID
            // from its own "pdId" or "id" key.
            if (json.has("coClickedProducts")) {
                JSONArray coClickedProducts = json.optJSONArray("coClickedProducts");
                for (int i = 0; i < coClickedProducts.length(); i++) {
                    product.getCoClickedProducts().add(parseProduct("", coClickedProducts.optJSONObject(i)));
                }
            }
            if (!json.isNull("priceFootnote")) {
                product.setPriceFootnote(json.getString("priceFootnote"));
            }
            if (!json.isNull("salePriceFootnote")) {
                product.setSalePriceFootnote(json.getString("salePriceFootnote"));
            }
            if (json.has("coOrderedProducts")) {
                JSONArray coOrderedProducts = json.optJSONArray("coOrderedProducts");
                for (int i = 0; i < coOrderedProducts.length(); i++) {
                    product.getCoOrderedProducts().add(parseProduct("", coOrderedProducts.optJSONObject(i)));
                }
            }
            // Editorial reviews read header, logo URL and text from each entry. The review flag is
            // set whenever the key exists, even if the array is empty.
            if (json.has("reviews")) {
                product.setReview(json.has("reviews"));
                List<Review> reviews = new ArrayList<>(0);
                JSONArray array = json.optJSONArray("reviews");
                for (int i = 0; i < array.length(); i++) {
                    Review review = new Review();
                    review.setHeader(array.optJSONObject(i).optString("header"));
                    review.setLogoURL(array.optJSONObject(i).optString("logoURL"));
                    review.setText(array.optJSONObject(i).optString("text"));
                    reviews.add(review);
                }
                product.getReviews().addAll(reviews);
            }
            // Customer reviews use city and initials instead of header and logo and go into a
            // separate list, which getCustomerReviews renders.
            if (json.has("customerReviews")) {
                product.setReview(json.has("customerReviews"));
                List<Review> reviews = new ArrayList<>(0);
                JSONArray array = json.optJSONArray("customerReviews");
                for (int i = 0; i < array.length(); i++) {
                    Review review = new Review();
                    review.setCity(array.optJSONObject(i).optString("city"));
                    review.setInitials(array.optJSONObject(i).optString("initials"));
                    review.setText(array.optJSONObject(i).optString("text"));
                    reviews.add(review);
                }
                product.getCustomerReviews().addAll(reviews);
            }
            // The image array has one slot per JSON entry; an entry whose "url" is missing or null
            // leaves its slot null.
            if (json.has("fullImages")) {
                JSONArray array = json.optJSONArray("fullImages");
                String[] images = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    if (!array.getJSONObject(i).isNull("url")) {
                        images[i] = array.getJSONObject(i).getString("url");
                    }
                }
                product.setLargeImages(images);
            }
            if (json.has("imageUrl")) {
                String imageUrl = json.optString("imageUrl");
                if (!imageUrl.startsWith("http")) {
                    imageUrl = "http://" + imageUrl;
                }
                product.setImageUrl(imageUrl);
            }
            if (json.has("unitPrice")) {
                product.setUnitPrice(new UnitPrice(json.getJSONObject("unitPrice")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return product;
    }

    /**
     * Returns an empty string when there are no customer reviews, otherwise an HTML heading plus a
     * bullet list with one item per review showing initials, city and text.
     */
    public static String getCustomerReviews(Product product) {
        if (product.getCustomerReviews().isEmpty()) {
            return "";
        } else {
            String reviewsText = "<p style=\"color:#002A4B; font-weight: bold\">Kundenbeiträge:</p>";
            reviewsText += "<div><ul>";
            for (Review review : product.getCustomerReviews()) {
                // Every server value passes through htmlEncode, so markup characters in reviews
                // are escaped and null fields print as nothing.
                reviewsText += "<li style=\"padding-bottom: 4px\">" +
                        "<b>Kundenbeitrag</b> von " +
                        " <b>" + htmlEncode(review.getInitials()) + "</b>" +
                        " aus <b>" + htmlEncode(review.getCity()) + "</b>:<br>" +
                        htmlEncode(review.getText()) +
                        "</li>";
            }
            reviewsText += "</ul></div>";
            return reviewsText;
        }
    }

    /**
     * Null-tolerant wrapper: TextUtils.htmlEncode escapes characters such as < and &, and null
     * becomes an empty string.
     */
    private static String htmlEncode(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    /**
     * Wraps the given URL as a URL-encoded query parameter of a fixed redirect endpoint; encoding
     * turns "a b&c" into "a+b%26c". Every Java runtime must support UTF-8, so the raw fallback in
     * the catch block is not expected to run.
     */
    public static String getUrlRedirect(String url) {
        try {
            url = "http://www.shop.example/m/redirect/destinationChosen.do?dstUri=" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = "http://www.shop.example/m/redirect/destinationChosen.do?dstUri=" + url;
        }
        return url;
    }

    // Get the global application context
    public static PearlApplication getPearlApplication() {
        return (PearlApplication) PearlApplication.getAppContext();
    }

    /**
     * Delegates to the application object for its ExecutorService.
     */
    public static ExecutorService getExecutor() {
        return getPearlApplication().getExecutor();
    }

    /**
     * This method generates an MD5 hash of the specified message parameter.
     *
     * @param message The message to generate the hash for.
     * @return An MD5 hash of the message argument. Empty string is the case an error occurs.
     */
    public static String md5(String message) {
        String digest;
        // Generate MD5 Hash
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset's byte encoding.
            digester.update(message.getBytes());
            byte[] bytes = digester.digest();
            // Create Hex String
            StringBuffer hexStr = new StringBuffer();
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, leaving a
            // zero-padded pair: byte 0x0A becomes 266, then "10a", then "0a". The sixteen digest
            // bytes give 32 hex characters.
            for (byte aByte : bytes)
                hexStr.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
            digest = hexStr.toString();
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
            digest = "";
        }
        return digest;
    }

    /**
     * Whole-string match against EMAIL_PATTERN; an address embedded in longer text does not count.
     */
    public static boolean isValidEmail(String email) {
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    /**
     * Whitespace-only strings count as empty because the value is trimmed first, unlike isEmpty
     * below.
     */
    public static boolean isEmptyOrNullString(String str) {
        return str == null || TextUtils.isEmpty(str.trim());
    }

    /**
     * True if the array itself is null or any element is null or blank; an empty array returns
     * false. A call with a single String argument resolves to the one-argument overload above
     * instead.
     */
    public static boolean isEmptyOrNullString(String... strings) {
        if (strings != null) {
            for (String str : strings) {
                if (str == null || TextUtils.isEmpty(str.trim())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    /**
     * Returns null instead of throwing when data is not a valid JSON object.
     */
    public static JSONObject getJsonObject(String data) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    public static boolean showErrors(Activity context, String data) {
        return showErrors(context, data, false);
    }

    /**
     * Returns false without showing anything when data is not valid JSON.
     */
    public static boolean showErrors(Activity context, String data, boolean isHtml) {
        boolean isShowErrors = false;
        try {
            JSONObject result = new JSONObject(data);
            isShowErrors = showErrors(context, result, isHtml);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isShowErrors;
    }

    /**
     * Collects the messages of every entry in the result's "error" array. If at least one message
     * is non-blank, it shows them all in one CustomAlertDialog joined by newlines, and only then
     * returns true. A missing or non-array "error" key returns false. Entries that fail to parse
     * are skipped without stopping the loop.
     */
    public static boolean showErrors(Activity context, JSONObject result, boolean isHtml) {
        boolean isShowErrors = false;
        JSONArray errors = null;
        String title = ErrorTitleType.UNKNOWN_ERROR.getName();
        try {
            // The array is re-parsed from its string form, which gives a separate JSONArray. If
            // "error" is absent, getJSONArray throws and errors stays null.
            errors = new JSONArray(String.valueOf(result.getJSONArray("error")));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        if (errors != null && errors.length() > 0) {
            StringBuilder builder = new StringBuilder();
            String divider = "";
            for (int i = 0; i < errors.length(); i++) {
                try {
                    JSONObject jsonObject = errors.getJSONObject(i);
                    Integer errorCode = jsonObject.getInt("code");
                    ErrorType errorType = ErrorType.getErrorType(errorCode);
                    String errorMessage;
                    // IDs 0 and -1 take the server's own message text; every other error type uses
                    // its fixed name.
                    if (errorType.getId() == 0 || errorType.getId() == -1) {
                        errorMessage = jsonObject.optString("message");
                    } else {
                        errorMessage = errorType.getName();
                    }
                    if (!isEmptyOrNullString(errorMessage)) {
                        // Each message whose code maps to a title type overwrites the title, so
                        // the last such entry decides the dialog title. If there is none, the
                        // unknown-error title set above remains.
                        ErrorTitleType errorTitleType = ErrorTitleType.getErrorType(errorCode);
                        if (errorTitleType != null) {
                            title = errorTitleType.getName();
                        }
                        builder.append(divider).append(errorMessage);
                        // The divider starts empty so the first message has no leading newline.
                        divider = "\n";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (builder.length() > 0) {
                CustomAlertDialog alertDialog = new CustomAlertDialog(context, builder.toString(), isHtml);
                alertDialog.setTitle(title);
                alertDialog.show();
                isShowErrors = true;
            }
        }
        return isShowErrors;
    }

    /**
     * Turns a server response into a list of error types. Blank input, or JSON that fails to
     * parse, adds UNKNOWN_ERROR; a valid object without an "error" key gives an empty list. If
     * parsing fails partway through the array, the types already added stay in the list and
     * UNKNOWN_ERROR follows them.
     */
    public static List<ErrorType> getErrors(String data) {
        List<ErrorType> errorTypes = new ArrayList<>();
        if (Utils.isEmptyOrNullString(data)) {
            errorTypes.add(ErrorType.UNKNOWN_ERROR);
        } else {
            StringBuilder errorsBuilder = new StringBuilder();
            try {
                JSONObject result = new JSONObject(data);

                if (result.has("error")) {

                    JSONArray errors = result.optJSONArray("error");

                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject error = errors.getJSONObject(i);
                        ErrorType errorType = ErrorType.getErrorType(error.getInt("code"));
                        // For ID 0 the server message is stored as the name on the object that
                        // getErrorType returned.
                        if (errorType.getId() == 0) {
                            errorType.setName(error.optString("message"));
                        }
                        errorTypes.add(errorType);
                        errorsBuilder.append(error.optString("message")).append("\n");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorTypes.add(ErrorType.UNKNOWN_ERROR);
            }
        }
        return errorTypes;
    }


    /**
     * @param font 0 (and any other value) - HelveticaNeueCondensedBold
     *             1 - HelveticaNeueCyr-Bold
     *             2 - helvetica-condensed-bold
     * @return the cached or newly loaded typeface
     */
    public static Typeface getTypeface(Context context, int font) {
        Typeface typeface;
        // A cache hit returns the typeface loaded earlier for this exact number. A number outside
        // 0 to 2 loads the same file as 0 but is cached under its own key, so that file is read
        // from assets again for each such number.
        if (typefaceMap.containsKey(font)) {
            typeface = typefaceMap.get(font);
        } else {
            if (font == 2) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica-condensed-bold.ttf");
            } else if (font == 1) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueCyr-Bold.otf");
            } else if (font == 0) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueCondensedBold.ttf");
            } else {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueCondensedBold.ttf");
            }
            typefaceMap.put(font, typeface);
        }
        return typeface;
    }


    /**
     * Loads the typeface once and applies it to each given view; null entries are skipped.
     */
    public static void setTextViewFont(Context context, int font, TextView... params) {
        Typeface tf = getTypeface(context, font);
        for (TextView tv : params) {
            if (tv != null)
                tv.setTypeface(tf);
        }
    }

    /**
     * Same as setTextViewFont but for radio buttons; null entries are skipped.
     */
    public static void setRBFont(Context context, int font, RadioButton... params) {
        Typeface tf = getTypeface(context, font);
        for (RadioButton tv : params) {
            if (tv != null)
                tv.setTypeface(tf);
        }
    }

    /**
     * Uses font 0.
     */
    public static void setTextViewFont(Context context, TextView... params) {
        Typeface tf = getTypeface(context, 0);
        for (TextView tv : params) {
            if (tv != null)
                tv.setTypeface(tf);
        }
    }

    /**
     * Opens a chooser for an e-mail intent with a fixed recipient and subject. If starting it
     * throws, a short toast asks the user to set up e-mail instead.
     */
    public static void startEmail(Activity activity) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"shopapp@shop.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry from Shop: ");
            emailIntent.setType("plain/text");

            activity.startActivity(Intent.createChooser(emailIntent, "Choose an e-mail client :"));
        } catch (Exception e) {
            Toast.makeText(activity, "Please, setup an email\non your device first!", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Returns the default display's size in pixels. Above Honeycomb it uses getSize, otherwise the
     * deprecated width and height getters, which is why deprecation warnings are suppressed.
     */
    @SuppressWarnings("deprecation")
    public static Point getPoint(Context mContext){
        Point displaySize = new Point();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            display.getSize(displaySize);
        } else {
            displaySize.set(display.getWidth(), display.getHeight());
        }

        return displaySize;
    }


    public static Drawable resizeToDrawable(Resources res, Bitmap image, ImageSize targetSize) {
        // Scale the bitmap to the target size with filtering.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(image, targetSize.getWidth(), targetSize.getHeight(), true);
        // Passing res lets the drawable take the resources' display density when it sizes the
        // scaled bitmap.
        return new BitmapDrawable(res, bitmapResized);
    }

    /**
     * Formats with two decimals in the default locale and then swaps the dot for a comma, so 12.5
     * becomes "12,50". %f needs a Float, Double or BigDecimal; other types make String.format
     * throw.
     */
    public static String convertCurrencyFormat(Object salePrice) {
        return String.format("%.2f", salePrice).replace('.', ',');
    }

    /**
     * Returns true only when an active network exists and reports connected. Otherwise it also
     * shows a connection-error toast, so calling it has a visible side effect.
     */
    public static boolean checkNetworkConnection(Context context) {
        boolean isConnected = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            isConnected = true;
        } else {
            Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
        }
        return isConnected;
    }


    /**
     * Pads with spaces.
     */
    public static String leftPad(String str, int size) {
        return leftPad(str, size, ' ');
    }

    /**
     * Prepends padChar until str reaches size characters, so leftPad("42", 5, '0') gives "00042".
     * Null stays null, and a str already at or above size is returned unchanged. Gaps above
     * PAD_LIMIT go to the String overload, which then skips its single-character shortcut because
     * the gap is still above the limit, so the two never call each other in a loop.
     */
    public static String leftPad(String str, int size, char padChar) {
        if (str == null) {
            return null;
        } else {
            int pads = size - str.length();
            return pads <= 0 ? str : (pads > PAD_LIMIT ? leftPad(str, size, String.valueOf(padChar)) : padding(pads, padChar).concat(str));
        }
    }

    /**
     * Repeats padStr cyclically to fill the gap, cutting it where needed: leftPad("7", 6, "ab")
     * has a gap of 5 and gives "ababa7". A null or empty padStr is treated as a single space.
     */
    public static String leftPad(String str, int size, String padStr) {
        if (str == null) {
            return null;
        } else {
            if (isEmpty(padStr)) {
                padStr = " ";
            }

            int padLen = padStr.length();
            int strLen = str.length();
            int pads = size - strLen;
            if (pads <= 0) {
                return str;
            } else {
                if (padLen == 1 && pads <= PAD_LIMIT) {
                    return leftPad(str, size, padStr.charAt(0));
                }

                if (pads == padLen) {
                    return padStr.concat(str);
                }

                // A gap shorter than padStr uses only its first characters, so padding "7" to 2
                // with "ab" gives "a7".
                if (pads < padLen) {
                    return padStr.substring(0, pads).concat(str);
                }

                char[] padding = new char[pads];
                char[] padChars = padStr.toCharArray();

                for (int i = 0; i < pads; ++i) {
                    padding[i] = padChars[i % padLen];
                }

                return (new String(padding)).concat(str);
            }
        }
    }

    /**
     * leftPad only calls this with a positive count, so the negative-count exception is not
     * reached from there.
     */
    private static String padding(int repeat, char padChar) throws IndexOutOfBoundsException {
        if (repeat < 0) {
            throw new IndexOutOfBoundsException("Cannot pad a negative amount: " + repeat);
        } else {
            char[] buf = new char[repeat];

            for (int i = 0; i < buf.length; ++i) {
                buf[i] = padChar;
            }

            return new String(buf);
        }
    }

    /**
     * Unlike isEmptyOrNullString, whitespace is not trimmed, so " " is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Asks the input method manager to hide the soft keyboard for the window identified by
     * textView's window token, passing no flags.
     */
    public static void hideKeyboard(TextView textView) {
        InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

}
