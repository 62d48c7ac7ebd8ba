/*
 * Static helpers: one shows an alert dialog with a title and message and no buttons, the other
 * joins strings with a delimiter.
 */
package com.lorvarix.common;

import android.app.AlertDialog;
import android.content.Context;

public class Helper {	
	public static void MsgBox(Context context, String title, String message)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);		
		dialog.show();
	}
	
	public static String Join(String[] s, String delimiter) {
	      int k=s.length;
	      if (k==0) return "";
	      // For example, {"a","b","c"} joined with "," gives "a,b,c", and an empty array gives "".
	      StringBuilder retValue = new StringBuilder(s[0]);

	      for( int x=1; x<k; ++x ) {
	         retValue.append(delimiter).append(s[x]);
	      }

	      return retValue.toString();
	}
}
