/*
 * Holds weight progress from a JSON response: starting, current and target weights, the target
 * date and the date of the latest measurement. Jackson binds each key through the matching
 * @JsonProperty accessors and skips unknown keys.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Weight implements Serializable{
	/**
	 * Missing weights read as 0, which looks the same as a reported zero.
	 */
	private float start;
	private float current;
	private float target;
	/**
	 * Both dates are kept as raw text, and no format or order between targetDate and measureDate
	 * is enforced.
	 */
	private String targetDate;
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
	
	@JsonProperty("target")
	public float getTarget() {
		return target;
	}
	
	@JsonProperty("target")
	public void setTarget(float target) {
		this.target = target;
	}
	
	@JsonProperty("targetDate")
	public String getTargetDate() {
		return targetDate;
	}
	
	@JsonProperty("targetDate")
	public void setTargetDate(String targetDate) {
		this.targetDate = targetDate;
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
