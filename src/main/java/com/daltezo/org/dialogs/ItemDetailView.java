/*
 * Shows one product's detail panel and lets the user add that product to the cart. init looks up
 * the child views, then loadProduct calls setProduct to fill in prices, images, the video
 * thumbnail and the tab buttons, and fetches footnotes when none are loaded before it renders the
 * price legend. Radio-button tabs switch which sections are visible, and the detail and review
 * tabs both write HTML into one shared WebView. Buying goes through orderPositionAdd, which sends
 * the local cart plus the new position to the server and rebuilds the local cart from the reply.
 * After a terms or coupon prompt, it calls itself again.
 */
package com.daltezo.org.dialogs;

import static com.daltezo.org.utils.Utils.convertCurrencyFormat;
import static com.daltezo.org.utils.Utils.getCurrencySymbol;
import static com.daltezo.org.utils.Utils.getCustomerReviews;
import static com.daltezo.org.utils.Utils.getUrlRedirect;
import static com.daltezo.org.utils.Utils.isEmptyOrNullString;
import static com.daltezo.org.utils.Utils.md5;
import static com.daltezo.org.utils.Utils.formatUnitPrice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.daltezo.org.R;
import com.daltezo.org.adapters.PearlAdapter;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.samplewizard.wizards.CartWizard;
import com.daltezo.org.controllers.TvViewActivity;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.FootNote;
import com.daltezo.org.objects.PearlError;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.Review;
import com.daltezo.org.utils.Constants;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.ServiceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.AutoFitTextView;
import com.daltezo.org.views.RadioButtonView;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every tab, the close and buy buttons, the video views and each
 * related-product row, so onClick dispatches on the view id.
 */
public class ItemDetailView extends FrameLayout implements View.OnClickListener, Constants {

	private TextView tv_name, tv_short_descr, tv_advantage, tv_name_related, tv_name2_related, tv_name_product;
	private TextView tv_value_proposition, tvSellTitle, tvStattValue, tvSellValue, tvBestellValue;
	private TextView tv_stat;
	private WebView webView;
	private ImageLoader imageLoader;
	/**
	 * Footnote definitions fetched from the server in loadProduct. loadFootNotes reads them to
	 * match the product's price and sale-price footnote ids.
	 */
	private List<FootNote> footNote;
	private ImageView imageView;
	private RelativeLayout rl_detail;
	private LinearLayout ll_detail, ll_photos, llRelated1, llRelated2;
	private ImageButton bt_buy;
	private Product product;
	private RadioButtonView rb_detail, rb_review, rb_related;
	private RelativeLayout ll_related;
	private TextView tv_jetztDesc;
	private PearlDatabaseHelper databaseHelper;
	private ProgressDialogCustom loadingDialog;
	private LayoutInflater inflater;
	/**
	 * Copies of the footnotes whose ids match the product's price and sale-price footnotes. Both
	 * must be set for the two-line legend to be shown.
	 */
	private FootNote priceFootNote;
	private FootNote salePriceFootNote;
	/**
	 * Kept in fields so the coupon code can be read inside the dialog's click handler, and so
	 * addProductDialog can dismiss both dialogs after a successful add.
	 */
	private CouponAlertDialog couponAlertDialog;
	private TermsAlertDialog termsAlertDialog;
	private Activity activity;
	/**
	 * When true, the buy button is hidden and the related tab is never shown.
	 */
	private boolean fromCart = false;
	private DisplayImageOptions options;
	private ViewPager imageViewPager;
	private CirclePageIndicator pageIndicator;
	private TextView tvSellDescRelated;
	private ImageView videoView;
	private ProgressBar videoImageProgress;
	private ImageView playVideoView;
	/**
	 * Maps a product id to whether the user has confirmed its terms. orderPositionAdd sends this
	 * as termsConfirmed for the new position, and the terms dialog sets it to true before
	 * retrying.
	 */
	private Map<String, Boolean> productTerms;
	private Button bt_close2;

	/**
	 * Every constructor sets up the image loader singleton and the terms map, so both exist before
	 * init. All other fields stay null until init runs.
	 */
	public ItemDetailView(Context context) {
		super(context);
		imageLoader = ImageLoader.getInstance();
		productTerms = new HashMap<String, Boolean>();
	}

