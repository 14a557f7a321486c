/*
 * Draws an ingredient-group row of a recipe list: it reports the PLACEHOLDER_ITEM ordinal as its
 * view type and binds its text plus a divider whose visibility follows hideDiv. The holder pattern
 * looks up the views and sets the font once on inflate, then reuses the tagged holder for recycled
 * views.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.nzz.ebalance.R;

public class RecipeListIngredientGroupItem implements Item {
	private String text;
	private boolean hideDiv;
	
	public RecipeListIngredientGroupItem(String text, boolean hideDiv) {
		this.text = text;
		this.hideDiv = hideDiv;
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
		return RowType.PLACEHOLDER_ITEM.ordinal();
	}
	
	@Override
	public View getView(int position, LayoutInflater inflater, View convertView) {
		View view;
		// This holder is kept only on the inflate path; for a recycled view it is replaced by the
		// one stored in the tag.
		ViewHolder viewHolder = new ViewHolder();
		
		if (convertView == null) {
			view = inflater.inflate(R.layout.recipe_list_ingredient_group_item, null);

			// Do some initialization
	       viewHolder.div = view.findViewById(R.id.recipe_group_divisor);
	       viewHolder.text = (TextView) view.findViewById(R.id.ingredient_group_key);
	       Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "helveticaneue.ttf");
	       viewHolder.text.setTypeface(font);

	       view.setTag(viewHolder);
	    } else {
	    	view = convertView;
	    	viewHolder = (ViewHolder) view.getTag();
	    }
		
		// Visibility is set both ways because a recycled view may still show the divider state of
		// the row it held before; GONE also frees the divider's space.
		if (hideDiv) {
			viewHolder.div.setVisibility(View.GONE);
		} else {
			viewHolder.div.setVisibility(View.VISIBLE);
		}

		viewHolder.text.setText(text);
		
	    view.setOnClickListener(null);

	    return view;
	}
	
	static class ViewHolder {
		public View		div;
		public TextView text;
	}

	public enum RowType {
		LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM, HEADER_VIEW
	}

}
