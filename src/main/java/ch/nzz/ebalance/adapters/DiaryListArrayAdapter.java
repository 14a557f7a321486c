package ch.nzz.ebalance.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ch.nzz.ebalance.adapters.items.DiaryItem;
import ch.nzz.ebalance.model.response.DiaryEntry;

import java.util.List;

/**
 * List adapter over the rows of a diary day. Each row builds its own view and names its view
 * type, so a recycled view always comes from a row of the same type.
 */
public class DiaryListArrayAdapter extends ArrayAdapter<DiaryItem> {

	/** The rows' RowType values: list item, header item, placeholder and header view. */
	private static final int VIEW_TYPE_COUNT = 4;

	private final LayoutInflater inflater;

	public DiaryListArrayAdapter(Context context, List<DiaryItem> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(position, inflater, convertView);
	}

	public String getItemCategory(int position) {
		return getItem(position).getCategory();
	}

	public String getListItemId(int position) {
		return getItem(position).getId();
	}

	/**
	 * The row's diary entry.
	 */
	public DiaryEntry getListItemDiaryEntry(int position) {
		return getItem(position).getDiaryEntry();
	}
}
