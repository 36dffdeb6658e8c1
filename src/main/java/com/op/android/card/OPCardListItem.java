/*
 * Describes one selectable payment brand in a list: its brand, the payment type derived from it,
 * and a visibility flag. Items come either from the static factories, which set visible to true
 * and take the type from OPCardType.getType, or from a parcel. The display name and icon are
 * looked up through OPCardUtils on each call. In parcel form the two enums are stored by name,
 * followed by the flag as one byte.
 */
package com.op.android.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class OPCardListItem implements Parcelable {

	private OPBrand mBrand;
	private OPCardType mType;
	private boolean visible;

	@Override
	public String toString() {
		return "OPCardItem [brand=" + mBrand + ", type=" + mType + ", visible=" + visible + "]";
	}

	public boolean isVisible() {
		return visible;
	}

	private OPCardListItem(OPBrand mBrand, OPCardType mType) {
		super();
		this.mBrand = mBrand;
		this.mType = mType;
	}

	private OPCardListItem(OPBrand mBrand, OPCardType mType, Boolean visible) {
		this(mBrand, mType);
		this.visible = visible;
	}

	/**
	 * Gives null for a brand that OPCardUtils has no case for, such as MAESTRO_INTERNATIONAL or
	 * TELENORPAY.
	 */
	public String getName(Context ctx) {
		return OPCardUtils.getBrandName(mBrand, ctx);
	}

	public Drawable getIcon(Context ctx) {
		return OPCardUtils.getBrandLogo(mBrand, ctx);
	}

	public OPCardType getPaymentType() {
		return mType;
	}

	public OPBrand getBrand() {
		return mBrand;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null enum is written as an empty string. readFromParcel turns it back into null
		// because valueOf finds no constant of that name and throws IllegalArgumentException.
		dest.writeString(null == getBrand() ? "" : getBrand().name());
		dest.writeString(null == getPaymentType() ? "" : getPaymentType().name());
		dest.writeByte((byte) (visible ? 1 : 0));
	}

	public static final Parcelable.Creator<OPCardListItem> CREATOR = new Parcelable.Creator<OPCardListItem>() {
		public OPCardListItem createFromParcel(Parcel in) {
			return new OPCardListItem(in);
		}

		@Override
		public OPCardListItem[] newArray(int size) {
			return new OPCardListItem[size];
		}
	};

	/**
	 * Reads the brand, type and flag in the same order writeToParcel writes them; changing one
	 * side without the other shifts every later field.
	 */
	public void readFromParcel(Parcel in) {
		try {
			mBrand = OPBrand.valueOf(in.readString());
		} catch (IllegalArgumentException e) {
			mBrand = null;
		}
		try {
			mType = OPCardType.valueOf(in.readString());
		} catch (IllegalArgumentException e) {
			mType = null;
		}
		visible = in.readByte() == 1;
	}

	public OPCardListItem(Parcel in) {
		readFromParcel(in);
	}

	/*
	 * Static generator
	 */
	public static OPCardListItem createVisaCard() {
		return getCard(OPBrand.VISA);
	}

	public static OPCardListItem createAmericanExpress() {
		return getCard(OPBrand.AMERICAN_EXPRESS);
	}

	public static OPCardListItem createMasterCard() {
		return getCard(OPBrand.MASTER_CARD);
	}

	public static OPCardListItem createDinersClub() {
		return getCard(OPBrand.DINERS_CLUB);
	}

	public static OPCardListItem createMaestro() {
		return getCard(OPBrand.MAESTRO);
	}

	public static OPCardListItem createJcb() {
		return getCard(OPBrand.JCB);
	}

	public static OPCardListItem createPostFinance() {
		return getCard(OPBrand.POSTFINANCE);
	}

	public static OPCardListItem createBcmc() {
		return getCard(OPBrand.BCMC);
	}

	public static OPCardListItem createDirectdebitsDe() {
		return getCard(OPBrand.DIRECTDEBITS_DE);
	}

	public static OPCardListItem createDirectdebitsAt() {
		return getCard(OPBrand.DIRECTDEBITS_AT);
	}

	public static OPCardListItem createDirectdebitsNl() {
		return getCard(OPBrand.DIRECTDEBITS_NL);
	}

	/**
	 * Every factory passes a brand that getType maps, so items built here never have a null type.
	 */
	private static OPCardListItem getCard(OPBrand brand) {
		return new OPCardListItem(brand, OPCardType.getType(brand), true);
	}

}