	public ItemDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageLoader = ImageLoader.getInstance();
		productTerms = new HashMap<String, Boolean>();
	}

	public ItemDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		imageLoader = ImageLoader.getInstance();
		productTerms = new HashMap<String, Boolean>();
	}

	/**
	 * All view lookups must run before loadProduct, because setProduct writes to those views and
	 * to bt_buy. prod must not be null. The buy button is enabled only when the product has an
	 * article number, and with fromCart true it is hidden later.
	 */
	@SuppressWarnings("deprecation")
	public void init(Activity act, Product prod, PearlDatabaseHelper pdh, DisplayImageOptions options, boolean fromCart) {
		// Stored before anything else, because setProduct (reached at the end of init) reads
		// fromCart and the image options.
		this.activity = act;
		this.databaseHelper = pdh;
		this.options = options;
		this.fromCart = fromCart;

		// getView and ImagePagerAdapter both use this inflater to build row and page views.
		inflater = LayoutInflater.from(act);
		// A fresh empty list, so loadProduct always requests footnotes for the first product shown
		// after init.
		footNote = new ArrayList<FootNote>();

		rl_detail = (RelativeLayout) findViewById(R.id.rl_detail);
		imageView = (ImageView) findViewById(R.id.imageView);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_advantage = (TextView) findViewById(R.id.tv_advantage);
		tv_short_descr = (TextView) findViewById(R.id.tv_short_descr);
		webView = (WebView) findViewById(R.id.webView);
		tv_stat = (TextView) findViewById(R.id.tv_stat);
		tvSellTitle = (TextView) findViewById(R.id.tvSellTitle);
		tvStattValue = (TextView) findViewById(R.id.tvStattValue);
		tvSellValue = (TextView) findViewById(R.id.tvSellValue);
		tvBestellValue = (TextView) findViewById(R.id.tvBestellValue);
		tv_value_proposition = (TextView) findViewById(R.id.tvValueProposition);
		ll_detail = (LinearLayout) findViewById(R.id.ll_detail);
		ll_related = (RelativeLayout) findViewById(R.id.ll_related);
		tv_name_related = (TextView) findViewById(R.id.tv_title_related);
		tv_name2_related = (TextView) findViewById(R.id.tv_title2_related);
		llRelated1 = (LinearLayout) findViewById(R.id.llRelated1);
		llRelated2 = (LinearLayout) findViewById(R.id.llRrelated2);

		// Only the click listener is needed for this tab, so the view is not kept in a field.
		RadioButtonView rb_photos = (RadioButtonView) findViewById(R.id.rb_photos);
		rb_photos.setOnClickListener(this);

		tv_name_product = (TextView) findViewById(R.id.tv_name_product);
		ll_photos = (LinearLayout) findViewById(R.id.rl_photo_detail);
		imageViewPager = (ViewPager) findViewById(R.id.productImage);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
		pageIndicator.setPageColor(Color.BLACK);
		pageIndicator.setStrokeColor(Color.BLACK);
		pageIndicator.setFillColor(Color.WHITE);

		tv_jetztDesc = (TextView) findViewById(R.id.tv_jetztDesc);

		rb_detail = (RadioButtonView) findViewById(R.id.rb_detail);
		rb_detail.setOnClickListener(this);
		rb_review = (RadioButtonView) findViewById(R.id.rb_review);
		rb_review.setOnClickListener(this);
		rb_related = (RadioButtonView) findViewById(R.id.rb_related);
		rb_related.setOnClickListener(this);
		videoView = (ImageView) findViewById(R.id.videoView);
		videoView.setOnClickListener(this);
		playVideoView = (ImageView) findViewById(R.id.playVideoView);
		playVideoView.setOnClickListener(this);
		videoImageProgress = (ProgressBar) findViewById(R.id.videoImageprogress);

		tvSellDescRelated = (TextView) findViewById(R.id.tvSellDescRelated);

		Button bt_close = (Button) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		bt_close2 = (Button)findViewById(R.id.bt_close2);
		bt_close2.setOnClickListener(this);

		bt_buy = (ImageButton) findViewById(R.id.bt_buy);
		bt_buy.setEnabled(!TextUtils.isEmpty(prod.getArticleNumber()));

		loadProduct(prod);
	}

	@Override
	public void onClick(View v) {
		// Ids not listed below fall through and do nothing.
		switch (v.getId()) {
			case R.id.rb_photos:
				clickPhotos();
				break;
			case R.id.rb_detail:
				clickDetail();
				break;
			case R.id.rb_review:
				clickReview();
				break;
			case R.id.rb_related:
				clickRelated();
				break;
			case R.id.bt_close:
			case R.id.bt_close2:
				// Both close buttons post the integer 4 on the default EventBus. Whatever
				// subscribes to Integer events decides how the panel closes.
				EventBus.getDefault().post(4);
				break;
			case R.id.bt_buy:
				// Starts with an empty coupon code. orderPositionAdd then reuses the coupon
				// already stored on this product's cart line, if there is one.
				orderPositionAdd(product, "");
				break;
			case R.id.videoView:
			case R.id.playVideoView:
				// Either video view opens TvViewActivity with the current product's video URL
				// under the VIDEO_URL extra.
				startTvDialog(product.getVideoUrl());
				break;
			case R.id.llProduct:
				// Related-product rows built by getView carry their Product as tag. A tap opens a
				// new detail dialog for that product, not in cart mode, and records it in
				// PearlAdapter's shared dialog list.
				ItemDetailDialog itemDetailDialog = new ItemDetailDialog(this.activity, databaseHelper, (Product) v.getTag(), false);
				itemDetailDialog.show();
				PearlAdapter.itemDetailDialogList.add(itemDetailDialog);
				break;
		}
	}

	private void startTvDialog(String url) {
		Intent intent = new Intent(getContext(), TvViewActivity.class);
		intent.putExtra("VIDEO_URL", url);
		getContext().startActivity(intent);
	}

	private void clickPhotos() {
		// Photos tab: hides the detail and related sections and shows the outer detail container
		// with the photo pager inside it.
		ll_detail.setVisibility(View.GONE);
		ll_related.setVisibility(View.GONE);
		rl_detail.setVisibility(View.VISIBLE);
		ll_photos.setVisibility(View.VISIBLE);
	}

	private void clickRelated() {
		rl_detail.setVisibility(View.GONE);
		ll_detail.setVisibility(View.GONE);
		ll_related.setVisibility(View.VISIBLE);
		ll_photos.setVisibility(View.GONE);
		// The first heading is built in code from the current product's name. The second comes
		// from a string resource.
		tv_name_related.setText("Käufer von " + getProduct().getName() + " haben auch folgende Produkte gekauft:");
		tv_name2_related.setText(getContext().getResources().getString(R.string.product_list_down));

		// Old rows are removed first, so tapping the tab again does not stack duplicates.
		llRelated1.removeAllViews();
		llRelated2.removeAllViews();

		// Each list is capped at ten rows, and a shorter list stops adding once the index passes
		// its size. For example, 3 co-clicked and 12 co-ordered products give 3 and 10 rows.
		for (int i = 0; i < 10; i++) {
			if (product.getCoClickedProducts().size() > i) {
				Product item = product.getCoClickedProducts().get(i);
				llRelated1.addView(getView(item));
			}
			if (product.getCoOrderedProducts().size() > i) {
				Product item = product.getCoOrderedProducts().get(i);
				llRelated2.addView(getView(item));
			}
		}

	}

	/**
	 * Builds one related-product row showing the name, a red sale price, the start price and an
	 * optional discount badge. The image loads asynchronously.
	 */
	private View getView(Product item) {
		View view = inflater.inflate(R.layout.product_row, null);
		// The row size comes from ServiceUtils, with the width reduced by 5.
		view.setLayoutParams(new ViewGroup.LayoutParams(ServiceUtils.getProductWidth() - 5, ServiceUtils.getProductHeight()));

		// The holder only groups this row's views for the code below and the image listener. It is
		// never stored as a tag.
		final ViewHolder holder = new ViewHolder();
		holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
		holder.tv_statt = (TextView) view.findViewById(R.id.tv_statt);
		holder.tv_statt.setVisibility(View.VISIBLE);
		holder.tv_sale = (TextView) view.findViewById(R.id.tv_sale);
		holder.tv_sale.setVisibility(View.VISIBLE);
		holder.tv_sale_percent = (AutoFitTextView) view.findViewById(R.id.tv_sale_percent);
		holder.tv_sale_percent.setVisibility(View.VISIBLE);
		holder.imageView = (ImageView) view.findViewById(R.id.imageView);
		holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

		holder.tv_name.setText(item.getName());
		Utils.setTextViewFont(getContext(), 1, holder.tv_name, holder.tv_statt, holder.tv_sale);

		// The sale-price footnote is appended as small superscript only when it is neither null
		// nor empty.
		if (!isEmptyOrNullString(item.getSalePriceFootnote()))
			holder.tv_sale.setText(Html.fromHtml(String.format("jetzt &nbsp&nbsp %s %s<sup><small>%s</small></sup>",
					getCurrencySymbol(item.getCurrency()), convertCurrencyFormat(item.getSalePrice()), item.getSalePriceFootnote())));
		else
			holder.tv_sale.setText(Html.fromHtml(String.format("jetzt &nbsp&nbsp %s %s", getCurrencySymbol(item.getCurrency()), convertCurrencyFormat(item.getSalePrice()))));
		holder.tv_sale.setTextColor(Color.RED);

		// For the start price, the string "0" means no footnote, unlike the null-or-empty test
		// used for the sale price above.
		if (!item.getPriceFootnote().equals("0"))
			holder.tv_statt.setText(Html.fromHtml(String.format("statt &nbsp&nbsp %s %s<sup><small>%s</small></sup>",
					getCurrencySymbol(item.getCurrency()), convertCurrencyFormat(item.getStartPrice()), item.getPriceFootnote())));
		else
			holder.tv_statt.setText(Html.fromHtml("statt &nbsp&nbsp " + getCurrencySymbol(item.getCurrency()) + " " + convertCurrencyFormat(item.getStartPrice())));

		// The badge starts hidden and is shown only for discounts of at least 50 percent.
		holder.tv_sale_percent.setVisibility(View.GONE);
		try {
			double start = item.getStartPrice();
			double salePrice = item.getSalePrice();
			// Percent off is 100 minus the rounded sale-to-start ratio. Start 40.00 and sale 15.00
			// give round(37.5) = 38, so 62 and a "-62%" badge. Sale 25.00 gives 100 - 63 = 37, so
			// no badge. The start > 0 test keeps a zero start price from showing a badge.
			int percent = (int) (100 - Math.round(100 * salePrice / start));
			if (start > 0 && percent >= 50) {
				holder.tv_sale_percent.setSmall(true);
				holder.tv_sale_percent.setText(String.format("-%d%%", percent));
				holder.tv_sale_percent.setVisibility(View.VISIBLE);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Hides this row's spinner once its image has finished loading.
		imageLoader.displayImage(item.getImageUrl(), holder.imageView, options, new SimpleImageLoadingListener(){
		    @Override
		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        super.onLoadingComplete(imageUri, view, loadedImage);
		        holder.progressBar.setVisibility(View.INVISIBLE);
		    }
		});

		// Clicks reach onClick, which reads the tag only under the llProduct case, so the row
		// layout's root id must be llProduct.
		view.setOnClickListener(this);
		view.setTag(item);
		return view;
	}

	/**
	 * Reviews tab: shows the detail container and section, hides photos and related, and replaces
	 * the WebView content with review HTML. setProduct hides this tab when the product has no
	 * reviews.
	 */
	private void clickReview() {
		rl_detail.setVisibility(View.VISIBLE);
		ll_detail.setVisibility(View.VISIBLE);
		ll_related.setVisibility(View.GONE);
		ll_photos.setVisibility(View.GONE);

		setShortDescription();
	}

	private void loadFootNotes() {
		// Runs twice per product. The first call is at the end of setProduct, possibly before any
		// footnotes exist. The second comes from loadProduct, either right away or after the
		// footnote request succeeds.
		if (footNote.size() > 0) {
			if (product != null) {
				for (FootNote fn : footNote) {
					// Each match is copied into a new FootNote, so a later entry with the same id
					// overwrites an earlier one.
					if (fn.getId().equals(product.getSalePriceFootnote())) {
						salePriceFootNote = new FootNote();
						salePriceFootNote.setId(fn.getId());
						salePriceFootNote.setText(fn.getText());
					}
					if (fn.getId().equals(product.getPriceFootnote())) {
						priceFootNote = new FootNote();
						priceFootNote.setId(fn.getId());
						priceFootNote.setText(fn.getText());
					}
				}
			}

			// With both footnotes found, the legend lists each one with its id as superscript.
			// Otherwise the generic tax-and-shipping legend is shown, and tapping it opens the
			// shipping-costs page in a HomePageDialog.
			if (priceFootNote != null && salePriceFootNote != null)
				tv_jetztDesc.setText(Html.fromHtml("<sup>" + salePriceFootNote.getId() + "</sup>" + salePriceFootNote.getText() + " <br> <sup>" + priceFootNote.getId() + "</sup>" + priceFootNote.getText()));
			else {
				tv_jetztDesc.setText(Html.fromHtml("<font color='#556d78'><sup><small>*</small></sup>Preise inklusive Mehrwertsteuer und zuzüglich </font><font color='#0800CC'><u>Versandkosten</u></font><br></font>"), TextView.BufferType.SPANNABLE);
				tv_jetztDesc.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						HomePageDialog homePageDialog = new HomePageDialog(ItemDetailView.this.getContext(), getUrlRedirect("/infos/versandkosten.htm?nowrap"), true, "Versandkostenpauschalen");
						homePageDialog.show();
					}
				});
			}
		} else {
			// With no footnotes loaded yet, this sets the same generic legend and shipping-costs
			// link as the fallback above.
			tv_jetztDesc.setText(Html.fromHtml("<font color='#556d78'><sup><small>*</small></sup>Preise inklusive Mehrwertsteuer und zuzüglich </font><font color='#0800CC'><u>Versandkosten</u></font><br></font>"), TextView.BufferType.SPANNABLE);
			tv_jetztDesc.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HomePageDialog homePageDialog = new HomePageDialog(ItemDetailView.this.getContext(), getUrlRedirect("/infos/versandkosten.htm?nowrap"), true, "Versandkostenpauschalen");
					homePageDialog.show();
				}
			});
		}
	}

	@SuppressWarnings("deprecation")	
	private void clickDetail() {
		rl_detail.setVisibility(View.VISIBLE);
		// Checks the radio button itself, because setProduct calls this method directly rather
		// than through a click.
		rb_detail.setChecked(true);
		if (!TextUtils.isEmpty(product.getLongDescr())) {          
			webView.getSettings().setDefaultTextEncodingName("utf-8"); 
			// From Froyo on, the HTML is Base64-encoded before loadData, so its UTF-8 bytes reach
			// the WebView as they are. Older versions get an XML declaration prefix and the raw
			// string instead.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				String data = product.getLongDescr();
				data += getCustomerReviews(product);

				String base64 = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
				webView.loadData(base64, "text/html; charset=utf-8", "base64");
			} else {
				String data = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
				data += product.getLongDescr();
				data += getCustomerReviews(product);

				webView.loadData(data, "text/html; charset=UTF-8", null);
			}
		} 
		else {
			webView.getSettings().setDefaultTextEncodingName("utf-8"); 
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				String data = "";
				data += getCustomerReviews(product);

				String base64 = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
				webView.loadData(base64, "text/html; charset=utf-8", "base64");
			} else {
				String data = "";
				data += getCustomerReviews(product);

				webView.loadData(data, "text/html; charset=UTF-8", null);
			}
		}

		// Photos and related are set INVISIBLE here, so they keep their layout space. The other
		// tab handlers use GONE.
		ll_photos.setVisibility(View.INVISIBLE);
		ll_detail.setVisibility(View.VISIBLE);
		ll_related.setVisibility(View.INVISIBLE);
	}

	@SuppressWarnings("deprecation")
	private void setShortDescription() {
		if (getProduct().getReviews().size() > 0) {
			String data = "";
			for (Review review : getProduct().getReviews()) {
				// Logo URL, header and text go into the HTML exactly as returned by the Review
				// getters.
				data += String.format("<p><img src='%s' style='float:left; padding-right:5px'><div style='padding-top:0px'><b>%s</b><br>%s</div></p><br/>", 
						review.getLogoURL(), review.getHeader(), review.getText());
			}

			webView.getSettings().setDefaultTextEncodingName("utf-8");        
			// Uses the same version split and encoding as clickDetail.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				String base64 = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
				webView.loadData(base64, "text/html; charset=utf-8", "base64");
			} else {
				String result = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
				result += data;
				webView.loadData(result, "text/html; charset=UTF-8", null);
			}
		}
	}

	/**
	 * Fills the views first, then makes sure footnotes exist. If the list is empty, it requests
	 * them, appends every entry of the footnotes array and runs loadFootNotes again. Otherwise it
	 * runs loadFootNotes again straight away.
	 */
	private void loadProduct(Product prod) {
		setProduct(prod);

		if (footNote.isEmpty()) {
			RestClient.sharedClient().getFootNotes(new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					// Only a 200 reply is parsed. A reply without a footnotes key still reaches
					// loadFootNotes, which then shows the generic legend.
					if (statusCode == HttpStatus.SC_OK) {
						try {
							JSONObject jsonObject = new JSONObject(content);
							if (jsonObject.has("footnotes")) {
								JSONArray footNotes = jsonObject.getJSONArray("footnotes");
								for (int i = 0; i < footNotes.length(); i++) {
									footNote.add(new FootNote(footNotes.getJSONObject(i)));
								}
							}

							loadFootNotes();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// A failed request only runs the library's default handling, so the legend set by
				// setProduct stays.
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
				}
			});
		} else {
			loadFootNotes();
		}

	}

	/**
	 * Pages over the product's large image URLs, inflating one page per URL, each with its own
	 * spinner that shows while the image loads.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;

		ImagePagerAdapter(String[] images) {
			this.images = images;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem returned for this position.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});

			// The page is added at index 0 and returned as its own key, which isViewFromObject
			// compares against the child view.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * No pager state is saved or restored. Pages are rebuilt from the URL array.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	private Product getProduct() {
		return product;
	}

	/**
	 * Must run after init's view lookups. Sets the buy-button mode, binds the price and text
	 * views, starts the image and thumbnail loads, opens the detail tab and decides which tabs are
	 * visible.
	 */
	private void setProduct(Product product) {
		if (!fromCart)
			bt_buy.setOnClickListener(this);
		else
			bt_buy.setVisibility(View.GONE);

		this.product = product;

		tv_name.setText(product.getName());
		tv_advantage.setText(product.getAdvantage());

		tv_short_descr.setText(Html.fromHtml(product.getShortDescr()));
		// A start price above zero shows the "statt" line and its footnote marker. Otherwise both
		// are hidden, and so is the "jetzt" title.
		if (product.getStartPrice() > 0) {
			tv_stat.setVisibility(View.VISIBLE);
			tvStattValue.setVisibility(View.VISIBLE);

			tv_stat.setText(String.format("statt  %s %s", getCurrencySymbol(product.getCurrency()), convertCurrencyFormat(product.getStartPrice())));
			// As in getView, "0" means the start price has no footnote.
			if (product.getPriceFootnote().equals("0"))
				tvStattValue.setText("");
			else
				tvStattValue.setText(Html.fromHtml("<sup>" + product.getPriceFootnote() + "</sup>"));
		} else {
			tv_stat.setVisibility(View.GONE);
			tvStattValue.setVisibility(View.GONE);
			tvSellTitle.setVisibility(View.GONE);
		}

		tv_value_proposition.setTextColor(Color.BLACK);
		tv_value_proposition.setText(formatUnitPrice(product.getUnitPrice()));
		tvSellTitle.setText("jetzt ");
		if (!isEmptyOrNullString(product.getSalePriceFootnote()))
			tvSellValue.setText(Html.fromHtml(String.format("%s %s<sup><small>%s</small></sup>", getCurrencySymbol(product.getCurrency()), convertCurrencyFormat(product.getSalePrice()), product.getSalePriceFootnote())));
		else
			tvSellValue.setText(Html.fromHtml(String.format("%s %s", getCurrencySymbol(product.getCurrency()), convertCurrencyFormat(product.getSalePrice()))));
		tvBestellValue.setText(Html.fromHtml(String.format("<span style='font-size:17px'><strong> %s </strong></span>", product.getArticleNumber())));

		// The small image always loads. The pager and indicator get an adapter only when the
		// product has large images.
		imageLoader.displayImage(product.getImageUrl(), imageView, options);
		if (product.getLargeImages() != null) {
			imageViewPager.setAdapter(new ImagePagerAdapter(product.getLargeImages()));
			pageIndicator.setViewPager(imageViewPager);
		}

		// The thumbnail and play icon are made visible only after the thumbnail has loaded. With
		// no thumbnail URL, neither view is touched here.
		if (!isEmptyOrNullString(product.getVideoThumbnailUrl()))
			imageLoader.displayImage(product.getVideoThumbnailUrl(), videoView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					videoImageProgress.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					videoImageProgress.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					videoImageProgress.setVisibility(View.GONE);
					videoView.setVisibility(View.VISIBLE);
					playVideoView.setVisibility(View.VISIBLE);
				}
			});

		// A fixed legend for the related tab, listing the superscript footnote numbers used in
		// prices. Tapping it opens the shipping-costs page.
		tvSellDescRelated
		.setText(Html
				.fromHtml(
						"<font color='#556d78'><sup>*</sup>Preise inklusive Mehrwertsteuer und zuzüglich </font><font color='#0800CC'><u>Versandkosten</u></font><br> " +
								"<font color='#C23838'><sup>1</sup> ehem. empf. VK des Lieferanten <sup>.</sup> " +
								"<sup>2</sup> ehemaliger PEARL-Preis <sup>.</sup> " +
								"<sup>3</sup> Preis in Originalverpackung <sup>.</sup> " +
								"<sup>4</sup> Summe der Einzelpreise  <sup>.</sup> " +
								"<sup>6</sup> Ehem. unverb. Preisempfehl. d. Herst.</font>"), TextView.BufferType.SPANNABLE);
		tvSellDescRelated.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HomePageDialog homePageDialog = new HomePageDialog(ItemDetailView.this.getContext(), getUrlRedirect("/infos/versandkosten.htm?nowrap"), true, "Versandkostenpauschalen");
				homePageDialog.show();
			}
		});

		tv_name_product.setText(product.getName());

		// Detail is the default tab each time a product is set.
		clickDetail();

		// Hiding the review tab for an empty list means clickReview is reached only when there is
		// something to show.
		if (product.getReviews().size() == 0)
			rb_review.setVisibility(View.GONE);
		else
			rb_review.setVisibility(View.VISIBLE);

		// The related tab is hidden in cart mode or when both related lists are empty.
		if (fromCart || (product.getCoClickedProducts().size() == 0 && product.getCoOrderedProducts().size() == 0))	
			rb_related.setVisibility(View.GONE);
		else
			rb_related.setVisibility(View.VISIBLE);

		// Sets the legend from whatever footnotes are already loaded. loadProduct runs this again
		// afterwards.
		loadFootNotes();
	}

	/**
	 * Adds one unit of newProduct. It sends every other cart line plus the new position and, on a
	 * 200 reply, rebuilds the local cart from the server's order list. The loading dialog shown
	 * here is closed in onFinish. A terms or coupon error opens a dialog whose action calls this
	 * method again.
	 */
	private void orderPositionAdd(final Product newProduct, final String couponCode) {
		loadingDialog = ProgressDialogCustom.show(getContext(), getContext().getString(R.string.pearl_loading), true, true, null);
		JSONObject jsonObject = new JSONObject();

		// Remembers each product's creation time, so lines rebuilt from the reply keep their
		// original date.
		final Map<String, Long> cartItemMap = new HashMap<String, Long>();

		try {
			int countInCart = 0;
			String newCouponCode = couponCode;

			List<CartItem> items = databaseHelper.getCartItems();
			for (CartItem ci : items) {
				cartItemMap.put(ci.getProductId(), ci.getCreatedDate());
			}

			boolean includeCatalog = databaseHelper.hasCatalog();
			// The cart line with this hashed id is the catalog entry. It is skipped in the order
			// list and sent only as the includeCatalog flag.
			String catId = md5("KAT1");

			JSONArray orderObject = new JSONArray();
			for (CartItem ci : items) {
				if (catId.equals(ci.getProduct().getId()))
					continue;

				Product cartProduct = ci.getProduct();
				// The existing line for this product is left out of the order and folded into
				// newPosition. Its count becomes the base, so 2 in the cart sends quantity 3, and
				// its coupon is reused when no code was passed in.
				if (newProduct.getId().equals(cartProduct.getId())) {
					countInCart = ci.getCount();
					if (TextUtils.isEmpty(couponCode))
						newCouponCode = ci.getCouponCode();
					continue;
				}

				JSONObject pd = new JSONObject();
				pd.put("pdId", cartProduct.getId());
				pd.put("quantity", ci.getCount());
				pd.put("response", PreferenceUtils.getVidValue());
				pd.put("couponCode", ci.getCouponCode());
				// Other lines always go out with termsConfirmed false. Only the new position takes
				// its value from productTerms.
				pd.put("termsConfirmed", false);
				orderObject.put(pd);
			}
			jsonObject.put("includeCatalog", includeCatalog);

			JSONObject newPosition = new JSONObject();
			newPosition.put("pdId", newProduct.getId());
			newPosition.put("quantity", countInCart + 1);
			newPosition.put("couponCode", newCouponCode);
			newPosition.put("response", PreferenceUtils.getVidValue());
			newPosition.put("price", newProduct.getSalePrice());

			// True only after the user accepted the terms dialog for this product id in this view.
			if (productTerms.containsKey(newProduct.getId()))
				newPosition.put("termsConfirmed", productTerms.get(newProduct.getId()));
			else
				newPosition.put("termsConfirmed", false);

			jsonObject.put("order", orderObject);
			jsonObject.put("newPosition", newPosition);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		RestClient.sharedClient().putAddNewPosition(jsonObject, new JsonHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
				// The library calls onFinish after both success and failure, so the loading dialog
				// is closed either way.
				loadingDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode == HttpStatus.SC_OK) {
					try {
						// update cart
						Boolean includeCatalog = response.optBoolean("includeCatalog");
						// totalSum is a cart-wide value, copied onto every rebuilt line.
						Double totalSum = response.optDouble("totalSum", 0.00);
						JSONArray jsonArray = response.getJSONArray("order");

						List<CartItem> items = new ArrayList<CartItem>();

						for (int i = 0;i < jsonArray.length(); i++) {
							JSONObject jsonPosition = jsonArray.getJSONObject(i);
							String pdId = jsonPosition.optString("pdId");
							String couponCode = jsonPosition.optString("couponCode");
							// Missing fields default to quantity 1, price 0.00 and terms not
							// confirmed.
							Integer quantity = jsonPosition.optInt("quantity", 1);
							Double price = jsonPosition.optDouble("price", 0.00);
							Boolean termsConfirmed = jsonPosition.optBoolean("termsConfirmed", false);

							CartItem ci = new CartItem();
							ci.setProductId(pdId);
							ci.setCount(quantity);
							ci.setCouponCode(couponCode);
							ci.setPrice(BigDecimal.valueOf(price));
							ci.setTotalSum(BigDecimal.valueOf(totalSum));
							ci.setTermsConfirmed(termsConfirmed);

							// A line new to the cart gets the current time as its creation date.
							Long createdDate = cartItemMap.get(ci.getProductId());
							if (createdDate != null)
								ci.setCreatedDate(createdDate);
							else
								ci.setCreatedDate(System.currentTimeMillis());
							items.add(ci);
						}

						// When the reply still includes the catalog, a zero-priced catalog line is
						// added back under the same hashed id.
						if (includeCatalog) {
							CartItem ci = new CartItem();
							ci.setProductId(md5("KAT1"));
							ci.setCount(1);
							ci.setCouponCode("");
							ci.setPrice(BigDecimal.ZERO);
							ci.setTotalSum(BigDecimal.ZERO);
							ci.setTermsConfirmed(false);

							Long createdDate = cartItemMap.get(ci.getProductId());
							if (createdDate != null)
								ci.setCreatedDate(createdDate);
							else
								ci.setCreatedDate(System.currentTimeMillis());
							items.add(ci);
						}

						// Hands the rebuilt list, catalog line included, to the database helper.
						databaseHelper.updateCartItems(items);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Outside the try, so the added-product dialog appears even if parsing the
					// reply failed.
					addProductDialog(newProduct);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				try {
					List<PearlError> pearlErrors = new ArrayList<PearlError>();

					JSONArray errorArrays = errorResponse.getJSONArray("error");
					for (int i = 0;i < errorArrays.length(); i++) {
						PearlError pearlError = new PearlError(errorArrays.getJSONObject(i));
						pearlErrors.add(pearlError);
						if ("CONFIRM_TERM".equals(pearlError.getAction())) {
							termsAlertDialog = new TermsAlertDialog(getContext(), pearlError.getMessage(), new OnClickListener() {

								@Override
								public void onClick(View v) {
									termsAlertDialog.dismiss();
									// Terms are marked confirmed before the retry, so the new
									// request sends termsConfirmed true. The empty coupon makes
									// the retry reuse the cart line's coupon.
									productTerms.put(newProduct.getId(), true);
									orderPositionAdd(newProduct, "");
								}
							});
							termsAlertDialog.show();
							return;
						} else if ("INPUT_COUPON".equals(pearlError.getAction())) {
							couponAlertDialog = new CouponAlertDialog(getContext(), pearlError.getMessage(), new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Retries with the code typed into the coupon dialog. The
									// dialog stays open until addProductDialog dismisses it after
									// a successful add.
									orderPositionAdd(newProduct, couponAlertDialog.getCouponCode());
								}
							});
							couponAlertDialog.show();
							return;
						} else {
							Utils.showErrors(activity, errorResponse, true);
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
		});
	}

	/**
	 * Groups one related-product row's views so getView's image listener can reach that row's
	 * spinner.
	 */
	static class ViewHolder {
		public TextView tv_name;
		public TextView tv_statt;
		public TextView tv_sale;
		public TextView tv_value_proposition;
		public AutoFitTextView tv_sale_percent;
		public ImageView imageView;
		public ProgressBar progressBar;
	}

	/**
	 * Closes any open terms or coupon dialog and stores the product through the database helper.
	 * It then asks whether to keep shopping or open the cart.
	 */
	private void addProductDialog(Product product) {
		if (couponAlertDialog != null)
			couponAlertDialog.dismiss();

		if (termsAlertDialog != null)
			termsAlertDialog.dismiss();

		databaseHelper.createProduct(product);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(R.string.add_product_dialog_message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// OK posts the integer 2 on the default EventBus for subscribers to handle.
				EventBus.getDefault().post(2);
			}
		});
		builder.setNegativeButton(R.string.cart, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The cart button starts CartWizard from this view's context.
				Intent intent = new Intent(getContext(), CartWizard.class);
				getContext().startActivity(intent);
			}
		});

		builder.create();
		builder.show();
	}

}
