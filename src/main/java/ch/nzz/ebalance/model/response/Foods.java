/*
 * Binds a JSON response that lists diary entries by meal slot, plus an energy total, to a plain
 * bean. Jackson matches each key to the setter with the same @JsonProperty name. Because unknown
 * properties are ignored, extra keys are dropped instead of causing a failure. Nothing here links
 * the lists to the total; both are taken as delivered.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Foods implements Serializable{
    /**
     * Each meal list is null, not empty, when its key is missing, so callers must check before
     * iterating.
     */
    private ArrayList<DiaryEntry>breakfast;
    private ArrayList<DiaryEntry>lunch;
    private ArrayList<DiaryEntry>dinner;
    private ArrayList<DiaryEntry>snacks;
    /**
     * Stays 0 when absent, which looks the same as a reported total of zero.
     */
    private int totalEnergy;
    
    @JsonProperty("breakfast")
    public ArrayList<DiaryEntry> getBreakfast() {
        return breakfast;
    }

    @JsonProperty("breakfast")
    public void setBreakfast(ArrayList<DiaryEntry> breakfast) {
        // Stores the given list itself, so later changes the caller makes to that list show up
        // here too.
        this.breakfast = breakfast;
    }

    @JsonProperty("lunch")
    public ArrayList<DiaryEntry> getLunch() {
        return lunch;
    }

    @JsonProperty("lunch")
    public void setLunch(ArrayList<DiaryEntry> lunch) {
        this.lunch = lunch;
    }

    @JsonProperty("dinner")
    public ArrayList<DiaryEntry> getDinner() {
        return dinner;
    }

    @JsonProperty("dinner")
    public void setDinner(ArrayList<DiaryEntry> dinner) {
        this.dinner = dinner;
    }

    @JsonProperty("snacks")
    public ArrayList<DiaryEntry> getSnacks() {
        return snacks;
    }

    @JsonProperty("snacks")
    public void setSnacks(ArrayList<DiaryEntry> snacks) {
        this.snacks = snacks;
    }

    @JsonProperty("totalEnergy")
	public int getTotalEnergy() {
		return totalEnergy;
	}

    @JsonProperty("totalEnergy")
	public void setTotalEnergy(int totalEnergy) {
		this.totalEnergy = totalEnergy;
	}
    
    
}
