package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Level of a motion. The name may be null; energy is the kcal burnt in 60 minutes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExerciseLevel implements Serializable{

	private String name;
	private Energy energy;

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("energy")
	public Energy getEnergy() {
		return energy;
	}

	@JsonProperty("energy")
	public void setEnergy(Energy energy) {
		this.energy = energy;
	}
}
