/*
 * Builds a dialog without a title whose content is a horizontal layout of a progress bar and a
 * message, then shows it. The static show is the only place that sets content, so a dialog made
 * with the bare constructor stays empty. Cancelability and the cancel listener are applied before
 * show, so they hold from the moment the dialog appears.
 */
package com.daltezo.org.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small loading dialog: a spinning progress bar beside a message. It is built in code, so it needs
 * no layout. Callers may dismiss it and show the same instance again.
 */
public class ProgressDialogCustom extends Dialog {

    public ProgressDialogCustom(Context context) {
        super(context);
    }

    /**
     * Builds the dialog, shows it and returns it. The cancel listener may be null.
     */
    public static ProgressDialogCustom show(Context context, CharSequence message, boolean indeterminate,
                                            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialogCustom dialog = new ProgressDialogCustom(context);
        // Must come before setContentView, as Android requires window features to be requested
        // before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 16 dp converted to pixels by hand, e.g. 24 px at density 1.5; the cast drops any
        // fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(indeterminate);
        layout.addView(progressBar);

        TextView tvMessage = new TextView(context);
        tvMessage.setText(message);
        // Only left padding, which separates the text from the spinner.
        tvMessage.setPadding(padding, 0, 0, 0);
        layout.addView(tvMessage);

        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
