/*
 * Checks OneTimePasswordAlgorithm against RFC 4226 and RFC 6287 answers and its Luhn check digits.
 * It then drives andmob end to end for tokens added by hand: bad seeds, event, time and mixed
 * tokens, OCRA signing and challenge mode. Expected screen text is computed here with the same
 * algorithm class and Encryptor key derivations.
 */
package com.raldenor.andmob;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;

public class OtpTest extends AppTest {
	/**
	 * The RFC test secret as ASCII bytes.
	 */
	private static final byte[] RFC_KEY = "12345678901234567890".getBytes();

	@Test
	public void algorithmsGiveKnownAnswers() {
		// RFC 4226, with Profile's offset 16 taking dynamic truncation
		String[] hotp = { "755224", "287082", "359152" };
		// Offset 16 is not below hash.length - 4 = 16 for a 20-byte SHA-1 hash, so generateOTP
		// uses dynamic truncation; counters 0, 1 and 2 give the RFC values.
		for (int i = 0; i < hotp.length; i++)
			assertEquals(hotp[i], OneTimePasswordAlgorithm.generateOTP(RFC_KEY, i, 6, false, 16));
		// Offset 1 lies inside the hash, so the fixed offset replaces dynamic truncation and the
		// code changes.
		assertEquals("339280", OneTimePasswordAlgorithm.generateOTP(RFC_KEY, 0, 6, false, 1));
		// the byte form over the serialized factor, with the Luhn digit appended
		assertEquals("7552243", OneTimePasswordAlgorithm.generateOTP(RFC_KEY,
				OneTimePasswordAlgorithm.SerializeInt(0L), 6, true, -1));
		// 12 digits, zero-padded
		assertEquals("001284755224", OneTimePasswordAlgorithm.generateOTP(RFC_KEY, 0, 12, false, 16));
		// RFC 6287
		String suite = "OCRA-1:HOTP-SHA1-6:QN08";
		// Suite QN08 has no counter or PIN, so the data is the suite, a 0 byte and the 128
		// question bytes.
		assertEquals("237653", OneTimePasswordAlgorithm.generateOCRA(suite, RFC_KEY, 0, "00000000", "", "", 0));
		assertEquals("243178", OneTimePasswordAlgorithm.generateOCRA(suite, RFC_KEY, 0, "11111111", "", "", 0));
		// the seeds' check digits
		assertEquals(7, OneTimePasswordAlgorithm.calcChecksum(1001, 4));
		// These are SEED_HOTP's first 17 digits; 7 is its last digit.
		assertEquals(7, OneTimePasswordAlgorithm.calcChecksum(14000009876543210L, 17));
	}

	@Test
	public void addsTokenByHand() {
		andmob main = start();
		assertTrue(addByHand(main, "Mail", "1001", SEED_EVENT).isFinishing());
		assertEquals("Mail", text(main, R.id.otppage_currenttoken));
		andmob.mTokenDbHelper.open();
		assertEquals(1, andmob.mTokenDbHelper.fetchAllTokens().getCount());
		// The id andmob holds in memory matches the current id stored in the database.
		assertEquals(andmob.mTokenIndex, andmob.mTokenDbHelper.getCurrentTokenId());
	}

	@Test
	public void rejectsBadSeedsAndEmptyFields() {
		andmob main = start();
		// Each seed breaks one rule: 17 digits instead of 18, version 2, serial check digit 6
		// instead of 7, and final check digit 5 instead of 6.
		String[][] faults = { { "07000001234567890", "S_ERR_SEED_LENGTH" },
				{ "270000012345678906", "S_ERR_SEED_VERSION" },
				{ "060000012345678906", "S_ERR_SEED_SN_CHECKSUM" },
				{ "070000012345678905", "S_ERR_SEED_CHECKSUM" } };
		for (String[] fault : faults) {
			addtoken add = addByHand(main, "Mail", "1001", fault[0]);
			assertFalse(add.isFinishing());
			assertEquals(fault[1], dialogMessage());
		}
		// An empty name is refused even with a valid seed.
		addtoken add = addByHand(main, "", "1001", SEED_EVENT);
		assertFalse(add.isFinishing());
		assertEquals(add.getString(R.string.tokenAddDialogNoName), dialogMessage());
		assertEquals("No token yet", text(main, R.id.otppage_currenttoken));
	}

	@Test
	public void eventTokenAdvancesAndKeepsItsCounter() throws Exception {
		andmob main = start();
		addByHand(main, "Mail", "1001", SEED_EVENT);
		// The key digits of SEED_EVENT in seed()'s layout, hashed with SHA-1.
		byte[] key = Encryptor.doSHA1("1234567890".getBytes());

		click(main, R.id.otppage_btngenerateotp);
		// The first press uses counter 1; the text ends with a newline and no second line.
		assertEquals(otp(key, 1) + "\n", text(main, R.id.otptextarea));
		idleFor(5);
		// Five seconds in, the button is still disabled.
		assertFalse(main.findViewById(R.id.otppage_btngenerateotp).isEnabled());
		idleFor(2); // past the token's sleep of 5 s
		assertTrue(main.findViewById(R.id.otppage_btngenerateotp).isEnabled());
		click(main, R.id.otppage_btngenerateotp);
		assertEquals(otp(key, 2) + "\n", text(main, R.id.otptextarea));
		// After 60 s the timer empties the OTP text.
		idleFor(61); // past the timer
		assertEquals("", text(main, R.id.otptextarea));

		// Static state starts over, yet the next press uses counter 3, so the counter is kept in
		// the database.
		newProcess();
		andmob again = start();
		click(again, R.id.otppage_btngenerateotp);
		assertEquals(otp(key, 3) + "\n", text(again, R.id.otptextarea));
	}

