/*
 * Feeds an autocomplete field from a list the adapter holds itself, not from ArrayAdapter's own
 * items. The filter fetches matches on a worker thread, and publishResults swaps them into
 * resultList on the UI thread before telling the view. setCountryId must be called before typing
 * starts, because the filter reads countryId each time it runs.
 */
package com.daltezo.org.user;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.daltezo.org.utils.manager.ConnectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * City suggestions for an AutoCompleteTextView. The filter asks the server for the cities of the
 * set country that match the typed text; without a country or text it asks nothing.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * getCount and getItem read only this list, so items added through ArrayAdapter's own add
     * methods are not shown.
     */
    private List<String> resultList = new ArrayList<String>();
    private String countryId;

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so the request may block.
                FilterResults filterResults = new FilterResults();
                // A null constraint, as when the field is cleared, becomes a null query, which the
                // check below treats like empty text.
                String query = constraint != null ? constraint.toString() : null;
                // With either part empty the results keep count 0, which publishResults handles
                // the same as no matches.
                if (!TextUtils.isEmpty(countryId) && !TextUtils.isEmpty(query)) {
                    List<String> cities = ConnectionManager.getInstance().getCities(countryId, query);
                    filterResults.values = cities;
                    filterResults.count = cities.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    resultList = (List<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    // A count of 0 only invalidates the view; resultList keeps its previous
                    // contents.
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
