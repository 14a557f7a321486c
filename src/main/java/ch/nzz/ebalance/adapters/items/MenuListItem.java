/*
 * Renders one row of the navigation menu: a label and either a square icon or, at position 0, a
 * rounded image that shows the avatar bitmap when given and the icon otherwise. getView inflates
 * the layout once and keeps the label, square icon and rounded view in a ViewHolder tag. Each call
 * then sets the icon padding from the label, and the text, font and which image view is visible
 * from the item's icon and its position in the list.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;

import com.makeramen.RoundedImageView;

public class MenuListItem implements Item {
	private final int iconId;
	private final String category;
	private final String text;
    /**
     * Set only by the four-argument constructor; when it stays null, row 0 shows iconId in the
     * rounded view.
     */
    private Bitmap avatar;
	
	public MenuListItem(String category, String text, int iconId) {
		this.category = category;
		this.text = text;
		this.iconId = iconId;
	}
	
	public MenuListItem(String category, String text, int iconId, Bitmap avatar) {
		this.category = category;
		this.text = text;
		this.iconId = iconId;
        this.avatar = avatar;
	}

	@Override
	public String getName() {
		return "";
	}

	// item without icon
	public MenuListItem(String category, String text) {
        this.category = category;
        this.text = text;
        // -1 marks a row without icon; getView then leaves both image views and the label font as
        // the reused row had them and only sets text and padding.
        this.iconId = -1;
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
            convertView = inflater.inflate(R.layout.menu_list_item, null);
            
            // Configure view holder
            viewHolder.text = (TextView) convertView.findViewById(R.id.menu_list_text);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.menu_list_icon);

	        viewHolder.imageFirst = (RoundedImageView) convertView.findViewById(R.id.menu_list_icon_first);
            convertView.setTag(viewHolder);  
        } else {
            // view holder must exist, return it
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // Decoded on each call only to read its height for the padding below.
        Bitmap largeIcon = BitmapFactory.decodeResource(convertView.getContext().getResources(), R.drawable.menu);
        // Every row but the menu plan entry gets the padding. It is set on every call, since a
        // recycled row may have been built for the other kind.
        if (!text.equals(Application.getContext().getString(R.string.menu_menuplan))){
            // Example: a decoded height of 100 pixels gives 20 pixels of padding above and below
            // the icon.
            int padding = largeIcon.getHeight()/5;
            viewHolder.image.setPadding(0, padding, 0, padding);
        } else {
            viewHolder.image.setPadding(0, 0, 0, 0);
        }
        
        Typeface font = Typeface.createFromAsset(convertView.getContext().getAssets(),
        	    "helveticaneue.ttf");
        Typeface fontBold = Typeface.createFromAsset(convertView.getContext().getAssets(),
        	    "helveticaneuebold.ttf");
         
        viewHolder.text.setText(text);
        
        if (iconId != -1) {
            // Position 0 uses the rounded view with the bold font, every other position the square
            // icon with the regular font; each branch sets both visibilities so a recycled row
            // never shows both images.
            if (position != 0) {
                viewHolder.image.setImageResource(iconId);

	            viewHolder.imageFirst.setVisibility(View.GONE);
	            viewHolder.image.setVisibility(View.VISIBLE);
                viewHolder.text.setTypeface(font);
            }else {
                if (avatar != null) {
                    viewHolder.imageFirst.setImageBitmap(avatar);
                    viewHolder.imageFirst.setVisibility(View.VISIBLE);
                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.text.setTypeface(fontBold);
                }else{
                    viewHolder.imageFirst.setImageResource(iconId);

                    viewHolder.imageFirst.setVisibility(View.VISIBLE);
                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.text.setTypeface(fontBold);
                }
	        } 
        }
        
        return convertView;
	}

    /**
     * Same constants in the same order as the other items' RowType, so LIST_ITEM is ordinal 0.
     */
    public enum RowType {
        LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
    }
    
    static class ViewHolder {
    	public TextView text;
    	public ImageView image;
    	public RoundedImageView imageFirst;
    }
}
