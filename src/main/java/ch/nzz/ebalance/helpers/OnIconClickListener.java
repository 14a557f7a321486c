/*
 * Callback with no arguments, fired on an icon click.
 */
package ch.nzz.ebalance.helpers;

public interface OnIconClickListener {
	void onIconClick();
}
