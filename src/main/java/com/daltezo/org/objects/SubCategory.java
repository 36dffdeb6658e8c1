/*
 * Parses one entry of a category page into id, parent id, title, total count and the products on
 * that page. getProducts returns the live list, so further products can be appended to it.
 * setChecked stores the flag and notifies the listener, which is transient and so is lost when the
 * object is serialized.
 */
package com.daltezo.org.objects;

import com.daltezo.org.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A column of the product gallery: one subcategory with the products loaded so far. The count is
 * the total number of products on the server, not the number loaded.
 */
public class SubCategory implements Serializable {

    private String id;
    private String parentId;
    private String title;
    private int count;
    private boolean checked;
    /**
     * Never null: created here and only added to, never replaced.
     */
    private List<Product> products = new ArrayList<Product>();
    /**
     * Transient, so a deserialized copy has no listener until setChangeListener is called again.
     */
    private transient OnCheckedChangeListener changeListener;

    public interface OnCheckedChangeListener {
        void onChange(boolean isChecked);
    }

    public SubCategory() {
    }

    public SubCategory(String id, String parentId, String title) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
    }

    /**
     * One "productCategory" entry of category/{catId}/{page}/10/extend_product. Keys: "catId",
     * "parentCatId" (the category the URL asked for, used to load further pages), "name",
     * "count" and "products".
     */
    public SubCategory(JSONObject jsonObject) throws JSONException {
        // "catId" is required and throws when absent; the other keys fall back to empty strings or
        // 0, and a missing "products" array leaves the list empty.
        id = jsonObject.getString("catId");
        parentId = jsonObject.optString("parentCatId");
        title = jsonObject.optString("name");
        count = jsonObject.optInt("count");
        JSONArray jProducts = jsonObject.optJSONArray("products");
        if (jProducts != null) {
            for (int i = 0; i < jProducts.length(); i++) {
                // A non-object entry in the array makes getJSONObject throw, which aborts the
                // whole subcategory.
                products.add(Utils.parseProduct("", jProducts.getJSONObject(i)));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getTitle() {
        return title;
    }

    public List<Product> getProducts() {
        return products;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Notifies on every call, even when the value does not change, e.g. calling
        // setChecked(true) twice fires onChange(true) twice.
        this.checked = checked;
        if (changeListener != null) {
            changeListener.onChange(checked);
        }
    }

    public void setChangeListener(OnCheckedChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}
