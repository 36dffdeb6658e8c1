/*
 * Runs ConnectionManager's session-id check off the UI thread and returns no result.
 */
package com.daltezo.org.controllers;

import android.os.AsyncTask;

import com.daltezo.org.utils.manager.ConnectionManager;

public class SessionTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] params) {
        ConnectionManager.getInstance().checkSessionId();
        return null;
    }
}
