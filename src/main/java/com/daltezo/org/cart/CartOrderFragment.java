/*
 * Shows the read-only summary of a placed order. The list holds the cart items from the database,
 * padded with blank rows, and the fields show the subtotal, shipping, total, payment type and note
 * passed in the activity's intent. The extras are read in onAttach, before the view exists;
 * onViewCreated then opens the database helper and fills the views. Both the close button and
 * leaving the screen empty the cart, and onDestroyView closes the helper.
 */
package com.daltezo.org.cart;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.paymentsystem.PaymentInfo;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.PaymentTypeInfo;
import com.daltezo.org.utils.Utils;

import java.math.RoundingMode;
import java.util.List;

public class CartOrderFragment extends Fragment implements OnClickListener {

	private ListView listView;
	private TextView tvTotalPrice;
	private TextView tvPaymentTypeValue;
	private TextView tvShippingPrice;
	private TextView tvNoteValue;
	private TextView tvBestellenTotalPrice;
	private ImageButton imageButtonClose;

	/**
	 * Read from the intent in onAttach. onViewCreated dereferences paymentInfo and
	 * paymentTypeInfo, so the launching intent must carry both.
	 */
	private PaymentTypeInfo paymentTypeInfo;
	private PaymentInfo paymentInfo;
	private int paymentTypeId;
	private String note;

	private PearlDatabaseHelper databaseHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cart_order_fragment, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		paymentTypeInfo = (PaymentTypeInfo) activity.getIntent()
				.getSerializableExtra("paymentTypeInfo");
		paymentInfo = (PaymentInfo) activity.getIntent().getSerializableExtra(
				"paymentInfo");
		paymentTypeId = activity.getIntent().getIntExtra("paymentTypeId", 0);
		note = activity.getIntent().getStringExtra("note");
	}

	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		findViews(v);
		databaseHelper = new PearlDatabaseHelper(getActivity());
		List<CartItem> cartItems = databaseHelper.getCartItems();
		
		// Utils.fillWithFakeRows is given 4, and CartDetailAdapter shows any row marked as fake as
		// a blank row.
		CartDetailAdapter cartAdapter = new CartDetailAdapter(
				getActivity(), R.layout.cart_item_row_detail,
				Utils.fillWithFakeRows(cartItems, 4));
		listView.setAdapter(cartAdapter);

		String currency = Utils.getCurrencySymbol(paymentInfo.getCurrency());
		// Each amount is rounded half-up to two decimals before formatting, so 12.345 shows as
		// 12.35, and all use the symbol of paymentInfo's currency.
		tvTotalPrice.setText(String.format("%s %s", currency, Utils
				.convertCurrencyFormat(paymentInfo.getSubTotal()
						.setScale(2, RoundingMode.HALF_UP))));
		tvBestellenTotalPrice.setText(String.format("%s %s", currency, Utils
				.convertCurrencyFormat(paymentInfo.getTotal().setScale(2,
						RoundingMode.HALF_UP))));
		tvShippingPrice.setText(String.format("%s %s", currency, Utils
				.convertCurrencyFormat(paymentInfo.getShipping().setScale(2,
						RoundingMode.HALF_UP))));

		// The delivery cost comes as a string and is parsed as a double. The line shows the type's
		// UI name, then the currency symbol, the cost and the commentary in parentheses.
		String txt = String.format("(%s %s %s)", currency, Utils
				.convertCurrencyFormat(Double.parseDouble(paymentTypeInfo
						.getDeliveryCost())), paymentTypeInfo
				.getAdditionalCommentary());
		tvPaymentTypeValue.setText(String.format("%s %s",
				paymentTypeInfo.getUiName(), txt));
		// A missing note extra gives null, which the TextView shows as empty.
		tvNoteValue.setText(note);
	}

	private void findViews(View view) {
		listView = (ListView) view.findViewById(R.id.listView);
		tvTotalPrice = (TextView) view.findViewById(R.id.tvTotalPrice);
		tvPaymentTypeValue = (TextView) view
				.findViewById(R.id.tvPaymentTypeValue);
		tvNoteValue = (TextView) view.findViewById(R.id.tvNoteValue);
		tvShippingPrice = (TextView) view.findViewById(R.id.tvShippingPrice);
		tvBestellenTotalPrice = (TextView) view
				.findViewById(R.id.tvOrderTotalPrice);
		imageButtonClose = (ImageButton) view
				.findViewById(R.id.imageButtonClose);
		// The fragment itself handles clicks on the close button.
		imageButtonClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == imageButtonClose) {
			
			// The cart is cleared before the activity finishes. onDestroyView clears it again when
			// the activity is finishing, so it ends up empty either way.
			databaseHelper.clearCart();
			
			getActivity().finish();
		}

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The cart is also emptied when the view is destroyed because the screen is left, however
		// it is left, not when a configuration change only rebuilds the view; the helper is closed
		// afterwards. It is null only if onViewCreated never ran.
		if(databaseHelper != null) {
			if (getActivity().isFinishing()) {
				databaseHelper.clearCart();
			}
			databaseHelper.close();
		}
	}

}
