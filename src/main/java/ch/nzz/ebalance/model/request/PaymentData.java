/*
 * Four strings make up the body, and each getter and setter pair is bound to the JSON key named in
 * its annotation, so renaming a field leaves the wire format unchanged.
 */
package ch.nzz.ebalance.model.request;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Request body confirming a store purchase.
 */
public class PaymentData {

	private String type;
	/**
	 * subscription is a plain string, not the Subscription response type.
	 */
	private String subscription;
	private String payload;
	private String orderId;

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("subscription")
	public String getSubscription() {
		return subscription;
	}

	@JsonProperty("subscription")
	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	@JsonProperty("payload")
	public String getPayload() {
		return payload;
	}

	@JsonProperty("payload")
	public void setPayload(String payload) {
		this.payload = payload;
	}

	@JsonProperty("orderId")
	public String getOrderId() {
		return orderId;
	}

	@JsonProperty("orderId")
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
