/*
 * Parses one offered payment type; only "id" is required and throws JSONException when missing,
 * while the text fields fall back to empty strings and the cost to "0". Being Serializable,
 * instances can be put into intents and bundles.
 */
package com.daltezo.org.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment type as the server offers it for an order. The id is a {@link PaymentType} id.
 */
public class PaymentTypeInfo implements Serializable {

    private int id;
    private String uiName;
    private String deliveryCost;
    private String additionalCommentary;
    private String info;

    public PaymentTypeInfo(JSONObject jsonObject) throws JSONException {
        // getInt also accepts a numeric string such as "3" and converts it.
        id = jsonObject.getInt("id");
        uiName = jsonObject.optString("uiName");
        // A numeric string such as "4.95": callers parse it as a double.
        deliveryCost = jsonObject.optString("deliveryCost", "0");
        additionalCommentary = jsonObject.optString("additionalCommentary");
        info = jsonObject.optString("info");
    }

    public int getId() {
        return id;
    }

    public String getUiName() {
        return uiName;
    }

    public String getDeliveryCost() {
        return deliveryCost;
    }

    public String getAdditionalCommentary() {
        return additionalCommentary;
    }

    public String getInfo() {
        return info;
    }
}
