package com.lorvarix.android.mcc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.lorvarix.database.StatusAdapter;
import com.lorvarix.mcc.screen.BarView;

/**
 * Lets the user pick a status. The choice is queued for the server and returned to the caller as
 * the "status" extra with RESULT_OK.
 */
public class Status extends Activity {
	private StatusAdapter mStatusAdapter;
	private Cursor mStatusCursor;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.status);

		mStatusAdapter = new StatusAdapter(this).open();
		fillData();

		BarView bar = new BarView(this);
		View.OnClickListener backTap = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		bar.Draw(backTap, null, null, null, "", null);
	}

	private AdapterView.OnItemClickListener mStatusSelect = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			v.setBackgroundColor(0xffb5b5e5);

			// The list adapter is bound to this cursor, so the clicked position is a row in it.
			Cursor c = mStatusCursor;
			c.moveToPosition(position);

			((MCCApplication) getApplication()).addtoCallQueue("mode=updateStatus&id=" + c.getInt(c.getColumnIndexOrThrow("statusId")), 1);

			Bundle bundle = new Bundle();
			bundle.putString("status", c.getString(c.getColumnIndexOrThrow("status")));
			Intent intent = new Intent();
			intent.putExtras(bundle);

			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private void fillData() {
		mStatusCursor = mStatusAdapter.fetchAllForUser(((MCCApplication) getApplication()).getUserCode());
		// The activity manages this cursor's lifecycle; onDestroy closes only the database
		// adapter.
		startManagingCursor(mStatusCursor);

		// Create an array to specify the fields we want to display in the list (only the status)
		String[] from = new String[] { "status" };

		// and an array of the fields we want to bind those fields to (in this case just text)
		int[] to = new int[] { R.id.txt_status };

		// Now create a simple cursor adapter and set it to display
		SimpleCursorAdapter statusList = new SimpleCursorAdapter(this, R.layout.status_row, mStatusCursor, from, to);
		((ListView) findViewById(R.id.lst_status)).setAdapter(statusList);
		((ListView) findViewById(R.id.lst_status)).setOnItemClickListener(mStatusSelect);
	}

	@Override
	public void onDestroy() {
		mStatusAdapter.close();
		super.onDestroy();
	}
}
