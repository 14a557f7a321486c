/*
 * Renders one sport at a given exercise level as a filter list row. The heading holds the title
 * plus the level name, the text holds the level's energy per 60 minutes, and a kcal badge is
 * replaced by a picture once one loads. The kcal string is computed once per getView call and
 * shared by the text, the failure callback and the no-image branch. Views are cached per inflated
 * row in a ViewHolder tag. Rows without a usable image URL cancel any pending load and show the
 * badge.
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
import ch.nzz.ebalance.model.response.Sport;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Sport item in the eBalance sports list
 */
public class FilterSportListItem implements Item {
	@Override
	public int getViewType() {
		// Ordinal 0, in the same enum order as the other row classes.
		return RowType.LIST_ITEM.ordinal();
	}
	public static enum RowType {
		LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
	}

	private AuthInfo authInfo;
	private final String category;

	/**
	 * getView dereferences sport, its exercise level and that level's energy without checks, so
	 * none of them may be null.
	 */
	public Sport sport;

	public FilterSportListItem(Sport sport, String category, AuthInfo authInfo) {
		this.sport = sport;
		this.category = category;
		this.authInfo = authInfo;
	}

	public String getName() {
		return sport.getTitle();
	}

	public String getId() {
		return sport.getId();
	}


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


		// The level name is appended after a comma when present, so title Running with level fast
		// gives "Running, fast". Without a level name only the title is shown.
		if (sport.getExerciseLevel().getName() != null){
			viewHolder.heading.setText(sport.getTitle() + ", " + sport.getExerciseLevel().getName());
		}
		else
			viewHolder.heading.setText(sport.getTitle());

		// The level's energy is converted to text once. It is the figure shown per 60 minutes, and
		// the failure callback reads it as a captured local.
		String kcal = String.valueOf(sport.getExerciseLevel().getEnergy().getValue());

		viewHolder.text.setText(kcal + " " + Application.getContext().getString(R.string.kcallories_string_short) + " / 60 " + Application.getContext().getString(R.string.minutes));

		final ImageView iv = viewHolder.image;
		final TextView tv = viewHolder.circleText;
		final TextView tv2 = viewHolder.circleKcal;
		final RelativeLayout rl = viewHolder.layout;

		// A load starts only when the text from the last slash, minus the final character,
		// contains a dot: ".../a.png" gives "/a.pn" and loads, while ".../a" gives "/" and shows
		// the badge.
		if(sport.getImageUrl() != null && sport.getImageUrl().lastIndexOf("/") != -1 && sport.getImageUrl().substring(sport.getImageUrl().lastIndexOf("/"), sport.getImageUrl().length()-1).contains(".")){

			ImageLoader.getInstance().displayImage(sport.getImageUrl(), iv, DefaultsProvider.getImageLoaderOptions(), new SimpleImageLoadingListener() {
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
					tv.setText(kcal);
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

			// With no usable image URL, the kcal circle is shown, resetting anything a reused view
			// kept and cancelling a load still pending for it.
			ImageLoader.getInstance().cancelDisplayTask(iv);
			iv.setVisibility(View.INVISIBLE);
			tv.setVisibility(View.VISIBLE);
			tv2.setVisibility(View.VISIBLE);
			rl.setVisibility(View.VISIBLE);
			tv.setText(kcal);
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
