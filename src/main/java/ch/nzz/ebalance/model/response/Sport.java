/*
 * Jackson fills a catalogue motion from keys of the same names and skips unknown ones. The burn
 * rate sits three levels deep: exerciseLevel, then energy, then value.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A motion from the catalogue. The exercise level must be present.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sport implements Serializable{

	private String id;
	private String title;
	/**
	 * type is a free string that nothing here restricts.
	 */
	private String type;
	private String imageUrl;
	/**
	 * A primitive, so an answer without the key reads as not favorite.
	 */
	private boolean favorite;
	/**
	 * Stays null when the answer has no exerciseLevel key, and getExerciseLevel().getEnergy() then
	 * throws a NullPointerException.
	 */
	private ExerciseLevel exerciseLevel;

	@JsonProperty("id")
	public String getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	@JsonProperty("title")
	public void setTitle(String title) {
		this.title = title;
	}

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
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

	@JsonProperty("exerciseLevel")
	public ExerciseLevel getExerciseLevel() {
		return exerciseLevel;
	}

	@JsonProperty("exerciseLevel")
	public void setExerciseLevel(ExerciseLevel exerciseLevel) {
		this.exerciseLevel = exerciseLevel;
	}
}
