/*
 * Robolectric tests that sign in, start the Workflow activity at a given screen and job, and
 * answer it screen by screen. They check the label on top, the error message, the confirmation
 * summary and the activity's result code. They also check the insertWorkFlow replies, job statuses
 * and job events that the test server recorded. The helpers press the valid button, type free text
 * or click a list row and then idle the main looper, so each step has taken effect before the next
 * assertion.
 */
package com.lorvarix.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class WorkflowTest extends ServerTest {
	/**
	 * setup() takes the activity through create, start and resume. The screen id goes under
	 * KEY_WORKFLOW_CURRENTID and the job id under "jobId", with 0 where no job is involved.
	 */
	private Workflow start(int screenId, int jobId) {
		Intent intent = new Intent(app(), Workflow.class).putExtra(Workflow.KEY_WORKFLOW_CURRENTID, screenId).putExtra("jobId", jobId);
		return Robolectric.buildActivity(Workflow.class, intent).setup().get();
	}

	/** The text that the last drawn view of the given id shows (screens are stacked as drawn). */
	private static String shown(Activity activity, int id) {
		View found = null;
		for (View v : all(activity.getWindow().getDecorView())) {
			// There is no break, so a later match overwrites an earlier one and the last view of
			// that id in depth-first pre-order wins.
			if (v.getId() == id) found = v;
		}
		// Throws NullPointerException if no view has the id, and ClassCastException if the view is
		// not a TextView.
		return ((TextView) found).getText().toString();
	}

	/**
	 * Builds a pre-order list in which each view comes before its children, and siblings keep
	 * their child order.
	 */
	private static List<View> all(View root) {
		List<View> views = new ArrayList<View>();
		views.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(all(((ViewGroup) root).getChildAt(i)));
		}
		return views;
	}

	private static void next(Workflow flow) {
		flow.findViewById(R.id.btn_barValid).performClick();
		// Idling runs whatever the click posted, so the next screen is in place before the caller
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Workflow flow, String text) {
		((EditText) flow.findViewById(R.id.txt_freeText)).setText(text);
		next(flow);
	}

	private static void pick(Workflow flow, int position) {
		ListView list = flow.findViewById(R.id.lst_list);
		// Without populateItems the list has no row views, and performItemClick would have nothing
		// to click at that position.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
	}

	private List<String> replies() {
		List<String> replies = new ArrayList<String>();
		for (Map<String, String> call : server.calls()) {
			// Only calls whose mode starts with insertWorkFlow count, each as "title=reply", kept
			// in the order server.calls() returns them.
			if (call.get("mode").startsWith("insertWorkFlow")) replies.add(call.get("title") + "=" + call.get("reply"));
		}
		return replies;
	}

	@Test
	public void iconMenuThenAGroupOfNumericTextAndConfirmIsConfirmedOnceAndSent() {
		MainMenu menu = signIn();
		Workflow flow = start(10, 0);
		tag(flow, "btnMenu_0_0").performClick();
		assertTrue(shown(flow, R.id.lbl_confirm).contains("Vehicle check: Tyres"));
		next(flow);

		// Pressing valid with nothing typed must show err_noReply and stay on the same screen, so
		// the following type() answers it.
		next(flow);
		assertEquals(app().getString(R.string.err_noReply), latestMessage());
		type(flow, "32");
		assertEquals("Any remarks?", shown(flow, R.id.lbl_freeTextHeader));
		type(flow, "Left front worn");
		assertEquals("\n\n\n\nThe vehicle is fit to drive.", shown(flow, R.id.lbl_confirm));
		next(flow);
		String confirm = shown(flow, R.id.lbl_confirm);
		// The summary lists each answer as "title: reply" on its own line, in the order answered.
		assertTrue(confirm, confirm.contains("Tyre pressure: 32\nRemarks: Left front worn\nFit to drive: The vehicle is fit to drive.\n"));
		next(flow);
		assertTrue(flow.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());

		// Replies are read only after a further loop turn on the menu, so the test expects them to
		// reach the server after the workflow has finished.
		nextLoopTurn(menu);
		// The icon choice counts as a reply too (Vehicle check=Tyres), followed by one entry per
		// answered screen.
		assertEquals("[Vehicle check=Tyres, Tyre pressure=32, Remarks=Left front worn, Fit to drive=The vehicle is fit to drive.]",
				replies().toString());
	}

	@Test
	public void plainMenuListAndDateTimeScreensAnswerThroughTheirDialogs() {
		signIn();
		Workflow flow = start(20, 0);
		pick(flow, 1);
		next(flow);

		next(flow);
		assertEquals(app().getString(R.string.err_noReply), latestMessage());
		flow.findViewById(R.id.btn_workflowDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 11 is December, which the summary below shows as
		// 24/12/2026.
		date.updateDate(2026, 11, 24);
		clickYes();
		next(flow);
		assertEquals(app().getString(R.string.err_noReply), latestMessage());
		flow.findViewById(R.id.btn_workflowTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 5);
		clickYes();
		// The chosen time is shown zero-padded, so 8 and 5 become 08:05.
		assertEquals("08:05", ((Button) flow.findViewById(R.id.btn_workflowTime)).getText().toString());
		next(flow);

		// This screen asks for a date only, so its time button is hidden.
		assertEquals(View.GONE, flow.findViewById(R.id.btn_workflowTime).getVisibility());
		// Month 0 is January, so this answers 02/01/2027.
		flow.findViewById(R.id.btn_workflowDate).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2027, 0, 2);
		clickYes();
		next(flow);

		flow.findViewById(R.id.btn_workflowTime).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(12, 30);
		clickYes();
		next(flow);
		String confirm = shown(flow, R.id.lbl_confirm);
		// A date-and-time answer reads dd/MM/yyyy HH:mm:ss, a date-only answer dd/MM/yyyy, and a
		// time-only answer HH:mm:ss with seconds 00.
		assertTrue(confirm, confirm.contains("Shift start: 24/12/2026 08:05:00\nDay off: 02/01/2027\nBreak: 12:30:00\n"));

		Workflow lights = start(10, 0);
		tag(lights, "btnMenu_1_0").performClick();
		next(lights);
		pick(lights, 1);
		assertTrue(shown(lights, R.id.lbl_confirm).contains("Lights: One out"));
	}

	@Test
	public void previousGoesBackOneAnswerAndOnTheFirstScreenIsAFalseStart() {
		signIn();
		Workflow flow = start(10, 0);
		tag(flow, "btnMenu_0_0").performClick();
		// Back right after the first icon choice returns to the icon menu, which shows because
		// btnMenu_0_0 is present again.
		flow.findViewById(R.id.btn_barBack).performClick();
		assertNotNull(tag(flow, "btnMenu_0_0"));
		tag(flow, "btnMenu_0_0").performClick();
		next(flow);
		type(flow, "32");
		assertEquals("Any remarks?", shown(flow, R.id.lbl_freeTextHeader));
		flow.findViewById(R.id.btn_barBack).performClick();
		assertEquals("Tyre pressure (psi)", shown(flow, R.id.lbl_freeTextHeader));

		Workflow again = start(10, 0);
		// Back on the very first screen, with nothing answered, finishes with RESULT_FALSESTART.
		again.findViewById(R.id.btn_barBack).performClick();
		assertTrue(again.isFinishing());
		assertEquals(Workflow.RESULT_FALSESTART, shadowOf(again).getResultCode());
	}

	@Test
	public void signatureAndPhotoAreSentAsImagesWithTheJobsEvents() throws Exception {
		MainMenu menu = signIn();
		Workflow flow = start(30, 101);
		// A single drag from (10,10) to (60,40) is enough for the signature screen to accept a
		// reply.
		stroke(signaturePad(flow), 10, 10, 60, 40);
		next(flow);
		next(flow);
		type(flow, "DN-7");
		next(flow);
		assertTrue(flow.isFinishing());
		assertEquals("end", jobStatus(101));

		Workflow photo = start(20, 0);
		pick(photo, 0);
		next(photo);
		next(photo);
		assertEquals(app().getString(R.string.err_noReply), latestMessage());
		SurfaceHolder holder = shadowOf((SurfaceView) photo.findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
		// The fake holder calls no callback by itself, so the test fires each registered one by
		// hand with a 480 by 800 surface before the photo button is pressed.
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) photo.findViewById(R.id.surface_camera)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 480, 800);
		}
		photo.findViewById(R.id.btn_takePhoto).performClick();
		// After a picture is taken, the photo button's label turns to flow_photoRestart.
		assertEquals(app().getString(R.string.flow_photoRestart), ((Button) photo.findViewById(R.id.btn_takePhoto)).getText().toString());
		next(photo);
		next(photo);
		assertTrue(photo.isFinishing());

		nextLoopTurn(menu);
		// The signature and photo screens send null as their reply, and their pictures go in calls
		// that carry an image key, which are checked below.
		assertEquals("[Signature=null, Delivery note=DN-7, Paperwork=Fuel receipt, Receipt=null]", replies().toString());
		assertEquals("[40, 50, 60]", events(101).toString());
		for (Map<String, String> call : server.calls()) {
			if (call.containsKey("image")) {
				byte[] png = Files.readAllBytes(new File(call.get("image")).toPath());
				// Bytes 1 to 3 of a PNG file are the ASCII letters PNG, so each sent image is
				// checked to be PNG, even though the camera hands over JPEG.
				assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
			}
		}
	}

	private static View signaturePad(Workflow flow) {
		return ((ViewGroup) flow.findViewById(R.id.div_signature)).getChildAt(0);
	}

	/**
	 * Down, one move and up share one timestamp, so the stroke is a straight line between the two
	 * points.
	 */
	private static void stroke(View pad, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, toY, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/**
	 * NATIVE graphics mode makes the canvas really rasterise the drawing, so the pixel read below
	 * reflects what the pad drew.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSignatureKeepsItsStrokesWhenThePadGrows() {
		signIn();
		View pad = signaturePad(start(30, 101));
		// A horizontal stroke at y 20.5 from x 10 to x 60 covers pixel (35, 20). After the pad
		// grows by 100 in each direction, that pixel must still be black.
		stroke(pad, 10, 20.5f, 60, 20.5f);
		pad.layout(0, 0, pad.getWidth() + 100, pad.getHeight() + 100);

		Bitmap shown = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
		pad.draw(new Canvas(shown));
		assertEquals(Color.BLACK, shown.getPixel(35, 20));
	}

	@Test
	public void interruptKeepsTheWorkflowForTheMainMenusButtonsAndCancelRunsTheJobsCancelWorkflow() {
		MainMenu menu = signIn();
		Workflow flow = start(10, 0);
		tag(flow, "btnMenu_0_0").performClick();
		next(flow);
		// Home in mid-flow finishes with RESULT_INTERRUPTED.
		flow.findViewById(R.id.btn_barHome).performClick();
		assertEquals(Workflow.RESULT_INTERRUPTED, shadowOf(flow).getResultCode());

		tag(menu, "btnMenu_0_1").performClick();
		// While a workflow is interrupted, the 0_1 button, shown as Jobs for this user, starts
		// Workflow.
		assertEquals(Workflow.class.getName(), shadowOf(menu).peekNextStartedActivity().getComponent().getClassName());
		tag(menu, "btnMenu_2_0").performClick();
		// The resumed flow opens on the tyre pressure screen where it was left, and afterwards the
		// app holds no interrupted workflow.
		Workflow resumed = next(menu);
		assertEquals("Tyre pressure (psi)", shown(resumed, R.id.lbl_freeTextHeader));
		assertNull(app().getInterruptedWorkflow());

		Workflow job = start(50, 103);
		next(job);
		next(job);
		// Back confirmed with yes on job 103's flow sets the job to cancelled and moves on to a
		// screen that asks why.
		job.findViewById(R.id.btn_barBack).performClick();
		clickYes();
		assertEquals("cancelled", jobStatus(103));
		assertEquals("Why is it cancelled?", shown(job, R.id.lbl_freeTextHeader));
	}

	@Test
	public void workflowMenuStartsEachFirstScreenAndTheMainScreenWorkflowOpensDirectly() {
		MainMenu menu = signIn();
		tag(menu, "btnMenu_2_0").performClick();
		WorkflowMenu list = next(menu);
		assertEquals("Vehicle check", ((TextView) tag(list, "txtMenuA_0_0")).getText().toString());
		assertEquals("Paperwork", ((TextView) tag(list, "txtMenuA_1_0")).getText().toString());
		// This user has two first screens, so the third slot is hidden.
		assertEquals(View.GONE, tag(list, "btnMenu_2_0").getVisibility());
		tag(list, "btnMenu_1_0").performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(20, started.getIntExtra(Workflow.KEY_WORKFLOW_CURRENTID, 0));
		// RESULT_FALSESTART leaves the list open for another choice, while RESULT_OK closes it.
		shadowOf(list).receiveResult(started, Workflow.RESULT_FALSESTART, null);
		assertTrue(!list.isFinishing());
		shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
		assertTrue(list.isFinishing());

		// After signing in as the fitter, the workflow button starts screen 80 directly instead of
		// opening the list.
		tag(menu, "btnMenu_0_0").performClick();
		submitLogin(menu, "fitter", "spanner", "5678");
		waitFor(() -> app().isLoggedIn && app().userHasWorkflows());
		tag(menu, "btnMenu_2_0").performClick();
		assertEquals(80, shadowOf(menu).getNextStartedActivity().getIntExtra(Workflow.KEY_WORKFLOW_CURRENTID, 0));
	}
}
