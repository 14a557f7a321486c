/*
 * Jackson maps one diary day, with its foods, its motions and two energy totals, from JSON keys of
 * the same names and skips keys it does not know. The class is Serializable, so Foods and
 * DiaryEntry must be serializable too for a whole day to serialize.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One diary day. An id of null means the day has no entries yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Diary implements Serializable{

	private String id;
	private String date;
	private Foods foods;
	private ArrayList<DiaryEntry> motions;
	/**
	 * Both totals are whole numbers, and a missing key leaves 0.
	 */
	private int totalEnergy;
	private int totalMotionEnergy;

	/**
	 * Jackson needs this no-argument constructor to build a day before it calls the setters.
	 */
	public Diary() {
	}

	/**
	 * Leaves id, foods and motions null and both totals 0, which matches a day that has no entries
	 * yet.
	 */
	public Diary(String date) {
		this.date = date;
	}

	@JsonProperty("id")
	public String getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("date")
	public String getDate() {
		return date;
	}

	@JsonProperty("date")
	public void setDate(String date) {
		this.date = date;
	}

	@JsonProperty("foods")
	public Foods getFoods() {
		return foods;
	}

	@JsonProperty("foods")
	public void setFoods(Foods foods) {
		this.foods = foods;
	}

	@JsonProperty("motions")
	public ArrayList<DiaryEntry> getMotions() {
		return motions;
	}

	@JsonProperty("motions")
	public void setMotions(ArrayList<DiaryEntry> motions) {
		this.motions = motions;
	}

	@JsonProperty("totalEnergy")
	public int getTotalEnergy() {
		return totalEnergy;
	}

	@JsonProperty("totalEnergy")
	public void setTotalEnergy(int totalEnergy) {
		this.totalEnergy = totalEnergy;
	}

	@JsonProperty("totalMotionEnergy")
	public int getTotalMotionEnergy() {
		return totalMotionEnergy;
	}

	@JsonProperty("totalMotionEnergy")
	public void setTotalMotionEnergy(int totalMotionEnergy) {
		this.totalMotionEnergy = totalMotionEnergy;
	}
}
