/*
 * Describes one menu entry and paints it into the ImageButton and caption TextViews a layout
 * provides. Three images are found by drawable name (base, "_pressed", "_disabled"), and the
 * Runnable decides whether the button is enabled and what a click does. Draw must run after any
 * setAction call: the listeners read mAction at click time, but the enabled look and whether
 * listeners get attached are fixed when Draw runs.
 */
package com.lorvarix.mcc.screen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class MenuButton
{
	private Drawable mImgButton;
	private Drawable mImgButtonPressed;
	private Drawable mImgButtonDisable;
	private Runnable mAction;
	private String mCaption1;
	private String mCaption2;

	public MenuButton(Context context, String imgButton, String caption, Runnable action)
	{
		init(context, imgButton, caption, "",action);
	}

	public MenuButton(Context context, String imgButton, String text1, String text2, Runnable action)
	{
		init(context, imgButton, text1, text2, action);
	}

	private void init(Context context, String imgButton, String text1, String text2, Runnable action)
	{
		Resources resources = context.getResources();
		// getIdentifier yields 0 for an unknown name, so a missing drawable leaves its field null;
		// for "ok" the lookups are "ok", "ok_pressed" and "ok_disabled".
		int iconResourceId = resources.getIdentifier(imgButton, "drawable", context.getPackageName());
		if (iconResourceId != 0){
			mImgButton = resources.getDrawable(iconResourceId);
		}
		iconResourceId = resources.getIdentifier(imgButton + "_pressed", "drawable", context.getPackageName());
		if (iconResourceId != 0){
			mImgButtonPressed = resources.getDrawable(iconResourceId);
		}
		iconResourceId = resources.getIdentifier(imgButton + "_disabled", "drawable", context.getPackageName());
		if (iconResourceId != 0){
			mImgButtonDisable = resources.getDrawable(iconResourceId);
		}
		mAction = action;
		mCaption1	= text1;
		mCaption2	= text2;
	}
	public void setAction(Runnable action)
	{
		mAction = action;
	}
	public String getCaption()
	{
		return mCaption1;
	}
	public void Draw(final	ImageButton	viewButton, TextView viewCaption1, TextView viewCaption2)
	{
		// With no action the disabled image is shown and no listeners are attached, so a tap does
		// nothing.
		viewButton.setBackgroundDrawable((mAction != null) ? mImgButton : mImgButtonDisable);

		if(mAction != null)
		{
			viewButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					viewButton.setBackgroundDrawable(mImgButton);
					mAction.run();
				}
			});
			viewButton.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						if(mImgButtonPressed != null)
							viewButton.setBackgroundDrawable(mImgButtonPressed);
					}
					// A finger lifted off the button, or a cancelled gesture, fires no click, so
					// the normal image is restored here too.
					else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						viewButton.setBackgroundDrawable(mImgButton);
					// Returning false leaves the event to the click listener, so both the pressed
					// image and the click happen.
					return false;
				}
			});
		}
		viewCaption1.setText(mCaption1);
		// The second caption view is optional in a layout; with the four-argument constructor its
		// text is an empty string.
		if(viewCaption2 != null){
			viewCaption2.setText(mCaption2);
		}
	}

}
