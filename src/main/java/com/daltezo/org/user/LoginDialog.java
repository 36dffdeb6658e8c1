/*
 * Shows a title-less login dialog that takes a login and a password, authenticates through the
 * shared RestClient, and on HTTP 200 stores the credentials, posts an event, opens ProfileActivity
 * and closes itself. The login button, and Enter or Done in the password field, all call
 * handleLogin, gated by both fields being non-empty. A failed request clears the stored
 * credentials and the client's auth, then shows the server's errors. The forgot-password link
 * swaps this dialog for a ForgotPasswordDialog, and building the dialog sends a screen view to the
 * analytics tracker.
 */
package com.daltezo.org.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.TextWatcherAdapter;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;

import de.greenrobot.event.EventBus;
import org.apache.http.HttpStatus;

public class LoginDialog extends Dialog implements View.OnClickListener {
    private EditText etLogin;
    private EditText etPassword;
    private Button btnLogin;
    private ProgressDialogCustom loadingDialog;
    private Activity activity;


    /**
     * Every constructor ends in init, so the view, listeners and analytics hit are set up
     * whichever one is used.
     */
    public LoginDialog(Activity context) {
        super(context);
        init(context);
    }

    public LoginDialog(Activity context, int theme) {
        super(context, theme);
        init(context);
    }

    protected LoginDialog(Activity context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Activity context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View mainView = inflater.inflate(R.layout.login_view, null);

        setContentView(mainView);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Sent from init, so one screen view is recorded per dialog built, not per show().
        PearlApplication.getGaTracker().send(MapBuilder
                .createAppView()
                .set(Fields.SCREEN_NAME, "Login form view")
                .build());

        etLogin = (EditText) mainView.findViewById(R.id.etLogin);
        etPassword = (EditText) mainView.findViewById(R.id.etPassword);

        TextWatcher tw = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                updateEnablement();
            }
        };
        // One watcher on both fields re-checks the button after any edit to either.
        etLogin.addTextChangedListener(tw);
        etPassword.addTextChangedListener(tw);
        // Enter and Done are handled only in the password field; the login field keeps the
        // keyboard's default handling.
        etPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && loginEnabled()) {
                    handleLogin(null);
                    result = true;
                }
                return result;
            }
        });
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (loginEnabled()) {
                        handleLogin(null);
                        result = true;
                    }
                }

                return result;
            }
        });

        btnLogin = (Button) mainView.findViewById(R.id.btnLogin);
        // Disabled until both fields hold text; no format check is made on the login here.
        btnLogin.setEnabled(false);
        btnLogin.setOnClickListener(this);

        ImageButton imageButtonClose = (ImageButton) mainView.findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(this);

        TextView tvForgotPassword = (TextView) mainView.findViewById(R.id.tvForgotPassword);
        tvForgotPassword.setOnClickListener(this);
    }

    private boolean loginEnabled() {
        // Any non-empty login passes; the choice between e-mail and customer id is made later in
        // handleLogin.
        return !TextUtils.isEmpty(etLogin.getText()) && !TextUtils.isEmpty(etPassword.getText());
    }

    private void updateEnablement() {
        btnLogin.setEnabled(loginEnabled());
    }

    public void handleLogin(View view) {
        String userLogin = etLogin.getText().toString();
        String userPassword = etPassword.getText().toString();
        // Final so the response handler can save this same object on success.
        final UserAuth userAuth = new UserAuth();

        // The login field accepts either an e-mail address or a customer id
        if (Utils.isValidEmail(userLogin)) {
            userAuth.setEmail(userLogin);
        } else {
            userAuth.setCustomerID(userLogin);
        }
        // Only the Utils.md5 result of the password is put into userAuth; the plain text is not
        // stored in it.
        userAuth.setPasswordMd5(Utils.md5(userPassword));

        RestClient.sharedClient().getUserAuth(userAuth, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                loadingDialog = ProgressDialogCustom.show(
                        getContext(),
                        getContext().getString(R.string.pearl_loading),
                        true, false,
                        null);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after success or failure, so the progress dialog closes either way.
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (statusCode == HttpStatus.SC_OK) {
                    // Credentials are saved only after a 200; a different success status leaves
                    // the dialog open with nothing saved.
                    PreferenceUtils.saveUserAuth(userAuth);
                    // Posts the Integer 1 on the default EventBus before the profile screen opens,
                    // so subscribers to Integer events are notified.
                    EventBus.getDefault().post(1);
                    // Started from the dialog's context; the dialog is dismissed only after the
                    // activity is launched.
                    getContext().startActivity(new Intent(getContext(), ProfileActivity.class));
                    LoginDialog.this.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                // Overwrites stored credentials with an empty UserAuth and clears the client's
                // auth, so credentials from an earlier login are not kept after a failed attempt.
                PreferenceUtils.saveUserAuth(new UserAuth());
                RestClient.sharedClient().setUserAuth(null);
                CustomAlertDialog alertDialog = new CustomAlertDialog(activity,
                        Utils.getErrors(content));
                alertDialog.setTitle(getContext().getString(R.string.error));
                alertDialog.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.imageButtonClose:
                this.dismiss();
                break;
            case R.id.btnLogin:
                handleLogin(v);
                break;
            case R.id.tvForgotPassword:
                // Built from the activity, then this dialog is dismissed, so only the reset dialog
                // stays on screen.
                ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog(activity);
                forgotPasswordDialog.show();
                this.dismiss();
                break;
        }
    }
}
