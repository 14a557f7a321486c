/*
 * Has the same shape as DiaryEntryCustomSportData, but each motion is a DiaryEntryShortData, which
 * adds originalId on top of the custom fields.
 */
package ch.nzz.ebalance.model.request;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Request body adding motions to the diary of a date.
 */
public class DiaryEntrySportData {

	private String date;
	/**
	 * The order of the list is the order of the JSON array.
	 */
	private ArrayList<DiaryEntryShortData> motions;

	@JsonProperty("date")
	public String getDate() {
		return date;
	}

	@JsonProperty("date")
	public void setDate(String date) {
		this.date = date;
	}

	@JsonProperty("motions")
	public ArrayList<DiaryEntryShortData> getMotions() {
		return motions;
	}

	@JsonProperty("motions")
	public void setMotions(ArrayList<DiaryEntryShortData> motions) {
		this.motions = motions;
	}
}
