/*
 * Builds the card form, ties length validators to the pay button, and on pay writes the fields
 * into the _payData card before sending through the base class. prepareCard must run after the
 * layout is set, because it writes the title and message views, and before the fields are filled.
 * The change watcher is created after filling, so the filled number is its starting value and only
 * later edits count as a change. A failed request re-enables pay and shows the error text.
 */
package com.op.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.op.android.activities.validation.StringLengthValidator;
import com.op.android.activities.validation.UserChangeWatcher;
import com.op.android.activities.validation.ValidationListener;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCardUtils;
import com.op.android.net.OPServerResponse;
import com.op.android.utils.OPUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The card form: number, holder, expiry (MMYY) and CVC, and whether to store the card as an
 * alias. Pay is enabled while every field is valid. When PAY_DATA holds a card of the picked
 * brand, its number, holder and expiry are filled in; a changed number then counts as a new
 * card whose alias is stored.
 */
public class OPCreditCardActivity extends AbstractOPRequestActivity implements ValidationListener {
	/**
	 * Number of expiry years offered, counting the current one.
	 */
	private static final int YEARS = 11;

	private EditText _number, _holder, _cvc;
	private Spinner _month, _year;
	private CheckBox _saveAlias;
	private Button _pay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(OPUtils.getResId(this, OPUtils.resTypes.LAYOUT, "op_credit_card"));
		_number = (EditText) OPUtils.findViewByName(this, "op_card_number");
		_holder = (EditText) OPUtils.findViewByName(this, "op_card_holder");
		_cvc = (EditText) OPUtils.findViewByName(this, "op_cvc");
		_month = (Spinner) OPUtils.findViewByName(this, "op_expiry_month");
		_year = (Spinner) OPUtils.findViewByName(this, "op_expiry_year");
		_saveAlias = (CheckBox) OPUtils.findViewByName(this, "op_save_alias");
		_pay = (Button) OPUtils.findViewByName(this, "op_pay");

		List<String> months = new ArrayList<String>();
		for (int m = 1; m <= 12; m++) {
			months.add(OPCardUtils.getFullMonth(m));
		}
		List<String> years = new ArrayList<String>();
		// Two digits of the year, matching the YY half of MMYY.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR) % 100;
		for (int y = thisYear; y < thisYear + YEARS; y++) {
			// y % 100 wraps the list when it passes 99. Starting at 95, the entries come from
			// 95..99 and then 0..5.
			years.add(OPCardUtils.getFullMonth(y % 100));
		}
		_month.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, months));
		_year.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, years));

		boolean sameCard = prepareCard();
		OPCardPrototype card = _payData.getCard();

		// Allowed lengths are 12 to 19 characters for the number, 2 to 50 for the holder and 3 to
		// 4 for the CVC. Each validator reports to this screen.
		addValidator(_number, new StringLengthValidator(this, 12, 19));
		addValidator(_holder, new StringLengthValidator(this, 2, 50));
		addValidator(_cvc, new StringLengthValidator(this, 3, 4));
		if (sameCard) {
			_number.setText(card.getCardNumber());
			_holder.setText(card.getCardHolder());
			String expiry = card.getExpiryDate();
			// Only a four-character expiry is split. Its first two characters are looked up among
			// the month entries and its last two among the year entries. A year no longer offered
			// falls back to the first entry.
			if (expiry != null && expiry.length() == 4) {
				_month.setSelection(months.indexOf(expiry.substring(0, 2)));
				_year.setSelection(Math.max(0, years.indexOf(expiry.substring(2))));
			}
		}
		// Created after filling, so only the user's own edits to the number count as changed.
		setUserChangedCardNumberWatcher(_number, new UserChangeWatcher(_number.getText().toString()));
		// Pay starts enabled only if the filled or empty fields already pass their validators.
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
		card.setCardNumber(_number.getText().toString().trim());
		card.setCardHolder(_holder.getText().toString().trim());
		// Month text followed by year text gives the MMYY expiry.
		card.setExpiryDate((String) _month.getSelectedItem() + _year.getSelectedItem());
		card.setCVC(_cvc.getText().toString().trim());
		// Disabled so a second tap cannot send again. onRequestFailed turns it back on.
		_pay.setEnabled(false);
		sendFormRequest(_saveAlias.isChecked());
	}

	@Override
	public void validationCouldChanged() {
		// Rechecks every validator whenever any of them reports a change.
		_pay.setEnabled(validatorsOk());
	}

	@Override
	protected void onRequestFailed(OPServerResponse response) {
		// A null response means the 3-D Secure page was left, so no dialog is shown and the form
		// simply stays open.
		_pay.setEnabled(validatorsOk());
		if (response != null) {
			OPUtils.openDialog(response.getErrorStatus().getErrorDescription(this), this);
		}
	}
}
