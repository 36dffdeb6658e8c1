/*
 * Lists four pay types. Its creator maps an ordinal back to a constant, whereas OPPayData parcels
 * the pay type by constant name.
 */
package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;

public enum OPPayType {
	NewPayment,
	NewPaymentWithSaveAlias,
	PaymentWithAlias,
	NewAlias;

	static final Parcelable.Creator<OPPayType> CREATOR = new Parcelable.Creator<OPPayType>() {
		public OPPayType createFromParcel(Parcel source) {
			return OPPayType.values()[source.readInt()];
		}

		@Override
		public OPPayType[] newArray(int size) {
			return new OPPayType[size];
		}
	};
}
