/*
 * Shows one text field, with an optional header, over the activity. getText reads the field's
 * contents at the moment it is called and stores them in mSelectedText.
 */
package com.lorvarix.mcc.screen;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvarix.android.mcc.R;

public class FreeTextView extends MCCView {
    public FreeTextView(Context context) {
        super(context);
    }

    /**
     * With keyboardNumber true, the input type defined in the layout is kept; false switches the
     * field to plain text. headerText must be non-null, and an empty one leaves the header as the
     * layout defines it.
     */
    public FreeTextView Draw(boolean keyboardNumber, String headerText) {
        mView = LayoutInflater.from(mContext).inflate(R.layout.freetext, null, false);

        TextView lHeader = (TextView) mView.findViewById(R.id.lbl_freeTextHeader);
        EditText e = (EditText) mView.findViewById(R.id.txt_freeText);

        if (headerText.length() > 0) {
            lHeader.setVisibility(View.VISIBLE);
            lHeader.setText(headerText);
        }

        if (!keyboardNumber) {
            e.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        ((Activity) mContext).addContentView(mView, p);

        return this;
    }

    @Override
    public String getText() {
        // Draw must have run first, because the field is looked up in mView on every call.
        EditText e = (EditText) mView.findViewById(R.id.txt_freeText);
        mSelectedText = e.getText().toString();

        return super.getText();
    }
}
