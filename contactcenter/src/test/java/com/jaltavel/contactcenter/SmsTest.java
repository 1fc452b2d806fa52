/*
 * Tests the SMS features on top of Robolectric and seeded device stores. The SMS tab lists one row
 * per number with its newest body and reloads on an SMS_RECEIVED broadcast. The search screen
 * filters by body, contact name and number. A conversation shows date rows and bubbles, sends
 * through SmsManager, and writes the sent box once the sent intent fires. The compose screen
 * builds recipient chips and sends through the stub server. Shared static helpers seed the stores,
 * open screens, drive the send dialog, and read back rows, bubbles and chips.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.ui.activity.SearchSmsMsgsActivity;
import com.jaltavel.contactcenter.ui.activity.SelectContactsActivity;
import com.jaltavel.contactcenter.ui.activity.SmsMsgsConversationsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stub.host.Host;
import stub.server.CcServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsTest.Radio.class)
public class SmsTest {
	/** The phone's SMS service (Robolectric has none): it answers with its defaults. */
	@Implements(SmsManager.class)
	public static class Radio extends ShadowSmsManager {
		/**
		 * Returning ISms.Default keeps SmsManager calls that reach the service from throwing,
		 * while ShadowSmsManager still records each sent text.
		 */
		@Implementation
		protected static ISms getISmsServiceOrThrow() {
			return new ISms.Default();
		}
	}

	/**
	 * Base time in milliseconds for seeded messages; later ones are a second apart after it, which
	 * sets their order.
	 */
	static final long T0 = 1700000000000L;

	/** Device SMS with 10086 (received, then sent) and one received from 李四, a device contact. */
	static DeviceStore deviceSms() {
		// Contacts are seeded first so the SMS list can show a name for 13900005678 instead of the
		// number.
		DeviceStore.contacts().phone(3, "李四", "13900005678", 2).phone(2, "张三", "13800001234", 2);
		// Types 1 and 2 mark received and sent, as in the Android SMS provider; the later 10086
		// message is that thread's newest body.
		return DeviceStore.sms().sms("10086", "Your balance is 5 yuan", T0, 1).sms("10086", "thanks", T0 + 1000, 2)
				.sms("13900005678", "See you at noon", T0 + 2000, 1);
	}

	static ListView smsTab(LeaderActivity leader) {
		AppHost.click(leader, R.id.rlMiddleRightTitle);
		// The list appears when the tab is first shown and is filled afterwards, so there is one
		// wait for each step.
		Host.runUntil(() -> leader.findViewById(R.id.lvMsgs) != null, 5000);
		ListView list = (ListView) leader.findViewById(R.id.lvMsgs);
		Host.runUntil(() -> list.getAdapter().getCount() > 0, 5000);
		return list;
	}

	/** With the device SMS in place, logs in and opens the compose screen from the SMS tab's button. */
	static SmsMsgsConversationsActivity compose() {
		deviceSms();
		LeaderActivity leader = AppHost.login();
		smsTab(leader);
		AppHost.click(leader, R.id.btnFunction);
		return Host.waitFor(SmsMsgsConversationsActivity.class, 3000);
	}

	/** "name | newest body" of each row that the list's adapter builds. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no recycled view builds every row afresh, so rows off screen are read
			// too.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.tvNumber)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.tvBody)).getText());
		}
		return rows;
	}

	@Test
	public void conversationsGroupedByNumberRefreshOnReceivedAndNewOpensCompose() {
		DeviceStore store = deviceSms();
		LeaderActivity leader = AppHost.login();
		ListView list = smsTab(leader);

		List<String> rows = rows(list);
		// Three messages make two rows: both 10086 messages share one, and the contact's row is
		// first because its message is newest.
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList("李四 | See you at noon", "10086 | thanks"), rows);

		store.sms("10010", "New bill", T0 + 3000, 1);
		// The broadcast carries no message, so the screen must read the new one from the store;
		// the newest row goes to the top.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 3, 5000));
		assertEquals("10010 | New bill", rows(list).get(0));

		AppHost.click(leader, R.id.btnFunction);
		SmsMsgsConversationsActivity compose = Host.waitFor(SmsMsgsConversationsActivity.class, 3000);
		// A new message opens the screen with the recipient area shown.
		assertEquals(View.VISIBLE, compose.findViewById(R.id.llRecvers).getVisibility());
	}

	@Test
	public void searchFiltersConversationsByBodyNameAndNumber() {
		deviceSms();
		LeaderActivity leader = AppHost.login();
		smsTab(leader);
		// the contacts tab has a keyword box of the same id
		((View) leader.findViewById(R.id.lvMsgs).getParent()).findViewById(R.id.etKeyword).performClick();
		// The keyword box opens a separate search activity instead of filtering in place.
		SearchSmsMsgsActivity search = Host.waitFor(SearchSmsMsgsActivity.class, 3000);
		EditText keyword = (EditText) search.findViewById(R.id.etKeyword);
		ListView list = (ListView) search.findViewById(R.id.lvMsgs);
		// the screen's first load (no keyword yet) ends by unlocking its list
		ViewGroup lock = (ViewGroup) search.findViewById(R.id.lockLayout);
		Host.runUntil(() -> lock.getChildCount() == 1, 3000);

		// Each case holds the keyword, then the expected first row's name; the length minus one is
		// the row count, so one name means one row and none means no rows. 5678 matches the end of
		// the contact's number.
		for (String[] c : new String[][] { { "balance", "10086" }, { "李四", "李四" }, { "5678", "李四" }, { "nothing like it" } }) {
			keyword.setText(c[0]);
			// Each keyword change reloads, and the list is back once lockLayout again holds a
			// single child.
			assertTrue(Host.runUntil(() -> lock.getChildCount() == 1, 5000));
			assertEquals(c[0], c.length - 1, list.getAdapter().getCount());
			if (c.length > 1) {
				assertTrue(rows(list).get(0).startsWith(c[1] + " | "));
			}
		}
	}

	@Test
	public void conversationShowsThreadSendsLocallyIntoSentBoxAndCalls() throws Exception {
		DeviceStore store = deviceSms();
		LeaderActivity leader = AppHost.login();
		ListView smsList = smsTab(leader);
		// Row 1 is the 10086 thread, the older of the two.
		smsList.getAdapter().getView(1, null, smsList).performClick();
		SmsMsgsConversationsActivity thread = Host.waitFor(SmsMsgsConversationsActivity.class, 3000);
		ListView msgs = (ListView) thread.findViewById(R.id.lvMsgs);

		// a date row, then a bubble: received left, sent right
		assertEquals(4, msgs.getAdapter().getCount());
		assertEquals(Arrays.asList("Your balance is 5 yuan", "thanks"), bubbles(msgs));
		assertEquals(SmsMsgsConversationsActivity.TYPE_RECV, msgs.getAdapter().getItemViewType(1));
		assertEquals(SmsMsgsConversationsActivity.TYPE_SENT, msgs.getAdapter().getItemViewType(3));

		// The bubble appears before the radio reports, with the sending label in its date row.
		PendingIntent sent = sendLocally(thread, "Top up 50");
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("10086", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Top up 50", sms.getLastSentTextMessageParams().getText());
		assertEquals("Top up 50", bubbles(msgs).get(2));
		String sending = thread.getString(R.string.sending);
		assertEquals(sending, dateRow(msgs, 2));

		// the radio reports the part sent: SentMsgReceiver writes it to the sent box, the thread and the list follow
		sent.send(Activity.RESULT_OK);
		// Type 2 is the sent box; a count of exactly one shows the report is written once.
		assertTrue(Host.runUntil(() -> store.count("address=? and body=? and type=2", "10086", "Top up 50") == 1, 5000));
		assertTrue(Host.runUntil(() -> !sending.equals(dateRow(msgs, 2)), 5000));
		assertEquals(Arrays.asList("Your balance is 5 yuan", "thanks", "Top up 50"), bubbles(msgs));
		assertTrue(Host.runUntil(() -> rows(smsList).get(0).equals("10086 | Top up 50"), 5000));

		// two messages in a row: the first one's report still writes the first
		PendingIntent first = sendLocally(thread, "Call me");
		sendLocally(thread, "Bye");
		// Only the first intent fires while the second is pending, so each report must find its
		// own message, not the latest one.
		first.send(Activity.RESULT_OK);
		assertTrue(Host.runUntil(() -> store.count("body=? and type=2", "Call me") == 1, 5000));

		// no contact for 10086: the header menu shows the call button
		thread.findViewById(R.id.ivMenuIcon).performClick();
		AppHost.click(thread, R.id.ivCall);
		// The call goes out through the SIP service with the thread's number in the remote
		// contact.
		assertTrue(Host.sipService().getCurrentCall().getRemoteContact().contains("10086"));
	}

	@Test
	public void composeTakesChipsFromSuggestionsAndTypingAndSendsThroughServer() {
		SmsMsgsConversationsActivity compose = compose();
		EditText recvers = (EditText) compose.findViewById(R.id.etRecvers);

		// append goes through the field's text-change handling as typing does; the popup's first
		// suggestion must be the device contact.
		recvers.getText().append("lisi");
		Host.follow();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView suggestions = (ListView) popup.getContentView().findViewById(R.id.lvMenuItems);
		View suggestion = suggestions.getAdapter().getView(0, null, suggestions);
		// Host.texts gives the row's texts in order: name, type label, number.
		assertEquals(Arrays.asList("李四", "手机", "13900005678"), Host.texts(suggestion));
		suggestion.performClick();
		Host.follow();
		assertFalse(popup.isShowing());
		assertEquals(1, chips(recvers));

		// A trailing semicolon ends a typed number and turns it into the second chip.
		recvers.getText().append("13700001111;");
		Host.follow();
		assertEquals(2, chips(recvers));

		CcServer server = AppHost.server();
		// before is the server's message count, so the new message is read at that index.
		int before = server.sentSms().size();
		((EditText) compose.findViewById(R.id.etBody)).setText("Meeting at 3");
		AppHost.click(compose, R.id.btnSend);
		chooseSendMethod(1);
		assertTrue(Host.runUntil(() -> server.sentSms().size() > before, 5000));
		CcServer.Sms sent = server.sentSms().get(before);
		assertEquals("Meeting at 3", sent.body);
		// Numbers keep chip order: the suggested contact first, then the typed one.
		assertEquals(Arrays.asList("13900005678", "13700001111"), sent.numbers);
		assertEquals(AppHost.AGENT_ID, sent.agentid);

		// the server refuses (the session ended): its answer is shown and the text stays to send again
		com.jaltavel.contactcenter.Config.setToken("ended");
		EditText body = (EditText) compose.findViewById(R.id.etBody);
		body.setText("Meeting at 4");
		AppHost.click(compose, R.id.btnSend);
		chooseSendMethod(1);
		assertTrue(Host.runUntil(() -> "Invalid token".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The body field is not cleared when the server refuses.
		assertEquals("Meeting at 4", body.getText().toString());
	}

	@Test
	public void selectContactsReturnsCheckedNumbersAndCancelReturnsNothing() {
		SmsMsgsConversationsActivity compose = compose();
		EditText recvers = (EditText) compose.findViewById(R.id.etRecvers);

		AppHost.click(compose, R.id.tvAddContacts);
		SelectContactsActivity select = Host.waitFor(SelectContactsActivity.class, 3000);
		tap(numberBox(select, "13800001234"));
		// Cancel after checking a box must add no chip.
		AppHost.click(select, R.id.btnCancel);
		assertTrue(Host.top() == compose);
		assertEquals(0, chips(recvers));

		AppHost.click(compose, R.id.tvAddContacts);
		select = Host.waitFor(SelectContactsActivity.class, 3000);
		tap(numberBox(select, "13800001234"));
		// Tapping 13900005678 twice leaves it unchecked, so only 13800001234 stays checked and one
		// chip is added.
		tap(numberBox(select, "13900005678"));
		tap(numberBox(select, "13900005678"));
		AppHost.click(select, R.id.btnConfirm);
		assertTrue(Host.top() == compose);
		assertEquals(1, chips(recvers));
	}

	/** The check box of the select screen's row for the number (rows show "type:number"). */
	static View numberBox(SelectContactsActivity select, String number) {
		ListView list = (ListView) select.findViewById(R.id.lvContacts);
		// Only rows already laid out are searched through getChildAt; a number off screen throws.
		Host.runUntil(() -> list.getChildCount() > 0, 3000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Matching with the colon requires the number to follow a type label.
			if (Host.texts(row).toString().contains(":" + number)) {
				return row.findViewById(R.id.cbSelectNumber);
			}
		}
		throw new AssertionError("no row for " + number);
	}

	/** A finger's tap: the view is pressed while it clicks. */
	static void tap(View view) {
		view.setPressed(true);
		view.performClick();
		view.setPressed(false);
		Host.follow();
	}

	/** Sends the body from the conversation through the phone; returns the sent intent given to the radio. */
	static PendingIntent sendLocally(SmsMsgsConversationsActivity thread, String body) {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Clearing first makes the wait below see only this send, not one left from an earlier
		// call.
		sms.clearLastSentTextMessageParams();
		((EditText) thread.findViewById(R.id.etBody)).setText(body);
		AppHost.click(thread, R.id.btnSend);
		chooseSendMethod(0);
		assertTrue(Host.runUntil(() -> sms.getLastSentTextMessageParams() != null, 5000));
		// The sent intent is returned unfired; the caller fires it to act as the radio's report.
		return sms.getLastSentTextMessageParams().getSentIntent();
	}

	/** Picks local (0) or remote (1) in the send dialog (the version check may have a dialog of its own). */
	static void chooseSendMethod(int which) {
		// The send dialog is the first showing AlertDialog with exactly two list items, which sets
		// it apart from other dialogs.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getItems() != null
					&& shadowOf((AlertDialog) dialog).getItems().length == 2) {
				shadowOf((AlertDialog) dialog).clickOnItem(which);
				return;
			}
		}
		throw new AssertionError("no send dialog");
	}

	static int chips(EditText recvers) {
		// Each chip is an ImageSpan over the text, so counting spans across the whole field counts
		// recipients.
		return recvers.getText().getSpans(0, recvers.length(), ImageSpan.class).length;
	}

	/** Message bodies of a conversation list (odd rows). */
	static List<String> bubbles(ListView msgs) {
		List<String> bodies = new ArrayList<>();
		// Starting at 1 in steps of 2 skips date rows; with 6 rows it reads rows 1, 3 and 5.
		for (int i = 1; i < msgs.getAdapter().getCount(); i += 2) {
			bodies.addAll(Host.texts(msgs.getAdapter().getView(i, null, msgs)));
		}
		return bodies;
	}

	static String dateRow(ListView msgs, int message) {
		// The date row for message n is at index 2n; its first text is the date, or the sending
		// label while a send is pending.
		return Host.texts(msgs.getAdapter().getView(message * 2, null, msgs)).get(0);
	}
}
