/*
 * Binds cart items to read-only rows for the order summary: article number, count as text, name,
 * unit and line prices in the product's currency, and an image. Rows are reused through a
 * ViewHolder kept as the view's tag. Padding rows from isFakeRow get blank texts, and the row
 * background alternates by position.
 */
package com.daltezo.org.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class CartDetailAdapter extends ArrayAdapter<CartItem> {
	/**
	 * Built once per adapter: a small placeholder while loading, for an empty URL and on failure,
	 * disk caching, exact scaling and rounded corners of radius 5.
	 */
	private DisplayImageOptions options;
	
	/**
	 * A single ImageLoader singleton shared by all instances.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	public CartDetailAdapter(Context context, int textViewResourceId,
			List<CartItem> objects) {
		super(context, textViewResourceId, objects);
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.img_placeholder_small)
		.showImageOnFail(R.drawable.img_placeholder_small)
		.showImageOnLoading(R.drawable.img_placeholder_small)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true)
		.displayer(new RoundedBitmapDisplayer(5))
		.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(PearlApplication.getAppContext())
					.inflate(R.layout.cart_item_row_detail, null);

			holder = new ViewHolder();
			holder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
			holder.tvProductName = (TextView) convertView
					.findViewById(R.id.tvProductName);
			holder.tvUnitPrice = (TextView) convertView.findViewById(R.id.tvUnitPrice);
			holder.tvTotalPrice = (TextView) convertView
					.findViewById(R.id.tvTotalPrice);
			holder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
					
			
			holder.tvProductCount = (TextView) convertView.findViewById(R.id.tvProductCount);
			
			holder.ivProductImage = (ImageView) convertView.findViewById(R.id.ivProductImage);

			// Kept as the tag so recycled views skip the lookups above.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CartItem cartItem = getItem(position);
		if(!cartItem.isFakeRow()) {
			holder.tvNumber.setText(cartItem.getProduct().getArticleNumber());
			holder.tvProductCount.setText(String.valueOf(cartItem.getCount()));
			holder.tvProductName.setText(cartItem.getProduct().getName());
			
			// The unit price is the line total divided by the count: 7.50 for 3 gives 2.50. Both
			// prices are rounded half-up to two decimals only when displayed.
			BigDecimal unitPrice = cartItem.getPrice().divide(new BigDecimal(cartItem.getCount()));
			holder.tvUnitPrice.setText(String.format("%s %s",Utils.getCurrencySymbol(cartItem.getProduct().getCurrency()), Utils.convertCurrencyFormat(unitPrice.setScale(2, RoundingMode.HALF_UP))));
			holder.tvTotalPrice.setText(String.format("%s %s",Utils.getCurrencySymbol(cartItem.getProduct().getCurrency()), Utils.convertCurrencyFormat(cartItem.getPrice().setScale(2, RoundingMode.HALF_UP))));
			
			imageLoader.displayImage(cartItem.getProduct().getImageUrl(), holder.ivProductImage, options);
		} else {
			// A padding row clears the texts that a recycled view may still show from an earlier
			// item.
			holder.tvProductCount.setText("");
			holder.tvNumber.setText("");
			holder.tvProductName.setText("");
			holder.tvUnitPrice.setText("");
			holder.tvTotalPrice.setText("");
		}
		
		
		// Even positions use list_item_selector and odd ones use even_list_item_selector, set
		// again on each bind because views move between positions.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_item_selector);
		} else {
			convertView.setBackgroundResource(R.drawable.even_list_item_selector);
		}
		
		return convertView;
	}

	/**
	 * Holds the row's child views, found once when the row is inflated.
	 */
	static class ViewHolder {
		public TextView tvProductName;
		public TextView tvUnitPrice;
		public TextView tvTotalPrice;
		public TextView tvNumber;
		
		public TextView tvProductCount;
		
		public ImageView ivProductImage;
	}

}
