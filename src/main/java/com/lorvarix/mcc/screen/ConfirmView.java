/*
 * Shows a scrollable confirmation text over the activity and stores that same text as the selected
 * text, so getText returns it with no user input needed.
 */
package com.lorvarix.mcc.screen;

import android.app.Activity;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvarix.android.mcc.R;

public class ConfirmView extends MCCView {
    public ConfirmView(Context context) {
        super(context);
    }

    public ConfirmView Draw(String confirmText, boolean addHeaderSpacing) {
        mSelectedText = confirmText;
        mView = LayoutInflater.from(mContext).inflate(R.layout.confirm, null, false);

        TextView l = (TextView) mView.findViewById(R.id.lbl_confirm);
        // The four leading newlines affect only what is displayed; mSelectedText keeps the plain
        // confirmText.
        l.setText((addHeaderSpacing ? "\n\n\n\n" : "") + confirmText);
        l.setMovementMethod(new ScrollingMovementMethod());

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);

        ((Activity) mContext).addContentView(mView, p);

        return this;
    }
}
