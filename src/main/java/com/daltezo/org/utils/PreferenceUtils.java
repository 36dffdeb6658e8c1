/*
 * Reads and writes each setting directly through the same private preferences file, opened from
 * the application context on every call, so no state is cached here. Getters supply defaults for
 * keys never written. Writes use apply, so the new value is visible to the next read at once while
 * the disk write happens in the background.
 */
package com.daltezo.org.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.daltezo.org.PearlApplication;
import com.daltezo.org.objects.UserAuth;

/**
 * Stored settings of the app, kept in one SharedPreferences file of the application context.
 */
public class PreferenceUtils {

    private static final String PREFS_NAME = "shop_prefs";

    private static final String COUNTRY_CODE = "country_code";
    private static final String CURRENCY_CODE = "currency_code";
    private static final String SESSION_ID = "session_id";
    private static final String VID = "vid";
    private static final String LAST_ACCESS_TIME = "last_access_time";
    private static final String AUTH_EMAIL = "auth_email";
    private static final String AUTH_CUSTOMER_ID = "auth_customer_id";
    private static final String AUTH_PASSWORD_MD5 = "auth_password_md5";
    private static final String AUTH_COUNTRY_ID = "auth_country_id";
    private static final String TEST_VERSION = "test_version";
    private static final String ORDER_STATUS = "order_status";
    private static final String BACK_TO_PAYMENT_TYPE = "back_to_payment_type";
    private static final String FIRST_TIME = "first_time";
    private static final String USER_NAME = "user_name";

    private static SharedPreferences prefs() {
        // PearlApplication must already hold its context when any method here runs.
        return PearlApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getCountryCode() {
        // "DEU" is returned until a country code has been saved.
        return prefs().getString(COUNTRY_CODE, "DEU");
    }

    public static void saveCountryCode(String countryCode) {
        prefs().edit().putString(COUNTRY_CODE, countryCode).apply();
    }

    public static String getCurrencyCode() {
        // "EUR" is returned until a currency code has been saved.
        return prefs().getString(CURRENCY_CODE, "EUR");
    }

    public static void saveCurrencyCode(String currencyCode) {
        prefs().edit().putString(CURRENCY_CODE, currencyCode).apply();
    }

    public static String getSessionId() {
        // An empty string means no session has been stored yet.
        return prefs().getString(SESSION_ID, "");
    }

    public static void saveSessionId(String sessionId) {
        prefs().edit().putString(SESSION_ID, sessionId).apply();
    }

    public static String getVidValue() {
        return prefs().getString(VID, "");
    }

    public static void setVidValue(String vid) {
        prefs().edit().putString(VID, vid).apply();
    }

    public static long getLastAccessTime() {
        // 0 means the access time has never been recorded.
        return prefs().getLong(LAST_ACCESS_TIME, 0);
    }

    public static void updateLastAccessTime() {
        // Stores wall-clock milliseconds, so the value shifts if the device clock is changed.
        prefs().edit().putLong(LAST_ACCESS_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * Returns null unless credentials are stored: a password hash with an e-mail or customer id.
     * An auth saved without them (a cleared login, or a guest's country only) counts as logged out.
     */
    public static UserAuth getUserAuth() {
        SharedPreferences prefs = prefs();
        String email = prefs.getString(AUTH_EMAIL, null);
        String customerId = prefs.getString(AUTH_CUSTOMER_ID, null);
        String passwordMd5 = prefs.getString(AUTH_PASSWORD_MD5, null);
        // Both conditions must pass: a hash with an e-mail gives an auth, a hash with only a
        // customer id gives one, and any e-mail without a hash gives null.
        if (TextUtils.isEmpty(passwordMd5) || (TextUtils.isEmpty(email) && TextUtils.isEmpty(customerId))) {
            return null;
        }
        UserAuth userAuth = new UserAuth();
        userAuth.setEmail(email);
        userAuth.setCustomerID(customerId);
        userAuth.setPasswordMd5(passwordMd5);
        // The country id is optional and may be null on a returned auth.
        userAuth.setCountryId(prefs.getString(AUTH_COUNTRY_ID, null));
        return userAuth;
    }

    public static void saveUserAuth(UserAuth userAuth) {
        // All four fields are written in one edit, so a reader never sees a mix of the old and new
        // login.
        prefs().edit()
                .putString(AUTH_EMAIL, userAuth.getEmail())
                .putString(AUTH_CUSTOMER_ID, userAuth.getCustomerID())
                .putString(AUTH_PASSWORD_MD5, userAuth.getPasswordMd5())
                .putString(AUTH_COUNTRY_ID, userAuth.getCountryId())
                .apply();
    }

    public static boolean isTestVersion() {
        // False until setTestVersion(true) has been called.
        return prefs().getBoolean(TEST_VERSION, false);
    }

    public static void setTestVersion(boolean testVersion) {
        prefs().edit().putBoolean(TEST_VERSION, testVersion).apply();
    }

    public static boolean getOrderStatus() {
        return prefs().getBoolean(ORDER_STATUS, false);
    }

    public static void setOrderStatus(boolean orderStatus) {
        prefs().edit().putBoolean(ORDER_STATUS, orderStatus).apply();
    }

    public static boolean getBackToPaymentType() {
        return prefs().getBoolean(BACK_TO_PAYMENT_TYPE, false);
    }

    public static void setBackToPaymentType(boolean backToPaymentType) {
        prefs().edit().putBoolean(BACK_TO_PAYMENT_TYPE, backToPaymentType).apply();
    }

    /**
     * True only on the first call ever: the call itself stores that it has been made.
     */
    public static boolean isFirstTime() {
        // The default true applies only while the key is absent; the write below sets it to false,
        // so each later call returns false.
        boolean firstTime = prefs().getBoolean(FIRST_TIME, true);
        if (firstTime) {
            prefs().edit().putBoolean(FIRST_TIME, false).apply();
        }
        return firstTime;
    }

    public static void saveUserName(String userName) {
        prefs().edit().putString(USER_NAME, userName).apply();
    }
}
