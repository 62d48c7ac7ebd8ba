/*
 * Builds the home screen as a list of menu buttons and rebuilds it through refreshMenu whenever
 * login, a data-refresh broadcast or a status result changes what should be shown. The three
 * broadcast receivers registered in onCreate and unregistered in onDestroy drive these rebuilds
 * and the C2DM token flow. Each button's click behaviour is one of the Runnable fields, and a null
 * action is passed when the user has nothing under that item. After a login broadcast,
 * registerC2DM asks the C2DM service for a token, and the registration broadcast brings the token
 * or an error back to handleRegistration, which queues the token for upload through the
 * application's call queue.
 */
package com.lorvarix.android.mcc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;

import com.lorvarix.common.Helper;
import com.lorvarix.database.MenuItemAdapter;
import com.lorvarix.mcc.screen.LoginView;
import com.lorvarix.mcc.screen.MenuButton;
import com.lorvarix.mcc.screen.MenuView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MainMenu extends Activity {
	/**
	 * Request code for the Status screen, matched in onActivityResult to pick up the chosen
	 * status.
	 */
	public static final int ACTIVITY_STATUS = 0;

	/**
	 * Status text shown under the status button, set from the Status screen's result in angle
	 * brackets; it starts empty, so the button has no subtitle until a status is chosen.
	 */
	private String mCurrentStatus = "";
	private LoginView mLoginView;
    private MenuView mMenuView;
	private BroadcastReceiver mReceiveLoginOK, mReceiveDataRefresh, mReceiveC2DMRegistration;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.empty);

		// The menu is drawn before mLoginView exists, but the login Runnable only uses mLoginView
		// when a button is pressed, and it is assigned on the next line.
		refreshMenu();				
		mLoginView = new LoginView(this);

		// register listeners for event broadcasts
		registerBroadcastReceivers();

		// start data refresh service if already logged in
		if (((MCCApplication) getApplication()).getLastSessionUserCode() != 0) {
			((MCCApplication) getApplication()).StartTimerLoadingData(this);
		}
	}

	
	// register listeners for broadcast events
	private void registerBroadcastReceivers() {
		// logged in
		mReceiveLoginOK = new BroadcastReceiver() {
			// Order matters: the login view is hidden first, the menu is rebuilt so the logout
			// button and user-specific items appear, and only then is a push token requested for
			// the now-known user.
			@Override
			public void onReceive(Context context, Intent intent) {
				mLoginView.Hide();
				refreshMenu();				
				registerC2DM();
			}
		};
		registerReceiver(mReceiveLoginOK, new IntentFilter(
				"com.lorvarix.android.mcc.intent.loginOk"));

		// data refreshed
		mReceiveDataRefresh = new BroadcastReceiver() {
			// Fired after background data loading, so flags such as new jobs or messages show up
			// on the buttons.
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshMenu();
			}
		};
		registerReceiver(mReceiveDataRefresh, new IntentFilter(
				"com.lorvarix.android.mcc.intent.dataRefreshed"));

		// registered for C2DM
		mReceiveC2DMRegistration = new BroadcastReceiver() {
			// Receives the reply to the C2DM REGISTER request sent in registerC2DM.
			@Override
			public void onReceive(Context context, Intent intent) {
				handleRegistration(context, intent);
			}
		};
		registerReceiver(mReceiveC2DMRegistration, new IntentFilter(
				"com.lorvarix.android.mcc.intent.C2DM.register"));

	}

	@Override
	protected void onDestroy() {
		// All three receivers are registered in onCreate, so each field is set here and every
		// registration is released when the activity goes away.
		unregisterReceiver(mReceiveLoginOK);
		unregisterReceiver(mReceiveDataRefresh);
		unregisterReceiver(mReceiveC2DMRegistration);
		super.onDestroy();
	}
	
	
	// login menu options
	private Runnable mLoginAction = new Runnable() {
		public void run() {		
			// The same Runnable toggles login state: on logout the flag is cleared and the timer
			// stopped before refreshMenu, so the rebuilt menu shows the sign-in button; on login
			// only the login view is shown, and the rest happens when the loginOk broadcast
			// arrives.
			if (((MCCApplication) getApplication()).isLoggedIn) { // need to logout				
				((MCCApplication) getApplication()).isLoggedIn = false;
				((MCCApplication) getApplication()).StopTimerLoadingData();
				refreshMenu();
			} else { // need to login
				mLoginView.Show();				
			}
		}
	};
	
    // status
	private Runnable mStatusAction = new Runnable() {
        public void run() {
            Intent i = new Intent(MainMenu.this, Status.class);
            // Started for a result so onActivityResult receives the chosen status under
            // ACTIVITY_STATUS.
            startActivityForResult(i, ACTIVITY_STATUS);
        }
    };
    
    // messages
	private Runnable mMessagesAction = new Runnable() {
		public void run() {
			Intent i = new Intent(MainMenu.this, Messages.class);
			startActivity(i);
		}
	};
	
    // jobs
	private Runnable mJobsAction = new Runnable() {
		public void run() {
		    // An interrupted workflow takes priority: opening Jobs while one is pending opens the
		    // Workflow screen instead.
		    if (((MCCApplication) getApplication()).getInterruptedWorkflow() == null) {
		        Intent i = new Intent(MainMenu.this, Jobs.class);
		        startActivity(i);		                
		    } else {
		        // running workflow, start workflow, it will suspend running workflow
		        Intent i = new Intent(MainMenu.this, Workflow.class);
		        startActivity(i);		        
		    }
		}		
	};
    
    // workflow
	private Runnable mWorkflowAction = new Runnable() {
		public void run() {
		    // is there an interrupted workflow ?
		    if (((MCCApplication) getApplication()).getInterruptedWorkflow() != null) {
		        // resume interrupted workflow
		        Intent i = new Intent(MainMenu.this, Workflow.class);
		        startActivity(i);                       
		    } else { // does user have a workflow on the main menu ?
		        // Returns null when no workflow is assigned to the main screen; a non-null cursor
		        // is read at its current position and closed before the activity is started.
		        Cursor c = ((MCCApplication) getApplication()).getWorkflowsOnMainScreen();
		        if (c != null) { // a workflow has been assigned to the menu			    
		            int workflowId = c.getInt(c.getColumnIndex("workflowId"));                        
		            c.close();
		    
		            Intent i = new Intent(MainMenu.this, Workflow.class);
		            i.putExtra(Workflow.KEY_WORKFLOW_CURRENTID, workflowId);  
		            startActivity(i);			    
		        } else { // no workflow assigned to menu, show list
                    Intent i = new Intent(MainMenu.this, WorkflowMenu.class);
                    startActivity(i);		            
		        }
		    }
		}
	};	
		
	// navigation
    private Runnable mNavAction = new Runnable() {
        public void run() {
            ((MCCApplication) getApplication()).reStartLastNav(MainMenu.this);                        
        }
    };

	/**
	 * Rebuilds the whole button list from scratch: each item appears only if the menu-item adapter
	 * allows it for the current user code, and each button gets a null action when the user has no
	 * data for it.
	 */
	private void refreshMenu() {

		// list of buttons for menu
		List<MenuButton> buttons = new ArrayList<MenuButton>();

		// which menu options to display ?
		MCCApplication appRef = ((MCCApplication) getApplication());	 
        Runnable action;	        
		MenuItemAdapter menuItemAdapter = new MenuItemAdapter(this).open();
        int userCode = appRef.getUserCode(); 		
        
        // login / logout
        if (appRef.isLoggedIn) {        		
        	buttons.add(new MenuButton(this, "logout", this.getString(R.string.menu_signOut), "", mLoginAction));        	
        } else {
            buttons.add(new MenuButton(this, "login", this.getString(R.string.menu_signIn), "", mLoginAction));                	
        }		
        
        // status        
        if (menuItemAdapter.canSeeMenuItem(userCode, "status")) {
            // The status button is still shown without statuses, only with no action.
            action = appRef.userHasStatuses() ? mStatusAction : null ;
                       
            buttons.add(new MenuButton(this, "bt_status", this.getString(R.string.menu_status), mCurrentStatus, action));            	            
		}		        

        // workflow    
        if (menuItemAdapter.canSeeMenuItem(userCode, "workflow")) {
            Cursor c = appRef.getWorkflowsOnMainScreen();

            if (c == null) { // no workflow to display on main screen, or no workflows at all                    
                action = appRef.userHasWorkflows() ? mWorkflowAction : null ;

                buttons.add(new MenuButton(this, "bt_activity", this.getString(R.string.menu_workflow), "", action));
            } else { // one to display on main screen
            	// The icon resource name is built from the workflow's icon column, for example
            	// "Truck" gives "workflow_truck".
            	String icon = "workflow_" + c.getString(c.getColumnIndex("icon")).toLowerCase();
                String title = c.getString(c.getColumnIndex("title"));
                c.close();
        		buttons.add(new MenuButton(this, icon, title, "", mWorkflowAction));                
            }
        }

        // jobs
        if (menuItemAdapter.canSeeMenuItem(userCode, "jobs")) {                               
            action = appRef.userHasJobs() ? mJobsAction : null ;
            
            // The icon switches to the received variant while there are new jobs, so data-refresh
            // broadcasts visibly update it.
            String icon = appRef.userHasNewJobs() ? 
                            "bt_mission_received" : "bt_mission" ;
                             
            buttons.add(new MenuButton(this, icon, this.getString(R.string.menu_jobs), "", action));                
        }

        // messages
        if (menuItemAdapter.canSeeMenuItem(userCode, "messaging")) {
            action = appRef.userHasMessages() ? mMessagesAction : null ;
                
            String icon = appRef.userHasNewMessages() ? 
                            "mail_new_double" : "mail_read_double" ;
            
            buttons.add(new MenuButton(this, icon, this.getString(R.string.menu_messages), "", action));            
        }
        
        // nav
        if (menuItemAdapter.canSeeMenuItem(userCode, "navigation")) {            
            // Navigation is clickable only when logged in and a previous destination exists to
            // restart.
            action =  appRef.isLoggedIn && appRef.hasNavigatedToPreviousDestination() ? mNavAction : null ;
            
            buttons.add(new MenuButton(this, "bt_navigate", this.getString(R.string.generic_nav), "", action));            
        }		
       
		// draw menu
        if (mMenuView == null) {
            mMenuView = new MenuView(this);        
        } else {
        	mMenuView.Remove();        	
        }
        
        mMenuView.Draw(buttons);      
        
        //release adapter
        menuItemAdapter.close();
	}

	// status changed -> update list
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (intent != null) {
			Bundle extras = intent.getExtras();

			if (requestCode == ACTIVITY_STATUS) {
				// For example, a returned status "Busy" is shown as "<Busy>".
				mCurrentStatus = "<" + extras.getString("status") + ">";
				
				refreshMenu();
			}
		}
	}

	// ask c2dm for a token
	private void registerC2DM() {
		try {
			Intent registrationIntent = new Intent(
					"com.google.android.c2dm.intent.REGISTER");
			// a service intent must name its package (C2DM's) since Android 5
			registrationIntent.setPackage("com.google.android.gsf");

			// The "app" extra is a PendingIntent that identifies this application to the C2DM
			// service.
			registrationIntent
					.putExtra("app", PendingIntent.getBroadcast(this, 0,
							new Intent(), 0));

			// Sends the message back to you carrying a registration_id value.
			registrationIntent.putExtra("sender", "c2dm.sender@mail.example");

			// Any failure to start the service is caught and ignored, so login continues without
			// push messages.
			startService(registrationIntent);
		} catch (Exception e) {
			// nothing to do
		}
	}

	// registration successful -> save c2dm token to web service
	private void handleRegistration(Context context, Intent intent) {
		// On success only registration_id is set; on failure the error extra is set, and the token
		// is then queued URL-encoded as an updateDeviceToken call.
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");

		if (error != null) { // error
			// SERVICE_NOT_AVAILABLE shows nothing; account problems get a dedicated message.
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				// user will keep receiving and event until the error condition
				// is resolved
			} else if ("ACCOUNT_MISSING".equals(error)
					|| "AUTHENTICATION_FAILED".equals(error)) {
				Helper.MsgBox(this, getString(R.string.err_error),
						getString(R.string.err_googleAccount));
			} else {
				// Other error codes are shown in readable form, for example
				// "PHONE_REGISTRATION_ERROR" becomes "phone registration error".
				Helper.MsgBox(this, getString(R.string.err_error),
						error.toLowerCase().replace("_", " "));
			}
		} else { // registration OK
			// store registrationId
			if (registrationId != null) {
				((MCCApplication) getApplication())
						.addtoCallQueue(
								"mode=updateDeviceToken&deviceType=android&deviceToken="
										+ URLEncoder.encode(registrationId), 1);
			}
		}
	}
}
