/*
 * Checks how PreferenceUtils stores and reads the login and the shop's defaults. Robolectric gives
 * each test fresh shared preferences, which the first-run test relies on. Together the tests show
 * that getUserAuth returns a login only when an email or a customer id is stored along with a
 * password hash.
 */
package com.daltezo.org.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daltezo.org.objects.UserAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

    /**
     * Any field may be left null. A null password stays null instead of being hashed, so a login
     * can be stored without one.
     */
    private static UserAuth auth(String email, String customerId, String password, String countryId) {
        UserAuth userAuth = new UserAuth();
        userAuth.setEmail(email);
        userAuth.setCustomerID(customerId);
        userAuth.setPasswordMd5(password == null ? null : Utils.md5(password));
        userAuth.setCountryId(countryId);
        return userAuth;
    }

    /** A login is stored, then cleared the way a failed login clears it. */
    @Test
    public void storedLoginIsClearedByEmptyAuth() {
        PreferenceUtils.saveUserAuth(auth("kunde@shop.example", null, "geheim", "AUT"));

        UserAuth stored = PreferenceUtils.getUserAuth();
        assertNotNull(stored);
        assertEquals("kunde@shop.example", stored.getEmail());
        assertEquals(Utils.md5("geheim"), stored.getPasswordMd5());
        assertEquals("AUT", stored.getCountryId());

        // Saving an empty UserAuth overwrites every stored field, after which getUserAuth returns
        // null.
        PreferenceUtils.saveUserAuth(new UserAuth());

        assertNull(PreferenceUtils.getUserAuth());
    }

    @Test
    public void customerIdWithPasswordCountsAsLoggedIn() {
        // There is no email, yet a customer id with a password hash is enough for a login.
        PreferenceUtils.saveUserAuth(auth(null, "123456", "geheim", null));

        assertEquals("123456", PreferenceUtils.getUserAuth().getCustomerID());
    }

    @Test
    public void guestCountryOrMissingPasswordIsNotALogin() {
        // A stored country alone does not count as a login.
        PreferenceUtils.saveUserAuth(auth(null, null, null, "DEU"));
        assertNull(PreferenceUtils.getUserAuth());

        // An email without a password hash does not count as a login either.
        PreferenceUtils.saveUserAuth(auth("kunde@shop.example", null, null, null));
        assertNull(PreferenceUtils.getUserAuth());
    }

    @Test
    public void freshInstallShopsInGermanyInEuroAndIsFirstTimeOnce() {
        assertEquals("DEU", PreferenceUtils.getCountryCode());
        assertNotNull(Utils.getCountryByCode(PreferenceUtils.getCountryCode()));
        assertEquals("EUR", PreferenceUtils.getCurrencyCode());
        // The first call itself records the visit, so these two assertions only hold in this order
        // and on a fresh install.
        assertTrue(PreferenceUtils.isFirstTime());
        assertFalse(PreferenceUtils.isFirstTime());
    }
}
