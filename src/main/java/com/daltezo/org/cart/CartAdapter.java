/*
 * Binds cart items to editable list rows with a count field, plus, minus and action buttons,
 * prices and a product image. Row actions are reported through an OnCartItemUpdate listener, and
 * only minus changes the item first by lowering its count in place. getView reuses row views
 * through a ViewHolder kept as the view's tag, so every per-row setting is set again on each call.
 * Padding rows from isFakeRow show empty. A product whose id matches a fixed hash is handled as a
 * catalog: priced in EUR and deletable, but its count and name can't be used.
 */
package com.daltezo.org.cart;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.dialogs.ItemDetailDialog;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.Product;
import com.daltezo.org.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class CartAdapter extends ArrayAdapter<CartItem> {

	/**
	 * Used only to build the detail dialog opened from a product name.
	 */
	private PearlDatabaseHelper databaseHelper;
	
	/**
	 * Holds only the most recently opened detail dialog, so closeItemDetailDialog can dismiss it;
	 * each name click replaces it.
	 */
	private ItemDetailDialog itemDetailDialog;
	
	private Activity activity;
	
	/**
	 * May be null; every click handler checks it first, so taps then do nothing.
	 */
	private OnCartItemUpdate onCartItemUpdate;

	/**
	 * Shared by every row: a small placeholder while loading, for an empty URL and on failure,
	 * disk caching, exact scaling and corners of radius 5.
	 */
	private DisplayImageOptions options;
	
	/**
	 * One ImageLoader singleton shared by all instances of this adapter.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	public CartAdapter(Activity context, int textViewResourceId,
			List<CartItem> objects, PearlDatabaseHelper databaseHelper, OnCartItemUpdate onCartItemUpdate) {
		super(context, textViewResourceId, objects);
		this.activity = context;
		this.databaseHelper = databaseHelper;
		this.onCartItemUpdate = onCartItemUpdate;
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.img_placeholder_small)
		.showImageOnFail(R.drawable.img_placeholder_small)
		.showImageOnLoading(R.drawable.img_placeholder_small)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true)
		.displayer(new RoundedBitmapDisplayer(5))
		.build();
	}


	/**
	 * Does nothing if no product name has been clicked yet.
	 */
	public void closeItemDetailDialog() {
		if(itemDetailDialog != null) {
			itemDetailDialog.dismiss();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(PearlApplication.getAppContext())
					.inflate(R.layout.cart_item_row, null);

			holder = new ViewHolder();
			holder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
			holder.tvProductName = (TextView) convertView
					.findViewById(R.id.tvProductName);
			holder.tvUnitPrice = (TextView) convertView.findViewById(R.id.tvUnitPrice);
			holder.tvTotalPrice = (TextView) convertView
					.findViewById(R.id.tvTotalPrice);
			holder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
					
			holder.btnMinus = (ImageButton) convertView.findViewById(R.id.btnMinus);
			holder.btnPlus = (ImageButton) convertView.findViewById(R.id.btnPlus);
			holder.btnAction = (ImageButton) convertView.findViewById(R.id.btnAction);
			holder.etCount = (EditText) convertView.findViewById(R.id.etCount);
			
			holder.ivProductImage = (ImageView) convertView.findViewById(R.id.ivProductImage);

			// Stored as the tag so a recycled view skips the lookups above.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CartItem cartItem = getItem(position);
		// Only a normal item's name opens its details; a reused view may still hold another's.
		holder.tvProductName.setOnClickListener(null);
		if(!cartItem.isFakeRow()) {
			// Controls are shown and the count enabled again because a recycled view may come from
			// a padding row or a catalog row that hid or disabled them.
			holder.btnMinus.setVisibility(View.VISIBLE);
			holder.btnPlus.setVisibility(View.VISIBLE);
			holder.etCount.setVisibility(View.VISIBLE);
			holder.etCount.setEnabled(true);
			holder.btnAction.setVisibility(View.VISIBLE);
			
			Product product = cartItem.getProduct();
			
			// A catalog is recognised by its id equalling the MD5 hash of a fixed string. Its
			// currency is then overwritten to EUR on the product object itself, before either
			// price is formatted.
			final boolean isCatalog = Utils.md5("KAT1").equals(product.getId());
			if (isCatalog) {
				product.setCurrency("EUR");
			}
			
			holder.tvNumber.setText(product.getArticleNumber());
			holder.etCount.setText(String.valueOf(cartItem.getCount()));
			holder.tvProductName.setText(product.getName());
			
			// The stored price is the line total, so the unit price is the total divided by the
			// count: 9.98 for 2 gives 4.99. Both figures are rounded half-up to two places only
			// for display, so 4.995 shows as 5.00.
			BigDecimal unitPrice = cartItem.getPrice().divide(new BigDecimal(cartItem.getCount()));
			holder.tvUnitPrice.setText(String.format("%s %s",Utils.getCurrencySymbol(product.getCurrency()), Utils.convertCurrencyFormat(unitPrice.setScale(2, RoundingMode.HALF_UP))));
			holder.tvTotalPrice.setText(String.format("%s %s",Utils.getCurrencySymbol(product.getCurrency()), Utils.convertCurrencyFormat(cartItem.getPrice().setScale(2, RoundingMode.HALF_UP))));
			
			imageLoader.displayImage(cartItem.getProduct().getImageUrl(), holder.ivProductImage, options);

			// Deleting calls deleteCatalog for a catalog and delete otherwise, using the flag
			// captured for this bind.
			holder.btnAction.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onCartItemUpdate != null) {
						if (isCatalog) {
							onCartItemUpdate.deleteCatalog(cartItem);
						} else {
							onCartItemUpdate.delete(cartItem);
						}
					}
				}
			});
			
			// Hiding minus at a count of 1 keeps this row from taking the count to 0; the handler
			// below checks the same bound.
			if(cartItem.getCount() <= 1) {
				holder.btnMinus.setVisibility(View.INVISIBLE);
			}
			
			if (!isCatalog) {
				holder.tvProductName.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						itemDetailDialog = new ItemDetailDialog(activity, databaseHelper, cartItem.getProduct(), true);
						itemDetailDialog.show();
					}
				});

				holder.btnPlus.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if(onCartItemUpdate != null) {
							onCartItemUpdate.addProduct(cartItem);
						}
					}
				});

				holder.btnMinus.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The count is lowered on the shared CartItem before update is called, so
						// the listener gets the new value: 2 becomes 1, and a count of 1 is left
						// unchanged.
						if(cartItem.getCount() > 1) {
							cartItem.setCount(cartItem.getCount() - 1);
							
							if(onCartItemUpdate != null) {
								onCartItemUpdate.update(cartItem);
							}
						}
						
					}
				});
				
			} else {
				// A catalog row keeps its count visible but read-only, hides plus and minus, and
				// its name gets no click handler.
				holder.btnMinus.setVisibility(View.INVISIBLE);
				holder.btnPlus.setVisibility(View.INVISIBLE);
				holder.etCount.setEnabled(false);
			}
			
		} else {
			// Fake rows only pad the list. GONE removes the controls from the layout, and the
			// texts and the image are cleared because the view may have shown an item before.
			holder.btnMinus.setVisibility(View.GONE);
			holder.btnPlus.setVisibility(View.GONE);
			holder.etCount.setVisibility(View.GONE);
			holder.btnAction.setVisibility(View.GONE);
			
			holder.tvNumber.setText("");
			holder.tvProductName.setText("");
			holder.tvUnitPrice.setText("");
			holder.tvTotalPrice.setText("");
			imageLoader.cancelDisplayTask(holder.ivProductImage);
			holder.ivProductImage.setImageDrawable(null);
		}
		
		
		// Positions 0, 2, 4 use list_item_selector and odd positions use even_list_item_selector.
		// This is set on every bind because views move between positions.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_item_selector);
		} else {
			convertView.setBackgroundResource(R.drawable.even_list_item_selector);
		}
		
		return convertView;
	}

	/**
	 * Caches the row's child views, looked up once for each inflated row.
	 */
	static class ViewHolder {
		public TextView tvProductName;
		public TextView tvUnitPrice;
		public TextView tvTotalPrice;
		public TextView tvNumber;
		
		public ImageButton btnMinus;
		public ImageButton btnPlus;
		public ImageButton btnAction;
		
		public ImageView ivProductImage;
		public EditText etCount;
	}

}
