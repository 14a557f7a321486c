/*
 * Pairs two sets of nutrient values from a JSON response, one recommended and one actual, so
 * callers can compare them field by field.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Nutritions implements Serializable{
	/**
	 * Either side is null when its key is missing, so a comparison needs a null check first.
	 */
	private NutritionsValues recommended;
	private NutritionsValues actual;
	
	@JsonProperty("recommended")
	public NutritionsValues getRecommended() {
		return recommended;
	}
	
	@JsonProperty("recommended")
	public void setRecommended(NutritionsValues recommended) {
		this.recommended = recommended;
	}
	
	@JsonProperty("actual")
	public NutritionsValues getActual() {
		return actual;
	}
	
	@JsonProperty("actual")
	public void setActual(NutritionsValues actual) {
		this.actual = actual;
	}
	
	
	
}
