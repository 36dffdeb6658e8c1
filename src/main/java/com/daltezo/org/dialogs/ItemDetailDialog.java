/*
 * Shows one product's details in a full-width dialog and lets the user step through a
 * subcategory's products with previous and next buttons. A ViewFlipper holds empty views at every
 * position before the current index and one detail view at the index, so the displayed child
 * number matches the product's position. Each step inserts a fresh detail view, animates to it and
 * drops the old one. loadProduct fills a detail view at once from a static cache or from the given
 * product, then fetches the full product by id, caches it and stores it in the database.
 */
package com.daltezo.org.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.SubCategory;
import com.daltezo.org.product.SubcategoryLoader;
import com.daltezo.org.utils.Constants;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;

import java.util.HashMap;
import java.util.Map;
import org.apache.http.HttpStatus;

public class ItemDetailDialog extends Dialog implements View.OnClickListener, Constants {

	/**
	 * Chooses the slide direction of the navigation animations: VERTICAL slides between top and
	 * bottom, HORIZONTAL between left and right, and only HORIZONTAL shows the back button.
	 */
	enum Orientation {
		VERTICAL, HORIZONTAL
	}

	private Activity activity;
	private DisplayImageOptions options;
	/**
	 * The second constructor replaces this; the first constructor keeps this new instance, so
	 * navigation there works on it.
	 */
	private SubCategory subCategory = new SubCategory();
	private PearlDatabaseHelper databaseHelper;
	private LayoutInflater inflater;

	private Button bt_left_nav;
	private Button bt_right_nav;
	private ImageButton btn_back_to_main;

	/**
	 * Position of the shown product in subCategory's product list, and also the ViewFlipper child
	 * that holds its detail view.
	 */
	private int index;
	/**
	 * Passed to every detail view; true also makes the dialog vertical and drops the product's
	 * cached copy.
	 */
	private boolean fromCart = false;
	private Product product;
	private ViewFlipper viewFlipper01;
	private Orientation orientation;

	/**
	 * Full products keyed by id. The map is static, so products fetched by one dialog are reused
	 * by later ones; loadProduct checks it before making any request.
	 */
	private static Map<String, Product> productHashMap = new HashMap<String, Product>();

	public ItemDetailDialog(Activity context, PearlDatabaseHelper dbHelper,
			Product product, boolean fromThisCart) {
		super(context);
		this.product = product;
		databaseHelper = dbHelper;
		fromCart = fromThisCart;
		if (fromCart) {
			orientation = Orientation.VERTICAL;
			// Without the cached copy, loadProduct fetches this product from the server again
			// instead of showing the stored one.
			productHashMap.remove(product.getId());
		} else
			orientation = Orientation.HORIZONTAL;
		init(context, product);
	}

	public ItemDetailDialog(Activity context, SubCategory subCategory,
			int productIndex, PearlDatabaseHelper dbHelper) {
		super(context);

		this.subCategory = subCategory;
		this.index = productIndex;
		// index must lie within the products already loaded, or get throws.
		product = subCategory.getProducts().get(index);
		databaseHelper = dbHelper;
		orientation = Orientation.VERTICAL;
		init(context, product);
	}

	/**
	 * Called from both constructors after index, orientation and subCategory are set, because it
	 * places the first detail view at index and loadProduct reads those fields.
	 */
	private void init(Activity context, Product product) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = context;
		inflater = LayoutInflater.from(context);
		View mainView = inflater.inflate(R.layout.item_detail, null);
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageForEmptyUri(R.drawable.placeholder)
				.showImageOnFail(R.drawable.placeholder).cacheOnDisk(true)
				.build();
		setContentView(mainView);
		// The analytics screen view is sent on a separate thread, off the thread that builds the
		// dialog.
		new Thread(new Runnable() {

			@Override
			public void run() {
				PearlApplication.getGaTracker().send(
						MapBuilder.createAppView()
								.set(Fields.SCREEN_NAME, "Product details view")
								.build());

			}
		}).start();

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		bt_right_nav = (Button) mainView.findViewById(R.id.bt_next_nav);
		bt_right_nav.setOnClickListener(this);

