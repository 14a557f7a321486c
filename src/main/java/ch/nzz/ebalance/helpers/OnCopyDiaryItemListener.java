/*
 * Callback taking a date and meal; MenuPlanListManager passes it to section headers.
 */
package ch.nzz.ebalance.helpers;

public interface OnCopyDiaryItemListener {
	void copyMenuToDiary(String date, String meal);
}
