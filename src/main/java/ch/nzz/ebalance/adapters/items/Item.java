/*
 * Contract for list rows: identity and category strings, a view-type ordinal, and a recyclable row
 * view.
 */
package ch.nzz.ebalance.adapters.items;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    public String getName();
    public String getId();
    public String getCategory();
    public int getViewType();
    public View getView(int position, LayoutInflater inflator, View convertView);
}
