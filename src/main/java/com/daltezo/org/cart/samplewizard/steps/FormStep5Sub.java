/*
 * Shows an order summary (cart rows, subtotal, shipping, order total, payment type, note) and
 * collects the bank details the order is confirmed with. The user either keeps the bank details
 * stored on the server or enters new ones in one of two edit modes: IBAN plus BIC, or bin plus
 * account. onCreateView builds the summary and input limits, and onViewCreated wires the listeners
 * and then fetches the stored details. Each edit is sent to the bank-calculate endpoint, whose
 * reply replaces bank or existingBank. Next sends confirmOrder with whichever source the radio
 * buttons select. Every request shares the single loadingDialog field.
 */
package com.daltezo.org.cart.samplewizard.steps;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewUtils;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.CartDetailAdapter;
import com.daltezo.org.cart.CartOrderActivity;
import com.daltezo.org.cart.paymentsystem.PaymentInfo;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.PaymentType;
import com.daltezo.org.objects.PaymentTypeInfo;
import com.daltezo.org.objects.orderwizard.Bank;
import com.daltezo.org.objects.orderwizard.IBANCountry;
import com.daltezo.org.objects.orderwizard.User;
import com.daltezo.org.utils.ListViewHelper;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.wizard.ContextVariable;
import com.daltezo.org.views.wizard.WizardStep;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class FormStep5Sub extends WizardStep implements View.OnClickListener {

    @ContextVariable
    private PaymentTypeInfo paymentTypeInfo;
    @ContextVariable
    private PaymentInfo paymentInfo;
    @ContextVariable
    private long orderID;
    @ContextVariable
    private User user;
    @ContextVariable
    private int paymentTypeId;
    @ContextVariable
    private String note;
    @ContextVariable
    private String date;
    /**
     * Replaced by each call that shows a dialog (onCreateView, confirmOrder, bankCalculate), so
     * the onFinish handlers dismiss whichever dialog is current at that moment.
     */
    private ProgressDialogCustom loadingDialog;
    private PearlDatabaseHelper databaseHelper;
    /**
     * Manually entered details: empty when the view is built, then replaced by each successful
     * bankCalculate reply; confirmOrder sends it when rbBankData is checked.
     */
    private Bank bank;
    /**
     * Checked while the IBAN/BIC fields are editable; a click while checked confirms the edit (see
     * onClick).
     */
    private CheckBox toggleButton;
    /**
     * Same role as toggleButton, but for the bin and account fields.
     */
    private CheckBox toggleButtonAlternative;
    private RadioButton rbExistingBankData;
    private RadioButton rbBankData;
    private TextView tvExistingBankData;
    /**
     * Details read from the server, then replaced by the existingBankCalculate reply; confirmOrder
     * sends it when rbExistingBankData is checked.
     */
    private Bank existingBank;
    private ImageButton ibtnCancel;
    private ImageButton editAlternativeCancel;
    private TextView tvBic;
    private TextView tvReportIssue;
    private EditText etBin;
    private EditText etAccount;
    private EditText etBankAccount;
    private EditText etBic;
    private IBANCountry ibanCountry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.step_bank_data, container, false);

        // "&cd" is the Analytics screen-name parameter, so this records a screen view under that
        // name.
        PearlApplication.getGaTracker().send(MapBuilder.createAppView().set("&cd", "Bank details view step").build());

        assert v != null;
        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnNext = (Button) v.findViewById(R.id.btnNext);

        btnNext.setOnClickListener(this);

        // For these two payment types the button that triggers confirmOrder reads as a purchase
        // instead of a plain next step.
        if (paymentTypeId == PaymentType.PAYMENT_BY_INSTALLMENTS.getId() || paymentTypeId == PaymentType.BANK.getId()) {
            btnNext.setText(R.string.btn_buy_now);
        }

        ImageButton imageButtonClose = (ImageButton) v.findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(this);

        // This dialog is dismissed in getExistingBankDetails when it gets no bank or an empty BIN,
        // or else in existingBankCalculate's onFinish.
        loadingDialog = ProgressDialogCustom.show(getActivity(), getString(R.string.pearl_loading), true, false, null);

        // Kept in a field so onDestroyView can close it.
        databaseHelper = new PearlDatabaseHelper(getActivity());

        ListView listView = (ListView) v.findViewById(R.id.listView);
        List<CartItem> cartItems = databaseHelper.getCartItems();

        TextView tvTotalPrice = (TextView) v.findViewById(R.id.tvTotalPrice);

        CartDetailAdapter cartAdapter = new CartDetailAdapter(getActivity(), R.layout.cart_item_row_detail, Utils.fillWithFakeRows(cartItems, 3));
        listView.setAdapter(cartAdapter);
        ListViewHelper.getListViewSize(listView);

        tvTotalPrice.setText("");
        // Default symbol, so shipping and order total still show a currency when the cart is
        // empty; the subtotal then stays blank.
        String currency = "€";
        if (!cartItems.isEmpty()) {
            CartItem cartItem = Utils.getNotCatalogItem(cartItems);

            // The subtotal comes from the one item Utils.getNotCatalogItem returns, not from a sum
            // over the list.
            BigDecimal subTotal = cartItem.getTotalSum();

            currency = Utils.getCurrencySymbol(cartItem.getProduct().getCurrency());

            // Rounded half-up to two places before formatting, e.g. 12.345 becomes 12.35 and is
            // shown as "€ " followed by its formatted form.
            tvTotalPrice.setText(String.format("%s %s", currency, Utils.convertCurrencyFormat(subTotal.setScale(2, RoundingMode.HALF_UP))));
        }

        TextView tvBestellenTotalPrice = (TextView) v.findViewById(R.id.tvOrderTotalPrice);

        tvBestellenTotalPrice.setText(String.format("%s %s", currency, Utils.convertCurrencyFormat(paymentInfo.getTotal().setScale(2, RoundingMode.HALF_UP))));

        TextView tvShippingPrice = (TextView) v.findViewById(R.id.tvShippingPrice);

        tvShippingPrice.setText(String.format("%s %s", currency, Utils.convertCurrencyFormat(paymentInfo.getShipping().setScale(2, RoundingMode.HALF_UP))));

        TextView tvPaymentTypeValue = (TextView) v.findViewById(R.id.tvPaymentTypeValue);
        // The delivery cost arrives as a string and is parsed here; a non-numeric value throws
        // NumberFormatException and the view is not built. Example: "4.95" gives "(€ <formatted
        // 4.95> <commentary>)".
        String deliveryCostText = "(" + currency + " " + Utils.convertCurrencyFormat(Double.parseDouble(paymentTypeInfo.getDeliveryCost())) + " " + paymentTypeInfo.getAdditionalCommentary() + ")";

        tvPaymentTypeValue.setText(paymentTypeInfo.getUiName() + " " + deliveryCostText);

        TextView tvNoteValue = (TextView) v.findViewById(R.id.tvNoteValue);
        tvNoteValue.setText(note);

        // Starts empty, so until a bankCalculate reply arrives, confirmOrder sends this object's
        // unset fields for manual entry.
        bank = new Bank();
        rbExistingBankData = (RadioButton) v.findViewById(R.id.rbExistingBankData);
        rbBankData = (RadioButton) v.findViewById(R.id.rbBankData);
        tvExistingBankData = (TextView) v.findViewById(R.id.tvExistingBankData);

        toggleButton = (CheckBox) v.findViewById(R.id.toggleButton);
        ibtnCancel = (ImageButton) v.findViewById(R.id.ibtnCancel);

        toggleButtonAlternative = (CheckBox) v.findViewById(R.id.toggleButtonAlternative);
        editAlternativeCancel = (ImageButton) v.findViewById(R.id.editAlternativeCancel);
        etBin = (EditText) v.findViewById(R.id.etBlz);
        etAccount = (EditText) v.findViewById(R.id.etAccountNumber);

        etBankAccount = (EditText) v.findViewById(R.id.etBankAccountNumber);
        etBic = (EditText) v.findViewById(R.id.etBic);

        tvBic = (TextView) v.findViewById(R.id.tvBic);
        tvReportIssue = (TextView) v.findViewById(R.id.tvReportIssue);
        tvReportIssue.setOnClickListener(this);

        // Rejects input containing anything other than letters and digits
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null keeps the inserted text as typed; returning "" drops the whole
                // inserted range, so a pasted "AB 12" is rejected entirely, not only its space.
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }

        };

        // Length cap for the IBAN field in countries not matched below.
        int maxLength = 34;

        // Each matched three-letter country ID sets its own IBAN field cap and IBANCountry; for
        // AUT the BIC label also gets a coloured superscript asterisk.
        if ("DEU".equals(user.getAddress().getCountryID())) {
            maxLength = 22;
            ibanCountry = new IBANCountry("DE", 10, 8, 22);
        } else if ("CHE".equals(user.getAddress().getCountryID())) {
            maxLength = 21;
            ibanCountry = new IBANCountry("DE", 10, 8, 21);
        } else if ("AUT".equals(user.getAddress().getCountryID())) {
            maxLength = 20;
            ibanCountry = new IBANCountry("AT", 11, 5, 20);
            tvBic.setText(Html.fromHtml("BIC<font color='#556d78'><sup>*</sup></font>"));
        } else {
            ibanCountry = new IBANCountry("", 0, 0, 34);
        }

        InputFilter[] ibanFilterArray = new InputFilter[1];
        // LengthFilter cuts input past maxLength; this field has no character filter, unlike the
        // BIC field.
        ibanFilterArray[0] = new InputFilter.LengthFilter(maxLength);
        etBankAccount.setFilters(ibanFilterArray);

        // BIC input must pass both filters: only letters and digits, and at most 11 characters.
        InputFilter[] bicFilterArray = new InputFilter[2];
        bicFilterArray[0] = filter;
        bicFilterArray[1] = new InputFilter.LengthFilter(11);
        etBic.setFilters(bicFilterArray);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners are attached here, after onCreateView has found every view, and the
        // stored-details fetch comes last so its callback finds the controls wired.
        super.onViewCreated(view, savedInstanceState);

        toggleButton.setOnClickListener(this);
        ibtnCancel.setOnClickListener(this);

        toggleButtonAlternative.setOnClickListener(this);
        editAlternativeCancel.setOnClickListener(this);

        rbExistingBankData.setOnClickListener(this);
        rbBankData.setOnClickListener(this);

        getExistingBankDetails();
    }

    /**
     * With a 200 reply that contains "bank" and a non-empty bin, the stored account is selected,
     * both edit toggles are locked, and existingBankCalculate runs; its onFinish closes the
     * loading dialog. Any other outcome falls back to manual entry and closes the dialog here.
     */
    private void getExistingBankDetails() {
        RestClient.sharedClient().getBankDetails(new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (statusCode == HttpStatus.SC_OK && response.has("bank")) {
                    existingBank = new Bank(response.optJSONObject("bank"));

                    if (TextUtils.isEmpty(existingBank.getBin())) {
                        rbExistingBankData.setVisibility(View.GONE);
                        tvExistingBankData.setVisibility(View.GONE);
                        rbBankData.setChecked(true);
                        onRbBankDataChecked();
                        loadingDialog.dismiss();
                    } else {
                        rbExistingBankData.setChecked(true);
                        rbBankData.setChecked(false);
                        toggleButton.setEnabled(false);
                        toggleButtonAlternative.setEnabled(false);
                        rbExistingBankData.setVisibility(View.VISIBLE);
                        tvExistingBankData.setVisibility(View.VISIBLE);
                        // Masks the first three characters, e.g. account "1234567" shows as
                        // "***4567"; substring(3) needs an account of at least three characters.
                        tvExistingBankData.setText("***" + existingBank.getAccount().substring(3));

                        existingBankCalculate(existingBank.getBin(), existingBank.getAccount());
                    }
                } else {
                    // Without readable bank details, only manual entry is offered, as with none.
                    rbExistingBankData.setVisibility(View.GONE);
                    tvExistingBankData.setVisibility(View.GONE);
                    onRbBankDataChecked();
                    loadingDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Throwable e) {
                // A failed request counts as an answer without a bank.
                onSuccess(0, new JSONObject());
            }
        });
    }

    private void validateBankData() {
        // Next always ends here and passes no transaction ID.
        confirmOrder(null);
    }

    /**
     * Sends {"order":{"orderId":…},"payment":{"bank":{"iban","account","bic","bin"}}}, taking the
     * bank values from existingBank or bank depending on which radio button is checked. org.json's
     * put removes a key whose value is null, so unset fields are left out rather than sent as
     * null.
     */
    private void confirmOrder(String transactionID) {
        loadingDialog = ProgressDialogCustom.show(getActivity(), getString(R.string.pearl_loading), true, false, null);

        final JSONObject confirmOrderJson = new JSONObject();
        JSONObject orderJson = new JSONObject();
        JSONObject bankJson = new JSONObject();
        JSONObject paymentRootJson = new JSONObject();

        try {
            orderJson.putOpt("orderId", orderID);

            if (rbExistingBankData.isChecked()) {
                bankJson.put("iban", existingBank.getiBAN());
                bankJson.put("account", existingBank.getAccount());
                bankJson.put("bic", existingBank.getBic());
                bankJson.put("bin", existingBank.getBin());
            } else {
                bankJson.put("iban", bank.getiBAN());
                bankJson.put("account", bank.getAccount());
                bankJson.put("bic", bank.getBic());
                bankJson.put("bin", bank.getBin());
            }
            paymentRootJson.put("bank", bankJson);
            confirmOrderJson.put("payment", paymentRootJson);

            confirmOrderJson.putOpt("order", orderJson);

            RestClient.sharedClient().putConfirmOrder(confirmOrderJson, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, String content) {
                    loadingDialog.dismiss();
                    // A non-200 success only closes the dialog and leaves the user on this step.
                    if (statusCode == HttpStatus.SC_OK) {
                        // The order is marked as placed, the payment extras go to
                        // CartOrderActivity, and done() then ends the wizard step.
                        PreferenceUtils.setOrderStatus(true);
                        Intent intent = new Intent(getActivity(), CartOrderActivity.class);
                        intent.putExtra("paymentTypeInfo", paymentTypeInfo);
                        intent.putExtra("paymentTypeId", paymentTypeId);
                        intent.putExtra("paymentInfo", paymentInfo);
                        intent.putExtra("note", note);
                        startActivity(intent);
                        done();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    loadingDialog.dismiss();
                    Utils.showErrors(getActivity(), String.valueOf(content), true);
                    // Shows the server's error text, sets the flag to go back to the payment type
                    // choice, and leaves the step through abort().
                    PreferenceUtils.setBackToPaymentType(true);
                    abort();
                }
            });

        } catch (JSONException e) {
            // Without this dismiss the dialog shown above would stay open, since no request was
            // sent.
            loadingDialog.dismiss();
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButtonClose:
                getActivity().finish();
                break;
            // A CheckBox flips its state before onClick runs. If it is now checked, editing
            // starts. If it is unchecked, the user clicked to confirm: it is re-checked and only
            // IBAN and BIC are sent. A successful reply then unchecks it through
            // setBankDefaultValues.
            case R.id.toggleButton:
                if (toggleButton.isChecked()) {
                    enableBankData();
                } else {
                    toggleButton.setChecked(true);
                    bankCalculate(null, null, etBankAccount.getText().toString(), etBic.getText().toString());
                }
                break;
            case R.id.ibtnCancel:
                bankDataCancel();
                break;
            case R.id.btnBack:
                abort();
                break;
            case R.id.btnNext:
                validateBankData();
                break;
            // Choosing the stored account locks both toggles and closes both edit modes, so
            // neither manual form stays editable.
            case R.id.rbExistingBankData:
                rbBankData.setChecked(false);
                rbExistingBankData.setChecked(true);
                toggleButton.setEnabled(false);
                toggleButtonAlternative.setEnabled(false);
                bankDataCancel();
                orderAlternativeCancel();
                break;
            case R.id.rbBankData:
                onRbBankDataChecked();

                break;
            // Mirrors the toggleButton case for the bin/account mode, sending only bin and account
            // with IBAN and BIC as null.
            case R.id.toggleButtonAlternative:

                if (toggleButtonAlternative.isChecked()) {
                    enableOrderAlternative();
                } else {
                    toggleButtonAlternative.setChecked(true);
                    bankCalculate(etBin.getText().toString(), etAccount.getText().toString(), null, null);
                }
                break;
            case R.id.editAlternativeCancel:
                orderAlternativeCancel();
                break;
            case R.id.tvReportIssue:
                Utils.startEmail(getActivity());
                break;
            default:
                break;
        }

    }

    /**
     * Opens IBAN/BIC editing (which closes the bin/account mode) and unlocks both toggles, so
     * manual entry starts in the IBAN mode.
     */
    private void onRbBankDataChecked() {
        enableBankData();
        toggleButton.setEnabled(true);
        toggleButtonAlternative.setEnabled(true);
        rbExistingBankData.setChecked(false);
        rbBankData.setChecked(true);

    }

    /**
     * Refills bin and account from the last calculated bank and then closes IBAN/BIC editing, so
     * the two edit modes are never open together.
     */
    private void enableOrderAlternative() {
        ViewUtils.setInvisible(editAlternativeCancel, false);
        etBin.setText(bank.getBin());
        etAccount.setText(bank.getAccount());
        etBin.setEnabled(true);
        etAccount.setEnabled(true);

        // Closes IBAN/BIC editing without resending any data.
        bankDataCancel();
    }

    private void orderAlternativeCancel() {
        // Hides this mode's cancel button and locks bin and account again; the typed text stays in
        // the fields.
        ViewUtils.setInvisible(editAlternativeCancel, true);
        toggleButtonAlternative.setChecked(false);
        etBin.setEnabled(false);
        etAccount.setEnabled(false);
    }

    private void bankDataCancel() {
        ViewUtils.setInvisible(ibtnCancel, true);
        toggleButton.setChecked(false);
        etBankAccount.setEnabled(false);
        etBic.setEnabled(false);
    }

    /**
     * Calls orderAlternativeCancel at the end, the counterpart of enableOrderAlternative closing
     * this mode.
     */
    private void enableBankData() {
        ViewUtils.setInvisible(ibtnCancel, false);
        toggleButton.setChecked(true);
        etBankAccount.setEnabled(true);
        etBic.setEnabled(true);
        orderAlternativeCancel();
    }

    /**
     * Shows all four values of the recalculated bank and locks both edit modes, as bankDataCancel
     * and orderAlternativeCancel do together, so the user sees the reply and must reopen a mode to
     * change it.
     */
    private void setBankDefaultValues() {
        etBin.setText(bank.getBin());
        etAccount.setText(bank.getAccount());
        etBic.setText(bank.getBic());
        etBankAccount.setText(bank.getiBAN());

        ViewUtils.setInvisible(ibtnCancel, true);
        toggleButton.setChecked(false);
        etBankAccount.setEnabled(false);
        etBic.setEnabled(false);

        ViewUtils.setInvisible(editAlternativeCancel, true);
        toggleButtonAlternative.setChecked(false);
        etBin.setEnabled(false);
        etAccount.setEnabled(false);
    }

    /**
     * Sends the current bank name plus only the fields of the mode being confirmed; null fields
     * are left out of the JSON. A 200 reply body replaces bank and refreshes the fields. A non-200
     * success or an unparsable body leaves bank as it was. The async client calls onFinish after
     * success or failure, and that closes the dialog.
     */
    private void bankCalculate(String bin, String account, String iban, String bic) {
        loadingDialog = ProgressDialogCustom.show(getActivity(), getString(R.string.pearl_loading), true, false, null);

        JSONObject bankCalculateJson = new JSONObject();
        JSONObject bankJson = new JSONObject();
        try {

            // The name comes from the previous reply, so bank identity carries over between
            // recalculations.
            bankJson.put("name", bank.getName());
            bankJson.put("bin", bin);
            bankJson.put("account", account);
            bankJson.put("iban", iban);
            bankJson.put("bic", bic);

            bankCalculateJson.putOpt("countryId", user.getAddress().getCountryID());
            bankCalculateJson.put("bank", bankJson);

            RestClient.sharedClient().putBankCalculate(bankCalculateJson, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, String content) {
                    if (statusCode == HttpStatus.SC_OK) {
                        try {
                            bank = new Bank(new JSONObject(content));
                            setBankDefaultValues();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Utils.showErrors(getActivity(), String.valueOf(content), true);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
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

    /**
     * Shows no dialog of its own; its onFinish closes the one opened in onCreateView. A parsed
     * reply replaces existingBank, so confirmOrder sends the calculated values. On failure an
     * error is shown and the details read from the server are kept.
     */
    private void existingBankCalculate(String bin, String account) {

        JSONObject bankCalculateJson = new JSONObject();
        JSONObject bankJson = new JSONObject();
        try {

            bankJson.put("bin", bin);
            bankJson.put("account", account);

            bankCalculateJson.putOpt("countryId", user.getAddress().getCountryID());
            bankCalculateJson.put("bank", bankJson);

            RestClient.sharedClient().putBankCalculate(bankCalculateJson, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, String content) {
                    if (statusCode == HttpStatus.SC_OK) {
                        try {
                            existingBank = new Bank(new JSONObject(content));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Utils.showErrors(getActivity(), String.valueOf(content), true);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

            });

        } catch (JSONException e) {
            // Closes the onCreateView dialog, since onFinish will not run when the request was
            // never sent.
            loadingDialog.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper opened in onCreateView, matching the view's lifetime.
        databaseHelper.close();
    }
}
