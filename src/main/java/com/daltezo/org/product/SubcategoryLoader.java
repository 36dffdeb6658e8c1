/*
 * Loads the next page of products for a subcategory on the application's shared executor and
 * reports back through a Handler, posting start and then either fail or end. The page number comes
 * from how many products the subcategory already holds, so repeated calls walk forward through
 * pages. On success the delivered object is the one ConnectionManager returned, which replaces the
 * subcategory reference held by the fetcher.
 */
package com.daltezo.org.product;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.daltezo.org.objects.SubCategory;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.ConnectionManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class SubcategoryLoader {
    private static final String LOG_TAG = SubcategoryLoader.class.getSimpleName();
    private static final int ON_START = 256;
    private static final int ON_FAIL = 257;
    private static final int ON_END = 258;

    private static ExecutorService sExecutor;

    public SubcategoryLoader()
    {
        if(sExecutor == null) {
            sExecutor = Utils.getPearlApplication().getExecutor();
        }
    }

    /**
     * Returns the Future so the caller can cancel; loaderCallback may be null, in which case
     * messages are still handled but nobody is notified.
     */
    public Future<?> loadSubCategory(int page, SubCategory subCategory, SubcategoryLoaderCallback loaderCallback)
    {
        return sExecutor.submit(new SubcategoryFetcher(page, subCategory, loaderCallback));
    }

    private class SubcategoryFetcher implements Runnable
    {
        private SubcategoryHandler mHandler;
        private int page;
        private SubCategory subCategory;

        public SubcategoryFetcher(int page, SubCategory subCategory, SubcategoryLoaderCallback callback)
        {
            this.page = page;
            this.subCategory = subCategory;
            // Created on the thread calling loadSubCategory, so callbacks arrive on that thread's
            // Looper rather than the worker.
            mHandler = new SubcategoryHandler(callback);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            mHandler.sendMessage(Message.obtain(mHandler, ON_START));

            Throwable error = null;
            // With 25 products loaded, integer division gives 25 / 10 + 1 = page 3; with none
            // loaded it asks for page 1.
            try
            {
                // Pages hold ten products; asks for the page after the products already loaded
                subCategory = ConnectionManager.getInstance().getSubCategory(subCategory, subCategory.getProducts().size() / 10 + 1);
            }
            catch(Exception e)
            {
                error = e;
            }

            if(error != null)
            {
                mHandler.sendMessage(Message.obtain(mHandler, ON_FAIL, error));
            }
            else
            {
                // Delivers the object the fetch returned, which need not be the instance passed to
                // loadSubCategory.
                mHandler.sendMessage(Message.obtain(mHandler, ON_END, subCategory));
            }
        }
    }

    private class SubcategoryHandler extends Handler
    {
        private SubcategoryLoaderCallback mCallback;

        private SubcategoryHandler(SubcategoryLoaderCallback callback)
        {
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case ON_START:
                    if(mCallback != null)
                    {
                        mCallback.onLoadingStarted(SubcategoryLoader.this);
                    }
                    break;
                case ON_FAIL:
                    if(mCallback != null)
                    {
                        mCallback.onLoadingFailed(SubcategoryLoader.this, (Throwable) msg.obj);
                    }
                    break;
                case ON_END:
                    SubCategory subCategory = (SubCategory) msg.obj;
                    if(mCallback != null)
                    {
                        mCallback.onLoadingEnded(SubcategoryLoader.this, subCategory);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public interface SubcategoryLoaderCallback
    {
        void onLoadingStarted(SubcategoryLoader subcategoryLoader);
        void onLoadingFailed(SubcategoryLoader subcategoryLoader, Throwable error);
        void onLoadingEnded(SubcategoryLoader subcategoryLoader, SubCategory subCategory);
    }
}
