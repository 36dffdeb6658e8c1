/*
 * Process-wide holder that Android creates before any activity: onCreate stores the instance in a
 * static field, starts a four-thread pool and sets up the shared image loader with memory and disk
 * caching. The static helpers for context, version, device id, screen size and category height all
 * read through that instance, so they work only after onCreate has run. Low-memory callbacks fan
 * out to registered listeners, and the tracker and category cache are created on first request.
 */
package com.daltezo.org;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.daltezo.org.product.CategoryCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PearlApplication extends Application {

    /**
     * Height of the subcategory header row of the gallery, in dp.
     */
    private static final int CATEGORY_HEIGHT_DP = 40;

    /**
     * Set in onCreate and null before then, which every static helper below depends on.
     */
    private static PearlApplication instance;
    private static Tracker tracker;

    /**
     * Kept in registration order with duplicates allowed, so a listener registered twice is called
     * twice per low-memory event.
     */
    private final List<OnLowMemoryListener> lowMemoryListeners = new ArrayList<>();
    private ExecutorService executor;
    private CategoryCache categoryCache;

    public interface OnLowMemoryListener {
        void onLowMemoryReceived();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A fixed pool of four threads, handed out by getExecutor, so at most four submitted tasks
        // run at once and the rest wait in its queue.
        executor = Executors.newFixedThreadPool(4);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Must run before any ImageLoader.displayImage call, such as those in the list adapters;
        // these defaults make every load cache in memory and on disk unless a call passes its own
        // options.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Iterates over a copy, so a listener that registers another listener during its callback
        // does not break the loop.
        for (OnLowMemoryListener listener : new ArrayList<>(lowMemoryListeners)) {
            listener.onLowMemoryReceived();
        }
    }

    public void registerOnLowMemoryListener(OnLowMemoryListener listener) {
        lowMemoryListeners.add(listener);
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Synchronized so that two threads asking at the same time still share one tracker.
     */
    public static synchronized Tracker getGaTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public static String getAppVersion() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for an unknown version.
            return "";
        }
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getScreenResolution() {
        DisplayMetrics metrics = instance.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Converts 40 dp to pixels for the current density, e.g. 60 px at density 1.5; the cast drops
     * any fraction.
     */
    public static int getCategoryHeight() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CATEGORY_HEIGHT_DP,
                instance.getResources().getDisplayMetrics());
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public synchronized CategoryCache getCategoryCache() {
        if (categoryCache == null) {
            categoryCache = new CategoryCache();
        }
        return categoryCache;
    }
}
