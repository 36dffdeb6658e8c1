/*
 * Lets callers limit the platform date picker's selectable range with Date objects instead of
 * milliseconds.
 */
package com.daltezo.org.views;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Date;

/**
 * A DatePickerDialog whose earliest and latest selectable days are given as dates. Both may be
 * set again before each show.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year,
            int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    public void setMinDate(Date date) {
        // The date must not be null; its exact instant, time of day included, becomes the picker's
        // limit.
        getDatePicker().setMinDate(date.getTime());
    }

    public void setMaxDate(Date date) {
        getDatePicker().setMaxDate(date.getTime());
    }
}
