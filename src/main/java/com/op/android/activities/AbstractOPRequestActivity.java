/*
 * Runs one payment request for a screen and turns its outcome into that screen's result. onCreate
 * copies PAY_DATA so the form can fill it without touching the caller's extra, keeps CREDENTIALS,
 * and presets a cancel result so that leaving early still hands both back. sendRequest passes them
 * to OPRequest, which later calls setResponse or setError on the main thread. WEB_3D opens
 * OPWebflowActivity, whose result comes back through onActivityResult and into setResponse again.
 * OK, a refusal and an uncertain payment finish with RESULT_OK, and every other failure goes to
 * the subclass's onRequestFailed.
 */
package com.op.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.op.android.card.OPBrand;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCardUtils;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.net.OPErrorAction;
import com.op.android.net.OPRequest;
import com.op.android.net.OPServerResponse;
import com.op.android.utils.OPUtils;

/**
 * Base of the screens that send a request to the payment server. Every result carries PAY_DATA
 * and CREDENTIALS as they came in; RESULT_OK also carries RESPONSE, as OPActivity reads them.
 * A refused or uncertain payment is handed back like a success, with its FAILD response.
 */
public abstract class AbstractOPRequestActivity extends AbstractOPResponseActivity {
	/**
	 * Request code under which OPWebflowActivity is started.
	 */
	private static final int ACTIVITY_3D_SEC = 3245;

	/**
	 * A copy of the PAY_DATA extra, which the screen may fill in.
	 */
	protected OPPayData _payData;
	protected OPCredentials _credentials;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The copy lets the form write into _payData while resultIntent still returns the PAY_DATA
		// the caller sent.
		_payData = copy((OPPayData) OPUtils.getParcelableFromIntent(getIntent(), "PAY_DATA"));
		_credentials = (OPCredentials) OPUtils.getParcelableFromIntent(getIntent(), "CREDENTIALS");
		// Preset so that back, or any finish before an answer, reports RESULT_CANCELED with the
		// original PAY_DATA and CREDENTIALS.
		setResult(RESULT_CANCELED, resultIntent(null));
	}

	private static OPPayData copy(OPPayData payData) {
		// Deep copy by writing to a Parcel and reading it back. The position must be reset to 0
		// before reading, and the parcel is recycled afterwards. A null pay data comes back as
		// null.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(payData, 0);
		parcel.setDataPosition(0);
		OPPayData out = parcel.readParcelable(OPPayData.class.getClassLoader());
		parcel.recycle();
		return out;
	}

	protected void sendRequest(OPPayType operation) {
		// OPRequest treats a null charset as UTF-8.
		OPRequest.send(this, _payData, _credentials, operation, getCharset());
	}

	/**
	 * For the card and account forms: puts the chosen brand on the pay data's card (a new card if
	 * there is none), shows the brand as the title and any startup message, and tells whether the
	 * card already had that brand, so that its stored fields may fill the form.
	 */
	protected boolean prepareCard() {
		OPCardPrototype card = _payData.getCard();
		OPBrand selected = getSelectedBrand();
		if (card == null) {
			card = new OPCardPrototype();
			_payData.setCard(card);
		}
		// With no brand picked, the card keeps its own brand, so sameCard comes out true.
		if (selected == null) {
			selected = card.getBrand();
		}
		// A card stored with brand A and brand A picked gives true, so the form is filled from it.
		// Brand B picked gives false, and the form starts empty.
		boolean sameCard = card.getBrand() == selected;
		// Called while the card still has the brand it came in with, before setBrand changes it.
		savePaymentAliasState(_payData);
		card.setBrand(selected);
		((TextView) OPUtils.findViewByName(this, "op_title")).setText(OPCardUtils.getBrandName(selected, this));
		String startupMsg = getIntent().getStringExtra("STARTUP_MSG");
		if (startupMsg != null) {
			TextView msg = (TextView) OPUtils.findViewByName(this, "op_startup_msg");
			msg.setText(startupMsg);
			msg.setVisibility(View.VISIBLE);
		}
		return sameCard;
	}

	/**
	 * Sends the filled-in form; a stored alias whose number the user changed is paid as a new
	 * card that is saved again.
	 */
	protected void sendFormRequest(boolean saveAlias) {
		// Only a PaymentWithAlias result is ever switched, and only when the watched number field
		// differs from the value it was filled with.
		OPPayType operation = getPaymentTypeForRequest(_payData, saveAlias);
		if (operation == OPPayType.PaymentWithAlias && userChangedCardNumber()) {
			operation = OPPayType.NewPaymentWithSaveAlias;
		}
		sendRequest(operation);
	}

	/**
	 * A request ended with nothing to hand back: response is an error other than a refusal,
	 * or null when the 3-D Secure page was left.
	 */
	protected abstract void onRequestFailed(OPServerResponse response);

	@Override
	public void setResponse(OPServerResponse response) {
		// Runs on the main thread, either from OPRequest or from onActivityResult after the 3-D
		// Secure page.
		switch (response.getStatus()) {
		case OK:
			finishWithResponse(response);
			break;
		case WEB_3D: {
			Intent intent = new Intent(this, OPWebflowActivity.class);
			// The server sends the page as Base64, and OPWebflowActivity gets it already decoded.
			intent.putExtra("HTML", OPUtils.decodeBase64(response.getHtmlAnswer()));
			startActivityForResult(intent, ACTIVITY_3D_SEC);
			break;
		}
		case FAILD:
			// A refusal or an uncertain payment is still a payment outcome, so the caller gets it
			// as RESULT_OK to show. Other errors keep this screen open.
			if (response.getErrorStatus() == OPErrorAction.AUTHORIZATION_REFUSED || response.getErrorStatus() == OPErrorAction.AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN) {
				finishWithResponse(response);
			} else {
				onRequestFailed(response);
			}
			break;
		}
	}

	@Override
	public void setError(OPServerResponse response) {
		// Only reached with CONNECTION_ERROR, which never finishes the screen here. The subclass
		// decides what to do.
		onRequestFailed(response);
	}

	/**
	 * The end of the 3-D Secure page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OPWebflowActivity returns RESULT_OK only together with RESPONSE. Back on the page gives
		// RESULT_CANCELED, which arrives here as onRequestFailed(null).
		if (resultCode == RESULT_OK) {
			setResponse((OPServerResponse) OPUtils.getParcelableFromIntent(data, "RESPONSE"));
		} else {
			onRequestFailed(null);
		}
	}

	protected void finishWithResponse(OPServerResponse response) {
		// Replaces the cancel result preset in onCreate.
		setResult(RESULT_OK, resultIntent(response));
		finish();
	}

	private Intent resultIntent(OPServerResponse response) {
		Intent intent = new Intent();
		// PAY_DATA is read again from the intent, so the form's edits to _payData are not
		// returned.
		intent.putExtra("PAY_DATA", OPUtils.getParcelableFromIntent(getIntent(), "PAY_DATA"));
		intent.putExtra("CREDENTIALS", _credentials);
		if (response != null) {
			intent.putExtra("RESPONSE", response);
		}
		return intent;
	}
}
