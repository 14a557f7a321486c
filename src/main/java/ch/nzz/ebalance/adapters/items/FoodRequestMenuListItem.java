/*
 * Builds one tappable text row of the food-request menu; a tap passes this item's category and
 * text to its OnChangeFoodRequestListener. getView inflates the layout only when no row is given,
 * keeps the TextView in a ViewHolder stored as the row's tag, and on reuse reads that holder back
 * instead of searching the layout again.
 */
package ch.nzz.ebalance.adapters.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.OnChangeFoodRequestListener;

public class FoodRequestMenuListItem implements Item {
	private final String category;
	private final String text;
	private OnChangeFoodRequestListener listener;
	
	public FoodRequestMenuListItem(String category, String text, OnChangeFoodRequestListener listener) {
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
		return category;
	}

	@Override
	public int getViewType() {
		return RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(int position, LayoutInflater inflater, View convertView) {
        // The new holder is replaced by the tagged one when convertView is reused, so convertView
        // must come from this class's getView or the cast fails.
        ViewHolder viewHolder = new ViewHolder();
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.food_request_menu_list_item, null);
            
            viewHolder.text = (TextView) convertView.findViewById(R.id.food_request_menu_list_text);
     
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set on every call, so a recycled row reports this item and not the one it was built for.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // SELECT FOOD REQUEST
                listener.changeFoodRequest(category, text);
            }
        });

        viewHolder.text.setText(text);

        return convertView;
	}

    /**
     * Same constants in the same order as the other items' RowType, so LIST_ITEM is ordinal 0 here
     * too.
     */
    public enum RowType {
        LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
    }

    static class ViewHolder {
        public TextView text;
    }
}
