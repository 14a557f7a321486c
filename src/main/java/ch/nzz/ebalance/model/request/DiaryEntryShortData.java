package ch.nzz.ebalance.model.request;

import org.codehaus.jackson.annotate.JsonProperty;

import ch.nzz.ebalance.model.response.Amount;

/**
 * A catalogue food or motion to add to the diary, by its original id and amount.
 */
public class DiaryEntryShortData {

	private String type;
	private String originalId;
	private Amount amount;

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
}
