/*
 * Renders one diary entry as a row: its name as the heading, energy with amount and unit as the
 * text, and a round badge with the energy that is swapped for the entry's picture once it loads.
 * Images load through the shared ImageLoader. Its callbacks close over the row's views and toggle
 * between badge and picture, and a successful load also keeps the bitmap in img. Views are looked
 * up once per inflated row and cached in a ViewHolder tag, so getView only refreshes data when a
 * view is reused.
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
import ch.nzz.ebalance.model.response.DiaryEntry;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

/**
 * diary list item in the diary view list
 */
public class DiaryListItem implements DiaryItem {
	@Override
	public int getViewType() {
		// Ordinal 0 of this class's RowType, whose order matches the header and placeholder enums.
		return RowType.LIST_ITEM.ordinal();
	}

	private AuthInfo authInfo;
	private final String category;

	private DiaryEntry diaryEntry;
	public static enum RowType {
		LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
	}

	private boolean loaded = false;
	/**
	 * Last bitmap delivered by a successful load for this item. It is written only in
	 * onLoadingComplete.
	 */
	private Bitmap img;

	/**
	 * diaryEntry must not be null, because getId, getDiaryEntry users and getView dereference it
	 * without checks.
	 */
	public DiaryListItem(DiaryEntry diaryEntry, String category, AuthInfo authInfo) {
		this.diaryEntry = diaryEntry;
		this.category = category;
		this.authInfo = authInfo;
	}

	public String getId() {
		return diaryEntry.getId();
	}

	public DiaryEntry getDiaryEntry() {
		return diaryEntry;
	}

	public String getCategory() {
		return category;
	}

	@Override
	public View getView(int position, LayoutInflater inflater, View convertView) {
		ViewHolder viewHolder = new ViewHolder();

		// Fonts and view lookups are done once per inflated row. A reused row takes its holder
		// from the tag, so the convertView must come from this same layout or the cast fails.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.diary_list_item, null);

			// configure view holder
			viewHolder.heading = (TextView) convertView.findViewById(R.id.diary_list_heading);
			viewHolder.text = (TextView) convertView.findViewById(R.id.diary_list_text);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.diary_list_item_img);
			viewHolder.circleText = (TextView)convertView.findViewById(R.id.diary_list_item_img_circle);
			viewHolder.circleKcal = (TextView)convertView.findViewById(R.id.diary_list_item_img_circle_kcal);
			viewHolder.layout = (RelativeLayout)convertView.findViewById(R.id.circle_list_item_diary);

			// fonts
			Typeface fontThin = Typeface.createFromAsset(convertView.getContext().getAssets(), "helveticaneuelight.ttf");
			Typeface fontBold = Typeface.createFromAsset(convertView.getContext().getAssets(), "helveticaneuebold.ttf");

			viewHolder.heading.setTypeface(fontBold);
			viewHolder.text.setTypeface(fontThin);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// fill data
		viewHolder.heading.setText(diaryEntry.getName());


        // A missing amount counts as 0. Whole values drop the decimals: 150.0 becomes "150 ",
        // while 1.5 stays "1.5 ".
        int intAmount = diaryEntry.getAmount() == null ? 0 : (int) diaryEntry.getAmount().getValue();
        String amnt;
        if (diaryEntry.getAmount() == null || intAmount == diaryEntry.getAmount().getValue())
            amnt = String.valueOf(intAmount) + " ";
        else
            amnt = String.valueOf(diaryEntry.getAmount().getValue()) + " ";


        // The unit stays empty when the amount or its unit is missing. The value MINUTES is
        // replaced by its localised string, and any other unit is shown as given.
        String units = "";

        if(diaryEntry != null && diaryEntry.getAmount()!= null && diaryEntry.getAmount().getUnit()!= null && diaryEntry.getAmount().getUnit().equals("MINUTES")){
            units = Application.getContext().getString(R.string.MINUTES);
        }else if(diaryEntry != null && diaryEntry.getAmount()!= null && diaryEntry.getAmount().getUnit()!= null)
            units = diaryEntry.getAmount().getUnit();


		// amnt is parsed back after its space is stripped, so a zero or missing amount shows only
		// the energy. Otherwise "/ amount unit" is appended: energy 120 with amount 1.5 and unit g
		// gives "120", the short kcal label, then "/ 1.5 g".
		if (Float.parseFloat(amnt.replace(" ", "")) == 0 )
			viewHolder.text.setText(diaryEntry.getEnergy() + " " + Application.getContext().getString(R.string.kcallories_string_short));
		else
			viewHolder.text.setText(diaryEntry.getEnergy() + " " + Application.getContext().getString(R.string.kcallories_string_short) + " / " + amnt + units);

        // Final copies let the anonymous load listener reach this row's views.
        final ImageView iv = viewHolder.image;
        final TextView tv = viewHolder.circleText;
		final TextView tv2 = viewHolder.circleKcal;
        final RelativeLayout rl = viewHolder.layout;

        // Every row starts with the energy circle and a hidden image, and a load still pending for
        // the previous row of a reused view is cancelled. A reused view therefore does not keep
        // showing the previous row's picture unless a new load succeeds.
        ImageLoader.getInstance().cancelDisplayTask(iv);
        iv.setVisibility(View.INVISIBLE);
        tv.setVisibility(View.VISIBLE);
		rl.setVisibility(View.VISIBLE);
		tv2.setVisibility(View.VISIBLE);

		// Badge text for the default state. The failure callback writes the same number, but with
		// the localised short label.
		tv.setText(String.valueOf(diaryEntry.getEnergy()));
		tv2.setText("kcal");

        if(diaryEntry.getImageUrl() != null && diaryEntry.getImageUrl().lastIndexOf("/") != -1 && diaryEntry.getImageUrl().substring(diaryEntry.getImageUrl().lastIndexOf("/"), diaryEntry.getImageUrl().length()-1).contains(".")){

            loaded = false;
            if(!loaded){

                Map<String, String> headers = new HashMap<String, String>(2);
                headers.put("X-eb-session-token", authInfo.getAccessToken());
                headers.put("Accept-Language", "de-CH");

                // The load is bound to iv, the same view that cancelDisplayTask targets when the
                // row is reused. Load options come from DefaultsProvider.
                ImageLoader.getInstance().displayImage(diaryEntry.getImageUrl(), iv, DefaultsProvider.getImageLoaderOptions(), new SimpleImageLoadingListener() {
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

                            tv.setText(String.valueOf(diaryEntry.getEnergy()));
                            tv2.setText(Application.getContext().getString(R.string.kcallories_string_short));
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            iv.setVisibility(View.VISIBLE);
                            tv.setVisibility(View.INVISIBLE);
							tv2.setVisibility(View.INVISIBLE);
                            rl.setVisibility(View.INVISIBLE);

                            iv.setImageBitmap(loadedImage);
                            img = loadedImage;
                        }
                    });

                loaded = true;

            }else{

                iv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.INVISIBLE);
				tv2.setVisibility(View.INVISIBLE);
                rl.setVisibility(View.INVISIBLE);

            }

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
