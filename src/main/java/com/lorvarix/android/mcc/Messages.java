/*
 * Shows the signed-in user's messages from the local database, opens a tapped message in
 * MessageRead, and offers a confirmed delete-all from the header bar. onCreate opens the database
 * adapter before fillData runs, because fillData queries through it. fillData swaps in a fresh
 * cursor, and the list adapter reads that shared cursor directly. Returning from MessageRead
 * clears the tap highlight and reloads, so the read and replied icons pick up any change.
 * onDestroy closes the cursor before the database adapter.
 */
package com.lorvarix.android.mcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvarix.database.MessagesAdapter;
import com.lorvarix.mcc.screen.BarView;

public class Messages extends Activity {
	private MessagesAdapter mMessagesDbAdapter;
	/**
	 * Shared by the click listener and the list adapter; both move it to the list position, so
	 * list row n is cursor row n.
	 */
	private Cursor mMessagesCursor;
	private ListView mMessageList;

	/**
	 * Created on the first fillData only; later reloads just notify it.
	 */
	private MessageListAdapter mMessageAdapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.list);

		mMessagesDbAdapter = new MessagesAdapter(this).open();

		mMessageList = (ListView) findViewById(R.id.lst_list);

		mMessageList.setOnItemClickListener(mListItemClick);

		drawBar();
		fillData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 0 is the only one started here and is not checked, so any return from
		// MessageRead reloads the list.
		super.onActivityResult(requestCode, resultCode, intent);

		// Reset background of the visible rows
		for (int i = 0; i < mMessageList.getChildCount(); i++) {
			// getChildAt covers only the rows on screen, which is where the tap highlight can be.
			mMessageList.getChildAt(i).setBackgroundColor(Color.WHITE);
		}

		fillData();
	}

	private AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// This highlight stays until onActivityResult resets the visible rows.
			v.setBackgroundColor(0xffb5b5e5);

			mMessagesCursor.moveToPosition(position);

			Intent i = new Intent(Messages.this, MessageRead.class);
			i.putExtra("messageId", mMessagesCursor.getInt(mMessagesCursor.getColumnIndex("messageId")));
			startActivityForResult(i, 0);
		}
	};

	private void drawBar() {
		BarView header = new BarView(this);

		View.OnClickListener backTap = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		View.OnClickListener delAll = new View.OnClickListener() {
			public void onClick(View v) {
				// Deletion happens only on Yes; No has no listener, so the dialog just closes.
				new AlertDialog.Builder(Messages.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.mess_deleteAllConf)
						.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mMessagesDbAdapter.deleteAllForUser(((MCCApplication) getApplication()).getUserCode());
								// Reload straight after the delete so the emptied list shows at
								// once.
								fillData();
							}
						})
						.setNegativeButton(R.string.generic_no, null)
						.show();
			}
		};
		header.Draw(backTap, null, null, null, getString(R.string.mess_deleteAll), delAll);
	}

	public void fillData() {
		// This fresh cursor replaces the field, and the old one is closed. The adapter reads
		// mMessagesCursor on every call, so notifying it is enough to show the new rows.
		if (mMessagesCursor != null) mMessagesCursor.close();
		mMessagesCursor = mMessagesDbAdapter.fetchAllForUser(((MCCApplication) getApplication()).getUserCode());

		if (mMessageAdapter == null) {
			mMessageAdapter = new MessageListAdapter();
			mMessageList.setAdapter(mMessageAdapter);
		} else {
			mMessageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		if (mMessagesCursor != null) mMessagesCursor.close();
		mMessagesDbAdapter.close();
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////
	//// ListView Adapter
	////////////////////////////////////////////////////////////////////

	private class MessageListAdapter extends BaseAdapter {
		/**
		 * Reuses the recycled row view when one is given, then reads the shared cursor at pos.
		 */
		public View getView(int pos, View inView, ViewGroup parent) {
			View v = inView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.messages_row, null);
			}

			mMessagesCursor.moveToPosition(pos);

			String subject = mMessagesCursor.getString(mMessagesCursor.getColumnIndex("subject"));
			String dateSent = mMessagesCursor.getString(mMessagesCursor.getColumnIndex("dateSent"));

			boolean isRead;
			// A message counts as read when dateRead is any non-empty string.
			if (mMessagesCursor.getString(mMessagesCursor.getColumnIndex("dateRead")).compareTo("") != 0) {
				isRead = true;
			} else {
				isRead = false;
			}

			boolean isReplied;
			// Only the value 1 marks a reply; any other number leaves it unreplied.
			if (mMessagesCursor.getInt(mMessagesCursor.getColumnIndex("replied")) == 1) {
				isReplied = true;
			} else {
				isReplied = false;
			}

			((TextView) v.findViewById(R.id.lbl_messageSubject)).setText(subject);
			((TextView) v.findViewById(R.id.lbl_messageDate)).setText(dateSent);

			// Icon depending on the message state
			String iconName = "mail_" + (isReplied ? "answered" : (isRead ? "read" : "new"));
			// The drawable is found by name at run time. Replied wins over read, which wins over
			// new: replied 1 gives "mail_answered", and replied 0 with an empty dateRead gives
			// "mail_new".
			int imgResource = getResources().getIdentifier(iconName, "drawable", getPackageName());
			((ImageView) v.findViewById(R.id.img_messageIcon)).setImageResource(imgResource);

			return v;
		}

		@Override
		public int getCount() {
			// Guards the time before fillData has made a cursor.
			return mMessagesCursor == null ? 0 : mMessagesCursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			// The position stands for both item and id; the click listener uses the position, not
			// these.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
