package ch.nzz.ebalance.helpers;

import android.graphics.Bitmap;

/**
 * Bitmap sizing for the avatar.
 */
public class Blur {

	/**
	 * Scales the bitmap to the given size. Note the order: height first.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int newHeight, int newWidth) {
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
