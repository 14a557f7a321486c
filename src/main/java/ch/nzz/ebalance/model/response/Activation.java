/*
 * Jackson fills it from the confirmation answer and reads only the membership key; ignoreUnknown
 * makes it skip every other key.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Answer of the payment confirmation. The membership may be missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Activation implements Serializable{

	/**
	 * A missing key leaves this null, not an empty Membership.
	 */
	private Membership membership;

	@JsonProperty("membership")
	public Membership getMembership() {
		return membership;
	}

	@JsonProperty("membership")
	public void setMembership(Membership membership) {
		this.membership = membership;
	}
}
