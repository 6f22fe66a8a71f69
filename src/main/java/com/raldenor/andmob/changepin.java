/*
 * Lets the user switch PIN login on or off and, when it is on, enter a PIN and a retry count. The
 * radio buttons show or hide the two fields, and the setting is stored only when the back key is
 * pressed, through PinManager.UpdatePin. The starting selection comes from andmob.mHasPin.
 */
package com.raldenor.andmob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class changepin extends Activity implements RadioGroup.OnCheckedChangeListener,
		View.OnClickListener {
	protected EditText pinEdit;
	protected EditText pinRetry;
	protected RadioGroup mRadioGroup;
	protected RadioButton rON;
	protected RadioButton rOFF;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.changepin);

		pinEdit = (EditText) findViewById(R.id.changepin_pinset);
		pinRetry = (EditText) findViewById(R.id.changepin_pinretry);
		mRadioGroup = (RadioGroup) findViewById(R.id.grouppinmode);
		rON = (RadioButton) findViewById(R.id.optionon);
		rOFF = (RadioButton) findViewById(R.id.optionoff);

		// The radios start from andmob.mHasPin, which andmob.onCreate sets to true when PinManager
		// reports the PIN is on.
		rON.setChecked(andmob.mHasPin);
		rOFF.setChecked(!andmob.mHasPin);

		pinEdit.setVisibility(andmob.mHasPin ? View.VISIBLE : View.INVISIBLE);
		pinRetry.setVisibility(andmob.mHasPin ? View.VISIBLE : View.INVISIBLE);

		mRadioGroup.setOnCheckedChangeListener(this);

	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// INVISIBLE rather than GONE keeps the fields' space, so the layout does not shift when
		// the radios change.
		pinEdit.setVisibility(checkedId == R.id.optionon ? View.VISIBLE
				: View.INVISIBLE);
		pinRetry.setVisibility(checkedId == R.id.optionon ? View.VISIBLE
				: View.INVISIBLE);
	}

	public void onClick(View view) {
		// With neither radio checked, rON.isChecked() is false, so the back key then stores the
		// PIN as off.
		mRadioGroup.clearCheck();
	}

	private void showEmptyPINWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.txtwarningemptypin)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With PIN on, an empty PIN shows a warning and returns false without calling super, so
		// the screen stays open. A blank retry count, or one that isn't a number that fits an
		// int, defaults to 3. Turning the PIN off stores an empty PIN with 3 retries.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (rON.isChecked()) {
				String pintxt = pinEdit.getText().toString();
				String txtRetry = pinRetry.getText().toString();
				if (pintxt.equals("")) {
					showEmptyPINWarning();
					return false;
				}
				int nRetry = 3;
				if (!txtRetry.equals("")) {
					try {
						// A parsed value goes to UpdatePin as typed; "0" or "-2" are not changed.
						nRetry = Integer.parseInt(txtRetry);
					} catch (NumberFormatException e) {
						// the default stays
					}
				}
				PinManager.UpdatePin(true, pintxt, nRetry);
			} else {
				PinManager.UpdatePin(false, "", 3);
			}
		}
		// Once the setting is stored, super handles the back key and closes the screen.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
