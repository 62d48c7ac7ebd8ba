/*
 * Shows the current user's workflows as a menu of buttons, one per row of the workflow adapter's
 * first-screen query, below a bar whose back action closes the activity. Tapping a button starts
 * the Workflow activity with that row's id under request code 0, and the result decides whether
 * this menu stays open.
 */
package com.lorvarix.android.mcc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.lorvarix.database.WorkflowAdapter;
import com.lorvarix.mcc.screen.BarView;
import com.lorvarix.mcc.screen.MenuButton;
import com.lorvarix.mcc.screen.MenuView;

import java.util.ArrayList;
import java.util.List;

public class WorkflowMenu extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);
        refreshMenu();
        drawBar();
    }

	private void drawBar()
	{
		BarView bar = new BarView(this);
		// Only the back action is given; the other bar slots are empty, so the bar offers no other
		// actions here.
		View.OnClickListener backTap = new View.OnClickListener(){public void onClick(View view){WorkflowMenu.this.finish();}};
		bar.Draw(backTap, null, null, null, "", null);
	}
	
	private void refreshMenu()
	{
		final List<MenuButton> buttons = new ArrayList<MenuButton>();
		final WorkflowAdapter adapt = new WorkflowAdapter(this).open();
		// The loop reads the current row before moving on, so it relies on the returned cursor
		// already sitting on its first row; a null cursor draws no menu.
		final Cursor cursor = adapt.getFirstScreens(((MCCApplication)getApplication()).getUserCode(), 0, 0, 0);
		if(cursor != null)
		{
			do
			{
				final int workflowId = cursor.getInt(cursor.getColumnIndex("workflowId"));
				// The icon column is lowercased and prefixed, so "Orders" becomes
				// "workflow_orders".
				String icon = "workflow_" + cursor.getString(cursor.getColumnIndex("icon")).toLowerCase();
				final String title = cursor.getString(cursor.getColumnIndex("title"));
				// Each Runnable captures its own row's workflowId, so every button opens its own
				// workflow even after the cursor has moved on.
				final Runnable action = new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(WorkflowMenu.this, Workflow.class);
						i.putExtra(Workflow.KEY_WORKFLOW_CURRENTID, workflowId);
				    	startActivityForResult(i, 0);
					}
				};
				buttons.add(new MenuButton(this, icon, title, action));
			}
			while (cursor.moveToNext());
			
			MenuView menu = new MenuView(this);
			menu.Draw(buttons);
			cursor.close();
		}
		// The adapter is closed whether or not the query gave a cursor.
		adapt.close();
	}
		
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	
		// Any result other than a false start from the workflow closes this menu too; only a
		// false start keeps the menu open for another choice.
		if (requestCode == 0 && resultCode != Workflow.RESULT_FALSESTART)
    		finish();
    }
}
