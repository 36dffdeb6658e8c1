/*
 * Holds a phone number as prefix and number, read from JSON or given directly, and writes the same
 * two keys back out through getJson.
 */
package com.daltezo.org.objects.orderwizard;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phone or fax number of a customer: keys "prefix" and "number".
 */
public class Phone implements Serializable {

    private String prefix;
    private String number;

    public Phone(JSONObject jsonObject) {
        // A null object leaves both fields null instead of throwing.
        if (jsonObject != null) {
            prefix = jsonObject.optString("prefix");
            number = jsonObject.optString("number");
        }
    }

    public Phone(String prefix, String number) {
        this.prefix = prefix;
        this.number = number;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNumber() {
        return number;
    }

    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null field makes put remove the key, so the output then has no "prefix" or
            // "number" entry rather than a JSON null.
            jsonObject.put("prefix", prefix);
            jsonObject.put("number", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
