/*
 * Shows a title-less dialog where a user enters an e-mail address and sends it to the server to
 * request a password reset. The OK button, the Enter key and the keyboard's Done action all lead
 * to handleLogin, and all are gated by the same check that the field holds a valid e-mail.
 * handleLogin wraps the address in a JSON body and sends it through the shared RestClient. The
 * response handler shows a progress dialog while the request runs, closes this dialog on HTTP 200
 * and shows the server's errors otherwise.
 */
package com.daltezo.org.user;

import android.app.Activity;
import android.app.Dialog;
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

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daltezo.org.R;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.utils.TextWatcherAdapter;
import com.daltezo.org.utils.ToastUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordDialog extends Dialog implements View.OnClickListener {
    private EditText etLogin;
    private Button btnOk;
    private ProgressDialogCustom loadingDialog;
    /**
     * Kept apart from getContext() because the toast and the error dialog are built from the
     * activity.
     */
    private Activity activity;

    public ForgotPasswordDialog(Activity context) {
        super(context);
        init(context);
    }

    private void init(Activity context) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View mainView = inflater.inflate(R.layout.forgot_password_view, null);
        setContentView(mainView);
        // Replaces the window's default background with a transparent one, so only the inflated
        // layout is visible.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        etLogin = (EditText) mainView.findViewById(R.id.etLogin);

        ImageButton imageButtonClose = (ImageButton) mainView.findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(this);

        Button btnCancel = (Button) mainView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        btnOk = (Button) mainView.findViewById(R.id.btnOk);
        // Starts disabled because the field is empty; the text watcher enables it as soon as the
        // text is a valid e-mail.
        btnOk.setEnabled(false);
        btnOk.setOnClickListener(this);

        TextWatcher tw = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                updateEnablement();
            }
        };
        etLogin.addTextChangedListener(tw);


        etLogin.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the key-down half of Enter sends, so one press does not send twice;
                // returning true consumes the key.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && loginEnabled()) {
                    handleLogin(null);
                    result = true;
                }
                return result;
            }
        });

        etLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                boolean result = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (loginEnabled()) {
                        result = true;
                        handleLogin(null);
                    }
                }

                return result;
            }
        });
    }

    private boolean loginEnabled() {
        // The empty check runs first, so Utils.isValidEmail is never called with empty text.
        return !TextUtils.isEmpty(etLogin.getText()) && Utils.isValidEmail(etLogin.getText().toString());
    }

    private void updateEnablement() {
        btnOk.setEnabled(loginEnabled());
    }

    public void handleLogin(View view) {
        // Called with null from the keyboard paths; the view argument is not read.
        String userLogin = etLogin.getText().toString();

        JSONObject jsonObject = new JSONObject();
        JSONObject parametersObject = new JSONObject();

        try {
            // The body takes the form {"parameters": {"email": address}}; a JSONException is only
            // printed, leaving the body partly filled.
            parametersObject.put("email", userLogin);
            jsonObject.put("parameters", parametersObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RestClient.sharedClient().putForgotPassword(jsonObject,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Shown when the request starts and dismissed in onFinish, which runs
                        // after either success or failure.
                        loadingDialog = ProgressDialogCustom.show(
                                getContext(), "Laden . . .", true, false,
                                null);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content) {
                        // A success status other than 200 leaves the dialog open with no message.
                        if (statusCode == HttpStatus.SC_OK) {
                            ToastUtils.show(activity, "Success!");
                            ForgotPasswordDialog.this.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        error.printStackTrace();
                        CustomAlertDialog alertDialog = new CustomAlertDialog(activity,
                                Utils.getErrors(content));
                        alertDialog.show();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Close and Cancel both just dismiss; a request already sent is not cancelled.
            case R.id.imageButtonClose:
                this.dismiss();
                break;
            case R.id.btnOk:
                handleLogin(v);
                break;
            case R.id.btnCancel:
                this.dismiss();
                break;
        }
    }
}
