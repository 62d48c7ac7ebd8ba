/*
 * Offers the actions for one job, loaded from the local jobs table by the jobId extra and the user
 * code. Map and navigate buttons appear only when the job has a non-zero latitude, and call
 * appears only when it has a phone number. Accepting or rejecting first looks up the first
 * workflow screen for the job's type. If none exists, a yes/no dialog changes the status and
 * closes the screen. Otherwise the status is changed at once and the workflow is started for a
 * result, which decides what this activity returns. The runnables share mJobCursor, which stays
 * open until onDestroy.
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

import com.lorvarix.database.JobsAdapter;
import com.lorvarix.database.WorkflowAdapter;
import com.lorvarix.mcc.screen.BarView;
import com.lorvarix.mcc.screen.MenuButton;
import com.lorvarix.mcc.screen.MenuView;

import java.util.ArrayList;
import java.util.List;

public class JobAction extends Activity {
	private JobsAdapter mJobDbAdapter;
	/**
	 * Opened in refreshMenu and read by every button action, so it must stay open until onDestroy
	 * closes it.
	 */
	private Cursor mJobCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);

		// Kept open for the whole activity and closed in onDestroy after the cursor.
		mJobDbAdapter = new JobsAdapter(this).open();
                
        refreshMenu();
        drawBar();
	}

    private void drawBar() {
		BarView bar = new BarView(this);

		// Back button action
		View.OnClickListener backTap = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		// Only the back slot gets a listener; the other slots are null and the title is empty.
		bar.Draw(backTap, null, null, null, "", null);
    }

    private void refreshMenu()
	{
		List<MenuButton> buttons = new ArrayList<MenuButton>();
		
		Bundle b = getIntent().getExtras();
		// Expects the caller to put a jobId extra, as JobView does.
		int jobId = b.getInt("jobId");
		int customer = ((MCCApplication)getApplication()).getUserCode();
		
		mJobCursor = mJobDbAdapter.fetchForUser(customer, jobId);
		
		double lat = mJobCursor.getDouble(mJobCursor.getColumnIndex("lat"));
		String tel = mJobCursor.getString(mJobCursor.getColumnIndex("tel"));
				
		// A latitude of exactly 0 counts as no location; for example, lat 0 leaves only accept,
		// reject and possibly call.
		if (lat != 0)
		{	
			buttons.add(new MenuButton(JobAction.this, "bt_map_around", this.getString(R.string.mess_map), "", mShowMap));
			buttons.add(new MenuButton(JobAction.this, "bt_acceptroute", this.getString(R.string.job_acceptNav), "", mNavigate));
		}
		buttons.add(new MenuButton(this, "bt_accept", this.getString(R.string.job_accept), "", mAcceptJob));
		buttons.add(new MenuButton(JobAction.this, "bt_reject", this.getString(R.string.job_refuse), "", mRejectJob));

		if (tel.compareTo("") != 0)
		{		
			buttons.add(new MenuButton(this, "bt_phone_entreprise", this.getString(R.string.job_call), "", mRing));
		}
		
		MenuView menu = new MenuView(this);
		menu.Draw(buttons);
	}
	
	private Runnable mRejectJob = new Runnable() {
		public void run() {
			WorkflowAdapter wa = new WorkflowAdapter(JobAction.this).open();
			// Reject uses the (1, 3) lookup, the same one JobView uses to reopen a rejected job; a
			// null cursor means no reject workflow for this job type.
			Cursor w = wa.getFirstScreens(((MCCApplication)getApplication()).getUserCode(),
					mJobCursor.getInt(mJobCursor.getColumnIndex("typeId")), 1, 3);
			if (w == null) {
		        new AlertDialog.Builder(JobAction.this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.job_refuseConf).setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// With no workflow, the status changes only if the user confirms; "no"
		            	// leaves the job untouched and stays on this screen.
		            	changeJobStatus(JobsAdapter.STATUS_REJECTED_CODE, JobsAdapter.STATUS_REJECTED);
		       			finish();
		            }
		        }).setNegativeButton(R.string.generic_no, null).show();
			} else {
				// The rejection is recorded before the workflow starts, so it stands whatever the
				// workflow later returns.
				changeJobStatus(JobsAdapter.STATUS_REJECTED_CODE, JobsAdapter.STATUS_REJECTED);
				openJobWorkflow(w.getInt(w.getColumnIndex("workflowId")));
				w.close();
			}
			wa.close();
		}
	};
	private Runnable mAcceptJob = new Runnable() {
		public void run() {
			acceptJob(false);
		}
	};

	/**
	 * Writes the new status name to the local jobs table for this user, then reports both code and
	 * name through the application.
	 */
	private void changeJobStatus(int statusCode, String statusName) {
		int id = mJobCursor.getInt(mJobCursor.getColumnIndex("jobId"));
		mJobDbAdapter.updateStatus(((MCCApplication)getApplication()).getUserCode(), id, statusName);

		((MCCApplication)getApplication()).sendJobEvent(id, statusCode, statusName);
	}
	
	private void openJobWorkflow(int id) {
		Intent intent = new Intent(JobAction.this, Workflow.class);
		intent.putExtra(Workflow.KEY_WORKFLOW_CURRENTID, id);
		intent.putExtra("jobId", mJobCursor.getInt(mJobCursor.getColumnIndex("jobId")));

		// Request code 0 is the one onActivityResult checks.
		startActivityForResult(intent, 0);
	}
	
	private Runnable mShowMap = new Runnable() {
		public void run() {
			double lat = mJobCursor.getDouble(mJobCursor.getColumnIndex("lat"));
			double lng = mJobCursor.getDouble(mJobCursor.getColumnIndex("lon"));
			
			Intent intentMap = new Intent(JobAction.this, Map.class);
			// The job's lon column is passed as the "Lon" extra.
			intentMap.putExtra("Lat", lat);
			intentMap.putExtra("Lon", lng);
			intentMap.putExtra("Name", getString(R.string.job_location));
		
			startActivity(intentMap);
		}
	};
	private Runnable mNavigate = new Runnable() {
		public void run() {
			acceptJob(true);
		}
	};
	
	private void startNavigation()
	{
		double lat = mJobCursor.getDouble(mJobCursor.getColumnIndex("lat"));
		double lon = mJobCursor.getDouble(mJobCursor.getColumnIndex("lon"));
		
		((MCCApplication)getApplication()).startNav(this, lat, lon);
	}

	private Runnable mRing = new Runnable() {
		public void run() {
			String phoneNumber = mJobCursor.getString(mJobCursor.getColumnIndex("tel"));
			
			// ACTION_CALL dials straight away instead of opening the dialer, which requires the
			// CALL_PHONE permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(callIntent);
		}
	};

	/**
	 * startNav is true for the accept-and-navigate button. With no accept workflow, confirming
	 * sends the accepted then the ended status, in that order, so the job is closed without
	 * further steps.
	 */
	private void acceptJob(final boolean startNav)
	{
		WorkflowAdapter wa = new WorkflowAdapter(JobAction.this).open();
		final Cursor w = wa.getFirstScreens(((MCCApplication)getApplication()).getUserCode(),
				mJobCursor.getInt(mJobCursor.getColumnIndex("typeId")), 0, 0);
		if (w == null) {
	        new AlertDialog.Builder(JobAction.this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.job_acceptConf).setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		changeJobStatus(JobsAdapter.STATUS_ACCEPTED_CODE, JobsAdapter.STATUS_ACCEPTED);
	            		changeJobStatus(JobsAdapter.STATUS_ENDED_CODE, JobsAdapter.STATUS_ENDED);
	            		if (startNav) {
	            			startNavigation();
			            }
		       			finish();
	            	}
	            }).setNegativeButton(R.string.generic_no, null).show();
		} else {
			// With a workflow, the job is marked accepted and the workflow screen opens. When
			// startNav is set, navigation is started right after it.
			changeJobStatus(JobsAdapter.STATUS_ACCEPTED_CODE, JobsAdapter.STATUS_ACCEPTED);
			openJobWorkflow(w.getInt(w.getColumnIndex("workflowId")));
			w.close();
			if (startNav) {
    			startNavigation();
            }
		}		
		wa.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // A FALSESTART result returns no CLOSEJOB, so JobView redraws the job instead of closing;
	    // this screen finishes in every case.
	    if (requestCode == 0 && resultCode != Workflow.RESULT_FALSESTART) {
	    	setResult(Jobs.RESULT_CLOSEJOB);
	    }
    	finish();
	}
	
	@Override
	public void onDestroy() {
		// Assumes refreshMenu set the cursor during onCreate.
		mJobCursor.close();
		mJobDbAdapter.close();
		super.onDestroy();
	}
}
