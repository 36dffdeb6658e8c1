/*
 * JUnit rule that gives each test its own running shop server and publishes the server's base URL
 * as a system property for the length of that test. waitFor lets a test run the Robolectric main
 * looper until asynchronous replies have been handled.
 */
package com.daltezo.org;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import shopserver.ShopServer;

/**
 * Starts the stand-in shop server (stubs/server, {@link ShopServer}) afresh for each test and
 * points the app at it through the system property "shop.url".
 * <pre>
 * &#64;Rule public StandInShop shop = new StandInShop();
 * ...
 * StandInShop.waitFor(() -&gt; status[0] != 0);   // loopj answers arrive on the main looper
 * shop.server().lastHeaders("customer/auth.json");
 * </pre>
 */
public class StandInShop extends ExternalResource {

    private ShopServer server;

    @Override
    protected void before() {
        server = ShopServer.start();
        System.setProperty("shop.url", server.getBaseUrl());
    }

    @Override
    protected void after() {
        // The property is cleared before the server stops, so nothing started afterwards reads the
        // URL of a stopped server.
        System.clearProperty("shop.url");
        server.stop();
    }

    public ShopServer server() {
        return server;
    }

    /** Idles the main looper until the condition holds; fails after thirty seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling first runs the callbacks already posted to the main looper, so the condition
            // sees their effects. The condition is checked at least once even when the deadline
            // has already passed.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within thirty seconds");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
