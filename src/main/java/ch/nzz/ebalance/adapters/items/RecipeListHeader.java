/*
 * Supplies a header row for an adapter of Item rows: it reports the HEADER_ITEM ordinal as its
 * view type and fills a freshly inflated or recycled header layout with its fixed text, while
 * name, id and category are all empty strings.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.nzz.ebalance.R;

public class RecipeListHeader implements Item {
	private final String text;
	
	 public RecipeListHeader(String text) {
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
	  return RowType.HEADER_ITEM.ordinal();
	 }

	 @Override
	 public View getView(int position, LayoutInflater inflater, View convertView) {
	  View view;
	  // Only a freshly inflated view gets a holder and the font; a recycled view already carries
	  // its holder as the tag, which is read back below on both paths.
	  if (convertView == null) {   
		   view = inflater.inflate(R.layout.recipe_list_header, null);
	  // Do some initialization
	       ViewHolder viewHolder = new ViewHolder();
	       viewHolder.text = (TextView) view.findViewById(R.id.recipe_header_text);
	       Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "helveticaneue.ttf");
	       viewHolder.text.setTypeface(font);
	       view.setTag(viewHolder);
	  } else {
	   view = convertView;
	  }
	  
	  ViewHolder holder = (ViewHolder) view.getTag();
	  holder.text.setText(text);
	  
	  // Clears any listener the view may carry, so tapping the header row does nothing.
	  view.setOnClickListener(null);

	  return view;
	 }

	 static class ViewHolder {
	  public TextView text;
	 }

	 public enum RowType {
	  LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM, HEADER_VIEW
	 }
}
