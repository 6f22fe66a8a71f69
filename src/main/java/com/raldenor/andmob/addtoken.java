/*
 * Adds a token record from a form of three text fields, by one of two methods picked in a spinner.
 * Position 0 downloads and activates a token over RPC from a service URL with an activation code,
 * on a worker thread. Any other position builds the profile locally from a name, serial and seed.
 * An empty field shows its own managed dialog. The entries are kept in static fields on andmob so
 * the next opening is prefilled, and a success stores the encoded profile through
 * andmob.mTokenDbHelper and finishes with RESULT_OK.
 */
package com.raldenor.andmob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Vector;

public class addtoken extends Activity
{
	/**
	 * Managed dialog ids passed to showDialog, removeDialog and onCreateDialog; they must stay
	 * distinct.
	 */
	private static final int DIALOG_NO_NAME		= 0;
	private static final int DIALOG_NO_SERIAL	= 1;
	private static final int DIALOG_INVALID_SEED= 2;

	/**
	 * Spinner position of the add method: 0 means download, any other value means a local seed.
	 */
	private int mAddMethod		= 0;
	private String mTokenName	= "";
	private String mTokenSerial	= "";
	private String mTokenSeed	= "";

	private EditText mEditTokenName		= null;
	private EditText mEditTokenSerial	= null;
	private EditText mEditTokenSeed		= null;

	private AdapterView.OnItemSelectedListener tokenTypeSelected = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// The hints follow the method, so the same two fields hold a URL and an activation
			// code for download, or a name and a seed otherwise.
			mAddMethod = position;
			if (position == 0)
			{
				mEditTokenName.setHint(R.string.serviceURL);
				mEditTokenSeed.setHint(R.string.actCode);
			}
			else
			{
				mEditTokenName.setHint(R.string.tokenName);
				mEditTokenSeed.setHint(R.string.tokenSeed);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	private DialogInterface.OnClickListener dialogClose = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
	};

	private View.OnClickListener listenOK = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			boolean isValid = true;
			mTokenName		= mEditTokenName.getText().toString();
			mTokenSerial	= mEditTokenSerial.getText().toString();
			mTokenSeed		= mEditTokenSeed.getText().toString();

			// All three checks run even after one fails, so several dialogs can be shown at once.
			if (0 == mTokenName.length())
			{
				isValid = false;
				removeDialog(DIALOG_NO_NAME);
				showDialog(DIALOG_NO_NAME);
			}

			if (0 == mTokenSerial.length())
			{
				isValid = false;
				showDialog(DIALOG_NO_SERIAL);
			}

			if (0 == mTokenSeed.length())
			{
				isValid = false;
				removeDialog(DIALOG_INVALID_SEED);
				showDialog(DIALOG_INVALID_SEED);
			}

