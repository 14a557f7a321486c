/*
 * Builds one category row of the meal-course menu with a label and an icon; a tap calls
 * changeCategory on its OnChangeFilterCategoryListener with the item's category and text. getView
 * inflates the layout once, keeps the label and icon views in a ViewHolder stored as the row's
 * tag, and reads that holder back when a row is reused. The asset font is applied only on inflate,
 * because a recycled row keeps its typeface.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.OnChangeFilterCategoryListener;

public class MealCourseMenuListItem implements Item {
	private final String category;
	private final String text;
	private final int iconId;
	private OnChangeFilterCategoryListener listener;
	
	public MealCourseMenuListItem(String category, String text, int iconId, OnChangeFilterCategoryListener listener) {
		this.category = category;
		this.text = text;
		this.iconId = iconId;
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
		return category;
	}

	@Override
	public int getViewType() {
		return RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(int position, LayoutInflater inflater, View convertView) {
        ViewHolder viewHolder = new ViewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.meal_course_menu_list_item, null);
            
            // Configure view holder
            viewHolder.text = (TextView) convertView.findViewById(R.id.snacks_menu_list_text);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.snacks_menu_list_icon);
            
            // Typeface.createFromAsset throws a RuntimeException when the asset is missing, so the
            // font name must match a file in the app's assets.
            Typeface font = Typeface.createFromAsset(convertView.getContext().getAssets(),
            	    "helveticaneue.ttf");
            viewHolder.text.setTypeface(font);
     
            convertView.setTag(viewHolder);
        } else {
            // Only rows built by this class carry this ViewHolder tag; a row from another layout
            // would fail the cast.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listener, text and icon are set on every call, since a recycled row may still hold
        // another item's values.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // SELECT CATEGORY
                listener.changeCategory(category, text);
            }
        });
        viewHolder.text.setText(text);
        viewHolder.image.setImageResource(iconId);

        return convertView;
	}

    /**
     * Same constants in the same order as the other items' RowType, so getViewType gives 0 for
     * list rows, 1 for headers and 2 for placeholders.
     */
    public enum RowType {
        LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
    }

    static class ViewHolder {
        public TextView text;
        public ImageView image;
    }
}
