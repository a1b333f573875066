/*
 * Lets the player spread skill points over three stats before a ride. onCreate reads the stored
 * distance from the private "player" file through GetDistance, turns it into a level with
 * GetLevel, and uses the integer part of that level as the point budget. The plus and minus
 * buttons change nForce, nVelocity and nEndurance, and each click ends in UpdateUI, which
 * recomputes the remaining points and redraws the three gauges. The Go button forwards the three
 * stats and the distance to the realbike activity and closes this screen. Each click first plays a
 * short sound unless the one-byte "config" file marks sound as muted.
 */
package com.evnovel.realbike;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class custom extends Activity {

	/**
	 * Static and set to true here, so GetLevel caps the level at 5 and the plus handlers add the
	 * lite-version note to their hint toast.
	 */
	private static boolean IS_LITE_MODE = true;
	
	/**
	 * Point budget, the integer part of the level from GetLevel; while IS_LITE_MODE is true it is
	 * at most 5.
	 */
	private int nTotal;
	/**
	 * Points not yet spent. UpdateUI recomputes it as nTotal minus the three stats, so the plus
	 * handlers, which test it before calling UpdateUI, see the value from the previous click.
	 */
	private int nRestant;
	
	/**
	 * Stat values, each kept between 0 and 10 by the button handlers; UpdateUI also uses each one
	 * to pick its gauge drawable.
	 */
	private int nForce;
	private int nVelocity; 
	private int nEndurance;
	
	private Button vButtonGo;
	
	private Button vButtonPlusForce;
	private Button vButtonMoinsForce;
	
	private Button vButtonPlusVelocity;
	private Button vButtonMoinsVelocity;
	
	private Button vButtonPlusEndurance;
	private Button vButtonMoinsEndurance;
	
	/**
	 * Shows the remaining points; set in onCreate and refreshed by UpdateUI.
	 */
	private TextView vTextViewPoints;

	//for intent send
	private Bundle extras;

	//For distance
	private String sCaract;
	/**
	 * Distance read by GetDistance in onCreate, passed to GetLevel and forwarded to realbike under
	 * the key "Distance".
	 */
	private int nTotalDistance;
	/**
	 * Level before truncation; only its integer part becomes nTotal, so 3.03 gives 3 points.
	 */
	private double fLevel;	
	
	/**
	 * Recomputes nRestant, writes it to the label, then gives each stat's gauge the background
	 * progress_custom_0 to progress_custom_10 that matches its value. A value outside 0 to 10
	 * matches no case and leaves that gauge as it was. Every handler calls this last, so the label
	 * and gauges show the state after the click.
	 */
	public void UpdateUI(){
		
		LinearLayout vLayoutForce = (LinearLayout)this.findViewById(R.id.LinearLayoutForce);
		
		// For example a budget of 5 with Force 2, Velocity 1 and Endurance 0 leaves 2 points.
		nRestant = nTotal - (nForce+nVelocity+nEndurance);

		vTextViewPoints.setText("remaining points: " + nRestant);
		
		switch(nForce)
		{
			case 0:	vLayoutForce.setBackgroundResource(R.drawable.progress_custom_0);break;		
			case 1:	vLayoutForce.setBackgroundResource(R.drawable.progress_custom_1);break;
			case 2:	vLayoutForce.setBackgroundResource(R.drawable.progress_custom_2);break;
			case 3:	vLayoutForce.setBackgroundResource(R.drawable.progress_custom_3);break;
			case 4:	vLayoutForce.setBackgroundResource(R.drawable.progress_custom_4);break;
			case 5:	vLayoutForce.setBackgroundResource(R.drawable.progress_custom_5);break;
			case 6:	vLayoutForce.setBackgroundResource(R.drawable.progress_custom_6);break;
			case 7:	vLayoutForce.setBackgroundResource(R.drawable.progress_custom_7);break;
			case 8:	vLayoutForce.setBackgroundResource(R.drawable.progress_custom_8);break;
			case 9:	vLayoutForce.setBackgroundResource(R.drawable.progress_custom_9);break;
			case 10:vLayoutForce.setBackgroundResource(R.drawable.progress_custom_10);break;
		}
		
		LinearLayout vLayoutVelocity = (LinearLayout)this.findViewById(R.id.LinearLayoutVelocity);

		switch(nVelocity)
		{
			case 0:	vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_0);break;		
			case 1:	vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_1);break;
			case 2:	vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_2);break;
			case 3:	vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_3);break;
			case 4:	vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_4);break;
			case 5:	vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_5);break;
			case 6:	vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_6);break;
			case 7:	vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_7);break;
			case 8:	vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_8);break;
			case 9:	vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_9);break;
			case 10:vLayoutVelocity.setBackgroundResource(R.drawable.progress_custom_10);break;
		}
		
		
		LinearLayout vLayoutEndurance = (LinearLayout)this.findViewById(R.id.LinearLayoutEndurance);

		switch(nEndurance)
		{
			case 0:	vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_0);break;		
			case 1:	vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_1);break;
			case 2:	vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_2);break;
			case 3:	vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_3);break;
			case 4:	vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_4);break;
			case 5:	vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_5);break;
			case 6:	vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_6);break;
			case 7:	vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_7);break;
			case 8:	vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_8);break;
			case 9:	vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_9);break;
			case 10:vLayoutEndurance.setBackgroundResource(R.drawable.progress_custom_10);break;
		}	
		
	}
	
