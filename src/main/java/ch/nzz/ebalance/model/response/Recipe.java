/*
 * Jackson reads a recipe's default portion count, its ingredient sections and its preparation text
 * from keys of the same names, and ignores any other key.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A recipe. It needs at least one ingredients section.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Recipe implements Serializable{

	/**
	 * A missing key leaves 0 portions.
	 */
	private int defaultPortionsCount;
	/**
	 * Despite its name, each element is a section that holds its own list of Ingredient items, not
	 * a single ingredient; the list is null when the key is absent.
	 */
	private ArrayList<IngredientsSection> ingredients;
	private String preparationDescription;

	@JsonProperty("defaultPortionsCount")
	public int getDefaultPortionsCount() {
		return defaultPortionsCount;
	}

	@JsonProperty("defaultPortionsCount")
	public void setDefaultPortionsCount(int defaultPortionsCount) {
		this.defaultPortionsCount = defaultPortionsCount;
	}

	@JsonProperty("ingredients")
	public ArrayList<IngredientsSection> getIngredients() {
		return ingredients;
	}

	@JsonProperty("ingredients")
	public void setIngredients(ArrayList<IngredientsSection> ingredients) {
		this.ingredients = ingredients;
	}

	@JsonProperty("preparationDescription")
	public String getPreparationDescription() {
		return preparationDescription;
	}

	@JsonProperty("preparationDescription")
	public void setPreparationDescription(String preparationDescription) {
		this.preparationDescription = preparationDescription;
	}
}
