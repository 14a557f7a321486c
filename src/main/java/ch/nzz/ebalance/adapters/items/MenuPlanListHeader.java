/*
 * Renders a section header of the menu plan list with the section name, its energy total and a
 * copy icon. Tapping the icon opens a date picker preset to the current day; confirming a date
 * calls copyMenuToDiary on the listener with contentCategory and that day as a timestamp string.
 * The header row itself gets no click action.
 */
package ch.nzz.ebalance.adapters.items;

import android.app.DatePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.activities.MenuPlanActivity;
import ch.nzz.ebalance.helpers.OnCopyDiaryItemListener;

import java.util.Calendar;

public class MenuPlanListHeader implements Item {
	private final String name;
	private final String category;
	private final String contentCategory;
	private final String energy;
	private OnCopyDiaryItemListener listener;
	
	
	public MenuPlanListHeader(String name, String category, String contentCategory, String energy, OnCopyDiaryItemListener listener) {
		this.name = name;
		this.category = category;
		this.contentCategory = contentCategory;
		this.energy = energy;
		this.listener = listener;
	}
	
	@Override
	public String getName() {
		return name;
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
		return RowType.HEADER_ITEM.ordinal();
	}

	@Override
	public View getView(int position, LayoutInflater inflater, View convertView) {
	    // Unlike the other items, the holder is always read back from the tag after the optional
	    // inflate, so new and reused rows share one fill step.
	    View rowView = convertView;
	    
	    if (rowView == null) {
	    	rowView = inflater.inflate(R.layout.menu_plan_list_header, null);
		    ViewHolder viewHolder = new ViewHolder();
		    viewHolder.separator = (TextView) rowView.findViewById(R.id.separator_menu_plan);
		    viewHolder.energy = (TextView) rowView.findViewById(R.id.menu_plan_kcal);
		    viewHolder.image = (ImageView) rowView.findViewById(R.id.copy_menu_plan_list_icon);
		    rowView.setTag(viewHolder);
	    }
	    
	    // fill data
	    ViewHolder holder = (ViewHolder) rowView.getTag();
	    
	    holder.separator.setText(name);
	    // The energy string is shown as given, followed by a space and the short kcal string.
	    holder.energy.setText(energy + " " + Application.getContext().getString(R.string.kcallories_string_short));
	    
	    // Replaced on every call, so the click acts on the fields of the header now bound to the
	    // row.
	    holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                // The listener is cast to MenuPlanActivity to serve as the dialog's context, so it
                // must be that activity or the tap throws ClassCastException.
                DatePickerDialog dpd = new DatePickerDialog((MenuPlanActivity)listener, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months start at 0, hence the +1; month and day are not
                        // zero-padded. Example: monthOfYear 2 and dayOfMonth 5 give the year
                        // followed by "-3-5T00:00:00.000Z".
                        String copyToDate = String.valueOf(year) + "-" + String.valueOf(monthOfYear+1) + "-" + String.valueOf(dayOfMonth) + "T00:00:00.000Z";
                        listener.copyMenuToDiary(contentCategory, copyToDate);
                    }
                }, mYear, mMonth, mDay);

                dpd.show();
			}
	    });
	    //not allowed to click on item
	    rowView.setOnClickListener(null);
	    return rowView;		
	}

    /**
     * Same constants in the same order as the other items' RowType, so HEADER_ITEM is ordinal 1.
     */
    public enum RowType {
        LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
    }

    static class ViewHolder {
        public TextView separator;
    	public TextView energy;
    	public ImageView image;
    }
}
