/*
 * Cart step of the wizard. It builds the cart list from the local database and keeps that list in
 * line with the server. Each change (add, update, delete) sends the current cart to the server,
 * and a successful reply replaces the stored cart items. createCartAdapter then reloads the items
 * from the database and rebinds the list, the total and the cash button. The cartItems field is
 * shared by the request builders and the refresh, while cartItemMap keeps creation times across
 * rewrites. EventBus registration in onViewCreated is paired with unregistration in onDestroyView,
 * where the database helper is also closed.
 */
package com.daltezo.org.cart.samplewizard.steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.CartAdapter;
import com.daltezo.org.cart.OnCartItemUpdate;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.PearlError;
import com.daltezo.org.objects.Product;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.wizard.ContextVariable;
import com.daltezo.org.views.wizard.WizardStep;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormStep1 extends WizardStep implements View.OnClickListener, OnCartItemUpdate {
    private PearlDatabaseHelper databaseHelper;
    private ListView listView;
    private TextView tvTotalPrice;
	private Button btnForCash;
	/**
	 * Written only in onClick, just before done(), from the database's catalog flag.
	 */
	@ContextVariable
	private boolean includeCatalog;
    /**
     * In-memory copy of the cart. createCartAdapter reloads it from the database, and it is the
     * source of every order sent to the server.
     */
    private List<CartItem> cartItems;
    /**
     * Maps product id to creation time and is filled once, from the stored cart, in onCreateView.
     * Rebuilt items take their time from here, and products not in the map get the current time.
     */
    private Map<String, Long> cartItemMap = new HashMap<String, Long>();
    private CartAdapter cartAdapter;
    /**
     * Shared by both requests. Each show replaces it, and the handler's onFinish dismisses
     * whichever instance is current at that moment.
     */
    private ProgressDialogCustom loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.step_warenkorb, container, false);
        PearlApplication.getGaTracker().send(
                MapBuilder.createAppView().set("&cd", "Basket view").build());
        Button btnContinue = (Button) rootView.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);
		btnForCash = (Button) rootView.findViewById(R.id.btnForCash);
        btnForCash.setOnClickListener(this);
		// Stays disabled until createCartAdapter finds at least one cart item.
		btnForCash.setEnabled(false);
        databaseHelper = new PearlDatabaseHelper(getActivity());
        listView = (ListView) rootView.findViewById(R.id.listView);
        tvTotalPrice = (TextView) rootView.findViewById(R.id.tvTotalPrice);
		final ImageButton imageButtonClose=(ImageButton)rootView.findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing ends the whole activity, not just this step.
				getActivity().finish();
			}
		});

        // Read before onViewCreated runs orderVerify, so the first request is built from this
        // stored cart.
        cartItems = databaseHelper.getCartItems();
        for (CartItem cartItem : cartItems) {
            cartItemMap.put(cartItem.getProductId(), cartItem.getCreatedDate());
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroyView, so onEventMainThread runs only while
        // the view exists.
        EventBus.getDefault().register(this);
        orderVerify();
    }

    /**
     * Sends the current cart for verification and replaces the stored cart with the lines the
     * server accepts. Without a network connection nothing happens, and the list is not rebuilt.
     */
    private void orderVerify() {
        if (Utils.checkNetworkConnection(getActivity())) {
            // An empty cart needs no server check: the empty list is written back and the list
            // view is built directly.
            if (cartItems.isEmpty()) {
                databaseHelper.updateCartItems(cartItems);
                createCartAdapter();
            } else {
                loadingDialog = ProgressDialogCustom.show(getActivity(), getString(R.string.pearl_loading), true, true, null);
                JSONObject jsonObject = new JSONObject();
                try {
                    // Catalog state comes from the database, not from the items, because the
                    // catalog entry is never sent as an order line.
                    boolean includeCatalog = databaseHelper.hasCatalog();
                    String catId = Utils.md5("KAT1");
                    JSONArray orderObject = new JSONArray();
                    for (CartItem cartItem : cartItems) {
                        // Items whose product id equals the MD5 of "KAT1" are left out of the
                        // order array; includeCatalog alone tells the server about them.
                        if (!catId.equals(cartItem.getProduct().getId())) {
                            Product product = cartItem.getProduct();
                            JSONObject productObject = new JSONObject();
                            productObject.put("pdId", product.getId());
                            productObject.put("quantity", cartItem.getCount());
                            productObject.put("response", PreferenceUtils.getVidValue());
                            productObject.put("couponCode", cartItem.getCouponCode());
                            productObject.put("termsConfirmed", cartItem.getTermsConfirmed());
                            orderObject.put(productObject);
                        }
                    }
                    jsonObject.put("order", orderObject);
                    jsonObject.put("includeCatalog", includeCatalog);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The request runs asynchronously, so the list is rebuilt only inside the
                // callback.
                RestClient.sharedClient().putOrderVerify(jsonObject, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // onFinish runs after both success and failure, so the spinner always
                        // closes.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(response);
                        // Only a 200 reply changes the stored cart. Any other status goes straight
                        // to rebuilding the list from the unchanged database.
                        if (statusCode == HttpStatus.SC_OK) {
                            List<PearlError> errorMessageList = new ArrayList<PearlError>();
                            try {
                                // Local list that hides the field. It becomes the new database
                                // content, and createCartAdapter later refreshes the field from
                                // the database.
                                List<CartItem> cartItems = new ArrayList<CartItem>();
                                Boolean includeCatalog = response.optBoolean("includeCatalog");
                                // The whole-cart total from the reply is stored on every rebuilt
                                // item; a missing totalSum becomes 0.
                                Double totalSum = response.optDouble("totalSum", 0);

                                // Cart-level errors are collected together with per-product errors
                                // so that all of them appear in one dialog.
                                if (response.has("errors")) {
                                    JSONArray errorsJson = response.optJSONArray("errors");
                                    for (int k = 0; k < errorsJson.length(); k++) {
                                        JSONObject errorObject = errorsJson.getJSONObject(k);
                                        errorMessageList.add(new PearlError(errorObject));
                                    }
                                }

                                if (response.has("order")) {
                                    JSONArray orderObject = response.getJSONArray("order");

                                    for (int i = 0; i < orderObject.length(); i++) {
                                        JSONObject productObject = orderObject.getJSONObject(i);
                                        String pdId = productObject.optString("pdId");

                                        // A line carrying its own errors is dropped from the new
                                        // cart, so that product leaves the stored cart. Each of
                                        // its messages is prefixed with the product id: pdId 4711
                                        // with message "not available" becomes "4711 - not
                                        // available".
                                        if (!productObject.has("errors")) {
                                            String couponCode = productObject.optString("couponCode");
                                            // Missing fields get defaults: quantity 1, price 0,
                                            // terms not confirmed.
                                            Integer quantity = productObject.optInt("quantity", 1);
                                            Double price = productObject.optDouble("price", 0);
                                            Boolean termsConfirmed = productObject.optBoolean("termsConfirmed", false);
                                            CartItem cartItem = new CartItem();
                                            cartItem.setProductId(pdId);
                                            cartItem.setCount(quantity);
                                            cartItem.setCouponCode(couponCode);
                                            cartItem.setPrice(BigDecimal.valueOf(price));
                                            cartItem.setTotalSum(BigDecimal.valueOf(totalSum));
                                            cartItem.setTermsConfirmed(termsConfirmed);
                                            Long createdDate;
                                            // Products already in the cart when the view was
                                            // created keep their original creation time; any other
                                            // product gets the current time.
                                            if ((createdDate = cartItemMap.get(pdId)) != null) {
                                                cartItem.setCreatedDate(createdDate);
                                            } else {
                                                cartItem.setCreatedDate(System.currentTimeMillis());
                                            }
                                            cartItems.add(cartItem);
                                        } else {

                                            JSONArray errorsJson = productObject.optJSONArray("errors");
                                            for (int k = 0; k < errorsJson.length(); k++) {
                                                JSONObject errorObject = errorsJson.getJSONObject(k);
                                                PearlError pearlError = new PearlError(errorObject);
                                                String message = pdId + " - " + errorObject.optString("message");
                                                pearlError.setMessage(message);
                                                errorMessageList.add(pearlError);
                                            }
                                        }
                                    }
                                }

                                // The catalog entry is rebuilt locally from the includeCatalog
                                // flag, always with count 1 and zero price and total, because it
                                // was never sent as an order line.
                                if (includeCatalog) {
                                    CartItem cartItem = new CartItem();
                                    cartItem.setProductId(Utils.md5("KAT1"));
                                    cartItem.setCount(1);
                                    cartItem.setCouponCode("");
                                    cartItem.setPrice(BigDecimal.ZERO);
                                    cartItem.setTotalSum(BigDecimal.ZERO);
                                    cartItem.setTermsConfirmed(false);
                                    Long createdDate;
                                    if ((createdDate = cartItemMap.get(cartItem.getProductId())) != null) {
                                        cartItem.setCreatedDate(createdDate);
                                    } else {
                                        cartItem.setCreatedDate(System.currentTimeMillis());
                                    }
                                    cartItems.add(cartItem);
                                }
                                // Replaces the stored cart with the accepted lines. A JSON error
                                // before this point leaves the database unchanged.
                                databaseHelper.updateCartItems(cartItems);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The dialog is shown after the database write, so the list rebuilt
                            // below already lacks the rejected products.
                            if (!errorMessageList.isEmpty()) {
                                CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
                                alertDialog.initCustomMessage(errorMessageList);
                                alertDialog.show();
                            }
						}
						// Runs for every successful HTTP callback, whatever the status code, so
						// the view always shows what the database holds.
						createCartAdapter();
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        super.onFailure(e, errorResponse);
                        // On failure the stored cart and the list stay as they were.
                        Utils.showErrors(getActivity(), String.valueOf(errorResponse));
                    }
                });

            }
        }
    }

    /**
     * Sends every other line as the order and this item as newPosition with its count raised by
     * one, so a line with count 2 is sent with quantity 3. The reply then replaces the stored
     * cart, as in orderVerify.
     */
    private void orderPositionAdd(final CartItem item) {
        if (Utils.checkNetworkConnection(getActivity())) {
            loadingDialog = ProgressDialogCustom.show(getActivity(), getString(R.string.pearl_loading), true, false, null);
            JSONObject jsonObject = new JSONObject();
            try {
                boolean includeCatalog = databaseHelper.hasCatalog();
                String catId = Utils.md5("KAT1");
                JSONArray orderObject = new JSONArray();
                for (CartItem cartItem : cartItems) {
                    // The catalog entry is skipped here, as it is in orderVerify.
                    if (!catId.equals(cartItem.getProduct().getId())) {
                        // the position being added is sent separately as newPosition
                        if (item.getCartId().equals(cartItem.getCartId())) {
                            continue;
                        }
                        Product product = cartItem.getProduct();
                        JSONObject productObject = new JSONObject();
                        productObject.put("pdId", product.getId());
                        productObject.put("quantity", cartItem.getCount());
                        productObject.put("response", PreferenceUtils.getVidValue());
                        productObject.put("couponCode", cartItem.getCouponCode());
                        productObject.put("termsConfirmed", cartItem.getTermsConfirmed());
                        orderObject.put(productObject);
                    }
                }

                JSONObject newPositionObject = new JSONObject();
                newPositionObject.put("pdId", item.getProductId());
                newPositionObject.put("quantity", item.getCount() + 1);
                newPositionObject.put("couponCode", item.getCouponCode());
                newPositionObject.put("response", PreferenceUtils.getVidValue());
                // The price sent is the product's sale price, not the item's stored price.
                newPositionObject.put("price", item.getProduct().getSalePrice());
                newPositionObject.put("termsConfirmed", item.getTermsConfirmed());

                jsonObject.put("includeCatalog", includeCatalog);
                jsonObject.put("order", orderObject);
                jsonObject.put("newPosition", newPositionObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RestClient.sharedClient().putAddNewPosition(jsonObject, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                    loadingDialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    // This path reads no error lists. A reply without an order array throws at
                    // getJSONArray, so nothing is written and the list is not rebuilt.
                    if (statusCode == HttpStatus.SC_OK) {
                        try {
                            Boolean includeCatalog = response.optBoolean("includeCatalog");
                            Double totalSum = response.optDouble("totalSum", 0);
                            JSONArray orderObject = response.getJSONArray("order");
                            List<CartItem> cartItems = new ArrayList<CartItem>();
                            for (int i = 0; i < orderObject.length(); i++) {
                                JSONObject productObject = orderObject.getJSONObject(i);
                                String pdId = productObject.optString("pdId");
                                String couponCode = productObject.optString("couponCode");
                                Integer quantity = productObject.optInt("quantity", 1);
                                Double price = productObject.optDouble("price", 0);
                                Boolean termsConfirmed = productObject.optBoolean("termsConfirmed", false);
                                CartItem cartItem = new CartItem();
                                cartItem.setProductId(pdId);
                                cartItem.setCount(quantity);
                                cartItem.setCouponCode(couponCode);
                                cartItem.setPrice(BigDecimal.valueOf(price));
                                cartItem.setTotalSum(BigDecimal.valueOf(totalSum));
                                cartItem.setTermsConfirmed(termsConfirmed);

                                Long createdDate;
                                // A product that was not in the cart when the view was created
                                // gets the current time here on every rewrite, because cartItemMap
                                // is never updated after onCreateView.
                                if ((createdDate = cartItemMap.get(pdId)) != null) {
                                    cartItem.setCreatedDate(createdDate);
                                } else {
                                    cartItem.setCreatedDate(System.currentTimeMillis());
                                }

                                cartItems.add(cartItem);
                            }

                            // Catalog entry is rebuilt exactly as in orderVerify.
                            if (includeCatalog) {
                                CartItem cartItem = new CartItem();
                                cartItem.setProductId(Utils.md5("KAT1"));
                                cartItem.setCount(1);
                                cartItem.setCouponCode("");
                                cartItem.setPrice(BigDecimal.ZERO);
                                cartItem.setTotalSum(BigDecimal.ZERO);
                                cartItem.setTermsConfirmed(false);
                                Long createdDate;
                                if ((createdDate = cartItemMap.get(cartItem.getProductId())) != null) {
                                    cartItem.setCreatedDate(createdDate);
                                } else {
                                    cartItem.setCreatedDate(System.currentTimeMillis());
                                }
                                cartItems.add(cartItem);
                            }
                            databaseHelper.updateCartItems(cartItems);
							createCartAdapter();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    super.onFailure(e, errorResponse);
                    Utils.showErrors(getActivity(), String.valueOf(errorResponse));
                }
            });
        }
    }

    /**
     * Reloads cartItems from the database and sorts them with CartItem's own ordering. The adapter
     * receives Utils.fillWithFakeRows(cartItems, 8) rather than the list itself, while the total
     * and the button use the plain list.
     */
    private void createCartAdapter() {
        cartItems = databaseHelper.getCartItems();
        Collections.sort(cartItems);
		cartAdapter = new CartAdapter(getActivity(), R.layout.cart_item_row, Utils.fillWithFakeRows(cartItems, 8), databaseHelper, this);
		listView.setAdapter(cartAdapter);
        // Cleared first so an empty cart shows no stale total.
        tvTotalPrice.setText("");
        if (!cartItems.isEmpty()) {
            CartItem cartItem = Utils.getNotCatalogItem(cartItems);
            // Every item carries the same whole-cart total, so any non-catalog item supplies it.
            // For example, 12.345 is rounded half-up to 12.35 and shown after the currency symbol
            // of that item's product.
            tvTotalPrice.setText(Utils.getCurrencySymbol(cartItem.getProduct().getCurrency()) + " " + Utils.convertCurrencyFormat(cartItem.getTotalSum().setScale(2, RoundingMode.HALF_UP)));
        }
		// The cash button is enabled only for a non-empty list that passes the isNull check.
		if (!Utils.isNull(cartItems)) {
			if (cartItems.size()>0) {
				btnForCash.setEnabled(true);
			} else {
				btnForCash.setEnabled(false);
			}
		} else {
			btnForCash.setEnabled(false);
		}
    }

    /**
     * Callbacks from CartAdapter. Each one ends in a server round trip that rewrites the stored
     * cart.
     */
    @Override
    public void addProduct(CartItem item) {
        orderPositionAdd(item);
    }

    @Override
    public void update(CartItem item) {
        // Verifies the cart again using the in-memory list as it stands.
        orderVerify();
    }

    @Override
    public void delete(CartItem item) {
        // Removing the item from the in-memory list is enough. orderVerify builds its order from
        // cartItems, and a successful reply then overwrites the database without this item.
        cartItems.remove(item);
        orderVerify();
    }

    @Override
    public void deleteCatalog(CartItem item) {
        // The catalog entry is never sent as an order line, so it is removed from the database
        // instead, and hasCatalog then reports false for the request.
        databaseHelper.removeProductFromCart(item);
        orderVerify();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnContinue:
                abort();
                break;
            case R.id.btnForCash:
				// Refreshed right before done() so the context variable matches what the database
				// holds now.
				includeCatalog = databaseHelper.hasCatalog();
                done();
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for Integer events while the step is registered. Only
     * id 4 is handled: it closes the adapter's item detail dialog once the adapter exists.
     */
    public void onEventMainThread(Integer eventId) {
        switch (eventId) {
            case 4:
                if (cartAdapter != null) {
                    cartAdapter.closeItemDetailDialog();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper is created in onCreateView, so each view lifetime opens and closes its own
        // instance.
        databaseHelper.close();
        EventBus.getDefault().unregister(this);
    }
}
