/*
 * Login step of the wizard. On creation it either aborts at once when it was completed before,
 * completes itself when a stored login exists, or shows a form with an existing-customer or
 * new-customer choice. An existing customer is checked locally first, then by the server. Only a
 * 200 reply stores the credentials and completes the step, while a new customer completes it
 * directly. The backToCart flag, set on completion, makes the next creation of this view call
 * abort() immediately.
 */
package com.daltezo.org.cart.samplewizard.steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.user.ForgotPasswordDialog;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.ToastUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.wizard.ContextVariable;
import com.daltezo.org.views.wizard.WizardStep;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class FormStep2 extends WizardStep implements View.OnClickListener {
	private EditText emailOrUserIDEditText;
	private EditText passwordEditText;
	/**
	 * Set here only by the radio button listener, as the inverse of its checked state.
	 */
	@ContextVariable
	private boolean newCustomer;
	/**
	 * Saved by validateFields, and used to refill the form when the view is rebuilt.
	 */
	@ContextVariable
	private String login;
	@ContextVariable
	private String password;
	private UserAuth user = new UserAuth();
	private ProgressDialogCustom loadingDialog;
	@ContextVariable
	private boolean backToCart;
	@ContextVariable
	private boolean includeCatalog;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.step_anschrift, container,
				false);
		// The flag is cleared before abort() so the next creation shows the form instead of
		// aborting again.
		if (backToCart) {
			backToCart = false;
			abort();
			return rootView;
		}

		UserAuth userAuth = PreferenceUtils.getUserAuth();
		// A stored login skips the form, and the buttons are then left without listeners.
		if (userAuth != null){
			loginDone();
			return rootView;
		}
		PearlApplication.getGaTracker().send(
				MapBuilder.createAppView().set("&cd", "Login view").build());
		Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		Button btnNext = (Button) rootView.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		final ImageButton imageButtonClose=(ImageButton)rootView.findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(this);
		final LinearLayout loginPanel = (LinearLayout)rootView.findViewById(R.id.llLoginPanel);
		emailOrUserIDEditText = (EditText) rootView.findViewById(R.id.emailOrUserIDEditText);
		passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
		emailOrUserIDEditText.setText(login);
		passwordEditText.setText(password);
		final RadioButton radioButton = (RadioButton) rootView.findViewById(R.id.radioButton);
		radioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Checked means an existing customer: the panel shows, and Next validates and logs
				// in. Unchecked hides the panel with INVISIBLE, which keeps its space in the
				// layout.
				newCustomer = !isChecked;
				if (isChecked) {
					loginPanel.setVisibility(View.VISIBLE);
				} else {
					loginPanel.setVisibility(View.INVISIBLE);
				}
			}
		});
		TextView tvForgotPassword = (TextView) rootView.findViewById(R.id.tvForgotPassword);
		tvForgotPassword.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageButtonClose:
				getActivity().finish();
				break;
			case R.id.tvForgotPassword:
				ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog(getActivity());
				forgotPasswordDialog.show();
				break;
			case R.id.btnBack:
				abort();
				break;

			case R.id.btnNext:
				if (!newCustomer) {
					if (validateFields()) {
						login(user);
					}
				} else {
					loginDone();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Copies the fields into the context variables and then builds a fresh UserAuth. Input that
	 * Utils.isValidEmail accepts goes in as the email, anything else as the customer ID, and the
	 * password is kept only as its MD5. If either field is empty, a toast is shown and false is
	 * returned.
	 */
	private boolean validateFields() {
                login = emailOrUserIDEditText.getText().toString();
		password = passwordEditText.getText().toString();
		boolean isValid = false;
		if (Utils.isEmptyOrNullString(login) || Utils.isEmptyOrNullString(password)) {
			ToastUtils.show(getActivity(), "Please Fill Login Details");
		} else {
				user = new UserAuth();
			if (Utils.isValidEmail(login)) {
				user.setEmail(login);
			} else {
				user.setCustomerID(login);
			}
			user.setPasswordMd5(Utils.md5(password));
			isValid = true;
		}
		return isValid;
	}

	private void login (final UserAuth userAuth) {
		loadingDialog = ProgressDialogCustom.show(getActivity(), getString(R.string.pearl_loading), true, false, null);

		RestClient.sharedClient().getUserAuth(userAuth, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				loadingDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				if (statusCode == HttpStatus.SC_OK) {
					// The credentials are stored before the activity check, so a login that
					// succeeds after the user has left still counts next time.
					PreferenceUtils.saveUserAuth(userAuth);
					if (getActivity() != null) {
						loginDone();
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A failed login overwrites any stored login with an empty UserAuth and clears the
				// client's auth.
				PreferenceUtils.saveUserAuth(new UserAuth());
				RestClient.sharedClient().setUserAuth(null);
				// A step left meanwhile shows nothing.
				if (getActivity() == null) {
					return;
				}
				CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity(), Utils.getErrors(content));
				alertDialog.setTitle(getString(R.string.error));
				alertDialog.show();
			}
		});
	}

	/**
	 * done() runs first; backToCart is then set so this step aborts if its view is created again.
	 */
	private void loginDone() {
		done();
		backToCart = true;
	}
}
