/*
 * Shows a user's profile as read-only text rows and lets the user switch two groups, address and
 * access, into edit mode with checkboxes; unchecking a box saves that group. On view creation it
 * starts three lookups at once (countries, salutations, bank) and counts their completions in
 * finishedRequestCount; the lookup that finishes third fetches the profile, which then fills every
 * row. Saving the address validates the form into a new User, asks the server to verify it and
 * then stores it, routing server errors, warnings and street suggestions to showErrors, whose
 * dialogs can resend the profile. The fields user, bank, the selected spinner items, the adapters
 * and the single loadingDialog are shared by all these callbacks.
 */
package com.daltezo.org.user;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.daltezo.org.R;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.OnDialogItemSelected;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.dialogs.SuggestionsDialog;
import com.daltezo.org.dialogs.TermsAlertDialog;
import com.daltezo.org.objects.PearlError;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.objects.orderwizard.Address;
import com.daltezo.org.objects.orderwizard.Bank;
import com.daltezo.org.objects.orderwizard.Country;
import com.daltezo.org.objects.orderwizard.Phone;
import com.daltezo.org.objects.orderwizard.Salutation;
import com.daltezo.org.objects.orderwizard.User;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.ToastUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.MyDatePickerDialog;

import de.greenrobot.event.EventBus;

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
 * Acts as the click listener for both checkboxes, both cancel buttons, the birthday button and the
 * e-mail link, and as the keyboard action listener for every text field, so onClick and
 * onEditorAction tell the sources apart by reference or view id.
 */
