/*
 * Groups brands into one credit card type and three debit types, one per direct debit brand.
 * Parcels carry the ordinal, so writer and reader must share the same constant order.
 */
package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public enum OPCardType implements Parcelable {
	CreditCard,
	DebitCardDE,
	DebitCardAT,
	DebitCardNL;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(ordinal());
	}

	public static final Parcelable.Creator<OPCardType> CREATOR = new Parcelable.Creator() {
		public OPCardType createFromParcel(Parcel source) {
			return OPCardType.values()[source.readInt()];
		}

		public OPCardType[] newArray(int size) {
			return new OPCardType[size];
		}
	};

	/**
	 * brand must not be null, since a switch on a null enum throws NullPointerException.
	 * MAESTRO_INTERNATIONAL and TELENORPAY fall to the default, which logs an error and returns
	 * null.
	 */
	public static OPCardType getType(OPBrand brand) {
		OPCardType type = null;

		switch (brand) {
		case AMERICAN_EXPRESS:
		case MASTER_CARD:
		case BCMC:
		case MAESTRO:
		case JCB:
		case DINERS_CLUB:
		case VISA:
		case POSTFINANCE:
			type = CreditCard;
			break;
		case DIRECTDEBITS_DE:
			type = DebitCardDE;
			break;
		case DIRECTDEBITS_AT:
			type = DebitCardAT;
			break;
		case DIRECTDEBITS_NL:
			type = DebitCardNL;
			break;
		default:
			Log.e(OPCardType.class.getName(), String.format("For Current brand value (%s) is not set payment type", brand));
			type = null;
			break;
		}

		return type;
	}

}
