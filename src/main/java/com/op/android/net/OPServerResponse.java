/*
 * Built by OPRequest from the server's text, then passed between screens as a Parcelable in the
 * RESPONSE extra. fromAnswer decides the status, error and operation. Only a FAILD answer carries
 * an error kind, and an answer whose status is missing or unknown is treated like no answer at
 * all. The parcel form writes enums by name, so reading them back needs the same names in the
 * enums.
 */
package com.op.android.net;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.op.android.card.OPBrand;
import com.op.android.card.OPPayType;

/**
 * The payment server's answer to one request. The server answers in form encoding
 * (status=..&error=..&payId=..); see OPRequest.
 */
public class OPServerResponse implements Parcelable {
	private OPActionStatus _status;
	private OPErrorAction _errorStatus;
	private OPPayType _actionType;
	private String _htmlAnswer;
	private String _payId;
	private String _expireDate;
	private String _cardHolder;
	private OPBrand _brand;

	public OPServerResponse(OPActionStatus status, OPErrorAction errorStatus, OPPayType actionType) {
		_status = status;
		_errorStatus = errorStatus;
		_actionType = actionType;
	}

	/**
	 * Reads an answer of the payment server. An answer without a known status counts as
	 * FAILD with CONNECTION_ERROR. The operation named in the answer wins over actionType.
	 */
	public static OPServerResponse fromAnswer(String answer, OPPayType actionType) {
		// Prefixing '?' lets Uri parse the answer as a query whose values come back decoded. For
		// example, status=FAILD&error=AUTHORIZATION_REFUSED gives FAILD with
		// AUTHORIZATION_REFUSED.
		Uri uri = Uri.parse("?" + answer);
		// A missing or unknown operation leaves actionType as it was passed in.
		for (OPPayType t : OPPayType.values()) {
			if (t.name().equals(uri.getQueryParameter("operation"))) {
				actionType = t;
			}
		}
		OPActionStatus status = null;
		for (OPActionStatus s : OPActionStatus.values()) {
			if (s.name().equals(uri.getQueryParameter("status"))) {
				status = s;
			}
		}
		if (status == null) {
			return new OPServerResponse(OPActionStatus.FAILD, OPErrorAction.CONNECTION_ERROR, actionType);
		}
		// An unknown or missing error name becomes CONNECTION_ERROR, so OPRequest hands such an
		// answer to setError.
		OPErrorAction error = (status == OPActionStatus.FAILD) ? OPErrorAction.toErrorAction(uri.getQueryParameter("error")) : null;
		OPServerResponse response = new OPServerResponse(status, error, actionType);
		response._htmlAnswer = uri.getQueryParameter("html");
		response._payId = uri.getQueryParameter("payId");
		response._expireDate = uri.getQueryParameter("expiryDate");
		response._cardHolder = uri.getQueryParameter("cardHolder");
		response._brand = OPBrand.toBrand(uri.getQueryParameter("brand"));
		return response;
	}

	public OPActionStatus getStatus() {
		return _status;
	}

	/**
	 * Null unless the status is FAILD.
	 */
	public OPErrorAction getErrorStatus() {
		return _errorStatus;
	}

	public OPPayType getActionType() {
		return _actionType;
	}

	/**
	 * Base64 of the 3-D Secure page, only with WEB_3D.
	 */
	public String getHtmlAnswer() {
		return _htmlAnswer;
	}

	public void setHtmlAnswer(String htmlAnswer) {
		_htmlAnswer = htmlAnswer;
	}

	public String getPayId() {
		return _payId;
	}

	/**
	 * The card's expiry as MMYY.
	 */
	public String getExpireDate() {
		return _expireDate;
	}

	public String getCardHolder() {
		return _cardHolder;
	}

	public OPBrand getBrand() {
		return _brand;
	}

	@Override
	public String toString() {
		return "OPServerResponse [status=" + _status + ", errorStatus=" + _errorStatus + ", actionType=" + _actionType + ", payId=" + _payId
				+ ", expireDate=" + _expireDate + ", brand=" + _brand + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Enums are written by name, "" for null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the order the Parcel constructor reads them, so changing one side
		// means changing the other.
		dest.writeString(null == _status ? "" : _status.name());
		dest.writeString(null == _errorStatus ? "" : _errorStatus.name());
		dest.writeString(null == _actionType ? "" : _actionType.name());
		dest.writeString(_htmlAnswer);
		dest.writeString(_payId);
		dest.writeString(_expireDate);
		dest.writeString(_cardHolder);
		dest.writeString(null == _brand ? "" : _brand.name());
	}

	private OPServerResponse(Parcel in) {
		String status = in.readString();
		// "" turns back into null. A name that is not in the enum makes valueOf throw.
		_status = status.isEmpty() ? null : OPActionStatus.valueOf(status);
		String error = in.readString();
		_errorStatus = error.isEmpty() ? null : OPErrorAction.valueOf(error);
		String actionType = in.readString();
		_actionType = actionType.isEmpty() ? null : OPPayType.valueOf(actionType);
		// Plain strings are written and read as they are, null included.
		_htmlAnswer = in.readString();
		_payId = in.readString();
		_expireDate = in.readString();
		_cardHolder = in.readString();
		String brand = in.readString();
		_brand = brand.isEmpty() ? null : OPBrand.valueOf(brand);
	}

	public static final Parcelable.Creator<OPServerResponse> CREATOR = new Parcelable.Creator<OPServerResponse>() {
		public OPServerResponse createFromParcel(Parcel in) {
			return new OPServerResponse(in);
		}

		@Override
		public OPServerResponse[] newArray(int size) {
			return new OPServerResponse[size];
		}
	};
}
