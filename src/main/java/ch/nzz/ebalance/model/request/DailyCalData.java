/*
 * Carries a user's weight, height, birthday, sex, activity level, target weight and target date
 * for a request. Jackson uses the lowercase names on the accessors, so the capitalised field names
 * never appear in the JSON.
 */
package ch.nzz.ebalance.model.request;

import org.codehaus.jackson.annotate.JsonProperty;

public class DailyCalData {
	
	private float CurrWeight;
	private float Height;
	/**
	 * Birthday and TarDate are plain strings passed through unparsed, so their format is whatever
	 * the caller supplies.
	 */
	private String Birthday;
	private String Sex;
	private int Level;
	private float TarWeight;
	private String TarDate;
	
	@JsonProperty("weight")
	public float getCurrWeight() {
		return CurrWeight;
	}
	@JsonProperty("weight")
	public void setCurrWeight(float w) {
		this.CurrWeight = w;
	}
	
	@JsonProperty("height")
	public float getHeight() {
		return Height;
	}
	@JsonProperty("height")
	public void setHeight(float h) {
		this.Height = h;
	}
	
	@JsonProperty("birthday")
	public String getBirthday() {
		return Birthday;
	}
	@JsonProperty("birthday")
	public void setBirthday(String b) {
		this.Birthday = b;
	}
	
	@JsonProperty("sex")
	public String getSex() {
		return Sex;
	}
	@JsonProperty("sex")
	public void setSex(String s) {
		this.Sex = s;
	}
	
	/**
	 * Sent as activityLevel. This class does not limit its range.
	 */
	@JsonProperty("activityLevel")
	public int getLevel() {
		return Level;
	}
	@JsonProperty("activityLevel")
	public void setLevel(int l) {
		this.Level = l;
	}
	
	@JsonProperty("targetWeight")
	public float getTarWeight() {
		return TarWeight;
	}
	@JsonProperty("targetWeight")
	public void setTarWeight(float tw) {
		this.TarWeight = tw;
	}
	
	@JsonProperty("targetDate")
	public String getTarDate() {
		return TarDate;
	}
	@JsonProperty("targetDate")
	public void setTarDate(String td) {
		this.TarDate = td;
	}
}
