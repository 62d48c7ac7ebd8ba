/*
 * Holds application-wide state and runs background sync. onCreate creates the HTTP call queue,
 * starts the position watcher, registers a receiver for loader events and opens four database
 * adapters that stay open for the life of the process. StartTimerLoadingData starts a thread that
 * queues a loadAllData request every 30 seconds, carrying the last id received for each data type.
 * The receiver handles event broadcasts: it turns them into login success or error dialogs, or
 * passes the payload to allDataLoaded, which writes each data type to its table and advances the
 * saved ids. Settings and per-user ids live in private shared preferences, and the class also
 * keeps one interrupted workflow and the last navigation target.
 */
package com.lorvarix.android.mcc;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lorvarix.common.Helper;
import com.lorvarix.common.UserPositionWatcher;
import com.lorvarix.database.JobsAdapter;
import com.lorvarix.database.MenuItemAdapter;
import com.lorvarix.database.MessagesAdapter;
import com.lorvarix.database.StatusAdapter;
import com.lorvarix.database.WorkflowAdapter;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCCApplication extends Application {
	/**
	 * Set true by the receiver on an "allDataLoaded" event. While it is false, getUserCode returns
	 * 0 and the loader asks for screen rights.
	 */
	public boolean isLoggedIn;
	private InterruptedWorkflow mInterruptedWorkflow;
	private MessagesAdapter mMessagesAdapter;
	private StatusAdapter mStatusAdapter;
	private JobsAdapter mJobsAdapter;
	private WorkflowAdapter mWorkflowAdapter;
	private JSonHTTP mJSonLoader;
	private UserPositionWatcher mUserPositionWatcher;
	/**
	 * Wait dialog shown while not logged in; the receiver dismisses it on any event.
	 */
	private ProgressDialog mDialog = null;
	
	private Context mContextDataLoader; //used for pop up in the data loader
	private Thread mThreadLoop; //loading data
	
	//navigation
	private double mCurrentNavLatitude = 0;
	/**
	 * Both start at 0, and hasNavigatedToPreviousDestination treats a latitude of 0 as no
	 * destination yet.
	 */
	private double mCurrentNavLongitude = 0;
	
	public static final String PARAM_LOGIN = "paramLogin";
	public static final String PARAM_PWD = "paramPwd";
	public static final String PARAM_CODE = "paramCode";
	public static final String PARAM_UK = "paramUK";
	
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_STATUS = "status";
	public static final String PARAM_JOB = "job";
	public static final String PARAM_WORKFLOW = "workflow";
	/**
	 * Holds "1" when the job list shows only today's jobs, otherwise "0".
	 */
	public static final String PARAM_JOBTODAY = "jobToday";
		
	@Override
	public void onCreate() {
		super.onCreate();
		mJSonLoader = new JSonHTTP(getApplicationContext());
		// The watcher is started again in StartTimerLoadingData and stopped in
		// StopTimerLoadingData.
		mUserPositionWatcher = new UserPositionWatcher(getApplicationContext()).start();
		registerBroadcastReceivers();
		mStatusAdapter = new StatusAdapter(this).open();
		mMessagesAdapter = new MessagesAdapter(this).open();
		mJobsAdapter = new JobsAdapter(this).open();
		mWorkflowAdapter = new WorkflowAdapter(this).open();		
    }
	
	/**
	 * Stores the given context, which the receiver later uses for every message box it shows.
	 */
	public void StartTimerLoadingData(Context contextDataLoader) {		
		mContextDataLoader = contextDataLoader;
		
		if(!isLoggedIn){
			//pop up when not logged in
			mDialog = ProgressDialog.show(contextDataLoader, getString(R.string.generic_wait1), getString(R.string.generic_wait2));
		}
		
		// A second call while the thread runs starts no new loop. It still replaces the stored
		// context and, before login, shows another wait dialog.
		if(mThreadLoop==null){
			mThreadLoop = new Thread(mLoadAllData);
			mThreadLoop.start();
			Log.d("JSonHTTP", "Start receiving data");
			mUserPositionWatcher.start();
		}
	}
	
	public void StopTimerLoadingData() {
		if(mThreadLoop != null){
			// The interrupt ends the loop at its sleep. Clearing the field lets a later start
			// create a fresh thread.
			mThreadLoop.interrupt();
			mThreadLoop = null;	
			Log.d("JSonHTTP", "Stop receiving data");
			mUserPositionWatcher.stop();
		}
	}
	
	private Runnable mLoadAllData = new Runnable(){
		public void run(){
			while (true) {
				// Ids are read again on each round, so each request asks only for items newer than
				// those already saved; for example, a saved job id of 12 sends
				// idLastJobReceived=12. Screen rights are requested only before login.
				String selectedUrl = "mode=loadAllData&loadScreenRights="+ (isLoggedIn ? 0 : 1)+
											"&idLastStatusReceived=" + getIdLastReceived(PARAM_STATUS)+
											"&idLastMessageReceived=" + getIdLastReceived(PARAM_MESSAGE)+
											"&idLastJobReceived=" + getIdLastReceived(PARAM_JOB)+
											"&idLastWorkflowReceived=" + getIdLastReceived(PARAM_WORKFLOW);
				// Sent with priority 3, while job events and message acknowledgements use priority
				// 1.
				mJSonLoader.AddtoCallQueue(selectedUrl, 3, true, mUserPositionWatcher.getCurrentLatitude(), mUserPositionWatcher.getCurrentLongitude(), null); 
				try {
					// Waits 30 seconds between requests; an interrupt during the wait ends the
					// thread.
					Thread.sleep(30000);
				} catch (InterruptedException e) { return; }
			}
		}
	};
		
	private void registerBroadcastReceivers() {
	     // BroadcastReceiver for event notification
		 final BroadcastReceiver eventReceiver = new BroadcastReceiver() {		
				public void onReceive(Context context, Intent intent) {	
				
					// Any event closes the initial wait dialog.
					if(mDialog!= null && mDialog.isShowing()){
						mDialog.dismiss();
					}
					
			          
					Bundle bData = intent.getExtras();
					String eventType = bData.getString("eventType");
					
					// The event message names a string resource, which is looked up by name to
					// show its text. Before login, an error also stops polling.
					if(eventType.compareTo("Error")==0){
						if(!isLoggedIn){StopTimerLoadingData();}
						int messID = getResources().getIdentifier(bData.getString("eventMessage"), "string", getPackageName());
						Helper.MsgBox(mContextDataLoader, getString(R.string.err_error), getString(messID));								
					}
					
					// A failed call is reported only before login. After login it is ignored and
					// polling goes on.
					if(eventType.compareTo("FailedCall")==0){
						if(!isLoggedIn){
							StopTimerLoadingData();
							Helper.MsgBox(mContextDataLoader, getString(R.string.err_error), getString(R.string.err_connect));
						}
					}
					
					if(eventType.compareTo("allDataLoaded")==0){
						// "loginOk" is sent only on the change from logged out to logged in.
						// isLoggedIn is set before allDataLoaded, so getUserCode returns the saved
						// code rather than 0 when rows are stored.
						if(!isLoggedIn){ sendSimpleBroadcast("loginOk"); }
						isLoggedIn = true;  				
						try {
							// A JSONException is swallowed without any message, so processing
							// stops at the failing item while items already handled stay stored.
							JSONArray jarrayData = new JSONArray(bData.getString("eventMessage"));
							allDataLoaded(jarrayData);								
						} catch (JSONException e) {}
					}
				}
		};
		registerReceiver(eventReceiver, new IntentFilter("com.lorvarix.android.mcc.intent.event"));
	}	
	
	/**
	 * Each array item carries a Type and a Data value. Every type is checked on its own, and
	 * unmatched types are skipped.
	 */
	private void allDataLoaded(JSONArray jarrayData) throws JSONException{		
		for(int i=0; i<jarrayData.length(); i++){
			String dataType = ((JSONObject) jarrayData.get(i)).getString("Type");
			Object dataItem = ((JSONObject) jarrayData.get(i)).get("Data");
			
			//If there is any Status
			if(dataType.compareTo("Statuses")==0){				
				// For statuses, the user's whole table is replaced by the received list.
				setIdLastReceived(PARAM_STATUS, ((JSONObject) dataItem).getInt("IdLastReceived"));
				mStatusAdapter.deleteAllForUser(getUserCode());
				JSONArray jarray = ((JSONObject) dataItem).getJSONArray("Statuses");			
				for(int j=0; j<jarray.length(); j++){
					mStatusAdapter.insertForUser(getUserCode(), ((JSONObject) jarray.get(j)).getInt("Id"), ((JSONObject) jarray.get(j)).getString("Name"));
				}				
			}	
			
			//If there is any message
			if(dataType.compareTo("Messages")==0){
				// Unlike the other types, message Data is a bare array. Each message is stored and
				// then acknowledged with a messageReceived call.
				JSONArray jarray = (JSONArray) dataItem;
				for(int j=0; j<jarray.length(); j++){				
					mMessagesAdapter.insertForUser(getUserCode(), (JSONObject) jarray.get(j));
					String selectedUrl = "mode=messageReceived&id="+((JSONObject) jarray.get(j)).getInt("Id");
					addtoCallQueue(selectedUrl, 1);
				}
				
				// The last element's Id becomes the saved marker; for example, messages with ids
				// 5, 7 and 9 save 9.
				setIdLastReceived(PARAM_MESSAGE, ((JSONObject) jarray.get(jarray.length()-1)).getInt("Id"));
				
				//if new message warn the user
				Helper.MsgBox(mContextDataLoader,  "", getString(R.string.mess_new));
				
			} //end loading message
			
			//if there is any job
			if(dataType.compareTo("Jobs")==0){
				JSONArray jarray = ((JSONObject) dataItem).getJSONArray("Jobs");			
				for(int j=0; j<jarray.length(); j++){
					JSONObject jo = (JSONObject) jarray.get(j);
					// Deleting and then inserting replaces any job with the same id, so a job that
					// is sent again is updated instead of duplicated.
					mJobsAdapter.deleteForUser(getUserCode(), jo.getInt("Id"));
					mJobsAdapter.insertForUser(getUserCode(), jo);
					//report the 'received' event of the job
					sendJobEvent(jo.getInt("Id"), JobsAdapter.STATUS_RECEIVED_CODE, JobsAdapter.STATUS_RECEIVED);
				}
				setIdLastReceived(PARAM_JOB, ((JSONObject) dataItem).getInt("IdLastReceived"));
				
				//if new job warn the user
				Helper.MsgBox(mContextDataLoader,  "", getString(R.string.job_new));
			} //end loading job   
			
			//workflow
			if(dataType.compareTo("Workflow")==0){
				setIdLastReceived(PARAM_WORKFLOW, ((JSONObject) dataItem).getInt("IdLastReceived"));
				// Workflow screens are replaced as a whole for the user.
				mWorkflowAdapter.deleteAllForUser(getUserCode());
				JSONArray jarray = ((JSONObject) dataItem).getJSONArray("Screens");	
				for(int j=0; j<jarray.length(); j++){
					mWorkflowAdapter.insertForUser(getUserCode(),jarray.getJSONObject(j));
				}				
			}		
			
			if(dataType.compareTo("Screens")==0){
				// Opened and closed on each use, unlike the four adapters kept open from onCreate.
				MenuItemAdapter menuItemAdapter = new MenuItemAdapter(this).open();
				menuItemAdapter.insertForUser(getUserCode(),(JSONObject)dataItem);
				menuItemAdapter.close();		
			}	
		}//end of foreach data type
		
		// Listeners get "dataRefreshed" only when the payload had at least one item.
		if(jarrayData.length()>0){
			sendSimpleBroadcast("dataRefreshed");
		}
	}
	     	
	private void sendSimpleBroadcast(String eventType){
		Intent intent = new Intent();
		// For example, "loginOk" becomes the action "com.lorvarix.android.mcc.intent.loginOk".
		intent.setAction("com.lorvarix.android.mcc.intent." + eventType);		
		getApplicationContext().sendBroadcast(intent);
	}
	
		
   private static final String MY_PREFERENCES = "LorvarixMCCParameters";
   
	/**
	 * All values are stored as strings, and callers parse the numbers.
	 */
	public String getSavedParameters(String paramName, String defValue){
    	SharedPreferences pref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
    	return pref.getString(paramName, defValue);
	}

	public void saveParameters(String paramName, String paramValue){
		SharedPreferences pref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
    	editor.putString(paramName, paramValue);
    	// commit writes the change synchronously before returning.
    	editor.commit();
	}
	
	public void setIdLastReceived(String type, int lastReceived){
		// The key joins the type and the saved user code; for example, "job" and user 42 give
		// "job_42", so each user on the device keeps separate markers.
		saveParameters(type +"_" + getSavedParameters(PARAM_CODE,""), Integer.toString(lastReceived));
	}
	
	public int getIdLastReceived(String type){
		// Returns 0 when nothing is saved, which asks the server for everything.
		return Integer.parseInt(getSavedParameters(type +"_" + getSavedParameters(PARAM_CODE,""), "0"));
	}
	
	public int getLastSessionUserCode() {		
		return Integer.parseInt(getSavedParameters(PARAM_CODE, "0"));
	}
	
	public int getUserCode() {	
		// Returns 0 before login even when a code is saved, whereas getLastSessionUserCode returns
		// the saved code either way.
		return isLoggedIn ? Integer.parseInt(getSavedParameters(PARAM_CODE, "0")) : 0;	
	}
		
	//jobevent
	public void sendJobEvent(int jobId, int jobStatusId, String jobStatusName) {
		// The status name is URL-encoded because it goes into a query string; the numeric values
		// need no encoding.
		String selectedUrl = "mode=insertJobEvent&idJob=" + jobId	+
    							"&eventCode=" + jobStatusId +
    							"&eventName=" + URLEncoder.encode(jobStatusName);
		
		//position included
		mJSonLoader.AddtoCallQueue(selectedUrl, 1, false, mUserPositionWatcher.getCurrentLatitude(), mUserPositionWatcher.getCurrentLongitude(), null);
	}
	
	public void addtoCallQueue(String selectedUrl, int priority) {
		mJSonLoader.AddtoCallQueue(selectedUrl, priority, false, mUserPositionWatcher.getCurrentLatitude(), mUserPositionWatcher.getCurrentLongitude(), null);
	}
	
	public void addtoCallQueueWithImage(String selectedUrl, int priority, byte[] bJPGimage) {
		mJSonLoader.AddtoCallQueue(selectedUrl, priority, false, mUserPositionWatcher.getCurrentLatitude(), mUserPositionWatcher.getCurrentLongitude(), bJPGimage);
	}
	
	public boolean userHasStatuses() {
		return mStatusAdapter.userHasStatuses(getUserCode());
	}
	
	public boolean userHasMessages() {
		return mMessagesAdapter.userHasMessages(getUserCode());
	}
	
	public boolean userHasNewMessages() {
		return mMessagesAdapter.userHasUnreadMessages(getUserCode());
	}
	
	public boolean userHasJobs() {
		return mJobsAdapter.userHasJobs(getUserCode());
	}
	
	public boolean userHasNewJobs() {
		return mJobsAdapter.userHasNewJobs(getUserCode());
	}
	
	public boolean userHasWorkflows() {
		return mWorkflowAdapter.userHasWorkflows(getUserCode());
	}
	public Cursor getWorkflowsOnMainScreen() {	
		return mWorkflowAdapter.getFirstScreens(getUserCode(), 0, 4, 4);
	}	
	
	/**
	 * Snapshot of a workflow left partway through: the current and first screen ids, the job id
	 * and the collected data. Only one is held at a time; each save replaces it and reset clears
	 * it.
	 */
	public class InterruptedWorkflow{
		public int currentScreenId;
		public int firstScreenId;
		public int jobId;	
		public List<Workflow.dataToTransfer> dataToTransfer;							
	}
	public void saveInterruptedWorkflow(int currentScreenId, int firstScreenId, int jobId, List<Workflow.dataToTransfer> dataToTransfer){
		mInterruptedWorkflow = new InterruptedWorkflow();
		mInterruptedWorkflow.currentScreenId = currentScreenId;
		mInterruptedWorkflow.firstScreenId = firstScreenId;
		mInterruptedWorkflow.jobId = jobId;
		mInterruptedWorkflow.dataToTransfer = dataToTransfer;
	}
	
	public void resetInterruptedWorkflow(){
		mInterruptedWorkflow = null;
	}
	
	public InterruptedWorkflow getInterruptedWorkflow(){
		return mInterruptedWorkflow;
	}
	
	//navigation
	public boolean hasNavigatedToPreviousDestination(){
		// A destination at latitude 0 counts as no earlier destination.
		return mCurrentNavLatitude != 0;
	}
	
	public void startNav(Context context, double destinationLatitude, double destinationLongitude) {
		mCurrentNavLatitude = destinationLatitude;
		mCurrentNavLongitude = destinationLongitude;
		
		reStartLastNav(context);
	    
	}
	public void reStartLastNav(Context context){	
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
	              Uri.parse("google.navigation:q="+ mCurrentNavLatitude +","+ mCurrentNavLongitude + ""));
	      context.startActivity(i);	  
	}
}
