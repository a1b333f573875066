/*
 * Shows a full-screen gallery of stage images and starts the custom activity for the tapped stage,
 * passing its number as a string extra named StageNumber. IsMute reads a one-byte setting from the
 * app's private config file, and each launch checks it to decide whether to play a click sound.
 * The static IS_LITE_MODE flag picks the path: in lite mode only the first two images start a
 * stage and the rest show a toast, while otherwise every image starts one. Each path that starts a
 * stage also finishes this activity.
 */
package com.evnovel.realbike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class selection extends Activity {
	private static boolean IS_LITE_MODE = true;

	/**
	 * Returns true only when the first byte of the config file is nonzero. A missing file, an
	 * empty file or a read error leaves mute at 0, so these cases report sound on.
	 */
	public boolean IsMute()
	{
		byte[]  buffer_bytes = new byte [1] ;
		byte mute = 0; 
		
        FileInputStream inFile = null;
		try 
		{
			inFile = openFileInput("config");
			try 
			{
				inFile.read(buffer_bytes);
				inFile.close();
				mute=buffer_bytes[0];
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) 
		{
			// No config file yet: sound is on
		}
		
		if(mute!=0)
			return true;
		return false;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window settings come before setContentView, because Android requires
        // requestWindowFeature to be called before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Taking fullscreen mode
        setContentView(R.layout.selection);
        
        //Setting the Gallery
        Gallery g=(Gallery) findViewById(R.id.gallery);
       g.setAdapter(new ImageAdapter(this));
        
        g.setOnItemClickListener(new OnItemClickListener(){
        	@Override    
        	public void onItemClick(AdapterView parent, View v, int position, long id) 
        	{ 
        		// In lite mode, positions 0 and 1 become stages "1" and "2", and tapping position
        		// 4, for example, only shows the toast. Here the stage starts before the sound
        		// plays, while the full-mode branch plays the sound first.
        		if(IS_LITE_MODE){
        			MediaPlayer mp;
        			switch(position){
        				case 0:
        				case 1:
        					Intent defineIntent = new Intent(selection.this,custom.class);
        	        		Bundle objetbunble  = new Bundle();
        	        		objetbunble.putString("StageNumber", String.valueOf(position + 1));
        	        		defineIntent.putExtras(objetbunble);
        	        		startActivity(defineIntent);
        	        		if(!IsMute())
        	        		{
        	        		    mp= MediaPlayer.create(getBaseContext(), R.raw.rollover_6);
        	        		    mp.start();
        	        		    // Waits until the sound has ended, so release() and finish() run
        	        		    // only after playback.
        	        		    while(mp.isPlaying()){}
        	        		    mp.release();	        	                    		    
        	        		}
	        	        		
        	        		finish();
        	        		break;
        				default:
        					Toast.makeText(selection.this, "Available in Full Version", Toast.LENGTH_SHORT).show();
        					break;
        			}
        		}
        		else{
        			if(!IsMute())
        			{
        			    MediaPlayer mp= MediaPlayer.create(getBaseContext(), R.raw.rollover_6);
        			    mp.start();
        			    while(mp.isPlaying()){}
        			    mp.release();	        	                    		    
        			}
        			Intent defineIntent = new Intent(selection.this,custom.class);
            		Bundle objetbunble  = new Bundle();
            		objetbunble.putString("StageNumber", String.valueOf(position + 1));
            		defineIntent.putExtras(objetbunble);
            		startActivity(defineIntent);
            		finish();
        		}
        	}
        });
    }
    
    public class ImageAdapter extends BaseAdapter 
    {
int mGalleryItemBackground;
private Context mContext;


    
public ImageAdapter(Context ctxt) {
mContext=ctxt;
}
    
/**
 * The count comes from mImageIds, so the gallery shows nine stage images at positions 0 to 8.
 */
public int getCount() {
return(mImageIds.length);
  }
    
public Object getItem(int position) {
return(position);
  }
    
public long getItemId(int position) {
return(position);
  }
    
/**
 * Builds a new ImageView on every call without reusing convertView. FIT_XY stretches each image to
 * fill a fixed 350 by 250 pixel cell, ignoring its aspect ratio.
 */
public View getView(int position,View convertView,ViewGroup parent) {
ImageView i=new ImageView(mContext);
i.setImageResource(mImageIds[position]);
i.setLayoutParams(new Gallery.LayoutParams(350,250));
i.setScaleType(ImageView.ScaleType.FIT_XY);
i.setBackgroundResource(mGalleryItemBackground);
  
return i;
  }
    
private Integer[] mImageIds= {
    R.drawable.menustage1_en,R.drawable.menustage2_en,R.drawable.menustage3_en,R.drawable.menustage4_en,
    R.drawable.menustage5_en,R.drawable.menustage6_en,R.drawable.menustage7_en,R.drawable.menustage8_en,
    R.drawable.menustage9_en
    
};

}    
   
}
