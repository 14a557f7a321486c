/*
 * Turns touch gestures on a view into date changes in DiaryActivity. The down position is stored,
 * and on release the displacement is measured. A horizontal move of more than 100 units moves to
 * the next or previous day. Other gestures are not consumed.
 */
package ch.nzz.ebalance.helpers;

import android.view.MotionEvent;
import android.view.View;

import ch.nzz.ebalance.activities.DiaryActivity;

public class LinearLayoutSwipeListener implements View.OnTouchListener {
	private DiaryActivity activity;
	/**
	 * Stored between ACTION_DOWN and ACTION_UP; the up values are read only in the same event.
	 */
	private float downX, downY, upX, upY;
	static final int MIN_DISTANCE = 100;	
	static final String logTag = "ActivitySwipeDetector";
	
	public LinearLayoutSwipeListener(DiaryActivity mainActivity){
		activity = mainActivity;
	}
	
	public void onRightToLeftSwipe(){
		activity.changeDateNextNoClick();
        }            

	public void onLeftToRightSwipe(){
		activity.changeDatePreviousNoClick();
	}

	public void onTopToBottomSwipe(){
	}
	
	public void onBottomToTopSwipe(){
	}		
	
	/**
	 * ACTION_DOWN returns true so the view keeps sending this gesture's events through ACTION_UP.
	 * Horizontal is tested first, so a diagonal swipe over the threshold on both axes counts as
	 * horizontal. Example: down at x 400, up at x 250 gives deltaX 150, which is above 100 and
	 * positive, so the swipe runs right to left and moves to the next day.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			return true;
		}
		case MotionEvent.ACTION_UP: {
			upX = event.getX();        	
			upY = event.getY();
        	
			float deltaX = downX - upX;
			float deltaY = downY - upY;
        	
			// horizontal swipe detection
			if (Math.abs(deltaX) > MIN_DISTANCE){
				// left or right
				if (deltaX < 0){ 
					this.onLeftToRightSwipe();
					return true; 
				}
				if (deltaX > 0) {
					this.onRightToLeftSwipe();
					return true;                 	
				}
			}
        	                        
			// vertical swipe detection
			if (Math.abs(deltaY) > MIN_DISTANCE){
				// top or down
				if (deltaY < 0){ 
					this.onTopToBottomSwipe();
					return false; 
					}
				if (deltaY > 0) { 
					this.onBottomToTopSwipe();
					return false;                 	
				}
			}
			else { return false; }
        	
			return false;
		}
		}
		return false;        
	}

}
