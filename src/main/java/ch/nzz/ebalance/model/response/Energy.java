/*
 * Jackson fills the single int from the JSON "value" property and skips any other property.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Energy of an exercise level in kcal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Energy implements Serializable{

	/**
	 * Stays 0 when the JSON has no "value", since the field is a primitive int.
	 */
	private int value;

	@JsonProperty("value")
	public int getValue() {
		return value;
	}

	@JsonProperty("value")
	public void setValue(int value) {
		this.value = value;
	}
}
