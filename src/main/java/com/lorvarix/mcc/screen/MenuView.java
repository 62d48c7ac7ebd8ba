/*
 * Builds a menu screen of up to six MenuButtons in three columns and two rows, optionally under a
 * header, and adds it over the Activity's content. When a text callback is given, each shown
 * button's action is replaced so that a tap stores its caption in mSelectedText before the
 * callback runs; callers read it with getText.
 */
package com.lorvarix.mcc.screen;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvarix.android.mcc.R;

import java.util.List;

public class MenuView extends MCCView
{
	public MenuView(Context context)
	{
		super(context);
	}
	public MenuView(Context context, Runnable onTextClick)
	{
		super(context, onTextClick);
	}
	public MenuView Draw(List<MenuButton> menuButtons)
	{
		return Draw(menuButtons, null);
	}
	public MenuView Draw(List<MenuButton> menuButtons, String caption)
	{
		mView = LayoutInflater.from(mContext).inflate(R.layout.menu, null, false);

		TextView lblHeader = (TextView) mView.findViewById(R.id.lbl_MenuHeader);
		if(caption != null && caption.length()>0)
		{
			lblHeader.setVisibility(View.VISIBLE);
			lblHeader.setText(caption);
		}
		
		int col, line;
		// Fill menu
		for (int i = 0; i < 6; i++)
		{
			col 	= i%3;
			line 	= (i>2)?1:0;

			final 	ImageButton		imgButton	= (ImageButton)	mView.findViewWithTag("btnMenu_" + col +"_" + line);
			final 	TextView		caption1	= (TextView)	mView.findViewWithTag("txtMenuA_" + col +"_" + line);
			TextView		caption2	= (TextView)	mView.findViewWithTag("txtMenuB_" + col +"_" + line);
			
			if(menuButtons.size()>i)
			{
				final MenuButton button = menuButtons.get(i);
				if(mOnTextSelected != null)
				{
					// This overwrites the MenuButton's own action, and the change stays in the
					// caller's list.
					button.setAction(new Runnable()
					{
						@Override
						public void run()
						{
							mSelectedText = button.getCaption();
							mOnTextSelected.run();
						}
					});
				}
				
				button.Draw(imgButton, caption1, caption2);
			}
			else{
				// Slots beyond the list are hidden; list entries beyond the sixth are never drawn.
				imgButton.setVisibility(View.GONE);
				caption1.setVisibility(View.GONE);
				if(caption2 != null)
					caption2.setVisibility(View.GONE);
			}
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);               // Center the menu horizontally

        ((Activity)mContext).addContentView(mView,lp);

        return this;
	}

	@Override
	public void Remove()
	{
		((ViewGroup)mView.getParent()).removeView(mView);
	}
}