public class ProfileDetailsFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
  /**
   * Checked means the address rows are in edit mode; onClick reads the state after the toggle, so
   * unchecking is what starts a save.
   */
  private CheckBox checkBoxAddress;
  /**
   * Same role as checkBoxAddress, for the access rows (e-mail and password).
   */
  private CheckBox checkBoxAccess;

  private Spinner spTitle;

  /**
   * The two cancel buttons leave edit mode without saving; editAddress and editAccess show them
   * only while editing.
   */
  private ImageButton ibtnCancel;
  private ImageButton ibtnAccessCancel;

  /**
   * Each et field is the edit-mode twin of the tv field of the same suffix; fillUIfields writes
   * the same value into both, and editAddress shows exactly one of each pair.
   */
  private EditText etFirstName;
  private EditText etLastName;
  private EditText etAdditional;
  private EditText etPostcode;
  private AutoCompleteTextView etCity;
  private EditText etStreet;
  private EditText etEmail;
  private EditText etPhoneCode;
  private EditText etPhoneNumber;
  private EditText etFaxCode;
  private EditText etFaxNumber;
  /**
   * A Button, not a text field: its text holds the birthday as dd.MM.yyyy and a click opens the
   * date picker.
   */
  private Button etBirthday;

  /**
   * These three edit fields change meaning in edit mode, as editAccess relabels them: new e-mail,
   * password and password repeat.
   */
  private EditText etCustomerNumber;
  private EditText etYourEmail;
  private EditText etStatusYourEmail;

  private Spinner spCountry;
  private TextView tvTitle;
  private TextView tvFirstName;
  private TextView tvLastName;
  private TextView tvAdditional;
  private TextView tvStreet;
  private TextView tvPostcode;
  private TextView tvCity;
  private TextView tvEmail;
  private TextView tvCountry;
  private TextView tvPhoneCode;
  private TextView tvPhoneNumber;
  private TextView tvFaxCode;
  private TextView tvFaxNumber;
  private TextView tvBirthday;

  private TextView tvCustomerNumberLabel;
  private TextView tvCustomerNumber;
  private TextView tvYourEmailLabel;
  private TextView tvYourEmail;
  private TextView tvBlz;
  private TextView tvStatusYourEmailLabel;
  private TextView tvStatusYourEmail;

  private TextView tvAccountNumber;

  private TextView tvEmailLink;

  /**
   * Created once in getServiceData and reused by every later request, so the show and dismiss
   * calls elsewhere rely on getServiceData having run first.
   */
  private ProgressDialogCustom loadingDialog;

  /**
   * Null until the profile answer arrives; validateAndFillUserInfo replaces it with an object
   * built from the form on each save.
   */
  private User user;
  /**
   * How many of the three startup lookups have finished, successfully or not; reset to zero by
   * getServiceData.
   */
  private int finishedRequestCount = 0;
  /**
   * Stays null unless the bank lookup answers 200 with a "bank" object.
   */
  private Bank bank;
  /**
   * Read from preferences when the view is created; the profile is fetched only when it is
   * non-null, and fillUIfields writes the user's country id back into it.
   */
  private UserAuth userAuth;
  private MyDatePickerDialog datePickerDialog;
  /**
   * Starts as an empty adapter and is replaced when the countries arrive; always the adapter the
   * country spinner holds.
   */
  private ArrayAdapter<Country> countriesAdapter;
  /**
   * Null until the salutations arrive, which is why fillUIfields checks it before searching.
   */
  private ArrayAdapter<Salutation> salutationsAdapter;
  /**
   * Created at the end of findViews; its country id narrows the city suggestions and is set
   * whenever a country is chosen or filled in.
   */
  private PlacesAutoCompleteAdapter cityAdapter;
  /**
   * Set by the spinner listeners and read when building the user to save and when looking up
   * cities by postcode.
   */
  private Country selectedCountry;
  private Salutation selectedSalutation;

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them.
   */
  public ProfileDetailsFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.profile_details_view, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Loaded before the requests start, since fillUIfields, reached from their callbacks, writes
    // the country id into it.
    this.userAuth = PreferenceUtils.getUserAuth();

    // Views and adapters must exist before getServiceData, because every request callback writes
    // into them.
    findViews(view);
    getServiceData();
  }

  /**
   * Binds every view, registers this fragment as listener, installs the spinner and city adapters
   * and sets the postcode lookup.
   */
  private void findViews(View view) {
    checkBoxAddress = (CheckBox) view.findViewById(R.id.toggleButton);
    ibtnCancel = (ImageButton) view.findViewById(R.id.ibtnCancel);

    spTitle = (Spinner) view.findViewById(R.id.spTitle);
    tvTitle = (TextView) view.findViewById(R.id.tvTitle);

    etPostcode = (EditText) view.findViewById(R.id.etPostcode);
    tvPostcode = (TextView) view.findViewById(R.id.tvPostcode);

    etFirstName = (EditText) view.findViewById(R.id.etFirstName);
    tvFirstName = (TextView) view.findViewById(R.id.tvFirstName);

    etCity = (AutoCompleteTextView) view.findViewById(R.id.etCity);
    tvCity = (TextView) view.findViewById(R.id.tvCity);

    etLastName = (EditText) view.findViewById(R.id.etLastName);
    tvLastName = (TextView) view.findViewById(R.id.tvLastName);

    etEmail = (EditText) view.findViewById(R.id.etEmail);
    tvEmail = (TextView) view.findViewById(R.id.tvEmail);

    etAdditional = (EditText) view.findViewById(R.id.etAdditional);
    tvAdditional = (TextView) view.findViewById(R.id.tvAdditional);

    etBirthday = (Button) view.findViewById(R.id.etBirthday);
    tvBirthday = (TextView) view.findViewById(R.id.tvBirthday);

    etStreet = (EditText) view.findViewById(R.id.etStreet);
    tvStreet = (TextView) view.findViewById(R.id.tvStreet);

    etPhoneCode = (EditText) view.findViewById(R.id.etPhoneCode);
    etPhoneNumber = (EditText) view.findViewById(R.id.etPhoneNumber);
    tvPhoneCode = (TextView) view.findViewById(R.id.tvPhoneCode);
    tvPhoneNumber = (TextView) view.findViewById(R.id.tvPhoneNumber);

    spCountry = (Spinner) view.findViewById(R.id.spCountry);
    tvCountry = (TextView) view.findViewById(R.id.tvCountry);

    etFaxCode = (EditText) view.findViewById(R.id.etFaxCode);
    etFaxNumber = (EditText) view.findViewById(R.id.etFaxNumber);
    tvFaxCode = (TextView) view.findViewById(R.id.tvFaxCode);
    tvFaxNumber = (TextView) view.findViewById(R.id.tvFaxNumber);
    checkBoxAccess = (CheckBox) view.findViewById(R.id.tbtnAccess);
    ibtnAccessCancel = (ImageButton) view.findViewById(R.id.ibtnAccessCancel);
    tvCustomerNumberLabel = (TextView) view.findViewById(R.id.tvCustomerNumberLabel);
    etCustomerNumber = (EditText) view.findViewById(R.id.etCustomerNumber);
    tvCustomerNumber = (TextView) view.findViewById(R.id.tvCustomerNumber);

    tvYourEmailLabel = (TextView) view.findViewById(R.id.tvYourEmailLabel);
    etYourEmail = (EditText) view.findViewById(R.id.etYourEmail);
    tvYourEmail = (TextView) view.findViewById(R.id.tvYourEmail);
    tvBlz = (TextView) view.findViewById(R.id.tvBlz);

    tvStatusYourEmailLabel = (TextView) view.findViewById(R.id.tvStatusYourEmailLabel);
    etStatusYourEmail = (EditText) view.findViewById(R.id.etStatusYourEmail);
    tvStatusYourEmail = (TextView) view.findViewById(R.id.tvStatusYourEmail);

    tvAccountNumber = (TextView) view.findViewById(R.id.tvAccountNumber);
    tvEmailLink = (TextView) view.findViewById(R.id.tvEmailLink);
    tvEmailLink.setOnClickListener(ProfileDetailsFragment.this);

    // With these registrations the keyboard's Next or Done key moves through the form in the order
    // set out in onEditorAction.
    etFirstName.setOnEditorActionListener(this);
    etLastName.setOnEditorActionListener(this);
    etAdditional.setOnEditorActionListener(this);
    etStreet.setOnEditorActionListener(this);
    etPostcode.setOnEditorActionListener(this);
    etCity.setOnEditorActionListener(this);
    etEmail.setOnEditorActionListener(this);
    etPhoneCode.setOnEditorActionListener(this);
    etPhoneNumber.setOnEditorActionListener(this);
    etFaxCode.setOnEditorActionListener(this);
    etFaxNumber.setOnEditorActionListener(this);
    etCustomerNumber.setOnEditorActionListener(this);
    etYourEmail.setOnEditorActionListener(this);
    etStatusYourEmail.setOnEditorActionListener(this);

    // The spinner gets an empty adapter so it works before the countries arrive; getCountries
    // swaps in a filled one.
    ArrayList<Country> countries = new ArrayList<Country>();
    countriesAdapter = new ArrayAdapter<Country>(getActivity(),
        android.R.layout.simple_spinner_item, countries);
    countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spCountry.setAdapter(countriesAdapter);

    checkBoxAddress.setOnClickListener(this);
    ibtnCancel.setOnClickListener(this);
    checkBoxAccess.setOnClickListener(this);
    ibtnAccessCancel.setOnClickListener(this);
    etBirthday.setOnClickListener(this);

    etPostcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {

        // The lookup runs only when focus leaves the postcode field with a postcode typed and a
        // selected country that has an id, so tabbing past an empty field sends nothing.
        if (!hasFocus && selectedCountry != null && !TextUtils.isEmpty(etPostcode.getText()) &&
            !TextUtils.isEmpty(selectedCountry.getObjectID())) {
          RestClient.sharedClient().getCityFromCountryIdAndZipCode(selectedCountry.getObjectID(),
                                                                   etPostcode.getText().toString(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                  super.onSuccess(content);

                  try {
                    JSONObject responseJson = new JSONObject(content);

                    // An answer with "errors", or without "cities", leaves the city field as
                    // typed; JSON that fails to parse is printed and ignored.
                    if (!responseJson.has("errors")) {
                      if (responseJson.has("cities")) {
                        JSONArray cityArray = responseJson.getJSONArray("cities");

                        // Each name overwrites the previous one, so with cities ["A", "B"] the
                        // field ends as "B".
                        for (int i = 0; i < cityArray.length(); i++) {
                          String city = cityArray.getJSONObject(i).getString("name");
                          etCity.setText(city);
                        }
                      }
                    }
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                  super.onFailure(error, content);

                }
              });
        }
      }
    });

    spTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The title spinner gets items only once getSalutations sets its adapter, so
        // salutationsAdapter is set when this fires.
        selectedSalutation = salutationsAdapter.getItem(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // countriesAdapter is always the spinner's current adapter, so the position maps to the
        // right country; the city suggestions follow the new country and focus moves on to the
        // postcode.
        selectedCountry = countriesAdapter.getItem(position);
        cityAdapter.setCountryId(selectedCountry.getObjectID());
        etPostcode.requestFocus();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // Even with no selection, the form moves on to the postcode as its next step.
        etPostcode.requestFocus();
      }
    });

    cityAdapter = new PlacesAutoCompleteAdapter(getActivity(), R.layout.list_item);
    etCity.setAdapter(cityAdapter);
  }

  @Override
  public void onClick(View v) {
    // Checking first refills the edit fields from user, dropping earlier unsaved edits, then shows
    // them; unchecking saves, and only a successful put switches back to read mode.
    if (v == checkBoxAddress) {
      if (checkBoxAddress.isChecked()) {
        fillUIfields(user);
        editAddress(checkBoxAddress.isChecked());

      } else {
        saveUserProfile();

      }
    } else if (v == ibtnCancel) {

      // Leaves edit mode without saving; the edited text stays in the hidden fields until the next
      // check refills them.
      checkBoxAddress.setChecked(false);
      editAddress(checkBoxAddress.isChecked());

    } else if (v == checkBoxAccess) {
      // Same pattern as the address box: checking refills and clears the access fields, unchecking
      // sends them.
      if (checkBoxAccess.isChecked()) {
        fillAccountFields(user);
        editAccess(checkBoxAccess.isChecked());

      } else {
        savePassword();

      }
    } else if (v == ibtnAccessCancel) {

      checkBoxAccess.setChecked(false);
      editAccess(checkBoxAccess.isChecked());

    } else if (v.getId() == R.id.etBirthday) {
      showDatePicker();
    } else if (v.getId() == R.id.tvEmailLink) {
      Utils.startEmail(getActivity());
    }
  }

  /**
   * Paired views get opposite visibilities; GONE lets the hidden twin take no space, while the
   * cancel button uses INVISIBLE and so keeps its place in the layout.
   */
  private void editAddress(boolean editable) {
    int editVisibility = editable ? View.VISIBLE : View.GONE;
    int textVisibility = !editable ? View.VISIBLE : View.GONE;

    if (editable) {
      ibtnCancel.setVisibility(View.VISIBLE);
    } else {
      ibtnCancel.setVisibility(View.INVISIBLE);
    }

    spTitle.setVisibility(editVisibility);
    tvTitle.setVisibility(textVisibility);

    etFirstName.setVisibility(editVisibility);
    tvFirstName.setVisibility(textVisibility);

    etLastName.setVisibility(editVisibility);
    tvLastName.setVisibility(textVisibility);

    etAdditional.setVisibility(editVisibility);
    tvAdditional.setVisibility(textVisibility);

    etStreet.setVisibility(editVisibility);
    tvStreet.setVisibility(textVisibility);

    spCountry.setVisibility(editVisibility);
    tvCountry.setVisibility(textVisibility);

    etPostcode.setVisibility(editVisibility);
    tvPostcode.setVisibility(textVisibility);

    etCity.setVisibility(editVisibility);
    tvCity.setVisibility(textVisibility);

    etEmail.setVisibility(editVisibility);
    tvEmail.setVisibility(textVisibility);

    etBirthday.setVisibility(editVisibility);
    tvBirthday.setVisibility(textVisibility);

    etPhoneCode.setVisibility(editVisibility);
    tvPhoneCode.setVisibility(textVisibility);
    etPhoneNumber.setVisibility(editVisibility);
    tvPhoneNumber.setVisibility(textVisibility);
    etFaxCode.setVisibility(editVisibility);
    tvFaxCode.setVisibility(textVisibility);
    etFaxNumber.setVisibility(editVisibility);
    tvFaxNumber.setVisibility(textVisibility);
  }

  /**
   * Relabels the three access rows because their edit fields carry different values from the text
   * rows: the customer-number row edits the e-mail and the two e-mail rows take the password
   * twice.
   */
  private void editAccess(boolean editable) {
    int editVisibility = editable ? View.VISIBLE : View.GONE;
    int textVisibility = !editable ? View.VISIBLE : View.GONE;

    if (editable) {
      ibtnAccessCancel.setVisibility(View.VISIBLE);
      tvCustomerNumberLabel.setText("E-Mail-Adresse");
      tvYourEmailLabel.setText("Ihr gewünschtes Passwort");
      tvStatusYourEmailLabel.setText("Passwort (Wiederholung)");
    } else {
      ibtnAccessCancel.setVisibility(View.INVISIBLE);
      tvCustomerNumberLabel.setText("Ihre Kunden-Nr.");
      tvYourEmailLabel.setText("Ihre-Email-Adresse");
      tvStatusYourEmailLabel.setText("Status Ihrer E-Mail-Adresse");
    }

    etCustomerNumber.setVisibility(editVisibility);
    tvCustomerNumber.setVisibility(textVisibility);

    etYourEmail.setVisibility(editVisibility);
    tvYourEmail.setVisibility(textVisibility);

    etStatusYourEmail.setVisibility(editVisibility);
    tvStatusYourEmail.setVisibility(textVisibility);
  }

  /**
   * Runs once the startup lookups have finished; without stored auth nothing is fetched and the
   * rows stay empty.
   */
  private void getUserProfile() {
    if (userAuth != null) {
      loadingDialog.show();

      // onFinish dismisses the dialog whether the request succeeded or failed.
      RestClient.sharedClient().getUserProfile(new JsonHttpResponseHandler() {
        @Override
        public void onFinish() {
          super.onFinish();
          loadingDialog.dismiss();
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
          // If the response lacks "customer", user keeps its previous value, or is empty if there
          // is none yet.
          if (statusCode == HttpStatus.SC_OK) {
            if (response.has("customer")) {
              user = new User(response.optJSONObject("customer"));

            }
          }
          if (user == null) {
            user = new User();
          }

          // The first name is stored and an integer event 3 is posted to any EventBus subscriber
          // for Integer events.
          PreferenceUtils.saveUserName(user.getFirstName());
          EventBus.getDefault().post(3);

          // Both account and bank fields are filled here. A lookup whose answer arrives later
          // fills its rows again from its own onSuccess.
          fillUIfields(user);
          fillAccountFields(user);
          fillBankDataFields(bank);
        }
      });

    }
  }

  /**
   * Starts the three lookups in parallel behind one progress dialog; whichever onFinish brings the
   * count to 3 dismisses it and calls getUserProfile.
   */
  private void getServiceData() {
    finishedRequestCount = 0;
    loadingDialog = ProgressDialogCustom.show(getActivity(), getString(R.string.pearl_loading), true, false, null);

    // The order of these calls does not fix the order of the answers; each callback handles
    // arriving before or after the others.
    getCountries();
    getSalutations();
    getBankDetails();
  }

  private void getCountries() {
    RestClient.sharedClient().getCountries(new JsonHttpResponseHandler() {
      @Override
      public void onFinish() {
        super.onFinish();

        // onFinish runs after both success and failure, so a failed lookup still counts toward the
        // three and cannot block the profile fetch. JsonHttpResponseHandler may deliver onSuccess
        // after onFinish, so the lookup's result can arrive after the profile's.
        finishedRequestCount++;

        // With three lookups, only the last one to finish reaches 3; for example countries (1),
        // bank (2), salutations (3) means the salutations handler fetches the profile, once.
        if (finishedRequestCount >= 3) {
          loadingDialog.dismiss();
          getUserProfile();
        }
      }

      @Override
      public void onSuccess(int statusCode, JSONObject response) {
        try {
          JSONArray countriesJson = response.getJSONArray("countries");

          ArrayList<Country> countries = new ArrayList<Country>();
          for (int i = 0; i < countriesJson.length(); i++) {
            Country country = new Country(countriesJson.getJSONObject(i));
            countries.add(country);
          }

          // A new adapter replaces the initial empty one. fillUIfields searches this field for the
          // user's country, so the fields are filled again in case the profile came first.
          countriesAdapter = new ArrayAdapter<Country>(getActivity(),
              android.R.layout.simple_spinner_item, countries);
          countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          spCountry.setAdapter(countriesAdapter);
          fillUIfields(user);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Throwable e, JSONObject errorResponse) {
        e.printStackTrace();

        // A failed countries lookup dismisses the dialog early; its onFinish still counts toward
        // the three.
        loadingDialog.dismiss();
      }

    });
  }

  private void getSalutations() {
    RestClient.sharedClient().getSalutations(new JsonHttpResponseHandler() {
      @Override
      public void onFinish() {
        super.onFinish();

        finishedRequestCount++;

        if (finishedRequestCount >= 3) {
          loadingDialog.dismiss();
          getUserProfile();
        }
      }

      @Override
      public void onSuccess(int statusCode, JSONObject response) {
        try {
          JSONArray salutationsJson = response.getJSONArray("salutations");

          ArrayList<Salutation> salutations = new ArrayList<Salutation>();
          for (int i = 0; i < salutationsJson.length(); i++) {
            Salutation salutation = new Salutation(salutationsJson.getJSONObject(i));
            salutations.add(salutation);
          }

          // As with countries, the spinner gets a fresh adapter, and the fields are refilled so a
          // profile that arrived first gets its title selected.
          salutationsAdapter = new ArrayAdapter<Salutation>(getActivity(),
              android.R.layout.simple_spinner_item, salutations);
          salutationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          spTitle.setAdapter(salutationsAdapter);
          fillUIfields(user);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

    });
  }

  private void getBankDetails() {
    RestClient.sharedClient().getBankDetails(new JsonHttpResponseHandler() {
      @Override
      public void onFinish() {
        super.onFinish();

        finishedRequestCount++;

        if (finishedRequestCount >= 3) {
          loadingDialog.dismiss();
          getUserProfile();
        }
      }

      @Override
      public void onSuccess(int statusCode, JSONObject response) {
        // A non-200 answer or a missing "bank" leaves bank and the bank rows unchanged.
        if (statusCode == HttpStatus.SC_OK) {
          if (response.has("bank")) {
            bank = new Bank(response.optJSONObject("bank"));
            // Filled now and again when the profile arrives, so the order of the two answers does
            // not matter.
            fillBankDataFields(bank);
          }
        }
      }
    });
  }

  /**
   * Writes every profile value into both the read-only and the editable view; a null user changes
   * nothing. It can run after each lookup and again after the profile, so each run must give the
   * same result from the current adapters.
   */
  private void fillUIfields(User user) {
    if (user != null) {
      tvFirstName.setText(user.getFirstName());
      etFirstName.setText(user.getFirstName());

      tvLastName.setText(user.getLastName());
      etLastName.setText(user.getLastName());

      tvAdditional.setText(user.getEtc());
      etAdditional.setText(user.getEtc());

      // A missing address, phone or fax shows as empty text in both views.
      tvStreet.setText(user.getAddress() != null ? user.getAddress().getStreet() : "");
      etStreet.setText(user.getAddress() != null ? user.getAddress().getStreet() : "");

      tvCity.setText(user.getAddress() != null ? user.getAddress().getCity() : "");
      etCity.setText(user.getAddress() != null ? user.getAddress().getCity() : "");

      tvPostcode.setText(user.getAddress() != null ? user.getAddress().getZipCode() : "");
      etPostcode.setText(user.getAddress() != null ? user.getAddress().getZipCode() : "");

      tvBirthday.setText(user.getBirthDay());
      etBirthday.setText(user.getBirthDay());

      tvEmail.setText(user.getEmail());
      etEmail.setText(user.getEmail());

      tvPhoneCode.setText(user.getPhone() != null ? user.getPhone().getPrefix() : "");
      etPhoneCode.setText(user.getPhone() != null ? user.getPhone().getPrefix() : "");

      tvPhoneNumber.setText(user.getPhone() != null ? user.getPhone().getNumber() : "");
      etPhoneNumber.setText(user.getPhone() != null ? user.getPhone().getNumber() : "");

      tvFaxCode.setText(user.getFax() != null ? user.getFax().getPrefix() : "");
      etFaxCode.setText(user.getFax() != null ? user.getFax().getPrefix() : "");

      tvFaxNumber.setText(user.getFax() != null ? user.getFax().getNumber() : "");
      etFaxNumber.setText(user.getFax() != null ? user.getFax().getNumber() : "");

      // Selects the salutation with the user's id; with no match the spinner and tvTitle keep
      // their previous state, and with no id or no salutations yet the first entry is selected and
      // the title is cleared.
      if (user.getSalutationID() != null && salutationsAdapter != null) {
        for (int i = 0; i < salutationsAdapter.getCount(); i++) {
          Salutation salutation = salutationsAdapter.getItem(i);
          if (user.getSalutationID().equals(salutation.getObjectID())) {

            spTitle.setSelection(i, true);

            tvTitle.setText(salutation.getName());
            break;
          }
        }
      } else {
        spTitle.setSelection(0, true);
        tvTitle.setText("");
      }

      if (user.getAddress() != null && user.getAddress().getCountryID() != null) {
        // The country id is stored in the saved auth before the search, so it is saved even while
        // the country list is still empty.
        userAuth.setCountryId(user.getAddress().getCountryID());
        PreferenceUtils.saveUserAuth(this.userAuth);

        // Searches the current adapter; the initial empty adapter matches nothing, which is why
        // getCountries fills the fields again.
        for (int i = 0; i < countriesAdapter.getCount(); i++) {
          Country country = countriesAdapter.getItem(i);
          if (user.getAddress().getCountryID().equals(country.getObjectID())) {

            spCountry.setSelection(i, true);
            tvCountry.setText(country.getName());
            // Keeps city suggestions tied to the user's country, as a manual selection would.
            cityAdapter.setCountryId(country.getObjectID());
            break;
          }
        }
      } else {
        spCountry.setSelection(0, true);
        tvCountry.setText("");
      }
    }
  }

  /**
   * The text rows show the customer id and e-mail; in edit mode the first field starts with the
   * current e-mail and both password fields are cleared on every fill.
   */
  private void fillAccountFields(User user) {
    if (user != null) {
      tvCustomerNumber.setText(user.getCustomerID());

      tvYourEmail.setText(user.getEmail());

      etCustomerNumber.setText(user.getEmail());
      etYourEmail.setText("");
      etStatusYourEmail.setText("");
    }
  }

  /**
   * Masks all but the last three characters of the account and the bin; a null bank changes
   * nothing.
   */
  private void fillBankDataFields(Bank bank) {
    if (bank != null) {
      String account = bank.getAccount();
      // Only values longer than three characters are masked; a shorter or empty account leaves
      // tvAccountNumber with its previous text.
      if (!TextUtils.isEmpty(account) && account.length() > 3) {
        String newAccount = "";
        // For account "12345678" the length is 8, maskLength is 5, and the row shows "*****678".
        int maskLength = account.length() - 3;

        for (int i = 0; i < maskLength; i++) {
          newAccount += "*";
        }

        newAccount += account.substring(maskLength);
        tvAccountNumber.setText(newAccount);
      }

      String bin = bank.getBin();
      if (!TextUtils.isEmpty(bin) && bin.length() > 3) {
        String newBin = "";
        int maskLength = bin.length() - 3;

        for (int i = 0; i < maskLength; i++) {
          newBin += "*";
        }

        newBin += bin.substring(maskLength);
        tvBlz.setText(newBin);
      } else {
        // A bin of three characters or fewer, e.g. "123", is shown unmasked as is.
        tvBlz.setText(bank.getBin());
      }
    }
  }

  /**
   * Two steps: the server first verifies the new profile and only a 200 answer leads to
   * putUserProfile; an invalid form sends nothing.
   */
  private void saveUserProfile() {
    if (validateAndFillUserInfo()) {
      loadingDialog.show();

      RestClient.sharedClient().putVerifyUserProfile(this.user, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, String content) {
          if (statusCode == HttpStatus.SC_OK) {
            putUserProfile();
          } else {
            loadingDialog.dismiss();
          }
        }

        @Override
        public void onFailure(Throwable error, String content) {
          loadingDialog.dismiss();
          error.printStackTrace();

          // Connection and timeout errors get a generic alert; any other failure body is parsed as
          // JSON and handed to showErrors, which may resend via putUserProfile.
          if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity(), getString(R.string.error_please_check_your_internet_connection));
            customAlertDialog.show();

          } else {
            showErrors(Utils.getJsonObject(content));
          }

          // Rechecking matches the box to the edit fields, which are still visible, so the next
          // click saves again.
          checkBoxAddress.setChecked(true);
        }
      });
    }
  }

  /**
   * Reached from a verified save and from showErrors' dialogs, which may leave the dialog already
   * showing; the check avoids showing it twice.
   */
  private void putUserProfile() {
    if(!loadingDialog.isShowing())
      loadingDialog.show();

    RestClient.sharedClient().putUserProfile(this.user, new AsyncHttpResponseHandler() {
      @Override
      public void onFinish() {
        super.onFinish();
        loadingDialog.dismiss();
      }

      @Override
      public void onSuccess(int statusCode, String content) {
        if (statusCode == HttpStatus.SC_OK) {

          // Returns to read mode and refills the rows from user, which holds the values just sent;
          // the profile is not fetched again.
          checkBoxAddress.setChecked(false);
          editAddress(checkBoxAddress.isChecked());
          fillUIfields(user);
        }
      }

      @Override
      public void onFailure(Throwable error, String content) {
        // Keeps the address in edit mode; showErrors can resend the profile from its dialogs.
        checkBoxAddress.setChecked(true);

        showErrors(Utils.getJsonObject(content));
      }
    });
  }

  /**
   * Returns false and shows a message when a required field is empty or the e-mail is invalid. On
   * success it replaces this.user with a new object built from the form. Of the old one only the
   * customer ID is carried over, for the access rows.
   */
  private boolean validateAndFillUserInfo() {
    boolean valid = false;
    // Last name, first name, street, postcode, e-mail, city and birthday are required; title,
    // country, additional line, phone and fax are optional.
    if (Utils.isEmptyOrNullString(etLastName.getText().toString(), etFirstName.getText().toString(), etStreet.getText().toString(),
                            etPostcode.getText().toString(), etEmail.getText().toString(), etCity.getText().toString(), etBirthday.getText().toString())) {
      ToastUtils.show(getActivity(), "Fill all fields!");

    } else if (!Utils.isValidEmail(etEmail.getText().toString())) {
      CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity(), getString(R.string.not_correct_email));
      alertDialog.show();

    } else {
      String customerID = user != null ? user.getCustomerID() : null;
      user = new User();
      user.setCustomerID(customerID);
      user.setLastName(etLastName.getText().toString());
      user.setFirstName(etFirstName.getText().toString());
      user.setEmail(etEmail.getText().toString());
      user.setEtc(etAdditional.getText().toString());
      user.setBirthDay(etBirthday.getText().toString());

      // With nothing selected the salutation and country ids stay unset on the new user.
      if (selectedSalutation != null) {
        user.setSalutationID(selectedSalutation.getObjectID());
      }

      Address userAddress = new Address();
      userAddress.setCity(etCity.getText().toString());

      if (selectedCountry != null) {
        userAddress.setCountryID(selectedCountry.getObjectID());
      }

      userAddress.setStreet(etStreet.getText().toString());
      userAddress.setZipCode(etPostcode.getText().toString());

      user.setAddress(userAddress);

      // Phone and fax are set only when this check passes; otherwise they stay null and
      // fillUIfields later shows them as empty.
      if (!Utils.isEmptyOrNullString(etPhoneNumber.getText().toString(), etPhoneCode.getText().toString())) {
        user.setPhone(new Phone(etPhoneCode.getText().toString(), etPhoneNumber.getText().toString()));
      }
      if (!Utils.isEmptyOrNullString(etFaxNumber.getText().toString(), etFaxCode.getText().toString())) {
        user.setFax(new Phone(etFaxCode.getText().toString(), etFaxNumber.getText().toString()));
      }

      valid = true;
    }

    return valid;
  }

  /**
   * The three access fields hold the new e-mail, the password and its repeat; both checks stop
   * with a toast before anything is sent.
   */
  private void savePassword() {
    if (Utils.isEmptyOrNullString(etCustomerNumber.getText().toString(), etYourEmail.getText().toString(), etStatusYourEmail.getText().toString())) {
      ToastUtils.show(getActivity(), "Fill all fields!");

    } else if (!etYourEmail.getText().toString().equals(etStatusYourEmail.getText().toString())) {
      ToastUtils.show(getActivity(), "Kennwort Felder sing nicht das Gleiche!");

    } else {

      JSONObject accountObject = null;
      try {
        accountObject = new JSONObject();
        // The old e-mail comes from the in-memory user, the new one from the first field; the
        // password repeat is only compared and never sent.
        accountObject.put("oldEmail", this.user.getEmail());
        accountObject.put("newEmail", etCustomerNumber.getText().toString());
        accountObject.put("password", etYourEmail.getText().toString());
      } catch (JSONException e1) {
        e1.printStackTrace();
      }

      loadingDialog.show();
      RestClient.sharedClient().putUserAccess(accountObject, new AsyncHttpResponseHandler() {
        @Override
        public void onFinish() {
          super.onFinish();
          loadingDialog.dismiss();
        }

        @Override
        public void onSuccess(int statusCode, String content) {
          if (statusCode == HttpStatus.SC_OK) {
            // The box was unchecked to start this save, so its state now switches the rows back to
            // read mode.
            editAccess(checkBoxAccess.isChecked());

            // Updates only the in-memory e-mail, so the text row and the next oldEmail use the new
            // address without refetching.
            ProfileDetailsFragment.this.user.setEmail(etCustomerNumber.getText().toString());
            fillAccountFields(user);
          }
        }

        @Override
        public void onFailure(Throwable error, String content) {
          // On failure the access rows stay in edit mode; no message is shown.
          checkBoxAccess.setChecked(true);
        }
      });

    }
  }

  /**
   * Opens the picker at the current birthday, or at today when the text is empty or not in
   * dd.MM.yyyy form; "05.03.1980" opens at year 1980, month index 2, day 5.
   */
  public void showDatePicker() {
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    Date dateTime = new Date();
    if (!TextUtils.isEmpty(etBirthday.getText())) {
      String date = etBirthday.getText().toString();

      try {
        dateTime = dateFormat.parse(date);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }

    final Calendar calendar = new GregorianCalendar();
    // Calendar months count from 0, as DatePickerDialog expects, so the fields pass straight
    // through.
    calendar.setTime(dateTime);

    datePickerDialog = new MyDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

      @Override
      public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
        // A fresh calendar from the current time gets only the chosen year, month and day; the
        // format ignores the time of day.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        etBirthday.setText(dateFormat.format(calendar.getTime()));
        datePickerDialog.dismiss();
        // Moves on to the phone prefix, the next step of the form after the birthday.
        etPhoneCode.requestFocus();
      }
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    datePickerDialog.setTitle("Geburtsdatum");
    // Dates after today cannot be chosen.
    datePickerDialog.setMaxDate(new Date());
    datePickerDialog.show();
    if (!datePickerDialog.isShowing()) {
      datePickerDialog.show();
    }
  }

  /**
   * Reads the "error" array; a null object or a missing or empty array shows nothing. Items
   * without "warning" are errors, warnings with "suggestions" offer street choices, and other
   * warnings need a confirmation.
   */
  private void showErrors(JSONObject errorJson) {
    if (errorJson != null) {
      try {
        JSONArray errorsJson = errorJson.optJSONArray("error");
        if (errorsJson != null && errorsJson.length() > 0) {
          List<JSONObject> suggestionObjects = new ArrayList<JSONObject>();
          final List<PearlError> warningObjects = new ArrayList<PearlError>();
          List<PearlError> errorObjects = new ArrayList<PearlError>();

          boolean hasError = false;
          for (int i = 0; i < errorsJson.length(); i++) {
            JSONObject warningObject = errorsJson.getJSONObject(i);

            // getString and getBoolean throw on a missing key, which ends the loop and shows
            // nothing at all.
            String errorMessage = warningObject.getString("message");
            boolean isWarning = warningObject.getBoolean("warning");

            if (isWarning && warningObject.has("suggestions")) {
              suggestionObjects.add(warningObject);
            } else if (isWarning) {
              warningObjects.add(new PearlError(errorMessage, warningObject.getString("title")));
            } else {
              errorObjects.add(new PearlError(errorMessage));
              hasError = true;
            }
          }

          // Any error wins: one alert lists every error, and warnings and suggestions in the same
          // answer are not shown.
          if (hasError) {
            CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
            alertDialog.initCustomMessage(errorObjects);
            alertDialog.show();

          } else if (!warningObjects.isEmpty()) {
            // One dialog opens per warning, all at once; each OK removes its warning from the
            // shared list and the last one resends the profile, skipping the verify step.
            for (final PearlError pearlError : warningObjects) {
              final TermsAlertDialog alertDialog = new TermsAlertDialog(getActivity(), pearlError.getMessage(), null);
              alertDialog.setOnOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  alertDialog.dismiss();

                  warningObjects.remove(pearlError);
                  if (warningObjects.isEmpty()) {
                    putUserProfile();
                  }
                }
              });

              alertDialog.setTitle(pearlError.getAction());
              alertDialog.show();

            }
          } else if (!suggestionObjects.isEmpty()) {
            for (JSONObject warningObject : suggestionObjects) {

              List<String> suggestions = new ArrayList<String>();
              // user here is the object built by validateAndFillUserInfo, which always sets an
              // address; the current street is offered first when it is not empty.
              if (!TextUtils.isEmpty(user.getAddress().getStreet())) {
                suggestions.add(user.getAddress().getStreet());
              }

              JSONArray suggestionsArray = warningObject.getJSONArray("suggestions");
              for (int k = 0; k < suggestionsArray.length(); k++) {
                suggestions.add(suggestionsArray.getString(k));
              }

              String title = warningObject.getString("title");

              // Choosing an item writes the street into the form and into user, then resends; with
              // two suggestion entries, each choice sends the profile again.
              new SuggestionsDialog(getActivity(), title, suggestions, new OnDialogItemSelected() {
                @Override
                public void selected(Dialog dialog, String item) {
                  etStreet.setText(item);
                  user.getAddress().setStreet(item);
                  dialog.dismiss();

                  putUserProfile();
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
   * Next and Done are consumed, which returns true, so the framework adds no focus move of its
   * own; other actions return false.
   */
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    // The chain runs first name, last name, additional, street, then opens the country spinner,
    // whose listener moves to postcode; leaving postcode triggers the city lookup; then city,
    // e-mail, the birthday picker, which moves to phone prefix, then phone, fax prefix, fax and
    // the access fields.
    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
      handled = true;

      switch (v.getId()) {
        case R.id.etFirstName:
          etLastName.requestFocus();
          break;
        case R.id.etLastName:
          etAdditional.requestFocus();
          break;
        case R.id.etAdditional:
          etStreet.requestFocus();
          break;
        case R.id.etStreet:
          // The keyboard is hidden before a spinner or picker opens so it does not cover the list.
          Utils.hideKeyboard(etStreet);
          spCountry.performClick();
          break;
        case R.id.etPostcode:
          etCity.requestFocus();
          break;
        case R.id.etCity:
          etEmail.requestFocus();
          break;
        case R.id.etEmail:
          Utils.hideKeyboard(etEmail);
          etBirthday.performClick();
          break;
        case R.id.etPhoneCode:
          etPhoneNumber.requestFocus();
          break;
        case R.id.etPhoneNumber:
          etFaxCode.requestFocus();
          break;
        case R.id.etFaxCode:
          etFaxNumber.requestFocus();
          break;
        case R.id.etFaxNumber:
          etCustomerNumber.requestFocus();
          break;
        case R.id.etCustomerNumber:
          etYourEmail.requestFocus();
          break;
        case R.id.etYourEmail:
          etStatusYourEmail.requestFocus();
          break;
        case R.id.etStatusYourEmail:
          // The last access field ends the chain by hiding the keyboard.
          Utils.hideKeyboard(etStatusYourEmail);
          break;
      }
    }

    return handled;
  }
}
