/*
 * Shows one nutrient line as three text columns: name, amount and unit. getView inflates the
 * layout once, sets the asset font on all three TextViews and keeps them in a ViewHolder tag;
 * every call then writes this item's values, with a whole-number amount shown without its decimal
 * part.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.nzz.ebalance.R;

public class MealValueListItem implements Item {
	private String key;
	private String quantity;
	private String unit;
	
	public MealValueListItem(String key, String quantity, String unit) {
		this.key = key;
		this.quantity = quantity;
		this.unit = unit;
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
        ViewHolder viewHolder = new ViewHolder();
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.meal_value_item, null);
            
            // Configure new view holder
            viewHolder.key = (TextView) convertView.findViewById(R.id.meal_key);
            viewHolder.quantity = (TextView) convertView.findViewById(R.id.meal_quantity);
            viewHolder.unit = (TextView) convertView.findViewById(R.id.meal_unit);
            
            Typeface font = Typeface.createFromAsset(convertView.getContext().getAssets(), "helveticaneue.ttf");

            viewHolder.key.setTypeface(font);
            viewHolder.quantity.setTypeface(font);
            viewHolder.unit.setTypeface(font);
            
            convertView.setTag(viewHolder);
        } else {
            // view holder must exist, return it
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.key.setText(key);
        // show whole numbers without decimals
        if (Math.round(Float.parseFloat(quantity)) == Float.parseFloat(quantity)){
        	quantity = "" + Math.round(Float.parseFloat(quantity));
        }
        viewHolder.quantity.setText(quantity);
        viewHolder.unit.setText(unit);
        
        return convertView;
	}

    public enum RowType {
        LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
    }

    static class ViewHolder {
    	public TextView key;
    	public TextView quantity;
    	public TextView unit;
    }
}
