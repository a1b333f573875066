/*
 * Shows an online high-score table for each stage and, on first use, collects a player nickname
 * that is kept in a private file named nickname. onCreate builds the screen and the stage buttons,
 * then starts an inner worker thread that runs a small state machine. The worker submits the saved
 * per-stage times, fetches the ranking and personal best for the chosen stage, and shows an error
 * message when a network step fails. Its loop leaves all view changes to a runnable posted to the
 * UI handler, which redraws only when the shared bRefreshOK flag has been cleared. The stage
 * buttons change the worker's stage_number, and the worker compares it with old_stage_number to
 * trigger a reload. No network work starts until a nickname has been handed over through
 * setNickname followed by setFlagNickname.
 */
package com.evnovel.realbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

// this activity create a thread that handle all the work
// off retriving and sending data to internet
// the thread handle all the communication and retrive nicknames and score.
// the data transfer is done over TCP port 4511 on the server address
// set the system properties scores.host and scores.port to target another server

public class score extends Activity {       
    /**
     * Its background image shows which stage's table is on screen; both stage button listeners
     * swap it.
     */
    private TextView mTextViewTitle;
    private ClientThread mThread;
    /**
     * Holds the raw bytes of the saved nickname; 40 bytes leave room for a 20-character name made
     * of two-byte accented letters in UTF-8, the platform default.
     */
    private byte[] buffer_bytes = new byte[40];
    private Handler mHandler;		//mHandler is the way to ask the UI to update itself   
    private EditText mEditTextNickname;					
    private String mSavedNickname;
    private String mStringDialog;
    /**
     * Becomes true only when the nickname file was opened and read; otherwise the nickname dialog
     * is shown.
     */
    private boolean mFlagNicknameExist = false;
    private Button mButtonPrevious;
    private Button mButtonNext;
    /**
     * When true, the Next button stops at stage 2 instead of stage 9.
     */
    private static boolean IS_LITE_MODE = true; 
    Resources res;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                      
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before ClientThread is constructed, because that constructor looks up
        // TextViewTime in this layout.
        setContentView(R.layout.score);   
        
        mTextViewTitle = (TextView) findViewById(R.id.TextViewTitle);
           
       // in case of new entry, we need to input a nickname.    
        mEditTextNickname = new EditText(getBaseContext());
        // Keeps the name on one line, so no line break reaches the saved file or the #-delimited
        // server command.
        mEditTextNickname.setSingleLine();							      
                
        mHandler = new Handler();	// Needed to UI thread update calls.
        // The thread gets the application context for building views and reaching the telephony
        // service; it begins posting status updates as soon as it starts, even before a nickname
        // exists.
        mThread = new ClientThread(getApplicationContext());	// just a thread that manage all the downloading and uploading data
        mThread.start();
        mThread.setRunning(true);
        
