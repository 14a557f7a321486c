package ch.nzz.ebalance.model.request;

import org.codehaus.jackson.annotate.JsonProperty;

import ch.nzz.ebalance.model.response.Amount;

/**
 * A custom food or motion to add to the diary. Custom foods carry their kcal in the amount;
 * energy is only set for motions and is sent as null otherwise.
 */
public class DiaryEntryCustomShortData {

	private String type;
	private String name;
	private Amount amount;
	private Integer energy;

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("amount")
	public Amount getAmount() {
		return amount;
	}

	@JsonProperty("amount")
	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	@JsonProperty("energy")
	public Integer getEnergy() {
		return energy;
	}

	@JsonProperty("energy")
	public void setEnergy(Integer energy) {
		this.energy = energy;
	}
}
