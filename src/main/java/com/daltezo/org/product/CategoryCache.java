/*
 * Keeps categories in memory keyed by category id, held through soft references so the collector
 * may reclaim them under memory pressure. Each instance registers itself as a low-memory listener
 * when built and empties itself when notified. The static get() returns the instance the
 * application holds.
 */
package com.daltezo.org.product;

import com.daltezo.org.PearlApplication;
import com.daltezo.org.objects.Category;
import com.daltezo.org.utils.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CategoryCache implements PearlApplication.OnLowMemoryListener
{
    /**
     * LinkedHashMap keeps insertion order, so getAllCategories returns categories in the order
     * their ids were first put; putting an id again keeps its old position.
     */
    private final LinkedHashMap<String, SoftReference<Category>> mSoftCache;

    public CategoryCache()
    {
        mSoftCache = new LinkedHashMap<String, SoftReference<Category>>();
        Utils.getPearlApplication().registerOnLowMemoryListener(this);
    }

    public static CategoryCache get()
    {
        return Utils.getPearlApplication().getCategoryCache();
    }

    public Category get(String categoryId)
    {
        Category category = null;
        SoftReference<Category> ref = mSoftCache.get(categoryId);
        if (ref == null)
        {
            category = null;
        }
        else
        {
            category = ref.get();
            // Drops the entry whose referent was cleared, so the map stops holding an empty
            // reference for that id.
            if (category == null) mSoftCache.remove(categoryId);
        }

        return category;
    }

    public void put(Category category)
    {
        // A category whose id is already present replaces the old reference.
        mSoftCache.put(category.getCatId(), new SoftReference<Category>(category));
    }

    public List<Category> getAllCategories()
    {
        List<Category> categories = new ArrayList<Category>();
        for(SoftReference<Category> categoryRef: mSoftCache.values()){
            Category category = categoryRef.get();
            // A category the collector cleared leaves the list incomplete; an empty list makes the callers load them all again
            if (category == null) return new ArrayList<Category>();
            categories.add(category);
        }

        return categories;
    }

    public void flush()
    {
        mSoftCache.clear();
    }

    @Override
    public void onLowMemoryReceived()
    {
        flush();
    }
}
