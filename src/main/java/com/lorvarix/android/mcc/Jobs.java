/*
 * Shows the logged-in user's jobs in a list whose rows are read on demand from a database cursor
 * by an inner adapter. onCreate opens the jobs database adapter, wires the row click handler and
 * the top bar, then calls fillData, which reopens the cursor using the saved "today only" flag and
 * refreshes the list. Tapping a row highlights it and opens JobView for a result. On return the
 * activity either finishes or clears the highlights and reloads. The bar's options dialog can
 * delete finished jobs or toggle the today flag, and both actions end in fillData. The cursor and
 * the database adapter are closed in onDestroy.
 */
package com.lorvarix.android.mcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvarix.database.JobsAdapter;
import com.lorvarix.mcc.screen.BarView;

public class Jobs extends Activity {
	private JobsAdapter mJobsDbAdapter;	
	private Cursor mJobsCursor;
	private JobListAdapter mJobAdapter;
	private ListView mJobList;
	
	/**
	 * A child activity can return this result code to close the list as well; any other result
	 * code reloads the list.
	 */
	public static final int RESULT_CLOSEJOB = 100;	
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list);
        // Opened before fillData runs because fillData queries through it; it stays open until
        // onDestroy.
        mJobsDbAdapter = new JobsAdapter(this).open(); 

        mJobList = (ListView)findViewById(R.id.lst_list);
        mJobList.setOnItemClickListener(mListItemClick);
        drawBar(); 
        // Must come after mJobList is looked up, since fillData sets the adapter on it.
        fillData();
    }
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,  Intent data) {
		super.onActivityResult( requestCode,  resultCode,  data);
		if(resultCode == RESULT_CLOSEJOB){
			finish();
		}else{
			// Only the visible rows exist as child views, so this loop clears the highlight set in
			// mListItemClick before reloading.
			for(int i=0; i < mJobList.getChildCount(); i++){
				mJobList.getChildAt(i).setBackgroundColor(Color.WHITE);
			}
			fillData();
		}
	}
	
	
	private void drawBar() {
		BarView bar = new BarView(this);
    	OnClickListener backTap =  new OnClickListener() {   			
			public void onClick(View v) {finish();}
	    };
	    OnClickListener barTap = new OnClickListener() {			
    			public void onClick(View v) {
    				// The flag is stored as the string "1" or "0", and a missing value counts as
    				// "0" (all jobs). Here it only picks the label of the second option: with
    				// today-only on, the option offers all jobs; otherwise it offers today's jobs.
    				boolean todaysJobs = ((MCCApplication)getApplication()).getSavedParameters(MCCApplication.PARAM_JOBTODAY, "0").compareTo("1") == 0;
    				Builder builder = new AlertDialog.Builder(Jobs.this)
				        .setTitle(R.string.job_options)
				        .setItems(new CharSequence[]{
				        		getString(R.string.job_delete), 
				        		getString(todaysJobs ? R.string.job_all: R.string.job_today),
				        		getString(R.string.generic_cancel)
				        	}, new DialogInterface.OnClickListener() {
				                // which is the item index: 0 deletes and 1 toggles the filter.
				                // Index 2 (cancel) matches neither, so it only closes the dialog.
				                public void onClick(DialogInterface dialog, int which) {			                	 
				                	 if(which==0){
				                		 deleteFinishedJob();
				                	 }
				                	 if(which==1){
				                		 // Re-reads the flag at click time and stores its
				                		 // opposite, so "1" becomes "0" and "0" becomes "1".
				                		 boolean todaysJobs = ((MCCApplication)getApplication()).getSavedParameters(MCCApplication.PARAM_JOBTODAY, "0").compareTo("1") == 0;
				                		 ((MCCApplication)getApplication()).saveParameters(MCCApplication.PARAM_JOBTODAY, todaysJobs ? "0" : "1");
				                		 fillData();
				                	 }
				                	
				                }
				            });
				    Dialog dial = builder.create();
					dial.show();    			
    			}
    		};    		
	    // The back tap finishes the activity, and the options label with its tap listener opens
	    // the options dialog.
	    bar.Draw( backTap, null, null, null , getString(R.string.job_options),barTap);
	}
	
	private void deleteFinishedJob() {
		 new AlertDialog.Builder(this)
	      .setIcon(android.R.drawable.ic_dialog_alert)
	      .setMessage(R.string.job_deleteConf)
	      .setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int which) {
					// Deletes only after the user confirms, is limited to the current user code,
					// and reloads the list right after.
					mJobsDbAdapter.deleteFinishedForUser(((MCCApplication)getApplication()).getUserCode());
					fillData();
				}
			})
	      .setNegativeButton(R.string.generic_no, null)
	      .show();  
	}
	
	public void fillData() {		
		boolean todaysJobs = ((MCCApplication)getApplication()).getSavedParameters(MCCApplication.PARAM_JOBTODAY, "0").compareTo("1") == 0;
		// Closes the previous cursor before it is replaced, so repeated refreshes do not leave old
		// cursors open.
		if (mJobsCursor != null) mJobsCursor.close();
		mJobsCursor = mJobsDbAdapter.fetchAllForUser(((MCCApplication)getApplication()).getUserCode(),todaysJobs);
        // The adapter is created once. Later refreshes only notify it, because getView and
        // getCount read mJobsCursor directly, and that field now holds the new query.
        if(mJobAdapter == null){
        	mJobAdapter = new JobListAdapter();
        	mJobList.setAdapter(mJobAdapter);
        }else{
        	mJobAdapter.notifyDataSetChanged();
        }
    }	
    
    /**
     * Holds no data of its own: each call reads the activity's current mJobsCursor by position, so
     * it must be notified whenever fillData swaps the cursor.
     */
    private class JobListAdapter extends  BaseAdapter  { 
        public View getView(int pos, View inView, ViewGroup parent) { 
        	View v = inView;
        	// Reuses a recycled row view when one is passed in and inflates a new row only when
        	// none is given.
        	if (v == null) {                  
        		v = ((LayoutInflater)Jobs.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        			.inflate(R.layout.jobs_row, null);
        	}
        	mJobsCursor.moveToPosition(pos); 
        	String date = mJobsCursor.getString(mJobsCursor.getColumnIndex("dateStart"));
        	String description = mJobsCursor.getString(mJobsCursor.getColumnIndex("description"));
        	String address = mJobsCursor.getString(mJobsCursor.getColumnIndex("address"));
        	// Builds a drawable name from the status column; for example, status "2" gives
        	// "job_2".
        	String imgName = "job_" + mJobsCursor.getString(mJobsCursor.getColumnIndex("status"));
        	
        	((TextView) v.findViewById(R.id.lbl_jobDate)).setText(getString(R.string.job_dateTime) + " " + date);
        	((TextView) v.findViewById(R.id.lbl_jobDescription)).setText(getString(R.string.job_description) + " " + description); 
        	((TextView) v.findViewById(R.id.lbl_jobAddress)).setText(getString(R.string.job_address) + " " + address);
        	
          	// Looks the drawable up by that name at run time; getIdentifier returns 0 when no
          	// drawable has that name.
          	int iconResourceId = getResources().getIdentifier(imgName, "drawable", getPackageName());
          	((ImageView) v.findViewById(R.id.img_jobIcon)).setImageResource(iconResourceId);
        	
        	return v; 
        } 
        public int getCount() {return (mJobsCursor == null ? 0 : mJobsCursor.getCount());} 
        /**
         * Item and id are just the position; the click handler reads the real job id from the
         * cursor.
         */
        public Object getItem(int pos) {return pos;} 
        public long getItemId(int pos) {return pos;}
	} 
    
    private  AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() { 
    	public void  onItemClick(AdapterView<?> lv, View v, int pos, long id) {
    				
			// Highlights the tapped row, and onActivityResult turns rows white again.
			v.setBackgroundColor(0xffB5B5E5);
			
    		mJobsCursor.moveToPosition(pos);
    		Intent myIntent = new Intent(Jobs.this, JobView.class);
    		myIntent.putExtra("jobId", mJobsCursor.getInt(mJobsCursor.getColumnIndex("jobId"))); 
    		// Uses request code 0; the returned result code is handled in onActivityResult.
    		startActivityForResult(myIntent, 0);
    	} 
    }; 
    
    @Override
    public void onDestroy() {
    	// Closes the cursor before the database adapter that produced it.
    	if (mJobsCursor != null) mJobsCursor.close();
    	mJobsDbAdapter.close();
    	super.onDestroy();
    }  

}
