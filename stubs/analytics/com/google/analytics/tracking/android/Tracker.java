/*
 * Stand-in for the Google Analytics v3 tracker (com.google.analytics.tracking.android).
 * It records each hit in memory and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void send(Map<String, String> params) {
        hits.add(params);
    }
}
