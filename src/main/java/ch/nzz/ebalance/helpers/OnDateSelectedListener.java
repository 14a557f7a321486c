/*
 * Callback that receives the date chosen as a string.
 */
package ch.nzz.ebalance.helpers;

public interface OnDateSelectedListener {
	void selectDate(String date);
}
