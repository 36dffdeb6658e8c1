package com.daltezo.org.product;

import com.daltezo.org.PearlApplication;
import com.daltezo.org.objects.Category;
import com.daltezo.org.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class CategoryCache implements PearlApplication.OnLowMemoryListener
{
    private final LinkedHashMap<String, WeakReference<Category>> mSoftCache;

    public CategoryCache()
    {
        mSoftCache = new LinkedHashMap<String, WeakReference<Category>>();
        Utils.getPearlApplication().registerOnLowMemoryListener(this);
    }

    public static CategoryCache get()
    {
        return Utils.getPearlApplication().getCategoryCache();
    }

    public Category get(String categoryId)
    {
        Category product = null;
        WeakReference<Category> ref = mSoftCache.get(categoryId);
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
        mSoftCache.put(product.getCatId(), new WeakReference<Category>(product));
    }

    public List<Category> getAllCategories()
    {
        List<Category> categories = new ArrayList<Category>();
        Collection<WeakReference<Category>> weakRef = mSoftCache.values();
        for(WeakReference<Category> productWeakReference: weakRef){
            categories.add(productWeakReference.get());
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
