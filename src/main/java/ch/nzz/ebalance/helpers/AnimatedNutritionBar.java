package ch.nzz.ebalance.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Custom view represents a nutrition bar
 * Basically a horizontal line
 */
public class AnimatedNutritionBar extends View {

    private Paint paint;
    private Paint backgroundPaint;

    //the start width of the line
    int width = 0;
    //the width to which the line should grow
    int givenWidth = 0;
    //if we have a new width to which this line should grow
    boolean newWidthGiven = false;
    //true if the line should grow or false if it should decrease
    boolean greaterGiven = true;
    //the max width the line can grow at a time, used for animation
    int maxStep = 10;
    //step is used for animation
    int step;

    int layoutWidthOriginal;
    int layoutWidth;
    int xdiff;
    int startX;
    int layoutHeight;

    /**
     * Create a bar with the given width, height and foreground color
     * @param context
     * @param layoutW - the layout width
     * @param layoutHeight - the layout height
     * @param foregroundColor - the foreground color of the line
     */
    public AnimatedNutritionBar(Context context, int layoutW, int layoutHeight, int foregroundColor) {
        super(context);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.step = maxStep;
        layoutWidthOriginal = layoutW;
        // The track starts xdiff in from the left and is 3*xdiff shorter than the layout. Example:
        // layoutW 500 gives xdiff 20 and a track from x 20 to 460.
        xdiff = layoutW / 25;
        layoutWidth = layoutW - 3 * xdiff;
        startX = xdiff;
        this.layoutHeight = layoutHeight;
        // The foreground stroke is the height minus two thirds of it. Example: height 30 gives 30
        // - 20 = 10, drawn inside the full-height background stroke.
        int twoThirdsOfHeight = Math.round(layoutHeight / 1.5f);

        Paint p = new Paint();
        p.setColor(foregroundColor);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(layoutHeight - twoThirdsOfHeight);
        paint = p;

        Paint pb = new Paint();
        pb.setColor(Color.parseColor("#4C000000"));
        pb.setAntiAlias(true);
        pb.setStrokeCap(Paint.Cap.ROUND);
        pb.setStrokeWidth(layoutHeight);
        backgroundPaint = pb;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setNewWidth(int value) {
        // value is in original layout units and is scaled onto the shorter track. Example: with 500
        // and 440, a value of 250 becomes 220.
        float ratio = (float) layoutWidth / layoutWidthOriginal;
        float valueRatio = value * ratio;
        givenWidth = Math.round(valueRatio);
        // The target is never 0, so a value of nothing still shows a 1-pixel stub.
        if(givenWidth == 0){
            givenWidth = 1;
        }
        newWidthGiven = true;

        // Each frame moves a tenth of the distance, so an animation takes about ten frames, with a
        // step of at least 1.
        maxStep = Math.abs(givenWidth - width) / 10;
        if(maxStep == 0){
            maxStep = 1;
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // At width 1, a butt cap keeps the stub one pixel long instead of a round cap as wide as
        // the stroke.
        if (width == 1) {
            paint.setStrokeCap(Paint.Cap.BUTT);
        } else {
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        canvas.drawLine(startX, layoutHeight / 2, startX + layoutWidth, layoutHeight / 2, backgroundPaint);
        canvas.drawLine(startX, layoutHeight / 2, startX + width, layoutHeight / 2, paint);

            // The direction is fixed once per new target, compared against the width currently
            // drawn.
            if (newWidthGiven) {
                newWidthGiven = false;
                if (givenWidth > width) {
                    greaterGiven = true;
                } else {
                    greaterGiven = false;
                }
            }

            if (greaterGiven) {
                if (width < givenWidth) {
                    // The last step is cut short so width lands exactly on givenWidth. invalidate
                    // is only called while the width moves, which ends the loop.
                    if (width + maxStep > givenWidth) {
                        step = givenWidth - width;
                    } else {
                        step = maxStep;
                    }
                    width = width + step;

                    invalidate();
                }
            } else {
                if (width > givenWidth) {
                    if (width - maxStep < givenWidth) {
                        step = width - givenWidth;
                    } else {
                        step = maxStep;
                    }
                    width = width - step;
                    invalidate();
                }
            }
        }
    }
