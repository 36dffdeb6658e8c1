/*
 * Reads a gateway's id and name from JSON, with 0 and an empty string for missing keys.
 */
package com.daltezo.org.objects;

import org.json.JSONObject;

/**
 * A payment gateway offered by order/payment-types.json.
 */
public class Gateway {

    private int id;
    private String name;

    public Gateway(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        name = jsonObject.optString("name");
    }
}