/**
 * Reads the first byte of the private "config" file that the menu's sound toggle writes; any
 * nonzero byte means muted. A missing file or a failed read leaves the byte at 0, so sound is on
 * by default.
 */
public boolean IsMute(){
		
		byte mIsMute = 0;
		byte buffer_bytes[] = new byte[1];
		
		try{

			FileInputStream in_file = openFileInput("config");
			
			try{
				
				in_file.read(buffer_bytes);
				in_file.close();
				
				mIsMute =  buffer_bytes[0];
			}catch (IOException e){
				
				e.printStackTrace();
			}
		}catch (FileNotFoundException e){

		}

		if(mIsMute == 0){
			
			return false;
		}else{
			
			return true;
		}
	}
	
	/**
	 * Loads the saved distance from the private "player" file, read as up to 100 bytes that are
	 * turned one by one into chars. The text holds the distance and a check value separated by
	 * "#". The distance is kept only when the check value divided by it is exactly 14; otherwise 0
	 * is returned. A missing file or a read error also gives 0.
	 */
	public int GetDistance()
	{
		byte buffer_bytes[] = new byte[100];
		
		String sSavedString = "";
        
		//try to load the saved distance
		try{
			
			FileInputStream in_file = openFileInput("player");
			
			try{
				
				in_file.read(buffer_bytes);
				in_file.close();
				
				for(int i=0;i<buffer_bytes.length;i++)
				{
					sSavedString += (char)buffer_bytes[i];
				}
				
				//To remove the ## from savfile
				String[] sDataString=sSavedString.split("#");
				//Example 50#700
				//key [1]  value[0]
				int nDistance = Integer.valueOf(sDataString[0]);

				//key
				int nKey = Integer.valueOf(sDataString[1])/nDistance;
				// The division above is integer division: 50#700 gives 700 / 50 = 14 and 50 is
				// kept, 50#710 also gives 14 and passes, and 50#800 gives 16, so the distance
				// becomes 0.
				int nKey_result = 14;
				if(nKey==nKey_result)
				{

				}
				else
				{
					nDistance = 0;
				}

				return nDistance;
			}
			catch (IOException e){}
			
		}catch (FileNotFoundException e){
			
		}
		
		return 0;		
	}
	
	/**
	 * Converts a distance to a level. Up to 59 the level rises linearly from 1.0 at 0 to 5.0 at
	 * 59. Beyond that it grows with the natural log of the distance, and at 59 the two formulas
	 * give about 5, so the curve has no jump. The result is capped at 5.0 in lite mode and at 25.0
	 * otherwise.
	 */
	public double GetLevel(int refDistance)
	{
		
		double templvl;
		
		if(refDistance > 59){
			
			// For example 100 gives 5.0854 × ln 100 − 15.752 ≈ 23.42 − 15.75 ≈ 7.67, which lite
			// mode caps to 5.
			templvl = 5.0854 * Math.log(refDistance) - 15.752;
		} else{
			// For example 30 gives 30 × 4 / 59 + 1 ≈ 3.03, which becomes a budget of three points.
			templvl  = refDistance * 4.0 / 59.0 + 1.0;
		}
		
		if(IS_LITE_MODE == false){
			
			if(templvl >= 25.0){
				
				templvl = 25.0;
			}
		}else if(IS_LITE_MODE == true){
			
			if(templvl >= 5.0){
				
				templvl = 5.0;
			}
		}
		
		return templvl;
	}
	
	
    /**
     * The no-title and fullscreen requests come before setContentView because window features must
     * be requested before content is set. After that the budget is derived from the stored
     * distance, the stats start at zero and each button gets its handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                               WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        setContentView(R.layout.custom);
                
		//Get distance
		nTotalDistance = GetDistance();
		
		//Convert distance to level
		fLevel = GetLevel(nTotalDistance);
		
		//Set the total nomber fo points;
		nTotal = (int)fLevel;
		
		//Set the remaining points;
		nRestant = nTotal;
				
		//init
		nForce = 0;
		nVelocity = 0;
		nEndurance = 0;
		
		//Get intent info
		extras = this.getIntent().getExtras();
		
		vTextViewPoints = (TextView)findViewById(R.id.TextViewPoints);
		
		vTextViewPoints.setText("remaining points: " + nRestant);
		
		//Listeners + actions caractéristiques
		vButtonGo = (Button)findViewById(R.id.ButtonGo);
		// Adds the three stats and the distance to the Bundle that came with this activity's
		// intent, so any extras the caller passed are also forwarded to realbike. The next
		// activity starts before the sound plays, and finish() runs only after playback, which
		// removes this screen from the back stack.
		vButtonGo.setOnClickListener(new View.OnClickListener() { 
			  public void onClick(View v) { 

				  final Intent defineIntent; 
				  defineIntent = new Intent(custom.this,realbike.class);

				  extras.putInt("Force", nForce);						
				  extras.putInt("Velocity", nVelocity);						
				  extras.putInt("Endurance", nEndurance);	
				  extras.putInt("Distance", nTotalDistance);	
				  
				  defineIntent.putExtras(extras);
			
				  startActivity(defineIntent);
					
					if(!IsMute())
					{
						//Sound
						MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.rollover_6);
						mp.start();
						// Waits on the UI thread until the sound ends, so the whole click sound
						// plays before release() frees the player.
						while(mp.isPlaying()){/*Do nothing*/}
						mp.release();
					}
					finish();				

			  } 
		});
			
		vButtonPlusForce = (Button)findViewById(R.id.ButtonPlusForce);
		// Adds one Force point when Force is below 10 and nRestant, still holding the value from
		// the last UpdateUI, is above 0. The toasts test that same value, so they show only when a
		// click finds no point to spend. For example, with a budget of 3 fully spent, the click
		// adds nothing and the toast names level 4.
		vButtonPlusForce.setOnClickListener(new View.OnClickListener() { 
			  public void onClick(View v) { 
					
				if(!IsMute())
				{
					//Sound
					MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.rollover_6);
					mp.start();
					while(mp.isPlaying()){/*Do nothing*/}
					mp.release();
				}
				
				//Spend an available point
				if(nForce < 10 && nRestant > 0)nForce++;	
				
				//Has disponible point?
				if(nRestant == 0 && nTotal < 25){
					
					String sToastText;
					
					if(IS_LITE_MODE == true){
						
						sToastText = "Next point at level "+(nTotal+1) +".\n\nLite version limited to level 5.";
					}else{
						
						sToastText = "Next point at level "+(nTotal+1) +".";
					}
					
					Toast.makeText(custom.this, sToastText,Toast.LENGTH_SHORT).show();
				}
								
				//Has disponible point?
				if(nRestant == 0 && nTotal == 25){
					
					// Reached only when nTotal is 25, which GetLevel allows only when lite mode is
					// off.
					String sToastText;
					
					sToastText = "you reach the maximum level.";
					Toast.makeText(custom.this, sToastText,Toast.LENGTH_SHORT).show();
				}
				
				// Runs after the increment, so nRestant drops by the spent point and the gauge
				// shows the new value.
				UpdateUI();
				
			  } 
		});
		
		vButtonMoinsForce = (Button)findViewById(R.id.ButtonMinusForce);
		// Takes back one Force point when Force is above 0, and UpdateUI then returns it to
		// nRestant. No budget check is needed, because lowering a stat can only raise the
		// remaining points.
		vButtonMoinsForce.setOnClickListener(new View.OnClickListener() { 
			  public void onClick(View v) { 

				if(!IsMute())
				{
					//Sound
					MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.rollover_6);
					mp.start();
					while(mp.isPlaying()){/*Do nothing*/}
					mp.release();
				}
					
				if(nForce > 0)nForce--;					
				UpdateUI();
				
			  } 
		});
		
		vButtonPlusVelocity = (Button)findViewById(R.id.ButtonPlusVelocity);
		// Follows the same rules as the Force plus handler, applied to nVelocity and capped at 10.
		vButtonPlusVelocity.setOnClickListener(new View.OnClickListener() { 
			  public void onClick(View v) { 

				if(!IsMute())
				{
					//Sound
					MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.rollover_6);
					mp.start();
					while(mp.isPlaying()){/*Do nothing*/}
					mp.release();
				}
					
				if(nVelocity < 10 && nRestant > 0)nVelocity++;					

				//Has disponible point?
				if(nRestant == 0 && nTotal < 25){
						
					String sToastText;
						
					if(IS_LITE_MODE == true){
						
						sToastText = "Next point at level "+(nTotal+1) +".\n\nLite version limited to level 5.";
					}else{
						
						sToastText = "Next point at level "+(nTotal+1) +".";
					}
					
					Toast.makeText(custom.this, sToastText,Toast.LENGTH_SHORT).show();
				}
									
				//Has disponible point?
				if(nRestant == 0 && nTotal == 25){
						
					String sToastText;

					sToastText = "you reach the maximum level.";
					Toast.makeText(custom.this, sToastText,Toast.LENGTH_SHORT).show();
				}	
				
				UpdateUI();
				
			  } 
		});
		
		vButtonMoinsVelocity = (Button)findViewById(R.id.ButtonMinusVelocity);
		// Same as the Force minus handler, for nVelocity.
		vButtonMoinsVelocity.setOnClickListener(new View.OnClickListener() { 
			  public void onClick(View v) { 

				if(!IsMute())
				{
					//Sound
					MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.rollover_6);
					mp.start();
					while(mp.isPlaying()){/*Do nothing*/}
					mp.release();
				}					
					
				if(nVelocity > 0)nVelocity--;					
				UpdateUI();
				
			  } 
		});
		
		//Endurance
		vButtonPlusEndurance = (Button)findViewById(R.id.ButtonPlusEndurance);
		// Follows the same rules as the Force plus handler, applied to nEndurance and capped at
		// 10.
		vButtonPlusEndurance.setOnClickListener(new View.OnClickListener() { 
			  public void onClick(View v) { 

				if(!IsMute())
				{
					//Sound
					MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.rollover_6);
					mp.start();
					while(mp.isPlaying()){/*Do nothing*/}
					mp.release();
				}					
				
				if(nEndurance < 10 && nRestant > 0)nEndurance++;					
				
				//Has disponible point?
				if(nRestant == 0 && nTotal < 25){
					
					String sToastText;
					
					if(IS_LITE_MODE == true){
						
						sToastText = "Next point at level "+(nTotal+1) +".\n\nLite version limited to level 5.";
					}else{
						
						sToastText = "Next point at level "+(nTotal+1) +".";
					}
					
					Toast.makeText(custom.this, sToastText,Toast.LENGTH_SHORT).show();
				}
				
				//Has disponible point?
				if(nRestant == 0 && nTotal == 25){

					String sToastText;

					sToastText = "you reach the maximum level.";
					Toast.makeText(custom.this, sToastText,Toast.LENGTH_SHORT).show();
				}
				
				UpdateUI();
				
			  } 
		});
		
		vButtonMoinsEndurance = (Button)findViewById(R.id.ButtonMinusEndurance);
		// Same as the Force minus handler, for nEndurance.
		vButtonMoinsEndurance.setOnClickListener(new View.OnClickListener() { 
			  public void onClick(View v) { 

				if(!IsMute())
				{
					//Sound
					MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.rollover_6);
					mp.start();
					while(mp.isPlaying()){/*Do nothing*/}
					mp.release();
				}					
					
				if(nEndurance > 0)nEndurance--;					
				UpdateUI();
				
			  } 
		});
		
    }
 
}
