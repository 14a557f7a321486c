package ch.nzz.ebalance.model.request;

import org.codehaus.jackson.annotate.JsonProperty;

import ch.nzz.ebalance.model.response.Amount;

/**
 * A catalogue food or motion to add to the diary, by its original id and amount. A copied custom
 * entry has no original id and carries its name and energy instead.
 */
public class DiaryEntryShortData {

	private String type;
	private String originalId;
	private Amount amount;
	private String name;
	private Integer energy;

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("originalId")
	public String getOriginalId() {
		return originalId;
	}

	@JsonProperty("originalId")
	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	@JsonProperty("amount")
	public Amount getAmount() {
		return amount;
	}

	@JsonProperty("amount")
	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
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
