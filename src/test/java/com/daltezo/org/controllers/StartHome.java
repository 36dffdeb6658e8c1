/*
 * A demonstration rather than a check: it prints the StandInShop server's base URL, launches the
 * app through AppStart on a 1024 by 768 dp landscape screen, and lists each home-screen row's
 * label with the titles in its horizontal list.
 */
package com.daltezo.org.controllers;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.views.VerticalTextView;
import com.daltezo.org.views.horizontallistview.HListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (README, "Start"): the stand-in shop server, then the launcher activity under
 * Robolectric pointed at it; once the splash has closed it prints the home screen's rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class StartHome {

    @Rule
    public StandInShop shop = new StandInShop();

    @Test
    public void start() {
        System.out.println("Stand-in shop server: " + shop.server().getBaseUrl());
        HomeController home = AppStart.launch();
        // Each pair is a row's label view, read as VerticalTextView, and the HListView beside it
        // whose titles are printed.
        int[][] rows = {{R.id.tvMainCategory, R.id.hsMainCategory}, {R.id.tvChannel, R.id.hsChannel},
                {R.id.tvBrand, R.id.hsBrand}, {R.id.tvService, R.id.hsService}};
        System.out.println("Home screen:");
        for (int[] row : rows) {
            System.out.println("  " + ((VerticalTextView) home.findViewById(row[0])).getText() + ": "
                    + AppStart.titles((HListView) home.findViewById(row[1])));
        }
    }
}
