/*
 * Jackson reads the user from keys of the same names, skips any key it does not know, and writes
 * the same keys back. A user that is read and written again therefore keeps every mapped property
 * but loses any unknown ones. Because the class is Serializable, its Weight, Waist and Calories
 * fields must be serializable too for Java serialization of a user to work.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The signed-in user. It is stored as JSON in the preferences and read back on every screen,
 * so every property has a getter and a setter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable{

	private String id;
	private String firstName;
	private String lastName;
	private String sex;
	/**
	 * height is a float, and its unit is not fixed here.
	 */
	private float height;
	/**
	 * The birthdate stays a string and is not parsed here.
	 */
	private String birthdate;
	/**
	 * A whole number whose range is not checked here; a missing key reads as 0.
	 */
	private int activityLevel;
	private Weight weight;
	private Waist waist;
	private Calories calories;
	/**
	 * Holds its own Membership instance; one read from an Activation is a separate object.
	 */
	private Membership membership;
	/**
	 * active is read as it stands, and nothing here ties it to membership.isActive(), so the two
	 * can differ.
	 */
	private boolean active;

	@JsonProperty("id")
	public String getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("firstName")
	public String getFirstName() {
		return firstName;
	}

	@JsonProperty("firstName")
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	@JsonProperty("lastName")
	public String getLastName() {
		return lastName;
	}

	@JsonProperty("lastName")
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@JsonProperty("sex")
	public String getSex() {
		return sex;
	}

	@JsonProperty("sex")
	public void setSex(String sex) {
		this.sex = sex;
	}

	@JsonProperty("height")
	public float getHeight() {
		return height;
	}

	@JsonProperty("height")
	public void setHeight(float height) {
		this.height = height;
	}

	@JsonProperty("birthdate")
	public String getBirthdate() {
		return birthdate;
	}

	@JsonProperty("birthdate")
	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	@JsonProperty("activityLevel")
	public int getActivityLevel() {
		return activityLevel;
	}

	@JsonProperty("activityLevel")
	public void setActivityLevel(int activityLevel) {
		this.activityLevel = activityLevel;
	}

	@JsonProperty("weight")
	public Weight getWeight() {
		return weight;
	}

	@JsonProperty("weight")
	public void setWeight(Weight weight) {
		this.weight = weight;
	}

	@JsonProperty("waist")
	public Waist getWaist() {
		return waist;
	}

	@JsonProperty("waist")
	public void setWaist(Waist waist) {
		this.waist = waist;
	}

	@JsonProperty("calories")
	public Calories getCalories() {
		return calories;
	}

	@JsonProperty("calories")
	public void setCalories(Calories calories) {
		this.calories = calories;
	}

	@JsonProperty("membership")
	public Membership getMembership() {
		return membership;
	}

	@JsonProperty("membership")
	public void setMembership(Membership membership) {
		this.membership = membership;
	}

	@JsonProperty("active")
	public boolean isActive() {
		return active;
	}

	@JsonProperty("active")
	public void setActive(boolean active) {
		this.active = active;
	}
}
