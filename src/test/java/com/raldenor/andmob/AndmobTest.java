/*
 * Checks andmob's start screen with no token, the token info screen reached from it, and the Exit
 * menu item. Each test runs on the static state that AppTest resets and on an Activity that
 * AppTest.start builds.
 */
package com.raldenor.andmob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class AndmobTest extends AppTest {

	@Test
	public void startsOnOtpPageWithoutToken() {
		andmob main = start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutotp).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutpin).getVisibility());
		assertEquals("No token yet", text(main, R.id.otppage_currenttoken));
		// The token info, sync and mode controls need a token, so they are disabled here.
		assertFalse(main.findViewById(R.id.otppage_tokeninfo).isEnabled());
		assertFalse(main.findViewById(R.id.otppage_tokensync).isEnabled());
		assertFalse(main.findViewById(R.id.lablemodeswitch).isEnabled());

		Menu menu = optionsMenu(main);
		// Compared by index, so the menu's item order is checked as well as its titles.
		String[] titles = { "Change PIN", "Add token", "Manage tokens", "Exit" };
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
			assertTrue(menu.getItem(i).isEnabled());
		}
	}

	@Test
	public void viewsTokenInfo() {
		andmob main = start();
		addByHand(main, "Mail", "1001", SEED_EVENT);
		assertTrue(main.findViewById(R.id.otppage_tokeninfo).isEnabled());

		click(main, R.id.otppage_tokeninfo);
		// The info button stays disabled from the tap until the screen's result is handed back by
		// leave.
		assertFalse(main.findViewById(R.id.otppage_tokeninfo).isEnabled());
		viewtoken info = open(main, viewtoken.class);
		ListView list = info.getListView();
		ListAdapter rows = list.getAdapter();
		// Row 0 is the header, so expected[i] is checked against adapter row i + 1.
		assertEquals(7, rows.getCount()); // the header, then six rows
		String[][] expected = { { "Label", "Mail" }, { "App", "Unknown" }, { "Token SN", "1001" },
				{ "Service URL", "Unknown" }, { "App URL", "Unknown" }, { "Expire date", null } };
		for (int i = 0; i < expected.length; i++) {
			ViewGroup row = (ViewGroup) rows.getView(i + 1, null, list);
			assertEquals(expected[i][0], text(row, R.id.tokeninfo_name));
			if (expected[i][1] != null)
				assertEquals(expected[i][1], text(row, R.id.tokeninfo_value));
		}
		assertTrue(text((ViewGroup) rows.getView(6, null, list), R.id.tokeninfo_value).contains("9999"));

		leave(main, info);
		assertTrue(main.findViewById(R.id.otppage_tokeninfo).isEnabled());
	}

	@Test
	public void exitFinishes() {
		andmob main = start();
		shadowOf(main).clickMenuItem(R.id.omexit);
		assertTrue(main.isFinishing());
		// ShadowProcess records the kill, so Exit is shown to end the process as well as finish
		// the screen.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
