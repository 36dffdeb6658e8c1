/*
 * Fetches catalog, product, search, city and session data from a JSON API and turns the responses
 * into Category, SubCategory and Product objects. Most requests go through getResponse, which
 * calls the shared MobileRequest.doGET and retries once. The city and session methods call doGET
 * directly and swallow their own errors. The category parsers share one pattern: the
 * "productCategory" node may be a single object or an array, so its text is tokenized first to
 * pick a branch. The session methods store the session id and vid in PreferenceUtils, and doGET
 * sends both as headers on every later request.
 */
package com.daltezo.org.utils.manager;

import android.text.TextUtils;

import com.daltezo.org.objects.Category;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.SubCategory;
import com.daltezo.org.objects.exceptions.BaseApiException;
import com.daltezo.org.utils.Constants;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConnectionManager implements Constants {
    private static ConnectionManager instance;

    /**
     * Lazily creates the single shared instance on first call; every later call returns that same
     * object.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Appends the stored currency code as the curr parameter and hands the raw response, with the
     * given id, to Utils.parseProduct; a second request failure surfaces as the RuntimeException
     * from getResponse.
     */
    public Product getProduct(String productId) {
        String response = getResponse("product/" + productId + "/card?curr=" + PreferenceUtils.getCurrencyCode());
        return Utils.parseProduct(productId, response);
    }

    /**
     * Always returns a one-element list holding a synthetic Category whose id is the keywords and
     * whose title quotes them; each category in the response becomes one SubCategory with its
     * products, and a failed or empty response gives that category with no subcategories.
     */
    public List<Category> getSearchResult(String keywords) {
        String response = null;
        List<Category> categoryList = new ArrayList<Category>(0);
        List<SubCategory> subCategories = new ArrayList<SubCategory>(0);
        Category category = new Category();
        category.setCatId(keywords);
        category.setTitle("Search Result \"" + keywords + "\"");
        try {
            // Keywords are URL-encoded as UTF-8 and the result is capped at 200; any failure here,
            // including the RuntimeException from getResponse, leaves response null and leads to
            // the empty branch.
            response = getResponse("search?k=" + URLEncoder.encode(keywords, "UTF-8") + "&max=200");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(response)) {
            category.setSubCategories(subCategories);
            categoryList.add(category);
        } else {
            try {
                JSONArray jsonArray = new JSONObject(response).getJSONArray("categories");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    SubCategory subCategory = new SubCategory(jsonObject.optString("catId"), keywords, jsonObject.optString("name"));
                    JSONArray jProducts = jsonObject.optJSONArray("products");
                    if (jProducts != null) {
                        for (int j = 0; j < jProducts.length(); j++) {
                            // Products are parsed with an empty id and then tagged with the
                            // enclosing subcategory's id.
                            Product product = Utils.parseProduct("", jProducts.optJSONObject(j));
                            product.setCategoryId(subCategory.getId());
                            subCategory.getProducts().add(product);
                        }
                        // The count is the number of parsed products, and a missing "products"
                        // array gives 0.
                        subCategory.setCount(subCategory.getProducts().size());
                    } else {
                        subCategory.setCount(0);
                    }
                    subCategories.add(subCategory);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            category.setSubCategories(subCategories);
            categoryList.add(category);
        }
        return categoryList;
    }

    public final String CATEGORY = "category/";
	public final String GET_ALL_CATEGORY = "category/XX.XX.XX.XX.XX.XX/0/0/extend?reset_cache=false";

	/**
	 * Builds only the top-level categories without loading their children; JSON errors are printed
	 * and yield a partial or empty list, while a request failure propagates as RuntimeException.
	 */
	public ArrayList<Category> getCategories() throws JSONException {
		final String productCatNode = "productCategory";
		String response = getResponse(GET_ALL_CATEGORY);

        ArrayList<Category> categories = new ArrayList<Category>();

        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString gives the node's text, and re-tokenizing it reveals whether it is an
            // object or an array; a missing node gives an empty string, which fails to parse and
            // ends in the catch with an empty list.
            Object json = new JSONTokener(jsonObject.optString(productCatNode)).nextValue();
            if (json instanceof JSONObject) {
                Category category = new Category(jsonObject.getJSONObject(productCatNode));
                categories.add(category);
            } else if (json instanceof JSONArray) {
                JSONArray jsonArray = jsonObject.optJSONArray(productCatNode);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Category category = new Category(jsonArray.getJSONObject(i));
                    categories.add(category);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return categories;
	}

    /**
     * Same parsing as getCategories, but each category also triggers a first-page getSubCategory
     * request, so n categories cost n extra network calls.
     */
    private ArrayList<Category> fillCategories(String response) throws JSONException {
        ArrayList<Category> categories = new ArrayList<Category>();
        final String productCatNode = "productCategory";
        try {
            JSONObject jsonObject = new JSONObject(response);
            Object json = new JSONTokener(jsonObject.optString(productCatNode)).nextValue();
            if (json instanceof JSONObject) {
                Category category = new Category(jsonObject.getJSONObject(productCatNode));
                getSubCategory(category, 1);
                categories.add(category);
            } else if (json instanceof JSONArray) {
                JSONArray jsonArray = jsonObject.optJSONArray(productCatNode);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Category category = new Category(jsonArray.getJSONObject(i));
                    getSubCategory(category, 1);
                    categories.add(category);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return categories;
    }

    /**
     * Loads one page of ten children of the category; for example catId "12" and page 2 request
     * "category/12/2/10/extend_product?reset_cache=true". An array element that fails to build a
     * SubCategory is skipped, and the rest are kept.
     */
    public List<SubCategory> getSubCategory(Category category, int page) {
        List<SubCategory> subCategories = new ArrayList<>();
        String response = getResponse(CATEGORY + category.getCatId() + "/" + page
                + "/10/extend_product?reset_cache=true");
        final String productCatNode = "productCategory";
        try {
            JSONObject jsonObject = new JSONObject(response);
            Object json = new JSONTokener(jsonObject.optString(productCatNode)).nextValue();
            if (json instanceof JSONObject) {
                subCategories.add(new SubCategory(jsonObject.getJSONObject(productCatNode)));
            } else if (json instanceof JSONArray) {
                JSONArray jsonArray = jsonObject.optJSONArray(productCatNode);
                JSONObject object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    object = jsonArray.optJSONObject(i);
                    try {
                        subCategories.add(new SubCategory(object));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return subCategories;
    }

    /**
     * Requests a page of the parent category and appends to this subcategory the products of the
     * entry whose id matches case-insensitively, ignoring all others. It mutates and returns the
     * same object, so calls with rising page numbers accumulate products.
     */
    public SubCategory getSubCategory(SubCategory category, int page) {
        String response = getResponse(CATEGORY + category.getParentId() + "/" + page
                + "/10/extend_product?reset_cache=true");
        final String productCatNode = "productCategory";
        try {
            JSONObject jsonObject = new JSONObject(response);
            Object json = new JSONTokener(jsonObject.optString(productCatNode)).nextValue();
            if (json instanceof JSONObject) {
                try {
                    SubCategory subCategory = new SubCategory(jsonObject.getJSONObject(productCatNode));
                    if (category.getId().equalsIgnoreCase(subCategory.getId())) {
                        category.getProducts().addAll(subCategory.getProducts());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (json instanceof JSONArray) {
                JSONArray jsonArray = jsonObject.optJSONArray(productCatNode);
                JSONObject object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    object = jsonArray.optJSONObject(i);
                    try {
                        SubCategory subCategory = new SubCategory(object);
                        if (category.getId().equalsIgnoreCase(subCategory.getId())) {
                            category.getProducts().addAll(subCategory.getProducts());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return category;
    }

    /**
     * Tries doGET twice; only the second failure is rethrown, unchecked, so callers that do not
     * catch it, such as getProduct and getSubCategory, propagate it.
     */
    private String getResponse(String URL) {
        String response = null;
        try {
            response = MobileRequest.App.getInstance().doGET(URL);
        } catch (Exception e) {
            try {
                response = MobileRequest.App.getInstance().doGET(URL);
            } catch (Exception er) {
                throw new RuntimeException(er);
            }
        }
        return response;
    }

    /**
     * Returns city names for the encoded query, without duplicates and in first-seen order. An
     * "errors" key throws BaseApiException before anything is added; that and any other failure
     * are caught and printed, giving an empty or partial list.
     */
    public ArrayList<String> getCities(String countryID, String query) {
		String url = null;

		try {
			url = "dict/country/" + countryID + "/cities.json?q=" + URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		ArrayList<String> cityList = new ArrayList<String>();

		if (!TextUtils.isEmpty(url)) {
			try {
				String response = MobileRequest.App.getInstance().doGET(url);
				JSONObject responseJson = new JSONObject(response);

				if (responseJson.has("errors")) {
					throw new BaseApiException(responseJson);
				} else  {
					if (responseJson.has("cities")) {
						JSONArray cityArray = responseJson.getJSONArray("cities");

						for (int i = 0; i < cityArray.length(); i++) {
							String city = cityArray.getJSONObject(i).getString("name");
							if (!cityList.contains(city)) {
								cityList.add(city);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return cityList;
	}

	/**
	 * Refreshes the session when there is no session id, no recorded access, or a full day has
	 * passed. Integer division means 25 h (90,000,000 ms / 86,400,000) gives 1 and refreshes,
	 * while 23 h gives 0 and does not.
	 */
	public void checkSessionId() {
		long lastAccessTime = PreferenceUtils.getLastAccessTime();
		long diff = System.currentTimeMillis() - lastAccessTime;

		// a session with this visitor id is never refreshed because of its age
		if ("555".equals(PreferenceUtils.getVidValue())) {
			diff = 0;
		}

		String sessionId = PreferenceUtils.getSessionId();

		if (TextUtils.isEmpty(sessionId) || lastAccessTime == 0 || diff / (1000 * 60 * 60 * 24) > 0) {
			getSessionId();
		}

	}

	/**
	 * Passes the old session id as a query parameter when one exists. The response's vid and
	 * sessionId are stored, as empty strings if the keys are missing. On any failure the error is
	 * printed and the preferences are left unchanged.
	 */
	public void getSessionId() {
		String oldSessionId = PreferenceUtils.getSessionId();

		String url = "session-id.json";

		if (!TextUtils.isEmpty(oldSessionId)) {
			url = "session-id.json?old-session-id=" + oldSessionId;
		}

		try {
			String response = MobileRequest.App.getInstance().doGET(url);

			JSONObject jsonObject = new JSONObject(response);
			String sessionID = jsonObject.optString("sessionId");
			String vid = jsonObject.optString("vid");

			PreferenceUtils.setVidValue(vid);
			PreferenceUtils.saveSessionId(sessionID);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
