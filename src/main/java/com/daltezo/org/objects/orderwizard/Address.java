/*
 * Plain serializable postal address that can be read from and written back to a JSON object with
 * the keys "street", "countryId", "zipCode" and "city". countryIsoCode is only reachable through
 * its setter and getter, so it never takes part in the JSON round trip.
 */
package com.daltezo.org.objects.orderwizard;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Serializable {

    private String street, countryID, zipCode, city, countryIsoCode;

    public Address() {
    }

    /**
     * optString stores "" for a missing key, so an address read from JSON has no null fields
     * except countryIsoCode.
     */
    public Address(JSONObject jsonobject) {
        this.street = jsonobject.optString("street");
        this.countryID = jsonobject.optString("countryId");
        this.zipCode = jsonobject.optString("zipCode");
        this.city = jsonobject.optString("city");
    }

    /**
     * putOpt drops null values, so an address made with the empty constructor and never filled
     * yields {}.
     */
    public JSONObject getJson() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt("street", getStreet());
            jsonObject.putOpt("countryId", getCountryID());
            jsonObject.putOpt("zipCode", getZipCode());
            jsonObject.putOpt("city", getCity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCountryID() {
        return countryID;
    }

    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public void setCountryIsoCode(String countryIsoCode) {
        this.countryIsoCode = countryIsoCode;
    }
}
