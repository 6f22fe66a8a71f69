/*
 * Runs the main screen of a token app: it opens the token database, decodes the current token's
 * stored profile bytes, and shows either a PIN page or the OTP page. On the OTP page the generate
 * button asks the profile for a user code and a server code, either as OTPs or, in the other
 * modes, as signatures over typed data and a PIN. A countdown then fills a progress bar,
 * re-enables the button and clears the codes. Swipes and long presses on the token label move to
 * another token, and sync posts a batch of codes to the profile's service URL on a worker thread.
 * Static fields hold the shared state (profile, token id, database helper, mode) that other
 * screens, such as changepin, read.
 */
package com.raldenor.andmob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * Receives its own buttons' clicks and the token label's long clicks, and sends each by view id.
 */
public class andmob extends Activity implements View.OnClickListener, View.OnLongClickListener {

	// whether PIN login is switched on
	public static Boolean mHasPin = false;

	/**
	 * 0 selects OTP mode, which onCreate sets. 1 and 2 are set from the mode context menu, and
	 * GenerateOTPs sends every non-zero value down the signing path.
	 */
	private static int mCurrentMode = Constant.PASSWORD_VIEW_OTP;

	/**
	 * Tick counter for the progress bar. GenerateOTPs resets it to 0 on each generation.
	 */
	private static int mProgressPos = 0;
	
	/**
	 * Becomes true once the OTP layout is shown, and onPrepareOptionsMenu enables the change-PIN,
	 * add and manage items only while it is true.
	 */
	public static Boolean bOnOTPPage = false;

	// id of the current token in db
	public static long mTokenIndex = -1;
	
	/**
	 * The decoded profile of the token at mTokenIndex; handlers that need a token return early or
	 * disable their controls while it is null.
	 */
	public static Profile mcurProfile = null;
	
	/**
	 * Opened in onCreate and opened again in onActivityResult before the current token is read
	 * back.
	 */
	public static TokenDbAdapter mTokenDbHelper = null;

	// Last Token, for add token process
	public static int mLastAddMethod = 0;
	public static String mLastTokenName = "";
	public static String mLastTokenSerial = "";
	public static String mLastTokenSeed = "";
	/**
	 * Touch events on the token label go through this detector to SwipeDetector.onFling.
	 */
	private GestureDetector detector;
	View.OnTouchListener gestureListener;
	/**
	 * The platform's minimum fling speed in pixels per second, and onFling needs a faster
	 * horizontal speed than this.
	 */
	private int minScaledVelocity;
	private Button mbtngenerateotp	= null;
	private ImageButton mbtntokeninfo		= null;
	private TextView otptextarea = null;
	private RelativeLayout layoutpin;
	private RelativeLayout layoutotp;
	
	private ProgressBar mProgressBar;

