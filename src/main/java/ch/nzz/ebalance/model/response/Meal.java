/*
 * Jackson fills a meal from a catalogue or menu plan answer, skips keys it does not know, and
 * binds each getter and setter pair to the JSON key of its field's name. Numeric fields missing
 * from the answer stay 0 and favorite stays false, so a zero value cannot be told apart from a
 * missing one. toDiaryEntryShortData is the one method with logic: it turns the meal into the
 * request item that adds it to the diary, and the meal's id becomes originalId.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import ch.nzz.ebalance.model.request.DiaryEntryShortData;

/**
 * A food or recipe from the catalogue or a menu plan. kcal counts per unit of a countable unit,
 * kcalPer100g per 100 g or ml. amount is the portion of a menu plan meal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Meal implements Serializable{

	private String id;
	private String name;
	private String type;
	private String unit;
	private int kcal;
	private int kcalPer100g;
	private int grammsPerMiscUnit;
	/**
	 * The nutrient values are floats, unlike the kcal fields, so they can carry decimals.
	 */
	private float protein;
	private float fibre;
	private float carbohydrates;
	private float fat;
	private float alcohol;
	/**
	 * Null when the answer has no availableUnits key; the getter returns the list itself, so
	 * changes made through it alter this meal.
	 */
	private ArrayList<Unit> availableUnits;
	/**
	 * Null when the answer has no amount; toDiaryEntryShortData then passes null on as the amount.
	 */
	private Amount amount;
	private String imageUrl;
	/**
	 * A primitive, so an answer without the key reads as not favorite.
	 */
	private boolean favorite;

	/**
	 * The data needed to add this meal, with its amount, to the diary.
	 */
	public DiaryEntryShortData toDiaryEntryShortData() {
		// Builds a new request object on each call; unlike DiaryEntry's version, it never sets
		// name or energy, whether id is null or not.
		DiaryEntryShortData data = new DiaryEntryShortData();
		data.setType(type);
		// The meal's own id becomes originalId; a null id passes through as null.
		data.setOriginalId(id);
		// The same Amount instance is shared, not copied, so changing the meal's amount afterwards
		// also changes this request data.
		data.setAmount(amount);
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

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("unit")
	public String getUnit() {
		return unit;
	}

	@JsonProperty("unit")
	public void setUnit(String unit) {
		this.unit = unit;
	}

	@JsonProperty("kcal")
	public int getKcal() {
		return kcal;
	}

	@JsonProperty("kcal")
	public void setKcal(int kcal) {
		this.kcal = kcal;
	}

	@JsonProperty("kcalPer100g")
	public int getKcalPer100g() {
		return kcalPer100g;
	}

	@JsonProperty("kcalPer100g")
	public void setKcalPer100g(int kcalPer100g) {
		this.kcalPer100g = kcalPer100g;
	}

	@JsonProperty("grammsPerMiscUnit")
	public int getGrammsPerMiscUnit() {
		return grammsPerMiscUnit;
	}

	@JsonProperty("grammsPerMiscUnit")
	public void setGrammsPerMiscUnit(int grammsPerMiscUnit) {
		this.grammsPerMiscUnit = grammsPerMiscUnit;
	}

	@JsonProperty("protein")
	public float getProtein() {
		return protein;
	}

	@JsonProperty("protein")
	public void setProtein(float protein) {
		this.protein = protein;
	}

	@JsonProperty("fibre")
	public float getFibre() {
		return fibre;
	}

	@JsonProperty("fibre")
	public void setFibre(float fibre) {
		this.fibre = fibre;
	}

	@JsonProperty("carbohydrates")
	public float getCarbohydrates() {
		return carbohydrates;
	}

	@JsonProperty("carbohydrates")
	public void setCarbohydrates(float carbohydrates) {
		this.carbohydrates = carbohydrates;
	}

	@JsonProperty("fat")
	public float getFat() {
		return fat;
	}

	@JsonProperty("fat")
	public void setFat(float fat) {
		this.fat = fat;
	}

	@JsonProperty("alcohol")
	public float getAlcohol() {
		return alcohol;
	}

	@JsonProperty("alcohol")
	public void setAlcohol(float alcohol) {
		this.alcohol = alcohol;
	}

	@JsonProperty("availableUnits")
	public ArrayList<Unit> getAvailableUnits() {
		return availableUnits;
	}

	@JsonProperty("availableUnits")
	public void setAvailableUnits(ArrayList<Unit> availableUnits) {
		this.availableUnits = availableUnits;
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

	@JsonProperty("favorite")
	public boolean isFavorite() {
		return favorite;
	}

	@JsonProperty("favorite")
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
