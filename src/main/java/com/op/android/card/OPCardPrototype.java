/*
 * Holds the card or account data for one payment and carries it across parcels: brand, number,
 * holder, alias, CVC, expiry date, Blz, address, zip and city. The payment type is derived from
 * the brand rather than set on its own. The setters for number, holder, alias, CVC and expiry
 * ignore null and empty input. As a result, readFromParcel leaves those fields as they were when
 * the parcel holds no value for them.
 */
package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.op.android.utils.OPConstants;

/**
 * Card data class Used to transfer card data to and from your activity
 * 
 */
public class OPCardPrototype implements Parcelable {
	private static final String TAG = OPCardPrototype.class.getName();

	/**
	 * Set by setBrand and readFromParcel, but getPaymentType and writeToParcel ignore it and
	 * recompute the type from mBrand on each call.
	 */
	private OPCardType mPaymentType;
	private String mAlias;

	private OPBrand mBrand;

	private String mCardNumber;
	private String mCardHolder;
	private String mCVC;
	private String mExpiryDate;

	private String mBlz, mAddress, mZip, mCity;

	public String getBlz() {
		return mBlz;
	}

	public void setBlz(String blz) {
		this.mBlz = blz;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String zip) {
		this.mZip = zip;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

	public OPCardPrototype() {
	}

	public OPCardPrototype(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAlias() {
		return mAlias;
	}

	public OPBrand getBrand() {
		return mBrand;
	}

	public String getCardHolder() {
		return mCardHolder;
	}

	public String getCardNumber() {
		return mCardNumber;
	}

	public String getCatenatedCardNumber() {
		// Adds OPConstants.BLZ_SEPARATOR and the Blz only when the Blz is non-empty. Number "123"
		// with Blz "456" gives "123" + separator + "456", while a null or empty Blz gives "123"
		// alone.
		return (getBlz() != null && getBlz().length() > 0) ? getCardNumber() + OPConstants.BLZ_SEPARATOR + getBlz() : getCardNumber();
	}

	public String getCVC() {
		return mCVC;
	}

	public String getExpiryDate() {
		return mExpiryDate;
	}

	public OPCardType getPaymentType() {
		return OPCardType.getType(mBrand);
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them: brand, number, holder,
	 * alias, CVC, expiry, type, Blz, address, zip, city.
	 */
	public void readFromParcel(Parcel in) {

		try {
			mBrand = OPBrand.valueOf(in.readString());
		} catch (IllegalArgumentException x) {
			x.printStackTrace();
			mBrand = null;
		}
		setCardNumber(in.readString());
		setCardHolder(in.readString());
		setAlias(in.readString());
		setCVC(in.readString());
		setExpiryDate(in.readString());
		try {
			mPaymentType = OPCardType.valueOf(in.readString());
		} catch (IllegalArgumentException x) {
			x.printStackTrace();
			mPaymentType = null;
		}
		this.setBlz(in.readString());
		this.setAddress(in.readString());
		this.setZip(in.readString());
		this.setCity(in.readString());

	}

	@Override
	public String toString() {
		return "OPCardPrototype [mPaymentType=" + mPaymentType + ", mAlias=" + mAlias + ", mBrand=" + mBrand + ", mCardNumber=" + mCardNumber
				+ ", mCardHolder=" + mCardHolder + ", mCVC=" + mCVC + ", mExpiryDate=" + mExpiryDate + ", mBlz=" + mBlz + ", mAddress=" + mAddress + ", mZip="
				+ mZip + ", mCity=" + mCity + "]";
	}

	public void setAlias(String alias) {
		// Null or empty input keeps the current alias, so once set, an alias cannot be cleared
		// through this setter.
		if (null != alias && !alias.equals("")) {
			mAlias = alias;
		}
	}

	public void setBrand(OPBrand mBrand) {
		this.mBrand = mBrand;
		this.mPaymentType = OPCardType.getType(mBrand);
	}

	public void setCardHolder(String cardHolder) {
		if (null != cardHolder && !cardHolder.equals("")) {
			mCardHolder = cardHolder;
		}
	}

	public void setCardNumber(String cardNumber) {
		if (null != cardNumber && !cardNumber.equals("")) {
			mCardNumber = cardNumber;
		}
	}

	public void setCVC(String cvc) {
		if (null != cvc && !cvc.equals("")) {
			mCVC = cvc;
		}
	}

	public void setExpiryDate(String expiryDate) {
		if (null != expiryDate && !expiryDate.equals("")) {
			mExpiryDate = expiryDate;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(null == getBrand() ? "" : getBrand().name());
		dest.writeString(getCardNumber());
		dest.writeString(getCardHolder());
		dest.writeString(getAlias());
		dest.writeString(getCVC());
		dest.writeString(getExpiryDate());
		// The brand is checked first because getPaymentType passes it to a switch, and a switch on
		// a null enum throws NullPointerException. A null brand is written as an empty string here
		// and read back as null.
		dest.writeString(null == getBrand() ? "" : getPaymentType().name());
		dest.writeString(this.getBlz());
		dest.writeString(this.getAddress());
		dest.writeString(this.getZip());
		dest.writeString(this.getCity());

	}

	public static final Parcelable.Creator<OPCardPrototype> CREATOR = new Parcelable.Creator<OPCardPrototype>() {
		public OPCardPrototype createFromParcel(Parcel in) {
			return new OPCardPrototype(in);
		}

		@Override
		public OPCardPrototype[] newArray(int size) {
			return new OPCardPrototype[size];
		}
	};
}
