/*
 * Provides a tappable sport-course menu row that shows a text and, when tapped, hands its category
 * and text to an OnChangeSportRequestListener. It reports the LIST_ITEM ordinal of its own RowType
 * and returns its category, while name and id stay empty. The holder pattern sets the font once on
 * inflate and reuses the tagged holder for recycled views.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.OnChangeSportRequestListener;

public class SportCourseMenuListItem implements Item {
	private final String category;
	private final String text;
	/**
	 * Receives this row's category and text on each tap.
	 */
	private OnChangeSportRequestListener listener;

	public SportCourseMenuListItem(String category, String text, OnChangeSportRequestListener listener) {
		this.category = category;
		this.text = text;
		this.listener = listener;
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getId() {
		return "";
	}

	@Override
	public String getCategory() {
		return this.category;
	}

	@Override
	public int getViewType() {
		return RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(int position, LayoutInflater inflater, View convertView) {
		View view;
		ViewHolder viewHolder = new ViewHolder();
		// The holder made here is kept only when inflating; a recycled view's holder comes from
		// its tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.sport_course_menu_list_item, null);
			// Do some initialization
	       viewHolder.text = (TextView) view.findViewById(R.id.sport_menu_list_text);
	       Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "helveticaneue.ttf");
	    	 viewHolder.text.setTypeface(font);
	       view.setTag(viewHolder);
	    } else {
	    	view = convertView;
	    	viewHolder = (ViewHolder) view.getTag();
	    }
		// The listener is attached on every call, so a recycled view forwards this item's
		// category and text.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.changeSportRequest(category, text);
			}
		});
		viewHolder.text.setText(text);

	    return view;
	}

	static class ViewHolder {
		public TextView text;
		public ImageView image;
	}

	public enum RowType {
		LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
	}
}
