/*
 * Carries gram and percent figures for protein, fibre, alcohol, fat and carbohydrates as read from
 * a JSON response. Every figure is held as a String, so nothing is parsed or range-checked here.
 * Callers who need numbers must convert them and handle text that does not parse. Jackson binds
 * each key to the accessor pair with the same @JsonProperty name and ignores keys it does not
 * know.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NutritionsValues implements Serializable{
	/**
	 * A figure whose key is absent stays null, unlike the primitive fields of the neighbouring
	 * response beans, which fall back to 0.
	 */
	private String proteinInGramm;
	/**
	 * No rule here ties a percent value to its gram value or makes the percentages add up; each is
	 * stored on its own.
	 */
	private String proteinInPercent;
	private String fibreInGramm;
	private String fibreInPercent;
	private String alcoholInGramm;
	private String alcoholInPercent;
	private String fatInGramm;
	private String fatInPercent;
	private String carbohydratesInGramm;
	private String carbohydratesInPercent;
	
	/**
	 * The JSON key names must match these spellings exactly, including Gramm. A key that differs
	 * is silently dropped because unknown properties are ignored.
	 */
	@JsonProperty("proteinInGramm")
	public String getProteinInGramm() {
		return proteinInGramm;
	}
	
	@JsonProperty("proteinInGramm")
	public void setProteinInGramm(String proteinInGramm) {
		this.proteinInGramm = proteinInGramm;
	}
	
	@JsonProperty("proteinInPercent")
	public String getProteinInPercent() {
		return proteinInPercent;
	}
	
	@JsonProperty("proteinInPercent")
	public void setProteinInPercent(String proteinInPercent) {
		this.proteinInPercent = proteinInPercent;
	}
	
	@JsonProperty("fibreInGramm")
	public String getFibreInGramm() {
		return fibreInGramm;
	}
	
	@JsonProperty("fibreInGramm")
	public void setFibreInGramm(String fibreInGramm) {
		this.fibreInGramm = fibreInGramm;
	}
	
	@JsonProperty("fibreInPercent")
	public String getFibreInPercent() {
		return fibreInPercent;
	}
	
	@JsonProperty("fibreInPercent")
	public void setFibreInPercent(String fibreInPercent) {
		this.fibreInPercent = fibreInPercent;
	}
	
	@JsonProperty("carbohydratesInGramm")
	public String getCarbohydratesInGramm() {
		return carbohydratesInGramm;
	}
	
	@JsonProperty("carbohydratesInGramm")
	public void setCarbohydratesInGramm(String carbohydratesInGramm) {
		this.carbohydratesInGramm = carbohydratesInGramm;
	}
	
	@JsonProperty("carbohydratesInPercent")
	public String getCarbohydratesInPercent() {
		return carbohydratesInPercent;
	}
	
	@JsonProperty("carbohydratesInPercent")
	public void setCarbohydratesInPercent(String carbohydratesInPercent) {
		this.carbohydratesInPercent = carbohydratesInPercent;
	}
	
	@JsonProperty("fatInGramm")
	public String getFatInGramm() {
		return fatInGramm;
	}
	
	@JsonProperty("fatInGramm")
	public void setFatInGramm(String fatInGramm) {
		this.fatInGramm = fatInGramm;
	}
	
	@JsonProperty("fatInPercent")
	public String getFatInPercent() {
		return fatInPercent;
	}
	
	@JsonProperty("fatInPercent")
	public void setFatInPercent(String fatInPercent) {
		this.fatInPercent = fatInPercent;
	}
	
	@JsonProperty("alcoholInGramm")
	public String getAlcoholInGramm() {
		return alcoholInGramm;
	}
	
	@JsonProperty("alcoholInGramm")
	public void setAlcoholInGramm(String alcoholInGramm) {
		this.alcoholInGramm = alcoholInGramm;
	}
	
	@JsonProperty("alcoholInPercent")
	public String getAlcoholInPercent() {
		return alcoholInPercent;
	}
	
	@JsonProperty("alcoholInPercent")
	public void setAlcoholInPercent(String alcoholInPercent) {
		this.alcoholInPercent = alcoholInPercent;
	}
	
	
	
}
