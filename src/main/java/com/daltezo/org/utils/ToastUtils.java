/*
 * Shows short toasts from any caller, whether or not it has a context at hand.
 */
package com.daltezo.org.utils;

import android.content.Context;
import android.widget.Toast;

import com.daltezo.org.PearlApplication;

public class ToastUtils {

    /**
     * A null context (e.g. a dialog's missing owner activity) falls back to the application.
     */
    public static void show(Context context, String message) {
        Toast.makeText(context != null ? context : PearlApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }
}
