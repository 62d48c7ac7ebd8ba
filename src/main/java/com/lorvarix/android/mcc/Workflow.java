/*
 * Walks the user through a chain of database-defined screens and collects one reply per screen,
 * then sends the replies to the server. showScreen loads the screen row, draws the view that
 * matches its type, and sets the bar buttons. The confirm step stores the reply in
 * mCurrentDataToTransfer and either moves on or asks for flush confirmation. Flushing queues each
 * reply, sends job events when a job is linked, and continues to the next screen. Back removes the
 * last stored reply, and interrupting hands the state to the application so onCreate can resume
 * from it.
 */
package com.lorvarix.android.mcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.lorvarix.common.Helper;
import com.lorvarix.database.JobsAdapter;
import com.lorvarix.database.WorkflowAdapter;
import com.lorvarix.mcc.screen.BarView;
import com.lorvarix.mcc.screen.ChoiceListView;
import com.lorvarix.mcc.screen.ConfirmView;
import com.lorvarix.mcc.screen.DateTimeView;
import com.lorvarix.mcc.screen.FreeTextView;
import com.lorvarix.mcc.screen.MCCView;
import com.lorvarix.mcc.screen.MenuButton;
import com.lorvarix.mcc.screen.MenuView;
import com.lorvarix.mcc.screen.PhotoView;
import com.lorvarix.mcc.screen.SignatureView;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Workflow extends Activity {
	public static final String KEY_WORKFLOW_CURRENTID = "workflowCurrentId";
	/**
	 * Custom results telling the caller how the flow ended, alongside RESULT_OK and
	 * RESULT_CANCELED.
	 */
	public static final int RESULT_FALSESTART = 201;
	public static final int RESULT_INTERRUPTED = 202;

	private WorkflowAdapter mWorkflowAdapter;
	/**
	 * The row of the screen on display; the listeners read its workflowId, type, title and group.
	 * It is replaced, with the old cursor closed, on each showScreen.
	 */
	private Cursor mCurrentScreen;
	/**
	 * 0 means no job is linked, and then job status and events are skipped.
	 */
	private int mJobId;
	private int mWorkflowCurrentId;
	/**
	 * Compared with the screen about to show, to decide whether Back means a false start and
	 * whether Cancel is offered.
	 */
	private int mWorkflowFirstId;

	private BarView mBar;

	/**
	 * Holds the drawn view whose getText and getBytes supply the reply.
	 */
	private MCCView mCurrentView;

	/**
	 * One stored reply per confirmed screen. ScreenId lets Back return to it, and NextScreenId
	 * lets the flush go on from it. A non-null Image makes the flush queue an image call instead
	 * of a text reply.
	 */
	public class dataToTransfer implements Serializable {
		private static final long serialVersionUID = 1L;

		public String Title;
		public String Reply;
		protected byte[] Image;
		public int ScreenId;
		public int NextScreenId;
		public int JobEventCode;
	}

	/**
	 * Acts as a stack of the screens answered since the start or the last flush. It is empty
	 * exactly when no reply is pending, which changes the Back and Cancel buttons.
	 */
	private List<dataToTransfer> mCurrentDataToTransfer;

	////////////////////////////////////////////////////////////////////
	//// Screen management
	////////////////////////////////////////////////////////////////////

	private View.OnClickListener mFlushData = new View.OnClickListener() {
		// Reached only from the confirm screen, which follows an add, so the list is never empty
		// here.
		public void onClick(View v) {
			for (int i = 0; i < mCurrentDataToTransfer.size(); i++) {
				dataToTransfer data = mCurrentDataToTransfer.get(i);

				if (mJobId != 0) {
					updateJobEvent(null, data.JobEventCode, data.Reply);
				}

				if (data.Image == null) {
					((MCCApplication) getApplication()).addtoCallQueue("mode=insertWorkFlowReply&title=" + URLEncoder.encode(data.Title) + "&reply=" + URLEncoder.encode(data.Reply), 1);
				} else {
					((MCCApplication) getApplication()).addtoCallQueueWithImage("mode=insertWorkFlowImage&title=" + URLEncoder.encode(data.Title), 1, data.Image);
				}
			}

			// The next screen comes from the last record, read before clearing. For records A
			// (next 5) and B (next 0), showScreen(0) ends the flow.
			int nextScreen = mCurrentDataToTransfer.get(mCurrentDataToTransfer.size() - 1).NextScreenId;
			mCurrentDataToTransfer.clear();

			showScreen(nextScreen);
		}
	};

	private View.OnClickListener mDoFalseStart = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_FALSESTART);
			finish();
		}
	};

	private View.OnClickListener mShowPreviousScreen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The last record's ScreenId is the screen where it was answered. After answering 3
			// and then 7, Back drops 7's record and shows 7 again for a new answer.
			int previousScreen = mCurrentDataToTransfer.get(mCurrentDataToTransfer.size() - 1).ScreenId;
			mCurrentDataToTransfer.remove(mCurrentDataToTransfer.size() - 1);
			showScreen(previousScreen);
		}
	};

	private View.OnClickListener mInterruptWorkflow = new View.OnClickListener() {
		// Saves the current flow id, the first screen, the job and the pending replies; onCreate
		// picks these up and then resets them.
		public void onClick(View v) {
			((MCCApplication) getApplication()).saveInterruptedWorkflow(
					mCurrentScreen.getInt(mCurrentScreen.getColumnIndex("workflowId")),
					mWorkflowFirstId,
					mJobId,
					mCurrentDataToTransfer);

			setResult(RESULT_INTERRUPTED);
			finish();
		}
	};

	private View.OnClickListener mCancelWorkflow = new View.OnClickListener() {
		public void onClick(View v) {
			new AlertDialog.Builder(Workflow.this)
					.setTitle("")
					.setMessage(R.string.flow_cancel)
					.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Workflow for a job
							if (mJobId != 0) {
								// For a job, the job is marked cancelled. If getFirstScreens
								// returns a cursor, the flow jumps to its workflowId instead of
								// finishing.
								updateJobEvent(JobsAdapter.STATUS_CANCELLED, JobsAdapter.STATUS_CANCELLED_CODE, "");

								int jobTypeId = mCurrentScreen.getInt(mCurrentScreen.getColumnIndex("jobTypeId"));
								Cursor cancelCursor = mWorkflowAdapter.getFirstScreens(((MCCApplication) getApplication()).getUserCode(), jobTypeId, 2, 3);
								if (cancelCursor != null) {
									int cancelWorkflowId = cancelCursor.getInt(cancelCursor.getColumnIndex("workflowId"));
									cancelCursor.close();
									showScreen(cancelWorkflowId);
									mCurrentDataToTransfer.clear();
									return;
								}
							}

							setResult(RESULT_CANCELED);
							finish();
						}
					})
					.setNegativeButton(R.string.generic_no, null)
					.show();
		}
	};

	private View.OnClickListener mCancelFlush = new View.OnClickListener() {
		public void onClick(View v) {
			// No flush, show last screen
			mCurrentDataToTransfer.remove(mCurrentDataToTransfer.size() - 1);
			showScreen(mCurrentScreen.getInt(mCurrentScreen.getColumnIndex("workflowId")));
		}
	};

	private View.OnClickListener mConfirmSelection = new View.OnClickListener() {
		public void onClick(View v) {
			// Either text or image bytes count as a reply; with neither, an error message is shown
			// and nothing is stored.
			if (mCurrentView.getText().length() != 0 || mCurrentView.getBytes() != null) {
				// Decide next step
				int nextScreen = mCurrentScreen.getInt(mCurrentScreen.getColumnIndex("nextStep"));

				// Special case for menu : check which function was selected
				if (mCurrentScreen.getInt(mCurrentScreen.getColumnIndex("type")) == 0) {
					Cursor functions = mWorkflowAdapter.fetchWorkflowFunctions(mWorkflowCurrentId);
					do {
						String btnText = functions.getString(functions.getColumnIndex("text"));
						if (mCurrentView.getText().compareTo(btnText) == 0) {
							nextScreen = functions.getInt(functions.getColumnIndex("nextStep"));
						}
					} while (functions.moveToNext());
					functions.close();
				}

				// Store data for further flushing
				dataToTransfer data = new dataToTransfer();
				data.Title = mCurrentScreen.getString(mCurrentScreen.getColumnIndex("title"));
				data.Reply = mCurrentView.getText();
				data.Image = mCurrentView.getBytes();
				data.ScreenId = mCurrentScreen.getInt(mCurrentScreen.getColumnIndex("workflowId"));
				data.NextScreenId = nextScreen;
				data.JobEventCode = mCurrentScreen.getInt(mCurrentScreen.getColumnIndex("jobEventCode"));
				mCurrentDataToTransfer.add(data);

				// End of workflow : ask for data flush
				if (nextScreen == 0) {
					confirmFlush();
				} else {
					Cursor nextScreenCursor = mWorkflowAdapter.fetchWorkflowScreenForUser(((MCCApplication) getApplication()).getUserCode(), nextScreen);

					String currentScreenGroup = mCurrentScreen.getString(mCurrentScreen.getColumnIndex("screenGroup"));
					String nextScreenGroup = nextScreenCursor.getString(nextScreenCursor.getColumnIndex("screenGroup"));
					nextScreenCursor.close();

					// If there is no group, or if current group is different from next screen group, show confirmation screen
					if (currentScreenGroup.length() == 0 || currentScreenGroup.compareTo(nextScreenGroup) != 0) {
						confirmFlush();
					} else {
						showScreen(nextScreen);
					}
				}
			} else {
				Helper.MsgBox(Workflow.this, "", getString(R.string.err_noReply));
			}
		}
	};

	private Runnable mOnItemSelected = new Runnable() {
		// Menu and list views call this on a pick, which is why they get no Next button.
		public void run() {
			// Terminate list selection
			mConfirmSelection.onClick(null);
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Saved interrupted state takes priority over the intent extras. It is reset right after,
		// so it is used once.
		setContentView(R.layout.empty);

		mWorkflowAdapter = new WorkflowAdapter(this).open();

		mBar = new BarView(this);

		MCCApplication.InterruptedWorkflow interruptedWorkflow = ((MCCApplication) getApplication()).getInterruptedWorkflow();

		// New workflow
		if (interruptedWorkflow == null) {
			// Id of the first screen
			Bundle extras = getIntent().getExtras();
			// With no jobId extra the default 0 leaves the flow unlinked to a job.
			mJobId = extras.getInt("jobId", 0);
			mWorkflowCurrentId = extras.getInt(KEY_WORKFLOW_CURRENTID);
			mWorkflowFirstId = mWorkflowCurrentId;
			// Init list of data to transfer for future flush
			mCurrentDataToTransfer = new ArrayList<dataToTransfer>();
		} else {
			// Resume interrupted workflow
			mJobId = interruptedWorkflow.jobId;
			mWorkflowCurrentId = interruptedWorkflow.currentScreenId;
			mWorkflowFirstId = interruptedWorkflow.firstScreenId;
			mCurrentDataToTransfer = interruptedWorkflow.dataToTransfer;
		}

		((MCCApplication) getApplication()).resetInterruptedWorkflow();

		// Show initial screen
		showScreen(mWorkflowCurrentId);
	}

	private void closeCurrentView() {
		if (mCurrentView != null) {
			// The old view must be removed before another is drawn in the same layout.
			mCurrentView.Remove();
		}
		mCurrentView = null;
	}

	////////////////////////////////////////////////////////////////////
	//// Various events
	////////////////////////////////////////////////////////////////////

	private void updateJobEvent(String jobStatus, int code, String eventText) {
		// New status ?
		if (jobStatus != null && jobStatus.length() != 0) {
			// The local status is written only for a non-empty status, but the job event is always
			// sent.
			JobsAdapter jobAdapt = new JobsAdapter(this).open();
			jobAdapt.updateStatus(((MCCApplication) getApplication()).getUserCode(), mJobId, jobStatus);
			jobAdapt.close();
		}

		((MCCApplication) getApplication()).sendJobEvent(mJobId, code, eventText);
	}

	////////////////////////////////////////////////////////////////////
	//// Buttons displays
	////////////////////////////////////////////////////////////////////

	private void showMenu() {
		// Uses MenuView if any function has an icon, otherwise a plain ChoiceListView. Icon
		// "Truck" gives the drawable name "workflow_truck".
		String title = mCurrentScreen.getString(mCurrentScreen.getColumnIndex("text"));
		List<MenuButton> buttons = new ArrayList<MenuButton>();
		List<String> items = new ArrayList<String>();
		boolean icon = false;

		// Menu need a list of functions
		Cursor functions = mWorkflowAdapter.fetchWorkflowFunctions(mWorkflowCurrentId);
		do {
			String menuTitle = functions.getString(functions.getColumnIndex("text"));
			String menuIcon = functions.getString(functions.getColumnIndex("icon"));
			buttons.add(new MenuButton(this, "workflow_" + menuIcon.toLowerCase(), menuTitle, null));
			items.add(menuTitle);
			if (menuIcon.length() > 0) {
				icon = true;
			}
		} while (functions.moveToNext());
		functions.close();

		if (icon) {
			mCurrentView = new MenuView(this, mOnItemSelected).Draw(buttons, title);
		} else {
			mCurrentView = new ChoiceListView(this, mOnItemSelected).Draw(items.toArray(new String[0]), title);
		}
	}

	private void showKeyboard(boolean isNumeric) {
		String title = mCurrentScreen.getString(mCurrentScreen.getColumnIndex("text"));
		mCurrentView = new FreeTextView(this).Draw(isNumeric, title);
	}

	private void showConfirm() {
		String title = mCurrentScreen.getString(mCurrentScreen.getColumnIndex("text"));
		mCurrentView = new ConfirmView(this).Draw(title, true);
	}

	private void showList() {
		String list = mCurrentScreen.getString(mCurrentScreen.getColumnIndex("list"));
		String title = mCurrentScreen.getString(mCurrentScreen.getColumnIndex("text"));

		// Quotes are stripped and the rest is split on a separator character into the choices.
		mCurrentView = new ChoiceListView(this, mOnItemSelected).Draw(list.replace("\"", "").split("\ufffd"), title);
	}

	private void showSignature() {
		String title = mCurrentScreen.getString(mCurrentScreen.getColumnIndex("text"));
		mCurrentView = new SignatureView(this).Draw(title);
	}

	private void showPhoto() {
		String title = mCurrentScreen.getString(mCurrentScreen.getColumnIndex("text"));
		mCurrentView = new PhotoView(this).Draw(title);
	}

	private void showDateTime(boolean isDate, boolean isTime) {
		String title = mCurrentScreen.getString(mCurrentScreen.getColumnIndex("text"));
		mCurrentView = new DateTimeView(this).Draw(isDate, isTime, title);
	}

	////////////////////////////////////////////////////////////////////
	//// Screen rendering
	////////////////////////////////////////////////////////////////////

	private void showScreen(int nextScreen) {
		closeCurrentView();

		// Screen 0 ends the flow: a linked job gets the ended status and the caller gets
		// RESULT_OK.
		if (nextScreen == 0) {
			// Update job
			if (mJobId != 0) {
				updateJobEvent(JobsAdapter.STATUS_ENDED, JobsAdapter.STATUS_ENDED_CODE, "");
			}

			setResult(RESULT_OK);
			finish();
		} else {
			if (mCurrentScreen != null) mCurrentScreen.close();
			mCurrentScreen = mWorkflowAdapter.fetchWorkflowScreenForUser(((MCCApplication) getApplication()).getUserCode(), nextScreen);
			// Kept in step with the loaded row, because the menu code fetches functions by this
			// id.
			mWorkflowCurrentId = mCurrentScreen.getInt(mCurrentScreen.getColumnIndex("workflowId"));

			// Different types
			int screenType = mCurrentScreen.getInt(mCurrentScreen.getColumnIndex("type"));
			switch (screenType) {
				case 0:
					showMenu();
					break;
				case 1:
					showKeyboard(true);
					break;
				case 3:
					showConfirm();
					break;
				case 4:
					showKeyboard(false);
					break;
				case 6:
					showList();
					break;
				case 10:
					showSignature();
					break;
				case 11:
					showPhoto();
					break;
				case 12:
					showDateTime(true, true);
					break;
				case 13:
					showDateTime(true, false);
					break;
				case 14:
					showDateTime(false, true);
					break;
			}

			// Display or not next button (menus and lists confirm on selection)
			View.OnClickListener nextTap;
			// Menus (0) and lists (6) confirm on selection, so only other types get Next.
			if (screenType != 0 && screenType != 6) {
				nextTap = mConfirmSelection;
			} else {
				nextTap = null;
			}

			View.OnClickListener previousTap;
			// With replies pending, Back pops one. With none, Back on the first screen is a false
			// start, and on other screens it is hidden.
			if (mCurrentDataToTransfer.size() == 0) {
				if (mWorkflowFirstId == nextScreen) {
					previousTap = mDoFalseStart;
				} else {
					previousTap = null;
				}
			} else {
				previousTap = mShowPreviousScreen;
			}

			View.OnClickListener doCancelWorkflow = null;
			// Cancel is offered only with no pending replies and away from the first screen.
			if (mCurrentDataToTransfer.size() == 0 && mWorkflowFirstId != nextScreen) {
				doCancelWorkflow = mCancelWorkflow;
			}

			// Different actions available
			mBar.Draw(previousTap,
					mInterruptWorkflow,
					nextTap,
					doCancelWorkflow,
					"",
					null);
		}
	}

	private void confirmFlush() {
		// Lists every pending reply as "Title: Reply" under the confirmation text. The bar then
		// pairs Back with mCancelFlush and Next with mFlushData.
		String confirmText = getString(R.string.flow_conf);
		confirmText += "\n\n";
		for (int i = 0; i < mCurrentDataToTransfer.size(); i++) {
			confirmText += mCurrentDataToTransfer.get(i).Title + ": " + mCurrentDataToTransfer.get(i).Reply + "\n";
		}

		closeCurrentView();
		mCurrentView = new ConfirmView(this).Draw(confirmText, false);

		// Specific actions available
		mBar.Draw(mCancelFlush, null, mFlushData, null, "", null);
	}

	@Override
	public void onDestroy() {
		// Close the screen cursor before the database adapter that produced it.
		if (mCurrentScreen != null) mCurrentScreen.close();
		mWorkflowAdapter.close();
		super.onDestroy();
	}
}
