/*
 * Checks changepin's on and off settings and its refusal of an empty PIN, the PIN page that locks
 * andmob at start, and the retry limit that deletes every token. setPin enables a PIN through
 * changepin and saves it with the back key; pressBack sends a full key press and runs the UI work
 * it queues. assertMenuEnabled reads the menu as andmob prepares it.
 */
package com.raldenor.andmob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;

public class PinTest extends AppTest {

	@Test
	public void changesPinSettings() {
		andmob main = start();
		changepin pin = openChangePin(main);
		// A fresh database starts with the PIN off.
		assertTrue(((RadioButton) pin.findViewById(R.id.optionoff)).isChecked());
		// The PIN fields are hidden while the PIN is off.
		assertEquals(View.INVISIBLE, pin.findViewById(R.id.changepin_pinset).getVisibility());
		click(pin, R.id.optionon);
		assertEquals(View.VISIBLE, pin.findViewById(R.id.changepin_pinset).getVisibility());
		assertEquals(View.VISIBLE, pin.findViewById(R.id.changepin_pinretry).getVisibility());

		// Back with the PIN on and its field empty is refused: the screen stays and shows a
		// warning.
		pressBack(pin);
		assertFalse(pin.isFinishing());
		assertEquals(pin.getString(R.string.txtwarningemptypin), dialogMessage());
		type(pin, R.id.changepin_pinset, "2468");
		type(pin, R.id.changepin_pinretry, "99999999999"); // too large for an int: saved all the same
		pressBack(pin);
		assertTrue(pin.isFinishing());
		// PinManager reads the database directly, so the saved setting is checked without any
		// screen.
		assertTrue(PinManager.isPINOn());

		changepin again = openChangePin(main);
		assertTrue(((RadioButton) again.findViewById(R.id.optionon)).isChecked());
		assertEquals(View.VISIBLE, again.findViewById(R.id.changepin_pinset).getVisibility());
		click(again, R.id.optionoff);
		pressBack(again);
		assertTrue(again.isFinishing());
		assertFalse(PinManager.isPINOn());
		// A new changepin screen reads the stored setting back.
		assertTrue(((RadioButton) openChangePin(main).findViewById(R.id.optionoff)).isChecked());
	}

	@Test
	public void unlocksAtStart() {
		andmob main = start();
		addByHand(main, "Mail", "1001", SEED_EVENT);
		setPin(main, "2468", "3");

		// opened again while the process lives on: the lock holds all the same
		andmob locked = start();
		assertEquals(View.VISIBLE, locked.findViewById(R.id.layoutpin).getVisibility());
		assertEquals(View.GONE, locked.findViewById(R.id.layoutotp).getVisibility());
		// While locked, Change PIN, Add token and Manage tokens are disabled.
		assertMenuEnabled(locked, false);

		type(locked, R.id.pinpage_editpinentered, "1111");
		click(locked, R.id.pinpage_btnpinok);
		// The retry limit is 3, so one wrong PIN leaves 2 tries.
		assertEquals(String.format(locked.getString(R.string.pinAlertInvalidPin), 2), dialogMessage());
		assertEquals(View.GONE, locked.findViewById(R.id.layoutotp).getVisibility());

		type(locked, R.id.pinpage_editpinentered, "2468");
		click(locked, R.id.pinpage_btnpinok);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.layoutotp).getVisibility());
		assertEquals(View.GONE, locked.findViewById(R.id.layoutpin).getVisibility());
		assertEquals("Mail", text(locked, R.id.otppage_currenttoken));
		assertMenuEnabled(locked, true);
	}

	@Test
	public void lastWrongPinDeletesEveryToken() throws Exception {
		andmob main = start();
		addByHand(main, "Mail", "1001", SEED_EVENT);
		addByHand(main, "Bank", "2002", SEED_HOTP);
		setPin(main, "2468", "2");

		// The static PIN flag is reset here, so the lock below comes from the database.
		newProcess();
		andmob locked = start();
		// Two wrong PINs use up the limit of 2.
		for (int i = 0; i < 2; i++) {
			type(locked, R.id.pinpage_editpinentered, "1111");
			click(locked, R.id.pinpage_btnpinok);
		}
		assertEquals(String.format(locked.getString(R.string.pinAlertInvalidPin), 0), dialogMessage());
		andmob.mTokenDbHelper.open();
		// The last wrong try has deleted every token.
		assertEquals(0, andmob.mTokenDbHelper.fetchAllTokens().getCount());

		// the right PIN now opens on no token, in the same run
		type(locked, R.id.pinpage_editpinentered, "2468");
		click(locked, R.id.pinpage_btnpinok);
		assertEquals("No token yet", text(locked, R.id.otppage_currenttoken));
		// With no token, the controls that need one are disabled.
		for (int id : new int[] { R.id.otppage_tokeninfo, R.id.otppage_tokensync, R.id.lablemodeswitch })
			assertFalse(locked.findViewById(id).isEnabled());
		click(locked, R.id.otppage_btngenerateotp);
		// Generating with no token leaves the text empty.
		assertEquals("", text(locked, R.id.otptextarea));
	}

	private static changepin openChangePin(andmob main) {
		shadowOf(main).clickMenuItem(R.id.omchangepin);
		return open(main, changepin.class);
	}

	private static void setPin(andmob main, String pin, String retry) {
		changepin screen = openChangePin(main);
		click(screen, R.id.optionon);
		type(screen, R.id.changepin_pinset, pin);
		type(screen, R.id.changepin_pinretry, retry);
		// Back saves the settings and leaves the screen.
		pressBack(screen);
	}

	private static void pressBack(Activity a) {
		// Down and up together make one complete back press for the screen.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertMenuEnabled(andmob main, boolean enabled) {
		Menu menu = optionsMenu(main);
		for (int id : new int[] { R.id.omchangepin, R.id.omaddtoken, R.id.osmtokenmanage })
			assertEquals(enabled, menu.findItem(id).isEnabled());
	}
}
