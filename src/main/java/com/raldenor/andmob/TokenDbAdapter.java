/*
 * Keeps token profiles, the current token's id and one PIN record in a local SQLite database, and
 * keeps andmob.mTokenIndex and andmob.mcurProfile in step with it. open must be called before the
 * query methods, because they use mDb. updateToken and ShuffleToken open and close the database
 * themselves, which leaves mDb closed. Creating, deleting and cycling tokens can each write the
 * current id to tindex through updateTokenIndex. validatePin counts failed attempts and clears the
 * tokens once the limit is reached.
 */
package com.raldenor.andmob;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class TokenDbAdapter {
	public static final String KEY_TOKEN_ROWID = "_id";
	public static final String KEY_TOKEN_NAME = "name";
	public static final String KEY_TOKEN_BLOB = "profile";
    public static final String KEY_TOKEN_POSITION = "position";
	public static final String KEY_TOKEN_SERIAL = "serial";
	
	public static final String KEY_PIN_ROWID = "_id";
	public static final String KEY_PIN_HASH = "pinhash";
	
	/**
	 * validatePin changes this only on a failure: it becomes the number of attempts left, or 0
	 * after the wipe.
	 */
	public static int mRetryChances = 3;
	
	/**
	 * Starts as the same fixed text that createDefaultPin combines with the device id, so
	 * UpdatePin can rebuild the first master key's key before any PIN has been validated.
	 */
	private static String mPINLogged = "Jane Sample";
	/**
	 * Static, so every instance uses the value read by the most recent constructor.
	 */
	private static String mDeviceID = null;
	
    public static final String TAG = "TokenDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Database creation SQL statement
     */
    private static final String DATABASE_CREATE_TOKEN =
        "create table tokens (_id integer primary key autoincrement, "
        + "name TEXT not null, serial TEXT, profile BLOB);";
    /**
     * updateTokenIndex keeps this table at one row, whose position column is the current token's
     * _id.
     */
    private static final String DATABASE_CREATE_CURRENTTOKENINDEX =
            "create table tindex(_id integer primary key autoincrement, position integer);";
    /**
     * status 1 means PIN checking is on. retry counts failed attempts, up to maxretry.
     */
    private static final String DATABASE_CREATE_PIN =
    		"create table pin(_id integer primary key autoincrement, "
            + "status integer, retry integer, maxretry integer, masterkey BLOB, pinhash BLOB);";

    private static final String DATABASE_DROP_TOKEN = "DROP TABLE IF EXISTS token;";
    private static final String DATABASE_DROP_PIN = "DROP TABLE IF EXISTS pin;";

    private static final String DATABASE_NAME = "andmob.db";
    private static final String DATABASE_TOKEN_TABLE = "tokens";
    private static final String DATABASE_PIN_TABLE = "pin";
    private static final String DATABASE_INDEX_TABLE = "tindex";
    private static final int DATABASE_VERSION = 1;

    private final Context mContext;
    /**
     * Creates the three tables and the default pin row the first time the database is opened. The
     * context is kept for the telephony lookup.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
    	private Context mContext;
    	
    	public DatabaseHelper(Context context) 
    	{
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    		mContext = context;
    	}

    	@Override
    	public void onCreate(SQLiteDatabase db) 
        {
 			db.execSQL(DATABASE_CREATE_TOKEN);
            db.execSQL(DATABASE_CREATE_PIN);
            db.execSQL(DATABASE_CREATE_CURRENTTOKENINDEX);
            // The pin row is inserted in the same onCreate, so isPINOn, validatePin and UpdatePin
            // find a row to read.
            createDefaultPin(db);
    	}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL(DATABASE_DROP_TOKEN);
            db.execSQL(DATABASE_DROP_PIN);
            onCreate(db);
        }

        /**
         * Passes a random UUID text, with a key built from the device id plus a fixed text,
         * through Encryptor's Decrypt and stores the result as masterkey. The row also gets status
         * 0 (PIN off), retry 0, maxretry 3 and the hash of that same fixed text. If any step
         * throws, it returns false and nothing is inserted.
         */
        public boolean createDefaultPin(SQLiteDatabase db)
        {
        	boolean bResult = false;
        	//prepare default pin inside andmob
        	TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        	String uid = tManager.getDeviceId();
        	String toHash = uid + "Jane Sample";
            String txtMasterKey = UUID.randomUUID().toString();
            byte[] keyEncryptBlob;
			try {
				keyEncryptBlob = Encryptor.getInstance().Decrypt(
						txtMasterKey.getBytes(), toHash.getBytes());
	            ContentValues initialValues = new ContentValues();
	            initialValues.put("status", 0);
	            initialValues.put("retry", 0);
	            initialValues.put("maxretry", 3);
	            initialValues.put("masterkey", keyEncryptBlob);
	            initialValues.put("pinhash", createPinHash("Jane Sample", uid));
	            if (db.insert(DATABASE_PIN_TABLE, null, initialValues) > 0)
	            	bResult = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
            
        	return bResult;
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public TokenDbAdapter(Context ctx) 
    {
        this.mContext = ctx;
        TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	// Reading the id here sets the static field for every adapter.
    	mDeviceID = tManager.getDeviceId();
    }

    /**
     * Open the tokens database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public TokenDbAdapter open() throws SQLException {
        // A new helper is made on each call, so onCreate or onUpgrade runs here on first use.
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // After this, mDb must not be used until open is called again.
        mDbHelper.close();
    }

    /**
     * Create a new token using the name, serial number and profile blob
     * provided. If no token is current yet, the new one becomes current.
     * 
     * @param name the name of the token
     * @param serial the serial number of the token
     * @param profileblob the encoded token profile
     */
    public void createToken(String name, String serial, byte[] profileblob) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TOKEN_NAME, name);
        initialValues.put(KEY_TOKEN_SERIAL, serial);
        initialValues.put(KEY_TOKEN_BLOB, profileblob);

        long nid = mDb.insert(DATABASE_TOKEN_TABLE, null, initialValues);
        // -1 means no token is current. Only in that case does the new row id become current, both
        // in tindex and in memory.
        if (andmob.mTokenIndex == -1)
        {
        	updateTokenIndex(nid);//make the new token current when none is current
        	andmob.mTokenIndex = nid;
        }
    }

    /**
     * Delete the token with the given rowId
     * 
     * @param tokenId id of token to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteToken(long tokenId) {
    	// Returns true only when a row was removed.
    	boolean bResult = mDb.delete(DATABASE_TOKEN_TABLE, KEY_TOKEN_ROWID + "=" + tokenId, null) > 0;
    	//we need to get new token for global use
    	if (bResult)
    	{
    		// Deleting the current token moves the mark to the first remaining row, or to -1 if
    		// the table is now empty.
    		if (andmob.mTokenIndex == tokenId)
    			PrimaryFirstToken();
    	}
    	
        return bResult;
    }
    /**
     * Makes the first row of the unordered, limit-1 query current, or -1 if there is none, and
     * always writes that value to tindex.
     */
    public void PrimaryFirstToken()
    {
    	Cursor c = mDb.query(DATABASE_TOKEN_TABLE, new String[] {KEY_TOKEN_ROWID,
                KEY_TOKEN_NAME, KEY_TOKEN_SERIAL, KEY_TOKEN_BLOB}, null, null, null, null, null, "1");
    	//now go thru the first token 
        if (c.moveToFirst()) 
        {
        	andmob.mTokenIndex = c.getLong(c.getColumnIndexOrThrow(KEY_TOKEN_ROWID));
        }
        else
        	andmob.mTokenIndex = -1;
        c.close();
        
        updateTokenIndex(andmob.mTokenIndex);
    }
    /**
     * Like PrimaryFirstToken, but it also decodes the profile into andmob.mcurProfile. On an empty
     * table it changes nothing.
     */
    public void fetchOneToken() {
        Cursor c = mDb.query(DATABASE_TOKEN_TABLE, new String[] {KEY_TOKEN_ROWID,
                KEY_TOKEN_NAME, KEY_TOKEN_SERIAL, KEY_TOKEN_BLOB}, null, null, null, null, null, "1");
    	//we need to fetch the first token 
        if (c.moveToFirst()) 
        {
        	andmob.mTokenIndex = c.getLong(c.getColumnIndexOrThrow(KEY_TOKEN_ROWID));
        	byte[] blobData = c.getBlob(c.getColumnIndexOrThrow(KEY_TOKEN_BLOB));
        	andmob.mcurProfile.decode(blobData);
            updateTokenIndex(andmob.mTokenIndex);
        }
        c.close();
    }

    /**
     * Inserts the row when tindex is empty and otherwise updates every row. It returns false when
     * the write fails, and also when the stored id already equals nTokenIndex: storing 5 over 5
     * returns false without writing.
     */
    public boolean updateTokenIndex(long nTokenIndex)
    {
        ContentValues newvalues = new ContentValues();
        newvalues.put(KEY_TOKEN_POSITION, nTokenIndex);
        Cursor c = mDb.query(DATABASE_INDEX_TABLE, new String[] {KEY_TOKEN_POSITION,},
        		null, null, null, null, null, "1");
        if (c != null) 
        {
        	// The cursor must be on its first row before getLong in the update branch.
        	c.moveToFirst();
        }

        boolean result = true;
        if (c.getCount() == 0)
        {
        	result = mDb.insert(DATABASE_INDEX_TABLE, null, newvalues) > 0;
        }
        else
        {
        	long oldIndex = c.getLong(c.getColumnIndexOrThrow(KEY_TOKEN_POSITION));
        	if (nTokenIndex == oldIndex)
        		result = false;
        	else
        		result = mDb.update(DATABASE_INDEX_TABLE, newvalues, null, null) > 0;
        }
        
		c.close();

        return result;
    }
    /**
     * Writes the new name into both the name column and the profile's token name and label, so the
     * list and the decoded profile agree. Returns false when the id has no row.
     */
    public boolean renameToken(long tokenId, String name) {
        Cursor c = fetchToken(tokenId);
        if (c == null)
        	return false;
        if (c.getCount() == 0)
        {
        	c.close();
        	return false;
        }
    	// alter the profile object, first
        byte[] oldData = c.getBlob(c.getColumnIndexOrThrow(TokenDbAdapter.KEY_TOKEN_BLOB));
        c.close();
        Profile tmpprofile = new Profile();
        tmpprofile.decode(oldData);
        tmpprofile.m_strTokenName = name;
        tmpprofile.m_strLabel = name;
        byte[] newData = tmpprofile.encode();
    	
        ContentValues args = new ContentValues();
        args.put(KEY_TOKEN_BLOB, newData);
    	
        args.put(KEY_TOKEN_NAME, name);

        return mDb.update(DATABASE_TOKEN_TABLE, args, KEY_TOKEN_ROWID + "=" + tokenId, null) > 0;
    }

    /**
     * Reopens the database for the update and closes it afterwards, so mDb is closed when this
     * returns.
     */
    public boolean updateToken(long tokenId, Profile profile) {
        byte[] newData = profile.encode();
        ContentValues args = new ContentValues();
        args.put(KEY_TOKEN_BLOB, newData);

        open();
        boolean result = mDb.update(DATABASE_TOKEN_TABLE, args, KEY_TOKEN_ROWID + "="
                + tokenId, null) > 0;
        close();
        
        return result;
    }

    /**
     * Moves the current token one step right or left in query order and wraps at each end. With
     * ids 3, 7, 9, moving right from 9 gives 3 and moving left from 3 gives 9. With fewer than two
     * tokens it returns false and changes nothing.
     */
    public boolean ShuffleToken(long tokenId, Boolean bRight)
    {
        //sequentially go thru all tokens
        open();
    	Cursor cursor = fetchAllTokens();
        if (cursor.getCount() < 2)
        {
        	cursor.close();
        	close();
        	return false;
        }
        
        cursor.moveToFirst();
    	
    	// If tokenId is not found, the cursor ends after the last row, so moving right then picks
    	// the first token and moving left picks the last.
    	while (cursor.getLong(cursor.getColumnIndexOrThrow(KEY_TOKEN_ROWID)) != tokenId)
    		if (cursor.moveToNext() == false)
    			break;
    	// we have got the cursor at proper position now
    	if (bRight)
    	{
    		if (cursor.moveToNext() == false)
    			cursor.moveToFirst();
    	}
    	else
    	{
    		if (cursor.moveToPrevious() == false)
    			cursor.moveToLast();
    	}
    	long newtokenId = cursor.getLong (cursor.getColumnIndexOrThrow(KEY_TOKEN_ROWID));
        updateTokenIndex(newtokenId);
    	
    	byte[] newData = cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_TOKEN_BLOB));

    	andmob.mTokenIndex = newtokenId;
    	andmob.mcurProfile.decode(newData);
    	cursor.close();
    	
        close();
        
        return true;
    }
    /**
     * Return a Cursor positioned at the token with the given id
     * 
     * @return Cursor over the token, or null on failure
     */
    public Cursor fetchToken(long tokenId) {
    Cursor c = null;
    try
    {
        c = mDb.query(DATABASE_TOKEN_TABLE, new String[] {KEY_TOKEN_ROWID,
                KEY_TOKEN_NAME, KEY_TOKEN_SERIAL, KEY_TOKEN_BLOB}, KEY_TOKEN_ROWID + "=" + tokenId, null,
                null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    	c = null;
    }    	
    
    return c;

    }

    /**
     * Return a Cursor over the list of all tokens in the database
     * 
     * @return Cursor over all tokens
     */
    public Cursor fetchAllTokens() {
        // The cursor is not positioned, and callers must close it.
        return mDb.query(DATABASE_TOKEN_TABLE, new String[] {KEY_TOKEN_ROWID,
                KEY_TOKEN_NAME, KEY_TOKEN_SERIAL, KEY_TOKEN_BLOB}, null, null, null, null, null);
    }
    
    /**
     * SHA-1 over the bytes of the device id followed by the PIN, which gives 20 bytes. A null or
     * empty device id is replaced by a fixed text. Returns null if the algorithm is unavailable.
     */
    private static byte[] createPinHash(String pin, String txtDeviceID)
    {
    	//hash key = uid + user pin
       	if (txtDeviceID == null || txtDeviceID.equals(""))
        	txtDeviceID = "YOUR_API_KEY";
    	
    	String toHash = txtDeviceID + pin;
    	byte[] result = null;
    	
		try 
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.reset();
			md.update(toHash.getBytes());
			result = md.digest();
		} 
		catch (NoSuchAlgorithmException e) 
		{
		}
		
    	return result;
    }
    /**
     * True only when status is 1, which UpdatePin sets when bOn is true.
     */
    public Boolean isPINOn()
    {
    	Boolean bOn;
        Cursor cursor = mDb.query(DATABASE_PIN_TABLE, new String[] {"status",}, null, null, null, null, null, "1");
    	if (cursor == null)
    		bOn = false;
    	else
    	{
	    	cursor.moveToFirst();
	        int nStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
	    	bOn = nStatus == 1;
	       	
	       	cursor.close();
    	}
    	
    	return bOn;
    }
    /**
     * Compares the stored hash byte by byte with the hash of the device id plus pin. With maxretry
     * 3 and retry 1, a wrong PIN makes nRetries 2, sets mRetryChances to 1 and stores retry 2. The
     * next wrong PIN reaches 3 and triggers the wipe.
     */
    public Boolean validatePin(String pin)
    {
        Cursor cursor = mDb.query(DATABASE_PIN_TABLE, new String[] {"retry", "maxretry", "pinhash"}, null,
        		null, null, null, null, "1");
    	if (cursor == null)
    		return false;
       	
       	cursor.moveToFirst();
    	byte[] blobPINStored = cursor.getBlob(cursor.getColumnIndexOrThrow("pinhash"));
    	byte[] userPIN = createPinHash(pin, mDeviceID);
        boolean bValid = true;
        int nlen = blobPINStored.length;
        for (int i = 0; i < nlen; i++)
        	if (blobPINStored[i] != userPIN[i])
        	{
        		bValid = false;
        		break;
        	}
        int nRetries = cursor.getInt(cursor.getColumnIndexOrThrow("retry"));
        int nMaxRetries = cursor.getInt(cursor.getColumnIndexOrThrow("maxretry"));
     
        if (bValid)
        {
        	// UpdatePin builds the old master key's key from this value, so it must hold the PIN
        	// that was accepted.
        	mPINLogged = pin;
         	mDb.execSQL("UPDATE pin SET retry = 0");
        }
        else
        {
          	nRetries++;
        	if (nRetries == nMaxRetries)
        	{
        		//too many failures: wipe all tokens, andmob's current one too; no chance is left
        		mDb.delete(DATABASE_TOKEN_TABLE, null, null);
        		mDb.delete(DATABASE_INDEX_TABLE, null, null);
        		andmob.mTokenIndex = -1;
        		andmob.mcurProfile = null;
        		mRetryChances = 0;
        	}
         	else
        	{
         		mRetryChances = nMaxRetries - nRetries;
         		mDb.execSQL("UPDATE pin SET retry = retry + 1");
        	}
        }
       	cursor.close();
    	return bValid;
    }
    /**
     * Passes the stored master key through Encryptor's Decrypt with the device id plus mPINLogged,
     * then again with the device id plus the new pin. It stores the result with the new hash,
     * nMaxRetry and a status of 1 or 0. Any exception is printed and returns false, with the row
     * unchanged. This does not update mPINLogged.
     */
    public boolean UpdatePin(Boolean bOn, String pin, int nMaxRetry)
    {
        Cursor cursor = mDb.query(DATABASE_PIN_TABLE, new String[] {"pinhash", "masterkey"},
        		null, null, null, null, null, "1");
    	if (cursor == null)
    		return false;
       	cursor.moveToFirst();

       	byte[] blobmasterkey = cursor.getBlob(cursor.getColumnIndexOrThrow("masterkey"));
       	cursor.close();
      	
    	String toHash = mDeviceID + mPINLogged;
        byte[] keyOriginalBlob;
		try {
			keyOriginalBlob = Encryptor.getInstance().Decrypt(blobmasterkey, toHash.getBytes());

	       	toHash = mDeviceID + pin;
	        byte[] keyEncryptBlob;
			keyEncryptBlob = Encryptor.getInstance().Decrypt(keyOriginalBlob, toHash.getBytes());
			
	    	byte[] userPIN = createPinHash(pin, mDeviceID);
	    	
	        ContentValues args = new ContentValues();
	        args.put("pinhash", userPIN);
	        args.put("maxretry", nMaxRetry);
	        if (bOn)
	        	args.put("status", 1);
	        else
	        	args.put("status", 0);
	        args.put("masterkey", keyEncryptBlob);
	
	       	return mDb.update(DATABASE_PIN_TABLE, args, null, null) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
       	
		return false;
    }
    /**
     * After this, isPINOn and validatePin have no row to read. Only onCreate, on a new database,
     * inserts the row.
     */
    public void deletePin()
    {
    	mDb.delete (DATABASE_PIN_TABLE, null, null);
    }
    /**
     * Returns -1 when tindex has no row. -1 is also what PrimaryFirstToken stores when there are
     * no tokens.
     */
    public long getCurrentTokenId()
    {
    	long lid = -1;
        Cursor cursor = mDb.query(DATABASE_INDEX_TABLE, new String[] {"position",}, null, null, null, null, null, "1");
        if (cursor != null)
        {
        	if (cursor.moveToFirst())        		
        		lid = cursor.getLong(cursor.getColumnIndexOrThrow("position"));
        	cursor.close();
        }
       	
    	return lid;
    }
    //get the token profile blob by a token id
    //if no id is given, just get the token first one if exist 
    public byte[] getTokenProfile(long lid)
    {
    	byte[] data = null;
    	Cursor cursor;
    	
    	// With -1, the row id is read as well, so the first token becomes andmob.mTokenIndex in
    	// memory, though it is not written to tindex.
    	if (lid == -1)
    		cursor = mDb.query(DATABASE_TOKEN_TABLE, new String[] {"profile", KEY_TOKEN_ROWID,},
    				null, null, null, null, null, "1");
    	else
    		cursor = mDb.query(DATABASE_TOKEN_TABLE, new String[] {"profile",}, KEY_TOKEN_ROWID + "=" + lid, null, null, null, null, "1");
        //the first row return
        if (cursor != null)
        {
        	if (cursor.moveToFirst())
        	{
            	try
            	{
            		if (lid == -1)
            			andmob.mTokenIndex = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_TOKEN_ROWID));
            		data = cursor.getBlob(cursor.getColumnIndexOrThrow("profile"));
            	} 
            	catch (Exception e) 
            	{
            		e.printStackTrace();
            	}
         	}
        	cursor.close();
        }

        // null when no row matches or reading it fails.
        return data;
    }
}
