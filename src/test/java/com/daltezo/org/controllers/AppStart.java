/*
 * Robolectric helpers shared by the controller tests. launch brings the app to a ready home
 * screen: it runs the splash the home screen starts for a result and then hands that result back.
 * The other helpers follow recorded activity starts and look up views by the text they show. They
 * consume Robolectric's record of started activities, so callers must read it in the order the
 * screens were opened.
 */
package com.daltezo.org.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.views.horizontallistview.HListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as the launcher does (the home screen, which opens the splash; the splash closes
 * once the session and the categories are loaded) and follows the screens it opens.
 */
public final class AppStart {

    /**
     * Only static helpers, so it is never instantiated.
     */
    private AppStart() {
    }

    /** The home screen after its splash has closed, with the brand row loaded. */
    public static HomeController launch() {
        HomeController home = Robolectric.buildActivity(HomeController.class).setup().get();
        // The home screen starts the splash for a result during setup, so that is the first
        // recorded start.
        ShadowActivity.IntentForResult splashStart = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SplashController.class.getName(), splashStart.intent.getComponent().getClassName());
        SplashController splash = Robolectric.buildActivity(SplashController.class, splashStart.intent)
                .setup().get();
        StandInShop.waitFor(() -> {
            // Each round lets 100 ms of main-looper time pass, so the splash's posted work and
            // delays run while its loads finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.isFinishing();
        });
        // the categories the splash loaded are held by the cache alone until the home screen binds them
        System.gc();
        // Handing the splash's result to the home screen makes it bind the categories; the brand
        // row fills only after this.
        shadowOf(home).receiveResult(splashStart.intent, shadowOf(splash).getResultCode(),
                shadowOf(splash).getResultIntent());
        HListView brands = (HListView) home.findViewById(R.id.hsBrand);
        StandInShop.waitFor(() -> brands.getChildCount() > 0);
        // Forgets the starts made so far, so follow and getNextStartedActivity see only what the
        // test triggers.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** Starts the activity the given one has just started, which must be of the given class. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Consumes the oldest recorded start and fails if that start is of another class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The titles of a home screen row, as its items show them. */
    public static List<String> titles(HListView row) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Counts only the row's children that currently exist, and assumes each has a
            // tvItemTitle view.
            titles.add(((TextView) row.getChildAt(i).findViewById(R.id.tvItemTitle)).getText().toString());
        }
        return titles;
    }

    /** The first shown view under root whose text is the given one. */
    public static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches contained text without regard to case, so the loop keeps only
        // exact matches that are shown; each match is cast to TextView.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no view shows \"" + text + "\"");
    }

    /** The row of the given view within a list or row parent. */
    public static View itemOf(View view, ViewGroup list) {
        // list must be an ancestor of view; the walk stops at list's direct child.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }
}
