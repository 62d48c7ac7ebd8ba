/*
 * Shows a login form over the activity, prefilled from parameters saved in the application object.
 * On submit it saves the entered values back and starts data loading. Show builds the form only
 * while none is attached. Hide detaches it and clears the field, so the next Show builds a fresh
 * form with newly read saved values. The UK checkbox is never restored from the saved parameter;
 * its initial state comes from the device locale.
 */
package com.lorvarix.mcc.screen;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lorvarix.android.mcc.MCCApplication;
import com.lorvarix.android.mcc.R;
import com.lorvarix.common.Helper;

import java.util.Locale;

public class LoginView {
    private View mLoginView;
    private Context mContext;
    private EditText mTxtLogin;
    private EditText mTxtPwd;
    private EditText mTxtCode;
    private CheckBox mChkUkCustomer;
    private MCCApplication appRef;

    public LoginView(Context context) {
        mContext = context;
        // The application context must be an MCCApplication, otherwise this cast throws
        // ClassCastException.
        appRef = (MCCApplication) mContext.getApplicationContext();
    }

    private View.OnClickListener mBtnLoginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All three fields must be non-empty; whitespace counts as content. If any is empty,
            // only an error box is shown and nothing is saved.
            if (mTxtLogin.getText().toString().compareTo("") != 0
                    && mTxtPwd.getText().toString().compareTo("") != 0
                    && mTxtCode.getText().toString().compareTo("") != 0) {
                appRef.saveParameters(MCCApplication.PARAM_LOGIN, mTxtLogin.getText().toString());
                appRef.saveParameters(MCCApplication.PARAM_PWD, mTxtPwd.getText().toString());
                appRef.saveParameters(MCCApplication.PARAM_CODE, mTxtCode.getText().toString());
                // The checkbox state is stored as "1" or "0".
                appRef.saveParameters(MCCApplication.PARAM_UK, mChkUkCustomer.isChecked() ? "1" : "0");

                // Runs only after all four values have been saved.
                appRef.StartTimerLoadingData(mContext);
            } else {
                Helper.MsgBox(
                        mContext,
                        mContext.getString(R.string.err_error),
                        mContext.getString(R.string.login_blank));
            }
        }
    };

    public void Show() {
        // Prevents a second copy of the form from being added while one is already attached.
        if(mLoginView == null) {
            mLoginView = LayoutInflater.from(mContext).inflate(R.layout.login, null, false);

            mTxtLogin = (EditText) mLoginView.findViewById(R.id.txt_loginUsrName);
            mTxtPwd = (EditText) mLoginView.findViewById(R.id.txt_loginUsrPwd);
            mTxtCode = (EditText) mLoginView.findViewById(R.id.txt_loginUsrCode);
            mChkUkCustomer = (CheckBox) mLoginView.findViewById(R.id.chkMnautUkCustomer);

            mTxtLogin.setText(appRef.getSavedParameters(MCCApplication.PARAM_LOGIN, ""));
            mTxtPwd.setText(appRef.getSavedParameters(MCCApplication.PARAM_PWD, ""));
            mTxtCode.setText(appRef.getSavedParameters(MCCApplication.PARAM_CODE, ""));
            // Checked only when the default locale's country code is exactly "GB".
            mChkUkCustomer.setChecked(Locale.getDefault().getCountry().compareTo("GB") == 0);

            Button btnLogin = (Button) mLoginView.findViewById(R.id.btnLogin);
            btnLogin.setOnClickListener(mBtnLoginClick);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            ((Activity) mContext).addContentView(mLoginView, p);
        }
    }

    /**
     * Detaches the form from its parent. With no form attached it only clears the field, and the
     * next Show inflates the form again.
     */
    public void Hide() {
        if (mLoginView != null) {
            ((ViewGroup) mLoginView.getParent()).removeView(mLoginView);
        }
        mLoginView = null;
    }
}
