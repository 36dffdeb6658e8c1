/*
 * Fetches one page of subcategories for a category on the application's shared executor and merges
 * them into that category's own subcategory list. A fetcher runs on a worker thread at background
 * priority and reports through a Handler, so the callback's start, fail and end methods run on the
 * Handler's thread rather than the worker. Each run posts start first, then exactly one of fail or
 * end.
 */
package com.daltezo.org.product;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.daltezo.org.objects.Category;
import com.daltezo.org.objects.SubCategory;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.ConnectionManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class CategoryLoader {
    private static final String LOG_TAG = CategoryLoader.class.getSimpleName();
    /**
     * Message codes are private to this class; any other code reaching handleMessage falls through
     * to Handler's default.
     */
    private static final int ON_START = 256;
    private static final int ON_FAIL = 257;
    private static final int ON_END = 258;

    /**
     * Shared by all instances: the first constructor takes the application's executor and later
     * ones reuse it.
     */
    private static ExecutorService sExecutor;

    public CategoryLoader()
    {
        if(sExecutor == null) {
            sExecutor = Utils.getPearlApplication().getExecutor();
        }
    }

    /**
     * Returns the Future so a caller can cancel the fetch; page goes unchanged to
     * ConnectionManager.getSubCategory, and category is changed in place when the fetch succeeds.
     */
    public Future<?> loadSubCategory(int page, Category category, CategoryLoaderCallback loaderCallback)
    {
        return sExecutor.submit(new CategoryFetcher(page, category, loaderCallback));
    }

    private class CategoryFetcher implements Runnable
    {
        private CategoryHandler mHandler;
        private int page;
        private Category category;

        public CategoryFetcher(int page, Category category, CategoryLoaderCallback callback)
        {
            this.page = page;
            this.category = category;
            // Built here, on the thread calling loadSubCategory, so the Handler binds to that
            // thread's Looper and callbacks are delivered there; that thread therefore needs a
            // Looper.
            mHandler = new CategoryHandler(callback);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            mHandler.sendMessage(Message.obtain(mHandler, ON_START));

            // Any exception from the fetch or the merge is caught and becomes the ON_FAIL message
            // object; subcategories merged before the failure stay in the category.
            Throwable error = null;
            try
            {
                List<SubCategory> newSubCategories = ConnectionManager.getInstance().getSubCategory(category, page);
                for(SubCategory subCategory: newSubCategories){
                   addToCategory(subCategory);
                }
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
                // Sends back the same category object that was passed in, now holding the merged
                // subcategories.
                mHandler.sendMessage(Message.obtain(mHandler, ON_END, category));
            }
        }

        // Merges products into an existing subcategory with the same id, otherwise appends it
        private void addToCategory(SubCategory subCategoryAdd){
            boolean contain = false;
            for(SubCategory subCategory: category.getSubCategories()){
                if(subCategoryAdd.getId().equals(subCategory.getId())){
                    // For example, an existing subcategory holding 10 products and an incoming one
                    // with an equal id holding 5 end up as one with 15; duplicates are not
                    // removed.
                    subCategory.getProducts().addAll(subCategoryAdd.getProducts());
                    contain = true;
                    break;
                }
            }
            if(!contain){
                category.getSubCategories().add(subCategoryAdd);
            }
        }
    }

    private class CategoryHandler extends Handler
    {
        private CategoryLoaderCallback mCallback;

        private CategoryHandler(CategoryLoaderCallback callback)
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
                        mCallback.onProductLoadingStarted(CategoryLoader.this);
                    }
                    break;
                case ON_FAIL:
                    if(mCallback != null)
                    {
                        mCallback.onProductLoadingFailed(CategoryLoader.this, (Throwable) msg.obj);
                    }
                    break;
                case ON_END:
                    Category category = (Category) msg.obj;
                    if(mCallback != null)
                    {
                        mCallback.onProductLoadingEnded(CategoryLoader.this, category);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public interface CategoryLoaderCallback
    {
        void onProductLoadingStarted(CategoryLoader categoryLoader);
        void onProductLoadingFailed(CategoryLoader categoryLoader, Throwable error);
        void onProductLoadingEnded(CategoryLoader categoryLoader, Category category);
    }
}
