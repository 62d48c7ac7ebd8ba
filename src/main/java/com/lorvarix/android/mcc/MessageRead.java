package com.lorvarix.android.mcc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.lorvarix.database.MessagesAdapter;
import com.lorvarix.mcc.screen.BarView;

public class MessageRead extends Activity {
	private Cursor mMessageCursor;

	private MessagesAdapter mMessagesDbAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_viewer);

		// manage db connection
		mMessagesDbAdapter = new MessagesAdapter(this).open();

		// draw the message
		displayMessage();
		
		// draw menu bar
		drawBar();
	}

	private void displayMessage() {
		// get the id of the message to display
	    int messageId = getIntent().getExtras().getInt("messageId");
	    int userCode = ((MCCApplication) getApplication()).getUserCode();
		
		// read message from db
	    mMessageCursor = mMessagesDbAdapter
					.fetchForUser(userCode, messageId);
		    
	    String message = 
	    	"<html><body style=\"font-size:14px\"><b>" + getString(R.string.mess_from) + " </b>" +
	        htmlText(mMessageCursor.getString(mMessageCursor.getColumnIndex("sender"))) +
	    	"<br>" + 
	    	"<b>" + getString(R.string.mess_subject) + " </b>" +
	    	htmlText(mMessageCursor.getString(mMessageCursor.getColumnIndex("subject"))) +
	    	"<br>" +
	        "<b>" + getString(R.string.mess_sent) + " </b>" +	    	
	        htmlText(mMessageCursor.getString(mMessageCursor.getColumnIndex("dateSent"))) + 
	        "<br><br>";
	    
	    // message body
	    message += mMessageCursor.getString(mMessageCursor
				.getColumnIndex("message"));
	    
	    message += "</body></html>";
	    
	    // optional phone number
	    String tel = mMessageCursor.getString(mMessageCursor
				.getColumnIndex("tel"));
	    
	    if (tel.compareTo("") != 0) {
	        message += "<br><br>" + "<b>" + getString(R.string.mess_phone) + " </b>" + htmlText(tel);
	    }
	    
	    // get pointer to the webview
	    WebView htmlContent = (WebView) findViewById(R.id.lbl_htmlContent);    
	    htmlContent.loadData(message, "text/html", "utf-8");
	    
	    // first view mark as read and add to server
        String dateRead = mMessageCursor.getString(mMessageCursor
                .getColumnIndex("dateRead"));

        if (dateRead.compareTo("") == 0) {                      
            // mark as read in db
            mMessagesDbAdapter.markAsRead(userCode, messageId);
            
            // add a read receipt to the call queue
            ((MCCApplication) getApplication()).addtoCallQueue(
                    "mode=messageRead&id=" + messageId, 1);
        }                
	}

	private static String htmlText(String s) {
		return TextUtils.htmlEncode(String.valueOf(s));
	}

	/**
	 * Draw menu bar across top of screen
	 */
	private void drawBar() {
		BarView barView = new BarView(this);
		
		// define the event for 'Back' button
		View.OnClickListener backTap = new View.OnClickListener() {
            public void onClick(View v) {
            	MessageRead.this.finish();
            }
		};
		
		// define the event for 'Action' button
		View.OnClickListener actionTap = new View.OnClickListener() {
            public void onClick(View v) {
            	// start the message action screen
		        Intent i = new Intent(MessageRead.this, MessageAction.class);
		        i.putExtra("messageId", mMessageCursor
						.getInt(mMessageCursor
								.getColumnIndex("messageId")));
		        
	        	startActivityForResult(i, 0);                        
            }
        };
		
		// draw the buttons
		barView.Draw(backTap, null, actionTap, null, "", null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
    	if (intent != null) {
    	  Bundle extras = intent.getExtras();		

	      if (extras.getBoolean("messageDeleted")) {
	    	  // completed delete action on the message so return to message menu
	    	  MessageRead.this.finish();
	      }
		}
    }
    
    @Override
    public void onDestroy() {
        // clean up
        mMessageCursor.close();
        mMessagesDbAdapter.close();
        super.onDestroy();
    }
}
