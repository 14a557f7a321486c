/*
 * Callback with no arguments, fired by a ready click.
 */
package ch.nzz.ebalance.helpers;

public interface OnReadyListener {
	void onReadyClick();
}
