/*
 * Holds a customer's credentials (email, customer id, passwordMd5 string, country id and an
 * integer loz) and turns them into string key/value pairs for outgoing requests. valuesMap builds
 * a fresh map from the object's own getters. populateHeaderRequest writes into a caller's map,
 * falling back to the auth stored in PreferenceUtils, and always refreshes loz from the stored
 * country code first. Subclasses that override the getters, as User does for email, change what
 * both methods send.
 */
package com.daltezo.org.objects;

import android.text.TextUtils;

import com.daltezo.org.objects.orderwizard.Country;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserAuth implements Serializable {

    private String email, passwordMd5, customerID, countryId;
    private int loz;

    /**
     * Only null fields are skipped; an empty string is still put. loz is always present, as "0"
     * when it was never set.
     */
    public HashMap<String,String> valuesMap() {

        HashMap<String,String> values = new HashMap<>();

        if(getEmail() != null)
            values.put("customer-email", getEmail());

        if(getCustomerID() != null)
            values.put("customer-id", getCustomerID());

        if(getPasswordMd5() != null)
            values.put("password-md5", getPasswordMd5());

        values.put("loz", String.valueOf(getLoz()));

        return values;
    }

    /**
     * Unlike valuesMap, empty strings are skipped here too. Passing null uses the stored auth, and
     * nothing is added when that is also null.
     */
    public static void populateHeaderRequest(Map<String,String> headers, UserAuth auth){

        if(auth == null)
            auth = PreferenceUtils.getUserAuth();

        if(auth != null){

            if(!TextUtils.isEmpty(auth.getEmail()))
                headers.put("customer-email", auth.getEmail());

            if(!TextUtils.isEmpty(auth.getCustomerID()))
                headers.put("customer-id", auth.getCustomerID());

            if(!TextUtils.isEmpty(auth.getPasswordMd5()))
                headers.put("password-md5", auth.getPasswordMd5());

            // The loz sent comes from the country matching the stored country code, not from the
            // auth object.
            Country country = Utils.getCountryByCode(PreferenceUtils.getCountryCode());
            // Writing loz back keeps later valuesMap calls on the same object in step with the
            // header just sent.
            auth.setLoz(country.getLoz());
            headers.put("loz", String.valueOf(country.getLoz()));

        }
    }

    public int getLoz() {
        return loz;
    }

    public void setLoz(int loz) {
        this.loz = loz;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPasswordMd5() {
        return passwordMd5;
    }

    public void setPasswordMd5(String passwordMd5) {
        this.passwordMd5 = passwordMd5;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

}
