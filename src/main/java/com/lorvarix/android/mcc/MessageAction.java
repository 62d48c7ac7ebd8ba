/*
 * Shows the action menu for one message, named by the "messageId" extra: reply, map and navigate
 * when it has a location, call when it has a phone number, and delete. refreshMenu fetches the
 * message once into mMessageCursor, and every action Runnable reads its columns from that shared
 * cursor at click time. The cursor and the adapter opened in onCreate are closed together in
 * onDestroy. Delete asks for confirmation, removes the message for the current user and returns
 * RESULT_OK with "messageDeleted" so the calling screen can close too.
 */
package com.lorvarix.android.mcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lorvarix.database.MessagesAdapter;
import com.lorvarix.mcc.screen.BarView;
import com.lorvarix.mcc.screen.MenuButton;
import com.lorvarix.mcc.screen.MenuView;

import java.util.ArrayList;
import java.util.List;

public class MessageAction extends Activity {
	/**
	 * Set in refreshMenu and kept open for the activity's lifetime because the button actions read
	 * from it.
	 */
	private Cursor mMessageCursor;

	private MessagesAdapter mMessagesDbAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);

		// manage db connection
		mMessagesDbAdapter = new MessagesAdapter(this).open();

		// draw menu
		refreshMenu();
		
		// draw menu bar
		drawBar();
	}

	/**
	 * Draw the bar
	 */
	private void drawBar() {
		// initialize the menu bar object
		BarView barView = new BarView(this);
		
		// define the event for 'Back' button
		View.OnClickListener backTap = new View.OnClickListener() {
            public void onClick(View v) {
            	MessageAction.this.finish();
            }
		};
		
		// draw the buttons
		barView.Draw(backTap, null, null, null, "", null);
	}
	
	/**
	 * Passes the message id and all five answer texts; MessageReply uses an empty answer1 to
	 * choose free-text mode.
	 */
	private Runnable mReply = new Runnable() {
		public void run() {
			// read parameters from current message
		    int messId = mMessageCursor.getInt(mMessageCursor.getColumnIndex("messageId"));
		    String answer1 = mMessageCursor.getString(mMessageCursor.getColumnIndex("answer1"));
		    String answer2 = mMessageCursor.getString(mMessageCursor.getColumnIndex("answer2"));
		    String answer3 = mMessageCursor.getString(mMessageCursor.getColumnIndex("answer3"));
		    String answer4 = mMessageCursor.getString(mMessageCursor.getColumnIndex("answer4"));
		    String answer5 = mMessageCursor.getString(mMessageCursor.getColumnIndex("answer5"));
		    
		    // switch to reply screen
		    Intent i = new Intent(MessageAction.this, MessageReply.class);
		    i.putExtra("messageId", messId);
		    i.putExtra("answer1", answer1);
		    i.putExtra("answer2", answer2);
		    i.putExtra("answer3", answer3);
		    i.putExtra("answer4", answer4);
		    i.putExtra("answer5", answer5);
		    
	        MessageAction.this.startActivity(i);
		}
	};
	
	/**
	 * Map reads its extras under exactly the keys "Lat", "Lon" and "Name".
	 */
	private Runnable mShowMap = new Runnable() {
		public void run() {
			
			// read parameters from current message
			double lat = mMessageCursor.getDouble(mMessageCursor.getColumnIndex("lat"));
			double lon = mMessageCursor.getDouble(mMessageCursor.getColumnIndex("lon"));

			// switch to map screen
			Intent i = new Intent(MessageAction.this, Map.class);  
			i.putExtra("Lat", lat);  
			i.putExtra("Lon", lon);  
			i.putExtra("Name", getString(R.string.mess_location));   
			MessageAction.this.startActivity(i);  			
		}
	};
    	
    /**
     * Navigation is handed to the application with the message coordinates.
     */
    private Runnable mNavigate = new Runnable() {
        public void run() {
            // read parameters from current message
            double lat = mMessageCursor.getDouble(mMessageCursor.getColumnIndex("lat"));
            double lon = mMessageCursor.getDouble(mMessageCursor.getColumnIndex("lon"));

            ((MCCApplication) getApplication()).startNav(MessageAction.this, lat, lon);                                   
        }
    };
    
	private Runnable mRing = new Runnable() {
		public void run() {
			// read parameters from current message
			String tel = mMessageCursor.getString(mMessageCursor.getColumnIndex("tel"));
	
			// ACTION_CALL dials straight away rather than opening the dialer, for example
			// "tel:5551234" for a stored number "5551234".
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + tel));
			startActivity(callIntent);   
		}
	};	

	private Runnable mDelete = new Runnable() {
		public void run() {
			new AlertDialog.Builder(MessageAction.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.mess_deleteConf)
			.setPositiveButton(R.string.generic_yes,
					new DialogInterface.OnClickListener() {

						// The id is read again from the shared cursor when "yes" is pressed, then
						// the row is deleted only for the current user code.
						public void onClick(DialogInterface dialog,
								int which) {

							// id already exists
							int messageId = mMessageCursor
									.getInt(mMessageCursor
											.getColumnIndex("messageId"));	
							
							// delete
							mMessagesDbAdapter.deleteForUser(
									((MCCApplication) getApplication()).getUserCode(), messageId);

							// Pass back to parent activity that something has changed to cause refresh
							Bundle bundle = new Bundle();
							// The "messageDeleted" flag is what the calling screen checks to close
							// itself after a delete.
							bundle.putBoolean("messageDeleted", true);
							Intent intent = new Intent();
							intent.putExtras(bundle);
							MessageAction.this.setResult(Activity.RESULT_OK, intent);	
				
							// return to previous screen
				            MessageAction.this.finish();							
						}

					}).setNegativeButton(R.string.generic_no, null)
			.show();			
		}
	};	

    private void refreshMenu() {
		// list of buttons for menu
		List<MenuButton> buttons = new ArrayList<MenuButton> ();
		
		// get the id of the message to display
	    int messageId = getIntent().getExtras().getInt("messageId");
	    int userCode = ((MCCApplication) getApplication()).getUserCode();		    
		
	    // fetch message
	    mMessageCursor = mMessagesDbAdapter
					.fetchForUser(userCode, messageId);
	    
	    // get the fields
	    double lat = mMessageCursor.getDouble(mMessageCursor.getColumnIndex("lat"));
	    String tel = mMessageCursor.getString(mMessageCursor.getColumnIndex("tel"));
	    
	    buttons.add(new MenuButton(this, "answer_icon", getString(R.string.mess_reply), "", mReply));
	    
	    // A latitude of exactly 0 is treated as "no location", so map and navigation buttons are
	    // left out; longitude is not checked.
	    if (lat != 0) {
	    	buttons.add(new MenuButton(this, "bt_map_around", getString(R.string.mess_map), "", mShowMap));
	    	buttons.add(new MenuButton(this, "bt_navigate", getString(R.string.generic_nav), "", mNavigate));
	    }
	    
	    // An empty phone column hides the call button.
	    if (tel.compareTo("") != 0) {	    		    
	    	buttons.add(new MenuButton(this, "bt_phone_entreprise", getString(R.string.mess_call), "", mRing));
	    }
		// Reply and delete are always present, with delete always last.
		buttons.add(new MenuButton(this, "bt_delete", getString(R.string.mess_delete), "", mDelete));
	    
	    // draw menu
	    MenuView menu = new MenuView(this);
	    menu.Draw(buttons);
	}   
    
    @Override
    public void onDestroy() {
        // clean up
        mMessageCursor.close();
        // The cursor is closed before the adapter that produced it.
        mMessagesDbAdapter.close();
        super.onDestroy();
    }	
}
