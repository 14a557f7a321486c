/*
 * Builds the header row for a diary category, showing its name and energy total and, when that
 * total is above zero, a copy icon. Tapping the icon opens a date picker that starts on today.
 * Choosing a date clears the activity's energy values and asks the listener to copy the category's
 * content to that date. The listener serves both as the copy callback and, by cast, as the hosting
 * DiaryActivity, so it must be a DiaryActivity or the cast throws.
 */
package ch.nzz.ebalance.adapters.items;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.activities.DiaryActivity;
import ch.nzz.ebalance.helpers.OnCopyDiaryItemListener;
import ch.nzz.ebalance.model.response.DiaryEntry;

import java.util.Calendar;

public class DiaryListHeader implements DiaryItem {
    /**
     * Constants are in the same order as the RowType enums of the other row classes, so the
     * ordinals match across them: LIST_ITEM 0, HEADER_ITEM 1, PLACEHOLDER_ITEM 2.
     */
    public enum RowType {
        LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
    }
    private final String category;
    /**
     * Key handed to copyMenuToDiary. The category field is stored, but getCategory answers an
     * empty string instead.
     */
    private final String contentCategory;

    private final String name;
    /**
     * Energy total as text. It is shown with the short kcal suffix and must parse as an integer,
     * because getView compares it with zero.
     */
    private final String energy;
    private OnCopyDiaryItemListener listener;


    /**
     * A header has no entry of its own, so it reports an empty id, an empty category and a freshly
     * created DiaryEntry.
     */
    @Override
    public String getId() {
        return "";
    }

    @Override
    public String getCategory() {
        return "";
    }

    @Override
    public DiaryEntry getDiaryEntry() {
        return new DiaryEntry();
    }

    @Override
    public int getViewType() {
        return RowType.HEADER_ITEM.ordinal();
    }



    public DiaryListHeader(String name, String category, String contentCategory, String energy, OnCopyDiaryItemListener listener) {
        this.name = name;
        this.category = category;
        this.contentCategory = contentCategory;
        this.energy = energy;
        this.listener = listener;

    }

    @Override
    public View getView(int position, LayoutInflater inflater, View convertView) {
        View rowView = convertView;

        // Inflating, view lookup and fonts happen only for a new row. A reused row keeps its
        // tagged holder, and only the data below is written again.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.diary_list_header, null);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.separator = (TextView) rowView.findViewById(R.id.separator);
            viewHolder.energy = (TextView) rowView.findViewById(R.id.diary_kcal);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.copy_diary_list_icon);

            // fonts
            Typeface fontThin = Typeface.createFromAsset(rowView.getContext().getAssets(), "helveticaneuelight.ttf");

            viewHolder.separator.setTypeface(fontThin);
            viewHolder.energy.setTypeface(fontThin);


            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();

        holder.separator.setText(name);
        holder.energy.setText(energy + Application.getContext().getString(R.string.kcallories_string_short));

        // Only a positive total gets the copy action. Zero or a negative total hides the icon with
        // GONE, which also removes the space it takes in the row.
        if (Integer.valueOf(energy) > 0){
            holder.image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Process to get Current Date
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    // Launch Date Picker Dialog

                    DatePickerDialog dpd = new DatePickerDialog(((DiaryActivity)listener),
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // Copy this category's entries to the selected date
                                    String copyToDate = String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth) + "T00:00:00.000Z";
                                    ((DiaryActivity)listener).setEnergyVals(new float[]{});

                                    listener.copyMenuToDiary(contentCategory, copyToDate);

                                }
                            }, mYear, mMonth, mDay);
                    dpd.show();


                }
            });
            holder.image.setImageResource(R.drawable.duplicate);
            holder.image.setVisibility(View.VISIBLE);
        }
        else {
            holder.image.setVisibility(View.GONE);
        }

        // Clears any click listener on the row itself, so only the icon reacts to taps.
        rowView.setOnClickListener(null);

        return rowView;
    }

    /**
     * Caches the three child views looked up once per inflated row.
     */
    static class ViewHolder {
        public TextView separator;
        public TextView energy;
        public ImageView image;
    }
}
