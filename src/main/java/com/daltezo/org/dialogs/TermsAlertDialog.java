/*
 * Shows a terms alert with one message line, a Cancel button and an OK button whose click handler
 * comes from the caller. init inflates the layout and keeps the title, the OK button and the
 * message container in fields; initCustomMessage then adds the message, so it must run after init.
 * Close and Cancel dismiss the dialog here. OK never goes through onClick, so the caller's
 * listener decides what happens, including whether the dialog closes.
 */
package com.daltezo.org.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltezo.org.R;

public class TermsAlertDialog extends Dialog implements View.OnClickListener
{

    private TextView tvTitle;
    private Button btnOk;
    private LinearLayout llMessages;


    public TermsAlertDialog(Context context, String message, View.OnClickListener okClick) {
        super(context);
        init(context, okClick);
        initCustomMessage(message);
    }


    private void init(Context context, View.OnClickListener okClick)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View mainView = inflater.inflate(R.layout.terms_alert_view, null);
        setContentView(mainView);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tvTitle = (TextView) mainView.findViewById(R.id.textView1);

        // Close button
        ImageButton imageButtonClose = (ImageButton) mainView.findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(this);

        // Action buttons
        Button btnCancel = (Button) mainView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnOk = (Button) mainView.findViewById(R.id.btnOk);
        // OK gets the caller's listener instead of this dialog, which is why onClick has no OK
        // case.
        btnOk.setOnClickListener(okClick);

        // Messages
        llMessages = (LinearLayout) mainView.findViewById(R.id.llMessages);
    }


    private void initCustomMessage(String message)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        TextView tvMessage = (TextView)inflater.inflate(R.layout.error_view, null);
        tvMessage.setText(message);
        llMessages.addView(tvMessage);
    }


    /**
     * Overloads Dialog.setTitle with a String parameter, so a String argument lands here and sets
     * the layout's own title view; the window title is hidden by the no-title feature.
     */
    public void setTitle(String title)
    {
        tvTitle.setText(title);
    }


    /**
     * Replaces the listener given to the constructor.
     */
    public void setOnOkClickListener(View.OnClickListener clickListener)
    {
        btnOk.setOnClickListener(clickListener);
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.imageButtonClose:
                this.dismiss();

                break;

            case R.id.btnCancel:
                this.dismiss();
                break;
        }
    }


}
