/*
 * Wizard step that shows the cart summary and lets the user pick a delivery date and a note while
 * the server pre-checks the order. When the view is created it builds one JSON request from the
 * cart items, the includeCatalog flag and the customer, and sends it with putPreCheck. On HTTP 200
 * it sends the same object with putPaymentTypes, whose answer can set skipStepPaymentTypes for the
 * following step. The loading dialog is shown before the first request, dismissed when each
 * request finishes, and shown again for the second one. The date, note and backToForward context
 * variables are written only when Next is pressed, just before done().
 */
package com.daltezo.org.cart.samplewizard.steps;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.daltezo.org.ErrorType;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.CartDetailAdapter;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.orderwizard.User;
import com.daltezo.org.utils.ListViewHelper;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.MyDatePickerDialog;
import com.daltezo.org.views.wizard.ContextVariable;
import com.daltezo.org.views.wizard.WizardStep;

import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormStep3 extends WizardStep implements View.OnClickListener {

    /**
     * Cleared on Next so that FormStep4 treats its arrival as forward navigation rather than a
     * return from a later step.
     */
    @ContextVariable
	private boolean backToForward;

	private Button etDateBox;

	private MyDatePickerDialog datePickerDialog;

	private EditText etNoteBox;

	private ImageButton btnClear;

	/**
	 * Text of the date button in dd.MM.yyyy form, or empty if the user cleared it; copied only on
	 * Next.
	 */
	@ContextVariable
	private String date;

	@ContextVariable
	private String note;

	@ContextVariable
	private boolean addressValidated;

	@ContextVariable
	private boolean includeCatalog;

	@ContextVariable
	private User user;

	/**
	 * Set to true only when the payment-types response carries a true skipStep; FormStep4 then
	 * skips itself.
	 */
	@ContextVariable
	private boolean skipStepPaymentTypes;

	private PearlDatabaseHelper databaseHelper;
	private LinearLayout errorLayout;
	/**
	 * Kept as a field because getPaymentTypes sends this same request body after the pre-check
	 * succeeds.
	 */
	private JSONObject jsonObject;
	private ProgressDialogCustom loadingDialog;
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.step_details, container, false);
		
		// Shown right away and cancellable; cancelling aborts the step, the same as pressing Back.
		loadingDialog = ProgressDialogCustom.show(getActivity(), getString(R.string.pearl_loading), true, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				abort();
			}

		});

		// Track to GA
		PearlApplication.getGaTracker().send(MapBuilder
			    .createAppView()
			    .set("&cd", "Delivery details (date/note) view step")
			    .build()
		);
		
		Button btnBack = (Button) v.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		Button btnNext = (Button) v.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		
		ImageButton imageButtonClose = (ImageButton) v.findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(this);

		databaseHelper = new PearlDatabaseHelper(getActivity());

		errorLayout = (LinearLayout) v.findViewById(R.id.ll_Errors);
		
		ListView listView = (ListView) v.findViewById(R.id.listView);
		List<CartItem> cartItems = databaseHelper.getCartItems();
		TextView tvTotalPrice = (TextView) v.findViewById(R.id.tvTotalPrice);

		CartDetailAdapter cartAdapter = new CartDetailAdapter(getActivity(), R.layout.cart_item_row_detail, Utils.fillWithFakeRows(cartItems, 3));
		listView.setAdapter(cartAdapter);
		tvTotalPrice.setText("");

		// The total comes from the item returned by getNotCatalogItem, rounded to two decimals
		// HALF_UP (12.345 becomes 12.35); with an empty cart the label stays blank.
		if (!cartItems.isEmpty()) {
			CartItem cartItem = Utils.getNotCatalogItem(cartItems);
			tvTotalPrice.setText(String.format("%s %s",
					Utils.getCurrencySymbol(cartItem.getProduct().getCurrency()),
					Utils.convertCurrencyFormat(cartItem.getTotalSum().setScale(2, RoundingMode.HALF_UP))));
		}

		ListViewHelper.getListViewSize(listView);

		btnClear = (ImageButton) v.findViewById(R.id.btnClear);
		etDateBox = (Button) v.findViewById(R.id.etDateBox);
		etNoteBox = (EditText) v.findViewById(R.id.etNoteBox);

		etDateBox.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		
		// Must run after etDateBox is assigned, because createDatePicker reads the button's text
		// to preselect a date.
		createDatePicker();
		
		jsonObject = new JSONObject();
		// Cart items whose product id equals this hash are left out of the request items.
		String catId = Utils.md5("KAT1");

		try {
			JSONObject paymentTypes = new JSONObject();
			JSONArray productsObject = new JSONArray();
			JSONObject productObject;

			// Each remaining item becomes one object with product id, quantity, the stored vid
			// value and its coupon code.
			for (CartItem cartItem : cartItems) {
				if (!catId.equals(cartItem.getProduct().getId())) {

					Product product = cartItem.getProduct();

					productObject = new JSONObject();
					productObject.put("pdId", product.getId());
					productObject.put("quantity", cartItem.getCount());
					productObject.put("response", PreferenceUtils.getVidValue());
					productObject.put("couponCode", cartItem.getCouponCode());

					productsObject.put(productObject);
				}
			}

			paymentTypes.put("items", productsObject);
			paymentTypes.put("includeCatalog", includeCatalog);
			jsonObject.put("order", paymentTypes);
			// The user context variable must already be set by an earlier step, since getJson is
			// called on it here.
			jsonObject.put("customer", user.getJson(null));

		} catch (JSONException e1) {
			// A JSON error is only logged; the request is still sent with whatever fields were put
			// before the failure.
			e1.printStackTrace();
		}

		RestClient.sharedClient().putPreCheck(jsonObject, new AsyncHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure, so the dialog never stays open once the
				// pre-check ends.
				loadingDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, String response) {
				super.onSuccess(statusCode, response);

				// A step left meanwhile shows nothing.
				if (getActivity() == null) {
					return;
				}
				// Only 200 leads on to the payment-types request; 400 and 401 list the server's
				// errors in errorLayout, and any other status shows nothing.
				if (statusCode == HttpStatus.SC_OK) {
					getPaymentTypes();
				} else if (statusCode == HttpStatus.SC_BAD_REQUEST || statusCode == HttpStatus.SC_UNAUTHORIZED) { //400, 401
					showErrors(Utils.getErrors(response));
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);

				if (getActivity() == null) {
					return;
				}
				// Connection and timeout failures show a connectivity alert; any other failure
				// shows the raw error text, which is "null" when there is no error body.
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
		
		return v;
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
			// Captures the current date and note into the context variables and clears
			// backToForward before the wizard moves on.
			date = etDateBox.getText().toString();
			note = etNoteBox.getText().toString();
            backToForward = false;
			done();
			break;
		case R.id.etDateBox:
			showDatePicker();
			break;
		case R.id.btnClear:
			// Clearing leaves the text empty, so pressing Next afterwards stores an empty date.
			etDateBox.setText("");
			break;
		default:
			break;
		}
	}

	private void showDatePicker() {
		// The range runs from now to three months ahead; Calendar rolls an overflowing month into
		// the next year, so month 10 plus 3 becomes month 1 of the following year.
		Calendar c = new GregorianCalendar();
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 3);
		
		datePickerDialog.setMinDate(new Date());
		datePickerDialog.setMaxDate(c.getTime());
		datePickerDialog.show();
	}
	
	public void createDatePicker() {
		// Preselects the date shown on the button if it parses as dd.MM.yyyy; otherwise the picker
		// opens on today.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		Date date = new Date();

		if (!TextUtils.isEmpty(etDateBox.getText())) {
			String dateStr = etDateBox.getText().toString();

			try {
				date = dateFormat.parse(dateStr);
			} catch (ParseException e) {
				// An unparsable text is only logged and the picker falls back to today.
				e.printStackTrace();
			}

		}

		Calendar c = new GregorianCalendar();
		c.setTime(date);

		datePickerDialog = new MyDatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// Starts from the current moment and replaces only year, month and day;
						// monthOfYear is zero-based, so 0 is written as "01".
						Calendar newDate = new GregorianCalendar();
						newDate.set(Calendar.YEAR, year);
						newDate.set(Calendar.MONTH, monthOfYear);
						newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						etDateBox.setText(dateFormat.format(newDate.getTime()));
					}

				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));

		datePickerDialog.setTitle("Auslieferung nicht VOR");
	}
	
	private void getPaymentTypes() {
		
		// The first request's onFinish has already dismissed the dialog, so it is shown again for
		// this request.
		loadingDialog.show();

		RestClient.sharedClient().putPaymentTypes(jsonObject, new JsonHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
				loadingDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);

				if (getActivity() == null) {
					return;
				}
				if (statusCode == HttpStatus.SC_OK) {
					// A missing or false skipStep leaves the flag as it was.
					if(response.has("skipStep") && response.optBoolean("skipStep")){
						skipStepPaymentTypes = true;
					}
				} else if (statusCode == HttpStatus.SC_BAD_REQUEST || statusCode == HttpStatus.SC_UNAUTHORIZED) { //400, 401
					// Unlike the pre-check, errors here are shown as the raw response JSON in a
					// dialog.
					Utils.showErrors(getActivity(), response.toString());
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);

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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Closes the database helper and dismisses both dialogs so that none of them outlives the
		// view.
		databaseHelper.close();

		if (datePickerDialog != null) {
			datePickerDialog.dismiss();
		}

		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	private void showErrors(List<ErrorType> errorTypes) {
		// Removes earlier rows first, so only the latest error list is shown, one inflated row per
		// error name.
		errorLayout.removeAllViews();

		for (ErrorType errorType : errorTypes) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.error_layout, null);

			((TextView) view.findViewById(R.id.tvErrors)).setText(errorType.getName());
			errorLayout.addView(view);
		}
	}
}
