package ch.nzz.ebalance.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws 3 arcs, green, red and white. if angles change, it tries to animate the change
 */
public class AnimatedCircleView extends View {

    //where green arc currently ends
    private int currentAngleGreen = 0;
    //where white and red arc currently end
    private int currentAngleWhiteAndRed = 0;
    //where red arc should end
    private int angleRed = 0;
    //where green arc should end
    private int angleGreen = 0;
    //where white arc should end
    private int angleWhite = 0;
    //angle from which red arc starts
    private int startAngleRed = 0;
    //angle from which green arc starts
    private int startAngleGreen = 0;
    //angle from which white arc starts
    private int startAngleWhite = 0;
    //angle span where 3 arcs should end together
    private int maxAngle = 0;
    //max angle size that the animation will move the arc end when animation changes values
    private int maxAngleChange = 5;
    private int angleChange = 0;
    //true if angle of white should be increased during animation, false if decreased
    private boolean greaterWhite = true;
    //true if angle of green should be increased during animation, false if decreased
    private boolean greaterGreen = true;
    //true if angle of red should be increased during animation, false if decreased
    private boolean greaterRed = true;
    //two below are used to determine if invalidation is needed
    private boolean shouldChangeInvalidate = false;
    private boolean shouldInvalidate = true;
    private RectF containingRectangle;
    private RectF containingRectangleGreen;
    private Context context;
    private Paint redpaint;
    private Paint greenpaint;
    private Paint whitepaint;

