/*
 * Jackson reads a subscription's store id, its type and its title from keys of the same names, and
 * skips any other key.
 */
package ch.nzz.ebalance.model.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A membership subscription. subscriptionId is the store product id; fixed marks the free
 * trial option the app adds itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subscription implements Serializable{

	private String subscriptionId;
	/**
	 * type and title are free strings, kept exactly as read.
	 */
	private String type;
	private String title;
	/**
	 * A primitive, so a subscription read from an answer without the key stays false unless
	 * setFixed(true) is called; nothing here ties it to subscriptionId, so a fixed entry may carry
	 * any id or none.
	 */
	private boolean fixed;

	@JsonProperty("subscriptionId")
	public String getSubscriptionId() {
		return subscriptionId;
	}

	@JsonProperty("subscriptionId")
	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	@JsonProperty("title")
	public void setTitle(String title) {
		this.title = title;
	}

	@JsonProperty("fixed")
	public boolean isFixed() {
		return fixed;
	}

	@JsonProperty("fixed")
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
}
