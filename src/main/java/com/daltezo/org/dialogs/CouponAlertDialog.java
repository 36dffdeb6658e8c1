/*
 * Dialog that asks for a coupon code. The caller supplies the OK button's click listener and reads
 * the entered text back with getCouponCode. OK starts disabled and a text watcher enables it only
 * while the field is non-empty. Close and Cancel are handled here and just dismiss; OK does not
 * dismiss by itself.
 */
package com.daltezo.org.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.utils.TextWatcherAdapter;

public class CouponAlertDialog extends Dialog implements View.OnClickListener {
	private EditText etCouponCode;
	
	/**
	 * The message fills the top text view; onClickListener becomes OK's handler.
	 */
	public CouponAlertDialog(Context context, String message, final View.OnClickListener onClickListener) {
		super(context);
		init(context, message, onClickListener);
	}
	
	private void init(Context context, String message, final View.OnClickListener onClickListener) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View mainView = LayoutInflater.from(context).inflate(R.layout.coupon_alert_view, null);
		setContentView(mainView);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView tvMessage = (TextView) mainView.findViewById(R.id.tvMessage);
		tvMessage.setText(message);
		ImageButton btnClose = (ImageButton) mainView
				.findViewById(R.id.imageButtonClose);
		btnClose.setOnClickListener(this);
		Button btnCancel = (Button) mainView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		final Button btnOk = (Button) mainView.findViewById(R.id.btnOk);
		// OK is wired to the caller's listener, not this dialog's onClick, so the caller decides
		// whether to dismiss.
		btnOk.setOnClickListener(onClickListener);
		// The field starts empty, so OK starts disabled to match the watcher's rule.
		btnOk.setEnabled(false);
		
		etCouponCode = (EditText) mainView.findViewById(R.id.etCouponCode);
		TextWatcher watcher = new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable editable) {
				// Only length is checked, so a single space enables OK.
				boolean enabled = !TextUtils.isEmpty(etCouponCode.getText());
				btnOk.setEnabled(enabled);
			}
		};
		etCouponCode.addTextChangedListener(watcher);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageButtonClose:
			dismiss();
			break;
		case R.id.btnCancel:
			dismiss();
			break;
		// OK clicks never arrive here because OK has its own listener.
		default:
			break;
		}

	}
	
	/**
	 * Returns the raw text, untrimmed, for the caller to validate.
	 */
	public String getCouponCode() {
		return etCouponCode.getText().toString();
	}

}
