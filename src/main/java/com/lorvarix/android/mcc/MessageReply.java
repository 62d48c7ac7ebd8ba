/*
 * Collects a reply to a message, either by picking one of up to five answers or by typing free
 * text, chosen from whether the first answer is empty. One BarView, mBar, is created on first use
 * and redrawn for each mode. Opening free text from choice mode keeps mChoiceListView, so Back
 * removes the text view and returns to the choices. Sending prefers free text over the choice,
 * URL-encodes it, queues a sendMessageReply call and marks the message as replied locally before
 * closing.
 */
package com.lorvarix.android.mcc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorvarix.common.Helper;
import com.lorvarix.database.MessagesAdapter;
import com.lorvarix.mcc.screen.BarView;
import com.lorvarix.mcc.screen.ChoiceListView;
import com.lorvarix.mcc.screen.FreeTextView;

import java.net.URLEncoder;

public class MessageReply extends Activity {
    /**
     * Id of the message being answered, used in the queued call and in markAsReplied.
     */
    private int mMessageId;
    private ChoiceListView mChoiceListView;
    private FreeTextView mFreeTextView;
    private BarView mBar;
        
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);

        // Extract parameters from Bundle
        Bundle extras = getIntent().getExtras();
        mMessageId = extras.getInt("messageId");
        String answer1 = extras.getString("answer1");
        String answer2 = extras.getString("answer2");
        String answer3 = extras.getString("answer3");
        String answer4 = extras.getString("answer4");
        String answer5 = extras.getString("answer5");
        
        // An empty first answer means the message offers no choices, so only the free-text editor
        // is shown and mChoiceListView stays null.
        if (answer1.length() == 0) { // no multiple choice reply, use freetext
        	drawFreeTextReply();      	
        	drawFreeTextBar();
        } else {
            drawMultipleChoiceReply(answer1, answer2, answer3, answer4, answer5);
            drawMultipleChoiceBar();            
        }
    }

    private void drawMultipleChoiceReply(String answer1, String answer2, String answer3, String answer4, String answer5) {
        mChoiceListView = new ChoiceListView(this);

        // All five answers are passed as they are, including empty ones.
        mChoiceListView.Draw(new String[] {answer1, answer2, answer3, answer4, answer5});
    }

    private void drawMultipleChoiceBar() {
    	// first use of bar?
    	if(mBar == null) {
    		mBar = new BarView(this);
    	}
    	    	
        View.OnClickListener openFreeText = new View.OnClickListener() {
            public void onClick(View v) {
            	drawFreeTextReply();
                drawFreeTextBar();
            }
        };

        // In choice mode the bar's extra labelled button switches to free text without discarding
        // the choice list.
        mBar.Draw(mCloseActivity, null, mSendReply, null, getString(R.string.mess_freeTxt), openFreeText);
    }
    
    private void drawFreeTextReply() {
        mFreeTextView = new FreeTextView(this);
        mFreeTextView.Draw(false, "");
    }
    
    private void drawFreeTextBar() {
    	// first use of bar?
    	if(mBar == null) {
    		mBar = new BarView(this);
    	}
    	
        mBar.Draw(mCloseActivity, null, mSendReply, null, "", null);
    }
        
    View.OnClickListener mCloseActivity = new View.OnClickListener() {
        public void onClick(View v) {
            // Back closes the screen in free-text-only mode (no choice list) or in choice mode
            // with no text editor open; otherwise it leaves the editor and returns to the choices.
            if (mFreeTextView == null || mChoiceListView == null) { // no free text, or no choice to go back to: close editor
                MessageReply.this.finish();
            } else { // freetext active, go back to multiple choice
            	// The field is cleared after Remove so a later send reads the choice list instead
            	// of the removed editor.
            	mFreeTextView.Remove();
            	mFreeTextView = null;
            	
            	drawMultipleChoiceBar();                            
            }
        }
    };
    
    View.OnClickListener mSendReply = new View.OnClickListener() {
        public void onClick(View v) {
            
            String reply = "";
            
            // Free text wins whenever the editor is open.
            if (mFreeTextView != null) {
            	reply = URLEncoder.encode(mFreeTextView.getText());
            } else if (mChoiceListView != null) {
            	// get first selected
                reply = URLEncoder.encode(mChoiceListView.getText());
            }
            
            // An empty encoded reply keeps the screen open with a message box and queues nothing.
            if (reply.length() == 0) {
                Helper.MsgBox(MessageReply.this, "", MessageReply.this.getString(R.string.mess_noReply));                
            } else {
                // add to call queue
                MCCApplication appRef = ((MCCApplication) getApplication());
                // For example, id 42 with reply "Yes ok" queues
                // "mode=sendMessageReply&id=42&reply=Yes+ok".
                appRef.addtoCallQueue("mode=sendMessageReply&id=" + mMessageId + "&reply=" + reply, 1);
                
                // update message adapter
                MessagesAdapter messAdapt = new MessagesAdapter(MessageReply.this).open();
                // The local flag is set right after queueing, without waiting for the server call
                // to run.
                messAdapt.markAsReplied(appRef.getUserCode(), mMessageId);
                messAdapt.close();
                
                // return to list
                MessageReply.this.finish();
            }                       
        }
    };    
}
