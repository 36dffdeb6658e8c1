/*
 * Bundles what one payment request needs: an optional OPCardPrototype, an integer amount, an order
 * id, a currency and an OPPayType. The card travels as a nested Parcelable, while the pay type is
 * stored by its constant name.
 */
package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;

public class OPPayData implements Parcelable {
	public OPPayData() {
	}

	public OPPayData(Parcel in) {
		readFromParcel(in);
	}

	private OPCardPrototype card = null;

	public OPCardPrototype getCard() {
		return card;
	}

	public void setCard(OPCardPrototype card) {
		this.card = card;
	}

	private int amount;

	public int getAmount() {
		return amount;
	}

	/**
	 * Plain decimal form of the stored integer with no formatting, so 1250 gives "1250".
	 */
	public String getAmountString() {
		return Integer.toString(amount);
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	private String orderId = null;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String payment_id) {
		this.orderId = payment_id;
	}

	private String currency = null;

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	private OPPayType payType = null;

	public OPPayType getPayType() {
		return payType;
	}

	public void setPayType(OPPayType payType) {
		this.payType = payType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The card goes first as a nested Parcelable; a null card is written as null and read back
		// as null.
		dest.writeParcelable(card, flags);

		dest.writeInt(getAmount());
		dest.writeString(getOrderId());
		dest.writeString(getCurrency());

		// A null pay type becomes an empty string, which readFromParcel cannot match to a constant
		// and so turns back into null.
		dest.writeString(null == getPayType() ? "" : getPayType().name());

	}

	public static final Parcelable.Creator<OPPayData> CREATOR = new Parcelable.Creator<OPPayData>() {
		public OPPayData createFromParcel(Parcel in) {
			return new OPPayData(in);
		}

		@Override
		public OPPayData[] newArray(int size) {
			return new OPPayData[size];
		}
	};

	public void readFromParcel(Parcel in) {
		// Passing OPCardPrototype's class loader lets readParcelable find its CREATOR. The
		// remaining reads follow the write order: amount, order id, currency, pay type.
		card = in.readParcelable(OPCardPrototype.class.getClassLoader());

		setAmount(in.readInt());
		setOrderId(in.readString());
		setCurrency(in.readString());

		try {
			setPayType(OPPayType.valueOf(in.readString()));
		} catch (IllegalArgumentException e) {
			setPayType(null);
		}
	}

	@Override
	public String toString() {
		return "OPPayData [card=" + card + ", amount=" + amount + ", orderId=" + orderId + ", currency=" + currency + ", actionType=" + payType + "]";
	}

}
