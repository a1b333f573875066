/*
 * Makes a progress bar the user can drag: each press or move sets the progress from the touch
 * position and reports the value to the listener, if one is set.
 */
package com.evnovel.realbike;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

public class MentalSlider extends ProgressBar {
	
	// Interface
	private OnProgressChangeListener listener;
	
	// Setter
	public void setOnProgressChangeListener(OnProgressChangeListener changeListener){
		this.listener = changeListener;
	}
	
	public interface OnProgressChangeListener {
		public void onProgressChanged(View v, int progress);
	}		
	private static final int padding=2;
	
	// Constructor
	public MentalSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public MentalSlider(Context context, AttributeSet attrs) {
		// Uses the horizontal style, so the view draws as a bar rather than a spinner.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}
	public MentalSlider(Context context) {
		super(context);
	}
	
	@Override
	 public boolean onTouchEvent(MotionEvent event) {
		boolean bool = false;
		
		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_MOVE:
	            float x_mouse = ((event.getX()-padding)); // getX : [0,rendersize]	            
	            float width = ((getWidth()-2*padding));
	            // With width 104 and padding 2, the usable width is 100; a touch at x=52 with max
	            // 100 gives round(100*50/100)=50.
	            int progress = Math.round(((getMax() * (x_mouse / width)))); // [progressBar min,progressBar Max]
	            // Touches inside the left padding give negative values, past the right one more
	            // than getMax().
	            if (progress < 0) progress = 0;
	            if (progress > getMax()) progress = getMax();
	            this.setProgress(progress);
	            if (listener != null){
	                 listener.onProgressChanged(this, progress);
	            }
	            bool = true;
        }
		// True only for down and move, so Android keeps sending the moves after a press.
		return bool;  
	 }
}
