/*
 * Main menu: buttons open the stage selection and score activities, close the menu, or toggle
 * sound. The mute state is a single byte in the private "config" file; IsMute reads it and the
 * toggle handler rewrites it, and custom reads the same file through its own IsMute. Unless sound
 * is muted, each navigation button plays the click sound to the end before it acts.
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

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class menu extends Activity {

    /**
     * Kept as a field so the toggle handler can swap its image after it changes the stored state.
     */
    private Button mButtonMute;
    
	/**
	 * Returns true when the first byte of "config" is nonzero; a missing file or a read error
	 * counts as unmuted.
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
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        setContentView(R.layout.menu);
        
        Button mButtonPlay = (Button)findViewById(R.id.ButtonStartSelectStage);
        Button mButtonScore = (Button)findViewById(R.id.ButtonHighScores);
        Button mButtonQuit = (Button)findViewById(R.id.ButtonQuit);
        this.mButtonMute = (Button)findViewById(R.id.ButtonSoundMute);   
        
        //INIT BUTTON IMAGE
       	if(this.IsMute()){

       		this.mButtonMute.setBackgroundResource(R.drawable.sound_mute);
       	}else{
       		
       		this.mButtonMute.setBackgroundResource(R.drawable.sound_high);
       	}  
        
        //Sound on/off
        mButtonMute.setOnClickListener(new View.OnClickListener() { 
      	  // Flips the stored byte, turning 0 into 1 and anything else into 0, then rewrites
      	  // "config" in private mode. When the file does not exist yet, mIsMute keeps its initial
      	  // 1, so the first press writes 1 and mutes, since the default was unmuted. The button
      	  // image then follows the value just computed, not a fresh read of the file.
      	  public void onClick(View v) {
      		  
      		byte mIsMute = 1;
    		byte buffer_bytes[] = new byte[1];

    			
    		try{

    			FileInputStream in_file = openFileInput("config");
    			
    			try{
    				
    				in_file.read(buffer_bytes);
    				in_file.close();
    				
    				mIsMute =  buffer_bytes[0];

    				if(mIsMute == 0){
    					
    					mIsMute = 1 ;
    				}else{
    					
    					mIsMute = 0;
    				}
    				
    				
					try{
						
						FileOutputStream out_file = openFileOutput("config", MODE_PRIVATE);

						try{
							
							// write(int) stores only the low byte, which is the single byte IsMute
							// reads back.
							out_file.write(mIsMute);
							out_file.close();
						}catch (IOException e){
							
							e.printStackTrace();
						}
					}catch (FileNotFoundException e){
						
						e.printStackTrace();
					}  				

    			}catch (IOException e){
    				
    				e.printStackTrace();
    			}
    		}catch (FileNotFoundException e){

    			// First-time path, which creates the file holding the initial value 1.
    			try{
    				
    				FileOutputStream out_file = openFileOutput("config", MODE_PRIVATE);
    				
    				try{
    					
    					
    					out_file.write(mIsMute);
    					out_file.close();
    				}catch (IOException e1){
    					
    					e1.printStackTrace();
    				}
    			}catch (FileNotFoundException e1){
    				
    				e1.printStackTrace();
    			}    			
    		}
            
    		if(mIsMute == 0){
    			
    			mButtonMute.setBackgroundResource(R.drawable.sound_high);
    		}else{
    			
    			mButtonMute.setBackgroundResource(R.drawable.sound_mute);
    		}        
    		
      	  } 
      	});
        
        //Play
        mButtonPlay.setOnClickListener(new View.OnClickListener() { 
      	  // Plays the click sound to the end on the UI thread, then opens stage selection while
      	  // the menu stays on the back stack.
      	  public void onClick(View v) { 
      		  
				if(!IsMute()){
						
					//Sound
					final MediaPlayer mp = MediaPlayer.create(
							getBaseContext(),
							R.raw.rollover_6);
					
					mp.start();
					 
					while (mp.isPlaying()) { /*Do nothing*/ }
					 
					mp.release();
					
				}
      		  
      		  final Intent mSelection; 
      		  mSelection = new Intent(menu.this,selection.class); 
      		  startActivity(mSelection); 
      	  } 
      	});
        
        // Same pattern, opening the score activity instead.
        mButtonScore.setOnClickListener(new View.OnClickListener() { 
      	  public void onClick(View v) { 
      		  
				if(!IsMute()){
						
					//Sound
					final MediaPlayer mp = MediaPlayer.create(
							getBaseContext(),
							R.raw.rollover_6);
					
					mp.start();
					 
					while (mp.isPlaying()) { /*Do nothing*/ }
					 
					mp.release();
					
				}
				
      		  final Intent mScore; 
      		  mScore = new Intent(menu.this,score.class); 
      		  startActivity(mScore); 

      	  } 
      	});
        
        // Closes the menu after the sound; no file is written here.
        mButtonQuit.setOnClickListener(new View.OnClickListener() { 
      	  public void onClick(View v) { 
      		  
				if(!IsMute()){
						
					//Sound
					final MediaPlayer mp = MediaPlayer.create(
							getBaseContext(),
							R.raw.rollover_6);
					
					mp.start();
					 
					while (mp.isPlaying()) { /*Do nothing*/ }
					 
					mp.release();
					
				}
      		  
      		finish();
      	  } 
      	}); 
    }

	/**
	 * Only calls the superclass, because the mute state is already saved on each toggle and
	 * nothing is left to write here.
	 */
	@Override
	protected void onPause() {
    
		super.onPause();
	}	
}
