package ch.nzz.ebalance.model.request;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A catalogue food or motion to add to the diary, by its original id and amount. A copied custom
 * entry has no original id and carries its name and energy instead.
 */
public class DiaryEntryShortData extends DiaryEntryCustomShortData {

	private String originalId;

	@JsonProperty("originalId")
	public String getOriginalId() {
		return originalId;
	}

	@JsonProperty("originalId")
	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}
}
