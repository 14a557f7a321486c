/*
 * Draws a rounded horizontal bar: a dark grey track and a thinner coloured bar on top of it. The
 * coloured bar's length moves toward a target width by 10 pixels on each redraw. setNewWidth sets
 * the target and asks for a redraw. onDraw then keeps invalidating the view until the width
 * reaches or passes that target.
 */
package ch.nzz.ebalance.helpers.justifiedtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.view.View;

public class AnimatedNutritionBar extends View {

	private Paint paint;
	private Paint backgroundPaint;
	int width=0;
	int xdiff;
	int ydiff;
	int layoutWidth;
	int layoutHeight;
	int givenWidth = 0;
	boolean newWidthGiven = false;
	boolean greaterGiven = true;
	int step = 10;
	
	public AnimatedNutritionBar(Context context, int width, int height, int color) {
		super(context);
		// The track is inset by a 25th of the width. Width 500 gives xdiff 20, so the track ends
		// at 480. The bar starts at width 0 and grows toward 480 on the first draws.
		xdiff = width/25;
		layoutWidth = width-xdiff;
		
		
		givenWidth = width-xdiff;
		layoutHeight = height;
		
		
		//Bar color
		Paint p = new Paint();
		p.setColor(color);
		p.setStrokeCap(Cap.ROUND);
		// Height 30 gives difference 20, so the coloured stroke is 10 wide inside the 30-wide
		// track.
		int difference = Math.round(layoutHeight/1.5f);
		p.setStrokeWidth(layoutHeight-difference);
		paint = p;
		
		//Background color
		Paint p2 = new Paint();
		p2.setColor(Color.DKGRAY);
		p2.setAntiAlias(true);
		p2.setStrokeCap(Cap.ROUND);
		p2.setStrokeWidth(layoutHeight);
		backgroundPaint = p2;
		
		ydiff = (layoutHeight-(layoutHeight-difference))/2;
	}

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);

    }

    public void setNewWidth(int newWidth) {
    	givenWidth = newWidth;
    	newWidthGiven = true; 
    	invalidate();
    }
    
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawLine(xdiff,layoutHeight/2,layoutWidth,layoutHeight/2, backgroundPaint);
		// The bar is drawn at the width reached so far, before this frame's step is applied.
		canvas.drawLine(xdiff,layoutHeight/2,width,layoutHeight/2, paint);
		
		// Animate the bar towards the given width step by step
		if(newWidthGiven) {
			newWidthGiven = false;
			// The direction is fixed only when a new target arrives. Because width moves in steps
			// of 10, it can overshoot: from 0 toward 25 it goes 10, 20, 30 and stops.
			if(givenWidth>width) {
				greaterGiven = true;
			}
			else {
				greaterGiven = false;
			}
		}
		if(greaterGiven) {
			if(width<givenWidth) {
				width += step;
				invalidate();
			}
		}
		else{
			if(width>givenWidth) {
				width -= step;
				invalidate();
			}
		}
		
	}
}
