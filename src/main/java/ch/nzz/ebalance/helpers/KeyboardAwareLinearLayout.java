/*
 * A LinearLayout that inflates the given layout resource into itself. On every measure pass it
 * records the tallest height it has had so far and logs that value next to the current and
 * proposed heights. It then measures exactly as a plain LinearLayout would.
 */
package ch.nzz.ebalance.helpers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class KeyboardAwareLinearLayout extends LinearLayout {
	
	/**
	 * Tallest height seen so far. It starts at 0, and it is updated during measuring.
	 */
	int hieght = 0;
	
	public KeyboardAwareLinearLayout(Context context, int mainLayoutId) {
		super(context);
		LayoutInflater inflator = (LayoutInflater)context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		  
		    inflator.inflate(mainLayoutId, this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    Log.d("*** Keyboard aware Layout", "Handling Keyboard Window shown");
	    // getHeight() is 0 until the first layout, so the first measure pass leaves the maximum at
	    // 0.
	    if (getHeight() > hieght) {
	    	hieght = getHeight();
	    }

	    int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
	    final int actualHeight = getHeight();
	    
	    Log.d("***hieght = ", String.valueOf(hieght));
	    Log.d("***actualhieght = ", String.valueOf(actualHeight));
	    Log.d("***proposedheight = ", String.valueOf(proposedheight));

	    if (proposedheight == hieght) {
	    }
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
