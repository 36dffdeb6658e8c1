/*
 * Feeds a fixed-header table with products. Each column is one subcategory, taken from all
 * categories in order; the header row shows its title, and each body cell shows one product with
 * its prices, discount badge and image. Binding the spare row below the longest column calls
 * getNextPage, which asks CategoryLoader for one more page per unfinished category; when every
 * request in flight has returned, setRowCount recounts the rows and the table is redrawn. A tap
 * opens an ItemDetailDialog, and a long press adds the product to the cart through
 * orderPositionAdd, which sends the whole cart to the server and stores the cart it gets back.
 */
package com.daltezo.org.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.cart.samplewizard.wizards.CartWizard;
import com.daltezo.org.dialogs.CouponAlertDialog;
import com.daltezo.org.dialogs.ItemDetailDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.dialogs.TermsAlertDialog;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.Category;
import com.daltezo.org.objects.PearlError;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.SubCategory;
import com.daltezo.org.product.CategoryLoader;
import com.daltezo.org.utils.Constants;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.ServiceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.AutoFitTextView;
import com.daltezo.org.views.tablefixheaders.adapters.BaseTableAdapter;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row and column -1 are treated as header positions. getWidth gives column -1 zero width, so no
 * row header shows, and getHeight gives row -1 the category height instead of the product height.
 */
public class PearlAdapter extends BaseTableAdapter implements Constants {
	/**
	 * Cached as the cell view's tag. The row and column are rewritten on every bind, so the click
	 * listeners read the position the recycled view shows now, not the one it was created for.
	 */
	static class ViewHolder {
		public ImageView imageView;
		public TextView tv_name;
		public TextView tv_statt;
		public TextView tv_sale;
		public AutoFitTextView tv_sale_percent;
		public ProgressBar progressBar;
		public int row;
		public int column;
		public View view;
		public String productId;
	}

	/**
	 * Static and public, so it is shared by every adapter instance. closeItemDetailDialog
	 * dismisses and empties it, but only while this adapter's own detail dialog is showing.
	 */
	public static List<ItemDetailDialog> itemDetailDialogList = new ArrayList<ItemDetailDialog>();
	/**
	 * options and categoryList are static and set again by each constructor, so the newest
	 * adapter's values apply to all instances.
	 */
	private static DisplayImageOptions options;
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	private static List<Category> categoryList = null;
	/**
	 * All subcategories of all categories, flattened in order; the list index is the table column.
	 */
	private List<SubCategory> subCategoryList;

	private final LayoutInflater inflater;
	private final int width;
	private int rowCount;
	private final int height;
	private Activity mContext;
	private int columnCount;
	/**
	 * Blocks a second detail dialog on quick repeated taps; the dialog's dismiss listener clears
	 * it.
	 */
	private boolean isDialogOpen = false;
	private ItemDetailDialog itemDetailDialog;
	/**
	 * The next page number getNextPage requests; it goes up by one after each request round.
	 */
	private int page = 2;
	private int numberOfPages = 0;
	private ProgressDialogCustom loadingDialog;
	/**
	 * Loader requests started but not yet ended. getNextPage starts no new round while it is above
	 * zero, and whichever request brings it back to zero recounts the rows.
	 */
	private int queueCount = 0;
	private PearlDatabaseHelper databaseHelper;
	private CouponAlertDialog couponAlertDialog;
	private TermsAlertDialog termsAlertDialog;
	/**
	 * Product ids whose terms the user confirmed in the TermsAlertDialog. Only the new position is
	 * sent with this value; it is kept for the adapter's lifetime.
	 */
	private Map<String, Boolean> productTerms = new HashMap<String, Boolean>();

	public PearlAdapter(Activity context, List<Category> categories,
			PearlDatabaseHelper databaseHelper) {

		mContext = context;
		this.databaseHelper = databaseHelper;

		// The placeholder is used for an empty URI, a failed load and during loading, so a
		// recycled cell shows it rather than the previous product's image.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.placeholder)
				.showImageOnFail(R.drawable.placeholder)
				.showImageOnLoading(R.drawable.placeholder)
				.imageScaleType(ImageScaleType.NONE).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(5)).build();

