/*
 * Lists every token in andmob's shared database helper, marks the one whose id equals
 * andmob.mTokenIndex, and lets the user pick, rename or delete rows. fillData rebuilds both the
 * adapter rows and mTokenIds from a fresh query, so a list position maps to a token id only until
 * the next rebuild; every handler here that changes the database calls fillData afterwards. Each
 * database access opens the shared helper just before and closes it just after, leaving it closed
 * between calls.
 */
package com.raldenor.andmob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Token list. A tap makes a token current; a long press renames or deletes it. Leaving returns
 * RESULT_OK, so andmob reloads the current token.
 */
public class mantokens extends Activity {
	private static final int MENU_RENAME = 1;
	private static final int MENU_DELETE = 2;
	private static final String KEY_CURRENT = "current";

	private ListView mList;
	// token ids, by list position
	private List<Long> mTokenIds = new ArrayList<Long>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mantokens);

		mList = (ListView) findViewById(R.id.mainList);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				andmob.mTokenDbHelper.open();
				// Stores the choice in the database; the next line updates the in-memory id that
				// fillData compares against, so the "(current)" mark moves on the rebuild.
				andmob.mTokenDbHelper.updateTokenIndex(mTokenIds.get(position));
				andmob.mTokenDbHelper.close();
				andmob.mTokenIndex = mTokenIds.get(position);
				fillData();
			}
		});
		registerForContextMenu(mList);

		// Set once, before any row is shown; no other result is set here, so every way out of this
		// screen reports RESULT_OK.
		setResult(RESULT_OK);
		fillData();
	}

	private void fillData() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Cleared before the query so mTokenIds.get(position) stays aligned with the rows built
		// below; without it, old ids would sit ahead of the new ones.
		mTokenIds.clear();
		andmob.mTokenDbHelper.open();
		Cursor c = andmob.mTokenDbHelper.fetchAllTokens();
		while (c.moveToNext()) {
			long id = c.getLong(c.getColumnIndexOrThrow(TokenDbAdapter.KEY_TOKEN_ROWID));
			Map<String, String> row = new HashMap<String, String>();
			row.put(TokenDbAdapter.KEY_TOKEN_NAME, c.getString(c.getColumnIndexOrThrow(TokenDbAdapter.KEY_TOKEN_NAME)));
			row.put(TokenDbAdapter.KEY_TOKEN_SERIAL, c.getString(c.getColumnIndexOrThrow(TokenDbAdapter.KEY_TOKEN_SERIAL)));
			// The mark follows andmob.mTokenIndex, not the current id stored in the database.
			row.put(KEY_CURRENT, id == andmob.mTokenIndex ? "(current)" : "");
			rows.add(row);
			mTokenIds.add(id);
		}
		c.close();
		andmob.mTokenDbHelper.close();

		// A new adapter replaces the previous one on each rebuild instead of updating its rows.
		mList.setAdapter(new SimpleAdapter(this, rows, R.layout.token_list_row,
				new String[] { TokenDbAdapter.KEY_TOKEN_NAME, TokenDbAdapter.KEY_TOKEN_SERIAL, KEY_CURRENT },
				new int[] { R.id.tokenrowtextname, R.id.tokenrowtextserial, R.id.tokenrowtextcurrent }));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Rename is added first and Delete second, so they sit at menu indexes 0 and 1.
		menu.add(0, MENU_RENAME, 0, "Rename");
		menu.add(0, MENU_DELETE, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Read from the long-pressed row before the dialog opens, and final so the dialog's click
		// handler renames that same token.
		final long tokenId = mTokenIds.get(info.position);
		switch (item.getItemId()) {
		case MENU_RENAME:
			// The field starts empty; OK stores whatever text it holds, including none.
			final EditText editName = new EditText(this);
			new AlertDialog.Builder(this)
				.setTitle("Rename")
				.setView(editName)
				.setPositiveButton(R.string.dialogPositive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						andmob.mTokenDbHelper.open();
						andmob.mTokenDbHelper.renameToken(tokenId, editName.getText().toString());
						andmob.mTokenDbHelper.close();
						fillData();
					}
				})
				.setNegativeButton(R.string.dialogNegative, null)
				.show();
			return true;
		case MENU_DELETE:
			andmob.mTokenDbHelper.open();
			andmob.mTokenDbHelper.deleteToken(tokenId);
			andmob.mTokenDbHelper.close();
			// The rebuild drops the deleted row and its id together.
			fillData();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
}