			if (isValid)
			{
				// Saved before the add runs, so a failed attempt still prefills the form next
				// time.
				saveForNext();

				// A download calls the service on another thread. The add then goes on, on the UI
				// thread, with what came back: the profile or the exception.
				final int nMethod = mAddMethod;
				// Holds the downloaded Profile or the thrown Exception, handed from the worker
				// thread to the runnable.
				final Object[] downloaded = new Object[1];
				final Runnable add = new Runnable()
				{
					@Override
					public void run()
					{
						int nResult = Activity.RESULT_OK;
						String errorMsg = "Add token succeeded";
						if (0 == nMethod)
						{
							try
							{
								if (downloaded[0] instanceof Exception)
									throw (Exception) downloaded[0];
								Profile profile = (Profile) downloaded[0];
								String txtTokenName = profile.m_strTokenName;
								// A token name that comes back empty falls back to the serial,
								// e.g. serial "12345" with no name is stored as "12345".
								if (txtTokenName.equals(""))
									txtTokenName = mTokenSerial;
								UpdateDatabase(v, txtTokenName, mTokenSerial, profile.encode());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								errorMsg	= e.getMessage();
								nResult		= Activity.RESULT_CANCELED;
							}
						}
						else
						{
							try
							{
								Profile profile = new Profile(mTokenName, mTokenSerial, mTokenSeed);
								UpdateDatabase(v, mTokenName, mTokenSerial, profile.encode());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								errorMsg	= e.getMessage();
								nResult		= Activity.RESULT_CANCELED;
							}
						}

						// On failure the activity stays open with the message shown; the
						// isFinishing check skips the dialog when the activity is already closing.
						setResult(nResult);
						if (Activity.RESULT_OK == nResult)
							finish();
						else if (!isFinishing())
							showExceptionMessage(errorMsg);
					}
				};
				if (0 == nMethod)
				{
					new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								downloaded[0] = DownloadToken(mTokenName, mTokenSerial, mTokenSeed);
							}
							catch (Exception e)
							{
								downloaded[0] = e;
							}
							// The database write, setResult and any dialog then run on the UI
							// thread rather than the worker.
							runOnUiThread(add);
						}
					}.start();
				}
				else
					add.run();
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtoken);

		// Restores the last entries so a retry starts from what was typed before.
		mAddMethod	= andmob.mLastAddMethod;
		mTokenName	= andmob.mLastTokenName;
		mTokenSerial= andmob.mLastTokenSerial;
		mTokenSeed	= andmob.mLastTokenSeed;

		// Must come after mAddMethod is restored, since it selects that position.
		loadSpinnerArrayData(R.id.tokenTypeSpinner, R.array.addWays);

		Button btnOK = (Button) findViewById(R.id.btnAddToken);
		btnOK.setOnClickListener(listenOK);

		mEditTokenName = (EditText) findViewById(R.id.tokenNameEdit);
		mEditTokenName.setText(mTokenName);

		mEditTokenSerial = (EditText) findViewById(R.id.tokenSerialEdit);
		mEditTokenSerial.setText(mTokenSerial);

		mEditTokenSeed = (EditText) findViewById(R.id.actCodeEdit);
		mEditTokenSeed.setText(mTokenSeed);

		Spinner tokenType = (Spinner) findViewById(R.id.tokenTypeSpinner);
		tokenType.setOnItemSelectedListener(tokenTypeSelected);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Copies the current entries to andmob's static fields, which onCreate reads back.
	 */
	private void saveForNext()
	{
		andmob.mLastAddMethod	= mAddMethod;
		andmob.mLastTokenName	= mTokenName;
		andmob.mLastTokenSerial	= mTokenSerial;
		andmob.mLastTokenSeed	= mTokenSeed;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d;
		switch (id)
		{
		case DIALOG_NO_NAME:
			// The wording follows mAddMethod. A managed dialog is kept per id, so listenOK removes
			// the two whose wording depends on it before it shows them.
			d = createAlertDialog(0 == mAddMethod ? R.string.tokenAddDialogNoURL : R.string.tokenAddDialogNoName);
			break;
		case DIALOG_NO_SERIAL:
			d = createAlertDialog(R.string.tokenAddDialogNoSerial);
			break;
		case DIALOG_INVALID_SEED:
			d = createAlertDialog(0 == mAddMethod ? R.string.tokenAddDialogInvalidACode : R.string.tokenAddDialogInvalidSeed);
			break;
		default:
			d = null;
			break;
		}
		return d;
	}

	/**
	 * Not cancelable, so only the positive button, which dismisses through dialogClose, closes it.
	 */
	private Dialog createAlertDialog(int messageId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageId).setCancelable(false).setPositiveButton(R.string.dialogPositive, dialogClose);
		return builder.create();
	}

	private void showExceptionMessage(String strMSG)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMSG);
		builder.setCancelable(false);
		// The empty listener is enough, since an AlertDialog button dismisses the dialog by
		// default.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		builder.show();
	}

	/**
	 * Calls das.downloadToken with the serial, the SHA-1 of the activation code and the platform
	 * name, then builds a Profile from the returned bytes and the plain code. It activates the
	 * token with das.activateToken and returns the profile only if both calls report OK. Each
	 * failure is thrown as an Exception whose message is shown to the user.
	 */
	private Profile DownloadToken(String strURL, String strTokenSN, String strActivateCode) throws Exception
	{
		TextRPC rpc = new TextRPC(strURL);
		Vector params = new Vector();
		params.addElement(strTokenSN);
		// The code is hashed from its bytes in the platform default charset; the service gets the
		// hash, and the plain code is kept for decoding the profile.
		byte[] byteHash = Encryptor.doSHA1(strActivateCode.getBytes());
		params.addElement(byteHash);
		params.addElement("Android");
		Object oRet = rpc.execute("das.downloadToken", params);
		Vector vRet = (Vector) oRet;
		if (vRet == null || rpc.m_strResult == null)
			throw new Exception("S_ERR_RPC_ERROR");
		if (rpc.m_strResult.equals("OK") == false)
		{
			String msg = null;
			// Builds the error text from the reply, e.g. result "ERR" with ["E1","x"] gives "E1,
			// x"; with ["E1"] gives "ERR,E1"; with no elements gives "ERR".
			if (vRet.size() >= 2)
				msg = vRet.elementAt(0) + ", " + vRet.elementAt(1);
			else if (vRet.size() == 1)
				msg = rpc.m_strResult + "," + vRet.elementAt(0);
			else
				msg = rpc.m_strResult;
			throw new Exception(msg);
		}
		if (vRet.isEmpty())
			throw new Exception("S_ERR_NO_RETURN");
		String strError = (String) vRet.elementAt(0);
		if (strError.equals("OK") == false)
			throw new Exception(strError);
		// A good reply holds exactly two elements, a status string and the token bytes; any other
		// size is reported as no return.
		if (vRet.size() == 2)
		{
			byte[] byteToken = (byte[]) vRet.elementAt(1);
			Profile profile = new Profile(byteToken, strActivateCode);
			params.removeAllElements();
			params.addElement(strTokenSN);
			params.addElement(byteHash);
			// Activation reuses the same rpc object and sends the same serial and hash; a failure
			// gets an "Activate " prefix.
			oRet = rpc.execute("das.activateToken", params);
			if (rpc.m_strResult == null)
				throw new Exception("S_ERR_RPC_ERROR");
			if (rpc.m_strResult.equals("OK") == false)
				throw new Exception("Activate " + rpc.m_strResult);
			vRet = (Vector) oRet;
			if (vRet == null || vRet.isEmpty())
				throw new Exception("Activate S_ERR_NO_RETURN");
			String strError1 = (String) vRet.elementAt(0);
			if (strError1.equals("OK") == false)
				throw new Exception("Activate " + strError1);
			return profile;
		}
		else
			throw new Exception("S_ERR_NO_RETURN");
	}

	private void loadSpinnerArrayData(int spinnerId, int arrayData)
	{
		Spinner spinner = (Spinner) findViewById(spinnerId);
		ArrayAdapter<CharSequence> adapter =
			ArrayAdapter.createFromResource(this, arrayData, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(mAddMethod);
	}

	/**
	 * Opens the helper for this one insert and closes it right after.
	 */
	private void UpdateDatabase(View v, String name, String serial, byte [] blob)
	{
		andmob.mTokenDbHelper.open();
		andmob.mTokenDbHelper.createToken(name, serial, blob);
		andmob.mTokenDbHelper.close();
	}
}
