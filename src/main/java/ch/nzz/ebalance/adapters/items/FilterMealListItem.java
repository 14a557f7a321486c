/*
 * Renders one meal as a filter list row. It shows the name as the heading, calories per 100 g or
 * ml or per serving unit as the text, and a kcal badge that a loaded picture replaces. Views are
 * looked up once per inflated row and kept in a ViewHolder tag. Pictures load through the shared
 * ImageLoader, whose callbacks switch the row's views between badge and picture. Rows without a
 * usable image URL cancel any pending load and show the badge.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Meal;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Meal item in the eBalance filter list
 */
public class FilterMealListItem implements Item {
    @Override
    public int getViewType() {
        // Ordinal 0, in the same enum order as the diary row classes.
        return RowType.LIST_ITEM.ordinal();
    }
    public static enum RowType {
        LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
    }

    private AuthInfo authInfo;
    private final String category;

    /**
     * getName, getId and getView dereference this field, so it must not be null when they are
     * called.
     */
    public Meal meal;

    public FilterMealListItem(Meal meal, String category, AuthInfo authInfo) {
        this.meal = meal;
        this.category = category;
        this.authInfo = authInfo;
    }

    public String getName() {
        return meal.getName();
    }

    public String getId() {
        return meal.getId();
    }


    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public View getView(int position, LayoutInflater inflater, View convertView) {
        ViewHolder viewHolder = new ViewHolder();

        // New rows are inflated and get their fonts once. A reused row takes its holder from the
        // tag, so it must come from the same layout.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.filter_list_item_transparent_bg, null);

            // configure view holder
            viewHolder.heading = (TextView) convertView.findViewById(R.id.filter_list_heading);
            viewHolder.text = (TextView) convertView.findViewById(R.id.filter_list_text);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.filter_list_item_img);
            viewHolder.circleText = (TextView)convertView.findViewById(R.id.filter_list_item_img_circle);
            viewHolder.circleKcal = (TextView)convertView.findViewById(R.id.filter_list_item_img_circle_kcal);
            viewHolder.layout = (RelativeLayout)convertView.findViewById(R.id.circle_layout_filter);


            // fonts
            Typeface fontThin = Typeface.createFromAsset(convertView.getContext().getAssets(), "helveticaneuelight.ttf");
            Typeface fontBold = Typeface.createFromAsset(convertView.getContext().getAssets(), "helveticaneuebold.ttf");

            viewHolder.heading.setTypeface(fontBold);
            viewHolder.text.setTypeface(fontThin);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Final copies let the anonymous load listener reach this row's views.
        final ImageView iv = viewHolder.image;
        final TextView tv = viewHolder.circleText;
        final TextView tv2 = viewHolder.circleKcal;
        final RelativeLayout rl = viewHolder.layout;

        viewHolder.heading.setText(meal.getName());

        //set additional infos if given
        if (meal.getUnit() != null && (meal.getUnit().equals("g") || meal.getUnit().equals("ml"))) {
            viewHolder.text.setText(String.valueOf(meal.getKcalPer100g()) + " " + Application.getContext().getString(R.string.kcallories_string_short) + " / 100" + meal.getUnit());
        } else {
            String unts = (meal.getGrammsPerMiscUnit() == 0) ? "" : (" (" + meal.getGrammsPerMiscUnit() + Application.getContext().getString(R.string.gramms_string) + ")");
            viewHolder.text.setText(String.valueOf(meal.getKcal()) + " " + Application.getContext().getString(R.string.kcallories_string_short) + " / " + meal.getUnit()+ unts);
        }

        // Same URL test as the diary rows, plus an empty-string check: the text after the last
        // slash, minus its final character, must contain a dot, so ".../a.jpg" loads and ".../a"
        // does not.
        if (meal.getImageUrl() != null && !"".equals(meal.getImageUrl()) && (meal.getImageUrl().lastIndexOf("/") != -1) && meal.getImageUrl().substring(meal.getImageUrl().lastIndexOf("/"), meal.getImageUrl().length() - 1).contains(".")) {
            // In this branch the row's visibility is changed only by the callbacks below.
            ImageLoader.getInstance().displayImage(meal.getImageUrl(), iv, DefaultsProvider.getImageLoaderOptions(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // empty
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    iv.setVisibility(View.INVISIBLE);
                    tv.setVisibility(View.VISIBLE);
                    rl.setVisibility(View.VISIBLE);
                    tv2.setVisibility(View.VISIBLE);
                    tv.setText(String.valueOf(meal.getKcal()));
                    tv2.setText(Application.getContext().getString(R.string.kcallories_string_short));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    iv.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.INVISIBLE);
                    tv2.setVisibility(View.INVISIBLE);
                    rl.setVisibility(View.INVISIBLE);
                    iv.setImageBitmap(loadedImage);


                }
            });
        }else{

            // All four views are set explicitly because a reused view may still be in the image
            // state of a previous row, whose pending load is cancelled.
            ImageLoader.getInstance().cancelDisplayTask(iv);
            iv.setVisibility(View.INVISIBLE);
            tv.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.VISIBLE);
            rl.setVisibility(View.VISIBLE);
            tv.setText(String.valueOf(meal.getKcal()));
            tv2.setText(Application.getContext().getString(R.string.kcallories_string_short));
        }

        return convertView;
    }

    /**
     * Caches the six child views found once per inflated row.
     */
    static class ViewHolder {
        public TextView heading;
        public TextView text;
        public ImageView image;
        public TextView circleText;
        public RelativeLayout layout;
        public TextView circleKcal;
    }

}
