/*
 * Inflates a button bar over the current Activity and removes it again. Draw first removes any bar
 * this instance already attached, so one instance shows at most one bar. Each button is visible
 * only when its listener is non-null. The context must be an Activity, because the bar is attached
 * with addContentView.
 */
package com.lorvarix.mcc.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvarix.android.mcc.R;

public class BarView {
    private Context mContext;
    private View mBarView = null;

    public BarView(Context context) {
        mContext = context;
    }

    /**
     * One left-hand button serves as either back or cancel; back takes precedence when both
     * listeners are given. Its drawable switches to the _b variant whenever a home listener is
     * also supplied. The tab label text is set even when the tab button is hidden.
     */
    public void Draw(
            View.OnClickListener btnBackTap,
            View.OnClickListener btnHomeTap,
            View.OnClickListener btnValidTap,
            View.OnClickListener btnCancelTap,
            String btnTabText,
            View.OnClickListener btnTabTap) {
        Remove();
        ImageButton b;

        mBarView = LayoutInflater.from(mContext).inflate(R.layout.bar, null, false);

        b = (ImageButton) mBarView.findViewById(R.id.btn_barBack);
        // INVISIBLE rather than GONE, so a hidden button still holds its place in the layout.
        b.setVisibility(btnBackTap == null && btnCancelTap == null ? View.INVISIBLE : View.VISIBLE);
        if (btnBackTap != null) {
            Drawable back = mContext.getResources().getDrawable(
                    btnHomeTap == null ? R.drawable.bar_back : R.drawable.bar_back_b);
            b.setBackgroundDrawable(back);
            b.setOnClickListener(btnBackTap);
        } else if (btnCancelTap != null) {
            Drawable back = mContext.getResources().getDrawable(
                    btnHomeTap == null ? R.drawable.bar_cancel : R.drawable.bar_cancel_b);
            b.setBackgroundDrawable(back);
            b.setOnClickListener(btnCancelTap);
        }

        b = (ImageButton) mBarView.findViewById(R.id.btn_barHome);
        b.setVisibility(btnHomeTap == null ? View.INVISIBLE : View.VISIBLE);
        b.setOnClickListener(btnHomeTap);

        b = (ImageButton) mBarView.findViewById(R.id.btn_barTab);
        b.setVisibility(btnTabTap == null ? View.INVISIBLE : View.VISIBLE);
        b.setOnClickListener(btnTabTap);

        TextView l = (TextView) mBarView.findViewById(R.id.lbl_barAction);
        l.setText(btnTabText);

        b = (ImageButton) mBarView.findViewById(R.id.btn_barValid);
        b.setVisibility(btnValidTap == null ? View.INVISIBLE : View.VISIBLE);
        b.setOnClickListener(btnValidTap);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);

        ((Activity) mContext).addContentView(mBarView, p);
    }

    /**
     * Detaches the bar from whatever parent addContentView gave it. When no bar is attached it
     * only clears the field, so repeated calls do nothing more.
     */
    public void Remove() {
        if (mBarView != null) {
            ((ViewGroup) mBarView.getParent()).removeView(mBarView);
        }
        mBarView = null;
    }
}
