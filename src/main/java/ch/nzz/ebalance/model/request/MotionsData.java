/*
 * Wraps the list of short diary entries under the JSON key motions. The list stays null until it
 * is set.
 */
package ch.nzz.ebalance.model.request;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class MotionsData {
	
	private ArrayList<DiaryEntryShortData> motions;

	@JsonProperty("motions")
	public ArrayList<DiaryEntryShortData> getMotions() {
		return motions;
	}

	@JsonProperty("motions")
	public void setMotions(ArrayList<DiaryEntryShortData> motions) {
		this.motions = motions;
	}

}
