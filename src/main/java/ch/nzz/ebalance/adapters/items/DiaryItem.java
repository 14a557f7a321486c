/*
 * Contract for one diary list row: it reports its view type, builds its row view, and exposes its
 * id, entry and category.
 */
package ch.nzz.ebalance.adapters.items;

import android.view.LayoutInflater;
import android.view.View;

import ch.nzz.ebalance.model.response.DiaryEntry;

public interface DiaryItem {
	public int getViewType();

	public View getView(int position, LayoutInflater inflater,
			View convertView);

	public String getId();

	public DiaryEntry getDiaryEntry();

	public String getCategory();
}
