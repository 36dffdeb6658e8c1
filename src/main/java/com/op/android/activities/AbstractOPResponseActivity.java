/*
 * Serves as the base for the payment screens. It collects input validators and an optional watcher
 * on the card-number field, and applies an OPTextStyle to text views. It also records whether the
 * current pay data uses an alias that fits the brand and type chosen on the earlier screen.
 * savePaymentAliasState must run first; then getPaymentTypeForRequest can use that state to pick
 * the pay type sent to the server. Subclasses receive server results through setResponse and
 * setError.
 */
package com.op.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.op.android.activities.validation.InputValidator;
import com.op.android.activities.validation.StringLengthValidator;
import com.op.android.activities.validation.UserChangeWatcher;
import com.op.android.card.OPBrand;
import com.op.android.card.OPCardType;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.net.OPServerResponse;
import com.op.android.utils.OPConstants;
import com.op.android.utils.OPTextStyle;
import com.op.android.utils.OPUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOPResponseActivity extends Activity {
	static final String TAG = AbstractOPResponseActivity.class.getName();
	/**
	 * Filled only through addValidator. validatorsOk checks the entries in the order they were
	 * added.
	 */
	private List<InputValidator> _validatorList = new ArrayList<InputValidator>();
	private UserChangeWatcher _userChangedCardNumberWatcher;
	private boolean _usePayData;
	private boolean _isPaymentWithAlias;

	public abstract void setResponse(OPServerResponse response);
	public abstract void setError(OPServerResponse response);
	
	/**
	 * Marks the view at once with the invalid-input drawable, which is null unless a subclass
	 * overrides getImageInvalidInput, so a field that starts invalid shows it before any typing.
	 * After that the validator re-checks on each text change as a listener.
	 */
	protected void addValidator(TextView view, StringLengthValidator validator) {
		validator.markIfNotValid(view, getImageInvalidInput());
		view.addTextChangedListener(validator);
		_validatorList.add(validator);
	}

	/**
	 * Stops at the first invalid validator. With no validators registered it returns true.
	 */
	protected boolean validatorsOk() {
		for(InputValidator iv : _validatorList) {
			if (iv.isValid() == false) {
				Log.d(TAG, "validator: valid is false.");
				return false;
			}
		}
		Log.d(TAG, "validator: all are true.");
		return true;
	}

	protected UserChangeWatcher getUserChangedCardNumberWatcher() {
		return _userChangedCardNumberWatcher;
	}

	protected void setUserChangedCardNumberWatcher(TextView view, UserChangeWatcher watcher) {
		view.addTextChangedListener(watcher);
		_userChangedCardNumberWatcher = watcher;
	}

	/**
	 * Returns false when no watcher has been set, so a screen without the watcher never counts as
	 * user-changed.
	 */
	protected boolean userChangedCardNumber() {
		return _userChangedCardNumberWatcher != null && _userChangedCardNumberWatcher.isValueChangedFromInitialValue();
	}

	/**
	 * override this to set an invalid hint
	 */
	protected Drawable getImageInvalidInput() {
		return null;
	}

	/**
	 * Uses the same "key_charset" key that getCharset reads from this activity's own intent, so a
	 * charset passes along from screen to screen.
	 */
	protected void setCharset(Intent intent, String charset) {
		if (intent != null) {
			intent.putExtra("key_charset", charset);
		}
	}

	public String getCharset() {
		return getIntent().getStringExtra("key_charset");
	}

	/**
	 * Here the typeface is set by its name string. Bold and italic are then applied on top of the
	 * current typeface; the shadow always has radius 1 and is black.
	 */
	protected void setTextStyle(OPFontTextView textView, OPTextStyle style) {
		textView.setTextSize(style.getTextSize());
		textView.setTextColor(style.getColor());
		if(style.isShadow()) {
			textView.setShadowLayer(1.0f,
				                    style.getDx_shadow(),
				                    style.getDy_shadow(), Color.BLACK);
		}
		if(!TextUtils.isEmpty(style.getTypeface()))
			textView.setTypeface(style.getTypeface());
		if(style.isBold() && style.isItalic())
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
		else {
			if(style.isBold())
				textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
			if(style.isItalic())
				textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
		}
	}
	
	/**
	 * Reads the font through OPFontTextView.readFont and sets it together with one combined style.
	 * Bold plus italic gives BOLD_ITALIC, bold alone BOLD, italic alone ITALIC, and neither gives
	 * NORMAL. When the style names no font, the typeface passed is null.
	 */
	protected void setTextStyle(EditText text, OPTextStyle style) {
		text.setTextSize(style.getTextSize());
		text.setTextColor(style.getColor());
		if(style.isShadow()) {
			text.setShadowLayer(1.0f,
				                    style.getDx_shadow(),
				                    style.getDy_shadow(), Color.BLACK);
		}
		Typeface typeface =null;
		if(!TextUtils.isEmpty(style.getTypeface()))
			typeface=OPFontTextView.readFont(this, style.getTypeface());
		int typefaceStyle=Typeface.NORMAL;
		if(style.isBold() && style.isItalic())
			typefaceStyle=Typeface.BOLD_ITALIC;
		else {
			if(style.isBold())
				typefaceStyle=Typeface.BOLD;
			if(style.isItalic())
				typefaceStyle=Typeface.ITALIC;
		}
		text.setTypeface(typeface, typefaceStyle);
	}

	
	/**
	 * Resets both flags on every call. An alias that is null or only whitespace counts as no
	 * alias. For example, alias "x" with card VISA/CreditCard and the same selection gives
	 * _usePayData true. With a different selected brand, _usePayData stays false and the card's
	 * brand is overwritten with the selected one, which may be null.
	 */
	protected void savePaymentAliasState(OPPayData payData) {
		_isPaymentWithAlias = false;
		_usePayData = false;
		if(payData != null && payData.getCard() != null && payData.getCard().getAlias() != null && payData.getCard().getAlias().trim().length() > 0) {
			_isPaymentWithAlias = true;

			OPBrand selectedBrand = getSelectedBrand();
			OPCardType selectedType = getSelectedPaymentType();
			if(selectedBrand != null &&
			   selectedType  != null) {
				_usePayData = (payData.getCard().getBrand() == selectedBrand)
						   && (payData.getCard().getPaymentType() == selectedType);
			}
			if (!_usePayData) {
				payData.getCard().setBrand(selectedBrand);
			}
		}

	}

	/**
	 * Reads the value that OPActivity.getIntentForPaymentDetails puts under this key. It is null
	 * when the intent lacks it.
	 */
	protected OPCardType getSelectedPaymentType() {
		return (OPCardType) OPUtils.getParcelableFromIntent(getIntent(), OPConstants.PAYMENT_SELECTION_TYPE);
	}

	protected OPBrand getSelectedBrand() {
		return (OPBrand) OPUtils.getParcelableFromIntent(getIntent(), OPConstants.PAYMENT_SELECTION_BRAND);
	}

	protected boolean usePayData() {
		return _usePayData;
	}

	protected boolean isPaymentWithAlias() {
		return _isPaymentWithAlias;
	}

	/**
	 * Depends on savePaymentAliasState having run. NewAlias is kept as is. A POSTFINANCE card
	 * always gets NewPaymentWithSaveAlias. Without an alias, the save-alias checkbox picks between
	 * NewPaymentWithSaveAlias and NewPayment. Otherwise the result is PaymentWithAlias. For
	 * example, VISA, no alias and an unchecked box give NewPayment.
	 */
	protected OPPayType getPaymentTypeForRequest(OPPayData payData, boolean userCheckedSaveAlias) {
		OPPayType retval = payData.getPayType();
		if (payData.getPayType() != OPPayType.NewAlias) {
			if (paymethodRequiresAliasGateway(payData)) {
				retval = OPPayType.NewPaymentWithSaveAlias;
			} else if (!isPaymentWithAlias()) {
				if (userCheckedSaveAlias) {
					retval = OPPayType.NewPaymentWithSaveAlias;
				} else {
					retval = OPPayType.NewPayment;
				}
			} else {
				retval = OPPayType.PaymentWithAlias;
			}
		}
		return retval;
	}

	private boolean paymethodRequiresAliasGateway(OPPayData payData) {
		return (payData.getCard().getBrand() == OPBrand.POSTFINANCE);
	}
}
