package ch.nzz.ebalance.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring of five arcs, one per nutrient share (protein, fibres, carbohydrates, fats, alcohol, in
 * the colours of the nutrition bars), drawn clockwise from twelve o'clock. New shares are reached
 * from the previous ones in FRAMES redraws.
 */
public class AnimatedNutritionCircle extends View {

	private static final int[] COLORS = { Color.parseColor("#FF0099CC"), Color.parseColor("#FFFF8D00"),
			Color.parseColor("#FF9FB3BA"), Color.parseColor("#FFFF0000"), Color.parseColor("#FF7A7A7A") };
	private static final int FRAMES = 10;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring;
	private final float[] shown = new float[COLORS.length];
	private final float[] target = new float[COLORS.length];
	private int framesLeft = 0;

	/**
	 * The ring has the diameter width, starts startLeft from the left edge and keeps its stroke
	 * inside that square.
	 */
	public AnimatedNutritionCircle(Context context, int width, int startLeft, int strokeWidth) {
		super(context);
		float halfStroke = strokeWidth / 2f;
		ring = new RectF(startLeft + halfStroke, halfStroke, startLeft + width - halfStroke, width - halfStroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
	}

	/**
	 * Takes the shares as fractions of the whole (summing to 1). A NaN share, as given when all
	 * totals are 0, counts as 0.
	 */
	public void setNewPercentValues(float protein, float fibers, float carbohydrates, float fats, float alcohol) {
		float[] values = { protein, fibers, carbohydrates, fats, alcohol };
		for (int i = 0; i < values.length; i++) {
			target[i] = Float.isNaN(values[i]) ? 0 : values[i];
		}
		framesLeft = FRAMES;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (framesLeft > 0) {
			// Each frame covers an equal part of the way that is left.
			for (int i = 0; i < shown.length; i++) {
				shown[i] += (target[i] - shown[i]) / framesLeft;
			}
			framesLeft--;
		}
		float startAngle = -90;
		for (int i = 0; i < shown.length; i++) {
			float sweep = shown[i] * 360;
			paint.setColor(COLORS[i]);
			canvas.drawArc(ring, startAngle, sweep, false, paint);
			startAngle += sweep;
		}
		if (framesLeft > 0) {
			invalidate();
		}
	}
}
