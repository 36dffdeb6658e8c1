/*
 * Builds a SelectItem from JSON, taking the object id from "id" (0 when missing) and the name from
 * "text".
 */
package com.daltezo.org.objects.orderwizard;

import com.daltezo.org.objects.SelectItem;

import org.json.JSONObject;

public class Salutation extends SelectItem {

    public Salutation(JSONObject jsonObject) {
        setObjectID(jsonObject.optInt("id"));
        setName(jsonObject.optString("text"));
    }
}
