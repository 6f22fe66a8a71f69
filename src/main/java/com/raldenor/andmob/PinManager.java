package com.raldenor.andmob;

import android.content.Context;

/**
 * PIN settings and checks on andmob's database. The adapter's other calls leave the database
 * closed, so each call here opens it before and closes it after.
 */
public class PinManager {

	public static Boolean isPINOn() {
		andmob.mTokenDbHelper.open();
		Boolean bOn = andmob.mTokenDbHelper.isPINOn();
		andmob.mTokenDbHelper.close();
		return bOn;
	}

	public static Boolean validatePin(Context context, String pin) {
		andmob.mTokenDbHelper.open();
		Boolean bValid = andmob.mTokenDbHelper.validatePin(pin);
		andmob.mTokenDbHelper.close();
		return bValid;
	}

	public static boolean UpdatePin(boolean bOn, String pin, int nMaxRetry) {
		andmob.mTokenDbHelper.open();
		boolean bResult = andmob.mTokenDbHelper.UpdatePin(bOn, pin, nMaxRetry);
		andmob.mTokenDbHelper.close();
		andmob.mHasPin = bOn;
		return bResult;
	}
}
