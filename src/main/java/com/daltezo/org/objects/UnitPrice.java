/*
 * Parses a base price from JSON into boxed numbers and strings for display; missing keys give 0,
 * empty strings or false, except the unit count, which stays null when absent or JSON null.
 */
package com.daltezo.org.objects;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base price of a product, e.g. "€ 1,99 pro 100 Gramm".
 */
public class UnitPrice implements Serializable {

    private Double pricePerUnit;
    private String unitName;
    private String unitAbbreviation;
    private Double unitCount;
    private boolean shortUnitNamePreferred;
    private String currency;

    public UnitPrice(JSONObject jsonObject) {
        // A missing or non-numeric price becomes 0.0, so a zero price cannot be told apart from an
        // absent one.
        pricePerUnit = jsonObject.optDouble("pricePerUnit", 0);
        unitName = jsonObject.optString("unitName");
        unitAbbreviation = jsonObject.optString("unitAbbreviation");
        // isNull is true for a missing key as well as for JSON null, so getUnitCount returns null
        // in both cases, e.g. for {"unitCount": null}, rather than the NaN that optDouble would
        // give.
        if (!jsonObject.isNull("unitCount")) {
            unitCount = jsonObject.optDouble("unitCount");
        }
        shortUnitNamePreferred = jsonObject.optBoolean("shortUnitNamePreferred");
        currency = jsonObject.optString("currency");
    }

    public Double getPricePerUnit() {
        return pricePerUnit;
    }

    public String getUnitName() {
        return unitName;
    }

    public String getUnitAbbreviation() {
        return unitAbbreviation;
    }

    public Double getUnitCount() {
        return unitCount;
    }

    public boolean isShortUnitNamePreferred() {
        return shortUnitNamePreferred;
    }

    public String getCurrency() {
        return currency;
    }
}
