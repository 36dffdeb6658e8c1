/*
 * Shows a price information dialog with a title and a list of message lines, each inflated from
 * the error_view layout into a LinearLayout. A null message shows a fixed list of price footnotes;
 * any other message is shown alone. The close and OK buttons dismiss the dialog.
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

import java.util.ArrayList;
import java.util.List;

public class PriceInformationDialog extends Dialog implements View.OnClickListener
{


    public PriceInformationDialog(Context context, String title, String message)
    {
        super(context);
        init(context, title, message);
    }


    private void init(Context context, String title, final String msg)
    {
        // requestWindowFeature must be called before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View mainView = inflater.inflate(R.layout.price_information_view, null);
        setContentView(mainView);
        // The transparent window background lets the layout's own background show in place of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageButton imageButtonClose = (ImageButton) mainView.findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(this);

        TextView tvTitle = (TextView) mainView.findViewById(R.id.textView1);
        tvTitle.setText(title);
        Button btnOk = (Button) mainView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

        final LinearLayout llMessages = (LinearLayout) mainView.findViewById(R.id.llMessages);

        List<String> errorMessages = new ArrayList<String>();
        // null selects the default footnotes; an empty string is still shown as one line.
        if(msg == null) {
            errorMessages.add("* Preise inklusive Mehrwertsteuer und zuz\u00fcglich Versandkosten");
            errorMessages.add("1 ehem. empf. VK des Lieferanten");
            errorMessages.add("2 ehemaliger PEARL-Preis");
            errorMessages.add("3 Preis in Originalverpackung");
            errorMessages.add("4 Summe der Einzelpreise");
            errorMessages.add("6 Ehem. unverb. Preisempfehl. d. Herst.");
        }
        else
            errorMessages.add(msg);

        for(String message : errorMessages){
            // Each line is inflated without a parent, so it is added with the LinearLayout's
            // default layout params rather than those of its root in XML.
            TextView tvMessage = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.error_view,null);
            tvMessage.setText(message);
            llMessages.addView(tvMessage);
        }
    }


    @Override
    public void onClick(View v)
    {
        // Every handled button just closes the dialog, with no result passed back.
        switch (v.getId())
        {
            case R.id.imageButtonClose:
                this.dismiss();
                break;
            case R.id.btnOk:
                this.dismiss();
                break;
            case R.id.btnCancel:
                this.dismiss();
                break;
        }
    }


}
