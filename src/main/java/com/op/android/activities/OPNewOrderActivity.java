/*
 * Lets the user choose a pay method and hands the form itself to OPCreditCardActivity or
 * OPDirectDebitActivity. onCreate presets a cancel result and then either opens the form straight
 * away for a card that already has a brand or shows the list of visible items. The form gets all
 * of this screen's extras except CARDS and STARTUP_MSG, plus the picked brand and type. _listShown
 * tells onActivityResult whether a cancelled form should lead back to the list or end this screen
 * too.
 */
package com.op.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.op.android.card.OPBrand;
import com.op.android.card.OPCardListItem;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCardType;
import com.op.android.card.OPPayData;
import com.op.android.utils.OPConstants;
import com.op.android.utils.OPUtils;
import com.op.android.utils.OPVisualMaster;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of pay methods (CARDS) to choose from. A pick opens the card or direct debit form
 * for it. Without CARDS, the card in PAY_DATA is taken as picked when it has a brand, else all
 * cards are listed. A payment handed back by the form goes back as it is; back on the list
 * cancels with PAY_DATA and CREDENTIALS.
 */
public class OPNewOrderActivity extends Activity {
	/**
	 * Request code under which the form is started.
	 */
	private static final int ACTIVITY_DETAILS = 1;

	/**
	 * Stays false when the form was opened directly, because then there is no list to return to.
	 */
	private boolean _listShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("PAY_DATA", OPUtils.getParcelableFromIntent(getIntent(), "PAY_DATA"));
		result.putExtra("CREDENTIALS", OPUtils.getParcelableFromIntent(getIntent(), "CREDENTIALS"));
		// Preset so that back, or a cancelled form, hands PAY_DATA and CREDENTIALS back unchanged.
		setResult(RESULT_CANCELED, result);

		List<OPCardListItem> cards = getIntent().getParcelableArrayListExtra("CARDS");
		// Without CARDS, a card that has a brand skips the list. Otherwise every card from
		// OPActivity.getAllCards is listed.
		if (cards == null) {
			OPPayData payData = (OPPayData) OPUtils.getParcelableFromIntent(getIntent(), "PAY_DATA");
			OPCardPrototype card = (payData != null) ? payData.getCard() : null;
			if (card != null && card.getBrand() != null) {
				// On recreation the form is already open above this screen, so it is not opened
				// again. Returning here leaves no layout set.
				if (savedInstanceState == null) {
					openDetails(card.getBrand(), card.getPaymentType());
				}
				return;
			}
			cards = OPActivity.getAllCards();
		}
		showList(cards);
	}

	private void showList(List<OPCardListItem> cards) {
		_listShown = true;
		setContentView(OPUtils.getResId(this, OPUtils.resTypes.LAYOUT, "op_new_order"));
		String startupMsg = getIntent().getStringExtra("STARTUP_MSG");
		if (startupMsg != null) {
			TextView msg = (TextView) OPUtils.findViewByName(this, "op_startup_msg");
			msg.setText(startupMsg);
			msg.setVisibility(View.VISIBLE);
		}
		// Hidden items are dropped here. The click handler indexes this same list, so positions
		// match the rows.
		final List<OPCardListItem> visible = new ArrayList<OPCardListItem>();
		for (OPCardListItem item : cards) {
			if (item.isVisible()) {
				visible.add(item);
			}
		}
		ListView list = (ListView) OPUtils.findViewByName(this, "op_card_list");
		list.setAdapter(new ArrayAdapter<OPCardListItem>(this, android.R.layout.simple_list_item_1, visible) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				OPCardListItem item = getItem(position);
				row.setText(item.getName(getContext()));
				Drawable icon = item.getIcon(getContext());
				row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				// Padding in pixels between the icon and the text.
				row.setCompoundDrawablePadding(16);
				// Row colour is taken from the intent by position.
				row.setBackgroundColor(OPVisualMaster.getRowColor(getIntent(), position));
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OPCardListItem item = visible.get(position);
				openDetails(item.getBrand(), item.getPaymentType());
			}
		});
	}

	private void openDetails(OPBrand brand, OPCardType type) {
		// Any type other than CreditCard opens the direct debit form.
		Intent intent = new Intent(this, (type == OPCardType.CreditCard) ? OPCreditCardActivity.class : OPDirectDebitActivity.class);
		intent.putExtras(getIntent());
		// Without STARTUP_MSG the form shows no startup message of its own.
		intent.removeExtra("CARDS");
		intent.removeExtra("STARTUP_MSG");
		OPUtils.addParcelableToIntent(intent, OPConstants.PAYMENT_SELECTION_BRAND, brand);
		OPUtils.addParcelableToIntent(intent, OPConstants.PAYMENT_SELECTION_TYPE, type);
		startActivityForResult(intent, ACTIVITY_DETAILS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A finished payment goes back with the form's result data: PAY_DATA, CREDENTIALS and
		// RESPONSE.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		} else if (!_listShown) {
			finish();
		}
	}
}
