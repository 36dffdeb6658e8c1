/*
 * Alert dialog that lists one or more messages, each in its own inflated error_view row under
 * llMessages. Each constructor runs init first to inflate alert_view and bind the views, then
 * optionally adds rows from ErrorType names, or one plain or HTML string. Callers may append
 * PearlError rows, set the title and hide the report link afterwards. The report link opens an
 * email through Utils.startEmail with the stored activity; close and OK dismiss.
 */
package com.daltezo.org.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltezo.org.ErrorType;
import com.daltezo.org.R;
import com.daltezo.org.objects.PearlError;
import com.daltezo.org.utils.Utils;

import java.util.List;

public class CustomAlertDialog extends Dialog implements View.OnClickListener{

	private TextView tvTitle, tvReport;
	private LinearLayout llMessages;
	private Activity activity;

	/**
	 * Adds one row per ErrorType name in list order.
	 */
	public CustomAlertDialog(Activity activity, List<ErrorType> errorMessages) {
		super(activity);
		init(activity);
		initErrorTypeMessage(errorMessages);
	}

	/**
	 * Leaves the message area empty for the caller to fill with initCustomMessage(List) or
	 * setTitle.
	 */
	public CustomAlertDialog(Activity activity) {
		super(activity);
		init(activity);
	}

	public CustomAlertDialog(Activity activity, String message) {
		super(activity);
		init(activity);
		initCustomMessage(message, false);
	}


	public CustomAlertDialog(Activity activity, String message, boolean isHtml) {
		super(activity);
		init(activity);
		initCustomMessage(message, isHtml);
	}
	
	/**
	 * Must run before any message method, since it assigns llMessages and tvTitle.
	 */
	private void init(Activity activity){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The activity is kept because the report link needs it to start the email.
		this.activity=activity;
		View mainView = LayoutInflater.from(activity).inflate(R.layout.alert_view, null);
		setContentView(mainView);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ImageButton btnClose = (ImageButton) mainView.findViewById(R.id.imageButtonClose);
		btnClose.setOnClickListener(this);
		tvTitle = (TextView) mainView.findViewById(R.id.textView1);
		tvReport = (TextView) mainView.findViewById(R.id.textView);
		tvReport.setOnClickListener(this);
		Button btnOk = (Button) mainView.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		llMessages = (LinearLayout) mainView.findViewById(R.id.llMessages);
	}
	
	/**
	 * An empty list adds no rows, leaving only the title and buttons.
	 */
	private void initErrorTypeMessage(List<ErrorType> errorMessages) {
		for (ErrorType errorType : errorMessages) {
			TextView tvError = (TextView) LayoutInflater.from(getContext()).inflate(
					R.layout.error_view, null);
			tvError.setText(errorType.getName());
			llMessages.addView(tvError);
		}
	}
	
	/**
	 * Public, so it can append rows after construction; rows follow any already shown.
	 */
	public void initCustomMessage(List<PearlError> errorMessages) {
		for (PearlError error : errorMessages) {
			TextView tvError = (TextView) LayoutInflater.from(getContext()).inflate(
					R.layout.error_view, null);
			tvError.setText(error.getMessage());
			llMessages.addView(tvError);
		}
	}
	
	private void initCustomMessage(String message, boolean isHtml) {
		TextView tvError = (TextView) LayoutInflater.from(getContext()).inflate(
				R.layout.error_view, null);
		// HTML mode renders markup from the string; otherwise tags appear as literal text.
		if(isHtml){
			tvError.setText(Html.fromHtml(message));
		}else{
			tvError.setText(message);
		}
		llMessages.addView(tvError);
	}
	
	/**
	 * Writes into the layout's title view, because the window title feature is removed in init.
	 */
	public void setTitle(String title){
		tvTitle.setText(title);
	}
	
	/**
	 * True removes the report link and its space from the layout; false shows it.
	 */
	public void hideReportError(boolean isHidden){
		tvReport.setVisibility(isHidden ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageButtonClose:
			dismiss();
			break;

		case R.id.textView:
			// The report link is the view bound as tvReport.
			Utils.startEmail(activity);
			break;
		case R.id.btnOk:
			dismiss();
			break;
		case R.id.btnCancel:
			dismiss();
			break;
		default:
			break;
		}

	}

}
