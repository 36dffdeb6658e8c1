/*
 * Lists countries in the platform's single-choice row, with each flag as a left drawable beside
 * the name, and checks the row whose position equals the index given at construction.
 */
package com.daltezo.org.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.daltezo.org.objects.orderwizard.Country;

import java.util.List;

/**
 * Country picker rows: flag and name, with the current country checked.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

	/**
	 * A list position, not a country id; a value outside 0 to count-1, such as -1, leaves every
	 * row unchecked.
	 */
	private final int current;

	public CountryAdapter(Context context, List<Country> objects, int current) {
		super(context, android.R.layout.simple_list_item_single_choice, objects);
		this.current = current;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					android.R.layout.simple_list_item_single_choice, parent, false);
		}
		CheckedTextView row = (CheckedTextView) convertView.findViewById(android.R.id.text1);
		Country country = getItem(position);
		row.setText(country.getName());
		// A resource id of 0 puts no drawable on that side, so a country without a flag shows only
		// its name.
		row.setCompoundDrawablesWithIntrinsicBounds(country.getResourceId(), 0, 0, 0);
		row.setChecked(position == current);
		return convertView;
	}
}
