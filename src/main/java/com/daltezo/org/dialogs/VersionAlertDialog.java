/*
 * Shows a version alert with one message line and offers to open the app's store listing. init
 * inflates the layout and keeps the title, the OK button and the message container in fields;
 * initCustomMessage then adds the message, so it must run after init. By default OK opens the
 * store page without dismissing the dialog, while Close and Cancel dismiss it.
 * setOnOkClickListener replaces that OK behaviour with the caller's own listener.
 */
package com.daltezo.org.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltezo.org.R;

public class VersionAlertDialog extends Dialog implements View.OnClickListener
{

    /**
     * Used by openGooglePlay to start the store intent.
     */
    private Activity activity;
    private TextView tvTitle;
    private Button btnOk;
    private LinearLayout llMessages;


    public VersionAlertDialog(Activity context, String message) {
        super(context);
        activity = context;
        init(context);
        // initCustomMessage adds the message to llMessages, which init assigns, so the order of
        // these two calls matters.
        initCustomMessage(message);
    }


    private void init(Context context)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View mainView = inflater.inflate(R.layout.version_alert_view, null);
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
        btnOk.setOnClickListener(this);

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


    public void setTitle(String title)
    {
        tvTitle.setText(title);
    }


    /**
     * After this call, OK no longer reaches onClick, so it opens the store only if the new
     * listener does so itself.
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
                dismiss();

                break;

            case R.id.btnOk:
                // The dialog stays open behind the store page.
                openGooglePlay();
                break;

            case R.id.btnCancel:
                dismiss();
                break;
        }
    }


    /**
     * Tries the store app's own URI scheme first; if no activity handles it,
     * ActivityNotFoundException is caught and the same listing is opened as a web page.
     */
    private void openGooglePlay()
    {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.daltezo.org")));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.daltezo.org")));
        }
    }

}
