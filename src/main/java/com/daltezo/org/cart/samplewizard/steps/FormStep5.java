/*
 * Runs the last step of a checkout wizard. It lists the cart read from the local database, asks
 * the server to recalculate the order for the chosen payment type, and shows the total and
 * shipping cost. When the user continues, createOrder sends the order with the customer data. Its
 * reply stores orderID and then calls done(), opens a card or PayPal payment activity, or calls
 * confirmOrder at once. onActivityResult passes payment results on to confirmOrder, and a
 * confirmed order opens CartOrderActivity and finishes the host activity. One loading dialog,
 * created in onViewCreated, is shown and dismissed around each request.
 */
package com.daltezo.org.cart.samplewizard.steps;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.op.android.net.OPServerResponse;
import com.daltezo.org.ErrorType;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.CartDetailAdapter;
import com.daltezo.org.cart.CartOrderActivity;
import com.daltezo.org.cart.paymentsystem.PaymentInfo;
import com.daltezo.org.controllers.OgonePaymentActivity;
import com.daltezo.org.controllers.PayPalActivity;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.PaymentType;
import com.daltezo.org.objects.PaymentTypeInfo;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.orderwizard.User;
import com.daltezo.org.utils.ListViewHelper;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.TimeUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.wizard.ContextVariable;
import com.daltezo.org.views.wizard.WizardStep;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormStep5 extends WizardStep implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult matches the result against them
     * to pick the payment branch.
     */
    private static final int PAYPAL_REQUEST = 1;
    private static final int CREDIT_CARD_REQUEST = 2;
    /**
     * Hash of a fixed string, compared with each product id; cart items whose product id equals it
     * are left out of every items array sent to the server.
     */
    private static String catId = Utils.md5("KAT1");

    private PearlDatabaseHelper databaseHelper;
    private BigDecimal subTotal;
    private TextView tvBestellenTotalPrice;
    private TextView tvShippingPrice;
    private List<CartItem> cartItems;
    private ProgressDialogCustom loadingDialog;
    private JSONArray orderItemsJson;
    private LinearLayout errorLayout;

    /**
     * The fields marked ContextVariable are wizard context that this step reads. paymentInfo is
     * replaced by the recalculation reply, and orderID is set by createOrder and reset by the back
     * button.
     */
    @ContextVariable
    private PaymentInfo paymentInfo;

    @ContextVariable
    private PaymentTypeInfo paymentTypeInfo;

    @ContextVariable
    private boolean addressValidated;

    @ContextVariable
    private int paymentTypeId;

    @ContextVariable
    private boolean includeCatalog;

    @ContextVariable
    private long orderID;

    @ContextVariable
    private User user;

    @ContextVariable
    private String note;

    @ContextVariable
    private String date;
    private Button payPalBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.step_bestellen, container, false);
        // While this preference is set, for example by createOrder's failure path, the step aborts
        // as soon as its view is built.
        if (PreferenceUtils.getBackToPaymentType()) {
            abort();
        }
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The dialog is cancelable, and cancelling it aborts the step. The recalculation request
        // at the end of this method dismisses it in onFinish.
        loadingDialog = ProgressDialogCustom.show(getActivity(), getString(R.string.pearl_loading), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                abort();
            }
        });
        // Reports a screen view to the analytics tracker, with "&cd" carrying the screen name.
        PearlApplication.getGaTracker().send(MapBuilder.createAppView().set("&cd", "Order confirm view step").build());

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        // Only the button label depends on the payment type here. The credit card type also
        // reveals an extra note, and other types keep the layout's default text.
        if (paymentTypeId == PaymentType.PAYMENT_BY_INSTALLMENTS.getId() || paymentTypeId == PaymentType.BANK.getId()) {
            btnNext.setText(R.string.btn_more);
        } else if (paymentTypeId == PaymentType.CREDIT_CARD.getId()) {
            btnNext.setText(R.string.btn_more_credit);
            v.findViewById(R.id.credit_cart_note).setVisibility(View.VISIBLE);
        }


        ImageButton imageButtonClose = (ImageButton) v.findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(this);

        databaseHelper = new PearlDatabaseHelper(getActivity());
        ListView listView = (ListView) v.findViewById(R.id.listView);
        cartItems = databaseHelper.getCartItems();
        TextView tvTotalPrice = (TextView) v.findViewById(R.id.tvTotalPrice);

        errorLayout = (LinearLayout) v.findViewById(R.id.ll_Errors);

        CartDetailAdapter cartAdapter = new CartDetailAdapter(getActivity(),
                R.layout.cart_item_row_detail, Utils.fillWithFakeRows(cartItems, 5));
        listView.setAdapter(cartAdapter);
        ListViewHelper.getListViewSize(listView);

        // With an empty cart the subtotal stays zero, the total text stays blank and the currency
        // falls back to the euro sign.
        subTotal = BigDecimal.ZERO;
        tvTotalPrice.setText("");

        String currency = "€";

        if (!cartItems.isEmpty()) {
            CartItem cartItem = Utils.getNotCatalogItem(cartItems);

            // The subtotal comes from the single item that Utils.getNotCatalogItem returns, not
            // from a sum over cartItems. It is later copied into paymentInfo.
            subTotal = cartItem.getTotalSum();
            currency = Utils.getCurrencySymbol(cartItem.getProduct().getCurrency());
            // Rounds to two places half-up before formatting, so a total of 10.005 is shown as
            // 10.01.
            tvTotalPrice.setText(String.format("%s %s", currency, Utils.convertCurrencyFormat(subTotal.setScale(2, RoundingMode.HALF_UP))));
        }

        tvBestellenTotalPrice = (TextView) v.findViewById(R.id.tvOrderTotalPrice);
        tvBestellenTotalPrice.setText("");

        tvShippingPrice = (TextView) v.findViewById(R.id.tvShippingPrice);
        tvShippingPrice.setText("");

        // The delivery cost arrives as a string and is parsed as a double before formatting. A
        // non-numeric value would throw NumberFormatException here.
        String deliveryCostText = "(" + currency + " " + Utils.convertCurrencyFormat(Double.parseDouble(paymentTypeInfo.getDeliveryCost()))
                + " " + paymentTypeInfo.getAdditionalCommentary() + ")";
        TextView tvPaymentTypeValue = (TextView) v.findViewById(R.id.tvPaymentTypeValue);
        tvPaymentTypeValue.setText(paymentTypeInfo.getUiName() + " " + deliveryCostText);

        TextView tvNoteValue = (TextView) v.findViewById(R.id.tvNoteValue);
        tvNoteValue.setText(note);

        // The PAYPAL type swaps the standard next button for a button built in setupPayPal, which
        // has its own click logic.
        if (paymentTypeId == PaymentType.PAYPAL.getId()) {
            setupPayPal(v);
            btnNext.setVisibility(View.GONE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }
        // Builds the recalculation body, shaped as {"order": {items, paymentTypeId,
        // includeCatalog}, "delivery": ...}. orderItemsJson is also kept in a field.
        JSONObject jsonObject = new JSONObject();
        orderItemsJson = new JSONArray();
        try {
            JSONObject orderJson = new JSONObject();

            for (CartItem cartItem : cartItems) {
                Product product = cartItem.getProduct();
                if (!catId.equals(cartItem.getProduct().getId())) {

                    JSONObject productObject = new JSONObject();
                    productObject.put("pdId", product.getId());
                    productObject.put("quantity", cartItem.getCount());
                    // Every item carries the same "response" value taken from preferences, along
                    // with its own quantity and coupon code.
                    productObject.put("response", PreferenceUtils.getVidValue());
                    productObject.put("couponCode", cartItem.getCouponCode());
                    orderItemsJson.put(productObject);
                }
            }
            orderJson.put("items", orderItemsJson);

            // Only a non-negative paymentTypeId is sent; a negative one leaves the key out.
            if (paymentTypeId > -1) {
                orderJson.put("paymentTypeId", paymentTypeId);
            }

            orderJson.put("includeCatalog", includeCatalog);
            jsonObject.put("order", orderJson);
            jsonObject.put("delivery", user.getDeliveryJson(null));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Runs asynchronously, so the total and shipping views stay blank until onSuccess fills
        // them.
        RestClient.sharedClient().putOrderRecalculate(jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after success or failure, so the loading dialog always closes once
                // this request ends.
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    // A reply without an "order" object leaves paymentInfo and both price views
                    // unchanged.
                    if (response.has("order")) {
                        JSONObject orderObject = response.getJSONObject("order");
                        paymentInfo = new PaymentInfo(orderObject);
                        // The server's order lacks the local subtotal, so the value computed from
                        // the cart is added here.
                        paymentInfo.setSubTotal(subTotal);
                        tvBestellenTotalPrice.setText(Utils.getCurrencySymbol(paymentInfo.getCurrency()) + " " + Utils.convertCurrencyFormat(paymentInfo.getTotal().setScale(2, RoundingMode.HALF_UP)));
                        tvShippingPrice.setText(Utils.getCurrencySymbol(paymentInfo.getCurrency()) + " " + Utils.convertCurrencyFormat(paymentInfo.getShipping().setScale(2, RoundingMode.HALF_UP)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
                // A step left meanwhile shows nothing.
                if (getActivity() == null) {
                    return;
                }
                // Connection and timeout failures get a generic check-your-connection dialog. Any
                // other failure shows the server's error body as text.
                if (e instanceof java.net.ConnectException || e instanceof SocketTimeoutException) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity(), getString(R.string.error_please_check_your_internet_connection));
                    customAlertDialog.show();
                } else {
                    Utils.showErrors(getActivity(), String.valueOf(errorResponse));
                }
            }
        });
    }

    /**
     * Copies the cart, the user and the current orderID into paymentInfo before passing it as an
     * intent extra. The result comes back under PAYPAL_REQUEST.
     */
    private void openPaypalView() {
        paymentInfo.setCartItems(cartItems);
        paymentInfo.setUser(user);
        paymentInfo.setOrderID(orderID);
        Intent checkoutIntent = new Intent(getActivity(), PayPalActivity.class);
        checkoutIntent.putExtra("paymentInfo", paymentInfo);
        startActivityForResult(checkoutIntent, PAYPAL_REQUEST);
    }

    /**
     * Builds the PayPal button in code and pins it to the right of the previous/next bar.
     */
    private void setupPayPal(View v) {
        payPalBtn = new Button(getActivity());
        payPalBtn.setText("PayPal");
        payPalBtn.setBackgroundResource(R.drawable.button_blue);
        payPalBtn.setTextColor(getResources().getColor(R.color.white));
        payPalBtn.setWidth(150);
        payPalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If an order already exists (orderID > 0), the payment view opens again without a
                // second create call. Otherwise createOrder runs first, and its success path for
                // this type calls openPaypalView.
                if (orderID > 0) {
                    openPaypalView();
                } else {
                    createOrder();
                }
            }
        });
        RelativeLayout prevNextLayout = (RelativeLayout) v.findViewById(R.id.prevNextLayout);
        prevNextLayout.addView(payPalBtn);
        // The layout params are only available after addView, so the alignment rule and margins
        // are set after the button is added.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) payPalBtn.getLayoutParams();
        params.setMargins(10, 10, 10, 5);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        payPalBtn.setLayoutParams(params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results lead to confirmOrder; cancelled or failed payments are ignored
        // and leave the step as it is.
        if (requestCode == PAYPAL_REQUEST) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The PayPal activity's pay key is sent as the transaction id; the card fields
                    // stay null.
                    confirmOrder(data.getStringExtra("EXTRA_PAY_KEY"), null, null, null);
                    break;
                default:
                    break;
            }
        } else if (requestCode == CREDIT_CARD_REQUEST) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Maps the card payment response onto confirmOrder's arguments. The pay id
                    // becomes the transaction id, the card holder field is sent as pseudoNumber,
                    // and the brand's enum name is sent as typeId.
                    OPServerResponse serverResponse = (OPServerResponse) data.getParcelableExtra("paramOPServerResponse");
                    String transactionID = serverResponse.getPayId();
                    String expirationDate = TimeUtils.getExpireDate(serverResponse.getExpireDate());
                    String pseudoNumber = serverResponse.getCardHolder();
                    String creditCard = serverResponse.getBrand().name();
                    confirmOrder(transactionID, expirationDate, pseudoNumber, creditCard);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the full order, including delivery date, note, customer and items, to the create
     * endpoint, then chooses the next step by payment type.
     */
    private void createOrder() {
        try {
            loadingDialog.show();
            JSONObject orderJson = new JSONObject();

            if (paymentTypeId > -1) {
                orderJson.putOpt("paymentTypeId", paymentTypeId);
            }
            JSONArray orderItemsJson = new JSONArray();
            for (CartItem cartItem : cartItems) {
                Product product = cartItem.getProduct();
                if (!catId.equals(cartItem.getProduct().getId())) {

                    JSONObject productObject = new JSONObject();
                    product.getId().replace("-555", "556");
                    productObject.put("pdId", product.getId());
                    productObject.put("quantity", cartItem.getCount());
                    productObject.put("response", PreferenceUtils.getVidValue());
                    productObject.put("couponCode", cartItem.getCouponCode());
                    orderItemsJson.put(productObject);
                }
            }
            // putOpt skips null values, so a missing date or note leaves its key out of the
            // request.
            orderJson.putOpt("deliveryDate", date);
            orderJson.putOpt("deliveryNote", note);
            orderJson.putOpt("items", orderItemsJson);
            orderJson.putOpt("includeCatalog", includeCatalog);
            JSONObject createOrderJson = new JSONObject();
            createOrderJson.putOpt("order", orderJson);
            createOrderJson.putOpt("customer", user.getJson(null));
            // Sent as the inverse of addressValidated, so the server is asked to validate the
            // address only when that has not happened yet.
            createOrderJson.putOpt("validateAddress", !addressValidated);

            RestClient.sharedClient().putCreateOrder(createOrderJson,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            loadingDialog.dismiss();
                            if (statusCode == HttpStatus.SC_OK) {
                                if (response.has("order")) {
                                    JSONObject resultOrderJson = response.optJSONObject("order");
                                    // optLong returns 0 when "orderId" is missing, and 0 counts as
                                    // no order in the PayPal button's check.
                                    orderID = resultOrderJson.optLong("orderId");
                                    // Credit card opens the card payment activity, and BANK and
                                    // PAYMENT_BY_INSTALLMENTS call done(). PAYPAL opens the PayPal
                                    // activity, and any other type is confirmed at once with no
                                    // payment data.
                                    if (paymentTypeId == PaymentType.CREDIT_CARD.getId()) {
                                        openOgonePaymentView();
                                    } else if (paymentTypeId == PaymentType.BANK.getId()
                                            || paymentTypeId == PaymentType.PAYMENT_BY_INSTALLMENTS.getId()) {
                                        done();
                                    } else if (paymentTypeId == PaymentType.PAYPAL.getId()) {
                                        openPaypalView();
                                    } else {
                                        confirmOrder(null, null, null, null);
                                    }
                                } else if (paymentTypeId == PaymentType.NULL.getId()) {
                                    PreferenceUtils.setOrderStatus(true);
                                    Intent intent = new Intent(getActivity(), CartOrderActivity.class);
                                    intent.putExtra("paymentTypeInfo", paymentTypeInfo);
                                    intent.putExtra("paymentTypeId", paymentTypeId);
                                    intent.putExtra("paymentInfo", paymentInfo);
                                    intent.putExtra("note", note);
                                    startActivity(intent);
                                    getActivity().finish();
                                }

                            } else {
                                Utils.getErrors("");
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, JSONObject errorResponse) {
                            loadingDialog.dismiss();
                            if (e instanceof java.net.ConnectException || e instanceof SocketTimeoutException) {
                                CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity(), getString(R.string.error_please_check_your_internet_connection));
                                customAlertDialog.show();
                            } else {
                                // Non-network failures list each server error in errorLayout. They
                                // also set the preference that makes this step abort when it is
                                // next created, and then abort the step now.
                                showErrors(Utils.getErrors(String.valueOf(errorResponse)));
                                PreferenceUtils.setBackToPaymentType(true);
                                abort();
                            }
                        }
                    });

        } catch (JSONException e) {
            loadingDialog.dismiss();
            e.printStackTrace();
        }
    }


    /**
     * @param transactionID - credit card payment id or paypal transactionId
     * @param typeId        - card brand name
     */
    private void confirmOrder(String transactionID, String expirationDate, String pseudoNumber, String typeId) {
        // Builds {"order": {"orderId"}} plus a "payment" object for the PAYPAL and CREDIT_CARD
        // types only; other types send just the order id.
        JSONObject confirmOrderJson = new JSONObject();
        JSONObject orderJson = new JSONObject();
        JSONObject paymentRootJson = new JSONObject();
        try {
            orderJson.putOpt("orderId", orderID);

            if (paymentTypeId == PaymentType.PAYPAL.getId()) {
                JSONObject paypalJson = new JSONObject();
                paypalJson.putOpt("transactionId", transactionID);

                paymentRootJson.putOpt("paypal", paypalJson);
                confirmOrderJson.putOpt("payment", paymentRootJson);

            } else if (paymentTypeId == PaymentType.CREDIT_CARD.getId()) {
                JSONObject creditCardJson = new JSONObject();
                creditCardJson.putOpt("transactionId", transactionID);
                creditCardJson.putOpt("expirationDate", expirationDate);
                creditCardJson.putOpt("pseudoNumber", pseudoNumber);
                creditCardJson.putOpt("typeId", typeId);

                paymentRootJson.putOpt("creditCard", creditCardJson);
                confirmOrderJson.putOpt("payment", paymentRootJson);
            }
            confirmOrderJson.putOpt("order", orderJson);
            loadingDialog.show();
            RestClient.sharedClient().putConfirmOrder(confirmOrderJson, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, String content) {
                    // Only status 200 opens the result screen. It passes the payment type data,
                    // paymentInfo and note, then finishes the host activity so the wizard is not
                    // left on the back stack.
                    if (statusCode == HttpStatus.SC_OK) {
                        Intent intent = new Intent(getActivity(), CartOrderActivity.class);
                        intent.putExtra("paymentTypeInfo", paymentTypeInfo);
                        intent.putExtra("paymentTypeId", paymentTypeId);
                        intent.putExtra("paymentInfo", paymentInfo);
                        intent.putExtra("note", note);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (error instanceof java.net.ConnectException || error instanceof SocketTimeoutException) {
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity(), getString(R.string.error_please_check_your_internet_connection));
                        customAlertDialog.show();
                    } else {
                        Utils.showErrors(getActivity(), String.valueOf(content));
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Dismisses only a dialog that is still showing, since this callback runs
                    // after both success and failure.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            });
        } catch (JSONException e) {
            loadingDialog.dismiss();
            e.printStackTrace();
        }
    }


    private void openOgonePaymentView() {
        Intent intent = new Intent(getActivity(), OgonePaymentActivity.class);
        // The card activity receives orderID both inside paymentInfo and as its own extra.
        paymentInfo.setOrderID(orderID);
        intent.putExtra("paymentInfo", paymentInfo);
        intent.putExtra("orderID", orderID);
        // The amount is sent in hundredths: the total times 100, rounded to a whole number
        // half-down. For example, 12.345 becomes 1234.5 and then 1234, and 19.99 becomes 1999.
        intent.putExtra("amount", paymentInfo.getTotal().multiply(new BigDecimal(100d).setScale(1)).setScale(0, BigDecimal.ROUND_HALF_DOWN));
        startActivityForResult(intent, CREDIT_CARD_REQUEST);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButtonClose:
                getActivity().finish();
                return;

            case R.id.btnBack:
                // Clearing orderID makes the PayPal button create a fresh order if this step is
                // shown again.
                orderID = 0;
                abort();
                return;

            case R.id.btnNext:
                createOrder();
                return;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper is opened in onViewCreated and closed here when the view goes away.
        if (databaseHelper != null) {
            databaseHelper.close();
        }
    }

    private void showErrors(List<ErrorType> errorTypes) {
        // Clears earlier messages so that only the latest error list is shown, one inflated row
        // per error.
        errorLayout.removeAllViews();
        for (ErrorType errorType : errorTypes) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.error_layout, null);
            ((TextView) view.findViewById(R.id.tvErrors)).setText(errorType.getName());
            errorLayout.addView(view);
        }
    }
}
