/*
 * Returns one hint at a time from the hints.json asset and steps through the list in turn. The
 * index last shown is kept in shared preferences, so the rotation carries on across calls and app
 * restarts.
 */
package ch.nzz.ebalance.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import ch.nzz.ebalance.model.asset.Hint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class HintsProvider {
	
	private Context context;

	public HintsProvider(Context mContext) {
		context = mContext;
	}
	
	/**
	 * The whole file is read and parsed on each call. Failures caught as IOException end in an
	 * empty string.
	 */
	public String getHint() {
	String hint = "";
		try {
			InputStream is = context.getAssets().open("hints.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			
			String hints_json = new String(buffer);
			ObjectMapper mapper = new ObjectMapper();
			ArrayList<Hint> hintsList = mapper.readValue(
					hints_json,
					mapper.getTypeFactory().constructCollectionType(
							List.class, Hint.class));
			int this_hint_position = 0;
			SharedPreferences preferences = context.getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE);
			// Before any hint is stored the default is 0, so the first call returns the hint at
			// index 1.
			int last_hint_position = preferences.getInt("hint", 0);
			// Wraps to the start after the last hint: with three hints, 0 goes to 1, 1 to 2, and 2
			// to 0. A stored index at or past the end, as after the list shrinks, also resets to
			// 0.
			if (last_hint_position < (hintsList.size()-1)) {
				this_hint_position = last_hint_position+1;
				} else {
					this_hint_position = 0;
				}
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("hint", this_hint_position);
			// commit writes before returning, so a quick second call sees the new position.
			edit.commit();
			hint = hintsList.get(this_hint_position).getChLanguageString();
	
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return hint;
	}

}
