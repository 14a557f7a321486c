/*
 * Renders one meal of the menu plan: its name, a line with energy and amount, and either the
 * meal's picture or a circle showing its energy. getView inflates the layout once, keeps all seven
 * views in a ViewHolder tag, and on every call sets the divider, the text line and the image area
 * from the meal. The picture is loaded asynchronously through the shared Universal Image Loader
 * instance, whose callbacks switch the row between picture and energy circle.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.MenuPlanListManager;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Meal;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

public class MenuPlanListItem implements Item {
	private Meal meal;
	private final String category;
	private AuthInfo authInfo;
    private boolean hideDiv;
	
	public MenuPlanListItem(Meal meal, String category, AuthInfo authInfo, boolean hideDiv) {
		this.meal = meal;
		this.category = category;
		this.authInfo = authInfo;
        this.hideDiv = hideDiv;
	}
	
	@Override
	public String getName() {
		return meal.getName();
	}

	@Override
	public String getId() {
		return meal.getId();
	}

	@Override
	public String getCategory() {
		return category;
	}
	
	public Meal getMeal() {
		return meal;
	}

	@Override
	public int getViewType() {
		return RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(int position, LayoutInflater inflater, View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.menu_plan_list_item, null);
            
            // Configure new view holder
            viewHolder.div = convertView.findViewById(R.id.primerdivisor);
            viewHolder.heading = (TextView) convertView.findViewById(R.id.menu_plan_list_heading);
            viewHolder.text = (TextView) convertView.findViewById(R.id.menu_plan_list_text);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.menu_plan_list_item_img);
            viewHolder.circleText = (TextView) convertView.findViewById(R.id.menu_plan_list_item_img_circle);
            viewHolder.kcalText = (TextView) convertView.findViewById(R.id.menu_plan_list_item_img_circle_kcal);
            viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.circle_list_item_menuplan);
     
            convertView.setTag(viewHolder);
        } else {
            // view holder must exist, return it
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // Both states are set explicitly, since a recycled row may still carry another item's
        // divider visibility.
        if (hideDiv) {
        	viewHolder.div.setVisibility(View.GONE);
        } else viewHolder.div.setVisibility(View.VISIBLE);

        viewHolder.heading.setText(meal.getName());
        
        // The text line and the circle show the energy that the header sums count.
        final int energy = new MenuPlanListManager().getEnergy(meal);

        // Show values for menu plan meals
        if (meal.getAmount().getUnit().equals("g") || meal.getAmount().getUnit().equals("ml")) {
        	viewHolder.text.setText(String.valueOf(energy) + " " + 
        			Application.getContext().getString(R.string.kcallories_string_short) +  " / " + 
        			Math.round(meal.getAmount().getValue()) + meal.getAmount().getUnit()
        			);
        }else {
        	// An amount of 0 shows meal.getKcal() alone instead of the computed energy, with no
        	// amount part.
        	if (meal.getAmount().getValue() == 0) {
        		int value = meal.getKcal();
            	viewHolder.text.setText(String.valueOf(value) + " " + Application.getContext().getString(R.string.kcallories_string_short));
        	} else {
        		String amnt;
        		String unts;
                // A grams-per-unit of 0 adds no suffix; otherwise it follows the unit in
                // parentheses, e.g. 50 gives " (50" plus the gram string and ")".
                if (meal.getGrammsPerMiscUnit() == 0) {
                	unts = ""; 
                }else{
                	unts = " (" + meal.getGrammsPerMiscUnit() + Application.getContext().getString(R.string.gramms_string) + ")";
                }
                // Whole amounts drop their decimal part: 2.0 is shown as "2 ", while 1.5 stays
                // "1.5 ".
                if ((int)(meal.getAmount().getValue()) ==  meal.getAmount().getValue()) {
                	amnt = String.valueOf((int)(meal.getAmount().getValue())) + " ";
                }else amnt = String.valueOf(meal.getAmount().getValue()) + " ";
                
            	viewHolder.text.setText(
            			
            			energy + " " + 
            			Application.getContext().getString(R.string.kcallories_string_short) +  " / " + 
            			amnt + meal.getAmount().getUnit() + unts
            			);
        	}  	
        }
        
        // Copied into locals because viewHolder is reassigned above and so cannot be captured by
        // the anonymous listener below.
        ImageView iv = viewHolder.image;
        
        TextView tv = viewHolder.circleText;
        TextView tv2 = viewHolder.kcalText;
        RelativeLayout rl = viewHolder.layout;
        
        // load the image only if the last path segment has a file extension
        if (meal.getImageUrl() != null && meal.getImageUrl().substring(
        		meal.getImageUrl().lastIndexOf("/"), 
        		meal.getImageUrl().length()-1
        		).contains(".")) {
            
        	Map<String, String> headers = new HashMap<>(2);
    		headers.put("X-eb-session-token", authInfo.getAccessToken());
    		headers.put("Accept-Language", "de-CH");

    		// The check above leaves out the URL's last character: ".../b.jpg" tests "/b.jp",
    		// which has a dot, while ".../photo" tests "/phot" and takes the circle branch. The
    		// image loader binds one display task to each ImageView, so a later display or cancel
    		// for the same view supersedes this one.
    		ImageLoader.getInstance().displayImage(meal.getImageUrl(), iv, DefaultsProvider.getImageLoaderOptions(), new SimpleImageLoadingListener() {

    			@Override
    			public void onLoadingStarted(String imageUri, View view) {
    			}
    			
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {					
					// On failure the row falls back to the energy circle, with the same amount-0
					// rule as the text line.
					iv.setVisibility(View.INVISIBLE);
					tv.setVisibility(View.VISIBLE);
					tv2.setVisibility(View.VISIBLE);
					rl.setVisibility(View.VISIBLE);
					
					tv.setText("" + (meal.getAmount().getValue() == 0 ? meal.getKcal() : energy));
	   				tv2.setText(Application.getContext().getString(R.string.kcallories_string_short));
	           }

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// On success the picture is shown and all three circle views are hidden.
					iv.setVisibility(View.VISIBLE);
					tv.setVisibility(View.INVISIBLE);
					tv2.setVisibility(View.INVISIBLE);
					rl.setVisibility(View.INVISIBLE);
					iv.setImageBitmap(loadedImage);
				}
    		});
        }else{
        	
        	// With no loadable image, a load still pending for the row this view showed before is
        	// cancelled, the image is hidden and the energy is shown in the circle.
        	ImageLoader.getInstance().cancelDisplayTask(iv);
        	iv.setVisibility(View.INVISIBLE);
			tv.setVisibility(View.VISIBLE);
			tv2.setVisibility(View.VISIBLE);
			rl.setVisibility(View.VISIBLE);
			
			// Amount 0 shows the meal's own kcal, matching the text line; any other amount shows
			// the computed energy.
			if (meal.getAmount().getValue() == 0) {
				tv.setText("" + meal.getKcal());
			}else {
				tv.setText("" + energy);
			}
				tv2.setText(Application.getContext().getString(R.string.kcallories_string_short));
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
        public View div;
    	public TextView heading;
    	public TextView text;
    	public ImageView image;
    	public TextView circleText;
    	public TextView kcalText;
    	public RelativeLayout layout;
    }
}
