/*
 * Relays cloud-to-device messages: a registration result is re-broadcast as an app-specific intent
 * that carries the error and registration_id extras, and a received message becomes a single
 * notification that opens MainMenu.
 */
package com.lorvarix.android.mcc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both extras are copied unchanged, so either may be null; the listener of the app intent
		// decides between success and error itself.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) { 
    		Intent i = new Intent(); 
    		i.setAction("com.lorvarix.android.mcc.intent.C2DM.register");
    		i.putExtra("error", intent.getStringExtra("error"));
    		i.putExtra("registration_id", intent.getStringExtra("registration_id"));
    		context.sendBroadcast(i);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
        	// Any action other than these two is ignored.
        	notify(context, intent.getStringExtra("payload"));
        }
	}
	
	/**
	 * Shows the job notification, whose ticker and body both come from the job_new string
	 * resource.
	 */
	private void notify(Context context, String message) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// cancel other notifications (only the latest notification is kept)
		notificationManager.cancelAll();
		
		int icon = R.drawable.icon;        // icon from resources
		CharSequence tickerText = context.getString(R.string.job_new);              // ticker-text
		long when = System.currentTimeMillis();         // notification time
		CharSequence contentTitle = "Fleet Tracker - MCC Mobile";  // message title
		CharSequence contentText = context.getString(R.string.job_new);      // message text

		// Tapping the notification opens MainMenu; FLAG_AUTO_CANCEL below removes it on that tap,
		// and DEFAULT_SOUND plays the default notification sound.
		Intent notificationIntent = new Intent(context, MainMenu.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification notification = new Notification(icon, tickerText, when);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// A fixed id means each new job notification takes the place of any earlier one with the
		// same id.
		final int NOTIFICATION_ID = 1;

		notificationManager.notify(NOTIFICATION_ID, notification);
	}

}
