package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import ch.nzz.ebalance.model.request.DiaryEntryShortData;

/**
 * One food or motion entry of a diary day. originalId is the catalogue id; it is null for custom
 * entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiaryEntry implements Serializable{

	private String id;
	private String originalId;
	private String type;
	private String name;
	private int energy;
	private Amount amount;
	private String imageUrl;

	/**
	 * The data needed to add this entry to another day. A custom entry, which has no originalId,
	 * carries its name and energy too.
	 */
	public DiaryEntryShortData toDiaryEntryShortData() {
		DiaryEntryShortData data = new DiaryEntryShortData();
		data.setType(type);
		data.setOriginalId(originalId);
		data.setAmount(amount);
		if (originalId == null) {
			data.setName(name);
			data.setEnergy(energy);
		}
		return data;
	}

	@JsonProperty("id")
	public String getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("originalId")
	public String getOriginalId() {
		return originalId;
	}

	@JsonProperty("originalId")
	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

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

	@JsonProperty("energy")
	public int getEnergy() {
		return energy;
	}

	@JsonProperty("energy")
	public void setEnergy(int energy) {
		this.energy = energy;
	}

	@JsonProperty("amount")
	public Amount getAmount() {
		return amount;
	}

	@JsonProperty("amount")
	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	@JsonProperty("imageUrl")
	public String getImageUrl() {
		return imageUrl;
	}

	@JsonProperty("imageUrl")
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