    /**
     * Angles are in degrees. The current angles start at 0, so the first frames animate the arcs
     * growing from empty up to these targets.
     */
    public AnimatedCircleView(Context context, Paint red, Paint green, Paint white, RectF rectangle, RectF rectangleGreen, int AngleRed, int AngleGreen, int AngleWhite) {
        super(context);
        this.context = context;

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        redpaint = red;
        greenpaint = green;
        whitepaint = white;
        containingRectangle = rectangle;
        containingRectangleGreen = rectangleGreen;

        angleRed = AngleRed;
        angleGreen = AngleGreen;
        angleWhite = AngleWhite;
        startAngleGreen = -90;
        startAngleWhite = angleGreen - 90;
        startAngleRed = angleGreen - 90 + angleWhite;
        // maxAngle is the longest distance any arc end must travel: green alone, or white and red
        // stacked after it.
        if (angleGreen > angleWhite + angleRed) {
            maxAngle = angleGreen;
        } else {
            maxAngle = angleWhite + angleRed;
        }
        // Dividing by 6 makes an animation take about six frames. Example: green 90, white 120 and
        // red 60 give maxAngle 180 and a step of 30. The white-and-red end then reaches 180 in six
        // frames, and green reaches 90 in three. The floor of 1 keeps small angles moving.
        maxAngleChange = maxAngle / 6;
        if (maxAngleChange <= 0) {
            maxAngleChange = 1;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    //call this method when there are new angle values that the view should change to
    //will animate the change from previous values of angles
    public void setNewValues(int AngleRed, int AngleGreen, int AngleWhite) {
        // This uses the same sizing as the constructor, but on how much each angle changes rather
        // than on its value.
        if (Math.abs(angleGreen - AngleGreen) > Math.abs(angleWhite - AngleWhite) + Math.abs(angleRed - AngleRed)) {
            maxAngle = Math.abs(angleGreen - AngleGreen);
        } else {
            maxAngle = Math.abs(angleWhite - AngleWhite) + Math.abs(angleRed - AngleRed);
        }
        // When nothing changes, the previous step size is kept.
        if (maxAngle != 0) {
            maxAngleChange = maxAngle / 6;
            if (maxAngleChange <= 0) {
                maxAngleChange = 1;
            }
        }

        // Directions compare the new targets with the previous targets, not with the angles
        // currently drawn. A call in the middle of an animation therefore takes its direction from
        // the old target.
        if (angleRed < AngleRed) {
            greaterRed = true;
        } else {
            greaterRed = false;
        }
        angleRed = AngleRed;

        if (angleGreen < AngleGreen) {
            greaterGreen = true;
        } else {
            greaterGreen = false;
        }
        angleGreen = AngleGreen;

        if (angleWhite < AngleWhite) {
            greaterWhite = true;
        } else {
            greaterWhite = false;
        }
        angleWhite = AngleWhite;

        // This restarts the redraw loop in onDraw. Clearing shouldChangeInvalidate lets the loop
        // run until the new targets are reached.
        shouldChangeInvalidate = false;
        shouldInvalidate = true;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        //draw green arc
        if (greaterGreen) {
            if (currentAngleGreen < angleGreen) {
                // The sweep starts at -90, which is twelve o'clock, since Canvas angles run
                // clockwise from three o'clock. While animating, the sweep is the current angle;
                // after that it is the target.
                canvas.drawArc(containingRectangleGreen, -90, currentAngleGreen, false, greenpaint);
            } else {
                canvas.drawArc(containingRectangleGreen, -90, angleGreen, false, greenpaint);
            }
        } else {
            if (currentAngleGreen > angleGreen) {
                canvas.drawArc(containingRectangleGreen, -90, currentAngleGreen, false, greenpaint);
            } else {
                canvas.drawArc(containingRectangleGreen, -90, angleGreen, false, greenpaint);
            }
        }
        //draw white arc
        if (greaterWhite) {
            if (currentAngleWhiteAndRed < angleWhite) {
                // White starts where green currently ends, so the two rings move together while
                // green animates.
                canvas.drawArc(containingRectangle, currentAngleGreen - 90, currentAngleWhiteAndRed, false, whitepaint);
            } else {
                canvas.drawArc(containingRectangle, currentAngleGreen - 90, angleWhite, false, whitepaint);
            }
        } else {
            if (currentAngleWhiteAndRed > angleWhite) {
                canvas.drawArc(containingRectangle, currentAngleGreen - 90, currentAngleWhiteAndRed, false, whitepaint);
            } else {
                canvas.drawArc(containingRectangle, currentAngleGreen - 90, angleWhite, false, whitepaint);
            }
        }

        //draw red arc
        if (greaterRed) {
            if (currentAngleWhiteAndRed > angleWhite) {
                if (currentAngleWhiteAndRed < angleWhite + angleRed) {
                    canvas.drawArc(containingRectangle, currentAngleGreen - 90 + angleWhite, (currentAngleWhiteAndRed) - angleWhite, false, redpaint);
                } else {
                    canvas.drawArc(containingRectangle, currentAngleGreen - 90 + angleWhite, angleRed, false, redpaint);
                }
            }
        } else {
            if (currentAngleWhiteAndRed > angleWhite) {
                if (currentAngleWhiteAndRed > angleRed + angleWhite) {
                    canvas.drawArc(containingRectangle, currentAngleGreen - 90 + angleWhite, currentAngleWhiteAndRed - angleWhite, false, redpaint);
                } else {
                    canvas.drawArc(containingRectangle, currentAngleGreen - 90 + angleWhite, angleRed, false, redpaint);
                }
            }
        }

        //animate change of the angle of green arc
        if (currentAngleGreen != angleGreen) {
            // Each frame moves green one step toward its target and clamps to it, so green lands
            // exactly on angleGreen.
            if (greaterGreen) {
                if (currentAngleGreen + maxAngleChange > angleGreen) {
                    currentAngleGreen = angleGreen;
                } else {
                    currentAngleGreen = currentAngleGreen + maxAngleChange;
                }
            } else {
                if (currentAngleGreen - maxAngleChange < angleGreen) {
                    currentAngleGreen = angleGreen;
                } else {
                    currentAngleGreen = currentAngleGreen - maxAngleChange;
                }
            }
        }

        //and angle size where white and red meet
        if (currentAngleWhiteAndRed != angleWhite + angleRed) {
            // The white-and-red end only moves down when both white and red shrink. If just one
            // shrinks and the sum drops, the upward branch below clamps it straight to the new
            // sum.
            if (!greaterWhite && !greaterRed) {
                if (currentAngleWhiteAndRed - maxAngleChange < angleWhite + angleRed) {
                    currentAngleWhiteAndRed = angleRed + angleWhite;
                } else {
                    currentAngleWhiteAndRed = currentAngleWhiteAndRed - maxAngleChange;
                }
            } else {
                if (currentAngleWhiteAndRed + maxAngleChange > angleRed + angleWhite) {
                    currentAngleWhiteAndRed = angleRed + angleWhite;
                } else {
                    currentAngleWhiteAndRed = currentAngleWhiteAndRed + maxAngleChange;
                }
            }
        }

        // Drawing happens before stepping, so the frame that reaches the targets still shows the
        // previous angles. shouldChangeInvalidate lets exactly one more frame draw the final
        // angles before invalidation stops.
        if (shouldChangeInvalidate) {
            shouldInvalidate = false;
        }
        if (currentAngleGreen == angleGreen && currentAngleWhiteAndRed == angleWhite + angleRed) {
            shouldChangeInvalidate = true;
        }
        //if there is animation going on, we want to invalidate this view
        if (shouldInvalidate) {
            invalidate();
        }
    }
}
