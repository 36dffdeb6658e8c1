/*
 * Holds one error as code, message and action; the JSON constructor fills all three, while the
 * hand-built ones leave the code at 0.
 */
package com.daltezo.org.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a server "error" array. The action is what the app should do about it
 * ("CONFIRM_TERM", "INPUT_COUPON"); warnings built by hand carry their title there instead.
 */
public class PearlError {

    private int code;
    private String message;
    private String action;

    public PearlError(JSONObject jsonObject) throws JSONException {
        this.code = jsonObject.optInt("code");
        // "message" is required and throws when absent, while a missing "code" gives 0 and a
        // missing "action" an empty string.
        this.message = jsonObject.getString("message");
        this.action = jsonObject.optString("action");
    }

    public PearlError(String message) {
        // The action stays null here, unlike the empty string from the JSON constructor, so code
        // that checks it has to allow for both.
        this.message = message;
    }

    public PearlError(String message, String action) {
        this.message = message;
        this.action = action;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAction() {
        return action;
    }
}
