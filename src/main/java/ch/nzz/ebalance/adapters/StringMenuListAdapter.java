/*
 * List adapter that shows each string in a menu row set in Helvetica Neue, plain or bold. The
 * second constructor turns on three options: a separate layout and colour for row 0, a bold font,
 * and leaving out the colour row 0 otherwise gets. Every row comes from a newly inflated layout,
 * and row 0 also hides its top border.
 */
package ch.nzz.ebalance.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nzz.ebalance.R;

import java.util.ArrayList;

public class StringMenuListAdapter extends ArrayAdapter<String> {
	
	private final Context context;
	private final ArrayList<String> values;
	/**
	 * When true, row 0 uses meal_menu_list_first_item and a fixed colour, and noRedItems then has
	 * no effect.
	 */
	private final boolean differentFirstItem;
	private final boolean boldText;
	private final boolean noRedItems;
	
	public StringMenuListAdapter(Context context, ArrayList<String> values) {
		super(context, R.layout.meal_menu_list_item, values);
		this.context = context;
		this.values = values;
		this.differentFirstItem = false;
		this.boldText = false;
		this.noRedItems = false;
	}
	
	public StringMenuListAdapter(Context context, ArrayList<String> values, boolean differentFirstitem, boolean boldText, boolean noRedItems) {
		super(context, R.layout.meal_menu_list_item, values);
		this.context = context;
		this.values = values;
		this.differentFirstItem = differentFirstitem;
		this.boldText = boldText;
		this.noRedItems = noRedItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused: each call inflates a new row and loads the typeface from
		// assets again.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView;
		
		if(differentFirstItem) {
			if(position == 0) {
				rowView = inflater.inflate(R.layout.meal_menu_list_first_item, parent, false);
			} else {
				rowView = inflater.inflate(R.layout.meal_menu_list_item, parent, false);
			}
			
		} else {
			rowView = inflater.inflate(R.layout.meal_menu_list_item, parent, false);
		}
		

		TextView textView = (TextView) rowView.findViewById(R.id.menu_name);
		Typeface font;		
		
		if(boldText) {
			font = Typeface.createFromAsset( rowView.getContext().getAssets(), "helveticaneuebold.ttf" );
		} else {
			font = Typeface.createFromAsset( rowView.getContext().getAssets(), "helveticaneue.ttf" );
		}
		textView.setTypeface(font);

		String s = values.get(position);
		textView.setText(s);
		
		// differentFirstItem takes precedence; otherwise the second colour applies unless
		// noRedItems is set. E.g. the short constructor (all false) gives row 0 the second colour.
		if(position == 0) {
			if(differentFirstItem) {
				textView.setTextColor(Color.parseColor("#888888"));
			} else if(!noRedItems) {
				textView.setTextColor(Color.parseColor("#fd472b"));
			}
				
			
			// Row 0 hides its top border under every option; INVISIBLE keeps the space the border
			// takes.
			LinearLayout topBorderLayout = (LinearLayout) rowView.findViewById(R.id.topListBorder);
			topBorderLayout.setVisibility(View.INVISIBLE);
		}

		return rowView;
	}
}
