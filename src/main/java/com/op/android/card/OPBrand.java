package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels itself by ordinal, so reordering or inserting constants changes what stored or in-flight
 * parcels decode to.
 */
public enum OPBrand implements Parcelable {
	AMERICAN_EXPRESS,
	VISA,
	DINERS_CLUB,
	MASTER_CARD,
	JCB,
	MAESTRO,
	BCMC,
	POSTFINANCE,
	DIRECTDEBITS_DE,
	DIRECTDEBITS_AT,
	DIRECTDEBITS_NL,
	MAESTRO_INTERNATIONAL,
	TELENORPAY;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(ordinal());

	}

	public static final Parcelable.Creator<OPBrand> CREATOR = new Parcelable.Creator() {
		public OPBrand createFromParcel(Parcel source) {
			// An index outside values() throws ArrayIndexOutOfBoundsException.
			return OPBrand.values()[source.readInt()];
		}

		public OPBrand[] newArray(int size) {
			return new OPBrand[size];
		}
	};

	/**
	 * Matches against each constant's toString() ignoring case, after turning every '+' into a
	 * space and every space between words into the constants' underscore. It returns null for a
	 * null value or no match.
	 */
	public static OPBrand toBrand(String value) {
		if (null != value) {
			if (value.indexOf('+') != -1) {
				value = value.replace("+", " ");
			}
			for (OPBrand brand : values()) {
				if (value.replace(' ', '_').equalsIgnoreCase(brand.toString())) {
					return brand;
				}
			}
		}
		return null;
	}

}
