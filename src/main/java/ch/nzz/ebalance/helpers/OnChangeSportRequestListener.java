/*
 * Callback that receives a new sport request's type and label.
 */
package ch.nzz.ebalance.helpers;

public interface OnChangeSportRequestListener {
	void changeSportRequest(String type, String label);
}
