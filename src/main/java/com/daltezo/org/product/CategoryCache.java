package com.daltezo.org.product;

import com.daltezo.org.PearlApplication;
import com.daltezo.org.objects.Category;
import com.daltezo.org.utils.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class CategoryCache implements PearlApplication.OnLowMemoryListener
{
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
        Category product = null;
        SoftReference<Category> ref = mSoftCache.get(categoryId);
        if (ref == null)
        {
            product = null;
        }
        else
        {
            product = ref.get();
            if (product == null) mSoftCache.remove(categoryId);
        }

        return product;
    }

    public void put(Category product)
    {
        mSoftCache.put(product.getCatId(), new SoftReference<Category>(product));
    }

    public List<Category> getAllCategories()
    {
        List<Category> categories = new ArrayList<Category>();
        Collection<SoftReference<Category>> weakRef = mSoftCache.values();
        for(SoftReference<Category> productWeakReference: weakRef){
            Category category = productWeakReference.get();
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
