/*
 * Carries a server reply as its message text; a null reply gives the message "null" through
 * String.valueOf.
 */
package com.daltezo.org.objects.exceptions;

import org.json.JSONObject;

/**
 * A server answer that reports errors; the message is the answer's JSON.
 */
public class BaseApiException extends Exception {

    public BaseApiException(JSONObject response) {
        super(String.valueOf(response));
    }
}
