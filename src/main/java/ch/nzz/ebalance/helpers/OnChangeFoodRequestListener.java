/*
 * Callback that receives a new food request's type and label.
 */
package ch.nzz.ebalance.helpers;

public interface OnChangeFoodRequestListener {
	void changeFoodRequest(String type, String label);
}
