/*
 * Maps one day's menu plan from a JSON response to a date plus a list of meals for each of four
 * slots. Jackson fills it through the paired annotated accessors and skips unknown keys.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuPlan implements Serializable{
	/**
	 * Kept as the raw text from the response; no date format is checked or parsed here.
	 */
	private String date;
	/**
	 * Each slot list stays null when its key is absent, so a missing slot and an empty one differ.
	 */
	private ArrayList<Meal>breakfast;
	private ArrayList<Meal>lunch;
	private ArrayList<Meal>dinner;
	private ArrayList<Meal>snacks;
	
	@JsonProperty("date")
	public String getDate() {
		return date;
	}
	
	@JsonProperty("date")
	public void setDate(String date) {
		this.date = date;
	}
	
	@JsonProperty("breakfast")
	public ArrayList<Meal> getBreakfast() {
		return breakfast;
	}
	
	@JsonProperty("breakfast")
	public void setBreakfast(ArrayList<Meal> breakfast) {
		this.breakfast = breakfast;
	}
	
	@JsonProperty("lunch")
	public ArrayList<Meal> getLunch() {
		return lunch;
	}
	
	@JsonProperty("lunch")
	public void setLunch(ArrayList<Meal> lunch) {
		this.lunch = lunch;
	}
	
	@JsonProperty("dinner")
	public ArrayList<Meal> getDinner() {
		return dinner;
	}
	
	@JsonProperty("dinner")
	public void setDinner(ArrayList<Meal> dinner) {
		this.dinner = dinner;
	}
	
	@JsonProperty("snacks")
	public ArrayList<Meal> getSnacks() {
		return snacks;
	}
	
	@JsonProperty("snacks")
	public void setSnacks(ArrayList<Meal> snacks) {
		this.snacks = snacks;
	}
	
	
	
}
