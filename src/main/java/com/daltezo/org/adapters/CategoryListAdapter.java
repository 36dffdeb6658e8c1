/*
 * Binds Category items to rows of a layout chosen by the caller, reusing recycled views. Each bind
 * resets the title, the main image and the small image, so a recycled row keeps nothing from its
 * previous item.
 */
package com.daltezo.org.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.daltezo.org.R;
import com.daltezo.org.objects.Category;
import com.daltezo.org.utils.Utils;

import java.util.List;

/**
 * Items of the home screen rows (categories, brands, channels, services). Each item shows its
 * title, its fixed image or the image behind its icon URL, and the small image of a channel.
 */
public class CategoryListAdapter extends ArrayAdapter<Category> {

	private final int layout;

	private final boolean mainCategory;

	/**
	 * mainCategory is true for the category row, whose titles use the font of the row labels.
	 */
	public CategoryListAdapter(Context context, int layout, List<Category> objects, boolean mainCategory) {
		super(context, layout, objects);
		this.layout = layout;
		this.mainCategory = mainCategory;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tvItemTitle);
		ImageView ivImage = (ImageView) convertView.findViewById(R.id.ivItemImage);
		ImageView ivSmallImage = (ImageView) convertView.findViewById(R.id.ivItemSmallImage);

		Category category = getItem(position);
		tvTitle.setText(category.getTitle());
		// An empty or null title hides the text view, so it takes no space in the row.
		tvTitle.setVisibility(TextUtils.isEmpty(category.getTitle()) ? View.GONE : View.VISIBLE);
		if (mainCategory) {
			// The flag is fixed per adapter, so either every row of this adapter gets this font or
			// none does.
			Utils.setTextViewFont(getContext(), 2, tvTitle);
		}

		// A fixed image is shown at once; an icon URL replaces it when loaded.
		if (category.getImageResource() != 0) {
			ivImage.setImageResource(category.getImageResource());
		} else {
			// Clearing the drawable keeps a recycled row from showing the previous item's image
			// when this item has neither a fixed image nor a URL.
			ivImage.setImageDrawable(null);
		}
		if (!TextUtils.isEmpty(category.getBigIconUrl())) {
			// The fixed image serves as placeholder while loading and on failure; these options
			// cache on disk but, unlike the application defaults, not in memory, since builder
			// options start with every cache off.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(category.getImageResource())
					.showImageOnFail(category.getImageResource())
					.cacheOnDisk(true).build();
			ImageLoader.getInstance().displayImage(category.getBigIconUrl(), ivImage, options);
		}

		// Only some layouts contain the small image view; for the others findViewById returns null
		// and this part is skipped.
		if (ivSmallImage != null) {
			// 0 means no small image; the view is hidden so a recycled row does not keep showing
			// another item's image.
			if (category.getSmallImageResource() != 0) {
				ivSmallImage.setImageResource(category.getSmallImageResource());
				ivSmallImage.setVisibility(View.VISIBLE);
			} else {
				ivSmallImage.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
}