	private DialogInterface.OnClickListener dialogClose = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured. Always followed by onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        minScaledVelocity = ViewConfiguration.get(this).getScaledMinimumFlingVelocity();
		detector = new GestureDetector(new SwipeDetector());
		gestureListener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		};
		
		
		// The screen opens in OTP mode, whatever mode the last instance left
		mCurrentMode = Constant.PASSWORD_VIEW_OTP;

		// Open DB
		mTokenDbHelper = new TokenDbAdapter(this);
		mTokenDbHelper.open();
		
		// get current index
		mTokenIndex = mTokenDbHelper.getCurrentTokenId();
		// The database keeps profiles as encoded bytes, which Profile.decode turns back into
		// fields.
		byte []proData = mTokenDbHelper.getTokenProfile(mTokenIndex);
		if( proData != null ){
			mcurProfile = new Profile();
			mcurProfile.decode(proData);
		}
		
		layoutpin = (RelativeLayout)findViewById(R.id.layoutpin);
		layoutotp = (RelativeLayout)findViewById(R.id.layoutotp);

		// initialize context menu for mode switch
        registerForContextMenu (findViewById (R.id.lablemodeswitch)); 
        
        // The generate, info and sync buttons all go to onClick, which tells them apart by id.
        mbtngenerateotp	= (Button)findViewById(R.id.otppage_btngenerateotp);
        mbtngenerateotp.setOnClickListener(this);
        mbtntokeninfo		= (ImageButton)findViewById(R.id.otppage_tokeninfo);
        mbtntokeninfo.setOnClickListener(this);
        
        ImageButton btntokensync = (ImageButton)findViewById(R.id.otppage_tokensync);
        btntokensync.setOnClickListener(this);
        
        
		TextView curTokenLabel = (TextView)findViewById(R.id.otppage_currenttoken);
		// The label takes both swipes and long presses, and onFling cancels the pending long press
		// so that one gesture does not do both.
		curTokenLabel.setOnTouchListener(gestureListener);
		curTokenLabel.setOnLongClickListener(this);
		
		// The OTP text area uses a digital-style font loaded from the app's assets.
		Typeface fontFace = Typeface.createFromAsset(getAssets(), 
				"fonts/DS-DIGIT.TTF");
		otptextarea = (TextView)findViewById(R.id.otptextarea);
		otptextarea.setTypeface(fontFace);

		// With PIN on, the OTP layout stays hidden until validatePin succeeds in onClick. Until
		// then bOnOTPPage is false and the menu items stay disabled.
		if( PinManager.isPINOn()){
			bOnOTPPage = false;
			layoutpin.setVisibility(View.VISIBLE);
			layoutotp.setVisibility(View.GONE);
			mHasPin = true;
			
			Button button = (Button) findViewById(R.id.pinpage_btnpinok);
			button.setOnClickListener(this);
		}else{
			bOnOTPPage = true;
			layoutpin.setVisibility(View.GONE);
			layoutotp.setVisibility(View.VISIBLE);
			
			TextView tvCurrentToken = (TextView)findViewById(R.id.otppage_currenttoken);
			TextView mode = (TextView) findViewById (R.id.lablemodeswitch);
			
			// With no token, info, sync and mode switching are turned off, because each of them
			// needs mcurProfile.
			if( mcurProfile == null ){
				mbtntokeninfo.setEnabled(false);
				btntokensync.setEnabled(false);
				mode.setEnabled(false);
				tvCurrentToken.setText("No token yet");
			}else{
				// Sync needs a service URL, so an empty one disables its button.
				if( mcurProfile.m_strServiceURL.equals("")){
					btntokensync.setEnabled(false);
				}
				// A token with an empty label is shown by its serial number instead.
				String txt = mcurProfile.m_strLabel;
				if( txt.equals(""))
					txt = mcurProfile.m_strTokenSN;
				
				tvCurrentToken.setText(txt);
			}			
 		}
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * The message is formatted with TokenDbAdapter.mRetryChances as it stands when the dialog
	 * opens, and OK only closes the dialog.
	 */
	private void showPINWarning() {
		String strMSG = String.format( 
				getString(R.string.pinAlertInvalidPin), 
				TokenDbAdapter.mRetryChances);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( strMSG )
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		builder.show();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
	}
	/**
	 * Looks the views up again and sets their state from mcurProfile. Unlike onCreate it also
	 * turns info and mode back on, which is why the PIN success, token shuffling and add/manage
	 * results call it.
	 */
	private void UpdateGUI(){
		ImageButton btntokeninfo		= (ImageButton)findViewById(R.id.otppage_tokeninfo);
		ImageButton btntokensync		= (ImageButton)findViewById(R.id.otppage_tokensync);
		TextView tvCurrentToken = (TextView)findViewById(R.id.otppage_currenttoken);
		TextView mode = (TextView) findViewById (R.id.lablemodeswitch);
		if( mcurProfile == null ){
			btntokeninfo.setEnabled(false);
			btntokensync.setEnabled(false);
			mode.setEnabled(false);
			tvCurrentToken.setText("No token yet");
		}else{
			btntokeninfo.setEnabled(true);
			mode.setEnabled(true);

			String txt = mcurProfile.m_strLabel;
			if( txt.equals(""))
				txt = mcurProfile.m_strTokenSN;

			tvCurrentToken.setText(txt);
			
			if( mcurProfile.m_strServiceURL.equals("")){
				btntokensync.setEnabled(false);
			}else{
				btntokensync.setEnabled(true);
			}
		}
	}
	/**
	 * A long press on the label moves on as a rightward fling would, and returning true consumes
	 * the event.
	 */
	public boolean onLongClick(View v) {
		if( v.getId() == R.id.otppage_currenttoken ){
			ShuffleToken( true );
		}
		return true;
	}
	public void onClick(View v) {
	        switch (v.getId()) {
	        case R.id.pinpage_btnpinok:
	        		EditText editpinentered	= (EditText)findViewById(R.id.pinpage_editpinentered);
	            // On a wrong PIN the PIN page stays and the warning shows the remaining retries.
	            if( PinManager.validatePin( this, editpinentered.getText().toString()) ){
	            		layoutotp.setVisibility(View.VISIBLE);
	        			layoutpin.setVisibility(View.GONE);
	        			bOnOTPPage = true;
	            		UpdateGUI();
	            }else{
	            		showPINWarning();
	            }
	            break;
	        case R.id.otppage_btngenerateotp:
	            GenerateOTPs();
	            break;
	        case R.id.otppage_tokensync:
	        		 // The sync calls the service on another thread. Any exception's message replaces
	        		 // mstrSyncResult, and the dialog, back on the UI thread, shows either that message
	        		 // or "Sync Succeeded".
	        		 new Thread() {
	        			 @Override
	        			 public void run() {
	        				 try {
	        					 // Sets mstrSyncResult only when the sync succeeds; every failure
	        					 // throws instead.
	        					 SyncToken();
	        				 } catch (Exception e) {
	        					 e.printStackTrace();
	        					 mstrSyncResult = e.getMessage();
	        				 }
	        				 runOnUiThread(new Runnable() {
	        					 public void run() {
	        						 // A dialog needs a live window, so no result is shown once
	        						 // the activity is closing.
	        						 if (!isFinishing())
	        							 showSyncResultMessage(mstrSyncResult);
	        					 }
	        				 });
	        			 }
	        		 }.start();
	        		 break;
	        case R.id.otppage_tokeninfo:
	        		gotoActivityviewToken();
	        		break;
	        default:
	            break;
	        }
	
	  }
	  /**
	   * Written on the sync thread and read on the UI thread from inside runOnUiThread.
	   */
	  private static String mstrSyncResult ;
	  private void showSyncResultMessage(String strMSG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage( strMSG )
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       });
			builder.show();
		}
	  private void GenerateOTPs(){
		  if( mcurProfile == null)
			  return;
		  
		  // One timestamp feeds both codes, so the user and server codes belong to the same
		  // moment.
		  long  nCurrentTime = System.currentTimeMillis();
		  String strOtpUser, strOtpServer;
		  switch( mCurrentMode ){
		  case Constant.PASSWORD_VIEW_OTP:
			  {
			  strOtpUser = mcurProfile.GenerateClientOTP(nCurrentTime);
			  strOtpServer = mcurProfile.GenerateServerOTP(nCurrentTime);
			  if( mcurProfile.m_nTokenType == Constant.OTPTYPE_CB ||
                     mcurProfile.m_nTokenType == Constant.OTPTYPE_HOTP ||
                     mcurProfile.m_nTokenType == Constant.OTPTYPE_CT ){
				  // Use() is called for counter-driven types in OTP mode, and saving afterwards
				  // keeps the counter across restarts.
				  mcurProfile.Use();
				  mTokenDbHelper.updateToken(mTokenIndex, mcurProfile);
			  }
		  }
		  break;
		  default:
			  {
			  EditText etPIN	= (EditText)findViewById( R.id.otppage_edittokenpin );
			  String strPin		= etPIN.getText().toString();
			  EditText etData	= (EditText)findViewById( R.id.otppage_editsigndata );
			  String strSignData	= etData.getText().toString();
			  strOtpUser = mcurProfile.SignClient( strSignData, strPin, nCurrentTime );
			  strOtpServer = mcurProfile.SignServer( strSignData, strPin, nCurrentTime );
			  // In the signing modes only HOTP tokens move their counter on.
			  if( mcurProfile.m_nTokenType == Constant.OTPTYPE_HOTP){
				  mcurProfile.Use();
				  mTokenDbHelper.updateToken(mTokenIndex, mcurProfile);
			  }
		  }
		  break;
	
		}
		  
		  // The user code is shown on the first line and the server code on the second.
		  otptextarea.setText(strOtpUser + "\n" + strOtpServer );
		  // The button stays disabled until the timer has run past m_nSleep ticks.
		  mbtngenerateotp.setEnabled( false );

		  mProgressBar		= (ProgressBar)findViewById(R.id.progressbar_Horizontal);
		  mProgressBar.setVisibility(View.VISIBLE);
		  // Each tick is one second, so the bar runs from 0 up to m_nTimer.
		  mProgressBar.setMax(mcurProfile.m_nTimer);
		  mProgressPos = 0;
		  // the shown OTP's token: mcurProfile may change or go while the timer runs
		  final int nSleep = mcurProfile.m_nSleep;

		  // For example, with m_nTimer 30 and m_nSleep 10 the timer lasts 30000 ms. The first tick
		  // comes right after start with position 0, and the tick with position 11, about 11 s in,
		  // re-enables the button.
		  new CountDownTimer (mcurProfile.m_nTimer * 1000, 1000) 
		  {
		    public void onTick (long millisUntilFinished) {
		    	  // This compares the position before it is incremented.
		    	  if( mProgressPos > nSleep ){
		    		  mbtngenerateotp.setEnabled( true ); 
		    	}
		    	  mProgressBar.setProgress( mProgressPos++ );
		     }

		    public void onFinish () 
		    { 
		    		// When the timer ends the bar is hidden and the codes are wiped, so an expired
		    		// code is never left on screen.
		    		mProgressBar.setVisibility(View.INVISIBLE);
		    		otptextarea.setText( "");
		    } 
		  }.start();

	  }
	 /**
	  * bRight is true for a long press or a rightward fling and false for a leftward fling.
	  * UpdateGUI runs only when the database reports a change.
	  */
	 private void ShuffleToken( Boolean bRight ){
		 if( mcurProfile == null )
			 return;
		 
		if( mTokenDbHelper.ShuffleToken(mTokenIndex, bRight) ){
			
			UpdateGUI();
		}
	 }

	 /**
	  * Runs on the sync thread. It sends the serial and m_nSyncSize consecutive client codes to
	  * the service, and Use() after each code means every one is the next counter value. For
	  * example, a size of 3 sends "a,b,c".
	  */
	 private void SyncToken()  throws Exception {
  		if( mcurProfile.m_strServiceURL == null || mcurProfile.m_strServiceURL.equals("") )
  			throw new Exception( "S_NO_SERVICE_URL" );
		TextRPC rpc = new TextRPC(mcurProfile.m_strServiceURL);
		if ( rpc != null )
			rpc.cancel();

		Vector params = new Vector();
		params.addElement(mcurProfile.m_strTokenSN);
		String otps = "";
		for(int i = 0; i < mcurProfile.m_nSyncSize; i++)
		{
			String strOtpUser = mcurProfile.GenerateClientOTP();
			// The comma goes in before every code except the first.
			if(otps.equals("") == false){
				otps += ",";
			}
			otps += strOtpUser;
			mcurProfile.Use();	
		}
		
		mcurProfile.SetModified();
		params.addElement(otps);
		
		// The reply vector and rpc.m_strResult together decide whether the sync succeeded.
		Vector vRet = (Vector) rpc.execute("das.syncToken", params);
		
		if ((vRet == null) || (rpc.m_strResult == null))
  			throw new Exception( "S_ERR_RPC_ERROR" );
		else
		{
			if (rpc.m_strResult.equals("OK") == false ) {
				// For example, a two-element reply [E1, E2] gives "E1, E2", a one-element reply
				// [E1] gives the result text plus ",E1", and an empty reply gives the result text
				// alone.
				String msg;
				if(vRet.size() >= 2)
	        			msg = vRet.elementAt(0) + ", " +vRet.elementAt(1);
				else if(vRet.size() == 1)
					msg = rpc.m_strResult + "," +vRet.elementAt(0);
				else 
					msg = rpc.m_strResult;
	  			throw new Exception( msg );
			} else {
				// Even when the call result is OK, the first reply element must also be "OK".
				if (vRet.isEmpty())
	  				throw new Exception( "S_ERR_NO_RETURN" );
				String strError = (String)vRet.elementAt(0);
	  			if (strError.equals("OK") == false) {
	  				throw new Exception( strError );
	  			}
				// The advanced profile of an event token (type 0 or 4) is written to the database.
				if( mcurProfile.m_nTokenType == Constant.OTPTYPE_CB || mcurProfile.m_nTokenType == Constant.OTPTYPE_HOTP){
					mTokenDbHelper.updateToken(mTokenIndex, mcurProfile);
				}
				mstrSyncResult = "Sync Succeeded";
			}
		}
	 }
	 private void gotoActivitychangePin() {
			Intent intent = new Intent(this, changepin.class);
			startActivity(intent);
		}

		private void gotoActivityaddToken() {
			Intent intent = new Intent(this, addtoken.class);
			// Request codes 1, 2 and 3 here match the cases in onActivityResult.
			startActivityForResult(intent, 1);			
		}

		private void gotoActivitymanageToken() {
			Intent intent = new Intent(this, mantokens.class);
			startActivityForResult(intent, 2);
		}

		private void gotoActivityviewToken() {
			if( mcurProfile == null )
				return;
			// The info button stays disabled until request 3 returns, so only one viewer opens at
			// a time.
			mbtntokeninfo.setEnabled(false);
			
			Intent intent = new Intent(this, viewtoken.class);
			Bundle extras = new Bundle();
			// viewtoken receives the profile as encoded bytes and decodes its own copy.
			extras.putByteArray("profileData", mcurProfile.encode() );
			
			intent.putExtras(extras);
			startActivityForResult( intent, 3);
		}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.mainoption, menu);
		return true;
	}
	@Override
	   public boolean onPrepareOptionsMenu( Menu menu )
	   {
	        // Runs each time before the menu shows, so the items follow bOnOTPPage as it is at
	        // that moment.
	        menu.findItem( R.id.omchangepin ).setEnabled( bOnOTPPage );
	        menu.findItem( R.id.omaddtoken ).setEnabled( bOnOTPPage );
	        menu.findItem( R.id.osmtokenmanage ).setEnabled( bOnOTPPage );
	        return true;
	   }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean fret = false;
		switch (item.getItemId()) {
		case R.id.omchangepin:
			gotoActivitychangePin();
			fret = true;
			break;
		case R.id.omaddtoken:
			gotoActivityaddToken();
			fret = true;
			break;
		case R.id.osmtokenmanage:
			gotoActivitymanageToken();
			fret = true;
			break;
		case R.id.omexit:
			 finish();
			 // After finish, the whole process is killed, so all the static fields start over on
			 // the next launch.
			 android.os.Process.killProcess(android.os.Process.myPid());
			fret = true;
			break;
		default:
			fret =  super.onContextItemSelected (item);
		}

		return fret;

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
		case 1:	//add token
		case 2: // manage token
			// Only a RESULT_OK from the add or manage screens reloads the current token; with no
			// profile bytes the screen falls back to "No token yet".
			if(resultCode == RESULT_OK)
			{
				mTokenDbHelper.open();
				mTokenIndex = mTokenDbHelper.getCurrentTokenId();
				// get the selected token
				byte []proData = mTokenDbHelper.getTokenProfile(mTokenIndex);
				if( proData != null ){
					mcurProfile = new Profile();
					mcurProfile.decode(proData);
					UpdateGUI();
				}else{
					mcurProfile = null;
					UpdateGUI();
				}
			}
			break;
		case 3:
			// Comes back from the token viewer with any result code and turns its button on again.
			mbtntokeninfo.setEnabled(true);
			break;
		default:
			break;
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle("Operation Mode");
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.modeoption, menu);
	}

	/**
	 * Modes 1 and 2 both show the data and PIN fields. They differ only in labels and hints;
	 * GenerateOTPs treats them alike.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean fRet = false;
		TextView mode = (TextView) findViewById (R.id.lablemodeswitch);
		EditText editsigndata = (EditText)findViewById(R.id.otppage_editsigndata);
		EditText edittokenpin = (EditText)findViewById(R.id.otppage_edittokenpin);
		switch (item.getItemId()) {
		// OTP mode hides the data and PIN fields that the other two modes show.
		case R.id.cmmodeotp:
			mCurrentMode = Constant.PASSWORD_VIEW_OTP;
			mode.setText(R.string.txtotpmode);
			mbtngenerateotp.setText(R.string.txtbtngenotp);
			editsigndata.setVisibility(View.GONE);	
			edittokenpin.setVisibility(View.GONE);	
			fRet = true;
			break;
		case R.id.cmmodesign:
			mCurrentMode = Constant.PASSWORD_VIEW_SIGNATURE;
			mode.setText(R.string.txtsignmode);
			mbtngenerateotp.setText(R.string.txtbtngensign);
			editsigndata.setVisibility(View.VISIBLE);
			editsigndata.setHint(R.string.txthintsigndata);
			edittokenpin.setVisibility(View.VISIBLE);
			edittokenpin.setHint(R.string.txthinttokenpin);
			fRet = true;
			break;
		case R.id.cmmodechallenge:
			mCurrentMode = Constant.PASSWORD_VIEW_CHALLENGE_RESPONSE;
			mode.setText(R.string.txtchallengemode);
			mbtngenerateotp.setText(R.string.txtbtngenresponse);
			editsigndata.setVisibility(View.VISIBLE);
			editsigndata.setHint(R.string.txthintchallengecode);
			edittokenpin.setVisibility(View.VISIBLE);
			edittokenpin.setHint(R.string.txthinttokenpin);
		    fRet = true;
		    break;
		default:
			fRet = super.onContextItemSelected(item);

		}

		return fRet;

	}

   class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean fRet = false;
			// A fling that drifts vertically by more than PATH_DIP is ignored.
			double dy = Math.abs(e1.getY() - e2.getY());
			double dx = Math.abs(e1.getX() - e2.getX());
			float scale = getResources().getDisplayMetrics().density;
			// Converts dp to pixels with rounding. For example, at density 1.5 the distance is
			// 16*1.5+0.5, which gives 24 px, and the path is 40*1.5+0.5, which gives 60 px.
			int nDistance = (int) (DISTANCE_DIP * scale + 0.5f);
			int nPath = (int) (PATH_DIP * scale + 0.5f);
			if (dy > nPath) {
				// ignore
			} else if (dx > nDistance && Math.abs(velocityX) > minScaledVelocity) {
				// A negative velocity is a leftward fling and moves with bRight false.
				if (velocityX < 0) {
					ShuffleToken( false );
				} else {
					ShuffleToken( true );
				}
				// the fling's up event stops here, so the label's long press would follow it
				findViewById(R.id.otppage_currenttoken).cancelLongPress();
				fRet = true;
			}
			return fRet;
		}

	}
    /**
     * DISTANCE_DIP is the least horizontal travel and PATH_DIP the most vertical drift, both in
     * dp, for a swipe to count.
     */
    private final static float DISTANCE_DIP = 16;
	private final static float PATH_DIP = 40;
};
