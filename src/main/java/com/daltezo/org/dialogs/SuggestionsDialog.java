/*
 * Lets the user pick one suggestion from a list of radio buttons and reports the choice through
 * OnDialogItemSelected. Each suggestion becomes a RadioButton tagged with its text inside one
 * RadioGroup, so checking one unchecks the others. OK starts disabled and is enabled by the first
 * check change. Pressing OK passes the tagged text to the callback without closing the dialog,
 * while Close and Cancel dismiss it with no callback.
 */
package com.daltezo.org.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daltezo.org.R;

import java.util.List;

public class SuggestionsDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{


    private OnDialogItemSelected onDialogItemSelected;
    private Button btnOk;
    /**
     * Text of the last checked suggestion; null until one is checked.
     */
    private String selectedSuggestion;


    public SuggestionsDialog(Context context, String message, List<String> suggestions, OnDialogItemSelected onDialogItemSelected)
    {
        super(context);
        this.onDialogItemSelected = onDialogItemSelected;
        init(context, message, suggestions);
    }


    private void init(Context context, String message, List<String> suggestions)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View mainView = inflater.inflate(R.layout.suggestions_view, null);
        setContentView(mainView);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvMessage = (TextView) mainView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        RadioGroup radioGroup = (RadioGroup) mainView.findViewById(R.id.radioGroup);
        for (String suggestion: suggestions) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setButtonDrawable(R.drawable.custom_radio_btn);
            radioButton.setTextColor(Color.BLACK);
            radioButton.setText(suggestion);
            // The tag carries the text to onCheckedChanged, which reads it instead of the label.
            radioButton.setTag(suggestion);
            radioButton.setOnCheckedChangeListener(this);
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Ten pixels of space below each button, since layout params take raw pixels.
            lp.bottomMargin = 10;
            radioButton.setLayoutParams(lp);
            radioGroup.addView(radioButton);
        }

        ImageButton imageButtonClose = (ImageButton) mainView.findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(this);

        Button btnCancel = (Button) mainView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        btnOk = (Button) mainView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
        // Kept disabled until a button is checked, so OK cannot report a null selection.
        btnOk.setEnabled(false);
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.imageButtonClose:
                this.dismiss();
                break;
            case R.id.btnOk:
                // The dialog stays open; dismissing it is left to the callback.
                onDialogItemSelected.selected(this, selectedSuggestion);
                break;
            case R.id.btnCancel:
                this.dismiss();
                break;
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Called both for the newly checked button and for the one it unchecks; only the checked
        // one updates the selection, so the order of the two calls does not matter.
        btnOk.setEnabled(true);
        if (isChecked) {
            selectedSuggestion = (String) buttonView.getTag();
        }
    }

    /**
     * Returns null while nothing has been checked.
     */
    public String getSelectedSuggestion()
    {
        return selectedSuggestion;
    }
}
