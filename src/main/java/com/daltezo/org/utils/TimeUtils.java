/*
 * Formats timestamps and card expiry strings for display.
 */
package com.daltezo.org.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String shortDateFormat(long millis) {
        // A new formatter is made on each call, so no instance is shared between threads; the
        // output is day.month.two-digit year in the default time zone.
        return new SimpleDateFormat("dd.MM.yy", Locale.GERMANY).format(new Date(millis));
    }

    /**
     * Turns a card expiry "MMYY" (as the card payment result gives it) into "MM/YYYY". Any other
     * text is returned as it is.
     */
    public static String getExpireDate(String expireDate) {
        if (expireDate == null || !expireDate.matches("\\d{4}")) {
            return expireDate;
        }
        // "0327" becomes "03/2027"; the century is always 20.
        return expireDate.substring(0, 2) + "/20" + expireDate.substring(2);
    }
}
