/*
 * Edits the signed-in customer's address profile as one step of a wizard and sends it to the
 * server for verification. When the view is created it starts a chain: countries, then
 * salutations, then the user profile. Each is requested from RestClient only when the list held in
 * the ContextVariable fields is empty or no user is held, and each fill method starts the next. A
 * loading dialog shown at creation stays up until fillUIfields runs or a load fails. Next builds a
 * new User from the form and sends it; an OK reply, or confirmed warnings or a chosen street
 * suggestion, ends the step with done(). Back, a cancelled loading dialog and most load failures
 * call abort().
 */
package com.daltezo.org.cart.samplewizard.steps;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.daltezo.org.ErrorType;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.OnDialogItemSelected;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.dialogs.SuggestionsDialog;
import com.daltezo.org.dialogs.TermsAlertDialog;
import com.daltezo.org.objects.PearlError;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.objects.orderwizard.Address;
import com.daltezo.org.objects.orderwizard.Country;
import com.daltezo.org.objects.orderwizard.Packstation;
import com.daltezo.org.objects.orderwizard.Phone;
import com.daltezo.org.objects.orderwizard.Salutation;
import com.daltezo.org.objects.orderwizard.User;
import com.daltezo.org.user.PlacesAutoCompleteAdapter;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.ToastUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.MyDatePickerDialog;
import com.daltezo.org.views.wizard.ContextVariable;
import com.daltezo.org.views.wizard.WizardStep;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple form step.
 *
 */
