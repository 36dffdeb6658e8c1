/*
 * Holds one footnote's id and text, read from its JSON object or set by hand; missing keys become
 * empty strings through optString.
 */
package com.daltezo.org.objects;

import org.json.JSONObject;

/**
 * A price footnote of dict/footnotes.json: its id ("1", "2", ...) is the one products name in
 * priceFootnote and salePriceFootnote.
 */
public class FootNote {

    private String id;
    private String text;

    /**
     * Leaves both fields null, unlike the JSON constructor, which gives empty strings.
     */
    public FootNote() {
    }

    public FootNote(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.text = jsonObject.optString("text");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
