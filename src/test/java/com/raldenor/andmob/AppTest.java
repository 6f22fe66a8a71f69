package com.raldenor.andmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs the screens as andmob joins them, with the system's part played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String SEED_EVENT = "070000012345678906"; // serial 1001: type 0, 5 digits
	static final String SEED_HOTP = "140000098765432107"; // serial 2002: type 4, 5 digits

	/** A new process: andmob's static fields start over. */
	@Before
	public void newProcess() throws Exception {
		andmob.mcurProfile = null;
		andmob.mTokenIndex = -1;
		andmob.mHasPin = false;
		andmob.bOnOTPPage = false;
		andmob.mLastAddMethod = 0;
		andmob.mLastTokenName = andmob.mLastTokenSerial = andmob.mLastTokenSeed = "";
		Field mode = andmob.class.getDeclaredField("mCurrentMode");
		mode.setAccessible(true);
		mode.setInt(null, 0);
	}

	static andmob start() {
		return Robolectric.buildActivity(andmob.class).setup().get();
	}

	/** The options menu as andmob builds and prepares it when it opens. */
	static Menu optionsMenu(andmob main) {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps id, whose work goes to another thread, and runs the UI thread until that work comes
	 * back: the screen finishes or shows a new dialog.
	 */
	static void clickAndAwait(Activity a, int id) {
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(id).performClick();
		assertFalse(a.isFinishing() || ShadowDialog.getLatestDialog() != before); // the UI thread isn't held
		for (int i = 0; i < 1000 && !a.isFinishing() && ShadowDialog.getLatestDialog() == before; i++) {
			LockSupport.parkNanos(10_000_000L);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	/** Long-presses v and picks the context menu's item at index. */
	static void contextMenu(View v, int index) {
		v.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen that main started last. */
	static <T extends Activity> T open(Activity main, Class<T> cls) {
		android.content.Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Leaves a screen: main receives its result, as the system hands it on. */
	static void leave(Activity main, Activity screen) {
		if (!screen.isFinishing())
			screen.finish();
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	/** Fills addtoken through the menu's Add token; it leaves the screen when the add succeeds. */
	static addtoken addToken(andmob main, int method, String nameOrURL, String serial, String seedOrCode) {
		shadowOf(main).clickMenuItem(R.id.omaddtoken);
		addtoken add = open(main, addtoken.class);
		((Spinner) add.findViewById(R.id.tokenTypeSpinner)).setSelection(method);
		shadowOf(Looper.getMainLooper()).idle();
		type(add, R.id.tokenNameEdit, nameOrURL);
		type(add, R.id.tokenSerialEdit, serial);
		type(add, R.id.actCodeEdit, seedOrCode);
		if (method == 0 && !nameOrURL.isEmpty())
			clickAndAwait(add, R.id.btnAddToken); // a download
		else
			click(add, R.id.btnAddToken);
		if (add.isFinishing())
			leave(main, add);
		return add;
	}

	static addtoken addByHand(andmob main, String name, String serial, String seed) {
		return addToken(main, 1, name, serial, seed);
	}

	/** An 18-digit seed with its check digits. */
	static String seed(int version, String serial, int properties, String key) {
		String s = version + "" + OneTimePasswordAlgorithm.calcChecksum(Long.parseLong(serial), serial.length())
				+ String.format("%05d", properties) + key;
		return s + OneTimePasswordAlgorithm.calcChecksum(Long.parseLong(s), 17);
	}
}
