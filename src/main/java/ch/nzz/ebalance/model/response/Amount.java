/*
 * Holds a value and a unit, read from or written to JSON, and skips unknown keys when reading.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A quantity with its unit, for example 150 "g" or 30 "MINUTES".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Amount implements Serializable{

	/**
	 * A float, so fractional amounts such as 0.5 are kept; an absent value reads as 0.
	 */
	private float value;
	/**
	 * The unit is free text that nothing here checks.
	 */
	private String unit;

	@JsonProperty("value")
	public float getValue() {
		return value;
	}

	@JsonProperty("value")
	public void setValue(float value) {
		this.value = value;
	}

	@JsonProperty("unit")
	public String getUnit() {
		return unit;
	}

	@JsonProperty("unit")
	public void setUnit(String unit) {
		this.unit = unit;
	}
}