		categoryList = categories;

		subCategoryList = new ArrayList<SubCategory>();
		for (Category category : categoryList) {
			subCategoryList.addAll(category.getSubCategories());
		}

		// Columns are fixed here; later pages add products to the same subcategories but never add
		// columns.
		columnCount = subCategoryList.size();
		inflater = LayoutInflater.from(context);
		width = ServiceUtils.getProductWidth();
		height = ServiceUtils.getProductHeight();
		// calculatePageCount must run first, because setRowCount compares page with numberOfPages
		// to decide on the loading row.
		calculatePageCount();
		setRowCount();
	}

	/**
	 * Counts the longest product list over all subcategories, then adds the rows noted below.
	 * Example: longest list 10, page 2, numberOfPages 3 gives 12 rows; once page passes 3 it gives
	 * 11.
	 */
	private void setRowCount() {
		rowCount = 0;
		for (Category category : categoryList) {
			for (SubCategory subCategory : category.getSubCategories()) {
				rowCount = subCategory.getProducts().size() > rowCount ? subCategory
						.getProducts().size() : rowCount;
			}
		}
		// The spare row past the longest column; the binding in getBody watches for it.
		rowCount++;

		if (page <= numberOfPages) {
			// Extra row for loading the next page
			rowCount++;
		}
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public View getView(int row, int column, View convertView, ViewGroup parent) {
		View view = null;
		// Any negative row, including the corner cell (-1, -1), is built as a header;
		// getFirstHeader leaves the corner without text.
		switch (getItemViewType(row, column)) {
		case 0:
			view = getFirstHeader(column, convertView, parent);
			break;

		default:
			view = getBody(row, column, convertView, parent);
			break;
		}
		return view;
	}

	@Override
	public int getWidth(int column) {
		return (column == -1) ? 0 : width;
	}

	@Override
	public int getHeight(int row) {
		return (row > -1) ? height : PearlApplication.getCategoryHeight();
	}

	@Override
	public int getItemViewType(int row, int column) {
		return (row < 0) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * The radio button is disabled, so the user cannot toggle it; its checked state comes only
	 * from SubCategory.isChecked and the change listener.
	 */
	private View getFirstHeader(int column, View convertView, ViewGroup parent) {
		RadioButton subCategoryView;
		if (convertView == null) {
			subCategoryView = (RadioButton) inflater.inflate(
					R.layout.radiobutton, parent, false);
			subCategoryView.setEnabled(false);
			Utils.setRBFont(mContext, 2, subCategoryView);
			subCategoryView.setLayoutParams(new ViewGroup.LayoutParams(width,
					PearlApplication.getCategoryHeight()));

			subCategoryView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.breadcrumbs_arrow, 0);
		} else {
			subCategoryView = (RadioButton) convertView;
		}

		if (column > -1) {
			final SubCategory subCategory = subCategoryList.get(column);
			subCategoryView.setText(subCategory.getTitle());
			subCategoryView.setChecked(subCategory.isChecked());

			final RadioButton button = subCategoryView;

			// The listener is replaced on every bind, but the subcategory a recycled button showed
			// before still holds the old listener; the title check keeps that old subcategory from
			// toggling a button that now shows another title.
			subCategory
					.setChangeListener(new SubCategory.OnCheckedChangeListener() {

						@Override
						public void onChange(boolean isChecked) {
							if (button.getText().toString()
									.equals(subCategory.getTitle())) {
								button.setChecked(isChecked);
							}

						}
					});

		}

		return subCategoryView;
	}

	private View getBody(final int row, int column, View recycledView,
			ViewGroup parent) {
		View convertView;
		ViewHolder holder;

		if (recycledView == null) {

			convertView = inflater.inflate(R.layout.product_row, null);
			holder = new ViewHolder();

			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_statt = (TextView) convertView.findViewById(R.id.tv_statt);
			holder.tv_sale = (TextView) convertView.findViewById(R.id.tv_sale);
			holder.tv_sale_percent = (AutoFitTextView) convertView
					.findViewById(R.id.tv_sale_percent);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar1);

			// Fonts are set only when the view is created; recycled views keep them.
			Utils.setTextViewFont(mContext, 1, new TextView[] {
					holder.tv_name, holder.tv_statt, holder.tv_sale });

			holder.view = convertView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) recycledView.getTag();
			convertView = recycledView;
			holder.view = convertView;

		}

		holder.row = row;
		holder.column = column;
		// Blanks the cell first, so cells past a column's end, the loading row and column -1 stay
		// empty; a product found below refills it.
		loadProduct(holder, null);

		if (row >= 0 && column >= 0) {
			final SubCategory subCategory = subCategoryList.get(column);

			// Row rowCount - 2 is the spare row while pages remain. Example: rowCount 12 triggers
			// at row 10, an index past every column's products, so no product binding hides the
			// spinner again.
			if (rowCount - 2 == row) {
				if (page <= numberOfPages) {
					holder.progressBar.setVisibility(View.VISIBLE);
					getNextPage();
				}
			}

			// Listeners are set only on cells with a product. A recycled view can keep listeners
			// from an earlier bind, but they re-read the holder's current position and do nothing
			// when no product is there.
			if (subCategory.getProducts().size() > row) {
				final View cellView = convertView;
				convertView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						boolean handled = false;
						ViewHolder holder = (ViewHolder) cellView.getTag();
						SubCategory subCategory = subCategoryList
								.get(holder.column);

						if (subCategory.getProducts().size() > holder.row) {
							Product item = subCategory.getProducts().get(
									holder.row);
							if (item != null) {
								// An empty article number means the entry lacks full product data,
								// so getProduct fetches it before adding. Otherwise the product is
								// added at once with no coupon.
								if (TextUtils.isEmpty(item.getArticleNumber())) {
									getProduct(item);
								} else {
									orderPositionAdd(item, "");
								}

								handled = true;
							}
						}

						return handled;
					}
				});

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) cellView.getTag();
						SubCategory subCategory = subCategoryList
								.get(holder.column);
						if (subCategory.getProducts().size() > holder.row) {
							Product item = subCategory.getProducts().get(
									holder.row);
							if (item != null && !isDialogOpen) {

								isDialogOpen = true;
								// The dialog gets the whole subcategory and the row, not only the
								// product.
								itemDetailDialog = new ItemDetailDialog(
										mContext, subCategory, holder.row,
										databaseHelper);
								itemDetailDialog.show();
								itemDetailDialog
										.setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(
													DialogInterface dialog) {
												isDialogOpen = false;
											}
										});
							}
						}
					}
				});

				Product item = subCategory.getProducts().get(row);
				holder.productId = item.getId();
				holder.row = row;
				holder.column = column;
				convertView.setTag(holder);
				loadProduct(holder, item);
			}
		}
		return convertView;

	}

	/**
	 * A null item hides every view in the cell. Otherwise, with a start price above zero it shows
	 * the "statt" start price and the "jetzt" sale price; without one it shows only the sale
	 * price. Any footnote is appended as small superscript HTML.
	 */
	private void loadProduct(ViewHolder holder, Product item) {
		if (item != null) {
			holder.tv_sale.setVisibility(View.VISIBLE);
			holder.tv_name.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);

			holder.tv_name.setText(item.getName());

			String currency = Utils.getCurrencySymbol(item.getCurrency());

			if (item.getStartPrice() > 0) {
				holder.tv_statt.setVisibility(View.VISIBLE);

				if (!Utils.isEmptyOrNullString(item.getPriceFootnote())) {
					holder.tv_statt
							.setText(Html.fromHtml("statt &nbsp&nbsp "
									+ currency
									+ " "
									+ Utils.convertCurrencyFormat(item
											.getStartPrice())
									+ "<sup><small>"
									+ item.getPriceFootnote()
									+ "</small></sup>"));
				} else {
					holder.tv_statt.setText(Html.fromHtml("statt &nbsp&nbsp "
							+ currency
							+ " "
							+ Utils.convertCurrencyFormat(item.getStartPrice())));
				}

				if (!Utils.isEmptyOrNullString(item.getSalePriceFootnote())) {
					holder.tv_sale
							.setText(Html.fromHtml("jetzt &nbsp&nbsp "
									+ currency
									+ " "
									+ Utils.convertCurrencyFormat(item
											.getSalePrice())
									+ "<sup><small>"
									+ item.getSalePriceFootnote()
									+ "</small></sup>"));
				} else {
					holder.tv_sale.setText(Html.fromHtml("jetzt &nbsp&nbsp "
							+ currency
							+ " "
							+ Utils.convertCurrencyFormat(item.getSalePrice())));
				}

			} else {
				holder.tv_statt.setVisibility(View.GONE);

				if (!Utils.isEmptyOrNullString(item.getSalePriceFootnote())) {
					holder.tv_sale
							.setText(Html.fromHtml("&nbsp&nbsp "
									+ currency
									+ " "
									+ Utils.convertCurrencyFormat(item
											.getSalePrice())
									+ "<sup><small>"
									+ item.getSalePriceFootnote()
									+ "</small></sup>"));
				} else {
					holder.tv_sale
							.setText(Html.fromHtml("&nbsp&nbsp "
									+ currency
									+ " "
									+ Utils.convertCurrencyFormat(item
											.getSalePrice())));
				}

			}
			holder.tv_sale_percent.setVisibility(View.GONE);
			// Example: start 20.00, sale 9.99 gives round(49.95) = 50 and a "-50%" badge; sale
			// 10.50 gives round(52.5) = 53 and 47, so no badge.
			int discountPercent = 0;
			try {

				double statt = item.getStartPrice();
				double sale = item.getSalePrice();
				// Discount badge is shown only from 50% off
				discountPercent = (int) (100L - Math
						.round((sale * 100.0)
								/ statt));
				// Because these are doubles, a zero start price makes the division give an
				// infinite or NaN value rather than throw; checking statt > 0 keeps the badge
				// hidden then.
				if (statt > 0 && discountPercent >= 50) {
					holder.tv_sale_percent.setSmall(true);
					holder.tv_sale_percent.setText("-" + discountPercent + "%");
					holder.tv_sale_percent.setVisibility(View.VISIBLE);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// The listener hides the spinner and sets the bitmap itself once loading completes.
			imageLoader.displayImage(item.getImageUrl(), holder.imageView,
					options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							holder.progressBar.setVisibility(View.INVISIBLE);
							if (view instanceof ImageView) {
								ImageView iv = (ImageView) view;
								iv.setImageBitmap(loadedImage);
							}

						}
					});
		} else {
			holder.tv_sale.setVisibility(View.INVISIBLE);
			holder.tv_statt.setVisibility(View.INVISIBLE);
			holder.tv_sale_percent.setVisibility(View.INVISIBLE);
			holder.tv_name.setVisibility(View.INVISIBLE);
			holder.imageView.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Example: the largest subcategory count 25 gives 3 pages, the last one partial. Since page
	 * starts at 2, pages 2 and 3 are fetched. A count up to 10 gives 1 page and no paging.
	 */
	private void calculatePageCount() {
		// Uses getCount, the subcategory's total product count, not the number of products already
		// loaded, with ten products per page.
		int maxCount = 0;
		for (SubCategory subCategory : subCategoryList) {
			maxCount = subCategory.getCount() > maxCount ? subCategory
					.getCount() : maxCount;
		}

		numberOfPages = (maxCount + 9) / 10;

	}

	/**
	 * Each call handles one page number for all categories that still need it, and only when no
	 * earlier requests are pending.
	 */
	private void getNextPage() {
		if (page <= numberOfPages && queueCount <= 0) {

			CategoryLoader categoriesLoader = new CategoryLoader();
			boolean requested = false;

			for (final Category category : categoryList) {
				int maxCount = 0;
				int maxLoadedCount = 0;
				for (SubCategory subCategory : category.getSubCategories()) {
					maxLoadedCount = (maxLoadedCount <= subCategory.getProducts()
							.size()) ? subCategory.getProducts().size()
							: maxLoadedCount;
					maxCount = (subCategory.getCount() >= maxCount) ? subCategory
							.getCount() : maxCount;
				}
				// Compares the largest loaded list with the largest count inside one category.
				// Example: A has 10 loaded of 10 and B 10 loaded of 25, so 10 < 25 and the
				// category is requested.
				if (maxLoadedCount < maxCount) {
					requested = true;
					categoriesLoader.loadSubCategory(page, category,
							new CategoryLoader.CategoryLoaderCallback() {

								@Override
								public void onProductLoadingStarted(
										CategoryLoader categoryLoader) {
									// Counting starts in the started callback. Ended and failed
									// both count down, so a failed page still lets the table
									// refresh and a new round begin.
									queueCount++;
								}

								@Override
								public void onProductLoadingEnded(
										CategoryLoader categoryLoader,
										Category category) {
									queueCount--;
									if (queueCount == 0) {
										setRowCount();
										notifyDataSetChanged();
									}
								}

								@Override
								public void onProductLoadingFailed(
										CategoryLoader categoryLoader,
										Throwable exception) {
									queueCount--;
									if (queueCount == 0) {
										setRowCount();
										notifyDataSetChanged();
									}
								}

							});
				}

			}
			// Advances as soon as the requests are issued, not when they finish.
			page++;
			if (!requested) {
				// The product detail already loaded this page into the same subcategories: rows
				// are recounted all the same, after the layout pass that called this
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						setRowCount();
						notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Does nothing without network. The loading dialog opened here stays up, and orderPositionAdd
	 * reuses it instead of opening a second one. If the request fails, the product from the list
	 * is added as it is.
	 */
	private void getProduct(final Product p) {
		if (Utils.checkNetworkConnection(mContext)) {
			loadingDialog = ProgressDialogCustom.show(mContext,
					mContext.getString(R.string.pearl_loading), true, true,
					null);
			RestClient.sharedClient().getProduct(p.getId(),
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String response) {

							if (statusCode == HttpStatus.SC_OK) {
								Product product = Utils.parseProduct(p.getId(),
										response);
								orderPositionAdd(product, "");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							orderPositionAdd(p, "");
						}

					});
		}
	}

	// Sends the cart with the new position to the server and stores the result
	private void orderPositionAdd(final Product newProduct, String couponCode) {

		// With no network nothing is sent; only a dialog left open by getProduct is closed.
		if (!Utils.checkNetworkConnection(mContext)) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} else {

			if (loadingDialog == null || !loadingDialog.isShowing()) {
				loadingDialog = ProgressDialogCustom.show(mContext,
						mContext.getString(R.string.pearl_loading), true, true,
						null);
			}

			// Maps product id to the stored created date, so items that come back from the server
			// keep their first date and new ones get the current time.
			Map<String, Long> cartItemMap = new HashMap<String, Long>();
			JSONObject jsonObject = new JSONObject();
			try {

				boolean includeCatalog;
				List<CartItem> cartItems = databaseHelper.getCartItems();

				for (CartItem cartItem : cartItems) {
					cartItemMap.put(cartItem.getProductId(),
							cartItem.getCreatedDate());
				}

				includeCatalog = databaseHelper.hasCatalog();
				// Items with this id are left out of the order array; the includeCatalog flag is
				// sent instead, and on success the same id is added back when the server flags it.
				String catalogId = Utils.md5("KAT1");

				int count = 0;

				JSONArray orderObject = new JSONArray();
				for (CartItem cartItem : cartItems) {
					if (!(catalogId.equals(cartItem.getProduct().getId()))) {
						Product product = cartItem.getProduct();
						// The same product already in the cart is not sent in the order array. Its
						// count is taken, so the new position quantity is that count plus one (2
						// in the cart sends 3), and its coupon is reused when none is given.
						if (newProduct.getId().equals(product.getId())) {
							count = cartItem.getCount();
							if (TextUtils.isEmpty(couponCode)) {
								couponCode = cartItem.getCouponCode();
							}
						} else {
							JSONObject productObject = new JSONObject();

							productObject.put("pdId", product.getId());
							productObject.put("quantity", cartItem.getCount());

							productObject.put("response",
									PreferenceUtils.getVidValue());
							productObject.put("couponCode",
									cartItem.getCouponCode());
							// Positions already in the cart are always sent with termsConfirmed
							// false; only the new position takes the value stored in productTerms.
							productObject.put("termsConfirmed", false);

							orderObject.put(productObject);
						}
					}
				}

				jsonObject.put("includeCatalog", includeCatalog);

				JSONObject newPositionObject = new JSONObject();

				newPositionObject.put("pdId", newProduct.getId());
				newPositionObject.put("quantity", count + 1);
				newPositionObject.put("couponCode", couponCode);
				newPositionObject.put("response", PreferenceUtils.getVidValue());
				newPositionObject.put("price", newProduct.getSalePrice());
				if (productTerms.containsKey(newProduct.getId())) {
					newPositionObject.put("termsConfirmed",
							productTerms.get(newProduct.getId()));
				} else {
					newPositionObject.put("termsConfirmed", false);
				}

				jsonObject.put("order", orderObject);
				jsonObject.put("newPosition", newPositionObject);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			RestClient.sharedClient().putAddNewPosition(jsonObject,
					new JsonHttpResponseHandler() {

						@Override
						public void onFinish() {
							super.onFinish();
							loadingDialog.dismiss();
						}

						@Override
						public void onSuccess(int statusCode,
								JSONObject response) {
							super.onSuccess(statusCode, response);
							if (statusCode == HttpStatus.SC_OK) {
								try {
									Boolean includeCatalog = response
											.optBoolean("includeCatalog");

									Double totalSum = response.optDouble(
											"totalSum", 0);

									JSONArray orderObject = response
											.getJSONArray("order");

									// The response replaces the whole stored cart. Each order
									// entry becomes one CartItem, missing fields fall back to
									// quantity 1, price 0 and terms false, and the same totalSum
									// is copied to every item.
									List<CartItem> cartItems = new ArrayList<CartItem>();

									for (int i = 0; i < orderObject.length(); i++) {
										JSONObject productObject = orderObject
												.getJSONObject(i);

										String pdId = productObject
												.optString("pdId");

										String couponCode = productObject
												.optString("couponCode");

										Integer quantity = productObject
												.optInt("quantity", 1);

										Double price = productObject
												.optDouble("price", 0);

										Boolean termsConfirmed = productObject
												.optBoolean("termsConfirmed",
														false);

										CartItem cartItem = new CartItem();
										cartItem.setProductId(pdId);
										cartItem.setCount(quantity);
										cartItem.setCouponCode(couponCode);
										cartItem.setPrice(BigDecimal
												.valueOf(price));
										cartItem.setTotalSum(BigDecimal
												.valueOf(totalSum));
										cartItem.setTermsConfirmed(termsConfirmed);

										Long createdDate = cartItemMap
												.get(cartItem.getProductId());
										if (createdDate != null) {
											cartItem.setCreatedDate(createdDate);
										} else {
											cartItem.setCreatedDate(System
													.currentTimeMillis());
										}

										cartItems.add(cartItem);

									}

									if (includeCatalog) {
										CartItem cartItem = new CartItem();
										cartItem.setProductId(Utils
												.md5("KAT1"));
										cartItem.setCount(1);
										cartItem.setCouponCode("");
										cartItem.setPrice(BigDecimal.ZERO);
										cartItem.setTotalSum(BigDecimal.ZERO);
										cartItem.setTermsConfirmed(false);

										Long createdDate = cartItemMap
												.get(cartItem.getProductId());
										if (createdDate != null) {
											cartItem.setCreatedDate(createdDate);
										} else {
											cartItem.setCreatedDate(System
													.currentTimeMillis());
										}

										cartItems.add(cartItem);

									}

									databaseHelper.updateCartItems(cartItems);

								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Runs on status 200 even when parsing threw, so the confirmation
								// dialog still appears.
								addProductDialog(newProduct);

							}
						}

						@Override
						public void onFailure(Throwable e, JSONObject response) {
							super.onFailure(e, response);
							try {
								List<PearlError> pearlErrors = new ArrayList<PearlError>();

								// Errors are handled in order. A CONFIRM_TERM or INPUT_COUPON
								// error shows its dialog and ends the loop; each other error
								// before it calls Utils.showErrors with the whole response.
								JSONArray errorArrays = response.getJSONArray("error");

								for (int i = 0; i < errorArrays.length(); i++) {

									PearlError pearlError = new PearlError(
											errorArrays.getJSONObject(i));
									pearlErrors.add(pearlError);

									if ("CONFIRM_TERM".equals(pearlError
											.getAction())) {
										termsAlertDialog = new TermsAlertDialog(
												mContext,
												pearlError.getMessage(),
												new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {

														termsAlertDialog
																.dismiss();
														// Stores the confirmation before resending, so the
														// next request sends termsConfirmed true for this
														// product.
														productTerms.put(
																newProduct
																		.getId(),
																true);

														orderPositionAdd(
																newProduct, "");
													}
												});
										termsAlertDialog.show();
										break;
									} else if ("INPUT_COUPON"
											.equals(pearlError.getAction())) {
										couponAlertDialog = new CouponAlertDialog(
												mContext,
												pearlError.getMessage(),
												new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {

														// Resends with the typed coupon. The coupon dialog
														// stays open here; addProductDialog closes it after
														// a successful add, so after another failure the
														// user can try again.
														orderPositionAdd(
																newProduct,
																couponAlertDialog
																		.getCouponCode());
													}
												});
										couponAlertDialog.show();
										break;
									} else {
										Utils.showErrors(mContext, response,
												true);
									}

								}

							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}

					});
		}
	}

	/**
	 * Closes any terms or coupon dialog still open and saves the product through createProduct. It
	 * then asks the user: OK posts the integer 2 on the default EventBus, and the cart button
	 * starts CartWizard.
	 */
	private void addProductDialog(final Product product) {
		if (couponAlertDialog != null) {
			couponAlertDialog.dismiss();
		}
		if (termsAlertDialog != null) {
			termsAlertDialog.dismiss();
		}

		databaseHelper.createProduct(product);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setMessage(R.string.add_product_dialog_message);
		builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				EventBus.getDefault().post(2);
			}
		});
		builder.setNegativeButton(R.string.cart, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mContext.startActivity(new Intent(mContext, CartWizard.class));
			}
		});
		builder.create();
		builder.show();

	}
	
	public void closeItemDetailDialog() {
		// Only while this adapter's own detail dialog is showing are the dialogs in the shared
		// static list dismissed and removed too.
		if (itemDetailDialog != null && itemDetailDialog.isShowing()) {
			itemDetailDialog.dismiss();
			ListIterator<ItemDetailDialog> iterator = itemDetailDialogList
					.listIterator();
			while (iterator.hasNext()) {
				ItemDetailDialog detailDialog = iterator.next();
				detailDialog.dismiss();
				iterator.remove();
			}
		}
	}

}
