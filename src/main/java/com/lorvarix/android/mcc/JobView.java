/*
 * Shows one job's details as HTML in a WebView, with a bar whose right button depends on the job's
 * status and on whether its type has accept or reject workflows. Opening a job whose status is new
 * marks it read locally and reports the change. A read job gets a button to JobAction. An accepted
 * or rejected job with a matching workflow gets a button that reopens that workflow. When a child
 * activity reports the job closed or interrupted, this screen returns CLOSEJOB and finishes; any
 * other result redraws it from fresh data.
 */
package com.lorvarix.android.mcc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lorvarix.database.JobsAdapter;
import com.lorvarix.database.WorkflowAdapter;
import com.lorvarix.mcc.screen.BarView;

public class JobView extends Activity {
	private JobsAdapter mJobsDbAdapter;
	/**
	 * Replaced on every displayJobDetail and closed in onDestroy.
	 */
	private Cursor mJobCursor;
	/**
	 * Created once and reused when drawBar runs again after a child activity returns.
	 */
	private BarView mBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.html_viewer);

		mJobsDbAdapter = new JobsAdapter(this).open();
                
        displayJobDetail();
        drawBar();
	}

	private void displayJobDetail () {
		Bundle b = getIntent().getExtras();
		int jobId = b.getInt("jobId");
		int customer = ((MCCApplication)getApplication()).getUserCode();
		
		// The earlier cursor is closed when the details are shown again after a child activity.
		if (mJobCursor != null) mJobCursor.close();
		mJobCursor = mJobsDbAdapter.fetchForUser(customer, jobId);

		// Maps the stored status to a string resource by name; for example, status "read" looks up
		// job.status_read.
		int resid = getResources().getIdentifier("job.status_" + mJobCursor.getString(mJobCursor.getColumnIndex("status")), "string", getPackageName()); 
		
		String html = "<html><body style=\"font-size:14px\">" +
				"<b>" + getString(R.string.job_dateTime) + " </b>" + mJobCursor.getString(mJobCursor.getColumnIndex("dateStart")) + "&nbsp;&nbsp;" +
				"<b>" + getString(R.string.job_ref) + " </b>" + mJobCursor.getString(mJobCursor.getColumnIndex("jobId")) + "<br>" +
				"<b>" + getString(R.string.job_type) + " </b>" + mJobCursor.getString(mJobCursor.getColumnIndex("type")) + "<br>" +
				"<b>" + getString(R.string.job_description) + " </b>" + mJobCursor.getString(mJobCursor.getColumnIndex("description")) + "<br>" +
				"<b>" + getString(R.string.job_address) + " </b>" + mJobCursor.getString(mJobCursor.getColumnIndex("address")) + "<br>" +
				"<b>" + getString(R.string.job_company) + " </b>" + mJobCursor.getString(mJobCursor.getColumnIndex("company")) + "<br>" +
				"<b>" + getString(R.string.job_contact) + " </b>" + mJobCursor.getString(mJobCursor.getColumnIndex("contact")) + " "+ mJobCursor.getString(mJobCursor.getColumnIndex("tel")) + " " + mJobCursor.getString(mJobCursor.getColumnIndex("email")) + "<br>" +
				"<b>" + getString(R.string.job_status) + " </b>" + getString(resid) +
				"</body></html>";
		
		WebView w = (WebView)findViewById(R.id.lbl_htmlContent);
		w.loadData(html, "text/html", "utf-8");
		
		// Only a new job changes status. The requery and moveToFirst let drawBar, which runs next
		// in onCreate, see "read" and offer the confirm button.
		if (mJobCursor.getString(mJobCursor.getColumnIndex("status")).compareTo(JobsAdapter.STATUS_NEW) == 0) {
			mJobsDbAdapter.updateStatus(customer, jobId, JobsAdapter.STATUS_READ);
			mJobCursor.requery();
			mJobCursor.moveToFirst();
			((MCCApplication)getApplication()).sendJobEvent(jobId, JobsAdapter.STATUS_READ_CODE, JobsAdapter.STATUS_READ);
		}
	}
	
	/**
	 * Opens JobAction for this job; its result arrives in onActivityResult.
	 */
	View.OnClickListener mConfirmTap = new View.OnClickListener() {
		public void onClick(View v) {						
			Intent intent = new Intent(JobView.this, JobAction.class);
			intent.putExtra("jobId", mJobCursor.getInt(mJobCursor.getColumnIndex("jobId")));
			
			startActivityForResult(intent, 0);
		}
	};
	View.OnClickListener mReopenJobWorkflow = new View.OnClickListener() {
		public void onClick(View v) {
			int customer = ((MCCApplication)getApplication()).getUserCode();
			
			WorkflowAdapter wa = new WorkflowAdapter(JobView.this).open();
			Cursor w;
			
			// Accepted jobs reopen the (0, 0) accept workflow; any other status uses the (1, 3)
			// reject lookup. drawBar offers this button only when the matching workflow was found.
			if (mJobCursor.getString(mJobCursor.getColumnIndex("status")).compareTo("accepted")==0) {
				w = wa.getFirstScreens(customer, mJobCursor.getInt(mJobCursor.getColumnIndex("typeId")), 0, 0);
			} else {
				w = wa.getFirstScreens(customer, mJobCursor.getInt(mJobCursor.getColumnIndex("typeId")), 1, 3);
			}
			
			Intent intent = new Intent(JobView.this, Workflow.class);
			// The workflow id is read before the cursor is closed.
			intent.putExtra(Workflow.KEY_WORKFLOW_CURRENTID, w.getInt(w.getColumnIndex("workflowId")));
			w.close();
			wa.close();
			intent.putExtra("jobId", mJobCursor.getInt(mJobCursor.getColumnIndex("jobId")));
			
			startActivityForResult(intent, 0);
		}
	};
	
	private void drawBar() {
		if (mBar == null) {
			mBar = new BarView(this);
		}

		// Back button action
		View.OnClickListener backTap = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		
		/* Check if we need to add a menu on the right */
		String status = mJobCursor.getString(mJobCursor.getColumnIndex("status"));
		
		int customer = ((MCCApplication)getApplication()).getUserCode();
		
		// Both lookups are needed only to know whether each workflow exists; a cursor is closed
		// only when it is non-null.
		WorkflowAdapter wa = new WorkflowAdapter(this).open();
		Cursor acceptWorkflow = wa.getFirstScreens(customer, mJobCursor.getInt(mJobCursor.getColumnIndex("typeId")), 0, 0);
		Cursor rejectWorkflow = wa.getFirstScreens(customer, mJobCursor.getInt(mJobCursor.getColumnIndex("typeId")), 1, 3);
		boolean hasAcceptWorkflow = acceptWorkflow != null;
		boolean hasRejectWorkflow = rejectWorkflow != null;
		if (hasAcceptWorkflow) acceptWorkflow.close();
		if (hasRejectWorkflow) rejectWorkflow.close();
		wa.close();
		
		View.OnClickListener rightButton = null;
		
		// "read" always gets the confirm button. Accepted or rejected jobs get the reopen button
		// only with a matching workflow. Any other status, such as "ended", leaves the right slot
		// empty.
		if (status.compareTo("read")==0) {
			rightButton = mConfirmTap;
		} else
		if ((status.compareTo("accepted")==0 && hasAcceptWorkflow) ||
			(status.compareTo("rejected")==0 && hasRejectWorkflow)) {
			rightButton = mReopenJobWorkflow;
		}
		
		mBar.Draw(backTap, null, rightButton, null, "", null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // CLOSEJOB comes from JobAction and INTERRUPTED from Workflow; either one is passed up as
	    // CLOSEJOB so the caller can close the job.
	    if (resultCode == Jobs.RESULT_CLOSEJOB || resultCode == Workflow.RESULT_INTERRUPTED) {
	    	setResult(Jobs.RESULT_CLOSEJOB);
	    	finish();
	    } else {
	    	// Other results may still have changed the status, so the details and the bar are
	    	// rebuilt from a fresh cursor.
	    	displayJobDetail();
			drawBar();
	    }
	}
	
	@Override
	public void onDestroy() {
		// Assumes displayJobDetail opened the cursor during onCreate.
		mJobCursor.close();
		mJobsDbAdapter.close();
		super.onDestroy();
	}
}
