/*
 * Shows each Category's title in the platform's one-line list row, reusing recycled rows; nothing
 * but the title is read from an item.
 */
package com.daltezo.org.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daltezo.org.objects.Category;

import java.util.List;

/**
 * Picker rows: one title per category.
 */
public class SingleChooseAdapter extends ArrayAdapter<Category> {

	public SingleChooseAdapter(Context context, List<Category> objects) {
		super(context, android.R.layout.simple_list_item_1, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem must return a non-null Category for the title lookup below; a null title simply
		// leaves the row blank.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent,
					false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
		return convertView;
	}
}