	@Test
	public void timeTokensFollowTheClock() {
		andmob main = start();
		// type 1, two-way, 6 digits: a time step of 60 / 2 s
		addByHand(main, "Time", "4004", seed(0, "4004", 1 | 0x08 | (1 << 5), "1111122222"));
		byte[] keyBytes = "1111122222".getBytes();
		for (int press = 0; press < 2; press++) {
			// The step is read before and after the press, so the check passes if a 30 s boundary
			// falls between them.
			long before = System.currentTimeMillis() / 1000 / 30;
			click(main, R.id.otppage_btngenerateotp);
			long after = System.currentTimeMillis() / 1000 / 30;
			String shown = text(main, R.id.otptextarea);
			// Two lines are expected: one code from the SHA-1 key and one from the doMD5_20L key.
			assertTrue(shown.equals(timeOtps(keyBytes, before)) || shown.equals(timeOtps(keyBytes, after)));
			// Waiting lets the button come back before the next press.
			idleFor(7);
		}

	}

	@Test
	public void mixedTokenAddsTheCounterToTheTime() {
		// type 3: two presses within one time step differ
		andmob mixed = start();
		addByHand(mixed, "Mixed", "5005", seed(0, "5005", 3, "3333344444"));
		click(mixed, R.id.otppage_btngenerateotp);
		String first = text(mixed, R.id.otptextarea);
		idleFor(7);
		click(mixed, R.id.otppage_btngenerateotp);
		assertNotEquals(first, text(mixed, R.id.otptextarea));
	}

	@Test
	public void signsDataWithOcra() {
		andmob main = start();
		addByHand(main, "Bank", "2002", SEED_HOTP);
		// Context menu item 1 switches to sign mode.
		contextMenu(main.findViewById(R.id.lablemodeswitch), 1);
		assertEquals(main.getString(R.string.txtsignmode), text(main, R.id.lablemodeswitch));
		assertEquals(main.getString(R.string.txtbtngensign), text(main, R.id.otppage_btngenerateotp));
		assertEquals(View.VISIBLE, main.findViewById(R.id.otppage_editsigndata).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.otppage_edittokenpin).getVisibility());

		type(main, R.id.otppage_editsigndata, "12345678");
		type(main, R.id.otppage_edittokenpin, "1234");
		byte[] keyBytes = "9876543210".getBytes();
		// Each press moves the counter on by one.
		for (int counter = 1; counter <= 2; counter++) {
			click(main, R.id.otppage_btngenerateotp);
			assertEquals(ocra(Encryptor.doSHA1(keyBytes), counter) + "\n" + ocra(Encryptor.doMD5_20L(keyBytes), counter),
					text(main, R.id.otptextarea));
			idleFor(7);
		}
	}

	@Test
	public void answersChallengeWithHmacOtp() {
		andmob main = start();
		addByHand(main, "Mail", "1001", SEED_EVENT);
		// Context menu item 2 switches to challenge mode.
		contextMenu(main.findViewById(R.id.lablemodeswitch), 2);
		assertEquals(main.getString(R.string.txtchallengemode), text(main, R.id.lablemodeswitch));
		assertEquals(main.getString(R.string.txthintchallengecode),
				((android.widget.EditText) main.findViewById(R.id.otppage_editsigndata)).getHint().toString());

		type(main, R.id.otppage_editsigndata, "5555");
		click(main, R.id.otppage_btngenerateotp);
		byte[] key = Encryptor.doSHA1("1234567890".getBytes());
		// The challenge's ASCII bytes take the place of a serialized counter as the HMAC data, at
		// the token's 5 digits.
		assertEquals(OneTimePasswordAlgorithm.generateOTP(key, "5555".getBytes(), 5, false, 16) + "\nServer OTP unavailable",
				text(main, R.id.otptextarea));

		// opened again in the same process: in the OTP mode that its screen shows
		andmob again = start();
		assertEquals(again.getString(R.string.txtotpmode), text(again, R.id.lablemodeswitch));
		click(again, R.id.otppage_btngenerateotp);
		// The challenge press did not use counter 1, so the first OTP-mode press still gets it.
		assertEquals(otp(key, 1) + "\n", text(again, R.id.otptextarea));
	}

	private static String otp(byte[] key, long counter) {
		// Five digits as SEED_EVENT's token uses; offset 16 means dynamic truncation.
		return OneTimePasswordAlgorithm.generateOTP(key, counter, 5, false, 16);
	}

	private static String timeOtps(byte[] keyBytes, long step) {
		return OneTimePasswordAlgorithm.generateOTP(Encryptor.doSHA1(keyBytes), step, 6, false, 16) + "\n"
				+ OneTimePasswordAlgorithm.generateOTP(Encryptor.doMD5_20L(keyBytes), step, 6, false, 16);
	}

	private static String ocra(byte[] key, int counter) {
		// The suite takes the counter, the question and the PIN's SHA-1, at 5 digits; the session
		// and time inputs are not in it.
		return OneTimePasswordAlgorithm.generateOCRA("OCRA-1:HOTP-SHA1-5:C-QN08-P", key, counter, "12345678", "1234", "", 0);
	}
}
