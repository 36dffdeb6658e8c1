/*
 * Shows a logout confirmation dialog and, on confirmation, drops the logged-in state in three
 * places: the stored preferences, the shared RestClient and the listeners on the default EventBus.
 * init builds and wires the views once, from the constructor. onClick is the single handler for
 * all three buttons.
 */
package com.daltezo.org.user;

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
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.manager.RestClient;

import de.greenrobot.event.EventBus;

/**
 * Asks before logging out. OK clears the stored login the same way a failed login does, posts
 * EventBus 0 so the screens refresh their login button, and closes. Close and Cancel only dismiss.
 */
public class LogoutDialog extends Dialog implements View.OnClickListener {

    public LogoutDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The terms alert layout is reused as the frame, so the title, message container and
        // button ids looked up below must stay in that layout.
        View mainView = inflater.inflate(R.layout.terms_alert_view, null);
        setContentView(mainView);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvTitle = (TextView) mainView.findViewById(R.id.textView1);
        tvTitle.setText(R.string.logout_title);

        // The error_view layout's root must be a TextView for this cast; it becomes the only line
        // in llMessages.
        TextView tvMessage = (TextView) inflater.inflate(R.layout.error_view, null);
        tvMessage.setText(R.string.logout_question);
        LinearLayout llMessages = (LinearLayout) mainView.findViewById(R.id.llMessages);
        llMessages.addView(tvMessage);

        ImageButton imageButtonClose = (ImageButton) mainView.findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(this);
        Button btnCancel = (Button) mainView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        Button btnOk = (Button) mainView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only OK changes state, in this order: the stored auth is overwritten, then the client
        // forgets it, and the event goes out last, so listeners that read either one see the
        // cleared login.
        if (v.getId() == R.id.btnOk) {
            PreferenceUtils.saveUserAuth(new UserAuth());
            RestClient.sharedClient().setUserAuth(null);
            EventBus.getDefault().post(0);
        }
        // Reached on every click, so Close, Cancel and OK all end the dialog.
        dismiss();
    }
}
