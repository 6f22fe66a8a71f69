/*
 * Drives mantokens from andmob's menu, picking, renaming and deleting tokens, and checks after
 * each return that andmob's label follows the change. It also swipes and long-presses andmob's
 * current-token label to step between tokens. openManage opens the screen; row lays the list out
 * and fetches a child to long-press; assertRows reads every row through the adapter.
 */
package com.raldenor.andmob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ManageTokensTest extends AppTest {

	@Test
	public void managesTokens() {
		andmob main = start();
		addByHand(main, "Mail", "1001", SEED_EVENT);
		addByHand(main, "Bank", "2002", SEED_HOTP);
		addByHand(main, "Time", "4004", seed(0, "4004", 1, "1111122222"));

		mantokens man = openManage(main);
		// The first token added stays current while the others are added.
		assertRows(man, "Mail 1001 (current)", "Bank 2002 ", "Time 4004 ");
		ListView list = (ListView) man.findViewById(R.id.mainList);
		// Position 1 reaches the click listener, which makes Bank current.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertRows(man, "Mail 1001 ", "Bank 2002 (current)", "Time 4004 ");
		// leave hands RESULT_OK back, so andmob reloads and its label shows Bank.
		leave(main, man);
		assertEquals("Bank", text(main, R.id.otppage_currenttoken));

		man = openManage(main);
		contextMenu(row(man, 1), 0); // Rename
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Savings");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertRows(man, "Mail 1001 ", "Savings 2002 (current)", "Time 4004 ");
		leave(main, man);
		assertEquals("Savings", text(main, R.id.otppage_currenttoken));

		// The OTP press starts a countdown that is still running when the token is deleted below.
		click(main, R.id.otppage_btngenerateotp); // its countdown outlives the token
		man = openManage(main);
		contextMenu(row(man, 1), 1); // Delete the current token: the first left becomes current
		assertRows(man, "Mail 1001 (current)", "Time 4004 ");
		contextMenu(row(man, 1), 1);
		// After Time, at row 1, is deleted, Mail is the only row left, at row 0.
		contextMenu(row(man, 0), 1);
		assertRows(man);
		leave(main, man);
		assertEquals("No token yet", text(main, R.id.otppage_currenttoken));
		idleFor(61);
		// 61 s later the countdown has emptied the OTP text even with no token left.
		assertEquals("", text(main, R.id.otptextarea));
	}

	@Test
	public void switchesTokensOnTheLabel() {
		andmob main = start();
		addByHand(main, "Mail", "1001", SEED_EVENT);
		View label = main.findViewById(R.id.otppage_currenttoken);
		fling(label, 150);
		assertEquals("Mail", text(main, R.id.otppage_currenttoken)); // one token: nothing changes

		addByHand(main, "Bank", "2002", SEED_HOTP);
		addByHand(main, "Time", "4004", seed(0, "4004", 1, "1111122222"));
		// With Mail, Bank and Time in order and Mail current, a negative swipe steps back and
		// wraps from the first token to the last.
		fling(label, -150);
		assertEquals("Time", text(main, R.id.otppage_currenttoken));
		// A positive swipe steps forward and wraps from the last token back to the first.
		fling(label, 150);
		assertEquals("Mail", text(main, R.id.otppage_currenttoken));
		// A long press also steps forward, from Mail to Bank.
		label.performLongClick();
		assertEquals("Bank", text(main, R.id.otppage_currenttoken));
	}

	private static mantokens openManage(andmob main) {
		shadowOf(main).clickMenuItem(R.id.osmtokenmanage);
		return open(main, mantokens.class);
	}

	private static View row(mantokens man, int position) {
		// Runs pending UI work first so the list's laid-out children match the latest adapter.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) man.findViewById(R.id.mainList)).getChildAt(position);
	}

	private static void assertRows(mantokens man, String... rows) {
		ListView list = (ListView) man.findViewById(R.id.mainList);
		// Rows are read through the adapter, so the check does not depend on which children are
		// laid out.
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row reads "name serial mark"; a non-current row ends in a space because its
			// mark is empty.
			assertEquals(rows[i], text(row, R.id.tokenrowtextname) + " " + text(row, R.id.tokenrowtextserial)
					+ " " + text(row, R.id.tokenrowtextcurrent));
		}
	}

	/** A swipe of dx pixels across v, then time for a long press to fire were it still pending. */
	private static void fling(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		// Down at x = 160, a move halfway 20 ms later, and up at 160 + dx 40 ms after the down.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160 + dx / 2, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160 + dx, 10, 0));
		// If the gesture were taken as a long press, its extra step would run during this second
		// and show in the label.
		idleFor(1);
	}
}
