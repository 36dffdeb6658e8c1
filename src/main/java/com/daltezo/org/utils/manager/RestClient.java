/*
 * Sends the app's requests to a JSON web service through one shared subclass of AsyncHttpClient
 * that sharedClient creates lazily. Each public method picks a relative endpoint path and passes
 * it to one of two helpers. callMethod sends a GET, POST or PUT with RequestParams, and
 * callPutMethod sends a PUT with a JSON body. Both helpers build the absolute URL, rebuild the
 * default header map and hand the request and the caller's handler to the library. The headers
 * carry the stored session id, device details and, through UserAuth, data from the userAuth field,
 * which stays set for every later request. getSessionID fetches a session id and saves it to
 * preferences, where the header code reads it on later calls.
 */
package com.daltezo.org.utils.manager;

import android.os.Build;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.objects.orderwizard.Bank;
import com.daltezo.org.objects.orderwizard.Country;
import com.daltezo.org.objects.orderwizard.User;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class RestClient extends AsyncHttpClient {

    /**
     * Used both as the Accept header and as the base of the Content-Type header built in
     * populateRequestHeader.
     */
    public static final String APPLICATION_JSON = "application/json";

    /**
     * Request-type codes understood only by callMethod; any other value falls through the switch
     * and sends nothing.
     */
    private static final int HTTP_GET = 0;
    private static final int HTTP_POST = 1;
    private static final int HTTP_PUT = 2;

    public static final String HOME_PAGE_URL = "homepage";
    public static final String LAST_MAILING_URL = "mailing/last";
    public static final String BRANDS_URL = "brand/list.json";
    public static final String PRECHECK_URL = "order/precheck.json";
    public static final String CATALOG_CHECK_URL = "order/catalog/check.json";

    public static final String PAYPAL_PREPARE_TOKEN = "paypal/prepare-token.json";
    public static final String PAYPAL_COMMIT = "paypal/commit.json";

    /**
     * The two %s are filled in order by country id and zip code, so "DE" and "10115" give
     * "dict/country/DE/10115/cities.json".
     */
    public static final String CITY_FROM_ZIP_CODE = "dict/country/%s/%s/cities.json";

    public static final String VERSION_CHECK = "version/check";

    /**
     * Ends with a slash because getProduct appends the product id directly, so id "123" gives
     * "product/123/card?curr=" followed by the currency code.
     */
    public static final String PRODUCT = "product/";

    public static final String SESSION_ID = "session-id.json";
    private static final String USER_PROFILE = "customer/profile.json";
    private static final String USER_ACCESS = "customer/account.json";
    private static final String BANK_DETAILS = "customer/bank-details.json";
    private static final String FORGOT_PASSWORD = "customer/send-password.json";

    private static final String VERIFY_USER_PROFILE = "customer/verify-profile.json";
    private static final String SALUTATIONS = "dict/salutations.json";
    private static final String COUNTRIES = "dict/countries.json";
    private static final String USER_AUTH = "customer/auth.json";
    public static final String USER_ORDERS = "order/list.json";
    public static final String CREATE_ORDER = "order/create.json";
    public static final String PAYMENT_TYPES = "order/payment-types.json";
    public static final String ORDER_RECALCULATE = "order/recalculate.json";
    public static final String ORDER_VERIFY = "order/verify.json";
    public static final String CONFIRM_ORDER = "order/confirm.json";
    public static final String FOOT_NOTE = "dict/footnotes.json";
    public static final String CITIES = "dict/cities.json";

    public static final String PRODUCT_ADD_NEW_POSITION = "order/position/add.json";
    public static final String PRODUCT_CHECK_NEW_POSITION = "order/position/check.json";
    public static final String BANK_CALCULATE = "bank/calculate.json";

    /**
     * The one client returned by sharedClient; the constructor is protected, so code outside this
     * package and its subclasses has to go through sharedClient.
     */
    private static RestClient instance = null;

    protected RestClient() {
    }

    public static RestClient sharedClient() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    /**
     * The base URL is chosen on every call, so a change to the test-version flag applies from the
     * next request. The system property "shop.url", when set, replaces both addresses.
     */
    public String getAbsoluteUrl(String relativeUrl) {
        // The relative path is appended unchanged, so each base must end with a slash and endpoint
        // paths must not start with one.
        if (PreferenceUtils.isTestVersion())
            return new StringBuilder().append(System.getProperty("shop.url", "https://ws-test.api.example/mobile/rs/")).append(relativeUrl).toString();
        else
            return new StringBuilder().append(System.getProperty("shop.url", "https://www.api.example/mobile/rs/")).append(relativeUrl).toString();
    }

    /**
     * Only this helper refreshes the last access time; callPutMethod does not, so JSON PUT
     * requests leave it unchanged.
     */
    private void callMethod(String methodName, int requestType, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String absoluteUrl = getAbsoluteUrl(methodName);
        PreferenceUtils.updateLastAccessTime();
        // Rebuilt before every request so the headers reflect the current session id, userAuth and
        // country.
        populateRequestHeader();
        // An unknown requestType sends no request, so the handler is never called.
        switch (requestType) {
            case HTTP_GET:
                get(absoluteUrl, params, responseHandler);
                break;
            case HTTP_POST:
                post(absoluteUrl, params, responseHandler);
                break;
            case HTTP_PUT:
                put(absoluteUrl, params, responseHandler);
                break;
        }
    }

    /**
     * Sends the JSON text as a UTF-8 body with an explicit content type and no Android context. If
     * building the entity or the call throws, including a NullPointerException for a null
     * jsonObject, the error is only printed, nothing is sent and the handler is never called.
     */
    private void callPutMethod(String methodName, JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        String absoluteUrl = getAbsoluteUrl(methodName);

        populateRequestHeader();

        try {
            StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
            put(null, absoluteUrl, se, "application/json; charset=UTF-8", responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set by setUserAuth and getUserAuth and kept for every later request until replaced; null
     * selects the anonymous loz branch in populateRequestHeader.
     */
    private UserAuth userAuth;

    /**
     * Cached reference to the library's own header map, so writes here change the headers the
     * library sends.
     */
    private Map<String, String> clientHeaderMap;

    /**
     * The live map of headers that AsyncHttpClient puts on every request (its private field
     * clientHeaderMap, which it offers no getter for).
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getClientHeaderMap() {
        // The reflective lookup runs only once; if the library has no such field, the failure is
        // rethrown as an unchecked IllegalStateException on the first request.
        if (clientHeaderMap == null) {
            try {
                Field field = AsyncHttpClient.class.getDeclaredField("clientHeaderMap");
                field.setAccessible(true);
                clientHeaderMap = (Map<String, String>) field.get(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return clientHeaderMap;
    }

    public void setUserAuth(UserAuth userAuth) {
        this.userAuth = userAuth;
    }

    private void populateRequestHeader() {
        // Clearing first makes sure headers added for an earlier call, for example by
        // UserAuth.populateHeaderRequest, do not carry over.
        getClientHeaderMap().clear();

        getClientHeaderMap().put("Accept", APPLICATION_JSON);
        getClientHeaderMap().put("Content-Type", APPLICATION_JSON + "; charset=UTF-8");
        getClientHeaderMap().put("use-new-categories", "true");
        getClientHeaderMap().put("production", "true");
        getClientHeaderMap().put("session-id", PreferenceUtils.getSessionId());
        getClientHeaderMap().put("vid", PreferenceUtils.getVidValue());
        getClientHeaderMap().put("wa_id", "902");
        getClientHeaderMap().put("version", PearlApplication.getAppVersion());
        getClientHeaderMap().put("dev_id", PearlApplication.getAndroidId());
        getClientHeaderMap().put("Device", android.os.Build.DEVICE);
        getClientHeaderMap().put("OS", System.getProperty("os.version"));
        getClientHeaderMap().put("Resolution", PearlApplication.getScreenResolution());
        getClientHeaderMap().put("Model", android.os.Build.MODEL);
        getClientHeaderMap().put("APILevel", String.valueOf(android.os.Build.VERSION.SDK_INT));
        getClientHeaderMap().put("wa_num", "1");
        getClientHeaderMap().put("OS-type", "android");

        // Receives the live map and the current userAuth, which may be null.
        UserAuth.populateHeaderRequest(getClientHeaderMap(), userAuth);

        // With no user, loz comes from the country of the stored country code. With a user, a loz
        // above 1 is sent as "0" (loz 3 gives "0"), and a loz of 0 or 1 adds no loz header here.
        if (userAuth == null) {
            Country country = Utils.getCountryByCode(PreferenceUtils.getCountryCode());
            getClientHeaderMap().put("loz", String.valueOf(country.getLoz()));
        } else {
            if (userAuth.getLoz() > 1) {
                getClientHeaderMap().put("loz", String.valueOf(0));
            }
        }
    }

    /**
     * Last session id received from the server; it is also saved to preferences, which is where
     * the headers read it from.
     */
    private String sessionID;

    /**
     * Returns nothing; the new id arrives asynchronously and is saved. A stored id is sent as the
     * old one, so stored "abc" gives "session-id.json?old-session-id=abc", and the same id also
     * goes out in the session-id header.
     */
    public void getSessionID() {
        String sessionId = PreferenceUtils.getSessionId();

        String suffix = SESSION_ID;

        if (!TextUtils.isEmpty(sessionId)) {
            suffix = SESSION_ID + "?" + "old-session-id=" + sessionId;
        }

        callMethod(suffix, HTTP_GET, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Saves only on status 200 with a body; optString yields an empty string when
                // "sessionId" is missing, and that empty value would then be saved.
                if (statusCode == HttpStatus.SC_OK) {
                    if (response != null) {
                        sessionID = response.optString("sessionId");
                        PreferenceUtils.saveSessionId(sessionID);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The field is set before the call, so this request and every later one build their headers
     * from this UserAuth.
     */
    public void getUserAuth(UserAuth userAuth, AsyncHttpResponseHandler responseHandler) {
        setUserAuth(userAuth);
        callMethod(USER_AUTH, HTTP_GET, null, responseHandler);
    }

    public void getCountries(AsyncHttpResponseHandler responseHandler) {
        callMethod(COUNTRIES, HTTP_GET, null, responseHandler);
    }

    public void getSalutations(AsyncHttpResponseHandler responseHandler) {
        callMethod(SALUTATIONS, HTTP_GET, null, responseHandler);
    }

    // Load User Profile
    public void getUserProfile(AsyncHttpResponseHandler responseHandler) {
        callMethod(USER_PROFILE, HTTP_GET, null, responseHandler);
    }

    // Verify User Profile
    public void putVerifyUserProfile(User user, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(VERIFY_USER_PROFILE, user.getJson("customer"), responseHandler);
    }

    // Save User Profile
    public void putUserProfile(User user, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(USER_PROFILE, user.getJson("customer"), responseHandler);
    }

    // Update Account
    public void putUserAccess(JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(USER_ACCESS, jsonObject, responseHandler);
    }

    public void putBankDetails(Bank bankDetails, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(BANK_DETAILS, bankDetails.getJson("bank"), responseHandler);
    }

    public void getBankDetails(AsyncHttpResponseHandler responseHandler) {
        callMethod(BANK_DETAILS, HTTP_GET, null, responseHandler);
    }

    public void getUserOrders(String status, String days, String max, AsyncHttpResponseHandler responseHandler) {
        // Query parameters go in the order status, days, max, each added only when non-empty; the
        // first one present gets "?" and the rest get "&". Empty status, days "30" and max "5"
        // give "order/list.json?days=30&max=5". Values are appended without URL encoding.
        StringBuilder params = new StringBuilder(USER_ORDERS);

        if (!Utils.isEmptyOrNullString(status)) {
            params.append("?status=").append(status);
            if (!Utils.isEmptyOrNullString(days)) {
                params.append("&days=").append(days);
            }
            if (!Utils.isEmptyOrNullString(max)) {
                params.append("&max=").append(max);
            }
        } else if (!Utils.isEmptyOrNullString(days)) {
            params.append("?days=").append(days);
            if (!Utils.isEmptyOrNullString(max)) {
                params.append("&max=").append(max);
            }
        } else if (!Utils.isEmptyOrNullString(max)) {
            params.append("?max=").append(max);
        }
        callMethod(params.toString(), HTTP_GET, null, responseHandler);
    }

    public void putPaymentTypes(JSONObject object, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(PAYMENT_TYPES, object, responseHandler);
    }

    public void putOrderRecalculate(JSONObject object, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(ORDER_RECALCULATE, object, responseHandler);
    }

    public void putConfirmOrder(JSONObject object, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(CONFIRM_ORDER, object, responseHandler);
    }

    public void putCreateOrder(JSONObject object, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(CREATE_ORDER, object, responseHandler);
    }

    public void putForgotPassword(JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(FORGOT_PASSWORD, jsonObject, responseHandler);
    }

    public void getProduct(String productId, AsyncHttpResponseHandler responseHandler) {
        // The currency comes from preferences at call time.
        String uri = String.format("%s%s/card?curr=%s", PRODUCT, productId, PreferenceUtils.getCurrencyCode());

        callMethod(uri, HTTP_GET, null, responseHandler);
    }

    public void getFootNotes(AsyncHttpResponseHandler responseHandler) {
        callMethod(FOOT_NOTE, HTTP_GET, null, responseHandler);
    }

    public void putCheckNewPosition(JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(PRODUCT_CHECK_NEW_POSITION, jsonObject, responseHandler);
    }

    public void putAddNewPosition(JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(PRODUCT_ADD_NEW_POSITION, jsonObject, responseHandler);
    }

    public void putOrderVerify(JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(ORDER_VERIFY, jsonObject, responseHandler);
    }

    public void getHomePage(JsonHttpResponseHandler responseHandler) {
        callMethod(HOME_PAGE_URL, HTTP_GET, null, responseHandler);
    }

    public void getLastMailingPage(JsonHttpResponseHandler responseHandler) {
        callMethod(LAST_MAILING_URL, HTTP_GET, null, responseHandler);
    }

    public void getBrandList(JsonHttpResponseHandler responseHandler) {
        callMethod(BRANDS_URL, HTTP_GET, null, responseHandler);
    }

    public void putPreCheck(JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(PRECHECK_URL, jsonObject, responseHandler);
    }

    public void getCatalogCheck(AsyncHttpResponseHandler responseHandler) {
        callMethod(CATALOG_CHECK_URL, HTTP_GET, null, responseHandler);
    }

    public void getCityFromCountryIdAndZipCode(String countryId, String zipCode, AsyncHttpResponseHandler responseHandler) {
        // Both values are inserted into the path as given, without URL encoding.
        String uri = String.format(CITY_FROM_ZIP_CODE, countryId, zipCode);
        callMethod(uri, HTTP_GET, null, responseHandler);
    }

    public void putPayPalPrepareToken(JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(PAYPAL_PREPARE_TOKEN, jsonObject, responseHandler);
    }

    public void putPayPalCommit(JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(PAYPAL_COMMIT, jsonObject, responseHandler);
    }

    public void putBankCalculate(JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(BANK_CALCULATE, jsonObject, responseHandler);
    }

    public void putVersionCheck(JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        callPutMethod(VERSION_CHECK, jsonObject, responseHandler);
    }
}
