/*
 * Renders the placeholder row for a diary category as a single line of text holding the localised
 * placeholder message. The row carries only its category; its id is empty and its entry is a
 * freshly created DiaryEntry. Its view type is ordinal 2 of a RowType enum ordered like the header
 * and list item ones, so it differs from the header's 1 and the list item's 0.
 */
package ch.nzz.ebalance.adapters.items;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.model.response.DiaryEntry;

public class DiaryListPlaceholder implements DiaryItem {
    public enum RowType {
        LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
    }
    /**
     * Returned unchanged by getCategory. The header returns an empty string instead.
     */
    private final String category;

    @Override
    public String getId() {
        return "";
    }

    @Override
    public DiaryEntry getDiaryEntry() {
        return new DiaryEntry();
    }

    @Override
    public int getViewType() {
        return RowType.PLACEHOLDER_ITEM.ordinal();
    }

    @Override
    public String getCategory() {
        return category;
    }

    public DiaryListPlaceholder(String category) {
        this.category = category;
    }

    @Override
    public View getView(int position, LayoutInflater inflater, View convertView) {
        View rowView = convertView;

        // Inflating and the thin font happen only for a new row. A reused row keeps its tagged
        // holder, and the text is set again on every call.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.diary_list_placeholder, null);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.placeholderText = (TextView) rowView.findViewById(R.id.diary_list_placeholder_text);

            // fonts
            Typeface fontThin = Typeface.createFromAsset(rowView.getContext().getAssets(), "helveticaneuelight.ttf");


            viewHolder.placeholderText.setTypeface(fontThin);

            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();

        holder.placeholderText.setText(Application.getContext().getString(R.string.diary_list_placeholder));

        return rowView;
    }

    /**
     * Holds the single text view looked up once per inflated row.
     */
    static class ViewHolder {
        public TextView placeholderText;
    }
}
