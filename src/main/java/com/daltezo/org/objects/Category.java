/*
 * Describes a catalog category: ids, title, item count, subcategory flag, icon URLs and local
 * image resource ids. The JSON constructor fills most fields from a server object and fixes the
 * large image resource to one drawable. id, brandUrl, subCategories and smallImageResource change
 * only through setters. Categories sort alphabetically by title, ignoring case.
 */
package com.daltezo.org.objects;

import com.daltezo.org.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Category implements Serializable, Comparable<Category> {

	private int id;
	private String title;
	private String catId;
	private String bigIconUrl;
	private String brandUrl;
	/**
	 * Starts as an empty list, so getSubCategories returns a list rather than null until
	 * setSubCategories replaces it. The setter stores the given list itself, not a copy.
	 */
	private List<SubCategory> subCategories = new ArrayList<SubCategory>();
	private int count;
	private boolean subCats;
	private String updatedDate;
	private int imageResource;
	private int smallImageResource;
	private String smallIconUrl;

	public Category() {
	}

	/**
	 * Built with opt* lookups, so missing keys never throw. Strings fall back to "", count to 0
	 * and subcats to false. id, brandUrl and smallImageResource keep their defaults.
	 */
	public Category(JSONObject obj) {
		// No key in the JSON selects this resource, so every parsed category gets the same
		// drawable.
		setImageResource(R.drawable.drucker_zubehoer_s);
		setCatId(obj.optString("catId"));
		setTitle(obj.optString("name"));
		setCount(obj.optInt("count"));
		setSubCats(obj.optBoolean("subcats", false));
		setUpdatedDate(obj.optString("updated"));
		setBigIconUrl(obj.optString("bigIconUrl"));
		setSmallIconUrl(obj.optString("smallIconUrl"));
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public List<SubCategory> getSubCategories() {
		return subCategories;
	}

	public void setSubCategories(List<SubCategory> subCategories) {
		this.subCategories = subCategories;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isSubCats() {
		return subCats;
	}

	public void setSubCats(boolean subCats) {
		this.subCats = subCats;
	}

	public String getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(String updatedDate) {
		this.updatedDate = updatedDate;
	}

	public int getImageResource() {
		return imageResource;
	}

	public void setImageResource(int imageResource) {
		this.imageResource = imageResource;
	}

	public int getSmallImageResource() {
		return smallImageResource;
	}

	public void setSmallImageResource(int smallImageResource) {
		this.smallImageResource = smallImageResource;
	}

	public String getBigIconUrl() {
		return bigIconUrl;
	}

	public void setBigIconUrl(String bigIconUrl) {
		this.bigIconUrl = bigIconUrl;
	}

	public String getBrandUrl() {
		return brandUrl;
	}

	public void setBrandUrl(String brandUrl) {
		this.brandUrl = brandUrl;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSmallIconUrl() {
		return smallIconUrl;
	}

	public void setSmallIconUrl(String smallIconUrl) {
		this.smallIconUrl = smallIconUrl;
	}

	@Override
	public int compareTo(Category another) {
		// Case-insensitive: "apple" sorts before "Banana" with a negative result, and "Drucker"
		// against "drucker" gives 0, so such titles keep their input order under a stable sort.
		return getTitle().compareToIgnoreCase(another.getTitle());
	}
}
