package ch.nzz.ebalance.model.response;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A named group of recipe ingredients; the name is empty for an unnamed group. It needs at
 * least one ingredient.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IngredientsSection implements Serializable{

	private String sectionName;
	private ArrayList<Ingredient> ingredients;

	@JsonProperty("sectionName")
	public String getSectionName() {
		return sectionName;
	}

	@JsonProperty("sectionName")
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	@JsonProperty("ingredients")
	public ArrayList<Ingredient> getIngredients() {
		return ingredients;
	}

	@JsonProperty("ingredients")
	public void setIngredients(ArrayList<Ingredient> ingredients) {
		this.ingredients = ingredients;
	}
}
