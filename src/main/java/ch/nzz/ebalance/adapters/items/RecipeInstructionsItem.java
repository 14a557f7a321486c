/*
 * Shows a recipe's instruction text in a justified text view as a row type of its own. getView
 * inflates the layout once, applies the asset font there and keeps the view in a ViewHolder tag;
 * each call then sets the text and removes any click listener the reused row may carry.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.justifiedtextview.TextViewEx;

public class RecipeInstructionsItem implements Item {
	private String text;
	
	public RecipeInstructionsItem(String text) {
		this.text = text;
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
		return "";
	}

	@Override
	public int getViewType() {
		// HEADER_VIEW is ordinal 3; no other item returns this value.
		return RowType.HEADER_VIEW.ordinal();
	}

	@Override
	public View getView(int position, LayoutInflater inflater, View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recipe_list_instructions_item, null);
            
            // Configure new view holder
            viewHolder.text = (TextViewEx) convertView.findViewById(R.id.instructions_text);
            
            Typeface font = Typeface.createFromAsset(convertView.getContext().getAssets(),
            	    "helveticaneue.ttf");
            // Set only on inflate, since a recycled row keeps the typeface of its view.
            viewHolder.text.setTypeface(font);

            convertView.setTag(viewHolder);
        } else {
            // view holder must exist, return it
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        viewHolder.text.setText(text, true);
        convertView.setOnClickListener(null);

        return convertView;
	}

    /**
     * Keeps the shared three-constant order and appends a fourth, so the first three ordinals
     * still match the other items.
     */
    public enum RowType {
        LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM, HEADER_VIEW
    }
    
    static class ViewHolder {
    	public TextViewEx text;
    }
}
