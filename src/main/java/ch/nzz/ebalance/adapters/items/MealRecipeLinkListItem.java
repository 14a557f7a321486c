/*
 * Supplies a fixed recipe-link row for a meal, identified by the meal id that getId returns.
 * getViewType reports PLACEHOLDER_ITEM, which keeps this row's layout apart from list and header
 * rows. getView only inflates the layout, sets the font and tags the holder; no value from the
 * item is written into the views, so their content comes from the layout.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nzz.ebalance.R;

public class MealRecipeLinkListItem implements Item {
	private String category;
	private String mealId;
	
	public MealRecipeLinkListItem(String category, String mealId) {
		this.category = category;
		this.mealId = mealId;
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getId() {
		return mealId;
	}

	@Override
	public String getCategory() {
		return category;
	}

	@Override
	public int getViewType() {
		// Ordinal 2, unlike the 0 of list rows and the 1 of headers.
		return RowType.PLACEHOLDER_ITEM.ordinal();
	}

	@Override
	public View getView(int position, LayoutInflater inflater, View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.meal_recipe_link_item, null);
            
            // Configure new view holder
            viewHolder.text = (TextView) convertView.findViewById(R.id.recipe_link_header);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.recipe_link_icon);
            
            Typeface font = Typeface.createFromAsset(convertView.getContext().getAssets(),
            	    "helveticaneue.ttf");
            viewHolder.text.setTypeface(font);

            convertView.setTag(viewHolder);
        } else {
            // view holder must exist, return it
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // A reused row is returned unchanged.
        return convertView;
	}

    public enum RowType {
        LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
    }
    
    static class ViewHolder {
    	public TextView text;
    	public ImageView icon;
    }
}
