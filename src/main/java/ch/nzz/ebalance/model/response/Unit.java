/*
 * Describes one serving unit with its energy in kcal and its amounts of fat, fibre, alcohol,
 * carbohydrates and protein, as read from a JSON response. Jackson fills it through the annotated
 * setters and ignores keys it does not recognise.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Unit implements Serializable{
	/**
	 * The fields are public, so code can read or change them directly as well as through the
	 * accessors; both routes reach the same storage.
	 */
	public String unit;
	/**
	 * Energy is a whole number while the nutrient amounts are floats. Each of them stays 0 when
	 * its key is missing from the response.
	 */
	public int kcal;
	public float fat;
	public float fibre;
	public float alcohol;
	public float carbohydrates;
	public float protein;
	
	@JsonProperty("unit")
	public String getUnit() {
		return unit;
	}
	
	@JsonProperty("unit")
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	@JsonProperty("kcal")
	public int getKcal() {
		return kcal;
	}
	
	@JsonProperty("kcal")
	public void setKcal(int kcal) {
		this.kcal = kcal;
	}
	
	@JsonProperty("fat")
	public float getFat() {
		return fat;
	}
	
	@JsonProperty("fat")
	public void setFat(float fat) {
		this.fat = fat;
	}
	
	@JsonProperty("fibre")
	public float getFibre() {
		return fibre;
	}
	
	@JsonProperty("fibre")
	public void setFibre(float fibre) {
		this.fibre = fibre;
	}
	
	@JsonProperty("alcohol")
	public float getAlcohol() {
		return alcohol;
	}
	
	@JsonProperty("alcohol")
	public void setAlcohol(float alcohol) {
		this.alcohol = alcohol;
	}
	
	@JsonProperty("carbohydrates")
	public float getCarbohydrates() {
		return carbohydrates;
	}
	
	@JsonProperty("carbohydrates")
	public void setCarbohydrates(float carbohydrates) {
		this.carbohydrates = carbohydrates;
	}
	
	@JsonProperty("protein")
	public float getProtein() {
		return protein;
	}
	
	@JsonProperty("protein")
	public void setProtein(float protein) {
		this.protein = protein;
	}
	
	
}