public class FormStep2Sub extends WizardStep implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Form widgets bound once in onCreateView; the methods below read and write them directly, so
     * none of those methods may run before the view exists.
     */
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText etcEditText;
    private EditText streetEditText;
    private AutoCompleteTextView zipEditText;
    private AutoCompleteTextView cityEditText;
    private Button birthdayEditText;
    private EditText phonePrefixEditText;
    private EditText phoneNumberEditText;
    private EditText faxPrefixEditText;
    private EditText faxNumberEditText;
    private Spinner salutationsSpinner;
    private Spinner countriesSpinner;
    private CheckBox packstationCheckBox;
    private EditText packstationNumberEditText;
    private EditText packstationCityEditText;
    private EditText packstationZipEditText;
    /**
     * Set only by the countries spinner listener. It supplies the country id for the zip-to-city
     * lookup, the city autocomplete and the saved Address, and stays null until the spinner
     * reports a selection.
     */
    private Country selectedCountry;
    private EditText packstationPostNumberEditText;
    private EditText emailEditText;
    /**
     * City suggestions for the autocomplete field, narrowed to the chosen country each time the
     * countries spinner changes.
     */
    private PlacesAutoCompleteAdapter cityAdapter;
    /**
     * Shown as soon as the view is created and again while a verification request runs;
     * fillUIfields, the failure handlers, the no-login branch and the verification onFinish
     * dismiss it.
     */
    private ProgressDialogCustom loadingDialog;

    /**
     * Appended to by the salutations request. A non-empty list is reused as it is, so the server
     * is asked only once while the list is held.
     */
    @ContextVariable
    private ArrayList<Salutation> salutations = new ArrayList<Salutation>();
    /**
     * Same caching rule as salutations: getCountries requests the list only while it is empty and
     * otherwise just fills the spinner from it.
     */
    @ContextVariable
    private ArrayList<Country> countries = new ArrayList<Country>();
    /**
     * Updated by the salutations spinner listener, including when fillUIfields sets the selection
     * from code; validateAndFillUserInfo reads its id.
     */
    private Salutation selectedSalutation;
    /**
     * Either the profile loaded from the server or the new User built by validateAndFillUserInfo.
     * When it is already set, getUserProfile fills the form from it without a request.
     */
    @ContextVariable
    private User user;
    /**
     * Set to true only when the user picks a street from a suggestions dialog, just before done()
     * is called.
     */
    @ContextVariable
    private boolean addressValidated;
    /**
     * Set on Back to whether login data is stored, then abort() runs.
     */
    @ContextVariable
    private boolean backToCart;
    @ContextVariable
    private boolean includeCatalog;
    /**
     * Replaced in fillCountries and fillSalutations by adapters backed by the loaded lists. The
     * empty adapters created in onCreateView give the spinners an adapter until then.
     */
    private ArrayAdapter<Country> countriesAdapter;
    private ArrayAdapter<Salutation> salutationsAdapter;
    private LinearLayout errorLayout;
    private TextView tvCountryLabel;
    private TextView tvDeliveryLabel;
    private ImageButton ibtnInfoEmail;

    /**
     * Kept in a field so the date-set callback can dismiss the same dialog it belongs to.
     */
    private MyDatePickerDialog datePickerDialog;
    private TextView tv_anrede;
    private TextView tv_postleitzahl;
    private TextView tv_vorname;
    private TextView tv_stadt;
    private TextView tv_nachname;
    private TextView tv_email_adresss;
    private TextView tv_geburtsdatum;
    private TextView tv_hausnumber;
    private TextView tv_mit;

    /**
     * Inflates the form, binds and labels the widgets, wires the listeners and adapters, then
     * starts the countries, salutations and profile loading chain. It returns the view before any
     * of the requests finish.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.step_anschrift_sub, container, false);

        // Reports this screen to Google Analytics as an app view.
        PearlApplication.getGaTracker().send(MapBuilder
                .createAppView()
                .set("&cd", "User profile edit view")
                .build());

        // Shown right away to cover the whole loading chain; if the user cancels it, the step is
        // aborted.
        loadingDialog = ProgressDialogCustom.show(getActivity(),
                getString(R.string.pearl_loading), true, true, new Dialog.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        abort();
                    }
                });

        // Back, Next, close, birthday and the e-mail info button all route to onClick, which
        // switches on the view id.
        Button button = (Button) v.findViewById(R.id.btnBack);

        button.setOnClickListener(this);

        Button buttonNext = (Button) v.findViewById(R.id.btnNext);

        buttonNext.setOnClickListener(this);

        ImageButton imageButtonClose = (ImageButton) v.findViewById(R.id.imageButtonClose);

        imageButtonClose.setOnClickListener(this);

        // The birthday field is a Button. Its text holds the date as dd.MM.yyyy, and tapping it
        // opens the date picker.
        salutationsSpinner = (Spinner) v.findViewById(R.id.salutationsSpinner);
        countriesSpinner = (Spinner) v.findViewById(R.id.countriesSpinner);
        firstNameEditText = (EditText) v.findViewById(R.id.firstNameEditText);
        lastNameEditText = (EditText) v.findViewById(R.id.lastNameEditText);
        streetEditText = (EditText) v.findViewById(R.id.streetEditText);
        etcEditText = (EditText) v.findViewById(R.id.etcEditText);
        zipEditText = (AutoCompleteTextView) v.findViewById(R.id.zipEditText);
        emailEditText = (EditText) v.findViewById(R.id.emailEditText);
        cityEditText = (AutoCompleteTextView) v.findViewById(R.id.cityEditText);
        birthdayEditText = (Button) v.findViewById(R.id.birthdayEditText);
        birthdayEditText.setOnClickListener(this);
        phonePrefixEditText = (EditText) v.findViewById(R.id.phonePrefixEditText);
        phoneNumberEditText = (EditText) v.findViewById(R.id.phoneNumberEditText);
        faxPrefixEditText = (EditText) v.findViewById(R.id.faxPrefixEditText);
        faxNumberEditText = (EditText) v.findViewById(R.id.faxNumberEditText);
        packstationCheckBox = (CheckBox) v.findViewById(R.id.packstationCheckBox);
        packstationNumberEditText = (EditText) v.findViewById(R.id.packstationNumberEditText);
        packstationCityEditText = (EditText) v.findViewById(R.id.packstationCityEditText);
        packstationZipEditText = (EditText) v.findViewById(R.id.packstationZipEditText);
        packstationPostNumberEditText = (EditText) v.findViewById(R.id.packstationPostNumberEditText);
        errorLayout = (LinearLayout) v.findViewById(R.id.ll_Errors);
        ibtnInfoEmail = (ImageButton) v.findViewById(R.id.ibtnInfoEmail);
        ibtnInfoEmail.setOnClickListener(this);

        tv_mit = (TextView) v.findViewById(R.id.tv_mit);
        tv_anrede = (TextView) v.findViewById(R.id.tv_Andere);
        tv_postleitzahl = (TextView) v.findViewById(R.id.tv_postleitzahl);
        tv_vorname = (TextView) v.findViewById(R.id.tv_vorname);
        tv_stadt = (TextView) v.findViewById(R.id.tv_stadt);
        tv_nachname = (TextView) v.findViewById(R.id.tv_nachname);
        tv_email_adresss = (TextView) v.findViewById(R.id.tv_email_adresss);
        tv_geburtsdatum = (TextView) v.findViewById(R.id.tv_gerubsdatum);
        tv_hausnumber = (TextView) v.findViewById(R.id.tv_hausnumber);


        //Country label
        tvCountryLabel = (TextView) v.findViewById(R.id.tvCountryLabel);
        tvDeliveryLabel = (TextView) v.findViewById(R.id.tvDeliveryLabel);

        // The labels are built from HTML so the text shows in grey and the required-field asterisk
        // in red.
        tvDeliveryLabel.setText(Html.fromHtml("<font color='#666666'>Ich m\u00f6chte die Lieferung an eine </font>" + "<font color='#C23838'>Packstation</font>" + "<font color='#666666'> senden lassen!</font>"));

        tv_mit.setText(Html.fromHtml("<font color='#666666'>Mit</font> (<font color='#C23838'>*</font>)<font color='#666666'> gekennzeichnete Felder sind Pflichtfelder</font>"));
        tv_anrede.setText(Html.fromHtml("<font color='#666666'>Anrede</font><font color='#C23838'>*</font>"));
        tv_postleitzahl.setText(Html.fromHtml("<font color='#666666'>Postleitzahl</font><font color='#C23838'>*</font>"));
        tv_vorname.setText(Html.fromHtml("<font color='#666666'>Vorname</font><font color='#C23838'>*</font>"));
        tv_stadt.setText(Html.fromHtml("<font color='#666666'>Stadt</font><font color='#C23838'>*</font>"));
        tv_nachname.setText(Html.fromHtml("<font color='#666666'>Nachname</font><font color='#C23838'>*</font>"));
        tv_email_adresss.setText(Html.fromHtml("<font color='#666666'>E-Mail-Adresse</font><font color='#C23838'>*</font>"));
        tv_geburtsdatum.setText(Html.fromHtml("<font color='#666666'>Geburtsdatum</font><font color='#C23838'>*</font>"));
        tv_hausnumber.setText(Html.fromHtml("<font color='#666666'>Stra\u00dfe / Hausnummer</font><font color='#C23838'>*</font>"));
        tvCountryLabel.setText(Html.fromHtml("<font color='#666666'>Land</font><font color='#C23838'>*</font>"));
        //set max length 30
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(30);
        firstNameEditText.setFilters(FilterArray);
        lastNameEditText.setFilters(FilterArray);
        etcEditText.setFilters(FilterArray);
        streetEditText.setFilters(FilterArray);
        cityEditText.setFilters(FilterArray);


        // The box is unchecked before its listener is attached, so this call does not change the
        // packstation fields. They keep their layout state until the box is toggled or
        // fillUIfields sets it.
        packstationCheckBox.setChecked(false);
        // Turns the packstation inputs on or off together with the checkbox.
        packstationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                packstationZipEditText.setEnabled(isChecked);
                packstationNumberEditText.setEnabled(isChecked);
                packstationPostNumberEditText.setEnabled(isChecked);
                packstationCityEditText.setEnabled(isChecked);
                packstationZipEditText.setEnabled(isChecked);
            }
        });

        // Stores the picked salutation and moves focus to the last name field. It also fires when
        // fillUIfields selects an entry from code.
        salutationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedSalutation = (Salutation) salutationsAdapter.getItem(position);
                lastNameEditText.requestFocus();
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                lastNameEditText.requestFocus();
            }
        });

        // Stores the picked country and narrows the city autocomplete to that country id, then
        // moves focus to the zip field.
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCountry = (Country) countriesAdapter.getItem(position);
                cityAdapter.setCountryId(selectedCountry.getObjectID());
                zipEditText.requestFocus();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                zipEditText.requestFocus();

            }
        });

        // When the zip field loses focus with text in it and a country id is set, asks the server
        // for the city of that country and zip and writes it into the city field.
        zipEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // selectedCountry is dereferenced here, so this relies on the countries spinner
                // having reported a selection before the zip field loses focus.
                if (!hasFocus && !TextUtils.isEmpty(zipEditText.getText()) && !TextUtils.isEmpty(selectedCountry.getObjectID())) {
                    RestClient.sharedClient().getCityFromCountryIdAndZipCode(selectedCountry.getObjectID(), zipEditText.getText().toString(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String content) {
                            super.onSuccess(content);
                            try {
                                JSONObject responseJson = new JSONObject(content);
                                if (!responseJson.has("errors")) {
                                    // Each city in the array overwrites the field in turn, so the
                                    // last entry wins. For example, cities [A, B] leave B in the
                                    // field. A response with "errors" or without "cities" leaves
                                    // the field unchanged.
                                    if (responseJson.has("cities")) {
                                        JSONArray cityArray = responseJson.getJSONArray("cities");
                                        for (int i = 0; i < cityArray.length(); i++) {
                                            JSONObject cityJsonObject = cityArray.getJSONObject(i);
                                            String city = cityJsonObject.getString("name");
                                            cityEditText.setText(city);

                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // A failed lookup only runs the base handler and leaves the city field as
                        // the user typed it.
                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                        }
                    });
                }
            }
        });

        // list_item is the row layout for city suggestions; the country filter is applied later by
        // the countries listener.
        cityAdapter = new PlacesAutoCompleteAdapter(getActivity(), R.layout.list_item);
        cityEditText.setAdapter(cityAdapter);

        salutationsAdapter = new ArrayAdapter<Salutation>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<Salutation>());
        salutationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        salutationsSpinner.setAdapter(salutationsAdapter);

        countriesAdapter = new ArrayAdapter<Country>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<Country>());
        countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countriesSpinner.setAdapter(countriesAdapter);

        // Every text field shares onEditorAction, which moves focus through the form in a fixed
        // order.
        lastNameEditText.setOnEditorActionListener(this);
        firstNameEditText.setOnEditorActionListener(this);
        etcEditText.setOnEditorActionListener(this);
        streetEditText.setOnEditorActionListener(this);
        zipEditText.setOnEditorActionListener(this);
        cityEditText.setOnEditorActionListener(this);
        emailEditText.setOnEditorActionListener(this);
        phonePrefixEditText.setOnEditorActionListener(this);
        phoneNumberEditText.setOnEditorActionListener(this);
        faxPrefixEditText.setOnEditorActionListener(this);
        faxNumberEditText.setOnEditorActionListener(this);
        packstationPostNumberEditText.setOnEditorActionListener(this);
        packstationNumberEditText.setOnEditorActionListener(this);
        packstationZipEditText.setOnEditorActionListener(this);
        packstationCityEditText.setOnEditorActionListener(this);

        // Starts the load chain; the salutations and profile steps start only from the fill
        // methods that run after this.
        getCountries();

        return v;
    }

    /**
     * Reuses the held countries when there are any; otherwise it requests them, appends each JSON
     * entry as a Country and then calls fillCountries to continue the chain.
     */
    private void getCountries() {

        if (!countries.isEmpty()) {
            fillCountries();
        } else {
            RestClient.sharedClient().getCountries(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {

                    // If the reply has no "countries" array or an entry fails to parse, the
                    // exception is only printed and the chain does not go on to salutations.
                    try {
                        JSONArray countriesJson = response.getJSONArray("countries");
                        for (int i = 0; i < countriesJson.length(); i++) {
                            countries.add(new Country(countriesJson.getJSONObject(i)));
                        }

                        fillCountries();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A connection or timeout error shows an internet-connection alert. Any other
                // error is listed in the error layout. In both cases the step is aborted after the
                // loading dialog is closed.
                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    // A step left meanwhile shows nothing.
                    if (getActivity() == null) {
                        return;
                    }
                    if (e instanceof ConnectException ||
                            e instanceof SocketTimeoutException) {
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity(), getString(R.string.error_please_check_your_internet_connection));
                        customAlertDialog.show();
                    } else {
                        showErrors(errorResponse);
                    }
                    abort();
                }
            });

        }

    }

    /**
     * Rebinds the spinner to an adapter backed by the countries list itself, then continues with
     * salutations. When the fragment is detached nothing happens and the chain ends here.
     */
    private void fillCountries() {
        if (getActivity() != null) {
            countriesAdapter = new ArrayAdapter<Country>(getActivity(), android.R.layout.simple_spinner_item, countries);
            countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countriesSpinner.setAdapter(countriesAdapter);

            getSalutations();
        }
    }

    /**
     * Same pattern as getCountries: reuse a non-empty list, or fetch, append and fill.
     */
    private void getSalutations() {

        if (!salutations.isEmpty()) {
            fillSalutations();
        } else {
            RestClient.sharedClient().getSalutations(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {

                    try {
                        JSONArray salutationsJson = response.getJSONArray("salutations");
                        for (int i = 0; i < salutationsJson.length(); i++) {
                            salutations.add(new Salutation(salutationsJson.getJSONObject(i)));
                        }

                        fillSalutations();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Unlike the countries failure, no message is shown here. The dialog is closed and
                // the step is aborted if the fragment is still attached.
                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    loadingDialog.dismiss();
                    if (getActivity() != null) {
                        abort();
                    }
                }
            });

        }

    }

    /**
     * Binds the loaded salutations to the spinner and moves on to the profile step; this also ends
     * the chain when the fragment is detached.
     */
    private void fillSalutations() {
        if (getActivity() != null) {
            salutationsAdapter = new ArrayAdapter<Salutation>(getActivity(), android.R.layout.simple_spinner_item, salutations);
            salutationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            salutationsSpinner.setAdapter(salutationsAdapter);
            getUserProfile();
        }
    }

    /**
     * Loads the profile only when login data is stored. Without it, the loading dialog is just
     * closed and the form stays empty.
     */
    private void getUserProfile() {
        if (PreferenceUtils.getUserAuth() != null) {
            if (user != null) {
                fillUIfields(user);
            } else {
                RestClient.sharedClient().getUserProfile(new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        // With any other status or no "customer" object, user stays null, and
                        // fillUIfields(null) clears every field and selects the first salutation
                        // and country.
                        if (statusCode == HttpStatus.SC_OK && response.has("customer")) {
                            user = new User(response.optJSONObject("customer"));
                        }

                        fillUIfields(user);

                    }

                    // Connection and timeout errors get the internet alert. Otherwise the response
                    // is turned into error types through its string form, which are shown both in
                    // a dialog and in the error layout.
                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                        if (getActivity() == null) {
                            return;
                        }
                        if (e instanceof ConnectException ||
                                e instanceof SocketTimeoutException) {
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity(), getString(R.string.error_please_check_your_internet_connection));
                            customAlertDialog.show();
                        } else {
                            List<ErrorType> errorTypes = Utils.getErrors(String.valueOf(errorResponse));

                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity(), errorTypes);
                            customAlertDialog.show();
                            showErrors(errorTypes);
                        }

                    }
                });

            }
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * Closes the loading dialog and copies the user into the form. Each field gets "" when the
     * user or the nested address, phone or fax object is null.
     */
    private void fillUIfields(User user) {
        loadingDialog.dismiss();
        firstNameEditText.setText(user != null ? user.getFirstName() : "");

        lastNameEditText.setText(user != null ? user.getLastName() : "");
        etcEditText.setText(user != null ? user.getEtc() : "");
        streetEditText.setText(user != null && user.getAddress() != null ? user.getAddress().getStreet() : "");
        cityEditText.setText(user != null && user.getAddress() != null ? user.getAddress().getCity() : "");
        zipEditText.setText(user != null && user.getAddress() != null ? user.getAddress().getZipCode() : "");
        birthdayEditText.setText(user != null ? user.getBirthDay() : "");
        emailEditText.setText(user != null ? user.getEmail() : "");
        phonePrefixEditText.setText(user != null && user.getPhone() != null ? user.getPhone().getPrefix() : "");
        phoneNumberEditText.setText(user != null && user.getPhone() != null ? user.getPhone().getNumber() : "");
        faxPrefixEditText.setText(user != null && user.getFax() != null ? user.getFax().getPrefix() : "");
        faxNumberEditText.setText(user != null && user.getFax() != null ? user.getFax().getNumber() : "");

        // Selects the salutation whose object id equals the user's salutation id. If none matches,
        // the spinner keeps its current entry; only a missing user or id forces entry 0.
        if (user != null && user.getSalutationID() != null) {
            for (int i = 0; i < salutationsAdapter.getCount(); i++) {
                if (user.getSalutationID().equals(salutationsAdapter.getItem(i).getObjectID())) {
                    salutationsSpinner.setSelection(i, true);
                    break;
                }
            }
        } else {
            salutationsSpinner.setSelection(0, true);
        }

        // The user's country id is also written into the stored login data, and a new UserAuth is
        // created and saved when none exists. The spinner then moves to the matching country,
        // which sets selectedCountry through the listener.
        if (user != null && user.getAddress() != null && user.getAddress().getCountryID() != null) {
            // save country in pref
            UserAuth userAuth = PreferenceUtils.getUserAuth();
            if (userAuth == null) {
                userAuth = new UserAuth();
            }
            userAuth.setCountryId(user.getAddress().getCountryID());
            PreferenceUtils.saveUserAuth(userAuth);

            for (int i = 0; i < countriesAdapter.getCount(); i++) {
                if (user.getAddress().getCountryID().equals(countriesAdapter.getItem(i).getObjectID())) {
                    countriesSpinner.setSelection(i, true);
                    break;
                }
            }
        } else {
            countriesSpinner.setSelection(0, true);
        }

        // A stored packstation checks the box, which enables its fields through the listener, and
        // fills them with "" for any null part. Without one, the box is unchecked and the fields
        // cleared.
        if (user != null && user.getPackstation() != null) {
            packstationCheckBox.setChecked(true);
            Packstation packstation = user.getPackstation();
            packstationNumberEditText.setText(packstation.getPackstationNumber() != null ? packstation.getPackstationNumber() : "");
            packstationPostNumberEditText.setText(packstation.getPostNumber() != null ? packstation.getPostNumber() : "");
            packstationZipEditText.setText(packstation.getZip() != null ? packstation.getZip() : "");
            packstationCityEditText.setText(packstation.getCity() != null ? packstation.getCity() : "");

        } else {
            packstationCheckBox.setChecked(false);
            packstationNumberEditText.setText("");
            packstationPostNumberEditText.setText("");
            packstationZipEditText.setText("");
            packstationCityEditText.setText("");
        }
    }

    /**
     * Returns true only after it has replaced user with a new User built from the form. On a
     * failed check it shows a toast or an alert, returns false and leaves the earlier user as it
     * was.
     */
    private boolean validateAndFillUserInfo() {
        boolean isValid = false;

        // The seven required fields are last name, first name, street, zip, e-mail, city and
        // birthday. The extra line, phone, fax and packstation fields are optional.
        if (Utils.isEmptyOrNullString(lastNameEditText.getText().toString(), firstNameEditText.getText().toString(), streetEditText.getText().toString(), zipEditText.getText().toString(), emailEditText.getText().toString(), cityEditText.getText().toString(), birthdayEditText.getText().toString())) {
            ToastUtils.show(getActivity(), "Fill all fields!");
        } else if (!Utils.isValidEmail(emailEditText.getText().toString())) {
            CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity(), "Sie haben keine korrekte E-Mail-Adresse angegeben. Die Nutzung des Online-Shops ist nur mit g\u00fcltiger E-Mail-Adresse m\u00f6glich.");
            alertDialog.show();
        } else {
            user = new User();
            user.setLastName(lastNameEditText.getText().toString());
            user.setFirstName(firstNameEditText.getText().toString());
            user.setEmail(emailEditText.getText().toString());
            user.setEtc(etcEditText.getText().toString());
            user.setBirthDay(birthdayEditText.getText().toString());
            // The salutation id comes from selectedSalutation, so a salutation must have been
            // reported by the spinner before Next.
            user.setSalutationID(selectedSalutation.getObjectID());

            Address userAddress = new Address();
            userAddress.setCity(cityEditText.getText().toString());
            // The country id comes from selectedCountry and the ISO code from the spinner's
            // current item; both come from the same spinner selection.
            if (selectedCountry != null) {
                userAddress.setCountryID(selectedCountry.getObjectID());
            }
            userAddress.setStreet(streetEditText.getText().toString());
            userAddress.setZipCode(zipEditText.getText().toString());

            Country country = (Country) countriesSpinner.getSelectedItem();

            if (country != null) {
                userAddress.setCountryIsoCode(country.getIso());
            }

            user.setAddress(userAddress);
            // Phone and fax are attached only when their combined prefix and number check passes;
            // otherwise the new User has none.
            if (!Utils.isEmptyOrNullString(phoneNumberEditText.getText().toString(), phonePrefixEditText.getText().toString())) {
                user.setPhone(new Phone(phonePrefixEditText.getText().toString(), phoneNumberEditText.getText().toString()));
            }

            if (!Utils.isEmptyOrNullString(faxPrefixEditText.getText().toString(), faxNumberEditText.getText().toString())) {
                user.setFax(new Phone(faxPrefixEditText.getText().toString(), faxNumberEditText.getText().toString()));
            }

            // Packstation data is attached only while the box is checked, and the enable flag
            // mirrors the box either way.
            if (packstationCheckBox.isChecked()) {
                Packstation packstation = new Packstation();
                packstation.setCity(packstationCityEditText.getText().toString());
                packstation.setPackstationNumber(packstationNumberEditText.getText().toString());
                packstation.setPostNumber(packstationPostNumberEditText.getText().toString());
                packstation.setZip(packstationZipEditText.getText().toString());
                user.setPackstation(packstation);
                user.setPackstationEnable(true);
            } else {
                user.setPackstationEnable(false);
            }
            isValid = true;
        }

        return isValid;
    }

    /**
     * Sends the validated user for verification. A 200 reply ends the step with done(), and the
     * loading dialog closes in onFinish whatever the outcome.
     */
    private void nextBtnClicked() {
        if (validateAndFillUserInfo()) {
            loadingDialog.show();
            RestClient.sharedClient().putVerifyUserProfile(user, new AsyncHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                    loadingDialog.dismiss();
                }


                @Override
                public void onSuccess(int statusCode, String content) {
                    if (statusCode == HttpStatus.SC_OK) {
                        done();
                    } else {
                        List<ErrorType> errorTypes = Utils.getErrors(content);
                    }
                }

                // Non-network failures carry a JSON body whose "error" entries showErrors turns
                // into inline errors, warning dialogs or street suggestions. Some of those paths
                // can still end the step with done().
                @Override
                public void onFailure(Throwable error, String content) {
                    error.printStackTrace();
                    if (error instanceof ConnectException ||
                            error instanceof SocketTimeoutException) {
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity(), getString(R.string.error_please_check_your_internet_connection));
                        customAlertDialog.show();
                    } else {
                        JSONObject response = Utils.getJsonObject(content);
                        showErrors(response);
                    }
                }
            });
        }
    }

    /**
     * Close finishes the whole activity; Back records backToCart before aborting, so the value is
     * set when abort() runs.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButtonClose:
                getActivity().finish();
                break;
            case R.id.btnBack:
                backToCart = PreferenceUtils.getUserAuth() != null;
                abort();
                break;
            case R.id.btnNext:
                nextBtnClicked();
                break;
            case R.id.birthdayEditText:
                showDatePicker();
                break;
            case R.id.ibtnInfoEmail:
                showPopup();
            default:
                break;
        }
    }

    /**
     * Opens the e-mail info popup, 350 by 150 pixels, with its top-left corner 350 px left of and
     * 55 px above the info button's screen position. For example, a button at (700, 400) puts the
     * popup at (350, 345).
     */
    private void showPopup() {
        int[] location = new int[2];
        ibtnInfoEmail.getLocationOnScreen(location);
        // Initialize a new Point Object for defining the Popup position
        Point p = new Point();
        p.x = location[0];
        p.y = location[1];
        int popupWidth = 350;
        int popupHeight = 150;
        // Inflate the popup_layout.xml

        LinearLayout viewGroup = (LinearLayout) getActivity().findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater)
                getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        // The popup layout is inflated into the activity's R.id.popup view group when one is
        // found.
        View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        PopupWindow popup = new PopupWindow(getActivity());
        // Set content view
        popup.setContentView(layout);
        popup.setWidth(popupWidth);
        popup.setHeight(popupHeight);
        // The popup is focusable, so it takes input focus while it is open.
        popup.setFocusable(true);
        int OFFSET_X = -350;
        int OFFSET_Y = -55;
        // Set popup background
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);
    }

    /**
     * Opens the birthday picker at the date currently in the field. For example, "05.03.1980"
     * opens on 5 March 1980 (month index 2). Empty or unparsable text falls back to today.
     */
    public void showDatePicker() {
        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Date date = new Date();
        if (!TextUtils.isEmpty(birthdayEditText.getText())) {
            try {
                date = dateFormat.parse(birthdayEditText.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        datePickerDialog = new MyDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int
                    monthOfYear, int dayOfMonth) {
                // The new calendar starts at the current moment and only the year, month and day
                // are replaced, so only the date part reaches the dd.MM.yyyy text. For example, a
                // month index of 2 is written as "03".
                Calendar newDate = new GregorianCalendar();
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                birthdayEditText.setText(dateFormat.format(newDate.getTime()));
                // After a date is picked, focus goes to the phone prefix field to continue the
                // form order.
                datePickerDialog.dismiss();
                phonePrefixEditText.requestFocus();
            }
        }, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle("Geburtsdatum");
        // The latest date that can be picked is today, so a birthday cannot lie in the future.
        datePickerDialog.setMaxDate(new Date());
        datePickerDialog.show();
    }

    /**
     * Clears the error area and adds one error_layout row per error type, showing its name.
     */
    private void showErrors(List<ErrorType> errorTypes) {
        errorLayout.removeAllViews();
        for (ErrorType errorType : errorTypes) {
            View errorView = getActivity().getLayoutInflater().inflate(R.layout.error_layout, null);
            TextView tv = (TextView) errorView.findViewById(R.id.tvErrors);
            tv.setText(errorType.getName());
            errorLayout.addView(errorView);
        }
    }

    /**
     * Reads the server's "error" array and puts each entry in one of three groups: warnings with
     * suggestions, plain warnings, or errors. Errors are listed inline at once; the warning
     * dialogs open only when no error was found.
     */
    private void showErrors(JSONObject errorJson) {
        errorLayout.removeAllViews();
        if (errorJson != null) {
            try {
                JSONArray errorsJson = errorJson.optJSONArray("error");
                if (errorsJson != null && errorsJson.length() > 0) {
                    List<JSONObject> suggestionObjects = new ArrayList<JSONObject>();
                    final List<PearlError> warningObjects = new ArrayList<>();
                    boolean hasError = false;
                    for (int i = 0; i < errorsJson.length(); i++) {
                        JSONObject warningObject = errorsJson.getJSONObject(i);
                        String errorMessage = warningObject.getString("message");
                        boolean isWarning = warningObject.optBoolean("warning");
                        // An entry counts as a warning only if its "warning" flag is true;
                        // optBoolean gives false when the flag is missing, so such entries are
                        // treated as errors.
                        if (isWarning && warningObject.has("suggestions")) {
                            suggestionObjects.add(warningObject);
                        } else if (isWarning) {
                            warningObjects.add(new PearlError(errorMessage, warningObject.getString("title")));
                        } else {
                            View errorView = getActivity().getLayoutInflater().inflate(R.layout.error_layout, null);
                            TextView tv = (TextView) errorView.findViewById(R.id.tvErrors);
                            tv.setText(errorMessage);

                            errorLayout.addView(errorView);
                            hasError = true;
                        }
                    }

                    // Plain warnings win over suggestions. Each warning opens its own dialog, and
                    // done() runs when the last one is confirmed. For example, two warnings need
                    // two OK taps before the step ends.
                    if (!hasError && !warningObjects.isEmpty()) {
                        for (final PearlError pearlError : warningObjects) {
                            final TermsAlertDialog alertDialog = new TermsAlertDialog(getActivity(), pearlError.getMessage(), null);
                            alertDialog.setOnOkClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    warningObjects.remove(pearlError);
                                    if (warningObjects.isEmpty()) {
                                        done();
                                    }
                                }
                            });
                            alertDialog.setTitle(pearlError.getAction());
                            alertDialog.show();
                        }
                    } else if (!hasError && !suggestionObjects.isEmpty()) {
                        for (final JSONObject warningObject : suggestionObjects) {
                            List<String> suggestions = new ArrayList<String>();
                            // The list starts with the street from the user built for
                            // verification, when it is not empty, followed by the server's
                            // suggestions. That lets the user keep their own entry.
                            if (!TextUtils.isEmpty(user.getAddress().getStreet())) {
                                suggestions.add(user.getAddress().getStreet());
                            }
                            JSONArray suggestionsArray = warningObject.getJSONArray("suggestions");

                            for (int k = 0; k < suggestionsArray.length(); k++) {
                                suggestions.add(suggestionsArray.getString(k));
                            }
                            String title = warningObject.getString("title");
                            new SuggestionsDialog(getActivity(), title, suggestions, new OnDialogItemSelected() {
                                @Override
                                public void selected(Dialog dialog, String item) {
                                    streetEditText.setText(item);
                                    user.getAddress()
                                            .setStreet(item);
                                    addressValidated = true;
                                    dialog.dismiss();
                                    done();
                                }
                            }).show();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * On Done or Next, moves focus from each field to the next in form order and reports the
     * action as handled. Street opens the country spinner and e-mail opens the birthday picker,
     * each after hiding the keyboard; the last packstation field only hides the keyboard. Any
     * other action returns false so the default IME handling runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE  || actionId == EditorInfo.IME_ACTION_NEXT) {
            switch (v.getId()) {
                case R.id.salutationsSpinner:
                    lastNameEditText.requestFocus();
                    break;
                case R.id.lastNameEditText:
                    firstNameEditText.requestFocus();
                    break;
                case R.id.firstNameEditText:
                    etcEditText.requestFocus();
                    break;
                case R.id.etcEditText:
                    streetEditText.requestFocus();
                    break;
                case R.id.streetEditText:
                    Utils.hideKeyboard(lastNameEditText);
                    countriesSpinner.performClick();
                    break;
                case R.id.zipEditText:
                    cityEditText.requestFocus();
                    break;
                case R.id.cityEditText:
                    emailEditText.requestFocus();
                    break;
                case R.id.emailEditText:
                    Utils.hideKeyboard(lastNameEditText);
                    birthdayEditText.performClick();
                    break;
                case R.id.birthdayEditText:
                    phonePrefixEditText.requestFocus();
                    break;
                case R.id.phonePrefixEditText:
                    phoneNumberEditText.requestFocus();
                    break;
                case R.id.phoneNumberEditText:
                    faxPrefixEditText.requestFocus();
                    break;
                case R.id.faxPrefixEditText:
                    faxNumberEditText.requestFocus();
                    break;
                case R.id.faxNumberEditText:
                    packstationPostNumberEditText.requestFocus();
                    break;
                case R.id.packstationPostNumberEditText:
                    packstationNumberEditText.requestFocus();
                    break;
                case R.id.packstationNumberEditText:
                    packstationZipEditText.requestFocus();
                    break;
                case R.id.packstationZipEditText:
                    packstationCityEditText.requestFocus();
                    break;
                case R.id.packstationCityEditText:
                    Utils.hideKeyboard(packstationCityEditText);
                    break;
                default:
                    break;
            }
            handled = true;
        }
        return handled;
    }
}
