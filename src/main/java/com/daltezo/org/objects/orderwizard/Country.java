/*
 * Holds a country that is either parsed from the countries list or built field by field through
 * setters; toString returns the name, so list and spinner adapters show it. Fields set only by
 * setters (flag resource, currency, loz) stay 0 or null for parsed countries.
 */
package com.daltezo.org.objects.orderwizard;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country, identified by the shop's country id ("DEU", "AUT", "CHE"). The shop countries carry
 * a flag, currency and "loz" value; countries from dict/countries.json only id, name and iso.
 */
public class Country implements Serializable {

    private String objectID;
    private String name;
    private String iso;
    /**
     * A drawable resource id; 0 means no flag, which CountryAdapter shows as the name alone.
     */
    private int resourceId;
    private String curr;
    private int loz;

    public Country() {
    }

    /**
     * One entry of dict/countries.json "countries": keys "id", "text" and "iso".
     */
    public Country(JSONObject jsonObject) throws JSONException {
        // "id" is required and throws JSONException when absent; "text" and "iso" default to empty
        // strings.
        objectID = jsonObject.getString("id");
        name = jsonObject.optString("text");
        iso = jsonObject.optString("iso");
    }

    public String getObjectID() {
        return objectID;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public String getCurr() {
        return curr;
    }

    public void setCurr(String curr) {
        this.curr = curr;
    }

    public int getLoz() {
        return loz;
    }

    public void setLoz(int loz) {
        this.loz = loz;
    }

    @Override
    public String toString() {
        return name;
    }
}
