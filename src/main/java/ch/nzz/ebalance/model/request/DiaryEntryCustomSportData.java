/*
 * Carries a date and a list of custom motions, each a DiaryEntryCustomShortData, which Jackson
 * writes under the keys date and motions.
 */
package ch.nzz.ebalance.model.request;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Request body adding custom motions to the diary of a date.
 */
public class DiaryEntryCustomSportData {

	private String date;
	/**
	 * The setter keeps the list it is given by reference, not a copy.
	 */
	private ArrayList<DiaryEntryCustomShortData> motions;

	@JsonProperty("date")
	public String getDate() {
		return date;
	}

	@JsonProperty("date")
	public void setDate(String date) {
		this.date = date;
	}

	@JsonProperty("motions")
	public ArrayList<DiaryEntryCustomShortData> getMotions() {
		return motions;
	}

	@JsonProperty("motions")
	public void setMotions(ArrayList<DiaryEntryCustomShortData> motions) {
		this.motions = motions;
	}
}
