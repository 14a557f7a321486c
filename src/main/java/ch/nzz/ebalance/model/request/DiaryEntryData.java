/*
 * Pairs the id of a meal with its type, which Jackson writes under the keys id and type; either
 * stays null until it is set.
 */
package ch.nzz.ebalance.model.request;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Request body adding a meal to the favorites.
 */
public class DiaryEntryData {

	private String id;
	private String type;

	@JsonProperty("id")
	public String getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}
}
