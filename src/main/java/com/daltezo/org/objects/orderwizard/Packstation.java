/*
 * Serializable parcel-station delivery target with post number, station number, city and zip,
 * built empty, from the four strings, or from JSON, and written back to JSON with the same keys it
 * reads, so the two round-trip.
 */
package com.daltezo.org.objects.orderwizard;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Packstation implements Serializable{

    private String postNumber, packstationNumber, city, zip;

    public Packstation() {
    }

    /**
     * optString turns each missing key into "", never null.
     */
    public Packstation(JSONObject jsonobject) {
        this.postNumber = jsonobject.optString("postNumber");
        this.packstationNumber = jsonobject.optString("packstationNumber");
        this.city = jsonobject.optString("city");
        this.zip = jsonobject.optString("zip");
    }

    public Packstation(String postNumber, String packstationNumber, String city, String zip) {
        this.postNumber = postNumber;
        this.packstationNumber = packstationNumber;
        this.city = city;
        this.zip = zip;
    }

    /**
     * put with a null value leaves that key out, so an instance from the empty constructor
     * produces {}.
     */
    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("postNumber", getPostNumber());
            jsonObject.put("packstationNumber", getPackstationNumber());
            jsonObject.put("city", getCity());
            jsonObject.put("zip", getZip());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getPostNumber() {
        return postNumber;
    }

    public void setPostNumber(String postNumber) {
        this.postNumber = postNumber;
    }

    public String getPackstationNumber() {
        return packstationNumber;
    }

    public void setPackstationNumber(String packstationNumber) {
        this.packstationNumber = packstationNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
