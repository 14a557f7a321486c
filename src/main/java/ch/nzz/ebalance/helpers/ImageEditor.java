package ch.nzz.ebalance.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap shaping for the diary header.
 */
public class ImageEditor {

	/**
	 * Returns a width x height bitmap holding the source scaled into an oval that fills it (a
	 * circle when square); outside the oval it is transparent.
	 */
	public static Bitmap getRoundedShape(Bitmap src, int width, int height) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawOval(new RectF(0, 0, width, height), paint);
		// Keeps the source only where the oval was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, width, height), paint);
		return result;
	}
}
