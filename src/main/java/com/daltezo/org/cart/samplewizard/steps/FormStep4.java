/*
 * Wizard step where the user chooses a payment type, or which skips itself when FormStep3 found
 * that no choice is needed. When skipping forward it stores the NULL payment type's id, sets
 * backToForward and calls done() without creating a view. If there is a view, onViewCreated shows
 * the cart summary, sends the same kind of order request as the previous step to putPaymentTypes,
 * parses paymentInfo and paymentGateways, and adds one radio button per payment type. Picking a
 * button stores paymentTypeId and paymentTypeInfo in the context and enables Next.
 */
package com.daltezo.org.cart.samplewizard.steps;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.CartDetailAdapter;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.Gateway;
import com.daltezo.org.objects.PaymentType;
import com.daltezo.org.objects.PaymentTypeInfo;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.orderwizard.User;
import com.daltezo.org.utils.ListViewHelper;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.wizard.ContextVariable;
import com.daltezo.org.views.wizard.WizardStep;

import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormStep4 extends WizardStep implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @ContextVariable
    private  String date;

    @ContextVariable
    private  String note;

    /**
     * Holds the payment type object of the checked radio button; paymentTypeId holds its id.
     */
    @ContextVariable
	private  PaymentTypeInfo paymentTypeInfo;

	@ContextVariable
	private int paymentTypeId;

	@ContextVariable
	private boolean addressValidated;

	@ContextVariable
	private boolean includeCatalog;

	@ContextVariable
	private User user;

    @ContextVariable
	private boolean backToForward;

	@ContextVariable
	private boolean skipStepPaymentTypes;

	private LinearLayout leftLayout;
	private LinearLayout rightLayout;

	private PearlDatabaseHelper databaseHelper;
	private List<CartItem> cartItems;
	private ProgressDialogCustom loadingDialog;
	private List<PaymentTypeInfo> paymentTypeInfoList;
	/**
	 * Saved in onCreateView for populatePaymentTypes, and only on the path where the step is
	 * actually shown.
	 */
	private LayoutInflater inflater;
	private List<RadioButton> radioButtonList;
	/**
	 * Filled from paymentGateways when the response has that key; otherwise it keeps its earlier
	 * value, null at first.
	 */
	private List<Gateway> gatewayList;
	private Button btnNext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.step_zahlart, container, false);
		// backToForward is only true after this step skipped itself forward. Coming back, it
		// resets the flag and aborts, so the step is skipped in the backward direction too. A
		// skipped step returns no view, so onViewCreated neither shows the loading dialog nor
		// requests the payment types.
		if (backToForward) {
			backToForward = false;
			abort();
			return null;
		} else if (skipStepPaymentTypes) {
			// Records the NULL payment type as the choice, so the step passes on a defined id even
			// though the user chose nothing.
			paymentTypeId = PaymentType.NULL.getId();
			backToForward = true;
			done();
			return null;
		} else {
			this.inflater = inflater;
			PreferenceUtils.setBackToPaymentType(false);
		}
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		loadingDialog = ProgressDialogCustom.show(getActivity(), getString(R.string.pearl_loading), true, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				abort();
			}

		});

		// Track to GA
		PearlApplication.getGaTracker().send(MapBuilder
			    .createAppView()
			    .set("&cd", "Order types view step")
			    .build()
		);
		
		Button btnBack = (Button) v.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		btnNext = (Button) v.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		// Stays disabled until a radio button changes state, so Next cannot be pressed before a
		// payment type is picked.
		btnNext.setEnabled(false);
		
		ImageButton imageButtonClose = (ImageButton) v.findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(this);

		databaseHelper = new PearlDatabaseHelper(getActivity());
		cartItems = databaseHelper.getCartItems();
		
		ListView listView = (ListView) v.findViewById(R.id.listView);
		TextView tvTotalPrice = (TextView) v.findViewById(R.id.tvTotalPrice);

		CartDetailAdapter cartAdapter = new CartDetailAdapter(getActivity(), R.layout.cart_item_row_detail, Utils.fillWithFakeRows(cartItems, 3));
		listView.setAdapter(cartAdapter);
		ListViewHelper.getListViewSize(listView);

		tvTotalPrice.setText("");
		if (!cartItems.isEmpty()) {
			CartItem cartItem = Utils.getNotCatalogItem(cartItems);
			tvTotalPrice.setText(String.format("%s %s",
					Utils.getCurrencySymbol(cartItem.getProduct().getCurrency()),
					Utils.convertCurrencyFormat(cartItem.getTotalSum().setScale(2, RoundingMode.HALF_UP))));
		}

		leftLayout = (LinearLayout)v.findViewById(R.id.leftLayout);
		rightLayout = (LinearLayout)v.findViewById(R.id.rightLayout);
		
		// Same exclusion rule and item fields as the FormStep3 request, so the server sees the
		// same order.
		String catId = Utils.md5("KAT1");
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			JSONObject order = new JSONObject();
			JSONArray productsArray = new JSONArray();

			for (CartItem cartItem : cartItems) {
				Product product = cartItem.getProduct();

				if (!catId.equals(cartItem.getProduct().getId())) {
					JSONObject productItem = new JSONObject();
					productItem.put("pdId", product.getId());
					productItem.put("quantity", cartItem.getCount());
					productItem.put("response", PreferenceUtils.getVidValue());
					productItem.put("couponCode", cartItem.getCouponCode());

					productsArray.put(productItem);
				}
			}

			order.put("items", productsArray);
			order.put("includeCatalog", includeCatalog);
			jsonObject.put("order", order);
			jsonObject.put("customer", user.getJson(null));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RestClient.sharedClient().putPaymentTypes(jsonObject, new JsonHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
				loadingDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);

				// Only 200 is handled; any other status leaves no radio buttons and Next stays
				// disabled.
				if(statusCode == HttpStatus.SC_OK){
					try {
						// Recreated for each response; without paymentInfo the list stays empty
						// and no buttons are added.
						paymentTypeInfoList = new ArrayList<PaymentTypeInfo>();

						if(response.has("paymentInfo")){
							JSONArray paymentInfoJsonArray = response.getJSONArray("paymentInfo");
							for (int i = 0; i < paymentInfoJsonArray.length(); i++) {
								paymentTypeInfoList.add(new PaymentTypeInfo(paymentInfoJsonArray.getJSONObject(i)));
							}
						}
						
						if(response.has("paymentGateways")){
							JSONArray paymentGatewaysJson = response.getJSONArray("paymentGateways");
							// Sized to the number of gateways in the response.
							gatewayList = new ArrayList<Gateway>(paymentGatewaysJson.length());
							for (int i = 0; i < paymentGatewaysJson.length(); i++) {
								JSONObject gatewayJson = paymentGatewaysJson.getJSONObject(i);
								Gateway gateway = new Gateway(gatewayJson);
								gatewayList.add(gateway);
							}
						}
						
						populatePaymentTypes();
					} catch (JSONException e) {
						// A parse error is only logged and populatePaymentTypes is skipped, so no
						// choices appear.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);

				// A step left meanwhile shows nothing.
				if (getActivity() == null) {
					return;
				}
				if (e instanceof ConnectException
						|| e instanceof SocketTimeoutException) {

					CustomAlertDialog customAlertDialog = new CustomAlertDialog(
							getActivity(),
							getString(R.string.error_please_check_your_internet_connection));
					customAlertDialog.show();

				} else {
					Utils.showErrors(getActivity(), String.valueOf(errorResponse));
				}
			}
		});

	}
	
	private void populatePaymentTypes(){
		
		// Falls back to the euro sign when the cart is empty or the chosen item has no product;
		// otherwise the product's currency symbol is used.
		String currency = "€";

		if (!cartItems.isEmpty()) {
			CartItem cartItem = Utils.getNotCatalogItem(cartItems);
			if(cartItem.getProduct() != null){
				currency = Utils.getCurrencySymbol(cartItem.getProduct().getCurrency());
			}
		}
		
		radioButtonList = new ArrayList<RadioButton>();
		int itemCount = 0;
		
		for (final PaymentTypeInfo paymentTypeInfo : paymentTypeInfoList) {
			
			// Each type gets its own inflated row; the radio button's tag carries the
			// PaymentTypeInfo that onCheckedChanged reads back.
			View view = inflater.inflate(R.layout.payment_type_view, null);
			RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButton);
			radioButton.setText(paymentTypeInfo.getUiName());
			radioButton.setTag(paymentTypeInfo);
			radioButton.setOnCheckedChangeListener(this);
			
			TextView tvDeliveryCost = (TextView) view.findViewById(R.id.tvDeliveryCost);
			// The delivery cost string is parsed as a double, so a non-numeric value throws here;
			// "4.95" with the euro sign gives "(€ ", the formatted amount, a space, the commentary
			// and ")".
			tvDeliveryCost.setText("("+currency + " " + Utils.convertCurrencyFormat(Double.parseDouble(paymentTypeInfo.getDeliveryCost())) + " "
					+ paymentTypeInfo.getAdditionalCommentary() + ")");

			// The info button appears only when there is info text, and it opens that text in an
			// alert.
			if (!TextUtils.isEmpty(paymentTypeInfo.getInfo())) {
				ImageButton infoBtn = (ImageButton) view.findViewById(R.id.button);
				infoBtn.setVisibility(View.VISIBLE);

				infoBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity(), paymentTypeInfo.getInfo(), true);
						alertDialog.hideReportError(true);
						alertDialog.show();

					}
				});
			}

			radioButtonList.add(radioButton);
			
			// Items with index 0 to 3 go to the left column and the rest to the right, so six
			// types give four on the left and two on the right.
			if(itemCount > 3){
				rightLayout.addView(view);
			} else {
				leftLayout.addView(view);
			}
			
			itemCount++;
		}
		
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.imageButtonClose: // close wizard
				getActivity().finish();
				break;
			case R.id.btnBack:
				abort();
				break;
			case R.id.btnNext:
				done();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Any state change enables Next, including the unchecking calls made from the loop below.
		btnNext.setEnabled(true);
		
		if (isChecked) {
			final PaymentTypeInfo selectedPaymentType = (PaymentTypeInfo) buttonView.getTag();
			paymentTypeId = selectedPaymentType.getId();
			paymentTypeInfo = selectedPaymentType;

			// The buttons sit in separate layouts rather than one RadioGroup, so exclusivity is
			// done here by unchecking every button whose text differs from the checked one; those
			// calls re-enter this method with isChecked false.
			for(RadioButton radioButton : radioButtonList){
				if(!buttonView.getText().equals(radioButton.getText())){
					radioButton.setChecked(false);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The helper is null when the step skipped itself, because onViewCreated never ran to
		// create it.
		if(databaseHelper != null){
			databaseHelper.close();
		}
	}
}
