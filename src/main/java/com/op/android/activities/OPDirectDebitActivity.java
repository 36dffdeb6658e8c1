/*
 * Builds the bank account form and sends it the same way the card form does: prepareCard, then
 * validators on each field, filling from a stored account of the same brand, and finally a change
 * watcher on the account number. The card's payment type decides the BLZ length and whether that
 * field is shown at all. On pay the fields are written into the _payData card, and a hidden BLZ is
 * sent as null.
 */
package com.op.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.op.android.activities.validation.StringLengthValidator;
import com.op.android.activities.validation.UserChangeWatcher;
import com.op.android.activities.validation.ValidationListener;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCardType;
import com.op.android.net.OPServerResponse;
import com.op.android.utils.OPUtils;

/**
 * The bank account form of a direct debit: account number, BLZ (German: 8 digits, Austrian: 5,
 * none for the Netherlands), holder and the holder's address, and whether to store it as an
 * alias. It works like the card form; the account number and BLZ go out joined.
 */
public class OPDirectDebitActivity extends AbstractOPRequestActivity implements ValidationListener {

	private EditText _account, _blz, _holder, _address, _zip, _city;
	private CheckBox _saveAlias;
	private Button _pay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(OPUtils.getResId(this, OPUtils.resTypes.LAYOUT, "op_direct_debit"));
		_account = (EditText) OPUtils.findViewByName(this, "op_account_number");
		_blz = (EditText) OPUtils.findViewByName(this, "op_blz");
		_holder = (EditText) OPUtils.findViewByName(this, "op_account_holder");
		_address = (EditText) OPUtils.findViewByName(this, "op_address");
		_zip = (EditText) OPUtils.findViewByName(this, "op_zip");
		_city = (EditText) OPUtils.findViewByName(this, "op_city");
		_saveAlias = (CheckBox) OPUtils.findViewByName(this, "op_save_alias");
		_pay = (Button) OPUtils.findViewByName(this, "op_pay");

		boolean sameCard = prepareCard();
		OPCardPrototype card = _payData.getCard();

		// The account number takes 1 to 11 characters.
		addValidator(_account, new StringLengthValidator(this, 1, 11));
		// DebitCardDE needs exactly 8 characters and DebitCardAT exactly 5. Any other type hides
		// the field and adds no validator for it, so the field never blocks pay.
		if (card.getPaymentType() == OPCardType.DebitCardDE) {
			addValidator(_blz, new StringLengthValidator(this, 8, 8));
		} else if (card.getPaymentType() == OPCardType.DebitCardAT) {
			addValidator(_blz, new StringLengthValidator(this, 5, 5));
		} else {
			_blz.setVisibility(View.GONE);
		}
		addValidator(_holder, new StringLengthValidator(this, 2, 50));
		addValidator(_address, new StringLengthValidator(this, 1, 50));
		// The postcode takes 4 to 7 characters, and the address and city up to 50 each.
		addValidator(_zip, new StringLengthValidator(this, 4, 7));
		addValidator(_city, new StringLengthValidator(this, 1, 50));
		if (sameCard) {
			_account.setText(card.getCardNumber());
			// Filled even when hidden, but pay() reads the field only while it is visible.
			_blz.setText(card.getBlz());
			_holder.setText(card.getCardHolder());
			_address.setText(card.getAddress());
			_zip.setText(card.getZip());
			_city.setText(card.getCity());
		}
		// As in the card form, created after filling so that only user edits count.
		setUserChangedCardNumberWatcher(_account, new UserChangeWatcher(_account.getText().toString()));
		_pay.setEnabled(validatorsOk());
		_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}

	private void pay() {
		OPCardPrototype card = _payData.getCard();
		card.setCardNumber(_account.getText().toString().trim());
		// A hidden field gives null, whatever text it holds.
		card.setBlz((_blz.getVisibility() == View.VISIBLE) ? _blz.getText().toString().trim() : null);
		card.setCardHolder(_holder.getText().toString().trim());
		card.setAddress(_address.getText().toString().trim());
		card.setZip(_zip.getText().toString().trim());
		card.setCity(_city.getText().toString().trim());
		// Disabled until onRequestFailed turns it back on, so the form cannot be sent twice.
		_pay.setEnabled(false);
		sendFormRequest(_saveAlias.isChecked());
	}

	@Override
	public void validationCouldChanged() {
		_pay.setEnabled(validatorsOk());
	}

	@Override
	protected void onRequestFailed(OPServerResponse response) {
		// Re-enables pay. An error is shown in a dialog, while a left 3-D Secure page shows
		// nothing.
		_pay.setEnabled(validatorsOk());
		if (response != null) {
			OPUtils.openDialog(response.getErrorStatus().getErrorDescription(this), this);
		}
	}
}
