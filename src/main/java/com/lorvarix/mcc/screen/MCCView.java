/*
 * Base for full-screen screens: subclasses inflate a layout into mView and attach it to the
 * Activity, then callers read getText or getBytes and call Remove, which needs a drawn, attached
 * view.
 */
package com.lorvarix.mcc.screen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MCCView
{
	protected View mView;
	protected Context mContext;
	protected Runnable mOnTextSelected;
	protected String mSelectedText;
	protected byte[] mImage;

	public MCCView(Context context)
	{
		this.mContext = context;
	}
	public MCCView(Context context, Runnable onTextClick)
	{
		this.mContext = context;
		this.mOnTextSelected = onTextClick;
	}


	public String getText()
	{
		return (mSelectedText == null) ? "" : mSelectedText;
	}
	public byte[] getBytes()
	{
		return mImage;
	}
	public void Remove()
	{
		((ViewGroup)mView.getParent()).removeView(mView);
	}
}
