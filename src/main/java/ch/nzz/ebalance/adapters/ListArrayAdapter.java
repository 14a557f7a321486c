package ch.nzz.ebalance.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ch.nzz.ebalance.adapters.items.Item;

import java.util.List;

/**
 * List adapter over Item rows. Each row builds its own view and names its view type, so a
 * recycled view always comes from a row of the same type.
 */
public class ListArrayAdapter extends ArrayAdapter<Item> {

	/** The rows' RowType values: list item, header item, placeholder and header view. */
	private static final int VIEW_TYPE_COUNT = 4;

	private final LayoutInflater inflater;

	public ListArrayAdapter(Context context, List<Item> items) {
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
}
