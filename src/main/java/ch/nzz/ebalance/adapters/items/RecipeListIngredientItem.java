/*
 * Draws one ingredient row of a recipe list with name, quantity and unit, plus a divider hidden
 * when hideDiv is set. It reports the LIST_ITEM ordinal and uses the holder pattern: lookups and
 * fonts happen once on inflate, and recycled views reuse the tagged holder. The quantity string is
 * parsed on every bind and shown without decimals when it is a whole number.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.nzz.ebalance.R;

public class RecipeListIngredientItem implements Item {
	private String key;
	private String quantity;
	private String unit;
	private boolean hideDiv;
	
	public RecipeListIngredientItem(String key, String quantity, String unit, boolean hideDiv) {
		this.key = key;
		this.quantity = quantity;
		this.unit = unit;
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
		return RowType.LIST_ITEM.ordinal();
	}
	
	@Override
	public View getView(int position, LayoutInflater inflater, View convertView) {
		View view;
		ViewHolder viewHolder = new ViewHolder();
		
		if (convertView == null) {
			view = inflater.inflate(R.layout.recipe_list_ingredient_item, null);

			// Do some initialization
	       viewHolder.div = view.findViewById(R.id.recipe_item_divisor);
	       viewHolder.key = (TextView) view.findViewById(R.id.ingredient_key);
	       viewHolder.quantity = (TextView) view.findViewById(R.id.ingredient_quantity);
	       viewHolder.unit = (TextView) view.findViewById(R.id.ingredient_unit);
	       Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "helveticaneue.ttf");
	       viewHolder.key.setTypeface(font);
	       viewHolder.quantity.setTypeface(font);
	       viewHolder.unit.setTypeface(font);

	       view.setTag(viewHolder);
	    } else {
	    	view = convertView;
	    	viewHolder = (ViewHolder) view.getTag();
	    }
		
		// Set both ways so a recycled row does not keep another row's divider state.
		if (hideDiv) {
			viewHolder.div.setVisibility(View.GONE);
		} else {
			viewHolder.div.setVisibility(View.VISIBLE);
		}

		viewHolder.key.setText(key);
		// Parsing runs on each bind, so a quantity that is not a number throws here. The truncated
		// int is compared with the double: "2.0" gives 2, which matches and shows "2", while "2.5"
		// truncates to 2, fails the check and shows "2.5".
		double dblQuantity = Double.parseDouble(quantity);
		int intQuantity = (int) dblQuantity; 
		if ((float) intQuantity == dblQuantity) {
			viewHolder.quantity.setText(intQuantity+"");
		} else {
			viewHolder.quantity.setText(dblQuantity+"");
		}
		viewHolder.unit.setText(unit);
		
	    view.setOnClickListener(null);

	    return view;
	}
	
	static class ViewHolder {
		public View div;
		public TextView key;
		public TextView quantity;
		public TextView unit;
	}

	public enum RowType {
		LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM, HEADER_VIEW
	}

}
