/*
 * Callback that receives a filter category's type and label.
 */
package ch.nzz.ebalance.helpers;

public interface OnChangeFilterCategoryListener {
	void changeCategory(String type, String label);
}