		bt_left_nav = (Button) mainView.findViewById(R.id.bt_prev_nav);
		bt_left_nav.setOnClickListener(this);

		btn_back_to_main = (ImageButton) mainView
				.findViewById(R.id.bt_back_to_main);
		btn_back_to_main.setOnClickListener(this);

		viewFlipper01 = (ViewFlipper) mainView.findViewById(R.id.ViewFlipper01);

		// Fills positions 0 to index-1 with empty views, so the detail view added at index becomes
		// child number index; for index 3 the children are three empty views followed by the
		// detail view.
		for (int i = 0; i < index; i++) {
			viewFlipper01.addView(new View(context));
		}

		ItemDetailView itemDetailView = (ItemDetailView) inflater.inflate(
				R.layout.product_detail_view, null);

		// loadProduct runs before the view is added to the flipper; it needs the navigation
		// buttons, which is why they are looked up above.
		loadProduct(itemDetailView, product);
		viewFlipper01.addView(itemDetailView, index);
		viewFlipper01.setDisplayedChild(index);

		Window window = getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Size the dialog to the full width and most of the screen height
		Point point = Utils.getPoint(getContext());
		// Replaces the layout set just above; for a screen point of 1080 by 1920 the window
		// becomes 1080 by 1824.
		window.setLayout(point.x, (int) (point.y * 0.95));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_next_nav:
			ItemDetailView view = (ItemDetailView) inflater.inflate(
					R.layout.product_detail_view, null);
			// The new view goes right after the current one, so showNext lands on it. Trace:
			// children E,E,D with index 2 become E,E,D,N; rightNav raises index to 3; showNext
			// shows N; the replacement below leaves E,E,E,N.
			viewFlipper01.addView(view, index + 1);
			rightNav(view);
			if (orientation == Orientation.VERTICAL) {
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.slide_in_bottom));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.slide_out_top));
			} else {
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.slide_in_left));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.slide_out_right));
			}
			viewFlipper01.showNext();
			// The detail view left behind gives way to an empty view, so only the shown product
			// keeps its detail view and images.
			viewFlipper01.removeViewAt(index - 1);
			viewFlipper01.addView(new View(getContext()), index - 1);
			break;
		case R.id.bt_prev_nav:
			ItemDetailView detailView = (ItemDetailView) inflater.inflate(
					R.layout.product_detail_view, null);
			// The view is inserted before leftNav moves index, and takes the place of the empty view
			// there.
			viewFlipper01.addView(detailView, index - 1);
			// Trace with children E,E,D and index 2: after the insert they are E,N,E,D; removing
			// child 2 gives E,N,D; leftNav lowers index to 1; showPrevious shows N; the removal
			// below leaves E,N.
			viewFlipper01.removeViewAt(index);
			leftNav(detailView);
			if (orientation == Orientation.VERTICAL) {
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.slide_in_top));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.slide_out_bottom));
			} else {
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.slide_in_right));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.slide_out_left));
			}
			viewFlipper01.showPrevious();
			// The detail view left behind is dropped.
			viewFlipper01.removeViewAt(index + 1);
			break;
		case R.id.bt_back_to_main:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Steps back only when index is above 0, then fills the view from the products already loaded.
	 */
	private void leftNav(ItemDetailView view) {
		if (index > 0)
			loadProduct(view, subCategory.getProducts().get(--index));
	}

	/**
	 * getCount is the subcategory's total product count, while getProducts holds only those loaded
	 * so far. With a count of 40, 20 loaded and index 19, index becomes 20; since the size of 20
	 * is not above 20, the next page is requested.
	 */
	private void rightNav(ItemDetailView view) {
		if (subCategory.getCount() > index + 1) {
			index++;
			if (subCategory.getProducts().size() <= index)
				getNextPage(view);
			else
				loadProduct(view, subCategory.getProducts().get(index));
		}
	}

	/**
	 * Asks SubcategoryLoader for the page that holds index; onLoadingEnded then reads the product
	 * at index from subCategory, not from result.
	 */
	private void getNextPage(final ItemDetailView view) {
		SubcategoryLoader productLoader = new SubcategoryLoader();
		productLoader.loadSubCategory(index, subCategory,
				new SubcategoryLoader.SubcategoryLoaderCallback() {

					@Override
					public void onLoadingStarted(SubcategoryLoader loader) {

					}

					@Override
					public void onLoadingFailed(SubcategoryLoader loader,
							Throwable error) {
						// If the product at index is still missing, index steps back and the
						// previous product is shown again, in the place of the empty view there.
						if (subCategory.getProducts().size() == index) {
							loadProduct(view, subCategory.getProducts().get(
									--index));
							viewFlipper01.removeViewAt(index);
							viewFlipper01.setDisplayedChild(index);
						}
					}

					@Override
					public void onLoadingEnded(SubcategoryLoader loader,
							SubCategory result) {
						loadProduct(view, subCategory.getProducts().get(index));
					}
				});
	}

	/**
	 * Disables both navigation buttons; setProduct enables them again once a product is shown. A
	 * null product means the one at index. A cached product is shown with no request; otherwise
	 * the given product is shown at once and the full one is fetched by id.
	 */
	private void loadProduct(final ItemDetailView detailView, Product pro) {
		bt_left_nav.setEnabled(false);
		bt_right_nav.setEnabled(false);
		final String id;
		if (pro == null)
			pro = subCategory.getProducts().get(index);
		id = pro.getId();
		if (productHashMap.containsKey(id))
			setProduct(productHashMap.get(id), detailView);
		else {
			setProduct(pro, detailView);
			RestClient.sharedClient().getProduct(id,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							// Only a 200 response replaces the shown product and enters the cache;
							// other codes leave the first version on screen.
							if (statusCode == HttpStatus.SC_OK) {
								final Product product = Utils.parseProduct(id,
										content);
								setProduct(product, detailView);
								productHashMap.put(id, product);
								// The database write runs on a separate thread; product is final
								// so the Runnable can use it.
								new Thread(new Runnable() {

									@Override
									public void run() {
										databaseHelper.createProduct(product);
									}
								}).start();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							// Any failed product request closes the whole dialog.
							dismiss();
						}
					});
		}
	}

	private void setProduct(final Product product, ItemDetailView detailView) {
		detailView.init(activity, product, databaseHelper, options, fromCart);
		updateNavigationVisible(product);
	}

	/**
	 * Shows both buttons, then hides the ones with nothing beyond them: both for a count of 0 or
	 * 1, the left one at the first product, the right one at the last. With a count of 5 and the
	 * product at 4, 4 + 1 equals 5, so the right button is hidden.
	 */
	private void updateNavigationVisible(Product product) {
		bt_left_nav.setEnabled(true);
		bt_right_nav.setEnabled(true);
		bt_left_nav.setVisibility(View.VISIBLE);
		bt_right_nav.setVisibility(View.VISIBLE);
		if (orientation == Orientation.HORIZONTAL) {
			btn_back_to_main.setVisibility(View.VISIBLE);
		} else
			btn_back_to_main.setVisibility(View.INVISIBLE);
		if (subCategory.getCount() == 0 || subCategory.getCount() == 1) {
			bt_left_nav.setVisibility(View.INVISIBLE);
			bt_right_nav.setVisibility(View.INVISIBLE);
		} else if (getProductIndex(product) == 0) {
			bt_left_nav.setVisibility(View.INVISIBLE);
		} else if (getProductIndex(product) + 1 == subCategory.getCount()) {
			bt_right_nav.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Matches by id rather than by reference, since the shown product may be a parsed or cached
	 * copy; an id that is not in the list yields 0, which hides the left button.
	 */
	private int getProductIndex(Product product) {
		for (Product p : subCategory.getProducts()) {
			if (p.getId().equals(product.getId()))
				return subCategory.getProducts().indexOf(p);
		}
		return 0;
	}
}
