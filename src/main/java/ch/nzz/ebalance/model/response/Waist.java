/*
 * Records a waist measurement from a JSON response as a starting value, a current value and the
 * date of measurement, bound by Jackson through the annotated accessors.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Waist implements Serializable{
	/**
	 * Both measurements stay 0 if their keys are missing.
	 */
	private float start;
	private float current;
	/**
	 * Stays null if missing; otherwise it holds unparsed text.
	 */
	private String measureDate;
	
	@JsonProperty("start")
	public float getStart() {
		return start;
	}
	
	@JsonProperty("start")
	public void setStart(float start) {
		this.start = start;
	}
	
	@JsonProperty("current")
	public float getCurrent() {
		return current;
	}
	
	@JsonProperty("current")
	public void setCurrent(float current) {
		this.current = current;
	}
	
	@JsonProperty("measureDate")
	public String getMeasureDate() {
		return measureDate;
	}
	
	@JsonProperty("measureDate")
	public void setMeasureDate(String measureDate) {
		this.measureDate = measureDate;
	}
	
	
	
	
}
