/*
 * Holds the start and expiration of a membership and whether it is active, as Jackson reads them
 * from keys of the same names; unknown keys are skipped.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Membership of a user. Both dates are raw strings in the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Membership implements Serializable{

	/**
	 * No date parsing happens here, so a malformed date is only found by code that parses it.
	 */
	private String startDate;
	private String expirationDate;
	/**
	 * active is taken from the answer as it stands and is not derived from the dates here; a
	 * missing key reads as false.
	 */
	private boolean active;

	@JsonProperty("startDate")
	public String getStartDate() {
		return startDate;
	}

	@JsonProperty("startDate")
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	@JsonProperty("expirationDate")
	public String getExpirationDate() {
		return expirationDate;
	}

	@JsonProperty("expirationDate")
	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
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
