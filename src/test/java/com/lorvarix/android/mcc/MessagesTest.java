/*
 * Covers status picking, the message list, reading, the action menu and replies against the fleet
 * server replacement. Local state is read back through MessagesAdapter for user 1234. What reached
 * the server is read from its recorded calls, which include queued calls only after nextLoopTurn.
 * Message 3 is the one with a place and a phone number.
 */
package com.lorvarix.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvarix.database.MessagesAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagesTest extends ServerTest {
	private Intent forMessage(Class<?> activity, int id) {
		// The message activities read their message from the messageId extra.
		return new Intent(app(), activity).putExtra("messageId", id);
	}

	private MessagesAdapter messages() {
		return new MessagesAdapter(app()).open();
	}

	@Test
	public void pickedStatusIsSentAndShownOnTheMenu() {
		MainMenu menu = signIn();
		tag(menu, "btnMenu_1_0").performClick();
		Status status = next(menu);
		ListView list = status.findViewById(R.id.lst_status);
		shadowOf(list).populateItems();
		// Clicking the status row at index 1 finishes Status. Its result must be handed back
		// before the menu shows the chosen text, and the server's updateStatus call carries id 2.
		shadowOf(list).performItemClick(1);
		assertTrue(status.isFinishing());
		returnResult(menu, status);

		assertEquals("<Driving>", ((TextView) tag(menu, "txtMenuB_1_0")).getText().toString());
		nextLoopTurn(menu);
		assertEquals("2", lastCall("updateStatus").get("id"));
	}

	@Test
	public void listShowsStateIconsAndDeletesAllAfterYes() {
		MainMenu menu = signIn();
		MessagesAdapter db = messages();
		// Message 1 stays new, 2 is marked read and 3 replied, so rows 0 to 2 must show the three
		// icons in that order.
		db.markAsRead(1234, 2);
		db.markAsReplied(1234, 3);
		tag(menu, "btnMenu_1_1").performClick();
		Messages list = next(menu);
		ListView view = list.findViewById(R.id.lst_list);
		shadowOf(view).populateItems();

		int[] icons = {R.drawable.mail_new, R.drawable.mail_read, R.drawable.mail_answered};
		for (int i = 0; i < 3; i++) {
			View row = view.getChildAt(i);
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.img_messageIcon)).getDrawable()).getCreatedFromResId());
		}
		assertEquals("Pick-up moved", ((TextView) view.getChildAt(0).findViewById(R.id.lbl_messageSubject)).getText().toString());
		assertEquals("16/12/2026 08:00", ((TextView) view.getChildAt(0).findViewById(R.id.lbl_messageDate)).getText().toString());

		// Here btn_barTab deletes every message after Yes. The list empties and the application no
		// longer reports messages for the user.
		list.findViewById(R.id.btn_barTab).performClick();
		clickYes();
		assertEquals(0, view.getAdapter().getCount());
		assertFalse(app().userHasMessages());
	}

	@Test
	public void firstReadShowsTheMessageMarksItReadAndSendsMessageRead() {
		MainMenu menu = signIn();
		MessageRead read = Robolectric.buildActivity(MessageRead.class, forMessage(MessageRead.class, 3)).setup().get();
		String page = shadowOf((WebView) read.findViewById(R.id.lbl_htmlContent)).getLastLoadData().data;
		for (String part : new String[] {"Dispatch", "Meet the customer", "16/12/2026 09:00", "Mr Smith waits", "+441632960001"}) {
			assertTrue(part, page.contains(part));
		}
		// The read time is stored on the first open. A second open must neither send another
		// messageRead nor change the stored time.
		String dateRead = columnOf(3, "dateRead");
		assertFalse(dateRead.isEmpty());

		Robolectric.buildActivity(MessageRead.class, forMessage(MessageRead.class, 3)).setup();
		nextLoopTurn(menu);
		int receipts = 0;
		for (java.util.Map<String, String> call : server.calls()) {
			if ("messageRead".equals(call.get("mode"))) receipts++;
		}
		assertEquals(1, receipts);
		assertEquals(dateRead, columnOf(3, "dateRead"));
	}

	/**
	 * The cursor is read without being moved, so fetchForUser must return it already on the row.
	 * After a delete it returns null, as checked below.
	 */
	private String columnOf(int id, String column) {
		android.database.Cursor c = messages().fetchForUser(1234, id);
		return c.getString(c.getColumnIndex(column));
	}

	@Test
	public void actionsOfferMapNavigateCallAndDeleteOnlyWhenTheMessageHasThem() {
		signIn();
		MessageAction plain = Robolectric.buildActivity(MessageAction.class, forMessage(MessageAction.class, 2)).setup().get();
		// Tags map to different actions per message: for message 2 Delete sits at 1_0 and 2_0 is
		// hidden, while for message 3 those cells open the map and navigation.
		assertEquals("Delete", ((TextView) tag(plain, "txtMenuA_1_0")).getText().toString());
		assertEquals(View.GONE, tag(plain, "btnMenu_2_0").getVisibility());

		MessageRead read = Robolectric.buildActivity(MessageRead.class, forMessage(MessageRead.class, 3)).setup().get();
		// btn_barValid on the read screen opens the action menu for the same message.
		read.findViewById(R.id.btn_barValid).performClick();
		MessageAction full = next(read);
		tag(full, "btnMenu_1_0").performClick();
		Intent map = shadowOf(full).getNextStartedActivity();
		assertEquals(Map.class.getName(), map.getComponent().getClassName());
		assertEquals(51.5074, map.getDoubleExtra("Lat", 0), 1e-9);
		tag(full, "btnMenu_2_0").performClick();
		assertEquals("google.navigation:q=51.5074,-0.1278", shadowOf(full).getNextStartedActivity().getData().toString());
		tag(full, "btnMenu_0_1").performClick();
		Intent call = shadowOf(full).getNextStartedActivity();
		// ACTION_CALL places the call directly instead of opening the dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+441632960001", call.getData().toString());

		tag(full, "btnMenu_1_1").performClick();
		clickYes();
		// Delete after Yes removes the row and finishes the menu. Passing that result back
		// finishes the read screen as well.
		assertTrue(full.isFinishing());
		assertNull(messages().fetchForUser(1234, 3));
		returnResult(read, full);
		assertTrue(read.isFinishing());
	}

	@Test
	public void replyByChoiceOrFreeTextIsSentAndMarksTheMessageAnswered() {
		MainMenu menu = signIn();
		Intent withAnswers = forMessage(MessageReply.class, 1).putExtra("answer1", "OK").putExtra("answer2", "Call me")
				.putExtra("answer3", "").putExtra("answer4", "").putExtra("answer5", "");
		MessageReply reply = Robolectric.buildActivity(MessageReply.class, withAnswers).setup().get();
		reply.findViewById(R.id.btn_barValid).performClick();
		// Pressing send before choosing an answer shows the no-reply box. The choice at index 1 is
		// then picked and sent, which finishes the screen.
		assertEquals(app().getString(R.string.mess_noReply), latestMessage());

		ListView choices = reply.findViewById(R.id.lst_list);
		shadowOf(choices).populateItems();
		shadowOf(choices).performItemClick(1);
		reply.findViewById(R.id.btn_barValid).performClick();
		assertTrue(reply.isFinishing());

		Intent noAnswers = forMessage(MessageReply.class, 2).putExtra("answer1", "").putExtra("answer2", "")
				.putExtra("answer3", "").putExtra("answer4", "").putExtra("answer5", "");
		// With every answer empty, the free-text field supplies the reply. Back on a second reply
		// screen finishes it without sending, so the last sendMessageReply is the free text.
		MessageReply free = Robolectric.buildActivity(MessageReply.class, noAnswers).setup().get();
		((EditText) free.findViewById(R.id.txt_freeText)).setText("On my way");
		free.findViewById(R.id.btn_barValid).performClick();
		assertTrue(free.isFinishing());
		MessageReply closed = Robolectric.buildActivity(MessageReply.class, noAnswers).setup().get();
		closed.findViewById(R.id.btn_barBack).performClick();
		assertTrue(closed.isFinishing());

		nextLoopTurn(menu);
		assertEquals("On my way", lastCall("sendMessageReply").get("reply"));
		// The reply to message 1 is found among all calls by its id and its reply key. Both
		// messages end up marked replied locally.
		assertEquals("Call me", server.calls().stream().filter(c -> "1".equals(c.get("id")) && c.containsKey("reply")).findFirst().get().get("reply"));
		assertEquals("1", columnOf(1, "replied"));
		assertEquals("1", columnOf(2, "replied"));
	}
}
