/*
 * Groups short diary entries by meal into four lists. Jackson reads and writes each list under the
 * matching key: breakfast, lunch, dinner or snacks. The lists are held by reference, so changing a
 * returned list changes this object. A list that was never set stays null rather than empty.
 */
package ch.nzz.ebalance.model.request;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class FoodsData {

	/**
	 * The four slots are independent, and nothing here stops the same entry from appearing in more
	 * than one list.
	 */
	private ArrayList<DiaryEntryShortData> breakfast;
	private ArrayList<DiaryEntryShortData> lunch;
	private ArrayList<DiaryEntryShortData> dinner;
	private ArrayList<DiaryEntryShortData> snacks;
	
	@JsonProperty("breakfast")
	public ArrayList<DiaryEntryShortData> getBreakfast() {
		return breakfast;
	}
	@JsonProperty("breakfast")
	public void setBreakfast(ArrayList<DiaryEntryShortData> breakfast) {
		this.breakfast = breakfast;
	}
	
	@JsonProperty("lunch")
	public ArrayList<DiaryEntryShortData> getLunch() {
		return lunch;
	}
	@JsonProperty("lunch")
	public void setLunch(ArrayList<DiaryEntryShortData> lunch) {
		this.lunch = lunch;
	}
	
	@JsonProperty("dinner")
	public ArrayList<DiaryEntryShortData> getDinner() {
		return dinner;
	}
	@JsonProperty("dinner")
	public void setDinner(ArrayList<DiaryEntryShortData> dinner) {
		this.dinner = dinner;
	}
	
	@JsonProperty("snacks")
	public ArrayList<DiaryEntryShortData> getSnacks() {
		return snacks;
	}
	@JsonProperty("snacks")
	public void setSnacks(ArrayList<DiaryEntryShortData> snacks) {
		this.snacks = snacks;
	}
	
	
	
}