        // create the buttons object... for stage selection
        mButtonPrevious = (Button) findViewById(R.id.ButtonPrevious);        
        mButtonNext = (Button) findViewById(R.id.ButtonNext);
        // Previous never goes below stage 1; at stage 1 the title is just redrawn with the same
        // image. The worker notices the new stage on its next loop pass by comparing it with
        // old_stage_number.
        mButtonPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// decrement stage
            	if (mThread.stage_number>1)
            		mThread.stage_number--;
            	// update the title
                switch (mThread.stage_number) {
                    case 1:
                    	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage1);
                    break;
                    case 2:
                    	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage2);
                    break;
                    case 3:
                    	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage3);
                    break;
                    case 4:
                    	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage4);
                    break;
                    case 5:
                    	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage5);
                    break;
                    case 6:
                    	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage6);
                    break;
                    case 7:
                    	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage7);
                    break;
                    case 8:
                    	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage8);
                    break;
                    case 9:
                    	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage9);
                    break;
                }
			}
        });
        mButtonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// increment stage
				// the number depend of the type of application that terminal runs.
				int MAX_STAGE;
				// Example: in lite mode at stage 2, 2<2 is false, so the click changes nothing; in
				// full mode stages go up to 9.
				MAX_STAGE = 9;
            	if (IS_LITE_MODE) MAX_STAGE = 2;            			
				if (mThread.stage_number<MAX_STAGE)
            	{
            		mThread.stage_number++;        	
                    // update the title
                    switch (mThread.stage_number) {
                        case 1:
                        	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage1);
                        break;
                        case 2:
                        	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage2);
                        break;
                        case 3:
                        	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage3);
                        break;
                        case 4:
                        	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage4);
                        break;
                        case 5:
                        	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage5);
                        break;
                        case 6:
                        	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage6);
                        break;
                        case 7:
                        	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage7);
                        break;
                        case 8:
                        	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage8);
                        break;
                        case 9:
                        	mTextViewTitle.setBackgroundResource(R.drawable.title_highscores_stage9);
                        break;
                    }
            	}
			}
        });
        
        // if nickname already exists, we read it and use it.           	       
        try {
			// A FileNotFoundException here means no nickname was ever saved, which is the signal
			// to prompt for one.
			FileInputStream in_file = openFileInput("nickname");
			try {
				// One read into the 40-byte buffer; bytes past the end of the file content stay
				// zero.
				in_file.read(buffer_bytes);
				in_file.close();
				mSavedNickname = new String(buffer_bytes);
				// trim removes every char up to U+0020, so the trailing zero bytes go too: "ab12"
				// followed by 36 zero bytes becomes "ab12".
				mSavedNickname = mSavedNickname.trim();
				// Reached only after a successful read; an IOException leaves the flag false, so
				// the dialog still appears.
				mFlagNicknameExist = true;
			} catch (IOException e) {
			   e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			mFlagNicknameExist = false;
		}
        
        // if no nickname exists, we prompt a dialog to input one...
        if (!mFlagNicknameExist)
        {
            // The dialog has only an OK button; until it hands a name to the worker, the worker
            // keeps showing the submit message without contacting the server.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Enter your nickname")
            		.setView(mEditTextNickname)
            	.setPositiveButton("OK", new DialogInterface.OnClickListener()
            			{
            				public void onClick(DialogInterface dialog, int which)
            				{
            			        mStringDialog = mEditTextNickname.getText().toString();
            			        
            			        // check if nickname is alpha numeric and between 2 and 20 characters width.
            			        
            			        // check the number of characters
            			        boolean bIsNicknameOK = true;  
            			        // Bounds are inclusive: a 1-character name is rejected, 20
            			        // characters pass, 21 are rejected.
            			        if (mStringDialog.length()<2 || mStringDialog.length()>20)
            			        {
            			        	bIsNicknameOK = false;
            			        	Toast.makeText(score.this, "Names must be between 2 and 20 characters", Toast.LENGTH_SHORT).show();
            			        }
            			        
            			        // check if the character is alphanum
            			        String sTabChar = "azertyuiopmlkjhgfdsqwxcvbn0123456789AZERTYUIOPQSDFGHJKLMWXCVBN" +
            			        				  "éèàçùäëïöüûâêîô";
            			        boolean bFound;
            			        // Each character must occur in sTabChar; the first one that does
            			        // not (for example '_' in "bob_1") shows a toast and stops the
            			        // scan, so spaces and punctuation are refused.
            			        for (int j=0; j<mStringDialog.length();j++)
            			        {
            			        	bFound = false;
            			        	for (int k=0; k<sTabChar.length();k++)
            			        	{
            			        		if (mStringDialog.charAt(j)==sTabChar.charAt(k))
            			        			bFound = true;
            			        	}
            			        	if (!bFound)
            			        	{
            			        		bIsNicknameOK = false;	
            			        		Toast.makeText(score.this, "Names can only contains letters and numbers", Toast.LENGTH_SHORT).show();
            			        		break;
            			        	}
            			        }
            			        
            			        // if nickname is OK, we save it and hand it to the background thread
            			        if (bIsNicknameOK)
            			        {
		            		        if (mStringDialog.length()>20) 
		            		        {
		            		        	// in case of nickname bigger than 20 char, we keep just the first 20 chars
		            		    		try {
		            						// MODE_PRIVATE overwrites any earlier file; this is
		            						// the file read back at the start of onCreate on later
		            						// launches.
		            						FileOutputStream out_file = openFileOutput("nickname",MODE_PRIVATE);
		            						try {
		            							out_file.write(mStringDialog.substring(0, 20).getBytes());
		            							out_file.close();
		            						} catch (IOException e) {
		            							e.printStackTrace();
		            						}
		            					} catch (FileNotFoundException e) {
		            						e.printStackTrace();
		            					}
		            					mThread.setNickname(mStringDialog.substring(0, 20));
		            		        }
		            		        else
		            		        {
		            		        	// in case of a proper nickname, we save it
			            		        try {
											// Writes the name in the platform default encoding,
											// which is why the reader's 40-byte buffer is larger
											// than the 20-character limit.
											FileOutputStream out_file = openFileOutput("nickname",MODE_PRIVATE);
											try {
												out_file.write(mStringDialog.getBytes());
												out_file.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
			            		        mThread.setNickname(mStringDialog);
		            		        }		            		           
		            		        // Comes after setNickname because once this flag is set, the
		            		        // worker's next pass builds the SUBMIT command from mNickname.
		            		        mThread.setFlagNickname();
            			        }
       				        	else
       				        		finish();	// if nickname is not OK, we close the activity.
            				}
            			}
            	);    	
            	AlertDialog alert = builder.create();
            	alert.show();      	
        }
        else
        {
        	// if a saved nickname exists, we just fill the information for filling the user interface
        	mThread.setNickname(mSavedNickname);
			mThread.setFlagNickname();			        
        }
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Ends the worker loop only after its current pass, so a pass blocked in a network call
    	// finishes first.
    	mThread.setRunning(false);
    }
    
    // subclass of Thread that talks to the score server and posts UI updates.
    class ClientThread extends Thread 
    {
    	/**
    	 * The loop keeps running while this is true; onDestroy clears it through setRunning.
    	 */
    	public boolean mRun = true;		//continue to play the loop
    	/**
    	 * States of the worker loop: it starts in SUBMIT, moves to LOADING or DISPLAY_ERROR, and
    	 * returns to LOADING from DISPLAY_SCORES or DISPLAY_ERROR when the stage changes.
    	 */
    	public final int SUBMIT = 0;			
    	public final int LOADING = 1;
    	public final int DISPLAY_SCORES = 2;
    	public final int DISPLAY_ERROR = 3;
    	public final int SLEEP = 4;
    	private boolean bConnectionIsOK = true;
    	private int nStatus = SUBMIT;
    	/**
    	 * False means the posted runnable must redraw the list; the worker clears it on each state
    	 * change and the runnable sets it after drawing, so each state is drawn once.
    	 */
    	private boolean bRefreshOK = false;
    	private boolean flag_NicknameExist = false;
    	private boolean flag_firstEntry = true;
    	private String mNickname;      
    	private TextView mTextViewPB;
    	/**
    	 * The stage reply split on '#': element 0 is skipped, then each player takes three
    	 * elements (name, time in ms, level).
    	 */
    	private String[] tab_string_scores;
    	/**
    	 * The personal-best reply split on '#'; element 1 is shown as a formatted time.
    	 */
    	private String[] tab_string_PB;
    	/**
    	 * Written by the button listeners on the UI thread and read by the worker thread when it
    	 * sends requests.
    	 */
    	private int stage_number = 1;
    	/**
    	 * The stage whose data was last requested; a difference from stage_number triggers a
    	 * reload.
    	 */
    	private int old_stage_number = 1;
    	private int mPlayersNumber;
    	/**
    	 * Filled in by SendScoreToServer and reused by GetPBFromServer, which in this state order
    	 * always runs after a submit.
    	 */
    	private String code_imei;
    	private String mCommunicationError = "";
    	private Context mContext;		// used to create views and reach system services.
    	
        public ClientThread(Context context)
        {
        	// The constructor runs on the UI thread inside onCreate, after setContentView, so this
        	// lookup finds the inflated view.
        	mTextViewPB = (TextView) findViewById(R.id.TextViewTime);
        	mContext = context;
        }
                
        public void setRunning(boolean running)
        {
        	mRun = running;
        }
        
        public void setNickname(String nickname)
        {
        	mNickname = nickname;
        }
        
        public void setFlagNickname()
        {
        	flag_NicknameExist = true;
        }
        
        // opens a connection to the score server named by scores.host and scores.port
        private Socket connectToServer() throws IOException
        {
        	// Integer.getInteger falls back to 4511 when the property is missing or not a number.
        	return new Socket(System.getProperty("scores.host", "highscores.example"), Integer.getInteger("scores.port", 4511));
        }
                
        // converts a time in milliseconds into m:ss.cc
        public String FormatTextTime(String time)
        {
        	// Example: 83456 ms gives 1 minute, 83-60 = 23 seconds and (83456-83000)/10 = 45
        	// hundredths, shown as "1:23.45".
        	int time_raw = Integer.parseInt(time);
        	int time_min = time_raw/60000;
        	int time_sec = time_raw/1000-time_min*60;
        	int time_cent =  (time_raw-(time_min*60000+time_sec*1000))/10;
        	
        	String s = ""+time_min;
        	// Seconds and hundredths are zero-padded to two digits: 5070 ms becomes "0:05.07". A
        	// non-numeric input makes parseInt throw.
        	if (time_sec<10)
        		s = s + ":0"+time_sec;
        	else
        		s = s + ":"+time_sec;
        	if (time_cent<10)
        		s = s + ".0"+time_cent;
        	else
        		s = s + "."+time_cent;
        	
        	return s;
        }
        
        /**
         * Sends one line: SUBMIT#id#nickname, then time#level for stages 1 to 9, then a checksum.
         * The reply is never read, and the method returns false when the connection or close
         * fails.
         */
        public boolean SendScoreToServer()
        {
            // This local 20-byte buffer hides the activity's 40-byte one; each stage record is
            // read into it.
            byte[] buffer_bytes = new byte[20];
            boolean bIsOK = true;
            double crc = 0;
            // Each saved time is divided by 154 and summed into crc.
            int key = 154;			// divisor used for the checksum.
            
		    try {
		    	// using socket with PrintWriter is easy...
		        System.out.println("creating socket");
		        Socket echoSocket = connectToServer();
		        System.out.println("socket created");
		        PrintWriter out = new PrintWriter(echoSocket.getOutputStream(), true);
		        BufferedReader in = new BufferedReader(
		                                    new InputStreamReader(echoSocket.getInputStream()));		        
		        
		        // obtain the unique ID of this terminal (IMEI).
		        TelephonyManager telephonyManager;
		        telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		        // The device ID identifies the player to the server in both the submit and the
		        // personal-best request.
		        code_imei = telephonyManager.getDeviceId();
		        
		        // build a command using "#" delimiter
		        String mServerCommand = "SUBMIT#"+code_imei+"#"+mNickname;
		        // Always emits nine time#level pairs, so the command has 3 + 18 + 1 = 22 fields
		        // whether or not a stage was ever played.
		        for (int index_stage=1;index_stage<=9;index_stage++)
		        {
		        	try {
		        	// try to open the data contening the best score for each stage 1 to 9
					FileInputStream stream = openFileInput("datastage"+index_stage);
					
					try {
						// Read the data in byte_buffer
						stream.read(buffer_bytes);
						stream.close();
						// Each byte becomes one char, so bytes past the end of the file content
						// arrive as zero chars at the end of the string.
						String sData_to_read = "";
						// put chars in string
						for (int i=0;i<buffer_bytes.length;i++)
							sData_to_read += (char) buffer_bytes[i];
						
						// split building part on the # delimiters
						String sData_read[] = sData_to_read.split("#");
						
						// accumulate a checksum over the saved times
						double fTimeSaved = Float.valueOf(sData_read[0]).floatValue();
						// The time is truncated for the command, but the checksum adds the
						// untruncated value: saved times 61234.0 and 45000.0 add 397.62 + 292.21 =
						// 689.83.
						int nTimeSaved = (int) fTimeSaved;
						crc = crc+(fTimeSaved/key);
						
						// Field 1 of the record is the level reached on that stage.
						int nLevelSaved = Integer.valueOf(sData_read[1]).intValue();
						
						// build a command that submit the score to the server...
						mServerCommand = mServerCommand + "#" + nTimeSaved
	            						 + "#" + nLevelSaved;
					    } 
					    catch (IOException e) 
					    {
					       e.printStackTrace();
					       bIsOK = false;
					    }				
				    }
				    // If the file does not exist, we in this case send 0#0 to the server.
				    catch (FileNotFoundException e) 
				    {
					    // A stage with no file adds 0#0 and adds nothing to the checksum.
					    mServerCommand = mServerCommand + "#" + 0	// time
										+ "#" + 0;					// level
				    }
		        }
				
		        // add the "crc" to this command sent to server
		        mServerCommand = mServerCommand + "#" + (int) crc;
		        
		        // send the command to the server...
		        out.println(mServerCommand);
		        
		    	try {
					// The socket is closed straight after sending, without waiting for an answer.
					echoSocket.close();
				} catch (IOException e) {
					mCommunicationError = "server not found, please retry later.";
					bIsOK = false;
				}
		    }
		    catch (UnknownHostException e)
		    {
		    	mCommunicationError = "server not found, please retry later.";
		    	bIsOK = false;
		    }
		    catch (IOException e)
		    {
		    	mCommunicationError = "server not found, please retry later.";
		    	bIsOK = false;
		    }
		    
		    try {
				// A 200 ms pause before returning spaces out the worker's loop passes and network
				// requests.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		    
			return bIsOK;
        }
        
        /**
         * Asks for the ranking of the current stage with one GET#STAGE#n line and reads one reply
         * line. On failure it returns false and leaves the previous tab_string_scores in place.
         */
        public boolean GetScoresFromServer()
        {        	
        	boolean isOK = true;
		    try {
		        System.out.println("creating socket");
		        Socket echoSocket = connectToServer();
		        System.out.println("socket created");
		        PrintWriter out = new PrintWriter(echoSocket.getOutputStream(), true);
		        BufferedReader in = new BufferedReader(
		                                    new InputStreamReader(echoSocket.getInputStream()));		        

		        // stage_number is read when the request is built; a stage change during the
		        // request is caught later through old_stage_number.
		        String mServerCommand = "GET#STAGE#"+stage_number;
		        out.println(mServerCommand);
		   
		        String resp = in.readLine();
		   
		        // Read the response
		        String delimiter = "#";
		        // readLine returns null when the server closes the connection before sending a
		        // full line.
		        if (resp == null)
		        	isOK = false;	// the server closed without an answer
		        else
		        	tab_string_scores = resp.split(delimiter);
		        
		        out.close();
		        in.close();
		        echoSocket.close();
		    }
		    catch (UnknownHostException e) {isOK = false;}
		    catch (IOException e) { isOK = false; }		     
		    
		    try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		    
			return isOK;
        }
                
        /**
         * Asks for this device's personal best on the current stage, using the ID captured during
         * the submit.
         */
        public boolean GetPBFromServer()
        {
        	boolean isOK = true;
        	String delimiter = "#";
		    try {
		        System.out.println("creating socket");
		        Socket echoSocket = connectToServer();
		        System.out.println("socket created");
		        PrintWriter out = new PrintWriter(echoSocket.getOutputStream(), true);
		        BufferedReader in = new BufferedReader(
		                                    new InputStreamReader(echoSocket.getInputStream()));		        
		        String mServerCommand = "GET#IMEI#"+code_imei+"#"+stage_number;
		        out.println(mServerCommand);
		   
		        String resp = in.readLine();
		        
		        out.close();
		        in.close();
		        echoSocket.close();
		   
		        // The connection is already closed here, since only the single reply line is
		        // needed.
		        if (resp == null)
		        	isOK = false;	// the server closed without an answer
		        else
		        	tab_string_PB = resp.split(delimiter);
		    }
		    catch (UnknownHostException e)  { isOK = false; }
		    catch (IOException e)           { isOK = false; }
		    
		    try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		    
		    return isOK;
        }

        @Override
        public void run() 
        {
            // Each pass posts one UI update and then advances the state machine by at most one
            // step.
            while (mRun) {           	
                // Non-blocking of the mHandler of UI thread!    
                mHandler.post(new Runnable() 
                {
                	// Arrays have 51 slots, but the drawing loops stop at 50 rows.
                	private String[] mName = new String[51];
                	private String[] mTime = new String[51];
                	private String[] mLevel = new String[51];
                	private TextView[] mTextViewNickname = new TextView[51];
                	private TextView[] mTextViewScore = new TextView[51];
                	private TextView[] mTextViewLevel = new TextView[51];
                	private int index = 0;
                	private int position = 0;
                	private RelativeLayout[] mRelativeLayoutNickname = new RelativeLayout[51];
                    public void run() 
                    {
                    	// In these states the list is replaced by a single message row.
                    	if ((nStatus==SUBMIT || nStatus==LOADING || nStatus==DISPLAY_ERROR) && !bRefreshOK)
                    	{
                    		LinearLayout mLinearLayoutScores = (LinearLayout) findViewById(R.id.LinearLayoutScores);
                    		mLinearLayoutScores.removeAllViews();
                    		TextView wTextViewInfo = new TextView(mContext);
                    		wTextViewInfo.setTextSize(16);
                    		if (nStatus==SUBMIT)
                    			wTextViewInfo.setText("Submit Data ...");
                    		if (nStatus==LOADING)
                    			wTextViewInfo.setText("Loading Scores ...");
                    		if (nStatus==DISPLAY_ERROR)
                    			wTextViewInfo.setText("Server not found, please try later.");
                    		mRelativeLayoutNickname[0] = new RelativeLayout(mContext);
                    		mRelativeLayoutNickname[0].setLayoutParams(new RelativeLayout.LayoutParams(
                    				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    		RelativeLayout.LayoutParams mParamsTextViewScore = new RelativeLayout.LayoutParams(
                    				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    		mParamsTextViewScore.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    		mRelativeLayoutNickname[0].addView(wTextViewInfo);                    		
                    		mLinearLayoutScores.addView(mRelativeLayoutNickname[0]);
                    		// Later posts skip the rebuild until the worker clears the flag again.
                    		bRefreshOK = true;
                    	}
                    	if (nStatus==DISPLAY_SCORES && !bRefreshOK)
                    	{
                    		mTextViewPB.setText(FormatTextTime(tab_string_PB[1]));
                    		
                    		// Example: a reply with 7 elements gives (7-1)/3 = 2 players; with 8
                    		// elements an incomplete trailing triple is dropped, since 7/3 is also
                    		// 2.
                    		mPlayersNumber = (tab_string_scores.length-1) / 3;
                    		for (index=0;index<mPlayersNumber && index<50;index++)
                        	{
                    			mName[index]=tab_string_scores[1+index*3];
                    			mTime[index]=tab_string_scores[2+index*3];
                    			mLevel[index]=tab_string_scores[3+index*3];
                                // The raw millisecond time is replaced by its m:ss.cc form before
                                // the rows are built.
                                mTime[index] = FormatTextTime(mTime[index]);
                        	}
                    		LinearLayout mLinearLayoutScores = (LinearLayout) findViewById(R.id.LinearLayoutScores);
                    		mLinearLayoutScores.removeAllViews();
                    		for (index=0;index<mPlayersNumber && index<50;index++)
                        	{
                    			// Rank is shown 1-based, as in "1 - name   (Level 3)".
                    			position = index+1;
                                mTextViewNickname[index] = new TextView(mContext);
                        		mTextViewNickname[index].setTextSize(16);
                                mTextViewNickname[index].setText(position+" - "+mName[index]+"   (Level "+mLevel[index]+")");
                                mTextViewScore[index] = new TextView(mContext);
                                mTextViewScore[index].setTextSize(16);
                                mTextViewScore[index].setText(mTime[index]);
                                mRelativeLayoutNickname[index] = new RelativeLayout(mContext);
                                mRelativeLayoutNickname[index].setLayoutParams(new RelativeLayout.LayoutParams(
                                		RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                // Even indexes, which are ranks 1, 3, 5 and so on, get a gray
                                // background to stripe the rows.
                                if (index%2==0)
                                	mRelativeLayoutNickname[index].setBackgroundColor(Color.GRAY);
                                RelativeLayout.LayoutParams mParamsTextViewScore = new RelativeLayout.LayoutParams(
                        				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                mParamsTextViewScore.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                mRelativeLayoutNickname[index].addView(mTextViewNickname[index]);
                                // The time is added with ALIGN_PARENT_RIGHT, so it sits at the
                                // right edge of the row.
                                mRelativeLayoutNickname[index].addView(mTextViewScore[index],mParamsTextViewScore);                                
                                mLinearLayoutScores.addView(mRelativeLayoutNickname[index]);
                        	}
                    		bRefreshOK = true;
                    	}
                    }
                });
                
                // This code is inside of run loop after the mHandler Code.
                // If we havent figured out a Nickname, then we just wait.
                if (flag_NicknameExist)
                {
                	switch (nStatus)
                	{
                		case SUBMIT:
                			// Both outcomes clear bRefreshOK so that the next posted runnable
                			// draws the new state.
                			bConnectionIsOK = SendScoreToServer();
                			if (bConnectionIsOK)
                			{
                				bRefreshOK = false;
                				nStatus = LOADING;
                			}
                			else
                			{
                				bRefreshOK = false;
                				nStatus = DISPLAY_ERROR;
                			}
                		break;
                		case LOADING:
                			// The personal best is requested only after the ranking arrived;
                			// failure of either goes to DISPLAY_ERROR.
                			bConnectionIsOK = GetScoresFromServer();
                			if (bConnectionIsOK)
                			{
                				bConnectionIsOK = GetPBFromServer();
                			}
                			if (bConnectionIsOK)
                			{
                				bRefreshOK = false;
                				nStatus = DISPLAY_SCORES;
                			}
                			else
                			{
                				bRefreshOK = false;
                				nStatus = DISPLAY_ERROR;
                			}
                		break;
                		case DISPLAY_ERROR:
                			// The error screen stays until the player picks another stage, which
                			// retries the load for that stage.
                			if (stage_number != old_stage_number)
                			{
                				old_stage_number = stage_number;
                				mPlayersNumber = 0;
                				bRefreshOK = false;
                				nStatus = LOADING;
                			}
                		break;
                		case DISPLAY_SCORES:
                			// After a stage change, the old count is dropped and LOADING fetches
                			// both replies again before DISPLAY_SCORES redraws.
                			if (stage_number != old_stage_number)
                			{
                				old_stage_number = stage_number;
                				mPlayersNumber = 0;
                				bRefreshOK = false;
                				nStatus = LOADING;
                			}
                		break;                		
                	}
                }
            }            
        }
    };  
}
